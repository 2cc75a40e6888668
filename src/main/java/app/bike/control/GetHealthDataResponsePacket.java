/*
 * Holds three health values from the reply to op code 3, exposed through a 1-based index.
 */
package app.bike.control;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.crux.product_specific.kickr_bike.CruxKickrBikeShifterVariant;

import app.feature.ShifterHealthData;

public class GetHealthDataResponsePacket extends BikeResponsePacket implements ShifterHealthData {

    private final int firstValue;
    private final int secondValue;
    private final int thirdValue;

    protected GetHealthDataResponsePacket(int responseCode, Decoder decoder) {
        super(311, responseCode);

        // The three bytes are read only on success; otherwise nothing more is consumed and each
        // value is 65535, which an unsigned byte (0 to 255) can never produce, so it marks absent
        // data.
        if (responseCode == 1) {
            firstValue = decoder.readUnsignedByte();
            secondValue = decoder.readUnsignedByte();
            thirdValue = decoder.readUnsignedByte();
        } else {
            firstValue = 65535;
            secondValue = 65535;
            thirdValue = 65535;

        }
    }

    public int getValue(int index) {
        // Indexes 1 to 3 map to the three values; any other index returns the same 65535 marker.
        switch (index) {
            case 1: return firstValue;
            case 2: return secondValue;
            case 3: return thirdValue;
        }
        return 65535;
    }

    public static final byte getOpCode() {
        return 3;
    }

    @Override
    public String toString() {
        return "BCPR_GetHealthDataPacket [" +
                "1: " + CruxKickrBikeShifterVariant.toString(firstValue) +
                " 2: " + CruxKickrBikeShifterVariant.toString(secondValue) +
                " 3: " + CruxKickrBikeShifterVariant.toString(thirdValue) +
                "]";
    }

}
