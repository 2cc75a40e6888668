/*
 * Immutable packet holding a single value for one CruxDataType, read through the DefnNumeric
 * interface's getNumber2 and getDataType2.
 */
package crux;

import androidx.annotation.NonNull;
import app.feature.CruxDefnSource;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.track.CruxDataType;

public class CruxInstantPacket extends Packet implements CruxDefnSource.DefnNumeric {

    private final CruxDataType type;

    private final double value;

    public CruxInstantPacket(@NonNull CruxDataType type, long ticks, double value) {
        // The id 0x011b separates this packet at the Packet level from the delta packet's 0x011c.
        super(0x011b, ticks);

        this.type = type;
        this.value = value;
    }

    @Override
    public double getNumber2() {
        return value;
    }

    @Override
    public CruxDataType getDataType2() {
        return type;
    }

    @Override
    public String toString() {
        return "CruxInstantPacket [" + type + " " + value + "]";
    }

}
