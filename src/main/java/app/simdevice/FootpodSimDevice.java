/*
 * Simulated running footpod. Once per second it builds FootpodData from mappers driven by the
 * current uptime and passes it to a RunDataNotifier. Cadence and stride come straight from
 * RangeMappers, while speed and step count come from an Accumulator that must be updated with the
 * same time before it is read. The notifier is created in stop(), and samples before that are
 * logged as errors and skipped.
 */
package app.simdevice;

import android.content.Context;

import app.connection.DeviceType;
import app.logging.Logger;
import app.sensor2.RunDataNotifier;
import footpod.FootpodData;
import mapping.Accumulator;
import mapping.RangeMapper;
import mapping.ValueMapper;
import sensor.ant.ConnectionParams;
import sensor.ant.ProductType;
import sensor.ant.SimConnectionParams;

public class FootpodSimDevice extends SimDevice {

    public static final ConnectionParams DESCRIPTOR =
            new SimConnectionParams(DeviceType.FOOTPOD, ProductType.GENERIC_FOOTPOD, "FOOTPOD-1");

    private final ValueMapper cadenceMapper = new RangeMapper(40, 100, 120000);
    private final Accumulator distanceAccumulator = new Accumulator( new RangeMapper(0, 12.5, 60000));
    private final ValueMapper strideMapper = new RangeMapper(0, 2.3, 60000);

    private RunDataNotifier rscHelper = null;

    public FootpodSimDevice(Context context, ConnectionParams params, DeviceListener listener) {
        super(context, params, listener);
    }

    @Override
    protected String getName() {
        return "SIMDeviceFoot";
    }

    @Override
    public void stop() {
        super.stop();
        rscHelper = new RunDataNotifier(host);
        registerHelper(rscHelper);
    }

    @Override
    protected void onSampleTick(long absTime, long upTime, long elapsedTime) {
    }

    @Override
    protected void onSampleData(long absTime, long upTime, long elapsedTime) {
        emitRunningSpeedCadence(upTime);
    }

    private void emitRunningSpeedCadence(long millis) {
        if (rscHelper == null) {
            Logger.error(getName(), "simHelperRscm no helper");
            return;
        }
        int cadence = (int) cadenceMapper.valueAt(millis);
        // Advances the accumulator to this time before reading it. getCurrent then supplies the
        // speed, and getTotal, truncated to an int, supplies the step count.
        distanceAccumulator.update(millis);
        float speed = (float)distanceAccumulator.getCurrent();
        int steps = (int)distanceAccumulator.getTotal();
        float stride = (float)strideMapper.valueAt(millis);
        FootpodData inData =
                new FootpodData(cadence, steps, speed, stride, true);

        Logger.verbose(getName(), "SIMULATING", inData);
        rscHelper.processPacket(inData);
    }

}
