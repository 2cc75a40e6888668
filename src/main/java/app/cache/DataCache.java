package app.cache;

/**
 * Cache of the data a head unit reports.
 */
public class DataCache {
}
