package app.util2;

/**
 * Asks for a SharedCloseable.
 */
public interface CloseableRequest {
}
