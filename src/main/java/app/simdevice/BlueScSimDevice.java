/*
 * Simulated speed and cadence sensor that feeds synthetic CscData into a DefaultHelper. SimDevice
 * calls onSampleTick on every poll, and this class turns each tick's elapsed time into optional
 * crank and wheel revolution events from two RevolutionCounters. The helper exists only after
 * stop() has run, so ticks before that log an error and send nothing.
 */
package app.simdevice;

import android.content.Context;

import app.connection.DeviceType;
import app.logging.Logger;
import app.sensor2.DefaultHelper;
import app.util.Pair;
import csc.CscData;
import sensor.ant.ConnectionParams;
import sensor.ant.ProductType;
import sensor.ant.SimConnectionParams;

public class BlueScSimDevice extends SimDevice {

    public static final ConnectionParams DESCRIPTOR =
            new SimConnectionParams(DeviceType.BIKE_SPEED_CADENCE, ProductType.WAHOO_BLUESC, "BLUE-SC-1");

    private final RevolutionCounter cadenceRange = new RevolutionCounter(40, 60, 20000);
    private final RevolutionCounter speedRange = new RevolutionCounter(240, 360, 50000);

    private DefaultHelper cscHelper = null;

    public BlueScSimDevice(Context context, ConnectionParams params, DeviceListener listener) {
        super(context, params, listener);
    }

    @Override
    protected String getName() {
        return "SIMDeviceBlueSc";
    }

    @Override
    public void stop() {
        super.stop();
        // A fresh helper is created and registered on each call, after super.stop() has registered
        // the battery helper and moved the state to CONNECTED.
        cscHelper = new DefaultHelper(host);
        registerHelper(cscHelper);
    }

    @Override
    protected void onSampleTick(long absTime, long upTime, long elapsedTime) {
        emitSimulatedCsc(elapsedTime, absTime, upTime);
    }

    @Override
    protected void onSampleData(long absTime, long upTime, long elapsedTime) {
    }

    private void emitSimulatedCsc(long elapsedTime, long absT, long upT) {
        if (cscHelper == null) {
            Logger.error("SIMDeviceBlueSc", "simHelperCscm no helper");
            return;
        }
        // nextEvent may return null. A packet is built only when at least one counter has an
        // event, and the side without one stays null in CscData.
        Pair<Long, Long> cadenceEvent = cadenceRange.nextEvent(elapsedTime);
        Pair<Long, Long> speedEvent = speedRange.nextEvent(elapsedTime);
        if (cadenceEvent != null || speedEvent != null) {
            Integer cadenceTime = null;
            Integer cadenceRev = null;
            Long speedTime = null;
            Integer speedRev = null;
            if (cadenceEvent != null) {
                // The cadence event time is narrowed to an Integer, while the speed event time is
                // passed on as a Long.
                cadenceTime = cadenceEvent.first.intValue();
                cadenceRev = cadenceEvent.second.intValue();
            }
            if (speedEvent != null) {
                speedTime = speedEvent.first;
                speedRev = speedEvent.second.intValue();
            }
            CscData data =
                    new CscData(absT, upT, cadenceTime, cadenceRev, speedTime, speedRev);

            Logger.verbose(getName(), "SIMULATING", data);
            cscHelper.processPacket(data);
        }
    }

}
