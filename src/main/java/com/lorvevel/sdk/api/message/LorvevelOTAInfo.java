/*
 * Wraps a single FotaStatus for Java serialization, and for Gson under the name fotaStatus; it
 * stays null until setFotaStatus is called.
 */
package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.utils.FotaStatus;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LorvevelOTAInfo implements Serializable {
    @SerializedName("fotaStatus")
    private FotaStatus fotaStatus;

    public FotaStatus getFotaStatus() {
        return fotaStatus;
    }

    public void setFotaStatus(FotaStatus fotaStatus) {
        this.fotaStatus = fotaStatus;
    }
}
