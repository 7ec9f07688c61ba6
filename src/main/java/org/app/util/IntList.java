/*
 * Keeps ints in an array that doubles when it is full; set reaches only indices already added, and
 * toArray copies exactly size values.
 */
package org.app.util;

import java.util.Arrays;
import java.util.Objects;

/** A growable list of ints. */
public class IntList {
    private int[] values;
    private int size;

    public IntList(int capacity) {
        values = new int[capacity];
    }

    public void add(int value) {
        if (size == values.length) {
            // Math.max lets growth start from capacity 0, which becomes 4.
            values = Arrays.copyOf(values, Math.max(4, size * 2));
        }
        values[size++] = value;
    }

    public void set(int index, int value) {
        values[Objects.checkIndex(index, size)] = value;
    }

    public int[] toArray() {
        return Arrays.copyOf(values, size);
    }
}
