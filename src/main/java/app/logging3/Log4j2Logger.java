/*
 * Wraps a Log4j 2 Logger as a BaseHandler; the class-based constructor fetches the logger from
 * LogManager and passes it to the other constructor.
 */
package app.logging3;

import app.registry.BaseHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Log4j2Logger extends BaseHandler {
    private final transient Logger logger;

    public Log4j2Logger(Class<?> classz) {
        this(LogManager.getLogger(classz));
    }

    public Log4j2Logger(Logger logger) {
        this.logger = logger;
    }
}
