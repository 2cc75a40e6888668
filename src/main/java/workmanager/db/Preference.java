package workmanager.db;

/**
 * A row of the Preference table: a key and its long value.
 */
public class Preference {
    public String key;
    /**
     * This is boxed Long, not long, so a row can hold a null value.
     */
    public Long longValue;

    public Preference(String key, Long longValue) {
        this.key = key;
        this.longValue = longValue;
    }
}
