/*
 * Enumerates the ANT, ANT+ and Shimano Di2 sensor types. Switch statements map each type to its
 * network brand, device type code, data pages, storage key, product kind, device kind and short
 * name. The static from*Code methods invert getDeviceTypeCode per network, and fromKey inverts
 * getKey, the form AntConnectionParams writes to JSON. Every switch whose default logs an
 * assertion lists all fifteen constants, so no current constant reaches those defaults. A new type
 * has to be added to each switch, with a key and a code distinct from the others.
 */
package sensor.ant;

import java.util.EnumSet;
import java.util.Set;

import ant.AntNetworkType;
import app.connection.DeviceType;
import app.connection.TransportType;
import app.feature.Telemetry;
import app.logging.Logger;

/**
 * <p>Defines the sensor types that use the ANT, ANT+ or Shimano Di2
 * protocol. Each type has a function to transform it to a key and
 * vice versa.</p>
 *
 */
public enum AntSensorType {

    /**
     * ANT+ device representing a bike cadence sensor.
     */
    ANTPLUS_BIKE_CADENCE,
    /**
     * ANT+ device representing a bike power meter.
     */
    ANTPLUS_BIKE_POWER,
    /**
     * ANT+ device representing a speed sensor for bikes.
     */
    ANTPLUS_BIKE_SPEED,
    /**
     * ANT+ device representing a device that combines the cadence sensor
     * and the speed sensor in one package.
     */
    ANTPLUS_COMBINED_BIKE_SPEED_CADENCE,
    /**
     * ANT+ device representing a heartrate sensor.
     */
    ANTPLUS_HEART_RATE,
    /**
     * ANT+ device representing a shoe stride sensor.
     */
    ANTPLUS_STRIDE,
    /**
     * ANT+ device representing a fitness equipment.
     */
    ANTPLUS_FITNESS_EQUIPMENT,
    /**
     * ANT+ device representing a muscle oxygen sensor.
     */
    ANTPLUS_MUSCLE_OXYGEN,
    /**
     * ANT+ device representing a shifting sensor.
     */
    ANTPLUS_SHIFTING,
    /**
     * ANT+ device representing a tyre pressure sensor.
     */
    ANTPLUS_TYRE_PRESSURE,
    /**
     * ANT device representing a Shimano Di2 shifting sensor.
     */
    SHIMANO_DI2,
    /**
     * ANT device representing the left pedal of a Pioneer pedal monitor (PM).
     */
    ANT_PIONEER_PM_L,
    /**
     * ANT device representing the right pedal of a Pioneer pedal monitor (PM).
     */
    ANT_PIONEER_PM_R,
    /**
     * ANT+ device representing bike radar.
     */
    ANTPLUS_BIKE_RADAR,
    /**
     * ANT+ device representing a LEV sensor.
     */
    ANTPLUS_LEV;

    //<editor-fold defaultstate="collapsed" desc="Conversion">
    /**
     * Contains all values of this enum, cached from `values()`.
     */
    public static final AntSensorType[] ALL_TYPES = values();

    /**
     * Returns the type matching the given ANT+ device type code, or null if there is none.
     */
    public static AntSensorType fromAntPlusCode(
            final int remoteCode) {

        // Each case is the decimal form of the matching getDeviceTypeCode hex value, so 122 (0x7a)
        // gives ANTPLUS_BIKE_CADENCE and 11 (0x0b) gives ANTPLUS_BIKE_POWER; any other code, the
        // Pioneer and Shimano codes included, is logged and returns null, so callers must handle
        // null.
        switch (remoteCode)
        {
            case 17:
                return ANTPLUS_FITNESS_EQUIPMENT;

            case 20:
                return ANTPLUS_LEV;

            case 31:
                return ANTPLUS_MUSCLE_OXYGEN;

            case 34:
                return ANTPLUS_SHIFTING;

            case 40:
                return ANTPLUS_BIKE_RADAR;

            case 48:
                return ANTPLUS_TYRE_PRESSURE;

            case 11:
                return ANTPLUS_BIKE_POWER;

            case 120:
                return ANTPLUS_HEART_RATE;

            case 122:
                return ANTPLUS_BIKE_CADENCE;

            case 123:
                return ANTPLUS_BIKE_SPEED;

            case 121:
                return ANTPLUS_COMBINED_BIKE_SPEED_CADENCE;

            case 124:
                return ANTPLUS_STRIDE;

            default: {
                Logger.warn("ANTSensorType", "fromANTDeviceTypeAntPlus unexpected", remoteCode);
                return null;
            }
        }
    }

