/*
 * Holds two ints behind many accessor names. Every getter and setter reads or writes one of the
 * same two fields, so a value set under one name reads back under every alias.
 */
package app.gesture;

/**
 * One gesture setting: a gesture (key slot 1..10) and the action it triggers (0xD1 = none). The
 * stacks read the two values under several names: gesture id, id, key index or group; action id,
 * action, value or index.
 */
public class GestureInfo {
    private int gestureId;
    private int actionId;

    /**
     * Leaves both fields at 0.
     */
    public GestureInfo() {
    }

    public GestureInfo(int gestureId, int actionId) {
        this.gestureId = gestureId;
        this.actionId = actionId;
    }

    public int getGestureId() {
        return gestureId;
    }

    public void setGestureId(int gestureId) {
        this.gestureId = gestureId;
    }

    public int getActionId() {
        return actionId;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public int getId() {
        return gestureId;
    }

    public void setId(int id) {
        this.gestureId = id;
    }

    public int getAction() {
        return actionId;
    }

    public void setAction(int action) {
        this.actionId = action;
    }

    /**
     * getValue and getIndex, like getAction, return actionId; getKeyIndex and getGroup, like
     * getId, return gestureId.
     */
    public int getValue() {
        return actionId;
    }

    public int getKeyIndex() {
        return gestureId;
    }

    public int getGroup() {
        return gestureId;
    }

    public int getIndex() {
        return actionId;
    }
}
