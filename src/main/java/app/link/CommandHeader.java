/*
 * Holds two raw header bytes and returns them in field order.
 */
package app.link;

public class CommandHeader {
    public byte first;
    public byte second;

    public byte[] toByteArray() {
        return new byte[]{this.first, this.second};
    }
}
