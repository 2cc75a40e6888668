/*
 * Chooses the AntDevice subclass for an ANT connection config. Active configs always become a
 * CruxDevice whatever their type; otherwise the sensor type selects the class.
 */
package ant.sensors;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;

import com.ralrevio.crux.track.CruxTrackCfg;

import app.logging.Logger;
import devices.DeviceBase.DeviceListener;
import sensor.ant.AntConnectionParams;
import sensor.ant.AntSensorType;

public class DeviceFactory {

    @SuppressLint("SdCardPath")
    public static AntDevice create(Context context,
                                   AntConnectionParams antConfig,
                                   @NonNull CruxTrackCfg cfg,
                                   int sensorIdx,
                                   DeviceListener listener
    ) {

        AntSensorType sensorType = antConfig.getSensorType2();
        // ANT+ configs are pre-discovered; only CruxDevice and ShimanoDi2Device receive this flag.
        boolean preDiscover = antConfig.isAntPlus();
        // This check comes before the type switch, so an active config of, for example, the stride
        // type still yields a CruxDevice.
        if (antConfig.isActive()) {
            return new CruxDevice(context, antConfig, cfg, sensorIdx, antConfig.getKey(), preDiscover, listener);
        }
        String deviceId;
        switch (sensorType) {

            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
            case ANTPLUS_BIKE_SPEED:
            case ANTPLUS_BIKE_CADENCE:
            case ANTPLUS_HEART_RATE:
            case ANTPLUS_BIKE_POWER:
            case ANT_PIONEER_PM_L:
            case ANT_PIONEER_PM_R:
            case ANTPLUS_BIKE_RADAR:
            case ANTPLUS_LEV:
            case ANTPLUS_SHIFTING:
                // All these types are decoded through CruxDevice, with the config key as the
                // device id.
                deviceId = antConfig.getKey();
                return new CruxDevice(context, antConfig, cfg, sensorIdx, deviceId, preDiscover, listener);

            case ANTPLUS_STRIDE:
                return new StrideSdmDevice(context, antConfig, listener);

            case SHIMANO_DI2:
                return new ShimanoDi2Device(context, antConfig, listener, preDiscover);

            case ANTPLUS_TYRE_PRESSURE:
                return new TyrePressureDevice(context, antConfig, listener);

            case ANTPLUS_FITNESS_EQUIPMENT:
                return new FecDevice(context, antConfig, listener);

			case ANTPLUS_MUSCLE_OXYGEN:
				return new MoxyDevice(context, antConfig, listener);

			// Unlisted types are reported through logAssert but still get a CruxDevice, with
			// preDiscover set to true instead of the ANT+ flag.
			default:
                Logger.logAssert(sensorType);
                deviceId = antConfig.getKey();
                return new CruxDevice(context, antConfig, cfg, sensorIdx, deviceId,  true, listener);
        }
    }
}
