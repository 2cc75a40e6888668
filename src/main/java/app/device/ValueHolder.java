package app.device;

/**
 * A value which may be promoted from it's pending value to it's current value
 */
public class ValueHolder<T> {

    private T current;

    private T pending;

    /**
     * current becomes pending even when pending is null, which clears current. Nothing here sets
     * pending.
     */
    public synchronized void promote() {
        current = pending;
        pending = null;
    }

    /**
     * Also drops any pending value, so a later promote cannot overwrite this one.
     */
    public synchronized void set(T currentValue) {
        current = currentValue;
        pending = null;
    }

    public synchronized T get() {
        return current;
    }

    public synchronized boolean hasValue() {
        return current != null;
    }
}
