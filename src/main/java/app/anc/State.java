/*
 * Every hook is empty by default, and handleMessage returns false, so each message counts as
 * unhandled until a subclass overrides it.
 */
package app.anc;

import android.os.Message;

/**
 * One state of a BaseStateMachine, under the names the ANC states use: onEnter when the state is
 * entered, onExit when it is left, handleMessage for each message (true when handled). The names
 * map onto the link state machine's state (app.lorvevel.connection.State); getName is the class's
 * simple name.
 */
public class State extends app.lorvevel.connection.State {

    public void onEnter() {
    }

    public void onExit() {
    }

    public boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    public boolean processMessage(Message msg) {
        return handleMessage(msg);
    }

    /**
     * Entry reaches onEnter through reset, and exit reaches onExit through dispatchPending, so
     * subclasses only override the ANC names.
     */
    @Override
    public void reset() {
        onEnter();
    }

    @Override
    public void dispatchPending() {
        onExit();
    }
}
