/*
 * The result of queuing a command; only QUEUE_COMMAND_OK counts as success.
 */
package app.ble.gatt;

public enum QueueResult {
    QUEUE_DISABLED,
    QUEUE_COMMAND_OK,
    CHAR_NOT_FOUND;

    public boolean isCommandOk() {
        return this == QUEUE_COMMAND_OK;
    }
}
