package pressure;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Environment reading: the air pressure as an unsigned 32-bit value in tenths of a pascal, then,
 * when the sensor has one, the temperature as a signed 16-bit value in hundredths of a degree
 * Celsius.
 */
public class PressurePacket extends Packet {

    private final Double pressureMillibar;
    private final Double temperature;

    public PressurePacket(Decoder decoder) {
        super(144);
        // Tenths of a pascal divided by 1000 gives millibars. Example: 1013250 gives 1013.25 mbar.
        pressureMillibar = decoder.readUnsignedInt() / 1000d;
        // A single trailing byte is ignored and leaves the temperature null. Example: 2150 gives
        // 21.5 °C.
        temperature = (decoder.remaining() >= 2) ? decoder.readShort() / 100d : null;
    }

    /**
     * @return the pressure in millibars
     */
    public Double getPressure() {
        // Never null when built from a decoder.
        return pressureMillibar;
    }

    /**
     * @return degrees Celsius, or null when the sensor sent no temperature
     */
    public Double getTemperature() {
        return temperature;
    }

    @Override
    public String toString() {
        return "PressurePacket [" + pressureMillibar + "mbar " + temperature + "C]";
    }
}
