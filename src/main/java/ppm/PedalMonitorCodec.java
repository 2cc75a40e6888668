/*
 * Decodes frames whose first byte is not page 0x01, as handed over by PpmPacket. A first byte from
 * 0xF0 to 0xF8 picks both a monitor index (0 to 2) and one of three payload layouts. 0xF9 yields a
 * CoastingPacket carrying no data. Each payload decoder reads the seven remaining bytes as
 * unsigned values. Only layout 0 derives a figure, a torque, and its packet's torque, cadence and
 * power can later be overwritten through update.
 */
package ppm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.logging.Logger;
import com.ralrevio.common.codecs.Decoder;

public class PedalMonitorCodec {

    @Nullable
    public static PpmPacket decode(@NonNull Decoder decoder) {
        // The whole eight-byte frame must still be unread, because PpmPacket rewinds the decoder
        // before calling decode.
        if (decoder.remaining() != 8) {
            Logger.error("PPM_PedalMonitorCodec", "decode invalid packet");
            return null;
        }

        // Restarts reading at the type byte, in the same way PpmPacket does before handing the
        // frame over.
        decoder.reset();
        // Type bytes come in groups of three per monitor: 0xF0 to 0xF2 for monitor 0, 0xF3 to 0xF5
        // for 1, and 0xF6 to 0xF8 for 2. The offset inside the group selects the layout, so 0xF4
        // is layout 1 of monitor 1. Other type bytes return null without logging.
        switch (decoder.readUnsignedByte()) {
            case 0xF0: return decodePayload0(0, decoder);
            case 0xF1: return decodePayload1(0, decoder);
            case 0xF2: return decodePayload2(0, decoder);

            case 0xF3: return decodePayload0(1, decoder);
            case 0xF4: return decodePayload1(1, decoder);
            case 0xF5: return decodePayload2(1, decoder);

            case 0xF6: return decodePayload0(2, decoder);
            case 0xF7: return decodePayload1(2, decoder);
            case 0xF8: return decodePayload2(2, decoder);

            case 0xF9: return new CoastingPacket();

            default: return null;
        }
    }

    @Nullable private static PayloadPacket0 decodePayload0(int monitorIndex, @NonNull Decoder decoder) {
        // Seven bytes must follow the type byte; any other count is logged and returns null.
        if (decoder.remaining() != 7) {
            Logger.error("PPM_PedalMonitorCodec", "decode invalid packet");
            return null;
        }

        int fa = decoder.readUnsignedByte();
        int fb = decoder.readUnsignedByte();
        int fc = decoder.readUnsignedByte();
        int fd = decoder.readUnsignedByte();
        int fe = decoder.readUnsignedByte();
        int ff = decoder.readUnsignedByte();
        int fg = decoder.readUnsignedByte();

        // The first two bytes form a little-endian 16-bit value. For example, fa=0x00 and fb=0x02
        // give 512, and dividing by 256 yields a torque of 2.0 Nm.
        int fab = (fa & 0xFF) + ((fb & 0xFF) << 8);
        double nm = fab / 256.0;

        // Argument order maps the bytes: fc becomes cadence, fd power, and fe, ff and fg become
        // valueA to valueC. fb, the torque's high byte, is passed again as valueD.
        return new PayloadPacket0(monitorIndex, nm, fc, fd, fe, ff, fg, fb);
    }

    @Nullable private static PayloadPacket1 decodePayload1(int monitorIndex, @NonNull Decoder decoder) {
        if (decoder.remaining() != 7) {
            Logger.error("PPM_PedalMonitorCodec", "decode invalid packet");
            return null;
        }

        int fa = decoder.readUnsignedByte();
        int fb = decoder.readUnsignedByte();
        int fc = decoder.readUnsignedByte();
        int fd = decoder.readUnsignedByte();
        int fe = decoder.readUnsignedByte();
        int ff = decoder.readUnsignedByte();
        int fg = decoder.readUnsignedByte();

        // The seven bytes are stored unchanged, in order, as valueA to valueG.
        return new PayloadPacket1(monitorIndex, fa, fb, fc, fd, fe, ff, fg);
    }

    @Nullable private static PayloadPacket2 decodePayload2(int monitorIndex, @NonNull Decoder decoder) {
        if (decoder.remaining() != 7) {
            Logger.error("PPM_PedalMonitorCodec", "decode invalid packet");
            return null;
        }

        int fa = decoder.readUnsignedByte();
        int fb = decoder.readUnsignedByte();
        int fc = decoder.readUnsignedByte();
        int fd = decoder.readUnsignedByte();
        int fe = decoder.readUnsignedByte();
        int ff = decoder.readUnsignedByte();
        int fg = decoder.readUnsignedByte();

        // Like layout 1, the seven raw bytes are kept in order; only the packet type, 298,
        // differs.
        return new PayloadPacket2(monitorIndex, fa, fb, fc, fd, fe, ff, fg);
    }

