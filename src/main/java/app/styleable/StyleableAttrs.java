/*
 * Holds fixed int arrays alongside small index, mode and orientation constants. ATTRS_GROUP_P
 * through ATTRS_GROUP_T hold the same values, element for element, as ATTRS_GROUP_A, B, C, K and L
 * in LayoutStyleables. The arrays are final references only, so any code can still overwrite their
 * elements.
 */
package app.styleable;

/**
 * Styleable attribute arrays and the indices into them.
 */
public final class StyleableAttrs {
    public StyleableAttrs() {
    }

    /**
     * The indices 0 to 5 cover exactly the positions of a six-element array such as ATTRS_GROUP_A
     * or ATTRS_GROUP_U.
     */
    public static final int ATTR_INDEX_0 = 0;
    public static final int ATTR_INDEX_1 = 1;
    public static final int ATTR_INDEX_2 = 2;
    public static final int ATTR_INDEX_3 = 3;
    public static final int ATTR_INDEX_4 = 4;
    public static final int ATTR_INDEX_5 = 5;

    public static final int ATTR_MODE_0 = 0;
    public static final int ATTR_MODE_1 = 1;

    public static final int ATTR_ORIENT_0 = 0;
    public static final int ATTR_ORIENT_1 = 1;
    public static final int ATTR_ORIENT_2 = 2;
    public static final int ATTR_ORIENT_3 = 3;

    public static final int[] ATTRS_GROUP_A = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int[] ATTRS_GROUP_H = {16842960, 16843161};
    public static final int[] ATTRS_GROUP_K = {16843161, 16843849, 16843850, 16843851};
    public static final int[] ATTRS_GROUP_P = {16843173, 16843551, 16844359, 2130903084, 2130903493};
    public static final int[] ATTRS_GROUP_Q = {2130903409, 2130903410, 2130903411, 2130903412, 2130903413, 2130903414, 2130903415};
    public static final int[] ATTRS_GROUP_R = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903407, 2130903416, 2130903417, 2130903418, 2130903937};
    public static final int[] ATTRS_GROUP_S = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] ATTRS_GROUP_T = {16843173, 16844052};
    /**
     * Same values as ATTRS_GROUP_A, but a separate array, so writing to one leaves the other
     * unchanged.
     */
    public static final int[] ATTRS_GROUP_U = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int[] ATTRS_GROUP_V = {16843161};
}
