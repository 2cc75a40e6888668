/*
 * Reasons a machine control command or parameter request failed.
 */
package app.fitness.machine;

public enum ControlError {
    INVALID_PARAMETER,
    INVALID_STATE,
    CONTROL_SETTING_UNSUPPORTED,
    OTHER;
}
