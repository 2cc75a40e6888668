package cfg;

/**
 * Map actions reported by a head unit, by code.
 */
public class MapActionType {

    public static String toString(int action) {
        // Every action is shown only by its number, such as MapAction(3).
        return "MapAction(" + action + ")";
    }
}
