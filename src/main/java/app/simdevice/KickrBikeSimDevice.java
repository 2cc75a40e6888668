/*
 * Simulated smart bike. On every poll tick it produces a CscData speed and cadence packet and a
 * CpmmPacket power packet, and sends them to a DefaultHelper and a BikeDataProcessor. Revolution
 * events come from two RevolutionCounters driven by elapsed time. Power follows elapsed time and
 * the balance value follows uptime. Both helpers are created together in stop() and must both
 * exist before anything is sent.
 */
package app.simdevice;

import android.content.Context;

import app.connection.DeviceType;
import app.logging.Logger;
import app.sensor2.BikeDataProcessor;
import app.sensor2.DefaultHelper;
import app.util.Pair;
import csc.CscData;
import mapping.RangeMapper;
import mapping.ValueMapper;
import cpmm.CpmmPacket;
import sensor.ant.ConnectionParams;
import sensor.ant.ProductType;
import sensor.ant.SimConnectionParams;

public class KickrBikeSimDevice extends SimDevice {

    public static final ConnectionParams DESCRIPTOR =
            new SimConnectionParams(DeviceType.FITNESS_EQUIP, ProductType.WAHOO_KICKR_BIKE, "KICKR-BIKE-1");

    private final RevolutionCounter cadenceRange = new RevolutionCounter(40, 60, 20000);
    private final RevolutionCounter speedRange = new RevolutionCounter(240, 360, 50000);
    private final ValueMapper powerMapper = new RangeMapper(100, 230, 60000);
    private final ValueMapper resistanceMapper = new RangeMapper(0, 100, 300000);

    private DefaultHelper cscHelper = null;
    private BikeDataProcessor cpmHelper = null;

    public KickrBikeSimDevice(Context context, ConnectionParams params, DeviceListener listener) {
        super(context, params, listener);
    }

    @Override
    protected String getName() {
        return "SIMDeviceKickrBike";
    }

    @Override
    public void stop() {
        super.stop();
        cscHelper = new DefaultHelper(host);
        cpmHelper = new BikeDataProcessor(host);
        registerHelper(cscHelper);
        registerHelper(cpmHelper);
    }

    @Override
    protected void onSampleTick(long absTime, long upTime, long elapsedTime) {
        emitSimulatedData(elapsedTime, absTime, upTime);
    }

    @Override
    protected void onSampleData(long absTime, long upTime, long elapsedTime) {
    }

    private void emitSimulatedData(long elapsedTime, long absT, long upT) {
        if (cscHelper == null) {
            Logger.error(getName(), "simHelperCscm no helper");
            return;
        }
        if (cpmHelper == null) {
            Logger.error(getName(), "simHelperCpmm no helper");
            return;
        }
        // Either counter returns null when no revolution is due, and the side without an event
        // stays null in the CscData.
        Pair<Long, Long> cadenceEvent = cadenceRange.nextEvent(elapsedTime);
        Pair<Long, Long> speedEvent = speedRange.nextEvent(elapsedTime);
        // Power is mapped from the poller's elapsed time and truncated to an int, while the
        // balance below is mapped from uptime through the resistance mapper.
        int power = (int) powerMapper.valueAt(elapsedTime);
        CpmmPacket data = new CpmmPacket(absT, upT).setPower(power);
        float balance = (float) resistanceMapper.valueAt(upT);
        data.setBalance(true, balance);
        // The power packet is built on every tick but sent only together with a CscData packet, so
        // only on ticks where a cadence or speed event occurred.
        if (cadenceEvent != null || speedEvent != null) {
            Integer cadenceTime = null;
            Integer cadenceRev = null;
            Long speedTime = null;
            Integer speedRev = null;
            if (cadenceEvent != null) {
                cadenceTime = cadenceEvent.first.intValue();
                cadenceRev = cadenceEvent.second.intValue();
            }
            if (speedEvent != null) {
                speedTime = speedEvent.first;
                speedRev = speedEvent.second.intValue();
            }
            CscData cscData =
                    new CscData(absT, upT, cadenceTime, cadenceRev, speedTime, speedRev);

            Logger.verbose(getName(), "SIMULATING", cscData, data);
            cscHelper.processPacket(cscData);
            cpmHelper.processPacket(data);
        }
    }

}
