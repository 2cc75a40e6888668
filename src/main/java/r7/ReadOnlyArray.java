package r7;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list that cannot be changed after it is made: a copy of the items it was given.
 */
public class ReadOnlyArray<E> extends AbstractList<E> {

    private final List<E> items;

    public ReadOnlyArray() {
        items = new ArrayList<>();
    }

    public ReadOnlyArray(Collection<? extends E> items) {
        // Copies the items, so later changes to the given collection do not show here.
        this.items = new ArrayList<>(items);
    }

    /**
     * Only get and size are overridden, so AbstractList's add, set and remove throw
     * UnsupportedOperationException.
     */
    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
