package app.util2;

/**
 * Holds a SharedCloseable.
 */
public interface CloseableOwner {
}
