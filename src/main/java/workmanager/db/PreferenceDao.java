/*
 * Storage access for Preference rows: insert one, or read the long value stored under a key.
 */
package workmanager.db;

public interface PreferenceDao {

    void insert(Preference preference);

    Long getLongValue(String key);
}
