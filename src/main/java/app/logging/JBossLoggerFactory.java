/*
 * Registry named JBoss Logging that registers Logger.class when constructed and creates a
 * JBossLogger handler for each requested class.
 */
package app.logging;

import app.registry.ClassLogger;
import app.registry.HandlerRegistry;

import org.jboss.logging.Logger;

public class JBossLoggerFactory extends HandlerRegistry {
    public JBossLoggerFactory() {
        super("JBoss Logging");
        this.onClassRegistered(Logger.class);
    }

    @Override
    public ClassLogger createHandler(Class<?> clazz) {
        return new JBossLogger(clazz);
    }
}
