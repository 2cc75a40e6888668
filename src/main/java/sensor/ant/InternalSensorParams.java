/*
 * Base for INTERNAL-transport sensors, adding a sample period that is stored in JSON alongside the
 * base fields.
 */
package sensor.ant;

import org.json.JSONException;
import org.json.JSONObject;

import app.connection.DeviceType;
import app.connection.TransportType;

/**
 * ConnectionParams for internal, i.e. non-Ant, "sensor" data,
 * e.g. temperature, barometer, etc., read at a sample period.
 */
public abstract class InternalSensorParams extends ConnectionParams {

	private int samplePeriod;


    /**
     * "samplePeriod" is required; getInt throws JSONException when it is absent or not numeric.
     */
    protected InternalSensorParams(JSONObject json) throws JSONException {
		super(json);
		samplePeriod = json.getInt("samplePeriod");
	}

	@Override
	protected JSONObject toJson() throws JSONException {
		JSONObject json = super.toJson();
		json.put("samplePeriod", samplePeriod);
		return json;
	}


	public int getSamplePeriod() { return samplePeriod; }

	@Override
	public String toString() {
		return super.toString() + " samplePeriod=" + samplePeriod;
	}



	/**
	 * Always sets the transport type to INTERNAL, which is the branch fromJson uses to choose a
	 * subclass by sensor type.
	 */
	InternalSensorParams(DeviceType sensorType, String name, int samplePeriod) {
		super(TransportType.INTERNAL, sensorType, name);
		this.samplePeriod = samplePeriod;
	}

}
