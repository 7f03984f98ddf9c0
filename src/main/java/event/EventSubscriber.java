package event;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Lets a component receive the events of one type that are published to it.
 */
public interface EventSubscriber {
    /**
     * The handler runs on the given executor for each published {@link Event} of the type.
     */
    <T> void subscribe(Class<T> type, Executor executor, Consumer<Event<T>> handler);
}
