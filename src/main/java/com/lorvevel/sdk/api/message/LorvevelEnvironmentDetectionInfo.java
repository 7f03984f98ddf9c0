/*
 * Holds one environment detection reading: a level, the FF and FB gains, and a stationary noise
 * value for each side. The constructor turns a raw level number into an EnvironmentDetectionLevel.
 * There are no setters, so the values stay fixed after construction.
 */
package com.lorvevel.sdk.api.message;

import java.io.Serializable;

public class LorvevelEnvironmentDetectionInfo implements Serializable {
    private EnvironmentDetectionLevel mLevel;
    private double mFFGain;
    private double mFBGain;
    private int mLeftStationaryNoise;
    private int mRightStationaryNoise;

    public LorvevelEnvironmentDetectionInfo(int level, double ffGain, double fbGain, int leftStationaryNoise, int mRightStationaryNoise) {
        // Only 1 to 4 map to LEVEL_1 to LEVEL_4; 0, negatives and anything above 4 become DISABLE.
        // For example, level 7 gives DISABLE, whose getValue is 0, so the raw number is not kept.
        switch (level) {
            case 0x01:
                mLevel = EnvironmentDetectionLevel.LEVEL_1;
                break;
            case 0x02:
                mLevel = EnvironmentDetectionLevel.LEVEL_2;
                break;
            case 0x03:
                mLevel = EnvironmentDetectionLevel.LEVEL_3;
                break;
            case 0x04:
                mLevel = EnvironmentDetectionLevel.LEVEL_4;
                break;
            default:
                mLevel = EnvironmentDetectionLevel.DISABLE;
                break;
        }
        mFFGain = ffGain;
        mFBGain = fbGain;
        mLeftStationaryNoise = leftStationaryNoise;
        this.mRightStationaryNoise = mRightStationaryNoise;
    }

    public double getFBGain() {
        return mFBGain;
    }

    public double getFFGain() {
        return mFFGain;
    }

    public int getLeftStationaryNoise() {
        return mLeftStationaryNoise;
    }

    public EnvironmentDetectionLevel getLevel() {
        return mLevel;
    }

    public int getRightStationaryNoise() {
        return mRightStationaryNoise;
    }

    /**
     * For levels 1 to 4, mValue equals the raw level, so getValue returns the number that produced
     * the level.
     */
    public enum EnvironmentDetectionLevel {

        DISABLE(0, "DISABLE"),
        LEVEL_1(1, "LEVEL_1"),
        LEVEL_2(2, "LEVEL_2"),
        LEVEL_3(3, "LEVEL_3"),
        LEVEL_4(4, "LEVEL_4"),
        ;

        private int mValue;
        private String mName;

        EnvironmentDetectionLevel(int value, String name) {
            mValue = value;
            mName = name;
        }

        public String getName() {
            return mName;
        }

        public int getValue() {
            return mValue;
        }

    }
}
