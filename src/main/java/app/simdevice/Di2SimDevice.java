/*
 * Simulated electronic shifting device. Once per second it maps the current uptime to a front gear
 * index and a rear gear index and passes them as GearData to a GearSelectionHelper. The helper is
 * created in stop(), and until then each sample is built and then dropped.
 */
package app.simdevice;

import android.content.Context;

import app.connection.DeviceType;
import app.feature.ParameterValue;
import app.sensor2.GearSelectionHelper;
import gear.GearData;
import mapping.RangeMapper;
import mapping.ValueMapper;
import sensor.ant.ConnectionParams;
import sensor.ant.ProductType;
import sensor.ant.SimConnectionParams;

public class Di2SimDevice extends SimDevice {

    public static final ConnectionParams DESCRIPTOR =
            new SimConnectionParams(DeviceType.GEAR_SELECTION, ProductType.SHIMANO_DI2, "DI2-1");

    private final ValueMapper rearGearMapper = new RangeMapper(0, 9.99, 30000);
    private final ValueMapper frontGearMapper = new RangeMapper(0, 1.99, 20000);

    private GearSelectionHelper gearHelper = null;

    public Di2SimDevice(Context context, ConnectionParams params, DeviceListener listener) {
        super(context, params, listener);
    }

    @Override
    protected String getName() {
        return "SIMDeviceDi2";
    }

    @Override
    public void stop() {
        super.stop();
        // A new helper replaces the old one on every stop() call, after the base class has
        // connected.
        gearHelper = new GearSelectionHelper(host);
        registerHelper(gearHelper);
    }

    @Override
    protected void onSampleTick(long absTime, long upTime, long elapsedTime) {

    }

    @Override
    protected void onSampleData(long absTime, long upTime, long elapsedTime) {
        emitGearSimulation(upTime);
    }

    private void emitGearSimulation(long millis) {
        // The mapped double is truncated, not rounded. For values within the mapper's 0 to 1.99
        // range this yields front index 0 or 1, and the 0 to 9.99 rear range yields 0 to 9.
        int frontMgrGearIdx = (int) frontGearMapper.valueAt(millis);
        // index 0: front gear, index 1: rear gear
        ParameterValue frontValue = new ParameterValue(0, frontMgrGearIdx, 2);
        int rearMgrGearIdx = (int) rearGearMapper.valueAt(millis);
        ParameterValue rearValue = new ParameterValue(1, rearMgrGearIdx, 10);
        GearData data = new GearData(frontValue, rearValue);

        // The gear values are computed before this check, so a missing helper silently drops the
        // sample without logging.
        if (gearHelper == null) {
            return;
        }
        gearHelper.processPacket(data);
    }

}
