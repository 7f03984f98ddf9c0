/*
 * Wraps a Logtube event logger as a BaseHandler. The class and tag constructors look one up by
 * name, and a null class gives "null".
 */
package app.logging2;

import app.registry.BaseHandler;

import io.github.logtube.Logtube;
import io.github.logtube.core.IEventLogger;

public class LogtubeLogger extends BaseHandler {
    private final IEventLogger logger;

    public LogtubeLogger(IEventLogger logger2) {
        this.logger = logger2;
    }

    public LogtubeLogger(Class<?> clazz) {
        this(clazz == null ? "null" : clazz.getName());
    }

    public LogtubeLogger(String tag) {
        this(Logtube.getLogger(tag));
    }
}