    public static AntSensorType fromPioneerCode(final int remoteCode) {
        switch (remoteCode) {
            // 255 is logged as unknown and every other unmatched code as invalid, but both return
            // null; only 64 and 65 map to a pedal, matching 0x40 and 0x41.
            case 255: {
                Logger.warn("ANTSensorType", "fromANTDeviceTypeAntPioneer unknown", remoteCode);
                return null;
            }
            case 64:
                return ANT_PIONEER_PM_R;
            case 65:
                return ANT_PIONEER_PM_L;

            default: {
                Logger.warn("ANTSensorType", "fromANTDeviceTypeAntPioneer invalid", remoteCode);
                return null;
            }
        }
    }

    public static AntSensorType fromShimanoCode(final int remoteCode) {
        switch (remoteCode) {
            // As with Pioneer, 65535 and the other unmatched codes differ only in their log text;
            // only 1 maps to SHIMANO_DI2.
            case 65535: {
                Logger.warn("ANTSensorType", "fromANTDeviceTypeShim unknown", remoteCode);
                return null;
            }
            case 1:
                return SHIMANO_DI2;

            default: {
                Logger.warn("ANTSensorType", "fromANTDeviceTypeShim invalid", remoteCode);
                return null;
            }
        }
    }

    public static AntSensorType fromCode(
            final AntNetworkType type,
            final int remoteCode) {

        // The network has to be known because each network matches numbers differently:
        // fromCode(PIONEER, 65) gives ANT_PIONEER_PM_L, while fromCode(ANT_PLUS, 65) gives null.
        // For every constant t, fromCode(t.getBrand(), t.getDeviceTypeCode()) returns t.
        switch (type) {
            case ANT_PLUS:
                return fromAntPlusCode(remoteCode);
            case PIONEER:
                return fromPioneerCode(remoteCode);
            case SHIMANO:
                return fromShimanoCode(remoteCode);
            default: {
                // An AntNetworkType other than the three handled is logged and yields null.
                Logger.logAssert(type);
                return null;
            }
        }
    }

    /**
     * Finds the type matching a given key. It returns null if no such type can be found.
     */
    public static AntSensorType fromKey(final String aKey) {
        // A linear scan over the cached array, with the argument passed to equals, so a null key
        // matches nothing and returns null.
        for (AntSensorType next : ALL_TYPES) {
            if (next.getKey().equals(aKey)) {
                return next;
            }
        }
        // An unknown key gives null rather than an exception; the JSON constructor of
        // AntConnectionParams turns that null into a JSONException.
        return null;
    }

    public AntNetworkType getBrand() {
        // Puts the twelve ANTPLUS_ constants under ANT_PLUS, Di2 under SHIMANO and both pedals
        // under PIONEER; getProfile and AntConnectionParams.getSensorBrand both derive from this.
        switch (this) {
            case ANTPLUS_BIKE_CADENCE:
            case ANTPLUS_BIKE_POWER:
            case ANTPLUS_BIKE_SPEED:
            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
            case ANTPLUS_HEART_RATE:
            case ANTPLUS_STRIDE:
            case ANTPLUS_FITNESS_EQUIPMENT:
            case ANTPLUS_MUSCLE_OXYGEN:
            case ANTPLUS_SHIFTING:
            case ANTPLUS_TYRE_PRESSURE:
            case ANTPLUS_BIKE_RADAR:
            case ANTPLUS_LEV:
                return AntNetworkType.ANT_PLUS;

            case SHIMANO_DI2:
                return AntNetworkType.SHIMANO;

            case ANT_PIONEER_PM_L:
            case ANT_PIONEER_PM_R:
                return AntNetworkType.PIONEER;

            default: {
                Logger.logAssert(this);
                // A fallback after the assertion, so callers always get a non-null brand.
                return AntNetworkType.ANT_PLUS;
            }
        }
    }

