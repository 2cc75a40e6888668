package ant.sensors;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;

import app.logging.Logger;
import util.RateLimiter;

import java.util.EnumSet;

/**
 * RSSI mixin.
 *
 * @see AntPlusCommonPcc
 * @see AntPlusLegacyCommonPcc
 */
public abstract class PccRssiListener {

    /**
     * Handle RSSI update.
     */
    protected abstract void onRssiUpdate(int rssi);

    /**
     * Shared receiver handed to whichever PCC type is subscribed; the same instance serves both
     * the common and legacy interfaces.
     */
    private final AntPlusCommonPcc.IRssiReceiver rssiReceiver = new AntPlusCommonPcc.IRssiReceiver() {

        // Limits how often RSSI updates are passed on
        final RateLimiter timer = new RateLimiter(5000L);

        @Override
        public void onRssiData(long estTimestamp, EnumSet<EventFlag> eventFlags, int rssiValue) {
            // Updates are forwarded only while the timer reports not throttled, so the gate depends
            // entirely on RateLimiter's own period and reset rules.
            if (!timer.isThrottled()) {
                Logger.verbose(getLogTag(), "<< PCC onRssiData", rssiValue);
                onRssiUpdate(rssiValue);
            }
        }
    };

    /**
     * Only AntPlusCommonPcc and AntPlusLegacyCommonPcc support RSSI here; any other PCC type is
     * logged and left unsubscribed.
     */
    void subscribeRssi(AntPluginPcc pcc) {
        if (pcc instanceof AntPlusCommonPcc) {
            Logger.debug(getLogTag(), ">> PCC AntPlusCommonPcc subscribeRssiEvent");
            ((AntPlusCommonPcc) pcc).subscribeRssiEvent(rssiReceiver);

        } else if (pcc instanceof AntPlusLegacyCommonPcc) {
            Logger.debug(getLogTag(), ">> PCC AntPlusLegacyCommonPcc subscribeRssiEvent");
            ((AntPlusLegacyCommonPcc) pcc).subscribeRssiEvent(rssiReceiver);

        } else {
            Logger.error(getLogTag(), "registerForRssiUpdates unexpected class", pcc.getClass().getSimpleName());
        }
    }

    protected abstract String getLogTag();
}
