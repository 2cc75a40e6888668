/*
 * Checks that UserDataControlPointHelper reports the machine's user-data-in-effect event exactly
 * once to a listener added before the packet is processed. The main looper is drained before the
 * count is read.
 */
package app.equipment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.fitness.machine.MachineControlListener;
import app.fitness.machine.MachineIssue;
import app.fitness.machine.UploadItem;
import app.sensor2.SensorPacketsTest;
import com.ralrevio.connector.packets.Packet;
import sensor.ant.ProductType;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UserDataControlPointTest {

    /** The machine's "user data in effect" event (253, 1) reaches an added listener. */
    @Test
    public void userDataInEffectReachesListener() {
        // The shared host stub always reports connected, with the given product type.
        UserDataControlPointHelper helper = new UserDataControlPointHelper(SensorPacketsTest.host(ProductType.GENERIC_BIKE_POWER));
        // The anonymous listener cannot assign a local, so a mutable AtomicInteger starting at 0
        // counts the onUserDataInEffect calls.
        final AtomicInteger inEffect = new AtomicInteger();
        helper.addListener(new MachineControlListener() {
            @Override public void onUserDataInEffect() { inEffect.incrementAndGet(); }
            @Override public void onGetIssuesProgress(int cnt) {}
            @Override public void onGetIssuesResult(int rspCode, Collection<MachineIssue> issues) {}
            @Override public void onGetSupportedWorkouts(int rspCode, Integer vendor, List<Integer> workouts) {}
            @Override public void onSendUserDataResult(int rspCode) {}
            @Override public void onSendUploadItemResult(int rspCode, UploadItem item) {}
            @Override public void onSendUploadItemProgress(int progressPercent) {}
        });
        // The cast keeps the bit pattern of 253, which does not fit Java's signed byte range and
        // is stored as -3.
        helper.processPacket(Packet.create(57380, new byte[] {(byte) 253, 1}));
        // Runs the tasks queued on the main looper, so any callback the helper posted there has
        // run before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        // A count of 1 fails both when the event is lost and when it is delivered twice.
        assertEquals(1, inEffect.get());
    }
}
