/*
 * Immutable packet carrying two typed values and a millisecond span under id 0x0140. One object
 * serves both numeric views of DefnNumericValue: getDataType2 and getNumber2 return the A pair,
 * while getDataType and getNumber return the B pair.
 */
package crux;

import app.feature.CruxDefnSource;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.track.CruxDataType;

public class CruxRateAccumPacket extends Packet implements CruxDefnSource.DefnNumericValue {

    private final CruxDataType typeA;

    private final CruxDataType typeB;

    private final double valueA;

    private final double valueB;

    private final long deltaMs;

    /**
     * The argument order differs from the other Crux packets: ticks comes first, then both types,
     * both values and the span. Swapping typeA and typeB swaps which interface view each pair
     * appears under.
     */
    public CruxRateAccumPacket(long ticks, CruxDataType typeA, CruxDataType typeB, double valueA, double valueB, long deltaMs) {
        super(0x0140, ticks);

        this.typeA = typeA;
        this.typeB = typeB;
        this.valueA = valueA;
        this.valueB = valueB;
        this.deltaMs = deltaMs;
    }

    @Override
    public double getNumber2() {
        return valueA;
    }

    public long getDeltaMs() {
        return deltaMs;
    }

    @Override
    public CruxDataType getDataType2() {
        return typeA;
    }

    @Override
    public CruxDataType getDataType() {
        return typeB;
    }

    @Override
    public String toString() {
        return "CruxRateAccumPacket [" + typeA + "=" + valueA + " " + typeB + "=" + valueB + "]";
    }

    @Override
    public double getNumber() {
        return valueB;
    }
}
