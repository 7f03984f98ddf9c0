// Flutter embedding stand-in: the messenger between the platform and Dart. No codec runs here: a
// message is the object itself (a MethodCall, or a reply envelope: [value] for success,
// [code, message, details] for an error, null for not implemented).
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Sends a message to the other side's handler of the channel; the reply comes to callback. */
    void send(String channel, Object message, BinaryReply callback);

    /** Sets the handler of the messages that the other side sends on the channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }
}
