/*
 * Lists the ANT+ device type codes as int constants and joins them in an IntDef annotation, so
 * lint can flag an int marked CruxFitAntPlusDeviceTypeEnum that holds any other value. The
 * constants carry no behaviour, and each is a distinct number between 1 and 255.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxFitAntPlusDeviceType {

    /**
     * INVALID is 0xFF (255), the largest value an unsigned byte holds, and sits above every other
     * code here.
     */
    public static final int INVALID = 0xFF;
    public static final int ANTFS = 1;
    public static final int BIKE_POWER = 11;
    public static final int ENVIRONMENT_SENSOR_LEGACY = 12;
    public static final int MULTI_SPORT_SPEED_DISTANCE = 15;
    public static final int CONTROL = 16;
    public static final int FITNESS_EQUIPMENT = 17;
    public static final int BLOOD_PRESSURE = 18;
    public static final int GEOCACHE_NODE = 19;
    public static final int LIGHT_ELECTRIC_VEHICLE = 20;
    public static final int ACTIVITY_MONITOR = 21;
    public static final int MUSCLE_OXYGEN = 31;
    public static final int SHIFTING = 34;
    public static final int BIKE_LIGHT_MAIN = 35;
    public static final int BIKE_LIGHT_SHARED = 36;
    public static final int EXD = 38;
    public static final int BIKE_RADAR = 40;
    public static final int WEIGHT_SCALE = 119;
    public static final int HEART_RATE = 120;
    public static final int BIKE_SPEED_CADENCE = 121;
    public static final int BIKE_CADENCE = 122;
    public static final int BIKE_SPEED = 123;
    public static final int STRIDE_SPEED_DISTANCE = 124;
    /**
     * From here on the constants are not in numeric order: 115 and 116 follow 124, and 23, 25–28
     * and 48 come last. A new code must therefore be checked against the whole list, not just its
     * neighbours, to stay unique.
     */
    public static final int DROPPER_SEATPOST = 115;
    public static final int SUSPENSION = 116;
    public static final int ENV_SENSOR = 25;
    public static final int RACQUET = 26;
    public static final int CONTROL_HUB = 27;
    public static final int CONTINUOUS_GLUCOSE_MONITOR = 23;
    public static final int TYRE_PRESSURE = 48;
    public static final int PRESSURE_SENSOR_ARRAY = 28;

    /**
     * Every constant above appears in this list, and lint flags an annotated int set to a code
     * that has no entry here. SOURCE retention keeps the annotation out of the compiled classes,
     * so the check happens only at build time.
     */
    @IntDef({
            INVALID,
            ANTFS,
            BIKE_POWER,
            ENVIRONMENT_SENSOR_LEGACY,
            MULTI_SPORT_SPEED_DISTANCE,
            CONTROL,
            FITNESS_EQUIPMENT,
            BLOOD_PRESSURE,
            GEOCACHE_NODE,
            LIGHT_ELECTRIC_VEHICLE,
            ACTIVITY_MONITOR,
            MUSCLE_OXYGEN,
            SHIFTING,
            BIKE_LIGHT_MAIN,
            BIKE_LIGHT_SHARED,
            EXD,
            BIKE_RADAR,
            WEIGHT_SCALE,
            HEART_RATE,
            BIKE_SPEED_CADENCE,
            BIKE_CADENCE,
            BIKE_SPEED,
            STRIDE_SPEED_DISTANCE,
            DROPPER_SEATPOST,
            SUSPENSION,
            ENV_SENSOR,
            RACQUET,
            CONTROL_HUB,
            CONTINUOUS_GLUCOSE_MONITOR,
            TYRE_PRESSURE,
            PRESSURE_SENSOR_ARRAY
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxFitAntPlusDeviceTypeEnum {
    }
}
