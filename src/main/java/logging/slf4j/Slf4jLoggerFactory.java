/*
 * Provides a handler registry named "Slf4j" that creates one Slf4jLogger per class. With failFast
 * on, which is the default, construction probes SLF4J while standard error is redirected into a
 * buffer. If SLF4J falls back to its no-op factory, the captured text becomes the message of a
 * NoClassDefFoundError. Otherwise the text is replayed to the real stream.
 */
package logging.slf4j;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import app.registry.ClassLogger;
import app.registry.HandlerRegistry;

import org.slf4j.LoggerFactory;
import org.slf4j.helpers.NOPLoggerFactory;

/**
 * Registry that creates SLF4J-backed loggers.
 */
public class Slf4jLoggerFactory extends HandlerRegistry {
    public Slf4jLoggerFactory() {
        this(true);
    }

    public Slf4jLoggerFactory(boolean failFast) {
        super("Slf4j");

        onClassRegistered(LoggerFactory.class);

        if (!failFast) {
            return;
        }

        /*
        If failFast is true, and no logger is configured for SLF4J,
        a NoClassDefFoundError is thrown.
        */
        final StringBuilder buf = new StringBuilder();
        // The original stream is kept so that the finally block can restore it even when the probe
        // throws.
        PrintStream err = System.err;
        try {
            System.setErr(new PrintStream(
                    new OutputStream() {
                        @Override
                        public void write(int b) {
                            // Each byte is appended as one char, which holds because the stream is
                            // encoded as US-ASCII.
                            buf.append((char) b);
                        }
                    },
                    true, "US-ASCII"));
        } catch (UnsupportedEncodingException e) {
            throw new Error(e);
        }

        try {
            // Looking up the factory makes SLF4J bind, and any warning it prints lands in the
            // buffer.
            if (LoggerFactory.getILoggerFactory() instanceof NOPLoggerFactory) {
                throw new NoClassDefFoundError(buf.toString());
            }
            err.print(buf);
            err.flush();
        } finally {
            System.setErr(err);
        }
    }

    /**
     * Creates an SLF4J logger for the given class.
     */
    @Override
    public ClassLogger createHandler(Class<?> key) {
        return new Slf4jLogger(key);
    }
}
