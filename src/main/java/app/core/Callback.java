package app.core;

/**
 * Callback whose members all have defaults, so an implementation may override none.
 */
public interface Callback {
}
