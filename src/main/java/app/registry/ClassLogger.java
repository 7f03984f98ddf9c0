package app.registry;

/**
 * A logger handed out per class by a {@link HandlerRegistry}; {@link BaseHandler} is its base.
 */
public interface ClassLogger {
}
