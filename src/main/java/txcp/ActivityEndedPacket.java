/*
 * Event decoded from a four-byte unsigned seconds value and two one-byte codes, which become a
 * TimeInstant, a CalibrationMode reason and a SaveResult state. The constructor throws if either
 * code is unknown, so all three getters return non-null values.
 */
package txcp;

import androidx.annotation.NonNull;
import app.feature.CalibrationMode;
import app.feature.SaveResult;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;
import units.TimeInstant;

public class ActivityEndedPacket extends TxcpEventPacket {

    private final TimeInstant time;

    private final CalibrationMode reason;

    private final SaveResult state;

    public ActivityEndedPacket(Decoder decoder) throws Packet.PacketDecodingError {
        super(0x8b);

        // The fields are read in wire order (time, reason code, state code), and each read
        // advances the decoder, so reordering these reads changes the result.
        long t = decoder.readUnsignedInt();
        CalibrationMode r = CalibrationMode.fromCode(decoder.readUnsignedByte());
        SaveResult s = SaveResult.fromCode(decoder.readUnsignedByte());

        // The error message shows both mapped results, with null standing for each code that did
        // not map.
        if ((r == null) || (s == null)) {
            throw new Packet.PacketDecodingError(r + " " + s);
        }

        this.time = TimeInstant.fromSeconds(t);
        this.reason = r;
        this.state = s;
    }

    @NonNull
    public CalibrationMode getReason() {
        return reason;
    }

    @NonNull
    public SaveResult getState() {
        return state;
    }

    @NonNull
    public TimeInstant getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "TXCPE_ActivityEndedPacket [time=" + time + " reason=" + reason + " state=" + state + "]";
    }
}
