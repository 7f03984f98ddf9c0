/*
 * Three fixed public int constants, inlined by any code that references them.
 */
package app.ids;

public final class DrawableIds {
    public DrawableIds() {
    }

    public static final int ICON_ID_A = 2131230893;
    public static final int ICON_ID_B = 2131231065;
    public static final int ICON_ID_C = 2131231146;
}
