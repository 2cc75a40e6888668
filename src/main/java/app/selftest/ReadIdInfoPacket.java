/*
 * Decodes a read-ID-info reply whose payload is a flag byte at data[2], followed only by the
 * fields it marks as present. Each field's offset therefore depends on the bits before it. Absent
 * fields, and all fields of a failed reply, are null.
 */
package app.selftest;

import app.codec.ByteUtils;

public class ReadIdInfoPacket extends FcprPacket {

    private final Long serial;
    private final Long antId;
    private final Integer panelId;

    public ReadIdInfoPacket(byte[] data) {
        super(308, data);

        if(isSuccessful()){
            int index = 2;
            // Bit flags telling which of the optional fields follow
            byte validField = data[index++];
            // index advances only over present fields. With flags 0x05, the serial takes bytes 3
            // to 6 and the panel ID takes byte 7.
            if((validField & 0x01) > 0){
                // Java evaluates arguments left to right, so the four index++ reads take
                // consecutive bytes in order.
                this.serial = ByteUtils.toUnsigned32(data[index++], data[index++], data[index++], data[index++]);
            } else {
                this.serial = null;
            }

            if((validField & 0x02) > 0){
                this.antId = ByteUtils.toUnsigned32(data[index++], data[index++], data[index++], data[index++]);
            } else {
                this.antId = null;
            }

            if((validField & 0x04) > 0){
                this.panelId = ByteUtils.toUnsigned(data[index++]);
            } else {
                this.panelId = null;
            }
        } else {
            this.serial = null;
            this.antId = null;
            this.panelId = null;
        }
    }

    public Integer getPanelId() {
        return this.panelId;
    }

    public Long getSerial() {
        return this.serial;
    }

    @Override
    public String toString() {
        return "FCPR_ReadIdInfoPacket [serial=" + this.serial + " antId=" + this.antId +" panelId=" + this.panelId + "]";
    }

    /**
     * Returns 0x23, the same value parse switches on for this class.
     */
    public static byte getOpCode(){
        return 0x23;
    }
}
