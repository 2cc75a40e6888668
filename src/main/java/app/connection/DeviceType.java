package app.connection;

import android.util.SparseArray;

import androidx.annotation.NonNull;

/**
 * App: Type of sensor device.
 */
public enum DeviceType {

    /**
     * A Bike Power device
     */
    BIKE_POWER(1),

    /**
     * A Bike Speed device
     */
    BIKE_SPEED(2),

    /**
     * A Bike Cadence device
     */
    BIKE_CADENCE(3),

    /**
     * A Bike Speed+Cadence device
     */
    BIKE_SPEED_CADENCE(4),

    /**
     * A run speed device (also known as a footpod)
     */
    FOOTPOD(5),

    /**
     * A Heart-Rate device
     */
    HEARTRATE(6),

    /**
     * An extended display device
     */
    DISPLAY(7),

    /**
     * A GPS device
     */
    GPS(8),


    /**
     * An ELEMNT device
     */
    ELEMNT(9),

    /**
     * Barometer
     */
    BAROM(10),

    /**
     * Temperature
     */
    TEMP(11),

    /**
     * Acceleration standard
     */
    ACCEL(12),

    /**
     * Apple Notification Center Service
     */
    ANCS(13),

    /**
     * Fitness equipment
     */
    FITNESS_EQUIP(14),

    /**
     * Muscle Oxygen Sensor
     */
    MUSCLE_OXYGEN(15),

    /**
     * Gear Selection Sensor
     */
    GEAR_SELECTION(16),

    /**
     * A UUID in the DFU service(s) list on a BTLE remote device indicates that the remote device is in DFU Mode.
     */
    DFU(17),

    /**
     * ANT TPMS
     */
    TYRE_PRESSURE(18),

    /**
     * ANT headwind
     */
    HEADWIND(19),

    /**
     * ANT bike radar
     */
    BIKE_RADAR(20),

    /**
     * Light electric vehicle
     */
    LEV(21);

    /**
     * Cached copy of values(), so lookups do not allocate a new array.
     */
    @NonNull
    public static final DeviceType[] ALL_TYPES = DeviceType.values();

    @NonNull
    private static SparseArray<DeviceType> BY_CODE = new SparseArray<>();

    static {
        // Codes start at 1 and must be unique; a duplicate throws and stops class loading.
        for (DeviceType i : ALL_TYPES) {
            if (BY_CODE.indexOfKey(i.code) >= 0)
                throw new AssertionError("Non unique code " + i.code);
            // BY_CODE has no reader here; it is filled only to enforce uniqueness.
            BY_CODE.put(i.code, i);
        }
    }

    /**
     * The numeric code is the stable external identity; reordering constants does not change it.
     */
    private final int code;

    DeviceType(int code) {
        this.code = code;
    }
}
