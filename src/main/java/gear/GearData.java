package gear;

import com.ralrevio.connector.packets.Packet;

import app.feature.ParameterValue;

/**
 * The selected front and rear gears; either may be null when its component sent no status.
 */
public class GearData extends Packet {

    private final ParameterValue[] values;

    /**
     * Position 0 is front and position 1 is rear. Either value may be null.
     */
    public GearData(ParameterValue front, ParameterValue rear) {
        super(208);
        this.values = new ParameterValue[]{front, rear};
    }

    /**
     * @return the front gear for 0, the rear gear for 1
     */
    public ParameterValue getValue(int index) {
        // Any index other than 0 or 1 throws ArrayIndexOutOfBoundsException. The value returned
        // may be null.
        return values[index];
    }

    @Override
    public String toString() {
        return "GearData [front=" + values[0] + ", rear=" + values[1] + "]";
    }
}
