/*
 * Holds one layout resource id, assigned once in a static initializer.
 */
package app.resources;

public final class ResourceIds {

    public static final int layoutId;

    static {
        layoutId = 2130903727;
    }
}
