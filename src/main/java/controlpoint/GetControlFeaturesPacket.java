/*
 * Response packet that implements ControlFeatures with eight boolean flags, one for each control
 * feature. toString prints each flag under a short label.
 */
package controlpoint;

import machine.ControlFeatures;

public class GetControlFeaturesPacket extends CccprPacket implements ControlFeatures {

    /**
     * Each flag stays false until it is set. toString reports the flags in this declaration order.
     */
    private boolean speed;
    private boolean incline;
    private boolean resistance;
    private boolean power;
    private boolean heartRate;
    private boolean simulation;
    private boolean repeat;
    private boolean control;

    public GetControlFeaturesPacket() {
    }

    @Override
    public String toString() {
        return "GCCCPR_GetControlFeaturesPacket [" +
                "spd=" + speed +
                " inc=" + incline +
                " res=" + resistance +
                " pwr=" + power +
                " hr=" + heartRate +
                " sim=" + simulation +
                " rep=" + repeat +
                " con=" + control +
                "]";
    }

    /**
     * Static, so callers can read opcode 1 without an instance.
     */
    public static byte getOpCode() {
        return 1;
    }
}
