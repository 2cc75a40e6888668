/*
 * Simulated heart rate monitor. Once per second it maps the uptime through a RangeMapper set up
 * with 100 and 200 and sends the result as HrmData to a HeartrateHelper. The helper is created in
 * stop(), and samples before that are logged as errors and dropped.
 */
package app.simdevice;

import android.content.Context;

import app.connection.DeviceType;
import app.logging.Logger;
import app.sensor2.HeartrateHelper;
import hrm.HrmData;
import mapping.RangeMapper;
import mapping.ValueMapper;
import sensor.ant.ConnectionParams;
import sensor.ant.ProductType;
import sensor.ant.SimConnectionParams;

public class HeartRateSimDevice extends SimDevice {

    public static final ConnectionParams DESCRIPTOR =
            new SimConnectionParams(DeviceType.HEARTRATE, ProductType.GENERIC_HEARTRATE, "HRM-1");

    private final ValueMapper heartRateMapper = new RangeMapper(100, 200, 60000);

    private HeartrateHelper hrmHelper = null;

    public HeartRateSimDevice(Context context, ConnectionParams params, DeviceListener listener) {
        super(context, params, listener);
    }

    @Override
    protected String getName() {
        return "SIMDeviceHrm";
    }

    @Override
    public void stop() {
        super.stop();
        hrmHelper = new HeartrateHelper(host);
        registerHelper(hrmHelper);
    }

    @Override
    protected void onSampleTick(long absTime, long upTime, long elapsedTime) {
    }

    @Override
    protected void onSampleData(long absTime, long upTime, long elapsedTime) {
        emitHeartRate(absTime, upTime);
    }

    private void emitHeartRate(long absT, long upT) {
        if (hrmHelper == null) {
            Logger.error(getName(), "simHelperHrm no helper");
            return;
        }
        double beatsPerMinute = heartRateMapper.valueAt(upT);
        // Beats per minute are truncated, so a mapped 150.9 is sent as 150. Both the wall-clock
        // stamp and the uptime stamp go into the packet.
        HrmData data = new HrmData(absT, upT, (int) beatsPerMinute);
        Logger.verbose(getName(), "SIMULATING", data);
        hrmHelper.processPacket(data);
    }


}
