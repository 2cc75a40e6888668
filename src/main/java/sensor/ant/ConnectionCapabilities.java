/*
 * Turns a ProductType into the set of telemetry data types a device of that type offers.
 * buildCapabilities holds a fixed table of arrays, one per type. getCapabilities copies the
 * matching array into a set, removes capabilities whose feature flags are off, and caches the
 * result per type for later calls. The cache is filled lazily under the class lock. Feature flags
 * are read only on the first request for each type, so a flag changed later has no effect on types
 * already cached.
 */
package sensor.ant;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import app.device.FeatureSupport;
import app.feature.Telemetry;
import app.feature.Telemetry.DataType;
import app.logging.Logger;

/**
 * Maps ProductType to supported features.
 */
public class ConnectionCapabilities {

    //
	// Static
	//

    private final static Map<ProductType, Collection<DataType>> capabilitiesCache = new HashMap<>();

    /**
     * This is synchronized on the class, so two threads asking for the same uncached type cannot
     * both build and store a set. It returns the cached instance itself, so callers that modify
     * the collection change what every later call sees for that type.
     */
    public static synchronized Collection<DataType> getCapabilities(ProductType productType) {
        Collection<DataType> capabilities = capabilitiesCache.get(productType);

        if (capabilities == null) {
            // Copying into a HashSet removes duplicate entries and gives a mutable collection,
            // which the removals below need; Arrays.asList alone is fixed-size. A type with an
            // empty array yields an empty set, never null.
            capabilities = new HashSet<>(Arrays.asList(buildCapabilities(productType)));

            // The flag checks run only while the set is being built. For example, WAHOO_TICKR_X
            // lists 14 data types; with flags 1, 2 and 3 all disabled, ActivityControl,
            // ActivityDownload and RunCalibration are removed and 11 remain.
            if (!FeatureSupport.isFeatureEnabled(1)) {
                capabilities.remove(DataType.ActivityControl);
            }

            if (!FeatureSupport.isFeatureEnabled(2)) {
                capabilities.remove(DataType.ActivityDownload);
            }

            if (!FeatureSupport.isFeatureEnabled(3)) {
                capabilities.remove(DataType.RunCalibration);
            }

            // The filtered set is stored, so later calls skip both buildCapabilities and the flag
            // checks for this type.
            capabilitiesCache.put(productType, capabilities);
        }

        return capabilities;
    }

