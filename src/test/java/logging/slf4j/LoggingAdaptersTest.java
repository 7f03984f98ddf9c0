/*
 * Checks the logging registries. Each HandlerRegistry returns a per-class adapter of its own
 * backend type and caches it. The no-argument Slf4jLoggerFactory throws when no SLF4J provider is
 * present, and it leaves System.err as it found it.
 */
package logging.slf4j;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.logging.JBossLogger;
import app.logging.JBossLoggerFactory;
import app.logging2.LogtubeLogger;
import app.logging2.LogtubeLoggerFactory;
import app.logging3.Log4j2Logger;
import app.logging3.Log4j2LoggerFactory;
import app.registry.ClassLogger;
import app.registry.HandlerRegistry;

import java.io.PrintStream;

import org.junit.Test;

public class LoggingAdaptersTest {

    @Test
    public void eachRegistryHandsOutOneAdapterPerClassOverItsBackend() {
        HandlerRegistry[] registries = {new Slf4jLoggerFactory(false), new JBossLoggerFactory(),
                new LogtubeLoggerFactory(), new Log4j2LoggerFactory()};
        // adapters[i] is the expected type for registries[i], so the two arrays must stay in the
        // same order.
        Class<?>[] adapters = {Slf4jLogger.class, JBossLogger.class, LogtubeLogger.class, Log4j2Logger.class};
        for (int i = 0; i < registries.length; i++) {
            ClassLogger first = registries[i].getHandler(String.class);
            assertTrue(adapters[i].isInstance(first));
            // Asking again for the same class returns the cached instance, while another class
            // gets its own adapter.
            assertSame(first, registries[i].getHandler(String.class));
            assertNotSame(first, registries[i].getHandler(Integer.class));
        }
    }

    @Test
    public void slf4jFailsFastWhenNoProviderIsBound() {
        // The current System.err is saved so the catch can check that the constructor put it back
        // after failing.
        PrintStream err = System.err;
        try {
            new Slf4jLoggerFactory();
            fail("no SLF4J provider is on the classpath");
        } catch (NoClassDefFoundError expected) {
            // the captured error stream is given back
            assertSame(err, System.err);
        }
    }
}
