/*
 * Keeps the latest MoxyDevice control-point state under a lock and registers the
 * SessionStateControlPoint capability whenever it is set. It reacts to no packets and keeps no
 * listeners.
 */
package app.sensors2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.connector.packets.Packet;

import ant.sensors.MoxyDevice;

import app.feature.Telemetry;

import app.logging.TagLogger;

import app.sensor2.AbstractDeviceHelper;
import app.sensor2.CharacteristicHelper;

public class MuscleOxygenHelper extends AbstractDeviceHelper {
    private static final TagLogger LOG = new TagLogger("ANTPlusMuscleOxygenSessionStateControlHelper");

    private final MuscleOxygenStateHolder holder = new MuscleOxygenStateHolder();

    public MuscleOxygenHelper(@NonNull CharacteristicHelper.HostDevice hostDevice) {
        super(hostDevice);
    }

    /**
     * A null state is accepted and stored; the capability is registered after the lock is released
     * either way.
     */
    public void setControlPoint(@Nullable MoxyDevice state) {
        synchronized (holder) {
            holder.state = state;
        }
        registerCapability(Telemetry.DataType.SessionStateControlPoint);
    }

    @Override
    public void processPacket(@NonNull Packet packet) {

    }

    @Override
    protected void clearListeners() {

    }

    private static class MuscleOxygenStateHolder {
        /**
         * Starts null until setControlPoint is called.
         */
        @Nullable
        MoxyDevice state = null;
    }
}
