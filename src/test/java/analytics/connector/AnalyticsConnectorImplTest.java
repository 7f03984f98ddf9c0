/*
 * Checks that the analytics connector is a singleton, takes one listener per known origin and
 * subscribes to the data-collection switch. Robolectric supplies the Application, and a fake
 * EventSubscriber keeps each handler it receives so the test can fire an event into it directly.
 */
package analytics.connector;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import app.options.AppOptions;
import app.options.DataCollectionEvent;

import event.Event;
import event.EventSubscriber;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsConnectorImplTest {

    @Test
    @SuppressWarnings("unchecked")
    public void oneListenerPerKnownOriginAndTheCollectionSwitchIsHeard() {
        List<Consumer<Event<DataCollectionEvent>>> handlers = new ArrayList<>();
        EventSubscriber subscriber = new EventSubscriber() {
            @Override
            public <T> void subscribe(Class<T> type, Executor executor, Consumer<Event<T>> handler) {
                // The cast through Consumer<?> lets a handler of any T go into a list typed for
                // DataCollectionEvent.
                handlers.add((Consumer<Event<DataCollectionEvent>>) (Consumer<?>) handler);
            }
        };
        AnalyticsConnector.EventListener listener = (id, bundle) -> { };

        AnalyticsConnector connector = AnalyticsConnectorImpl.getInstance(new AppOptions(true, false),
                RuntimeEnvironment.getApplication(), subscriber);

        // A second call returns the first instance.
        assertSame(connector, AnalyticsConnectorImpl.getInstance(new AppOptions(true, false),
                RuntimeEnvironment.getApplication(), subscriber));
        assertNotNull(connector.registerListener("fiam", listener));
        // The same origin registered a second time gets null.
        assertNull(connector.registerListener("fiam", listener));
        assertNotNull(connector.registerListener("clx", listener));
        // An origin other than fiam or clx gets null.
        assertNull(connector.registerListener("other", listener));
        // Must not throw with null as its last argument.
        connector.logEvent("fiam", "open", null);
        // the subscriber hears the switch and reads the event's payload
        handlers.get(0).accept(new Event<>(DataCollectionEvent.class, new DataCollectionEvent(false)));
    }
}
