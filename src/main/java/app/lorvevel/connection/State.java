/*
 * Base for the states a StateMachine runs: the machine calls reset() when it enters a state,
 * processMessage for each message while the state is current, and dispatchPending() when it leaves
 * it. Every default does nothing.
 */
package app.lorvevel.connection;

import android.os.Message;

/**
 * One state of a StateMachine. reset() runs when the state is entered and dispatchPending() when
 * it is left.
 */
public abstract class State implements NamedState {
    /**
     * Handles one message; true when it was handled.
     */
    public boolean processMessage(Message msg) {
        // By default a state handles nothing.
        return false;
    }

    public void reset() {
    }

    public void dispatchPending() {
    }

    /**
     * The class's simple name, e.g. "CheckReadyState"; callers compare states by it.
     */
    @Override
    public String getName() {
        return getClass().getSimpleName();
    }
}
