/*
 * Decodes a user configuration page into scaled values. The page holds a 16-bit user weight, a
 * reserved byte, a 16-bit word packing wheel offset and bike weight, a wheel diameter byte and a
 * gear ratio byte. Each field stays null when its raw value is the "invalid" marker.
 */
package fec.packets;

import com.ralrevio.common.codecs.Decoder;

public class FecUserConfigurationPacket extends FecPacket {

    private Double  userWeight          ;
    private Integer wheelDiameterOffset ;
    private Double  bikeWeight          ;
    private Double  wheelDiameter       ;
    private Double  gearRatio           ;

    protected FecUserConfigurationPacket(Decoder data) {
        super(240);

        final int rawUserWeight = data.readUnsignedShort();
        // Hundredths: raw 7500 gives 75.0.
        if (rawUserWeight != 0xFFFF)
          userWeight = (double)rawUserWeight / 100.0d ;

        data.readUnsignedByte() ; // Byte 3 Reserved

        final int wheel = data.readUnsignedShort() ;
        // The low 4 bits are the wheel offset and the upper 12 bits the bike weight in twentieths.
        // Example: 0x0640 gives offset 0 and bike weight 0x064 = 100, so 100 / 20 = 5.0.
        final int wheelOffset = wheel & 0x0F ;
        if (wheelOffset != 0x0F)
          wheelDiameterOffset = wheelOffset ;

        final int rawBikeWeight = wheel >> 4 ;
        if (rawBikeWeight != 0xFFF)
          bikeWeight = (double)rawBikeWeight / 20.0d ;

        final int rawWheelDiameter = data.readUnsignedByte();
        if (rawWheelDiameter != 0xFF)
          wheelDiameter = (double)rawWheelDiameter / 100.0d ;

        final int rawGearRatio = data.readUnsignedByte();
        // Here zero, not all-ones, marks "invalid". Otherwise the raw value is multiplied by 0.03:
        // raw 100 gives 3.0.
        if (rawGearRatio != 0x00)
          gearRatio = (double)rawGearRatio * 3.0d / 100.0d ;
    }


    @Override
    public String toString() {
        return "FECUserConfigurationPacket [mUserWeight=" + userWeight + ", mWheelDiameterOffset=" + wheelDiameterOffset + ", mBikeWeight=" + bikeWeight
                + ", mWheelDiameter=" + wheelDiameter + ", mGearRatio=" + gearRatio + "]";
    }
}
