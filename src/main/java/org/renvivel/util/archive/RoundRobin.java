/*
 * Hands out list elements in an endless cycle, with one position shared by all iterators so that
 * concurrent callers receive successive elements. hasNext is always true, so a for-each over this
 * object never ends without a break.
 */
package org.renvivel.util.archive;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class RoundRobin<T> implements Iterable<T> {

    private List<T> coll;
    private int index = -1;

    public RoundRobin(List<T> coll) {
        this.coll = coll;
    }

    public RoundRobin(T[] array) {
        // Arrays.asList gives a view backed by the array, so later writes to the array are seen
        // here.
        this.coll = Arrays.asList(array);
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            @Override
            public T next() {
                // the index is shared by every iterator of this RoundRobin
                synchronized (RoundRobin.this) {
                    // Starting from -1, a three-element list yields indices 0, 1, 2, 0 and so on;
                    // an empty list makes the modulo throw ArithmeticException.
                    index = (index + 1) % coll.size();
                    return coll.get(index);
                }
            }

            @Override
            public boolean hasNext() {
                return true;
            }

            @Override
            public void remove() {
                throw new RuntimeException();
            }
        };
    }

}
