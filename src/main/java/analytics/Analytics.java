/*
 * Turns app events (Bluetooth connections, device errors, firmware upgrades, calibration and
 * spindown results) into analytics calls on one static Tracker. Each public method picks an action
 * string, a name and an optional numeric value, then passes them to the private send. send reads
 * the tracker through the synchronized getter and drops the event when there is none. It also
 * appends "-dev" to the action in debuggable builds. logError also writes the same text to the
 * local logger.
 */
package analytics;

import android.content.Context;

import app.connection.BtleError;
import app.feature.ConnectResult;
import app.feature.ResultStatus;
import app.logging.TagLogger;
import sensor.ant.ProductType;

import com.ralrevio.common.android.AndroidUtils;

public abstract class Analytics {

	/** Receives the analytics events sent by this class. */
	public static interface Tracker {

		/**
		 * value may be null; the senders pass null when the event carries no number.
		 */
		public void track(String category, String action, String name, Long value);
	}

    /**
     * Starts as null, and while it is null send drops every event without logging it; read only
     * through the synchronized getTracker.
     */
    private static Tracker tracker;
    private static TagLogger log = new TagLogger("GoogleAnalytics");

    public static void sendBtConnected(Context context, ProductType productType) {
        send(context, "btConnected", productType.name(), null);
    }

    public static void sendDeviceError(Context context, ProductType productType, BtleError error) {
        send(context, "deviceError", error + " (" + productType + ")", null);
    }

    public static void sendDiscoveredDevice(Context context, ProductType productType) {
        send(context, "discoveredDevice", productType.name(), null);
    }

    /**
     * Joins tag, fn and every object into one name, e.g. ("Ble", "scan", 3, "x") gives "Ble.scan:
     * 3 x".
     */
    public static void logError(Context context, String tag, String fn, Object... objects) {
        final StringBuilder sb = new StringBuilder();
        sb.append(tag);
        sb.append(".");
        sb.append(fn);
        sb.append(": ");
        for (Object object : objects) {
            sb.append(object);
            sb.append(" ");
        }
        // The trim removes the space left after the last object, or the one after the colon when
        // objects is empty, which gives "Ble.scan:".
        final String noisyTag = sb.toString().trim();

        send(context, "error", noisyTag, null);
        log.error("error", tag, noisyTag);
    }

    public static void sendFirmwareUpgradeCp(Context context, ProductType productType, String result) {
        send(context, "firmwareUpgradeResultCp", result + " (" + productType.name() + ")", null);
    }

    public static void sendFirmwareUpgradeDfu(Context context, ProductType productType, String result, int pctComplete, int numTries) {
        // Packs both numbers into one value, percent times 10000 plus tries, so 75% after 3 tries
        // is sent as 750003.
        send(context, "firmwareUpgradeResultDfu", result + " (" + productType.name() + ")", (long)(pctComplete * 10000 + numTries));
    }

    public static void sendFirmwareUpgradeTime(Context context, ProductType productType, long durationMs) {
        send(context, "firmwareUpgradeTime", productType.name(), durationMs);
    }

    private static synchronized Tracker getTracker() {
        return tracker;
    }

    public static void sendRflktLoad(Context context, ProductType productType, ResultStatus result) {
        send(context, "rflktLoadResult", result + " (" + productType.name() + ")", null);
    }

    public static void sendCalibrationResult(Context context, ConnectResult result) {
        send(context, "runCalibrationResult", result.name(), null);
    }

    public static void sendCalibrationValue(Context context, double value) {
        // Sends hundredths, truncated toward zero by the cast, so 1.237 is sent as 123.
        send(context, "runCalibrationValue", "shiftMethod", (long)(value * 100));
    }

    private static void send(Context context, String action, String noisyName, Long value) {
        final Tracker tracker = getTracker();
        if (tracker == null) {
            return;
        }
        
        log.verbose("send action=", action, "name=", noisyName, "value=", value);
        // Checked on every send, so the "-dev" suffix follows the build the context belongs to.
        boolean isDebuggable = AndroidUtils.isDebuggable(context);
        String actionDev = action + (isDebuggable ? "-dev" : "");
        // The category is always "api"; only the action, name and value vary between events.
        tracker.track("api", actionDev, noisyName, value);
    }

    public static void sendSpindownComplete(Context context, ProductType productType, long durationMs) {
        send(context, "spindownComplete", productType.name(), durationMs);
    }
}
