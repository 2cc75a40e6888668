/*
 * Stand-in for the ANT radio library's com.dsi.ant.message.Rssi (not served by any registry): only
 * the members the project calls, written from their callers and the ANT message protocol.
 */
package com.dsi.ant.message;

/**
 * A received signal strength: its measurement type and value.
 */
public final class Rssi {

    public enum RssiMeasurementType {
        DBM(0x20),
        UNKNOWN(-1);

        private final int code;

        RssiMeasurementType(int code) {
            this.code = code;
        }

        static RssiMeasurementType c(int code) {
            return code == DBM.code ? DBM : UNKNOWN;
        }
    }

    private final RssiMeasurementType type;

    private final int value;

    public Rssi(int measurementType, int value) {
        this.type = RssiMeasurementType.c(measurementType);
        this.value = value;
    }

    /**
     * @return the measurement type
     */
    public RssiMeasurementType a() {
        return type;
    }

    /**
     * @return the value, in dBm for DBM
     */
    public int b() {
        return value;
    }

    @Override
    public String toString() {
        return "RSSI " + value + " " + type;
    }
}
