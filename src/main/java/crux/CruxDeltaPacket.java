/*
 * Immutable packet pairing one CruxDataType with a change in value and the milliseconds that
 * change spans. Consumers read it through the DefnDataValue interface: getDataType returns the
 * type and getNumber returns the delta value.
 */
package crux;

import androidx.annotation.NonNull;
import app.feature.CruxDefnSource;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.track.CruxDataType;

public class CruxDeltaPacket extends Packet implements CruxDefnSource.DefnDataValue {

    @NonNull
    private final CruxDataType type;

    /**
     * No getter exposes this field; only toString reports it.
     */
    private final long deltaMs;

    private final double deltaValue;

    public CruxDeltaPacket(@NonNull CruxDataType type, long ticks, long deltaMs, double deltaValue) {
        // The fixed id 0x011c and the caller's tick count go to the Packet base.
        super(0x011c, ticks);
        this.type = type;
        this.deltaMs = deltaMs;
        this.deltaValue = deltaValue;
    }

    @NonNull
    @Override
    public CruxDataType getDataType() {
        return type;
    }

    @Override
    public String toString() {
        return "CruxDeltaPacket [" + type + " deltaMs = " + deltaMs + " deltaValue = " + deltaValue + "]";
    }

    @Override
    public double getNumber() {
        return deltaValue;
    }

}
