/*
 * Describes one ANT-family sensor connection on top of ConnectionParams, identified by its
 * AntSensorType, device number and transmission type. The data pages, preferred product type,
 * brand and ANT device type code all come from the sensor type. An instance is built either from
 * those three values or from JSON. toJson writes exactly the three keys that the JSON constructor
 * reads back, so the two must change together. equals and hashCode extend the superclass's with
 * sensor type and device number, and isActive adds a per-type rule after the superclass check.
 */
package sensor.ant;

import android.annotation.SuppressLint;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

import ant.AntNetworkType;
import app.feature.Telemetry;
import app.logging.Logger;
import util.files.FileHelper;

public class AntConnectionParams extends ConnectionParams {

    //<editor-fold defaultstate="collapsed" desc="Initialisation">

    public AntConnectionParams(AntSensorType sensorType, int deviceNum, int transmissionType) {
        // The superclass receives the transport derived from the type's brand, its DeviceType and
        // a short key; for ANTPLUS_HEART_RATE with device 5 that key is "HRM:5".
        super(sensorType.getProfile(), sensorType.getSensorKind(), buildKey(sensorType, deviceNum));
        this.sensorType2 = sensorType;
        this.deviceNumber = deviceNum;
        this.transmissionType = transmissionType;
    }

    public static String buildKey(AntSensorType type, int deviceNum) {
        return type.getShortName() + ":" + deviceNum;
    }
    //</editor-fold>

    @Override
    protected Collection<Telemetry.DataType> getFeatures() {
        return this.sensorType2.getDataPageTypes();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Equality adds sensor type and device number to what the superclass compares;
        // transmissionType is not compared, so two params that differ only in it are equal.
        if (!super.equals(obj)) return false;
        if (getClass() != obj.getClass()) return false;
        final AntConnectionParams other = (AntConnectionParams) obj;
        if (this.sensorType2 != other.sensorType2) return false;
        if (this.deviceNumber != other.deviceNumber) return false;
        return true;
    }

    @Override
    public String getKey() {
        // This does not reuse buildKey: for ANTPLUS_HEART_RATE device 5 it yields the network
        // type's code followed by "-ANTPLUS_HEART_RATE_SENSOR-5", not "HRM:5".
        return this.getNetworkType().getCode() + "-" + this.sensorType2.getKey() + "-" + this.getDeviceNumber();
    }

    @Override
    public int hashCode() {
        // Mixes in the same two fields that equals compares, so equal objects keep equal hashes.
        int hash = super.hashCode();
        hash = 31 * hash + this.sensorType2.hashCode();
        hash = 31 * hash + this.deviceNumber;
        return hash;
    }

    @Override
    public ProductType getPreferredType() {
        return this.sensorType2.getDeviceKind();
    }

    @Override
    @SuppressLint("SdCardPath")
    public boolean isActive() {
        // The superclass can activate any sensor; only when it does not does the sensor type
        // decide.
        if (super.isActive()) {
            return true;
        }

        switch (this.sensorType2) {
            case ANTPLUS_BIKE_CADENCE:
            case ANTPLUS_BIKE_POWER:
            case ANTPLUS_BIKE_SPEED:
            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
            case ANTPLUS_HEART_RATE:
            case ANTPLUS_SHIFTING:
            case ANTPLUS_BIKE_RADAR:
            case ANTPLUS_LEV:
            case ANT_PIONEER_PM_L:
            case ANT_PIONEER_PM_R:
                return true;

            // These five types depend on a flag file named after the type's short name, for
            // example a path ending in "_FOOT" for ANTPLUS_STRIDE.
            case ANTPLUS_STRIDE:
            case ANTPLUS_FITNESS_EQUIPMENT:
            case ANTPLUS_MUSCLE_OXYGEN:
            case ANTPLUS_TYRE_PRESSURE:
            case SHIMANO_DI2:
                // enabled only if a flag file for this sensor type exists
                return FileHelper.isFile2("/sdcard/cfg_ANTConnectionParams_Crux_" + this.sensorType2.getShortName());

            default:
                return false;
        }
    }

    protected AntConnectionParams(JSONObject json) throws JSONException {
        super(json);
        try {
            // get sensor type key
            final String deviceKey = json.getString("antSensorTypeSerialized");
            final AntSensorType deviceFound = AntSensorType.fromKey(deviceKey);
            if (deviceFound != null) {
                this.sensorType2 = deviceFound;
            } else {
                throw new JSONException("Invalid antSensorTypeKey " + deviceKey);
            }

            // get device number
            deviceNumber = json.getInt("deviceNumber");

            // get transmission type, defaults to 0 when absent
            int transTypeTmp = 0;
            // A missing or unreadable transmissionType is swallowed here so the value stays 0; the
            // temporary lets the final field be assigned exactly once.
            try {
                transTypeTmp = json.getInt("transmissionType");
            } catch (JSONException err) {
            }
            transmissionType = transTypeTmp;
        } catch (JSONException err) {
            // Rethrows the original JSONException unwrapped; writing throw lets the compiler see
            // that the constructor ends here, with no final field left unassigned.
            throw sneakyThrow(err);
        }
    }

    @Override
    protected JSONObject toJson() {
        try {
            final JSONObject json = super.toJson();
            // The same three keys the JSON constructor reads; the type goes in as its getKey
            // string.
            json.put("antSensorTypeSerialized", this.sensorType2.getKey());
            json.put("deviceNumber", this.deviceNumber);
            json.put("transmissionType", this.transmissionType);
            return json;
        } catch (JSONException err) {
            throw sneakyThrow(err);
        }
    }

    public AntNetworkType getSensorBrand() {
        return this.getSensorType2().getBrand();
    }

    public AntSensorType getSensorType2() {
        return this.sensorType2;
    }

    @Override
    public String toString() {
        return "ANTConnectionParams [" + this.sensorType2.getShortName() + ":" + this.deviceNumber + ":" + this.transmissionType + "]";
    }

    public int getDeviceNumber() {
        return this.deviceNumber;
    }

    public int getAntDeviceType() {
        return this.sensorType2.getDeviceTypeCode();
    }

    public int getTransmissionType() {
        return this.transmissionType;
    }

    public boolean isAntPlus() {
        // Returns true for exactly the twelve types whose getBrand is ANT_PLUS; no current
        // constant reaches the default branch, which logs an assertion.
        switch (this.sensorType2) {
            case SHIMANO_DI2:
                return false;

            case ANTPLUS_FITNESS_EQUIPMENT:
            case ANTPLUS_STRIDE:
            case ANTPLUS_BIKE_CADENCE:
            case ANTPLUS_BIKE_POWER:
            case ANTPLUS_BIKE_SPEED:
            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
            case ANTPLUS_HEART_RATE:
            case ANTPLUS_MUSCLE_OXYGEN:
            case ANTPLUS_SHIFTING:
            case ANTPLUS_TYRE_PRESSURE:
            case ANTPLUS_BIKE_RADAR:
            case ANTPLUS_LEV:
                return true;

            case ANT_PIONEER_PM_R:
            case ANT_PIONEER_PM_L:
                return false;

            default:
                Logger.logAssert(this.sensorType2);
                return false;
        }
    }

    /**
     * Rethrows the given exception without wrapping it, even if it is checked.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the checked exception itself is thrown; T is inferred as
        // unchecked at call sites, and the RuntimeException return type exists only so that
        // callers can write throw.
        throw (T) thrown;
    }

    private final AntSensorType sensorType2;

    private final int deviceNumber;

    private final int transmissionType;
}
