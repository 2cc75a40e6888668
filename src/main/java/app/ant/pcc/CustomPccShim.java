/*
 * Keeps a set of status flags still to be asked of an ANT device and turns it into requests sent
 * back on the page stream. Each device-specific page clears the flags its page type answers and
 * schedules a handler runnable that puts those flags back after a fixed interval. Then, unless the
 * rate limiter throttles, the remaining set is encoded into a mask and sent with the page type.
 * Finally the parsed page goes to the subclass through onDecodedPage. The flag set is shared by
 * the runnables and the page callback, so every change to it after construction happens while
 * holding a lock on pendingRequests.
 */
package app.ant.pcc;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.logging.TagLogger;

import util.RateLimiter;

import welrarex.AntDataPageShim;
import welrarex.AntDataPageShim.PageType;
import welrarex.AntSlaveStatusPage;
import welrarex.AntSlaveStatusPage.SlaveStatusFlag;
import sensor.ant.AntConnectionParams;
import ant.ChannelConfig;

import static welrarex.AntSlaveStatusPage.SlaveStatusFlag.BATTERY_INDICATOR;
import static welrarex.AntSlaveStatusPage.SlaveStatusFlag.FRONT_ADJUSTMENT_CURRENT;
import static welrarex.AntSlaveStatusPage.SlaveStatusFlag.FRONT_ADJUSTMENT_MAX;
import static welrarex.AntSlaveStatusPage.SlaveStatusFlag.FRONT_ADJUSTMENT_MIN;
import static welrarex.AntSlaveStatusPage.SlaveStatusFlag.FRONT_SPEEDS_CURRENT;
import static welrarex.AntSlaveStatusPage.SlaveStatusFlag.FRONT_SPEEDS_MAX;
import static welrarex.AntSlaveStatusPage.SlaveStatusFlag.REAR_ADJUSTMENT_CURRENT;
import static welrarex.AntSlaveStatusPage.SlaveStatusFlag.REAR_ADJUSTMENT_MAX;
import static welrarex.AntSlaveStatusPage.SlaveStatusFlag.REAR_ADJUSTMENT_MIN;
import static welrarex.AntSlaveStatusPage.SlaveStatusFlag.REAR_SPEEDS_CURRENT;
import static welrarex.AntSlaveStatusPage.SlaveStatusFlag.REAR_SPEEDS_MAX;
import static welrarex.AntSlaveStatusPage.SlaveStatusFlag.SUSPENSION_POSITION;
import static welrarex.AntSlaveStatusPage.SlaveStatusFlag.SYSTEM_STATUS;

public abstract class CustomPccShim extends AntPccShim {

    private static final TagLogger LOG = new TagLogger("ANTCustomPccShim");

    /**
     * Each interval is how long after its page arrives the matching flags are added back to the
     * pending set, so a group is only requested again once its data has gone that long without a
     * refresh; current speeds refresh fastest, at 5 seconds.
     */
    private static final long BATTERY_REQUEST_INTERVAL_MS = TimeUnit.MINUTES.toMillis(10);
    private static final long SYSTEM_STATUS_INTERVAL_MS = TimeUnit.MINUTES.toMillis(1);
    private static final long SPEEDS_CURRENT_INTERVAL_MS = TimeUnit.SECONDS.toMillis(5);
    private static final long SPEEDS_MAX_INTERVAL_MS = TimeUnit.MINUTES.toMillis(60);
    private static final long ADJUSTMENT_INTERVAL_MS = TimeUnit.MINUTES.toMillis(60);
    private static final long SUSPENSION_INTERVAL_MS = TimeUnit.MINUTES.toMillis(1);

    /**
     * Checked once per page while holding the lock; when it reports throttling, flags keep
     * collecting in the set and no request goes out for that page.
     */
    private final RateLimiter rateLimiter = new RateLimiter(800L);

    /**
     * The same instance is both the container and the lock object, because the EnumSet inside is
     * not synchronized and is touched from both the handler runnables and the page callback.
     */
    private static class PendingRequests {
        final Set<SlaveStatusFlag> pendingTypes = EnumSet.noneOf(SlaveStatusFlag.class);
    }

    private final PendingRequests pendingRequests = new PendingRequests();

