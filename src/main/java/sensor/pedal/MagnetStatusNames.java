package sensor.pedal;

public class MagnetStatusNames {

    /**
     * Names the magnet status that the pedal reports; values not listed get the raw number
     * appended, for example 9 gives "UNKNOWN_9".
     */
    public static String describeMagnetStatus(int magnetStatus) {
        switch (magnetStatus) {
            case 0:
                return "NOT_PRESENT";
            case 1:
                return "PRESENT";
            case 2:
                // 2 is a listed status named "UNKNOWN". Unlisted values get their number appended.
                return "UNKNOWN";
            default:
                return "UNKNOWN_" + magnetStatus;
        }
    }
}
