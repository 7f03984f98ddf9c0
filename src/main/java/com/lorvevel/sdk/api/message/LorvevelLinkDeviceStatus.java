/*
 * Records one link change: the status before and after, plus raw name and address bytes. Both the
 * constructor and the setters turn raw status bytes into STATUS values through fromValue, so an
 * unknown byte leaves the field null.
 */
package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LorvevelLinkDeviceStatus implements Serializable {

    @SerializedName("oldStatus")
    private STATUS  oldStatus;
    @SerializedName("newStatus")
    private STATUS  newStatus;
    @SerializedName("name")
    private byte[]  name;
    @SerializedName("address")
    private byte[]  address;

    /**
     * The byte arrays are stored as given, not copied, so later changes made by the caller show
     * through the getters.
     */
    public LorvevelLinkDeviceStatus(byte oldStatus, byte newStatus, byte[] address, byte[] name) {
        this.oldStatus = STATUS.fromValue(oldStatus);
        this.newStatus = STATUS.fromValue(newStatus);
        this.name = name;
        this.address = address;
    }

    public byte[] getAddress() {
        return address;
    }

    public byte[] getName() {
        return name;
    }

    public STATUS getNewSatatus() {
        return newStatus;
    }

    public STATUS getOldStatus() {
        return oldStatus;
    }

    public void setNewStatus(byte status) {
        this.newStatus = STATUS.fromValue(status);
    }

    public void setOldStatus(byte status) {
        this.oldStatus = STATUS.fromValue(status);
    }

    public enum STATUS {
        Disconnected(0, "Disconnected"),
        Connecting(1, "Connecting"),
        Connected(2, "Connected"),
        Disconnecting(3, "Disconnecting"),
        Deleted(4,"Deleted");

        private int mValue;
        private String mName;

        STATUS(int value, String name) {
            mValue = value;
            mName = name;
        }

        /**
         * Scans the constants for a matching number. A byte argument widens with its sign, so 0x80
         * arrives as -128 and, like 5, returns null.
         */
        public static STATUS fromValue(int value) {
            for (STATUS status : STATUS.values()) {
                if (status.getValue() == value) {
                    return status;
                }
            }
            return null;
        }

        public String getName() {
            return mName;
        }

        public int getValue() {
            return mValue;
        }
    }

}
