/*
 * Exercises CommandQueue with stub commands that log their label into one list on every send and
 * on final failure. The list is guarded by its own monitor, because sends happen after start()
 * while the test thread polls and reads.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommandQueueTest {

    final List<String> sent = new ArrayList<>();

    private CommandQueue.Command cmd(final String key, Object qualifier, final String label,
                                     final CommandQueue.CommandStatus status, int attempts) {
        // Every command shares the group "group", which hasCommand looks up together with the key.
        return new CommandQueue.Command(key, "write", qualifier, "group", 100, attempts) {
            @Override public CommandQueue.CommandStatus sendIt() { synchronized (sent) { sent.add(label); } return status; }
            @Override protected void onFinalFailure() { synchronized (sent) { sent.add(label + " failed"); } }
        };
    }

    /**
     * Head commands go before queued tail ones, a qualified command replaces its match in place,
     * an unanswered command is retried up to its attempts and then fails, and a response for
     * another command is dropped.
     */
    @Test
    public void commandsRunInPriorityAndRetryOrder() throws Exception {
        CommandQueue queue = new CommandQueue("test");
        // x2 has the same key and qualifier, so it replaces x1 in place: x1 is never sent, and x2
        // keeps x1's place ahead of f.
        queue.enqueue(false, cmd("x", "q", "x1", CommandQueue.CommandStatus.SENT_OK_DONE, 1));
        // SENT_OK leaves f waiting for a confirmation that never comes, so with two attempts it is
        // sent twice and then fails.
        queue.enqueue(false, cmd("f", null, "f", CommandQueue.CommandStatus.SENT_OK, 2));
        queue.enqueue(false, cmd("x", "q", "x2", CommandQueue.CommandStatus.SENT_OK_DONE, 1));
        // h goes to the head, so it is sent first although it was queued last.
        queue.enqueue(true, cmd("h", null, "h", CommandQueue.CommandStatus.SENT_OK_DONE, 1));
        assertEquals(true, queue.hasCommand("f", "group"));
        queue.start();
        // Polls up to 100 times 50 ms, about 5 s, for f's final failure.
        for (int i = 0; i < 100; i++) {
            synchronized (sent) { if (sent.contains("f failed")) break; }
            Thread.sleep(50);
        }
        // No command waits under key "other", so the response is dropped and null is returned.
        assertNull(queue.confirmCommand("other", "write", true, null));
        queue.stop();
        synchronized (sent) {
            assertEquals("[h, x2, f, f, f failed]", sent.toString());
        }
    }
}
