package app.util;

/**
 * State of the session with a head unit.
 */
public class SessionState {
}
