/*
 * Holds three int constants for other code to refer to by name.
 */
package app.res;

public final class ResourceIds {

    public static final int firstResId = 2130903084;

    public static final int secondResId   = 2130903493;

    public static final int thirdResId     = 2130903666;
}
