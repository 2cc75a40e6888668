/*
 * Holds the connection parameters for the internal accelerometer. It passes DeviceType.ACCEL, a
 * fixed name and the device number to InternalSensorParams, and reports only the Accelerometer
 * data type and the INTERNAL_ACCELEROMETER product type. getKey returns the same constant whatever
 * the device number. The JSON constructor and toJson defer entirely to the superclass.
 */
package sensor.ant;

import lombok.SneakyThrows;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

import app.connection.DeviceType;
import app.feature.Telemetry;

public class AccelConnectionParams extends InternalSensorParams {

    //<editor-fold defaultstate="collapsed" desc="Initialisation">
    public AccelConnectionParams(int deviceNumber) {
        super(DeviceType.ACCEL, "ACCELEROMETER", deviceNumber);
    }

    @Override
    protected Collection<Telemetry.DataType> getFeatures() {
        // DATA_PAGES comes from Arrays.asList and is shared by every instance, so callers cannot
        // add to or remove from the returned collection.
        return DATA_PAGES;
    }

    //</editor-fold>
    private final static Collection<Telemetry.DataType> DATA_PAGES = Arrays.asList(Telemetry.DataType.Accelerometer);

    @Override
    public ProductType getPreferredType() {
        return ProductType.INTERNAL_ACCELEROMETER;
    }

    @Override
    @SneakyThrows
    protected JSONObject toJson() {
        return super.toJson();
    }

    @Override
    public String toString() {
        return "AccelConnectionParams [" + super.toString() + "]";
    }

    //<editor-fold defaultstate="collapsed" desc="Constants">
    @Override
    public String getKey() {
        return "INTERNAL_ACCELEROMETER";
    }
    //</editor-fold>

    protected AccelConnectionParams(JSONObject json) throws JSONException {
        super(json);
    }
}
