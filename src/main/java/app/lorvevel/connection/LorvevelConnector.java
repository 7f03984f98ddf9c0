/*
 * Turns calls on a LoggedTask link into a message-driven state machine. Public methods post
 * message codes: 1 connect, 2 disconnect, 3 init, 4 send and 5 reconnect. The SPP or GATT
 * callbacks post the link's events: 12 connected, 22 disconnected, 32 initialized, 1 ready to
 * reconnect, and 0 for an error while checking. A state that reacts to a request records a
 * follow-up code in pendingWhat and transitions; handling that code does the link work, such as 11
 * opening, 21 closing, 31 initializing and 51 checking. onConnected, onInitialized and
 * onDisconnected reach the listener from the state machine thread; data, MTU and errors come
 * straight from the callback threads.
 */
package app.lorvevel.connection;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Message;
import app.ble.GattCallback;
import app.ble.GattLink;
import transport.Transport;
import app.logger.base.LoggedTask;
import app.spp.ProfileListener;
import app.spp.SppConnection;

/**
 * Drives one physical link through disconnected, connecting, connected, initializing,
 * disconnecting and check-ready states. Public calls only queue a message, so every transition
 * runs in order on the state machine thread.
 */
public class LorvevelConnector extends StateMachine {
    /**
     * Used both as the log tag and as the key under which the listener is registered on the link.
     */
    private static String TAG = "LorvevelStateMachine";
    private State disconnectedState = new DisconnectedState();
    private State connectingState = new ConnectingState();
    private State connectedState = new ConnectedState();
    private State initializingState = new InitializingState();
    private State checkReadyState = new CheckReadyState();
    private State disconnectingState = new DisconnectingState();
    /**
     * A failed open or close is retried, 500 ms apart, while retryCount is at most this value.
     */
    private int maxRetries = 2;
    /**
     * Set true only on message 12 in ConnectedState and false only on 22 in DisconnectedState;
     * volatile, so isConnected on another thread sees the latest write.
     */
    private volatile boolean connected = false;
    private LoggedTask physical;
    private StateMachineListener listener;
    /**
     * Set by connect, and read when message 11 opens the link and when a GATT link reports a
     * reconnect address.
     */
    private Transport device;


    public LorvevelConnector(String name, LoggedTask physicalLink, StateMachineListener stateListener) {
        super(name);
        physical = physicalLink;
        listener = stateListener;
        // Every state is added with no parent and every processMessage returns true, so a code a
        // state has no case for is simply dropped.
        addState(disconnectedState, null);
        addState(connectingState, null);
        addState(connectedState, null);
        addState(initializingState, null);
        addState(disconnectingState, null);
        addState(checkReadyState, null);
        setInitialState(disconnectedState);

        // Only SPP and GATT links report events back; any other LoggedTask gets no listener, so
        // no 12, 22 or 32 messages arrive for it.
        if (SppConnection.class.isInstance(physical)) {
            ((SppConnection) physical).registerListener(TAG, sppListener);
        } else if (GattLink.class.isInstance(physical)) {
            ((GattLink) physical).registerCallback(TAG, gattListener);
        }

        // Starts last, after all states and the initial state are set.
        start();
    }

    
    public boolean connect(Transport d) {
        logger.d(TAG, "function = connect()");
        // device must be set before message 1 is posted, because the connecting state reads it
        // when it opens the link.
        device = d;
        // Message 1 is handled only in the disconnected and check-ready states; in other states it
        // is dropped. Returns true before any connection attempt.
        sendMessage(1);
        return true;
    }


    
    /**
     * Releases the link without moving the state machine, so connected stays as it was.
     */
    public void destroy() {
        logger.d(TAG, "function = destroy()");
        // physical is set only in the constructor, so this check matters only when a null link was
        // passed in.
        if (physical != null) {
            physical.destroy();
        }
        logger.d(TAG, "state = destroy() done");
    }


    
    public boolean disconnect() {
        logger.d(TAG, "function = disconnect()");
        // A disconnected state ignores 2, so calling this while already disconnected does nothing.
        sendMessage(obtainMessage(2));
        return true;
    }


