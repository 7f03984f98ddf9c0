/*
 * Pairs one gesture id with one action id; setGestureStatus in the device-control interface takes
 * a list of these. The class constants supply the numbers for both fields. Gesture and action
 * constants share values, so the field a constant goes into decides its meaning.
 */
package com.lorvevel.sdk.api.message;

public class LorvevelGestureSettings {

    public static final int ALL = 0xFF;
    public static final int RIGHT_ALL = 0xFE;
    public static final int LEFT_ALL = 0xFD;

    /**
     * Gesture ids run from 0x01 to 0x0A, with odd values for the left side and even values for the
     * right; for example, DOUBLE_TAP_RIGHT is 0x04.
     */
    public static final int SINGLE_TAP_LEFT = 0x01;
    public static final int SINGLE_TAP_RIGHT = 0x02;
    public static final int DOUBLE_TAP_LEFT = 0x03;
    public static final int DOUBLE_TAP_RIGHT = 0x04;
    public static final int LONG_PRESS_LEFT = 0x05;
    public static final int LONG_PRESS_RIGHT = 0x06;
    public static final int TRIPLE_TAP_LEFT = 0x07;
    public static final int TRIPLE_TAP_RIGHT = 0x08;
    public static final int DLONG_LEFT = 0x09;
    public static final int DLONG_RIGHT = 0x0A;

    /**
     * Action ids go into actionId. They overlap the gesture ids: VOLUME_UP and SINGLE_TAP_LEFT are
     * both 0x01, so only the field they sit in tells them apart.
     */
    public static final int ACTION_NONE = 0x00;
    public static final int VOLUME_UP = 0x01;
    public static final int VOLUME_DOWN = 0x02;
    public static final int ANC = 0x03;
    public static final int PASS_THROUGH = 0x05;
    public static final int NEXT_TRACK = 0x06;
    public static final int PREVIOUS_TRACK = 0x07;
    public static final int PLAY_PAUSE = 0x08;
    public static final int SWITCH_ANC_AND_PASSTHROUGH = 0x0A;
    public static final int SWITCH_EQ = 0xD0;
    public static final int ACTION_DEFAULT = 0xD1;
    public static final int SHARE_MODE_SWITCH = 0xD2;
    public static final int SHARE_MODE_FOLLOWER_SWITCH = 0xD3;

    public static final int GSOUND_CANCEL = 0xa2;
    public static final int GSOUND_NOTIFY = 0xa3;
    public static final int GSOUND_QUERY = 0xa4;

    public static final int WAKE_UP_SIRI = 0xA0;
    public static final int WAKE_UP_SIRI_NOTIFY = 0xA1;
    public static final int WAKE_UP_ALEXA_TAP = 0xA5;
    public static final int WAKE_UP_ALEXA_HOLD = 0xA6;
    public static final int WAKE_UP_XIAOWEI_TAP = 0xA7;
    public static final int WAKE_UP_XIAOWEI_HOLD = 0xA8;
    public static final int WAKE_UP_XIAOAI_TAP = 0xA9;
    public static final int WAKE_UP_XIAOAI_HOLD = 0xAA;
    private int     gestureId;
    private int     actionId;

    /**
     * Leaves both ids at 0, which equals ACTION_NONE as an action and matches no gesture constant.
     */
    public LorvevelGestureSettings(){

    }

    public LorvevelGestureSettings(int gestureId, int actionId){
        this.gestureId = gestureId;
        this.actionId = actionId;
    }

    public int getActionId() {
        return actionId;
    }

    public int getGestureId() {
        return gestureId;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public void setGestureId(int gestureId) {
        this.gestureId = gestureId;
    }

    /**
     * The label reads GestureInfo, not the class name.
     */
    @Override
    public String toString() {
        return "GestureInfo{" +
                "gestureId=" + gestureId +
                ", actionId=" + actionId +
                '}';
    }
}
