/*
 * Reports GPS availability to the stack layer by querying the platform LocationManager on each
 * call; it has no sensors of its own to discover or list. hardwareState delegates to the static
 * getHardwareState, which callers can also use without an instance, and discovery requests are
 * answered at once.
 */
package app.hardware.stack;

import android.content.Context;
import android.location.LocationManager;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;
import java.util.Set;

import app.connection.HardwareState;
import app.connection.TransportType;
import app.hardware.base.BluetoothStack;
import app.logging.TagLogger;
import discovery.Discovery;
import sensor.ant.ConnectionParams;

public class GpsStack extends BluetoothStack {

    @NonNull private static final TagLogger log = new TagLogger("GPSStack");

    public GpsStack(@NonNull Context context, @NonNull StackListener listener) {
        super(context, listener);
    }

    @NonNull
    public static HardwareState getHardwareState(@NonNull Context context) {
        // Checks run in order: no location service or no GPS provider gives
        // HARDWARE_NOT_SUPPORTED, a disabled provider gives HARDWARE_NOT_ENABLED, and otherwise
        // the result is HARDWARE_READY.
        LocationManager mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (mgr == null)
            return HardwareState.HARDWARE_NOT_SUPPORTED;

        List<String> providers = null;

        try {
            providers = mgr.getAllProviders();
        } catch (Exception e){
            log.error("getHardwareState Exception", e);
            e.printStackTrace();
        }

        if (providers == null || !providers.contains(LocationManager.GPS_PROVIDER))
            return HardwareState.HARDWARE_NOT_SUPPORTED;

        if (!mgr.isProviderEnabled(LocationManager.GPS_PROVIDER))
            return HardwareState.HARDWARE_NOT_ENABLED;

        return HardwareState.HARDWARE_READY;
    }

    @NonNull
    @Override
    protected TagLogger getLog() {
        return log;
    }

    /**
     * Adds nothing, because GPS contributes no discovered sensors to the shared set.
     */
    @Override
    public void addDiscoveredSensors(@NonNull Set<ConnectionParams> discoveredSensors) {
    }

    @NonNull
    @Override
    public HardwareState hardwareState() {
        return getHardwareState(getContext());
    }

    @NonNull
    @Override
    public TransportType getType() {
        return TransportType.GPS;
    }

    /**
     * The request set is not consulted, so GPS gets a result entry even when it is not among the
     * requested transports.
     */
    @Override
    public void updateDiscovery(@NonNull Set<TransportType> discoveringForTransportTypes,
                                @NonNull Map<TransportType, Discovery.ResultCode> transportTypeStartResultMap) {

        // GPS discovery always reports SUCCESS
        transportTypeStartResultMap.put(TransportType.GPS, Discovery.ResultCode.SUCCESS);
    }

}
