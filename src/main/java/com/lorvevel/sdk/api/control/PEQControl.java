package com.lorvevel.sdk.api.control;

import peq.PeqManager;

import com.lorvevel.sdk.api.message.LorvevelEQPayload;

/**
 * EQ Control extended by {@link LorvevelBaseControl} to control the EQ module.
 */
public interface PEQControl extends LorvevelBaseControl {

    /**
     * Get LorvevelPeq manager object
     */
    public PeqManager getLorvevelPeqMgr();

    // EQ public methods
    /**
     * Get all EQ info from connected device.
     *
     * @param listener The {@link LorvevelDeviceListener} to get callback info.
     */
    public void getAllEQSettings(LorvevelDeviceListener listener);

    /**
     * Get running EQ Set mode.
     *
     * @param listener The {@link LorvevelDeviceListener} to get callback info.
     */
    public void getRunningEQSetting(LorvevelDeviceListener listener);

    /**
     * Set EQ module.
     *
     * @param modeIndex  The mode index of EQ Set.
     * @param eqMsg      The {@link LorvevelEQPayload} to Set EQ.
     * @param saveOrNot  To save(or not) current EQ on headset memory.
     * @param taskListener  The {@link LorvevelDeviceListener} to get callback info.
     */
    public void setEQSetting(int modeIndex, LorvevelEQPayload eqMsg, boolean saveOrNot, LorvevelDeviceListener taskListener);

    /**
     * Reset EQ module to default values by mode index.
     *
     * @param modeIndex    The mode index of EQ Set.
     * @param taskListener  The {@link LorvevelDeviceListener} to callback of EQ reset result.
     */
    public void resetEQSetting(int modeIndex, LorvevelDeviceListener taskListener);

    /**
     * Declared without a description; only the parameter names hint that one mode index's EQ is
     * copied onto a partner index. Results arrive through taskListener like the other EQ calls.
     */
    public void replaceEQSetting(int fromIndex, int toPartnerIndex, LorvevelDeviceListener taskListener);

    /**
     * Bounds for user-entered EQ gain. Callers are expected to clamp or reject values outside
     * GAIN_MIN to GAIN_MAX before building an LorvevelEQPayload.
     */
    public static class UserInputConstraint {
        /**
         * Symmetric range, so a gain of 0 sits in the middle of the 24-step span from -12 to 12.
         */
        public static final int GAIN_MAX = 12;
        public static final int GAIN_MIN = -12;
    }

}
