/*
 * Runs a set of State objects on a HandlerThread of its own. start() enters the initial state, and
 * every message sent afterwards reaches processMessage on that thread, which hands it to the
 * current state. While handling a message, a state may call transitionTo and deferMessage. Once
 * the state returns, the machine leaves the old state, enters the new one and puts the deferred
 * copies ahead of anything else queued. currentState is volatile, so getCurrentState on other
 * threads sees the latest state.
 */
package app.lorvevel.connection;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its states on a thread of its own: each message goes to the current state, and a
 * transition asked for while handling it happens once the state returns. Messages a state
 * deferred then go back to the head of the queue, in their order.
 */
public class StateMachine {
    protected LorvevelLogger logger = LorvevelLogger.getInstance();

    private final HandlerThread thread;
    private Handler handler;
    private final List<State> states = new ArrayList<>();
    private final List<Message> deferred = new ArrayList<>();
    private State initialState;
    /**
     * Written only on the machine's thread and in start(), but read by getCurrentState from any
     * thread.
     */
    private volatile State currentState;
    /**
     * Set by transitionTo while a message is handled. Non-null means a transition is due when that
     * message's handling returns.
     */
    private State destState;

    protected StateMachine(String name) {
        thread = new HandlerThread(name);
    }

    /**
     * Adds a state. Parents are not supported: every state is a top-level state, and parent must
     * be null.
     */
    public void addState(State state, State parent) {
        states.add(state);
    }

    public void setInitialState(State state) {
        initialState = state;
    }

    /**
     * Starts the thread and enters the initial state.
     */
    public void start() {
        currentState = initialState;
        // The initial state's reset() runs on the caller's thread, before any message can arrive.
        currentState.reset();
        thread.start();
        // The handler is built only after thread.start(), because getLooper needs a running
        // thread. obtainMessage and sendMessage therefore need start() to have run first.
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                processMessage(msg);
            }
        };
    }

    private void processMessage(Message msg) {
        // The state's return value is not used here: a message that is not handled is simply
        // dropped.
        currentState.processMessage(msg);
        if (destState != null) {
            State next = destState;
            // destState is cleared before the states run, so a transitionTo called from reset() or
            // dispatchPending() is kept for the next message.
            destState = null;
            // The old state's dispatchPending() runs before currentState changes, so it still sees
            // itself as current.
            currentState.dispatchPending();
            currentState = next;
            currentState.reset();
            // Each message is pushed to the front, so walking backwards keeps their order. With
            // deferred [A, B], B goes to the front first and then A, which leaves A, B at the head
            // of the queue.
            for (int i = deferred.size() - 1; i >= 0; i--) {
                handler.sendMessageAtFrontOfQueue(deferred.get(i));
            }
            // The copies now belong to the queue. Clearing the list keeps the next transition from
            // queuing them again.
            deferred.clear();
        }
    }

    public Message obtainMessage(int what) {
        return Message.obtain(handler, what);
    }

    public void sendMessage(int what) {
        handler.sendMessage(obtainMessage(what));
    }

    public void sendMessage(Message msg) {
        handler.sendMessage(msg);
    }

    /**
     * Keeps a copy of the message being handled until the next transition.
     */
    public void deferMessage(Message msg) {
        // A copy is needed because the Looper recycles the original once handleMessage returns.
        Message copy = obtainMessage(msg.what);
        copy.copyFrom(msg);
        deferred.add(copy);
    }

    /**
     * Asks for a move to state once the message being handled is done.
     */
    public void transitionTo(State state) {
        destState = state;
    }

    public State getCurrentState() {
        return currentState;
    }

    /**
     * Called when the machine halts.
     */
    protected void onHalting() {
    }

    public void setLogger(LorvevelLogger logger) {
        this.logger = logger;
    }
}
