package sensor.ant;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

import app.feature.Telemetry.DataType;
import app.logging.TagLogger;

/**
 * Persists capabilities detected per connection.
 */
public class CapabilityStore {

    private static final TagLogger LOG = new TagLogger("CapabilityStore");

    //
	// Static
	//

    private static SharedPreferences getPreferences(Context context, ConnectionParams cp) {
        // One preferences file per connection key, so connections that share a key also share
        // stored capabilities.
        String name = "com.ralrevio.connector.conn.connections.params.CapabilityStore-" + cp.getKey();
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** 
	 * Adds the capabilities stored for the connection to the given set; stored entries
	 * that no longer name a known capability are removed.
	 */
	static void populateCapabilities(Context context, ConnectionParams cp, Set<DataType> capabilities) {

		SharedPreferences prefs = getPreferences(context, cp);
		// Only the entry names matter; the stored boolean values are never read.
		for (String key : prefs.getAll().keySet()) {
			try {
				// valueOf throws IllegalArgumentException for a name that is no longer a DataType;
				// that case deletes the stale entry below.
				DataType capType = Enum.valueOf(DataType.class, key);
				// Logs only when the capability was not already in the set.
				if (capabilities.add(capType)) LOG.info("populate dynamic CapabilityType", capType, "added to", cp);
			}
			catch (IllegalArgumentException e) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.remove(key);
					editor.apply();
					LOG.error("populate dynamic Capability", key, "removed from ", cp); 
				}
			}
			catch (Exception e) {
				// Other failures are logged and skipped so one bad entry does not stop the loop.
				LOG.error("populate Exception", e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stores a detected capability for the connection.
	 */
	public static void saveCapability(Context context, ConnectionParams cp, DataType capabilityType) {
		SharedPreferences prefs = getPreferences(context, cp);
		// apply writes in the background, so a read straight after may come before the write
		// reaches disk, though it is visible in memory.
		prefs.edit().putBoolean(capabilityType.name(), true).apply();
	}
}
