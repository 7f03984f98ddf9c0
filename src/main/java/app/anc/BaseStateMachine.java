/*
 * Adds one hook to the link StateMachine: its onHalting callback is forwarded to onHalt, which
 * does nothing unless a subclass overrides it.
 */
package app.anc;

import app.lorvevel.connection.StateMachine;

/**
 * The state machine of the ANC flows: the link state machine's core (its own thread; a transition
 * asked for while a message is handled happens once the state returns: the old state's onExit,
 * the new state's onEnter, then the deferred messages first), with the ANC name onHalt.
 */
public class BaseStateMachine extends StateMachine {

    protected BaseStateMachine(String name) {
        super(name);
    }

    /**
     * Called when the machine halts.
     */
    protected void onHalt() {
    }

    /**
     * Subclasses override onHalt rather than this.
     */
    @Override
    protected void onHalting() {
        onHalt();
    }
}
