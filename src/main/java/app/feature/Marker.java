package app.feature;

/**
 * Empty type used to tag objects passed to ChangeListener.
 */
public interface Marker {}
