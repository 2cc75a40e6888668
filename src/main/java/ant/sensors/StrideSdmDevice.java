/*
 * Connects to an ANT+ stride-based speed and distance sensor through the plugin PCC and turns its
 * stride count, cadence, speed and distance events into FootpodData packets passed to onPacket2.
 * requestAccess asks the plugin for the device by number. When the access result arrives, it is
 * forwarded to onRequestAccessResult and, if a PCC came back, all four receivers are subscribed.
 * Each event yields a packet carrying a single field. Cadence and speed share StrideFlags, so
 * their zero readings are suppressed until the first positive value arrives. stop registers a
 * RunDataNotifier fallback helper after the base stop.
 */
package ant.sensors;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc.IDistanceReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc.IInstantaneousCadenceReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc.IInstantaneousSpeedReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc.IStrideCountReceiver;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc.IPluginAccessResultReceiver;

import java.math.BigDecimal;
import java.util.EnumSet;

import app.logging.Logger;
import app.sensor2.RunDataNotifier;
import devices.DeviceBase.DeviceListener;
import sensor.ant.AntConnectionParams;
import footpod.FootpodData;

/**
 * AntDevice for a stride rate / speed / distance sensor.
 */
class StrideSdmDevice extends AntDevice {

    private final String logTag;

    /**
     * Per-instance latches that are set once and not reset by stop, so after the first movement
     * zero readings keep flowing for the life of the device.
     */
    private final StrideFlags flags = new StrideFlags();

    private static class StrideFlags {

        boolean cadenceSeen = false;
        boolean speedSeen = false;
    }

    private final IStrideCountReceiver strideCountReceiver = new IStrideCountReceiver() {
        @Override
        public void onNewStrideCount(long estTimestamp, EnumSet<EventFlag> eventFlags, long strideCount) {
            FootpodData footpodData = new FootpodData();

            // For example, a stride count of 150 reports 300 steps.
            footpodData.setStepCount(strideCount * 2); // one stride is two steps

            onPacket2(footpodData);
        }
    };

    private final IInstantaneousCadenceReceiver cadenceReceiver = new IInstantaneousCadenceReceiver() {
        @Override
        public void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousCadence) {
            // The lock covers both the latch update and the packet emission, so cadence and speed
            // callbacks never interleave on the shared flags.
            synchronized (flags) {
                // compareTo returns 1 only for values strictly above zero. Readings 0, 0, 85, 0
                // produce packets only for 85 and the last 0, so a sensor at rest reports nothing
                // until it first moves.
                if (instantaneousCadence.compareTo(BigDecimal.ZERO) == 1) {
                    flags.cadenceSeen = true;
                }

                if (flags.cadenceSeen) {

                    FootpodData footpodData = new FootpodData();

                    // The value is doubled and then truncated by intValue, so 85.3 gives 170.
                    int footpodRpm = instantaneousCadence.multiply(new BigDecimal(2)).intValue();
                    footpodData.setCadence(footpodRpm);

                    onPacket2(footpodData);
                }
            }
        }
    };

    private final IInstantaneousSpeedReceiver speedReceiver = new IInstantaneousSpeedReceiver() {
        @Override
        public void onNewInstantaneousSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousSpeed) {
            synchronized (flags) {
                if (instantaneousSpeed.compareTo(BigDecimal.ZERO) == 1) {
                    flags.speedSeen = true;
                }

                if (flags.speedSeen) {

                    FootpodData footpodData = new FootpodData();

                    // Speed is passed through unchanged as a double, with the same latch rule as
                    // cadence.
                    footpodData.setSpeed(instantaneousSpeed.doubleValue());

                    onPacket2(footpodData);
                }
            }
        }
    };

    private final IDistanceReceiver distanceReceiver = new IDistanceReceiver() {
        @Override
        public void onNewDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal cumulativeDistance) {
            // Distance has no latch: every non-positive value is dropped, including after
            // movement.
            if (cumulativeDistance.compareTo(BigDecimal.ZERO) == 1) {

                FootpodData footpodData = new FootpodData();

                // The distance is scaled by 10 and truncated, so 123.45 gives 1234.
                footpodData.setDistance(cumulativeDistance.multiply(new BigDecimal(10)).longValue());

                onPacket2(footpodData);
            }
        }
    };

    private final IPluginAccessResultReceiver<AntPlusStrideSdmPcc> accessResultReceiver =
            new IPluginAccessResultReceiver<AntPlusStrideSdmPcc>() {
                @Override
                public void onResultReceived(AntPlusStrideSdmPcc pcc, RequestAccessResult requestAccessResult, DeviceState deviceState) {
                    Logger.v(logTag, "<< PCC onResultReceived", requestAccessResult, deviceState);

                    // A null result forwards nothing to the base class and subscribes nothing.
                    if (requestAccessResult == null) {
                        Logger.i(logTag, "onResultReceived requestAccessResult null");
                        return;
                    }
                    // The result is forwarded before subscribing. When the plugin returns no PCC,
                    // only the forwarding happens.
                    onRequestAccessResult(pcc, requestAccessResult, deviceState);
                    if (pcc != null) {
                        Logger.info(logTag, ">> PCC subscribeStrideCountEvent");
                        pcc.subscribeStrideCountEvent(strideCountReceiver);

                        Logger.info(logTag, ">> PCC subscribeInstantaneousCadenceEvent");
                        pcc.subscribeInstantaneousCadenceEvent(cadenceReceiver);

                        Logger.info(logTag, ">> PCC subscribeInstantaneousSpeedEvent");
                        pcc.subscribeInstantaneousSpeedEvent(speedReceiver);

                        Logger.info(logTag, ">> PCC subscribeDistanceEvent");
                        pcc.subscribeDistanceEvent(distanceReceiver);
                    }
                }
            };

    public StrideSdmDevice(Context context, AntConnectionParams antConnectionParams, DeviceListener deviceListener) {
        super(context, antConnectionParams, deviceListener, true);
        // The device number makes the tag distinct per sensor; getName returns the same string.
        logTag = "ANTDeviceStride:" + antConnectionParams.getDeviceNumber();
    }

    @Override
    protected void requestAccess(Context context) {
        Logger.info(logTag, ">> PCC requestAccess AntPlusStrideSdmPcc");
        // The result arrives later through accessResultReceiver, which performs the subscriptions.
        AntPlusStrideSdmPcc.requestAccess(context, getDeviceNumber(), 0, accessResultReceiver, deviceStateReceiver);
    }

    /**
     * This device takes no acknowledged data, so every call is logged and reports false.
     */
    @Override
    protected boolean handleData(Object context, byte[] data) {
        Logger.i(logTag, "sendAcknowledgedData unexpected");
        return false;
    }

    @Override
    protected String getName() {
        return logTag;
    }

    @Override
    public void stop() {
        super.stop();

        // Registered after the base stop, with the fallback helper as its writer.
        registerHelper(new RunDataNotifier(getFallbackHelper()));
    }

}