    public Transport getDevice() {
        return device;
    }

    
    public boolean init() {
        logger.d(TAG, "function = init()");
        // Handled only in the connected state, which defers it into the initializing state.
        sendMessage(3);
        return true;
    }


    
    public boolean isConnected() {
        // Reads the volatile flag, so it may be called from any thread. It turns true only after
        // the link reports connected, not when connect returns.
        return connected;
    }


    
    public boolean reconnect() {
        logger.d(TAG, "function = reconnect()");
        // Message 5 is handled only while disconnected and leads to the check-ready state.
        sendMessage(5);
        return true;
    }


    
    /**
     * The packet is written only in the connected state; elsewhere message 4 is dropped and the
     * array is not copied.
     */
    public boolean send(byte[] pkt) {
        Message msg = new Message();
        msg.what = 4;
        msg.obj = pkt;
        sendMessage(msg);
        return true;
    }


    /**
     * Each state may carry one follow-up message, pendingWhat, that is sent when the state is
     * entered; until it is handled every other message is deferred.
     */
    class BaseState extends State {
        protected volatile String stateName = "BaseState";
        /**
         * Counts failed open or close attempts; it is compared with maxRetries and cleared by
         * reset.
         */
        protected volatile int retryCount = 0;
        // message sent when this state is entered, -1 for none
        protected volatile int pendingWhat = -1;

        @Override
        public void reset() {
            // Clears any leftover follow-up and the retry counter, so each entry starts with a
            // fresh retry budget.
            pendingWhat = -1;
            retryCount = 0;
        }

        @Override
        public void dispatchPending() {
            // The value 0 counts here but the deferral checks use greater than 0, so a pending 0
            // would be sent yet would not hold other messages back.
            if (pendingWhat >= 0) {
                sendMessage(obtainMessage(pendingWhat));
            }
        }
    }

    /**
     * Entered from DisconnectedState on 5. It waits for the link to report that it can connect,
     * then connects, or it leaves on 2 or 0.
     */
    class CheckReadyState extends BaseState {
        public CheckReadyState() {
            stateName = "CheckReadyState";
        }

        @Override
        public boolean processMessage(Message msg) {
            // processing pending message first
            if (pendingWhat > 0) {
                // Holding messages back keeps the entry message first, for example 11 is handled
                // before a queued 2.
                deferMessage(msg);
                return true;
            }

            switch (msg.what) {
                case 51:
                    // Starts the link's check; its onConnectable or onReadyToReconnect callback
                    // later posts 1, handled below.
                    physical.startCheckConnectable();
                    break;
                case 1:
                    // The link is reset before connecting again; message 11 then opens it in
                    // connectingState.
                    physical.reset();
                    pendingWhat = 11;
                    transitionTo(connectingState);
                    break;
                case 2:
                    // Leaving through 22 lets DisconnectedState clear connected and tell the
                    // listener.
                    physical.reset();
                    pendingWhat = 22;
                    transitionTo(disconnectedState);
                    break;
                // Sent by the error callbacks only while in this state; it resets without telling
                // the listener it disconnected.
                case 0:
                    physical.reset();
                    transitionTo(disconnectedState);
                    break;
            }
            return true;
        }
    }


    /**
     * The initial state, and the state where every disconnect path ends with 22.
     */
    class DisconnectedState extends BaseState {

        public DisconnectedState() {
            stateName = "DisconnectedState";
        }

