/*
 * Simulates a display unit that reports two values. Each onSampleData call reads a distance curve
 * and a speed curve at the count and hands one packet holding both to a BarometerHelper. Tick
 * callbacks are ignored, and nothing is sent until stop has registered the helper.
 */
package app.simdevice;

import android.content.Context;

import app.connection.DeviceType;
import app.logging.Logger;
import app.sensor2.BarometerHelper;
import devices.DeviceBase;
import mapping.RangeMapper;
import mapping.ValueMapper;
import rflkt.RflktPacket;
import sensor.ant.ConnectionParams;
import sensor.ant.ProductType;
import sensor.ant.SimConnectionParams;

public class SimRflktDevice extends SimDevice {
    public static final ConnectionParams RFLKT_DESCRIPTOR = new SimConnectionParams(DeviceType.DISPLAY, ProductType.WAHOO_RFLKT_PLUS, "RFLKT-PLUS-1");

    // 20:35 over 10 min
    private final ValueMapper speedCurve = new RangeMapper(20d, 35d, 10*60*1000);
    // 101025:101625 over 30 s
    private final ValueMapper distanceCurve = new RangeMapper(101025d, 101625d, 30*1000);

    private BarometerHelper helper = null;

    public SimRflktDevice(Context context, ConnectionParams params, DeviceBase.DeviceListener listener) {
        super(context, params, listener);
    }

    private void simulateSpeed(long timestamp, long eventCount) {
        if (helper == null) {
            Logger.info(getName(), "simHelperDwe no helper");
            return;
        }

        // Both curves are read at the same count, so the two values in one packet belong to the
        // same sample position.
        double meters = distanceCurve.valueAt(eventCount);
        double ms = speedCurve.valueAt(eventCount);
        RflktPacket packet = new RflktPacket(timestamp, eventCount, Double.valueOf(meters), Double.valueOf(ms));
        Logger.debug(getName(), "SIMULATING", packet);
        helper.processPacket(packet);
    }

    @Override
    protected String getName() {
        return "SIMDeviceRflkt";
    }

    @Override
    protected void onSampleTick(long time, long count, long pwCount) {
    }

    @Override
    protected void onSampleData(long time, long count, long pwCount) {
        // count is passed both as the packet counter and as the curve position.
        simulateSpeed(time, count);
    }

    @Override
    public void stop() {
        super.stop();
        // Registering here sets the field that simulateSpeed checks, so packets flow only once
        // stop has run.
        registerHelper(helper = new BarometerHelper(host));
    }
}
