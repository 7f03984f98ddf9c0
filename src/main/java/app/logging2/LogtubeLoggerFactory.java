/*
 * Registry named "LogTube" that registers the Logtube class when constructed and creates a
 * LogtubeLogger for each requested class.
 */
package app.logging2;

import io.github.logtube.Logtube;

import app.registry.ClassLogger;
import app.registry.HandlerRegistry;

public class LogtubeLoggerFactory extends HandlerRegistry {
    public LogtubeLoggerFactory() {
        super("LogTube");
        onClassRegistered(Logtube.class);
    }

    @Override
    public ClassLogger createHandler(Class<?> clazz) {
        return new LogtubeLogger(clazz);
    }
}