    /**
     * A new array is returned on every call, so nothing in the table is shared or changed by
     * getCapabilities. Every case returns directly, so control reaches the code after the switch
     * only when no case matches.
     */
    private static Telemetry.DataType[] buildCapabilities(ProductType productType) {
        // A null productType throws NullPointerException here, as Java does for a switch on a null
        // enum value, so no null entry is ever cached.
        switch (productType) {
            // Empty arrays are valid. The type is still cached, and getCapabilities returns an
            // empty set for it.
            case ANCS:
                return new DataType[] { };

            case ANGI:
                return new DataType[] { };

            // ManualZeroCalibration appears here and again under _2INPOWER, POWER2MAX_NG and
            // VIIIIVA_4IIII_PRECISION_PM.
            case GARMIN_VECTOR_3:
                return new DataType[] { DataType.BikePower, DataType.ManualZeroCalibration, DataType.Battery };

            case GENERIC_BIKE_CADENCE:
                return new DataType[] { };

            case GENERIC_BIKE_POWER:
                return new DataType[] { DataType.BikePower };

            case GENERIC_BIKE_SPEED:
                return new DataType[] { };

            case GENERIC_BIKE_SPEED_CADENCE:
                return new DataType[] { DataType.WheelRevs, DataType.CrankRevs };

            // This is one of the longest lists, and it includes Heartrate alongside the
            // FE-prefixed entries.
            case GENERIC_FITNESS_EQUIPMENT:
                return new DataType[] { DataType.FirmwareUpgrade, DataType.FirmwareVersion, DataType.Connection, DataType.FESensorInput, DataType.DeviceInfo, DataType.FEType, DataType.FEState, DataType.FEStateName, DataType.FEProgramName, DataType.FEMeasurement, DataType.Heartrate, DataType.FEUserDataControlPoint };

            case GENERIC_FOOTPOD:
                return new DataType[] { DataType.RunDistance, DataType.RunSpeed, DataType.RunStepRate, DataType.RunSteps, DataType.RunStride };

            case GENERIC_HEARTRATE:
                return new DataType[] { DataType.Heartrate };

            case INTERNAL_ACCELEROMETER:
                return new DataType[] { };

            // BarometerConnectionParams overrides getFeatures with its own list, so this empty
            // entry does not limit the barometer's capabilities.
            case INTERNAL_BAROMETER:
                return new DataType[] { };

            case INTERNAL_GPS:
                return new DataType[] { };

            case INTERNAL_PPG:
                return new DataType[] { };

            case INTERNAL_TEMPERATURE:
                return new DataType[] { };

            case WAHOO_BALANCE:
                return new DataType[] { };

            case WAHOO_BLUEHR:
                return new DataType[] { DataType.Heartrate, DataType.FirmwareVersion };

            case WAHOO_BLUESC:
                return new DataType[] { DataType.CrankRevs, DataType.WheelRevs };

            case WAHOO_DFU:
                return new DataType[] { };

            case WAHOO_ELEMNT:
                return new DataType[] { DataType.BoltAngi };

            case WAHOO_ELEMNT_BOLT:
                return new DataType[] { DataType.BoltAngi };

            case WAHOO_ELEMNT_BOLT2:
                return new DataType[] { DataType.BoltAngi };

            case WAHOO_ELEMNT_MINI:
                return new DataType[] { };

            case WAHOO_ELEMNT_RIVAL:
                return new DataType[] { };

            case WAHOO_ELEMNT_ROAM:
                return new DataType[] { DataType.BoltAngi };

            // The trainer entries differ in small ways. WAHOO_KICKR_CORE has this list without
            // BikePower, WAHOO_KICKR_SNAP adds SpinDownAdvanced, and WAHOO_KICKR_BIKE adds
            // KickrBike but drops KickrCfg.
            case WAHOO_KICKR:
                return new DataType[] { DataType.WheelRevs, DataType.BikePower, DataType.FirmwareUpgrade, DataType.FirmwareVersion,
                                        DataType.Kickr, DataType.SpinDown, DataType.DeviceInfo, DataType.BikeTorque, DataType.Connection,
                                        DataType.Battery, DataType.FirmwareDebug, DataType.CalibrationStatus, DataType.KickrCfg };

            case WAHOO_KICKR_BIKE:
                return new DataType[] { DataType.KickrBike, DataType.WheelRevs, DataType.BikePower, DataType.FirmwareUpgrade,
                                        DataType.FirmwareVersion, DataType.Kickr, DataType.SpinDown, DataType.DeviceInfo, DataType.BikeTorque,
                                        DataType.Connection, DataType.Battery, DataType.FirmwareDebug, DataType.CalibrationStatus };

            case WAHOO_KICKR_CLIMB:
                return new DataType[] { DataType.DeviceInfo, DataType.FirmwareUpgrade, DataType.FirmwareVersion };

            case WAHOO_KICKR_CORE:
                return new DataType[] { DataType.WheelRevs, DataType.FirmwareUpgrade, DataType.FirmwareVersion,
                                        DataType.Kickr, DataType.SpinDown, DataType.DeviceInfo, DataType.BikeTorque,
                                        DataType.Connection, DataType.Battery, DataType.FirmwareDebug, DataType.CalibrationStatus, DataType.KickrCfg };

            case WAHOO_KICKR_SNAP:
                return new DataType[] { DataType.WheelRevs, DataType.BikePower, DataType.FirmwareUpgrade, DataType.FirmwareVersion,
                                        DataType.Kickr, DataType.SpinDown, DataType.SpinDownAdvanced, DataType.DeviceInfo, DataType.BikeTorque,
                                        DataType.Connection, DataType.Battery, DataType.FirmwareDebug, DataType.CalibrationStatus, DataType.KickrCfg };

            case WAHOO_RFLKT:
                return new DataType[] { DataType.Rflkt, DataType.ConfirmConnection, DataType.FirmwareUpgrade, DataType.FirmwareVersion };

            // This is the WAHOO_RFLKT list plus PressureCapability and TemperatureCapability.
            case WAHOO_RFLKT_PLUS:
                return new DataType[] { DataType.Rflkt, DataType.ConfirmConnection, DataType.FirmwareUpgrade, DataType.FirmwareVersion,
                                        DataType.PressureCapability, DataType.TemperatureCapability };

            case WAHOO_RPM:
                return new DataType[] { DataType.CrankRevs, DataType.FirmwareUpgrade, DataType.FirmwareVersion };

            case WAHOO_TICKR:
                return new DataType[] { DataType.Heartrate, DataType.FirmwareUpgrade, DataType.FirmwareVersion };

            case WAHOO_TICKR_FIT:
                return new DataType[] { DataType.Heartrate, DataType.FirmwareUpgrade, DataType.FirmwareVersion };

            // RunCalibration here is removed by getCapabilities unless feature flag 3 is enabled.
            // That leaves 14 of these 15 entries when the flag is off.
            case WAHOO_TICKR_RUN:
                return new DataType[] { DataType.Heartrate, DataType.FirmwareUpgrade, DataType.FirmwareVersion, DataType.RunCalibration,
                                        DataType.RunDistance, DataType.RunMotion, DataType.RunSmoothness, DataType.RunSpeed, DataType.RunStepRate,
                                        DataType.RunStride, DataType.DeviceTap, DataType.Connection, DataType.Battery, DataType.FirmwareDebug,
                                        DataType.DeviceInfo };

            // Three entries here are conditional: ActivityDownload depends on flag 2,
            // ActivityControl on flag 1 and RunCalibration on flag 3.
            case WAHOO_TICKR_X:
                return new DataType[] { DataType.Heartrate, DataType.FirmwareUpgrade, DataType.FirmwareVersion, DataType.RunCalibration,
                                        DataType.RunDistance, DataType.RunMotion, DataType.RunSmoothness, DataType.RunSpeed, DataType.RunStepRate,
                                        DataType.RunStride, DataType.CrankRevs, DataType.ActivityDownload, DataType.ActivityControl, DataType.DeviceTap };

            case POLAR_RUN:
                return new DataType[] { DataType.Heartrate };
                
            case BEETS_BLU:
                return new DataType[] { DataType.Heartrate };

            case CATEYE_HR:
                return new DataType[] { DataType.Heartrate };

            case CATEYE_CSC:
                return new DataType[] { };

            case MI_COACH_HRM:
                return new DataType[] { DataType.Heartrate };

            case POWER_BEAM_PRO_BT:
                return new DataType[] { };

            case PEAR_HRM:
                return new DataType[] {};

            case VIIIIVA_4IIII_HRM:
                return new DataType[] { DataType.Heartrate };
                
            case SCOSCHE_SPEED_CADENCE:
                return new DataType[] { DataType.CrankRevs, DataType.WheelRevs };

            case SCOSCHE_HRM:
                return new DataType[] { DataType.Heartrate };

            case SLEEP_RATE_HR:
                return new DataType[] { DataType.Heartrate };

            case SMART_EASE_HR:
                return new DataType[] { DataType.Heartrate };

            case SPREE_FITNESS_MONITOR:
                return new DataType[] { };

            case STAGES_POWER:
                return new DataType[] { DataType.CrankRevs, DataType.BikePower, DataType.FirmwareUpgrade, DataType.FirmwareVersion };

            case CYCLEOPS_POWERCAL:
                return new DataType[] { };

            case CYCLEOPS_POWERTAP:
                return new DataType[] { };

            case KINETIC_IN_RIDE:
                return new DataType[] { DataType.CrankRevs, DataType.WheelRevs, DataType.BikePower, DataType.BikeTorque, DataType.SpinDown };

            case MIO_GLOBAL_ALPHA:
                return new DataType[] { };
                
            case MAGELLAN_BOISE:
                return new DataType[] { DataType.Rflkt, DataType.ConfirmConnection };

            case MAGELLAN_ECHO:
                return new DataType[] { DataType.Rflkt, DataType.ConfirmConnection };

            case CASIO_STB1000:
            	return new DataType[] { };
                
            case NORDIC_DFU_MODE:
                return new DataType[] { };

            case GENERIC_TYRE_PRESSURE:
                return new DataType[] { DataType.TyrePressure };

            case GENERIC_BIKE_RADAR:
                return new DataType[] { DataType.BikeRadar };

            case FITIF_PM:
                return new DataType[] { DataType.BikePower };

            case WAHOO_RPM_SPEED:
                return new DataType[] { DataType.WheelRevs, DataType.FirmwareUpgrade, DataType.FirmwareVersion };

            case WAHOO_POWER_PEDALS:
                return new DataType[] { DataType.DeviceInfo, DataType.FirmwareVersion, DataType.FirmwareUpgrade, DataType.BikePower };

            case GENERIC_LEV:
                return new DataType[] { DataType.Lev };

            case WAHOO_HEADWIND:
                return new DataType[] { DataType.DeviceInfo, DataType.FirmwareVersion, DataType.FirmwareUpgrade, DataType.Headwind };

            case ELITE_DIRETO:
                return new DataType[] { DataType.WheelRevs, DataType.CrankRevs };

            case TACX_NEO:
                return new DataType[] { DataType.WheelRevs, DataType.CrankRevs };

            case TACX_SATORI:
                return new DataType[] { DataType.Battery, DataType.BikePedalPowerBalance, DataType.BikePedalPowerContribution, DataType.BikePower, DataType.BikeTorque, DataType.Connection, DataType.CrankRevs, DataType.DeviceInfo, DataType.WheelRevs };

            // GENERIC_GEAR_SELECTION has no statements of its own and falls through, so it shares
            // SHIMANO_DI2's one-entry list.
            case GENERIC_GEAR_SELECTION:
            case SHIMANO_DI2:
                return new DataType[] { DataType.GearSelection };

            case PIONEER_PM:
                return new DataType[] { DataType.BikePower, DataType.PioneerPedalMonitor };

            case TIMEX_M054:
                return new DataType[] { DataType.Rflkt, DataType.ConfirmConnection };

            case GENERIC_MUSCLE_OXYGEN:
                return new DataType[] { DataType.HemoglobinConcentration, DataType.SaturatedHemoglobin };

            // This is the longest power-meter list. It is the only entry with BikeDeadSpotAngles
            // and BikeExtremeMagnitudes, and it also carries CrankLength and
            // ManualZeroCalibration.
            case _2INPOWER:
                return new DataType[] { DataType.CrankLength, DataType.BikePower, DataType.BikePedalPowerBalance, DataType.BikePedalPowerContribution, DataType.BikeDeadSpotAngles, DataType.BikeExtremeMagnitudes, DataType.CrankRevs, DataType.ManualZeroCalibration };

            // The left and right variants return identical lists. POWERTAP_P1S adds CrankLength to
            // the same two entries.
            case POWERTAP_P1_LEFT:
                return new DataType[] { DataType.BikePower, DataType.CrankRevs };

            case POWERTAP_P1_RIGHT:
                return new DataType[] { DataType.BikePower, DataType.CrankRevs };

            case POWERTAP_P1S:
                return new DataType[] { DataType.BikePower, DataType.CrankRevs, DataType.CrankLength };

            case POLAR_LOOK_KEO:
                return new DataType[] { DataType.BikePower, DataType.CrankRevs };

            case POWER2MAX_NG:
                return new DataType[] { DataType.BikePower, DataType.BikePedalPowerBalance, DataType.BikePedalSmoothness, DataType.BikeTorqueEffectiveness, DataType.CrankRevs, DataType.ManualZeroCalibration };

            case VIIIIVA_4IIII_PRECISION_PM:
                return new DataType[] { DataType.BikePower, DataType.BikeTorque, DataType.ManualZeroCalibration, DataType.CrankRevs };

            case ASSIOMA_PM_UNO:
                return new DataType[] { DataType.BikePower };

            case ASSIOMA_PM_LEFT:
                return new DataType[] { DataType.BikePower };

            case ASSIOMA_PM_RIGHT:
                // A ProductType constant added without a case here is not a compile error. It
                // falls through to the assertion below.
                return new DataType[] { DataType.BikePower };
        }

        // This runs only for a type with no case above. It logs the unmatched type, then falls
        // back to an empty array, so the caller still receives and caches an empty set instead of
        // failing.
        Logger.logAssert(productType);

        return new DataType[] { };
    }

}
