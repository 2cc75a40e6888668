/*
 * Holds three health values sent by the bike as event code 2, stored as packet type 312.
 */
package app.bike.control;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.crux.product_specific.kickr_bike.CruxKickrBikeShifterVariant;

import app.feature.ShifterHealthData;

public class HealthDataEventPacket extends BikeEventPacket implements ShifterHealthData {

    private final int firstValue;
    private final int secondValue;
    private final int thirdValue;

    protected HealthDataEventPacket(int eventCode, Decoder decoder) {
        super(312, eventCode);
        // There is no status to check here, so three bytes are read unconditionally from the
        // decoder, which is positioned just after the event code.
        firstValue = decoder.readUnsignedByte();
        secondValue = decoder.readUnsignedByte();
        thirdValue = decoder.readUnsignedByte();
    }

    @Override
    public String toString() {
        return "BCPE_HealthDataPacket [" +
                "1: " + CruxKickrBikeShifterVariant.toString(firstValue) +
                " 2: " + CruxKickrBikeShifterVariant.toString(secondValue) +
                " 3: " + CruxKickrBikeShifterVariant.toString(thirdValue) +
                "]";
    }
}
