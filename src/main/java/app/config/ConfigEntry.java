/*
 * Holds one key and one value as strings; the key is parsed as hexadecimal, so "1f" gives 31, and
 * HexUtil converts the value to bytes.
 */
package app.config;

import app.fota.util.HexUtil;

public class ConfigEntry {

    private String key;
    private String value;

    public ConfigEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public int getKeyAsInt() {
        return Integer.valueOf(key,16);
    }

    public byte[] getValueBytes(){
        return HexUtil.hexStringToBytes(value);
    }
}
