/*
 * Feeds hand-built FE-C pages to FecPacket.parse and KickrFecController, and hand-built mode
 * replies to Packet.create under type 57349, then checks the decoded fields. A stub ByteWriter
 * collects the capabilities the controller reports. The main looper is idled after processPacket
 * because the capability report is only seen after that.
 */
package app.fec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.feature.Telemetry;
import app.packets.calibration.SetModeErgPacket;
import app.packets.calibration.SetModeResPacket;
import app.sensor2.SensorHelper;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;
import fec.packets.FecPacket;
import fec.packets.FecSpecificTrainerDataPacket;
import sensor.ant.ProductType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FecTrainerTest {

    private static byte[] bytes(int... b) {
        byte[] out = new byte[b.length];
        for (int i = 0; i < b.length; i++) out[i] = (byte) b[i];
        return out;
    }

    /**
     * An FE-C trainer's pages decode to its equipment type and power, the Kickr controller marks it
     * as a controllable trainer, and ERG / resistance / simulation mode replies decode back.
     */
    @Test
    public void trainerPagesAndModeRepliesDecode() {
        final List<Telemetry.DataType> caps = new ArrayList<>();
        // The stub accepts every write and claims to be connected, so the link never holds the
        // controller back.
        KickrFecController controller = new KickrFecController(new SensorHelper.ByteWriter() {
            @Override public boolean write(Object token, byte[] b) { return true; }
            @Override public void notifyCapability(Telemetry.DataType c) { caps.add(c); }
            @Override public ProductType getConnectionState() { return ProductType.GENERIC_BIKE_SPEED_CADENCE; }
            @Override public boolean isConnected() { return true; }
            @Override public Telemetry findMatch(Telemetry.DataType t) { return null; }
        });
        // page 16: trainer, 40 x 0.25 s, 120 m, 8.5 m/s, no heart rate
        Packet general = FecPacket.parse(new Decoder(bytes(16, 25, 40, 120, 0x34, 0x21, 0xFF, 0x30)));
        controller.processPacket(general);
        shadowOf(Looper.getMainLooper()).idle();
        // The general page yields exactly one capability, Kickr.
        assertEquals(1, caps.size());
        assertEquals(Telemetry.DataType.Kickr, caps.get(0));

        // page 25: 90 rpm, 250 W
        FecSpecificTrainerDataPacket trainer = (FecSpecificTrainerDataPacket)
                FecPacket.parse(new Decoder(bytes(25, 7, 90, 0x10, 0x27, 0xFA, 0x00, 0x30)));
        // Power comes from 0xFA, 0x00 read low byte first, which is 250. Cadence comes from the
        // third byte, which is 90.
        assertEquals(Integer.valueOf(250), trainer.getPower());
        assertEquals(Integer.valueOf(90), trainer.getCadence());

        // the trainer echoes the mode it was set to
        assertEquals(250, ((SetModeErgPacket) Packet.create(57349, bytes(0x42, 0xFA, 0x00))).getErgWatts());
        // Round trip: the encoded 0.5 request read back as a reply gives 0.5. The 1e-3 tolerance
        // allows for the integer encoding of the level.
        assertEquals(0.5, ((SetModeResPacket) Packet.create(57349, SetModeResPacket.encodeRequest(0.5f))).getResistance(), 1e-3);
        assertEquals(62, Packet.create(57349, bytes(0x43)).getType());
        // parse returns null for this page 16 payload rather than a packet with empty fields.
        assertNull(FecPacket.parse(new Decoder(bytes(16, 7, 0, 0, 0, 0, 0, 0))));
    }
}
