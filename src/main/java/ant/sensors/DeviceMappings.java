/*
 * Static translations from ANT plugin values to the app's battery levels and numeric device codes.
 * toBatteryStatus collapses the plugin's battery statuses to three levels. toDeviceCode dispatches
 * on the sensor's brand to a per-brand table keyed by the device type code. Two ANT+ types use the
 * battery id to pick a component or pedal code. Unrecognised inputs are reported through
 * Logger.unexpected and yield 0, the same value returned for UNKNOWN sides and components, so
 * callers cannot tell the two apart from the result.
 */
package ant.sensors;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;

import app.feature.BatteryInfo;
import app.logging.Logger;
import ant.AntNetworkType;
import sensor.ant.AntSensorType;
import connector.pedal.PedalSide;
import connector.shimano.ComponentType;

/**
 * Maps ANT+ codes to our codes.
 */
class DeviceMappings {
    /***** BATTERY MAPPING *****/

    /**
     * Maps the BatteryStatus to a BatteryLevel
     *
     * @param batteryStatus the battery status
     * @return  the corresponding battery level
     */
    static BatteryInfo.BatteryLevel toBatteryStatus(BatteryStatus batteryStatus) {
        // OK, GOOD and NEW all collapse to GOOD. Any other value returns null, which callers must
        // treat as invalid. A null argument throws NullPointerException at the switch.
        switch (batteryStatus) {
            case CRITICAL:
                return BatteryInfo.BatteryLevel.CRITICAL;
            case LOW:
                return BatteryInfo.BatteryLevel.LOW;
            case OK:
            case GOOD:
            case NEW:
                return BatteryInfo.BatteryLevel.GOOD;
            default:
                return null;
        }
    }

    /***** DEVICE CODE MAPPINGS *****/

    /**
     * Maps a sensor type and id to a known ant device code.
     */
    static int toDeviceCode(AntSensorType type, int id) {
        final AntNetworkType brand = type.getBrand();
        final int code = type.getDeviceTypeCode();

        // Only Pioneer and Shimano ignore the id; ANT+ needs it for component and pedal types.
        switch (brand) {
            case ANT_PLUS:
                return toAntPlusCode(code, id);
            case PIONEER:
                return toPioneerCode(code);
            case SHIMANO:
                return toShimanoCode(code);
            default:
                Logger.unexpected(brand);
                return 0;
        }
    }

    /**
     * Pedal codes 12 and 13 lie outside the component codes 1 to 11, so a pedal and a component
     * never share a code.
     */
    static int toPedalCode(PedalSide pedalSide) {
        switch (pedalSide) {
            case RIGHT_PEDAL:
                return 12;
            case LEFT_PEDAL:
                return 13;
            case UNKNOWN:
                return 0;
            default:
                Logger.unexpected(pedalSide);
                return 0;
        }
    }

    private static int toComponentCode(ComponentType componentType) {
        switch (componentType) {
            case FRONT_DERAILLEUR:
                return 2;
            case REAR_DERAILLEUR:
                return 3;
            case LEFT_SHIFTER:
                return 4;
            case RIGHT_SHIFTER:
                return 5;
            case EXTENSION_SHIFTER_ONE:
                return 6;
            case LEFT_EXTENSION_SHIFTER_ONE:
                return 7;
            case RIGHT_EXTENSION_SHIFTER_ONE:
                return 8;
            case EXTENSION_SHIFTER_TWO:
                return 9;
            case LEFT_EXTENSION_SHIFTER_TWO:
                return 10;
            case RIGHT_EXTENSION_SHIFTER_TWO:
                return 11;
            case SYSTEM:
                return 1;
            case UNKNOWN:
                return 0;
            default:
                Logger.unexpected(componentType);
                return 0;
        }
    }

    /**
     * Only types 0x22 and 0x0B read the id. For example, type 0x22 whose id resolves to
     * REAR_DERAILLEUR gives 3, and type 0x0B whose id resolves to LEFT_PEDAL gives 13. An id that
     * fromCode does not recognise returns null and becomes 0.
     */
    private static int toAntPlusCode(int code, int id) {
        switch (code) {
            case 120:
            case 121:
            case 122:
            case 123:
            case 124:
                return 1;
            case 20:
                return 14;
            // These types map to fixed codes whatever the id.
            case 0x11:
                return 0;
            case 0xFF:
                return 0;
            case 0x1F:
                return 1;
            case 0x22:
                final ComponentType componentType = ComponentType.fromCode(id);
                return (componentType != null) ? toComponentCode(componentType) : 0;
            case 0x0B: {
                final PedalSide pedalSide = PedalSide.fromCode(id);
                return (pedalSide != null) ? toPedalCode(pedalSide) : 0;
            }
            case 0x28:
                return 1;
            case 0x30:
                return 1;
            default:
                Logger.unexpected(code);
                return 0;
        }
    }

    /**
     * Pioneer types 64 and 65 both give 1, and the id is ignored.
     */
    private static int toPioneerCode(int code) {
        switch (code) {
            case 64:
            case 65:
                return 1;
            case 0xFF:
                return 0;
            default:
                Logger.unexpected(code);
                return 0;
        }
    }

    /**
     * Shimano type 1 gives 1 and 0xFFFF gives 0; anything else is logged as unexpected.
     */
    private static int toShimanoCode(int code) {
        switch (code) {
            case 1:
                return 1;
            case 0xFFFF:
                return 0;
            default:
                Logger.unexpected(code);
                return 0;
        }
    }

}
