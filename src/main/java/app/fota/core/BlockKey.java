/*
 * Mutable key made of two strings, compared by value so that equal pairs find the same map entry.
 */
package app.fota.core;

import java.util.Objects;

/**
 * A compare key: the role type of an image ("0" agent) and the hex of a block address.
 */
public class BlockKey {
    public String type;
    public String hex;

    /**
     * Null fields are allowed: Objects.equals and Objects.hash treat two nulls as equal.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof BlockKey)) {
            return false;
        }
        BlockKey key = (BlockKey) other;
        return Objects.equals(type, key.type) && Objects.equals(hex, key.hex);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, hex);
    }
}
