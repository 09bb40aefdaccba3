/*
 * An Iterable over one slice of an array, with both bounds clamped in the constructor so that any
 * arguments give a valid, possibly empty, range. Each call to iterator() gets its own cursor over
 * the same array reference.
 */
package sbgc.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The elements {@code array[from..to)}, with both bounds limited to the array.
 */
public class ArrayIterator<T> implements Iterable<T> {
    private final T[] array;
    private final int from, to;

    public ArrayIterator(T[] array, int from, int to) {
        this.array = array;
        // Clamps from to 0..length and to to from..length. For length 5, (-2, 9) gives 0..5, and
        // (4, 2) gives the empty range 4..4.
        this.from = Math.max(0, Math.min(from, array.length));
        this.to = Math.max(this.from, Math.min(to, array.length));
    }

    public int size() {
        return to - from;
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            // Each iterator keeps its own position, so several loops over one instance do not
            // affect each other.
            int pos = from;

            @Override
            public boolean hasNext() {
                return pos < to;
            }

            @Override
            public T next() {
                if (pos >= to)
                    throw new NoSuchElementException();
                return array[pos++];
            }
        };
    }
}
