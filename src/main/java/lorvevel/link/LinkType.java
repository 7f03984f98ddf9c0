/*
 * Names the two link kinds a transport can use.
 */
package lorvevel.link;

/**
 * The kind of Bluetooth link a transport is opened over: an RFCOMM socket or a GATT connection.
 */
public enum LinkType {
    SPP,
    GATT_LE
}
