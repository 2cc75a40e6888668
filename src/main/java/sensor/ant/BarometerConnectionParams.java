/*
 * Connection parameters for a barometer sensor. The constructor passes a device type, the name
 * "BAROMETER" and a sampling period to InternalSensorParams, and the overrides return a fixed
 * capability list, a constant product type and a constant key. JSON writing and reading are left
 * to the superclass.
 */
package sensor.ant;

import lombok.SneakyThrows;

import java.util.Arrays;
import java.util.Collection;

import app.connection.DeviceType;
import app.feature.Telemetry.DataType;

import org.json.JSONException;
import org.json.JSONObject;

public class BarometerConnectionParams extends InternalSensorParams {

    /**
     * getFeatures returns this list as-is. ConnectionCapabilities maps INTERNAL_BAROMETER to an
     * empty set, so the pressure capability comes only from here.
     */
    private final static Collection<DataType> CAPABILITIES = Arrays.asList(
    		DataType.PressureCapability
    );

    //
    // Instance
    //

    public BarometerConnectionParams(int samplingPeriodMilliseconds) {
        super(DeviceType.BAROM, "BAROMETER", samplingPeriodMilliseconds);
    }

    @Override
    protected Collection<DataType> getFeatures() {
        return CAPABILITIES;
    }

    @Override
    public ProductType getPreferredType() {
        return ProductType.INTERNAL_BAROMETER;
    }

    @Override
    public String getKey() {
        // Every barometer instance returns this same key, so all of them share one CapabilityStore
        // preferences file.
        return "INTERNAL_BAROMETER";
    }

    @Override
    @SneakyThrows
    protected JSONObject toJson() {
        return super.toJson();
    }

    @Override
    public String toString() {
        return "BaromConnectionParams [" + super.toString() + "]";
    }

    //
    // Json parsing
    //

    protected BarometerConnectionParams(JSONObject json) throws JSONException {
        super(json);
    }
}