    public int getDeviceTypeCode() {
        // The left pedal is 0x41 and the right 0x40, the reverse of their declaration order; each
        // value must stay equal to the code its network's from*Code method maps back to this
        // constant.
        switch (this) {
            case ANT_PIONEER_PM_L:
                return 0x41;
            case ANT_PIONEER_PM_R:
                return 0x40;
            case ANTPLUS_BIKE_CADENCE:
                return 0x7a;
            case ANTPLUS_BIKE_POWER:
                return 0x0b;
            case ANTPLUS_BIKE_SPEED:
                return 0x7b;
            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
                return 0x79;
            case ANTPLUS_HEART_RATE:
                return 0x78;
            case ANTPLUS_STRIDE:
                return 0x7c;
            case ANTPLUS_FITNESS_EQUIPMENT:
                return 0x11;
            case ANTPLUS_MUSCLE_OXYGEN:
                return 0x1F;
            case ANTPLUS_SHIFTING:
                return 0x22;
            case ANTPLUS_TYRE_PRESSURE:
                return 0x30;
            case ANTPLUS_BIKE_RADAR:
                return 0x28;
            case ANTPLUS_LEV:
                return 0x14;
            case SHIMANO_DI2:
                return 0x01;
            default: {
                Logger.logAssert(this);
                // Zero after the assertion, which fromAntPlusCode maps to null.
                return 0;
            }
        }
    }

    /**
     * Returns the data pages supported by this sensor type.
     */
    public Set<Telemetry.DataType> getDataPageTypes() {
        // A fresh EnumSet is built on each call, so callers may change the result without
        // affecting anyone else; DeviceInfo is always added first.
        final Set<Telemetry.DataType> self = EnumSet.noneOf(Telemetry.DataType.class);
        self.add(Telemetry.DataType.DeviceInfo);
        // ANTPLUS_FITNESS_EQUIPMENT has no case here and reaches the silent default, so its set
        // holds only DeviceInfo.
        switch (this) {
            case SHIMANO_DI2:
                self.add(Telemetry.DataType.Battery);
                self.add(Telemetry.DataType.GearSelection);
                break;
            case ANTPLUS_BIKE_CADENCE:
                self.add(Telemetry.DataType.CrankRevs);
                break;
            case ANTPLUS_BIKE_POWER:
                self.add(Telemetry.DataType.BikePower);
                break;
            case ANTPLUS_BIKE_SPEED:
                self.add(Telemetry.DataType.WheelRevs);
                break;
            // The combined sensor gets both the cadence and the speed pages, so supportsDataPage
            // is true for either.
            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
                self.add(Telemetry.DataType.CrankRevs);
                self.add(Telemetry.DataType.WheelRevs);
                break;
            case ANTPLUS_HEART_RATE:
                self.add(Telemetry.DataType.Heartrate);
                break;
            case ANTPLUS_MUSCLE_OXYGEN:
                self.add(Telemetry.DataType.SaturatedHemoglobin);
                self.add(Telemetry.DataType.HemoglobinConcentration);
                self.add(Telemetry.DataType.SessionStateControlPoint);
                break;
            case ANTPLUS_STRIDE:
                self.add(Telemetry.DataType.RunSteps);
                break;
            // The same two pages as SHIMANO_DI2, matching the GEAR_SELECTION device kind the two
            // share in getSensorKind.
            case ANTPLUS_SHIFTING:
                self.add(Telemetry.DataType.Battery);
                self.add(Telemetry.DataType.GearSelection);
                break;
            case ANTPLUS_BIKE_RADAR:
                self.add(Telemetry.DataType.BikeRadar);
                break;
            case ANTPLUS_TYRE_PRESSURE:
                self.add(Telemetry.DataType.TyrePressure);
                break;
            case ANTPLUS_LEV:
                self.add(Telemetry.DataType.Lev);
                break;
            case ANT_PIONEER_PM_L:
            case ANT_PIONEER_PM_R:
                self.add(Telemetry.DataType.PioneerPedalMonitor);
                break;
            default:
                break;
        }
        return self;
    }
    //</editor-fold>