    /**
     * Marks a coasting frame (type 0xF9); nothing after the type byte is read.
     */
    public static class CoastingPacket extends PpmPacket {

        public CoastingPacket() {
            super(299);
        }

        @Override
        public String toString() {
            return "PPM_CoastingPacket []";
        }
    }

    /**
     * Layout 0 of a monitor frame. Torque, cadence and power are mutable so that a holder can
     * refresh them through update, while monitorIndex and valueA to valueC stay final.
     */
    public static class PayloadPacket0 extends PpmPacket {
        private final int monitorIndex;
        private final int valueA;
        private final int valueB;
        private final int valueC;
        private int valueD;

        private double torque;
        private int cadence;
        private int power;

        public PayloadPacket0(int monitorIndex, double torque, int cadence, int power, int valueA, int valueB, int valueC, int valueD) {
            super(296);
            this.monitorIndex = monitorIndex;
            this.torque = torque;
            this.cadence = cadence;
            this.power = power;
            this.valueA = valueA;
            this.valueB = valueB;
            this.valueC = valueC;
            this.valueD = valueD;
        }

        public int getMonitorIndex() {
            return monitorIndex;
        }

        public int getCadence() {
            return cadence;
        }

        public int getPower() {
            return power;
        }

        public int getValueA() {
            return valueA;
        }

        public int getValueB() {
            return valueB;
        }

        public int getValueC() {
            return valueC;
        }

        public int getValueD() {
            return valueD;
        }

        public double getTorque() {
            return torque;
        }

        /**
         * Overwrites the three derived readings in place, so every holder of this instance sees
         * the new values. The packet type and raw fields are unchanged.
         */
        public void update(double torque, int cadence, int power) {
            this.torque = torque;
            this.cadence = cadence;
            this.power = power;
        }

        @Override
        public String toString() {
            // The monitor index is printed with the suffix .0 to name the layout, and power is
            // printed with a percent sign.
            return "PPM_PayloadPacket0 ["
                    + monitorIndex + ".0"
                    + " " + torque + "Nm"
                    + " " + cadence + "rpm"
                    + " " + power + "%"
                    + "]";
        }
    }

    /**
     * Layout 1 frame: seven raw bytes kept without interpretation; toString prints only the
     * monitor index and layout.
     */
    public static class PayloadPacket1 extends PpmPacket {
        private final int monitorIndex;
        private final int valueA;
        private final int valueB;
        private final int valueC;
        private final int valueD;
        private final int valueE;
        private final int valueF;
        private final int valueG;

        public PayloadPacket1(int monitorIndex, int valueA, int valueB, int valueC, int valueD, int valueE, int valueF, int valueG) {
            super(297);
            this.monitorIndex = monitorIndex;
            this.valueA = valueA;
            this.valueB = valueB;
            this.valueC = valueC;
            this.valueD = valueD;
            this.valueE = valueE;
            this.valueF = valueF;
            this.valueG = valueG;
        }

        public int getMonitorIndex() {
            return monitorIndex;
        }

        public int getValueA() {
            return valueA;
        }

        public int getValueB() {
            return valueB;
        }

        public int getValueC() {
            return valueC;
        }

        public int getValueD() {
            return valueD;
        }

        public int getValueE() {
            return valueE;
        }

        public int getValueF() {
            return valueF;
        }

        public int getValueG() {
            return valueG;
        }

        @Override
        public String toString() {
            return "PPM_PayloadPacket1 ["
                    + monitorIndex + ".1"
                    + "]";
        }
    }

    /**
     * Layout 2 frame, shaped like layout 1 but with packet type 298, so consumers can tell the two
     * apart by type.
     */
    public static class PayloadPacket2 extends PpmPacket {
        private final int monitorIndex;
        private final int valueA;
        private final int valueB;
        private final int valueC;
        private final int valueD;
        private final int valueE;
        private final int valueF;
        private final int valueG;

        public PayloadPacket2(int monitorIndex, int valueA, int valueB, int valueC, int valueD, int valueE, int valueF, int valueG) {
            super(298);
            this.monitorIndex = monitorIndex;
            this.valueA = valueA;
            this.valueB = valueB;
            this.valueC = valueC;
            this.valueD = valueD;
            this.valueE = valueE;
            this.valueF = valueF;
            this.valueG = valueG;
        }

        public int getMonitorIndex() {
            return monitorIndex;
        }

        public int getValueG() {
            return valueG;
        }

        public int getValueA() {
            return valueA;
        }

        public int getValueB() {
            return valueB;
        }

        public int getValueC() {
            return valueC;
        }

        public int getValueD() {
            return valueD;
        }

        public int getValueE() {
            return valueE;
        }

        public int getValueF() {
            return valueF;
        }

        @Override
        public String toString() {
            return "PPM_PayloadPacket2 ["
                    + monitorIndex + ".2"
                    + "]";
        }
    }

}