    /**
     * Like the runnables below, this only marks its flags as pending and sends nothing itself; the
     * request goes out with the next unthrottled page, and the runnable is posted again only when
     * its page type arrives.
     */
    private final Runnable requestBatteryRunnable = new Runnable() {

        @Override
        public void run() {
            LOG.verbose("run requesting BatteryLevelData");
            synchronized (pendingRequests) {
                pendingRequests.pendingTypes.add(BATTERY_INDICATOR);
            }
        }

    };

    private final Runnable requestSpeedsCurrentRunnable = new Runnable() {

        @Override
        public void run() {
            LOG.verbose("run requesting SpeedsCurrentData");
            synchronized (pendingRequests) {
                pendingRequests.pendingTypes.add(FRONT_SPEEDS_CURRENT);
                pendingRequests.pendingTypes.add(REAR_SPEEDS_CURRENT);
            }
        }

    };

    private final Runnable requestSpeedsMaxRunnable = new Runnable() {

        @Override
        public void run() {
            LOG.verbose("run requesting SpeedsMaxData");
            synchronized (pendingRequests) {
                pendingRequests.pendingTypes.add(FRONT_SPEEDS_MAX);
                pendingRequests.pendingTypes.add(REAR_SPEEDS_MAX);
            }
        }

    };

    private final Runnable requestSystemStatusRunnable = new Runnable() {

        @Override
        public void run() {
            LOG.verbose("run requesting SystemStatusData");
            synchronized (pendingRequests) {
                pendingRequests.pendingTypes.add(SYSTEM_STATUS);
            }
        }

    };

    /**
     * Re-adds all six adjustment flags, the same six that a GEAR_SHIFTING_ADJUSTMENT page clears
     * together.
     */
    private final Runnable requestAdjustmentRunnable = new Runnable() {

        @Override
        public void run() {
            LOG.verbose("run requesting GearShiftingAdjustmentData");
            synchronized (pendingRequests) {
                pendingRequests.pendingTypes.add(FRONT_ADJUSTMENT_CURRENT);
                pendingRequests.pendingTypes.add(REAR_ADJUSTMENT_CURRENT);
                pendingRequests.pendingTypes.add(FRONT_ADJUSTMENT_MIN);
                pendingRequests.pendingTypes.add(REAR_ADJUSTMENT_MIN);
                pendingRequests.pendingTypes.add(FRONT_ADJUSTMENT_MAX);
                pendingRequests.pendingTypes.add(REAR_ADJUSTMENT_MAX);
            }
        }

    };

    private final Runnable requestSuspensionRunnable = new Runnable() {

        @Override
        public void run() {
            LOG.verbose("run requesting SuspensionStatusData");
            synchronized (pendingRequests) {
                pendingRequests.pendingTypes.add(SUSPENSION_POSITION);
            }
        }

    };

    public CustomPccShim(@NonNull AntConnectionParams connectionParams,
                         AntPluginPcc.IDeviceStateChangeReceiver deviceStateChangeReceiver) {
        super(deviceStateChangeReceiver, ChannelConfig.fromConfig(connectionParams), connectionParams.getKey());

        // The set starts with thirteen flags, so the first unthrottled page asks for every group.
        // No lock is taken because the runnables are only posted later from onDeviceSpecificPage.
        Set<SlaveStatusFlag> pendingTypes = pendingRequests.pendingTypes;
        pendingTypes.add(BATTERY_INDICATOR);
        pendingTypes.add(FRONT_ADJUSTMENT_CURRENT);
        pendingTypes.add(FRONT_ADJUSTMENT_MAX);
        pendingTypes.add(FRONT_ADJUSTMENT_MIN);
        pendingTypes.add(FRONT_SPEEDS_CURRENT);
        pendingTypes.add(FRONT_SPEEDS_MAX);
        pendingTypes.add(REAR_ADJUSTMENT_CURRENT);
        pendingTypes.add(REAR_ADJUSTMENT_MAX);
        pendingTypes.add(REAR_ADJUSTMENT_MIN);
        pendingTypes.add(REAR_SPEEDS_CURRENT);
        pendingTypes.add(REAR_SPEEDS_MAX);
        pendingTypes.add(SUSPENSION_POSITION);
        pendingTypes.add(SYSTEM_STATUS);
    }

