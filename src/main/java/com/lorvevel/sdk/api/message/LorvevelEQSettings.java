/*
 * A serializable bean pairing a category id and a status with one payload; its fields are set one
 * by one through setters.
 */
package com.lorvevel.sdk.api.message;

import java.io.Serializable;

/**
 * One EQ set of the device: its category id, its status (1 = running) and its payload.
 */
public class LorvevelEQSettings implements Serializable {

    private int categoryId;
    private int status;
    /**
     * Null until setEqPayload is called, and then stored by reference.
     */
    private LorvevelEQPayload eqPayload;

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public LorvevelEQPayload getEqPayload() {
        return eqPayload;
    }

    public void setEqPayload(LorvevelEQPayload eqPayload) {
        this.eqPayload = eqPayload;
    }
}
