/*
 * Simulates a power-only sensor. Each onSampleData call builds one power packet, with power and
 * balance read from curves at the count, and passes it to the helper registered in stop. Tick
 * callbacks are ignored.
 */
package app.simdevice;

import android.content.Context;

import app.connection.DeviceType;
import app.logging.Logger;
import app.sensor2.BikeDataProcessor;
import cpmm.CpmmPacket;
import devices.DeviceBase;
import mapping.RangeMapper;
import mapping.ValueMapper;
import sensor.ant.ConnectionParams;
import sensor.ant.ProductType;
import sensor.ant.SimConnectionParams;

public class SimPowerDevice extends SimDevice {
    public static final ConnectionParams POWER_DESCRIPTOR = new SimConnectionParams(DeviceType.BIKE_POWER, ProductType.GENERIC_BIKE_POWER, "PWR-1");


    // power=100:230 over 60 s
    private final ValueMapper powerCurve = new RangeMapper(100d, 230, 60*1000);
    private final ValueMapper balanceCurve = new RangeMapper(0d, 100, 5*60*1000);

    private BikeDataProcessor helper = null;

    public SimPowerDevice(Context context, ConnectionParams params, DeviceBase.DeviceListener listener) {
        super(context, params, listener);
    }

    private void simulatePower(long timestamp, long count) {
        if (helper == null) {
            Logger.info(getName(), "simHelperCpmm no helper");
            return;
        }

        CpmmPacket packet = new CpmmPacket(timestamp, count)
                .setPower((int)powerCurve.valueAt(count));
        // Balance runs from 0 to 100 over five minutes of count and is always flagged as left.
        packet.setBalance(true, (float)balanceCurve.valueAt(count));
        Logger.debug(getName(), "SIMULATING", packet);
        helper.processPacket(packet);
    }

    @Override
    protected String getName() {
        return "SIMDevicePwr";
    }

    @Override
    protected void onSampleTick(long time, long pwCount, long count) {
    }

    @Override
    protected void onSampleData(long time, long pwCount, long count) {
        // The second argument, named pwCount here, is used both as the packet counter and as the
        // curve position.
        simulatePower(time, pwCount);
    }

    @Override
    public void stop() {
        super.stop();
        // Until this runs, helper is null and simulatePower only logs and returns, so no packets
        // are sent.
        registerHelper(helper = new BikeDataProcessor(host));
    }
}
