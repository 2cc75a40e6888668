package rflkt;

import com.ralrevio.common.codecs.Decoder;

import pressure.PressurePacket;

/**
 * A simulated environment reading, built as the sensor would send it: the pressure in pascals and
 * the temperature in degrees Celsius.
 */
public class RflktPacket extends PressurePacket {

    public RflktPacket(long timeMs, long ticks, Double pressurePascals, Double temperature) {
        super(encode(pressurePascals, temperature));
    }

    /**
     * @return the reading as sent: pressure in tenths of a pascal (32 bits), temperature in
     * hundredths of a degree (16 bits), both little-endian
     */
    private static Decoder encode(Double pressurePascals, Double temperature) {
        // Unboxes, so both readings must be non-null. For example, 101325.0 Pa gives 1013250.
        final long pressure = Math.round(pressurePascals * 10);
        // For example, 21.5 degrees gives 2150. A negative value keeps its two's complement low 16
        // bits.
        final long hundredths = Math.round(temperature * 100);
        final byte[] data = new byte[6];
        for (int i = 0; i < 4; i++) {
            // Byte i holds bits 8i to 8i+7, so the low byte comes first.
            data[i] = (byte) (pressure >> (8 * i));
        }
        data[4] = (byte) hundredths;
        data[5] = (byte) (hundredths >> 8);
        return new Decoder(data);
    }
}
