/*
 * Simulates a combined power, speed and cadence sensor. onSampleData sends a power packet whose
 * power and balance come from curves read at the sample count. onSampleTick advances a wheel and a
 * crank RevolutionCounter and sends a speed-cadence packet only when at least one of them yields
 * an event. Both paths only log until stop has registered the helpers.
 */
package app.simdevice;

import android.content.Context;

import app.connection.DeviceType;
import app.logging.Logger;
import app.sensor2.BikeDataProcessor;
import app.sensor2.DefaultHelper;
import app.util.Pair;
import cpmm.CpmmPacket;
import csc.CscData;
import devices.DeviceBase;
import mapping.RangeMapper;
import mapping.ValueMapper;
import sensor.ant.ConnectionParams;
import sensor.ant.ProductType;
import sensor.ant.SimConnectionParams;

public class SimPowerCadenceDevice extends SimDevice {
    public static final ConnectionParams POWER_CADENCE_DESCRIPTOR = new SimConnectionParams(DeviceType.BIKE_POWER, ProductType.ASSIOMA_PM_LEFT, "PWR-SPD-CAD-1");

    // power=100:230 over 60 s
    private final ValueMapper powerCurve = new RangeMapper(100d, 230, 60*1000);
    // rpm=40:60 over 20 s
    private final RevolutionCounter wheelCounter = new RevolutionCounter(40d, 60, 20*1000);
    // rpm=240:360 over 50 s
    private final RevolutionCounter crankCounter = new RevolutionCounter(240d, 360, 50*1000);

    private final ValueMapper balanceCurve = new RangeMapper(0d, 100, 5*60*1000);


    private BikeDataProcessor powerHelper = null;
    private DefaultHelper cadenceHelper = null;

    public SimPowerCadenceDevice(Context context, ConnectionParams params, DeviceBase.DeviceListener listener) {
        super(context, params, listener);
    }

    private void simulatePower(long timestamp, long count, long eventCount) {
        if (powerHelper == null) {
            Logger.info(getName(), "simHelperCpmm no helper");
            return;
        }

        CpmmPacket packet = new CpmmPacket(timestamp, count)
                .setPower((int)powerCurve.valueAt(eventCount));
        // Balance is always flagged as left, so the packet's text form shows it as left.
        packet.setBalance(true, (float)balanceCurve.valueAt(eventCount));
        Logger.debug(getName(), "SIMULATING", packet);
        powerHelper.processPacket(packet);
    }

    private void simulateSpeedCadence(long counterTime, long eventTime, long count) {
        if (cadenceHelper == null) {
            Logger.info(getName(), "simHelperCscm no helper");
            return;
        }

        // Both counters get the same counter time on every tick, and each call moves each schedule
        // forward by at most one event.
        Pair<Long,Long> wheelEvent =  wheelCounter.nextEvent(counterTime);
        Pair<Long,Long> crankEvent =  crankCounter.nextEvent(counterTime);
        // A tick with no due event sends nothing. When only one side is due, the other side's
        // fields stay null in the packet.
        if (wheelEvent == null && crankEvent == null)
            return;
        Integer wheelEvents = null, wheelTime = null, crankTime = null;
        Long crankEvents = null;
        if (wheelEvent != null) {
            // The wheel index and time are narrowed to int, while the crank index below keeps its
            // Long type.
            wheelEvents = wheelEvent.first.intValue();
            wheelTime = wheelEvent.second.intValue();
        }
        if (crankEvent != null) {
            crankEvents = crankEvent.first;
            crankTime = crankEvent.second.intValue();
        }
        CscData packet = new CscData(eventTime, count, wheelEvents, wheelTime, crankEvents, crankTime);
        Logger.debug(getName(), "SIMULATING", packet);
        cadenceHelper.processPacket(packet);
    }


    @Override
    protected String getName() {
        return "SIMDevicePwrSpdCad";
    }

    @Override
    protected void onSampleTick(long time, long count, long pwCount) {
        // The third argument drives both event schedules, while time becomes the packet's first
        // value.
        simulateSpeedCadence(pwCount, time, count);
    }

    @Override
    protected void onSampleData(long time, long count, long pwCount) {
        // count serves both as the packet counter and as the position on the power and balance
        // curves.
        simulatePower(time, count, count);
    }

    @Override
    public void stop() {
        super.stop();
        // Helpers are created and registered only after super.stop() returns, and they replace any
        // earlier instances held in these fields.
        registerHelper(powerHelper = new BikeDataProcessor(host));
        registerHelper(cadenceHelper = new DefaultHelper(host));
    }

}
