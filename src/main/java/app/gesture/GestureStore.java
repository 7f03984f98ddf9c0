/*
 * Adds no fields, and both constructors pass straight to CommandTemplate, so a GestureStore builds
 * exactly the same record text.
 */
package app.gesture;

import java.util.ArrayList;
import java.util.List;

/**
 * CommandTemplate under the name the controls and the other stacks' key-map stages use: the same
 * records, constants and gesture lists.
 */
public class GestureStore extends CommandTemplate {

    public GestureStore(byte keyType, short keyCode) {
        super(keyType, keyCode);
    }

    public GestureStore(byte keyType, short keyCode, int value) {
        super(keyType, keyCode, value);
    }

    public static List<GestureStore> parse(String hex) {
        List<GestureStore> records = new ArrayList<>();
        // Each parsed record is copied through the three-argument constructor, so the parsed value
        // is kept rather than replaced by the default 1.
        for (CommandTemplate r : parseSettings(hex)) {
            records.add(new GestureStore(r.keyType, r.keyCode, r.value));
        }
        return records;
    }
}
