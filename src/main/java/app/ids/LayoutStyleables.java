/*
 * Holds fixed int arrays with index constants 0 to 2 and mode constants 0 and 1. Several arrays
 * repeat, value for value, arrays in StyleableAttrs, but each is a separate instance. Being final
 * only fixes the references, so any code can still overwrite the elements.
 */
package app.ids;

/**
 * Styleable attribute arrays and the indices into them.
 */
public final class LayoutStyleables {
    public LayoutStyleables() {
    }

    public static final int ATTR_INDEX_0 = 0;
    public static final int ATTR_INDEX_1 = 1;
    public static final int ATTR_INDEX_2 = 2;

    public static final int ATTR_MODE_0 = 0;
    public static final int ATTR_MODE_1 = 1;

    public static final int[] ATTRS_GROUP_A = {16843173, 16843551, 16844359, 2130903084, 2130903493};
    public static final int[] ATTRS_GROUP_B = {2130903409, 2130903410, 2130903411, 2130903412, 2130903413, 2130903414, 2130903415};
    public static final int[] ATTRS_GROUP_C = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903407, 2130903416, 2130903417, 2130903418, 2130903937};
    public static final int[] ATTRS_GROUP_D = {16842755, 16842960, 16842961};
    /**
     * Repeats the first and last values of ATTRS_GROUP_D.
     */
    public static final int[] ATTRS_GROUP_H = {16842755, 16842961};
    public static final int[] ATTRS_GROUP_K = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] ATTRS_GROUP_L = {16843173, 16844052};
}