    @Override
    protected void onDeviceSpecificPage(byte[] payload) {
        AntDataPageShim antDataPage = AntDataPageShim.parse(payload);

        // On a parse failure the page is dropped entirely: no flags are cleared, no request is
        // sent and the subclass sees nothing.
        if (antDataPage == null) {
            LOG.error("onANTDataPageDeviceSpecific create FAILED");
            return;
        }

        final PageType pageType = antDataPage.getPageType();

        byte statusFlagMask[] = null;

        Handler handler = getHandler();

        // Clearing flags, rescheduling and encoding share one lock so a runnable cannot add flags
        // between the removals and the encoding of the mask.
        synchronized (pendingRequests) {
            switch (pageType) {
                case BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS:
                    pendingRequests.pendingTypes.remove(FRONT_SPEEDS_CURRENT);
                    pendingRequests.pendingTypes.remove(REAR_SPEEDS_CURRENT);
                    // Cancelling before posting keeps at most one delayed post per runnable and
                    // restarts its timer from the latest page. For example, a battery page at time
                    // t re-adds the current-speed flags at t+5 s, system status at t+1 min and
                    // battery at t+10 min, unless another such page comes first.
                    handler.removeCallbacks(requestSpeedsCurrentRunnable);
                    handler.postDelayed(requestSpeedsCurrentRunnable, SPEEDS_CURRENT_INTERVAL_MS);

                    pendingRequests.pendingTypes.remove(BATTERY_INDICATOR);
                    handler.removeCallbacks(requestBatteryRunnable);
                    handler.postDelayed(requestBatteryRunnable, BATTERY_REQUEST_INTERVAL_MS);

                    pendingRequests.pendingTypes.remove(SYSTEM_STATUS);
                    handler.removeCallbacks(requestSystemStatusRunnable);
                    handler.postDelayed(requestSystemStatusRunnable, SYSTEM_STATUS_INTERVAL_MS);
                    break;

                // Only the maximum-speed flags are cleared by this page.
                case BIKE_STATUS:
                    pendingRequests.pendingTypes.remove(FRONT_SPEEDS_MAX);
                    pendingRequests.pendingTypes.remove(REAR_SPEEDS_MAX);
                    handler.removeCallbacks(requestSpeedsMaxRunnable);
                    handler.postDelayed(requestSpeedsMaxRunnable, SPEEDS_MAX_INTERVAL_MS);
                    break;

                case GEAR_SHIFTING_ADJUSTMENT:
                    pendingRequests.pendingTypes.remove(FRONT_ADJUSTMENT_CURRENT);
                    pendingRequests.pendingTypes.remove(REAR_ADJUSTMENT_CURRENT);
                    pendingRequests.pendingTypes.remove(FRONT_ADJUSTMENT_MIN);
                    pendingRequests.pendingTypes.remove(REAR_ADJUSTMENT_MIN);
                    pendingRequests.pendingTypes.remove(FRONT_ADJUSTMENT_MAX);
                    pendingRequests.pendingTypes.remove(REAR_ADJUSTMENT_MAX);
                    handler.removeCallbacks(requestAdjustmentRunnable);
                    handler.postDelayed(requestAdjustmentRunnable, ADJUSTMENT_INTERVAL_MS);
                    break;

                case SUSPENSION_STATUS:
                    pendingRequests.pendingTypes.remove(SUSPENSION_POSITION);
                    handler.removeCallbacks(requestSuspensionRunnable);
                    handler.postDelayed(requestSuspensionRunnable, SUSPENSION_INTERVAL_MS);
                    break;

                // Other page types clear and reschedule nothing, but they can still trigger a
                // request and still reach onDecodedPage.
                default:
                    break;
            }

            // A flag whose page never arrives stays in the set and is encoded into every
            // unthrottled request.
            if (!rateLimiter.isThrottled()) {
                statusFlagMask = AntSlaveStatusPage.encodeFlags(pendingRequests.pendingTypes);
            }
        }

        // statusFlagMask stays null when the limiter throttled, so the send happens outside the
        // lock only for a freshly encoded mask.
        if (statusFlagMask != null) { // New request to send
            sendData(pageType, statusFlagMask);
        }

        // The subclass receives every parsed page, whether or not a request was sent for it.
        onDecodedPage(antDataPage);
    }

    /**
     * Called on the same thread as onDeviceSpecificPage, after the lock is released.
     */
    protected abstract void onDecodedPage(@NonNull AntDataPageShim antDataPage);

}
