/*
 * Session commands whose values CommandEncoder writes as the command byte of a commands page;
 * UNKNOWN carries 0xffff.
 */
package app.moxy;

public enum SessionCommand {
    SET_TIME                    (0),
    START_SESSION               (1),
    STOP_SESSION                (2),
    LAP                         (3),
    UNKNOWN                     (0xffff);

    private static final SessionCommand[] all = SessionCommand.values();
    private final int value;

    SessionCommand(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
