/*
 * Stand-in for the ANT+ plugin library's com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc (not
 * served by any registry): only the members the project calls, written from their callers. The
 * ANT+ plugin service is not rebuilt: access is answered on the main thread, as failed, with
 * DEPENDENCY_NOT_INSTALLED when the plugin service app is missing.
 */
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * A connection to an ANT+ stride-based speed and distance monitor (foot pod).
 */
public class AntPlusStrideSdmPcc extends AntPlusLegacyCommonPcc {

    private static final String PLUGIN_SERVICE_PACKAGE = "com.dsi.ant.plugins.antplus";

    public interface IStrideCountReceiver {
        void onNewStrideCount(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeStrides);
    }

    public interface IInstantaneousCadenceReceiver {
        void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousCadence);
    }

    public interface IInstantaneousSpeedReceiver {
        void onNewInstantaneousSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousSpeed);
    }

    public interface IDistanceReceiver {
        void onNewDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal cumulativeDistance);
    }

    private IStrideCountReceiver strideCountReceiver;

    private IInstantaneousCadenceReceiver cadenceReceiver;

    private IInstantaneousSpeedReceiver speedReceiver;

    private IDistanceReceiver distanceReceiver;

    private AntPlusStrideSdmPcc() {
    }

    /**
     * Unlike the real library, which can hand back a connected pcc with SUCCESS, this stub ignores
     * the device number, search threshold and stateReceiver and always passes a null pcc.
     */
    public static void requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
                                     final IPluginAccessResultReceiver<AntPlusStrideSdmPcc> resultReceiver,
                                     final IDeviceStateChangeReceiver stateReceiver) {
        boolean installed;
        try {
            context.getPackageManager().getPackageInfo(PLUGIN_SERVICE_PACKAGE, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        final RequestAccessResult result = installed ? RequestAccessResult.OTHER_FAILURE
                : RequestAccessResult.DEPENDENCY_NOT_INSTALLED;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                resultReceiver.onResultReceived(null, result, DeviceState.DEAD);
            }
        });
    }

    /**
     * The subscribe methods here only store the receiver, which nothing in this stub calls; the
     * real plugin delivers device data to it.
     */
    public void subscribeStrideCountEvent(IStrideCountReceiver receiver) {
        strideCountReceiver = receiver;
    }

    public void subscribeInstantaneousCadenceEvent(IInstantaneousCadenceReceiver receiver) {
        cadenceReceiver = receiver;
    }

    public void subscribeInstantaneousSpeedEvent(IInstantaneousSpeedReceiver receiver) {
        speedReceiver = receiver;
    }

    public void subscribeDistanceEvent(IDistanceReceiver receiver) {
        distanceReceiver = receiver;
    }
}
