/*
 * Gathers collection helpers behind one class name. Each method forwards to ListFactory,
 * IterableCounting, CoordinateUtils or IterableOperations and adds no logic of its own.
 */
package app.util.collect;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Because this class extends IterableOperations, that class's accessible static members can also
 * be reached through this name.
 */
public final class CollectionsKt extends IterableOperations {
    public static List listOf(Object... elements) {
        return ListFactory.listOf(elements);
    }

    public static List copyOf(List list) {
        return ListFactory.copyOf(list);
    }

    public static void reset() {
        ListFactory.reset();
    }

    public static int countOf(Iterable items, int limit) {
        return IterableCounting.countOf(items, limit);
    }

    public static boolean addAll(Collection collection, Iterable elements) {
        return CoordinateUtils.addAll(collection, elements);
    }

    public static List toList(Iterable items) {
        return IterableOperations.toList(items);
    }

    public static Set toSet(Iterable items) {
        return IterableOperations.toSet(items);
    }

    public static List combine(Iterable first, Iterable second) {
        return IterableOperations.combine(first, second);
    }
}
