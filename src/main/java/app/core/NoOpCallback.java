package app.core;

/**
 * Callback that relies entirely on the interface's defaults.
 */
final class NoOpCallback implements Callback {
}
