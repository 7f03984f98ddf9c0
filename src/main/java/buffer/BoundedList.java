/*
 * Wraps an ArrayList and checks only add against the limit; get, remove and clear pass straight
 * through.
 */
package buffer;

import java.util.ArrayList;

/**
 * A list that holds at most a fixed number of items; adding to a full list throws.
 */
public class BoundedList<T> {
    private final int max;
    private final ArrayList<T> items = new ArrayList<>();

    public BoundedList(int max) {
        this.max = max;
    }

    public void add(T item) {
        // The check is >=, so a max of 0 or less rejects every add.
        if (items.size() >= max) {
            throw new IllegalStateException("list is full: " + max);
        }
        items.add(item);
    }

    public T get(int index) {
        return items.get(index);
    }

    public T remove(int index) {
        // Later items shift down one index.
        return items.remove(index);
    }

    public void clear() {
        items.clear();
    }

    public int size() {
        return items.size();
    }
}
