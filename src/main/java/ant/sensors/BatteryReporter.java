/*
 * Turns ANT+ battery status events into BatteryStatusUpdate snapshots for a subclass.
 * registerForBatteryUpdates subscribes the one receiver on a common PCC. Each event maps the
 * plugin status to a BatteryLevel and derives a BatteryKey from the sensor type and battery id. It
 * records the level and any voltage in the reporter's cache under a lock, then builds an update
 * from ReadOnlyMap wrappers of both maps. The update goes to onBatteryUpdate after the lock is
 * released. Subclasses supply the delivery target and the log tag.
 */
package ant.sensors;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc.IBatteryStatusReceiver;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import app.battery.BatteryStatusUpdate;
import app.collections.ReadOnlyMap;
import app.feature.BatteryInfo.BatteryLevel;
import app.feature.BatteryKey;
import app.logging.Logger;
import sensor.ant.AntSensorType;

abstract class BatteryReporter {

    private final AntSensorType device;

    /**
     * Entries accumulate per BatteryKey across events and are never removed here, so each update
     * carries every battery seen so far, not only the one in the current event.
     */
    private final BatteryCache batteryCache = new BatteryCache();

    private final IBatteryStatusReceiver batteryReceiver = new IBatteryStatusReceiver() {
        @Override
        public final void onNewBatteryStatus(long timestamp,
                            EnumSet<EventFlag> eventFlags,
                            long cumulativeOperatingTime,
                            BigDecimal fractionalBatteryVoltage,
                            BatteryStatus batteryStatus,
                            int cumulativeOperatingTimeResolution,
                            int numberOfBatteries,
                            int batteryId) {
            // A null status must be dropped before mapping, because DeviceMappings.toBatteryStatus
            // switches on it and a switch on a null enum throws NullPointerException.
            if (batteryStatus == null) {
                Logger.i(getLogTag(), "<< PCC onNewBatteryStatus batteryStatus null");
                return;
            }

            final BatteryLevel batteryLevel = DeviceMappings.toBatteryStatus(batteryStatus);

            // Plugin statuses other than CRITICAL, LOW, OK, GOOD and NEW map to null and are
            // dropped without touching the cache.
            if (batteryLevel == null) {
                Logger.error(getLogTag(), "<< PCC onNewBatteryStatus invalid batteryStatus", batteryStatus);
                return;
            }

            int deviceCode = DeviceMappings.toDeviceCode(device, batteryId);
            final BatteryKey batteryKey = new BatteryKey(deviceCode, batteryId);

            final BatteryStatusUpdate update;

            // Both puts and the wrapping of both maps happen inside one lock on the cache, so the
            // update reflects the maps exactly as they stand after this event's puts.
            synchronized (batteryCache) {
                batteryCache.batteryStatusMap.put(batteryKey, batteryLevel);

                // Without a voltage the key keeps whatever voltage it had before, if any, so the
                // voltage map can hold fewer keys than the status map.
                if (fractionalBatteryVoltage != null) {
                    batteryCache.batteryLevelMap.put(batteryKey, fractionalBatteryVoltage.floatValue());
                }

                update = new BatteryStatusUpdate(numberOfBatteries, new ReadOnlyMap<>(batteryCache.batteryStatusMap), new ReadOnlyMap<>(batteryCache.batteryLevelMap));
            }

            Logger.trace(getLogTag(), "<< PCC onNewBatteryStatus", batteryStatus, batteryLevel, deviceCode);

            // Delivered outside the lock, so a slow subclass handler does not hold the cache while
            // it runs.
            onBatteryUpdate(update);
        }
    };

    protected abstract void onBatteryUpdate(BatteryStatusUpdate batteryStatusUpdate);

    protected abstract String getLogTag();

    BatteryReporter(AntSensorType antSensorType) {
        this.device = antSensorType;
    }

    void registerForBatteryUpdates(AntPluginPcc pcc) {
        // Only common PCCs expose the battery event; any other class is logged and left
        // unsubscribed.
        if (pcc instanceof AntPlusCommonPcc) {
            Logger.debug(getLogTag(), ">> PCC AntPlusCommonPcc subscribeBatteryStatusEvent");
            ((AntPlusCommonPcc) pcc).subscribeBatteryStatusEvent(batteryReceiver);
        } else {
            Logger.notice(getLogTag(), "registerForBatteryUpdates unexpected class", pcc);
        }
    }

    /**
     * Encapsulates the battery status and battery level maps.
     */
    private static class BatteryCache {
        final Map<BatteryKey,BatteryLevel> batteryStatusMap = new HashMap<>();
        final Map<BatteryKey,Float> batteryLevelMap = new HashMap<>();
    }

}