        @Override
        public boolean processMessage(Message msg) {
            // processing pending message first
            if (pendingWhat > 0) {
                deferMessage(msg);
                return true;
            }

            // 2, 3 and 4 have no case here, so disconnect, init and send while disconnected are
            // dropped.
            switch (msg.what) {
                case 1:
                    // Message 11, which opens the link, is handled once connectingState is
                    // entered.
                    pendingWhat = 11;
                    transitionTo(connectingState);
                    break;
                case 5:
                    // 51 makes checkReadyState start the link's connectable check.
                    pendingWhat = 51;
                    transitionTo(checkReadyState);
                    break;
                case 22:
                    // Final step for every disconnect path; the listener is told each time 22
                    // arrives here.
                    connected = false;
                    physical.reset();
                    listener.onDisconnected();
                    break;
            }
            return true;
        }
    }

    /**
     * Entered with 11 from DisconnectedState or CheckReadyState. It leaves on 12 for connected, on
     * 2 for disconnecting, or after the last retry for disconnected.
     */
    class ConnectingState extends BaseState {
        public ConnectingState() {
            stateName = "ConnectingState";
        }

        @Override
        public boolean processMessage(Message msg) {
            // processing pending message first
            if (pendingWhat > 0) {
                deferMessage(msg);
                return true;
            }

            int rc = 0;
            // Only 11, 12 and 2 have cases here, so a 22 from the link before it reports connected
            // is dropped and the state stays connecting.
            switch (msg.what) {
                case 11:
                    // device must have been set by connect; the open uses it directly.
                    logger.d(TAG, "state = mPhysical.open() type: " + device.getType().toString());
                    rc = physical.open(device);
                    logger.d(TAG, "state = ret: " + rc);
                    // 0 means the open was started; the connected result comes later through a
                    // callback as message 12.
                    if (rc == 0) {
                        return true;
                    }
                    // An already open link skips waiting and goes straight to connected.
                    if (rc == 3003) {
                        logger.d(TAG, "state = GATT_ALREADY_CONNECTED");
                        sendMessage(obtainMessage(12));
                        return true;
                    }
                    // With maxRetries 2, opening is tried four times: retryCount 0, 1 and 2 retry,
                    // and 3 gives up.
                    if (rc != 0 && retryCount > maxRetries) {
                        logger.d(TAG, "error = out of retry limit");
                        // The listener hears onError with the last open code, then onDisconnected
                        // once 22 is handled in DisconnectedState.
                        listener.onError(rc);
                        pendingWhat = 22;
                        transitionTo(disconnectedState);
                        break;
                    }
                    logger.d(TAG, "state = retry connect");
                    retryCount++;
                    try {
                        // Blocks the state machine thread for 500 ms, so no other message is
                        // handled during the pause.
                        Thread.sleep(500);
                    } catch (Exception ex) {
                        logger.e(ex);
                    }
                    // A new 11 is posted, so the retry runs as a fresh message after the pause.
                    sendMessage(obtainMessage(11));
                    return true;
                case 12:
                    // 12 is passed on, so ConnectedState sets connected and tells the listener.
                    pendingWhat = 12;
                    transitionTo(connectedState);
                    break;
                case 2:
                    // A disconnect while opening goes through close like any other, even before
                    // the link has reported connected.
                    pendingWhat = 21;
                    transitionTo(disconnectingState);
                    break;
            }
            return true;
        }
    }

    /**
     * Entered with 21 on a disconnect from connecting, connected or initializing.
     */
    class DisconnectingState extends BaseState {
        public DisconnectingState() {
            stateName = "DisconnectingState";
        }

        @Override
        public boolean processMessage(Message msg) {
            // processing pending message first
            if (pendingWhat > 0) {
                deferMessage(msg);
                return true;
            }

            switch (msg.what) {
                case 21:
                    // As with connect, this gives up to three retries of close, then reports
                    // disconnected anyway.
                    if (retryCount > maxRetries) {
                        // retryCount here is this state's own counter, separate from the one used
                        // while connecting. Giving up still ends in DisconnectedState, so the
                        // listener hears onDisconnected even if close never succeeded.
                        pendingWhat = 22;
                        transitionTo(disconnectedState);
                        break;
                    }
                    // A close that succeeds sends nothing; the move to disconnected waits for
                    // message 22 from the link callback.
                    if (physical.close() != 0) {
                        logger.d(TAG, "state = retry disconnect");
                        retryCount++;
                        try {
                            Thread.sleep(500);
                        } catch (Exception ex) {
                            logger.e(ex);
                        }
                        sendMessage(obtainMessage(21));
                    }
                    return true;
                case 22:
                    pendingWhat = 22;
                    transitionTo(disconnectedState);
                    break;
            }
            return true;
        }
    }