    public String getKey() {
        // These strings are what AntConnectionParams stores under antSensorTypeSerialized and what
        // fromKey matches, so renaming one leaves already saved JSON unresolvable. Several differ
        // from the enum name (ANTPLUS_STRIDE is stored as ANTPLUS_STRIDE_SPEED_DISTANCE_MONITOR),
        // so Enum.valueOf cannot stand in for fromKey.
        switch (this) {
            case ANTPLUS_BIKE_CADENCE:
                return "ANTPLUS_BIKE_CADENCE_SENSOR";
            case ANTPLUS_BIKE_POWER:
                return "ANTPLUS_BIKE_POWER_SENSOR";
            case ANTPLUS_BIKE_SPEED:
                return "ANTPLUS_BIKE_SPEED_SENSOR";
            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
                return "ANTPLUS_COMBINED_BIKE_SPEED_CADENCE_SENSOR";
            case ANTPLUS_HEART_RATE:
                return "ANTPLUS_HEART_RATE_SENSOR";
            case ANTPLUS_MUSCLE_OXYGEN:
                return "ANTPLUS_MUSCLE_OXYGEN_SENSOR";
            case ANTPLUS_STRIDE:
                return "ANTPLUS_STRIDE_SPEED_DISTANCE_MONITOR";
            case ANTPLUS_FITNESS_EQUIPMENT:
                return "ANTPLUS_FITNESS_EQUIPMENT";
            case ANTPLUS_SHIFTING:
                return "ANTPLUS_SHIFTING_SENSOR";
            case ANTPLUS_TYRE_PRESSURE:
                return "ANTPLUS_TYRE_PRESSURE";
            case ANTPLUS_BIKE_RADAR:
                return "ANTPLUS_BIKE_RADAR";
            case ANTPLUS_LEV:
                return "ANTPLUS_LEV";
            case SHIMANO_DI2:
                return "SHIMANO_DI2_SENSOR";
            case ANT_PIONEER_PM_L:
                return "ANT_PIONEER_PM_L";
            case ANT_PIONEER_PM_R:
                return "ANT_PIONEER_PM_R";
            default: {
                Logger.logAssert(this);
                return "";
            }
        }
    }

    public TransportType getProfile() {
        // Goes through getBrand, so types of one brand always share a transport.
        return getBrand().toTransport();
    }

    public ProductType getDeviceKind() {
        // The left and right pedals collapse to one PIONEER_PM; the default falls back to
        // GENERIC_HEARTRATE after logging.
        switch (this) {
            case ANTPLUS_BIKE_CADENCE:
                return ProductType.GENERIC_BIKE_CADENCE;
            case ANTPLUS_BIKE_POWER:
                return ProductType.GENERIC_BIKE_POWER;
            case ANTPLUS_BIKE_SPEED:
                return ProductType.GENERIC_BIKE_SPEED;
            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
                return ProductType.GENERIC_BIKE_SPEED_CADENCE;
            case ANTPLUS_HEART_RATE:
                return ProductType.GENERIC_HEARTRATE;
            case ANTPLUS_STRIDE:
                return ProductType.GENERIC_FOOTPOD;
            case ANTPLUS_FITNESS_EQUIPMENT:
                return ProductType.GENERIC_FITNESS_EQUIPMENT;
            case ANTPLUS_MUSCLE_OXYGEN:
                return ProductType.GENERIC_MUSCLE_OXYGEN;
            case ANTPLUS_TYRE_PRESSURE:
                return ProductType.GENERIC_TYRE_PRESSURE;
            case ANTPLUS_BIKE_RADAR:
                return ProductType.GENERIC_BIKE_RADAR;
            case ANTPLUS_LEV:
                return ProductType.GENERIC_LEV;
            case ANTPLUS_SHIFTING:
                return ProductType.GENERIC_GEAR_SELECTION;
            case SHIMANO_DI2:
                return ProductType.SHIMANO_DI2;
            case ANT_PIONEER_PM_L:
            case ANT_PIONEER_PM_R:
                return ProductType.PIONEER_PM;
            default: {
                Logger.logAssert(this);
                return ProductType.GENERIC_HEARTRATE;
            }
        }
    }

