/*
 * Keeps the parameters every link shares; subclasses fix the link type and write size, and only
 * the address can change after construction.
 */
package transport;

import lorvevel.link.LinkType;

/**
 * The parameters of one link: the device address, the link type and the largest piece the host
 * writes at once. The host hands it to the physical link when it opens.
 */
public abstract class Transport {
    private String address;
    private final LinkType linkType;
    /**
     * Fixed at construction: 509 for the default LE link and 1000 for RFCOMM.
     */
    private final int maxPayloadSize;

    protected Transport(String address, LinkType linkType, int maxPayloadSize) {
        this.address = address;
        this.linkType = linkType;
        this.maxPayloadSize = maxPayloadSize;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Set again when a scan finds the device under another address.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    public LinkType getLinkType() {
        return linkType;
    }

    /**
     * Returns the same value as getLinkType.
     */
    public LinkType getType() {
        return linkType;
    }

    public int getMaxPayloadSize() {
        return maxPayloadSize;
    }

    /**
     * The address, so the link and the host share the logger kept for this address.
     */
    public String getId() {
        return address;
    }

    /**
     * Like getId, returns the current address, so both change after setAddress.
     */
    public String getDeviceId() {
        return address;
    }
}
