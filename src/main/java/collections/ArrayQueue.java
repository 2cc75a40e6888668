package collections;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list that is also used as a queue: items are added at the end and read from either end.
 */
public class ArrayQueue<E> extends ArrayList<E> {

    public ArrayQueue() {
    }

    public ArrayQueue(Collection<? extends E> items) {
        super(items);
    }

    /**
     * @return the first item, or null if there is none
     */
    public E getFirst() {
        // A null item at the front also gives null, so null alone does not prove the queue is
        // empty.
        return isEmpty() ? null : get(0);
    }

    /**
     * @return the last item, or null if there is none
     */
    public E getLast() {
        return isEmpty() ? null : get(size() - 1);
    }

    /**
     * Removes every occurrence of item.
     *
     * @return true if any was removed
     */
    public boolean removeAll(E item) {
        boolean removed = false;
        // remove(Object) drops one equal item per pass. An argument typed as a Collection picks
        // the inherited removeAll(Collection) instead.
        while (remove(item)) {
            removed = true;
        }
        return removed;
    }
}
