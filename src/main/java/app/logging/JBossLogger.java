/*
 * Adapts a JBoss Logging Logger to the registry's handler type; the constructors chain from class
 * to name to Logger, and a null class becomes the name "null".
 */
package app.logging;

import app.registry.BaseHandler;

import org.jboss.logging.Logger;

public class JBossLogger extends BaseHandler {
    private final transient Logger logger;

    public JBossLogger(Class<?> clazz) {
        this(clazz == null ? "null" : clazz.getName());
    }

    public JBossLogger(String className) {
        this(Logger.getLogger(className));
    }

    public JBossLogger(Logger logger) {
        this.logger = logger;
    }
}
