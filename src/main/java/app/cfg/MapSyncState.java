package app.cfg;

/**
 * State of the map sync on a head unit: 0 idle, 1 and 2 set by the unit's map actions 0 and 1.
 */
public class MapSyncState {

    /**
     * For logs only: the number wrapped, e.g. "MapSyncState(1)".
     */
    public static String describe(int state) {
        return "MapSyncState(" + state + ")";
    }
}
