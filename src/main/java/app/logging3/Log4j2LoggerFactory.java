/*
 * Registers under the name "Log4j2" and creates a new Log4j2Logger for each requested class, each
 * taking its logger from LogManager.
 */
package app.logging3;

import app.registry.ClassLogger;
import app.registry.HandlerRegistry;

import org.apache.logging.log4j.LogManager;

public class Log4j2LoggerFactory extends HandlerRegistry {
    public Log4j2LoggerFactory() {
        super("Log4j2");
        onClassRegistered(LogManager.class);
    }

    @Override
    public ClassLogger createHandler(Class<?> classz) {
        return new Log4j2Logger(classz);
    }


}
