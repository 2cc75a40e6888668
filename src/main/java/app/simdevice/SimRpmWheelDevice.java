/*
 * Simulates a wheel-only speed-cadence sensor. Each onSampleTick advances one RevolutionCounter,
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

public class SimRpmWheelDevice extends SimDevice {
    public static final ConnectionParams RPM_WHEEL_DESCRIPTOR = new SimConnectionParams(DeviceType.BIKE_SPEED_CADENCE, ProductType.WAHOO_RPM_SPEED, "SPD-1");

    // rpm=60:70 over 10 s
    private final RevolutionCounter wheelCounter = new RevolutionCounter(60d, 70, 10*1000);

    private DefaultHelper wheelHelper = null;

    public SimRpmWheelDevice (Context context, ConnectionParams params, DeviceBase.DeviceListener listener) {
        super(context, params, listener);
    }

    private void simulateWheel(long time, long count, long pwCount) {
        if (wheelHelper == null) {
            Logger.info(getName(), "simHelperCscm no helper");
            return;
        }

        Pair<Long,Long> wheelEvent =  wheelCounter.nextEvent(pwCount);
        // Ticks between events return here. At a rate of 60, events are 1000 pwCount units apart.
        if (wheelEvent == null)
            return;
        // The index keeps its Long type while the time is narrowed to int, and the packet's middle
        // two arguments stay null.
        Long wheelEvents = wheelEvent.first;
        Integer wheelTime = wheelEvent.second.intValue();
        CscData packet = new CscData(time, count, null, null, wheelEvents, wheelTime);
        Logger.debug(getName(), "SIMULATING", packet);
        wheelHelper.processPacket(packet);
    }

    @Override
    protected void onSampleTick(long time, long count, long pwCount) {
        simulateWheel(time, count, pwCount);
    }

    @Override
    protected void onSampleData(long time, long count, long pwCount) {
    }

    @Override
    public void stop() {
        super.stop();
        // The null check in simulateWheel comes before nextEvent, so the counter does not advance
        // until this helper exists. Its first call after registration then sets the schedule
        // start.
        registerHelper(wheelHelper = new DefaultHelper(host));
    }

    @Override
    protected String getName() {
        return "SIMDeviceRpmSpeed";
    }
}