    /**
     * Entered with 12 after opening and with 32 after initializing, and with no follow-up after a
     * failed init.
     */
    class ConnectedState extends BaseState {
        public ConnectedState() {
            stateName = "ConnectedState";
        }

        @Override
        public boolean processMessage(Message msg) {
            // processing pending message first
            if (pendingWhat > 0) {
                deferMessage(msg);
                return true;
            }

            switch (msg.what) {
                case 12:
                    // Set before onConnected, so a listener calling isConnected from that callback
                    // already sees true.
                    connected = true;
                    listener.onConnected();
                    break;
                case 2:
                    pendingWhat = 21;
                    transitionTo(disconnectingState);
                    break;
                case 22:
                    pendingWhat = 22;
                    transitionTo(disconnectedState);
                    break;
                case 3:
                    pendingWhat = 31;
                    // Deferred message 3 comes back in initializingState, which handles 31 first
                    // and ignores 3.
                    deferMessage(msg);
                    transitionTo(initializingState);
                    break;
                case 32:
                    // Tells the listener that initialization finished; the 32 that
                    // InitializingState records on completion leads here.
                    listener.onInitialized();
                    break;
                case 4:
                    byte[] pkt = (byte[]) msg.obj;
                    // Writes on the state machine thread in message order, so packets go out in
                    // the order send was called.
                    physical.write(pkt);
                    break;
            }
            return true;
        }
    }

    /**
     * Entered from ConnectedState on 3, with follow-up 31.
     */
    class InitializingState extends BaseState {
        public InitializingState() {
            stateName = "InitializingState";
        }

        @Override
        public boolean processMessage(Message msg) {
            // processing pending message first
            if (pendingWhat > 0) {
                deferMessage(msg);
                return true;
            }

            switch (msg.what) {
                // Initialization finished; connectedState then reports it with the deferred 32.
                case 32:
                    pendingWhat = 32;
                    transitionTo(connectedState);
                    break;
                case 31:
                    // Starts initialization on the link; the link's onInitialized or
                    // onTxRxInitialized callback later posts 32.
                    int rc = physical.init();
                    // 0 means initialization is in progress; the state waits for 32 or an error.
                    if (rc == 0) {
                        break;
                    }
                    // On failure the listener gets the code and the machine returns to connected
                    // with no follow-up. onInitialized is then not called, and init may be tried
                    // again.
                    listener.onError(rc);
                    transitionTo(connectedState);
                    break;
                case 2:
                    pendingWhat = 21;
                    transitionTo(disconnectingState);
                    break;
                case 22:
                    pendingWhat = 22;
                    // A disconnect during initialization goes to disconnected, where the listener
                    // gets onDisconnected.
                    transitionTo(disconnectedState);
                    break;
            }
            return true;
        }
    }


    @Override
    protected void onHalting() {
        logger.d(TAG, "function = halting");
        synchronized (this) {
            // Wakes any thread waiting on this object once the machine halts.
            this.notifyAll();
        }
    }

