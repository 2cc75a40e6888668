package event;

import com.ralrevio.connector.packets.Packet;

/**
 * Battery level of a gear shifting system: the battery charge in percent.
 */
public class GearEvent extends Packet {

    private final int percent;

    /**
     * The percent is stored as given. toString shows it with a percent sign.
     */
    public GearEvent(int percent) {
        super(207);
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }

    @Override
    public String toString() {
        return "GearEvent [" + percent + "%]";
    }
}
