/*
 * Holds one process-wide CommandQueue in a static field and exposes its operations as static
 * methods. start must be called before the other methods. Until then, and again after stop, every
 * method logs an error and returns a neutral result: nothing is enqueued, 0 is returned for
 * removals, false for lookups and null for responses. Each method copies the field into a local
 * variable, so its null check and the call that follows use the same queue reference.
 */
package app.ble.gatt;

import app.device.CommandQueue;
import app.logging.TagLogger;

/**
 * BLE-specific usage of generic CommandQueue.
 *
 */
public class BleCommandQueue {

    private static final TagLogger log = new TagLogger("BTLECmdQueue");
    /**
     * Null before start and after stop. start only creates a queue when this is null.
     */
    private static CommandQueue queue;

    public static void addCommand(boolean insertAtHead, CommandQueue.Command command) {
        CommandQueue commandQueue = queue;
        if(commandQueue == null) {
            log.error("add queue not started");
            return;
        }
        // A true insertAtHead puts the command in front of those already waiting, instead of
        // behind them.
        commandQueue.enqueue(insertAtHead, command);
    }

    public static void addCommandHead(CommandQueue.Command command) {
        addCommand(true, command);
    }

    public static void addCommandTail(CommandQueue.Command command) {
        addCommand(false, command);
    }

    /**
     * Returns the count reported by removeByKey for commands owned by client, or 0 when the queue
     * is not running.
     */
    public static int clearClient(Object client) {
        CommandQueue commandQueue = queue;
        if(commandQueue == null) {
            log.error("clearClient queue not started");
            return 0;
        }
        return commandQueue.removeByKey(client);
    }

    public static int clearTag(Object client, Object tag) {
        CommandQueue commandQueue = queue;
        if(commandQueue == null) {
            log.error("clearTag queue not started");
            return 0;
        }
        return commandQueue.removeMatching(client, tag);
    }

    public static boolean containsTag(Object client, Object tag) {
        CommandQueue commandQueue = queue;
        if(commandQueue == null) {
            log.error("containsTag queue not started");
            return false;
        }
        return commandQueue.hasCommand(client, tag);
    }

    /**
     * Same as onCmdRspTagged with a null response value.
     */
    public static CommandQueue.Command onCmdRsp(Object client, Object tag, boolean success) {
        return onCmdRspTagged(client, tag, success, null);
    }

    /**
     * Pass a command response, with a response value, to the queue.
     * @return the queue's confirmed command, or null if the queue is not started.
     */
    public static CommandQueue.Command onCmdRspTagged(Object client, Object tag, boolean success, Object rspValue) {
        CommandQueue commandQueue = queue;
        if(commandQueue == null) {
            log.error("onCmdRsp not started", client);
            return null;
        }
        return commandQueue.confirmCommand(client, tag, success, rspValue);
    }

    public static void start() {
        // A second start logs an error and keeps the running queue instead of replacing it.
        if (queue == null) {
            log.info("start");
            queue = new CommandQueue("BTLECmdQueue");
            queue.start();
        }
        else {
            log.error("start already started");
        }
    }

    public static void stop() {
        if (queue != null) {
            log.info("stop");
            queue.stop();
            // Clearing the field lets a later start build a fresh queue.
            queue = null;
        }
        else {
            log.error("stop already stopped");
        }
    }
}
