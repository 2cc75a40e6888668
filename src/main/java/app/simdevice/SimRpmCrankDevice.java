/*
 * Simulates a crank-only speed-cadence sensor. Each onSampleTick advances one RevolutionCounter,
 * using pwCount as its clock. When an event is due, it sends one CscData packet with the event
 * index and its time in 1/1024 s. Sample-data callbacks are ignored.
 */
package app.simdevice;

import android.content.Context;

import app.connection.DeviceType;
import app.logging.Logger;
import app.sensor2.DefaultHelper;
import app.util.Pair;
import csc.CscData;
import devices.DeviceBase;
import sensor.ant.ConnectionParams;
import sensor.ant.ProductType;
import sensor.ant.SimConnectionParams;

public class SimRpmCrankDevice extends SimDevice {
    public static final ConnectionParams RPM_CRANK_DESCRIPTOR = new SimConnectionParams(DeviceType.BIKE_SPEED_CADENCE, ProductType.WAHOO_RPM, "RPM-1");

    // rpm=60:70 over 10 s
    private final RevolutionCounter crankCounter = new RevolutionCounter(60d, 70, 10*1000);

    private DefaultHelper crankHelper = null;

    public SimRpmCrankDevice (Context context, ConnectionParams params, DeviceBase.DeviceListener listener) {
        super(context, params, listener);
    }

    private void simulateCrank(long time, long count, long pwCount) {
        if (crankHelper == null) {
            Logger.info(getName(), "simHelperCscm no helper");
            return;
        }

        Pair<Long,Long> crankEvent =  crankCounter.nextEvent(pwCount);
        // Ticks between events return here. At a rate of 60, events are 1000 pwCount units apart.
        if (crankEvent == null)
            return;
        // Both the running index and the 1/1024 s time are narrowed to int, and the packet's last
        // two arguments are left null.
        Integer crankEvents = crankEvent.first.intValue(), crankTime = crankEvent.second.intValue();
        CscData packet = new CscData(time, count, crankEvents, crankTime, null, null);
        Logger.debug(getName(), "SIMULATING", packet);
        crankHelper.processPacket(packet);
    }

    @Override
    protected void onSampleTick(long time, long count, long pwCount) {
        simulateCrank(time, count, pwCount);
    }

    @Override
    protected void onSampleData(long time, long count, long pwCount) {
    }

    @Override
    public void stop() {
        super.stop();
        // The null check in simulateCrank comes before nextEvent, so the counter does not advance
        // until this helper exists. Its first call after registration then sets the schedule
        // start.
        registerHelper(crankHelper = new DefaultHelper(host));
    }

    @Override
    protected String getName() {
        return "SIMDeviceRpmCrank";
    }
}
