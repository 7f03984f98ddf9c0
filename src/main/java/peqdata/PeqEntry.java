/*
 * Plain mutable holder for one record of the EQ record list, with public fields and no behaviour.
 */
package peqdata;

/**
 * One record of the device's EQ record list: listed records are the four custom slots (content
 * index 0 to 3, categories 101 to 104); the others are presets numbered by their position.
 */
public class PeqEntry {
    public boolean listed;
    public int contentIndex;
    public int subsetId;
    public int categoryId;
}
