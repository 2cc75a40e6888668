package app.feature;

/**
 * Empty type used to tag objects passed to ManualZeroListener.
 */
public interface Marker {}