    public DeviceType getSensorKind() {
        // Several types share a kind: ANTPLUS_SHIFTING and SHIMANO_DI2 both give GEAR_SELECTION,
        // and both Pioneer pedals give BIKE_POWER, like ANTPLUS_BIKE_POWER.
        switch (this) {
            case ANTPLUS_BIKE_CADENCE:
                return DeviceType.BIKE_CADENCE;
            case ANTPLUS_BIKE_POWER:
                return DeviceType.BIKE_POWER;
            case ANTPLUS_BIKE_SPEED:
                return DeviceType.BIKE_SPEED;
            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
                return DeviceType.BIKE_SPEED_CADENCE;
            case ANTPLUS_HEART_RATE:
                return DeviceType.HEARTRATE;
            case ANTPLUS_MUSCLE_OXYGEN:
                return DeviceType.MUSCLE_OXYGEN;
            case ANTPLUS_STRIDE:
                return DeviceType.FOOTPOD;
            case ANTPLUS_SHIFTING:
            case SHIMANO_DI2:
                return DeviceType.GEAR_SELECTION;
            case ANTPLUS_FITNESS_EQUIPMENT:
                return DeviceType.FITNESS_EQUIP;
            case ANTPLUS_TYRE_PRESSURE:
                return DeviceType.TYRE_PRESSURE;
            case ANTPLUS_BIKE_RADAR:
                return DeviceType.BIKE_RADAR;
            case ANTPLUS_LEV:
                return DeviceType.LEV;
            case ANT_PIONEER_PM_L:
            case ANT_PIONEER_PM_R:
                return DeviceType.BIKE_POWER;
            default: {
                Logger.logAssert(this);
                return DeviceType.HEARTRATE;
            }
        }
    }

    /**
     * Defines the short name of the sensor type.
     */
    public String getShortName() {
        // AntConnectionParams uses this in buildKey, in toString and in the flag-file name in
        // isActive, so changing a name alters those keys and paths; ANTPLUS_HEART_RATE gives
        // "HRM", so buildKey for device 5 is "HRM:5".
        switch (this) {
            case ANTPLUS_SHIFTING:
                return "SHIFT";

            case ANTPLUS_BIKE_POWER:
                return "PM";

            case ANTPLUS_BIKE_CADENCE:
                return "CAD";

            case ANTPLUS_BIKE_SPEED:
                return "SPD";

            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
                return "SPD_CAD";

            case ANTPLUS_HEART_RATE:
                return "HRM";

            case ANTPLUS_STRIDE:
                return "FOOT";

            case ANTPLUS_MUSCLE_OXYGEN:
                return "MOXY";

            case ANTPLUS_FITNESS_EQUIPMENT:
                return "FE";

            case SHIMANO_DI2:
                return "DI2";

            case ANTPLUS_TYRE_PRESSURE:
                return "TYRE";

            case ANTPLUS_BIKE_RADAR:
                return "RADAR";

            case ANTPLUS_LEV:
                return "LEV";

            case ANT_PIONEER_PM_L:
                return "PIONEER-L";

            case ANT_PIONEER_PM_R:
                return "PIONEER-R";

            default: {
                Logger.logAssert(this);
                return "ERR";
            }
        }
    }

    public boolean supportsDataPage(Telemetry.DataType mainPage) {
        // Rebuilds the page set on every call; ANTPLUS_HEART_RATE supports DeviceInfo and
        // Heartrate, while ANTPLUS_FITNESS_EQUIPMENT supports only DeviceInfo.
        return this.getDataPageTypes().contains(mainPage);
    }
}
