/*
 * Declares the callbacks ListenerManager fans device events out to; an implementation must supply
 * every method, and ListenerManager calls each one directly on the thread that called the matching
 * notify method.
 */
package app.listener;

import app.gesture.GestureInfo;
import app.role.DeviceRole2;

import java.util.List;

public interface MmiListener {
    public void OnRespSuccess(String msg);
    public void onInfo(String msg);
    public void onEnabled(boolean enabled);
    /**
     * The flag is true when the device returned a zero status.
     */
    public void onStateFlag(byte state, boolean flag);
    public void onData(byte[] data);
    public void onProgress(int progress, int maxProgress);
    public void onStopped(String tag);
    public void onCustomResp(byte[] data);
    public void onShort(short value);
    public void onByteEvent(byte opcode);
    public void onShortValue(short value);
    /**
     * isEnabled is true exactly when the raw status byte given to notifyToggle was zero; the first
     * argument is that call's role byte.
     */
    public void onToggle(byte ir, boolean isEnabled);
    public void onRoleChanged(byte role);
    public void onIrChanged(byte ir);
    public void onThreeValues(byte role, boolean isLeft, byte ir);
    public void onBoolean(boolean value);
    public void onStatus(byte status);
    /**
     * The role arrives as the DeviceRole2 object, whereas onRequestInfo and onNamed get only its
     * id byte.
     */
    public void onCustomPacket(byte opcode, byte nestCode, byte[] data, DeviceRole2 role);
    public void onRequestInfo(byte ir, String rIrq, String rIpr);
    public void onDetailed(byte role, boolean read, boolean isDefault, String deviceName);
    public void onNamed(byte ir, String deviceName);
    public void onState(byte state);
    public void onBytePair(byte role, byte level);
    public void onListChanged(byte ir, boolean isRegistered, List<GestureInfo> gestureInfo);
    public void onRhoDone(boolean isNewMaster, int errCode);
    public void onResponseTimeout();
    public void onIrOnOff(byte enabled);
    public void onFlagChanged(boolean enabled);
    public void onByteShort(byte filter, short gain);
    /**
     * opcode carries the role byte passed to notifyFlagEvent, and enabled is true only for a zero
     * status.
     */
    public void onFlagEvent(byte opcode, boolean enabled);
    /**
     * enabled is true when notifyByteFlag received a zero status byte.
     */
    public void onByteFlag(byte state, boolean enabled);
}
