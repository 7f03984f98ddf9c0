package logging.slf4j;

import app.registry.BaseHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.spi.LocationAwareLogger;

/**
 * Logger implementation backed by an underlying SLF4J {@link Logger}.
 */
public class Slf4jLogger extends BaseHandler {
    /**
     * The underlying SLF4J logger.
     */
    private final transient Logger logger;

    /**
     * Whether the underlying logger is a {@link LocationAwareLogger}.
     */
    private final boolean isLocationAware;

    /**
     * Creates a new SLF4J logger wrapper, using a logger of the given class name.
     *
     * @param clazz maps to SLF4J logger class name.
     */
    public Slf4jLogger(Class<?> clazz) {
        this(getLogger(clazz));
    }

    /**
     * Creates a new SLF4J logger wrapper, using the given SLF4J logger.
     *
     * @param logger the underlying SLF4J logger.
     */
    public Slf4jLogger(Logger logger) {
        this.logger = logger;
        // Decided once at construction; the wrapped logger is never replaced, so the flag stays
        // accurate.
        this.isLocationAware = logger instanceof LocationAwareLogger;
    }

    /**
     * Utility method to retrieve an SLF4J logger using the given class name.
     *
     * @param clazz maps to SLF4J logger class name.
     * @return underlying SLF4J logger.
     */
    private static Logger getLogger(Class<?> clazz) {
        // A null class maps to the logger named by the empty string instead of passing null to
        // LoggerFactory.
        return (clazz == null) ? LoggerFactory.getLogger("") : LoggerFactory.getLogger(clazz);
    }
}
