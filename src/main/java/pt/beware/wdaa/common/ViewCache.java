/*
 * Array-backed deque that also records a capacity number, which getCapacity returns.
 */
package pt.beware.wdaa.common;

import java.util.ArrayDeque;

public class ViewCache<T> extends ArrayDeque<T> {
    private int capacity;

    public ViewCache(int capacity) {
        this.capacity = capacity;
    }

    public static <T> ViewCache<T> newInstance(int capacity) {
        return new ViewCache<>(capacity);
    }

    public int getCapacity() {
        return capacity;
    }
}