    /**
     * Link events become messages, so they are handled in order on the state machine thread; data
     * and waiting-ready go to the listener directly.
     */
    public ProfileListener sppListener = new ProfileListener() {
        @Override
        public void onDisconnected() {
            logger.d(TAG, "function = onSppDisconnected");
            sendMessage(obtainMessage(22));
        }

        @Override
        public void onInitialized() {
            logger.d(TAG, "function = onSppInitialized");
            sendMessage(obtainMessage(32));
        }

        @Override
        public void onSocketConnected() {
            logger.d(TAG, "function = onSppConnected");
            sendMessage(obtainMessage(12));
        }

        @Override
        public void onReceive(byte[] bytes) {
            // Bypasses the state machine: data reaches the listener on the link's callback thread,
            // whatever state the machine is in.
            listener.onDataReceived(bytes);
        }

        @Override
        public void onStartChecking() {
            logger.d(TAG, "function = onSppWaitingReady");
            listener.onWaitingReady();
        }

        @Override
        public void onError(int rc) {
            logger.d(TAG, "function = onSppError: " + rc);
            // Matches by state name, so renaming CheckReadyState breaks this check.
            if (getCurrentState().getName().equals("CheckReadyState")) {
                sendMessage(obtainMessage(0));
            }
            // The error is reported in every state; only in CheckReadyState is 0 also posted to
            // reset the link.
            listener.onError(rc);
        }

        @Override
        public void onConnectable() {
            logger.d(TAG, "function = onSppReadyToReconnect");
            // Handled by CheckReadyState, which resets the link and connects again.
            sendMessage(obtainMessage(1));
        }

    };

    /**
     * GATT callbacks map onto the same message codes as SPP: onConnected 12, onDisconnected 22,
     * onTxRxInitialized 32 and onReadyToReconnect 1.
     */
    public GattCallback gattListener = new GattCallback() {

        @Override
        public void onWaitingReady() {
            logger.d(TAG, "function = onGattWaitingReady");
            listener.onWaitingReady();
        }

        @Override
        public void onTaskTimeout(BluetoothGatt gatt, String msg, int error) {
            logger.d(TAG, "function = onGattTaskTimeout: " + msg);
            // A GATT timeout is reported to the listener as code 3020 and leaves the state
            // unchanged.
            listener.onError(3020);
        }

        // Notification results are ignored; incoming data arrives through onCharacteristicChanged.
        @Override
        public void onNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled, int error) {
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Logged only; service discovery does not move the state machine.
            logger.d(TAG, "function = onGattServicesDiscovered");
        }

        @Override
        public void onConnected(BluetoothGatt gatt) {
            logger.d(TAG, "function = onGattConnected");
            sendMessage(obtainMessage(12));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            logger.d(TAG, "function = onGattMtuChanged: " + mtu);
            listener.onMtuChanged(mtu);
        }

        // Connection changes are taken from onConnected and onDisconnected, so this callback is
        // ignored.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            logger.d(TAG, "function = onGattCharacteristicChanged");
            // Forwarded straight from the callback thread, like SPP data.
            listener.onDataReceived(characteristic.getValue());
        }

        @Override
        public void onReadyToReconnect(String address) {
            logger.d(TAG, "function = onGattReadyToReconnect");
            // Assumes connect has already set device; otherwise this fails on null.
            device.setAddress(address);
            // device is the object that message 11 opens, so the next connect attempt uses the new
            // address.
            sendMessage(obtainMessage(1));
        }

        @Override
        public void onFailed(BluetoothGatt gatt, String msg, int error) {
            logger.d(TAG, "function = onGattFailed: " + error);
            // Same rule as the SPP error callback: 0 is posted only while checking readiness, and
            // the error always reaches the listener.
            if (getCurrentState().getName().equals("CheckReadyState")) {
                sendMessage(obtainMessage(0));
            }
            listener.onError(error);
        }

        @Override
        public void onDisconnected(BluetoothGatt gatt) {
            logger.d(TAG, "function = onGattDisconnected");
            sendMessage(obtainMessage(22));
        }

        @Override
        public void onTxRxInitialized(BluetoothGatt gatt) {
            logger.d(TAG, "function = onGattTxRxInitialized");
            // sendMessage(int), same message 32 that the SPP path sends through obtainMessage.
            sendMessage(32);
        }
    };
}
