/*
 * Carries a name and a byte array and turns them into a map with the keys "name" and "data".
 */
package message;

import java.util.HashMap;
import java.util.Map;

/**
 * Bytes the device answered to a raw command, named for the Dart side, which tells them apart from
 * the plain integer events on the same stream by this map.
 */
public class RawDataMessage {
    private final String name;
    private final byte[] data;

    public RawDataMessage(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    /**
     * Each call builds a new map; the array itself is put in, not copied.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("name", name);
        map.put("data", data);
        return map;
    }
}
