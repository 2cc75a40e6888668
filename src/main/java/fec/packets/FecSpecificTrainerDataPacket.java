/*
 * Decodes a trainer-specific data page in this order: an event count byte, a cadence byte, a
 * 16-bit accumulated power and a 16-bit word. That word packs the instantaneous power and four
 * status flags. The last byte holds the target power status in its low nibble and the trainer
 * state in its high nibble. Cadence is null when it holds 0xFF.
 */
package fec.packets;

import com.ralrevio.common.codecs.Decoder;

public class FecSpecificTrainerDataPacket extends FecPacket {

    private final int eventCount             ; // 0 & 0xff
    private final Integer cadence                // rpms 
    							;
    private final Integer accumulatedPower       ; // 0&0xffff
    private final Integer power                  ; // 0&0xfff
    private final boolean powerCalibrated        ;
    private final boolean resistanceCalibrated   ;
    private final boolean userConfigured         ;
    private final TargetPowerStatus targetPowerStatus ;
    private final TrainerState trainerState           ;
    
    protected FecSpecificTrainerDataPacket(Decoder data) {
        super(238);

        eventCount = data.readUnsignedByte();
        final int instantCadence = data.readUnsignedByte();
        if (instantCadence != 0xFF)
            cadence = Integer.valueOf(instantCadence);
        else
            cadence = null;

        // Accumulated power is read first but kept only if the instantaneous power in the next
        // word is valid.
        final int accumPw = data.readUnsignedShort();

        final int powerAndFlags = data.readUnsignedShort();

        // The low 12 bits hold the power. A value of 0xFFF marks it invalid and nulls both power
        // values. Example: a word of 0x3123 gives power 0x123 = 291.
        final int pw = powerAndFlags & 0xfff;
        if (pw != 0xFFF) {
            accumulatedPower = accumPw;
            power = pw;
        } else {
            power = null;
            accumulatedPower = null;
        }
        
        // The top 4 bits are the flags: 0x3123 gives 3, so powerCalibrated and
        // resistanceCalibrated are true and userConfigured is false.
        final int flags = powerAndFlags >> 12; 
        
        powerCalibrated = (flags & 1) == 1;
        resistanceCalibrated = (flags & 2) == 2;
        userConfigured = (flags & 4) == 4;
        
        final int flagByte = data.readUnsignedByte();
        
        // fromCode returns null for nibbles with no constant: 4-15 for target power status, and 0
        // or 5-15 for trainer state.
        targetPowerStatus = TargetPowerStatus.fromCode(flagByte & 0x0f) ;
        trainerState = TrainerState.fromCode (flagByte >> 4) ;
    }


    public Integer getCadence() { return cadence; }

    public Integer getPower() { return power; }

    public boolean isResistanceCalibrated() { return  resistanceCalibrated; }

    @Override
    public String toString() {
        return "FECSpecificTrainerDataPacket [eventCount=" + eventCount + " rpm=" + cadence + " accumPwr=" + accumulatedPower + " pwr=" + power 
            + " pwerCal=" + powerCalibrated + " resCal=" + resistanceCalibrated + " userCfg=" + userConfigured
            + " " + targetPowerStatus + " " + trainerState + "]";
    }
}
