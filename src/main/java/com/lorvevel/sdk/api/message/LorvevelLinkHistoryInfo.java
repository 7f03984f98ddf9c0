/*
 * Holds the link status records of a link history reply.
 */
package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LorvevelLinkHistoryInfo implements Serializable {

    @SerializedName("LinkHistory")
    private List<LorvevelLinkDeviceStatus>    LinkHistory;

    /**
     * Copies the argument into a new ArrayList, so later changes to that list do not show here;
     * the getter returns this copy itself.
     */
    public LorvevelLinkHistoryInfo(List<LorvevelLinkDeviceStatus> linkHistory) {
        LinkHistory = new ArrayList<>(linkHistory);
    }

    public List<LorvevelLinkDeviceStatus> getLinkHistory() {
        return LinkHistory;
    }

}
