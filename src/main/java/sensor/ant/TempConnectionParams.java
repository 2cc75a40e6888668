/*
 * Describes the device's internal temperature sensor as a connection, told apart by an integer
 * sensor type and passing a sample period to the parent. It reports a single temperature
 * capability, keys itself by the sensor type, and round-trips that type through JSON alongside the
 * inherited fields.
 */
package sensor.ant;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

import app.connection.DeviceType;
import app.feature.Telemetry;
import lombok.SneakyThrows;

//***********************
//! internal temperature sensor parameters
//***********************
public class TempConnectionParams extends InternalSensorParams
{
	//-------------------------------------------------------------------------
	
	private final int tempSensorType;
	
	//-------------------------------------------------------------------------
	
	public TempConnectionParams(int tempSensorType, int samplePeriod)
	{
		super(DeviceType.TEMP, "TEMPERATURE SENSOR", samplePeriod);
		this.tempSensorType = tempSensorType;
	}
	
	//-------------------------------------------------------------------------
	
	private static final Collection<Telemetry.DataType> CAPABILITIES = Arrays.asList(Telemetry.DataType.TemperatureCapability);
	
	@Override
	protected Collection<Telemetry.DataType> getFeatures()
	{
		// One list shared by all instances; Arrays.asList gives a fixed-size list, so entries
		// cannot be added or removed.
		return CAPABILITIES;
	}
	
	//-------------------------------------------------------------------------
	
	@Override
	public String getKey()
	{
		// Sensor type 3 gives INTERNAL_TEMPERATURE_3, so instances with different types get
		// distinct keys; the sample period plays no part in the key.
		return "INTERNAL_TEMPERATURE_" + tempSensorType;
	}
	
	//-------------------------------------------------------------------------
	
	@Override
	public ProductType getPreferredType()
	{
		return ProductType.INTERNAL_TEMPERATURE;
	}
	
	//-------------------------------------------------------------------------
	
	@Override
	@SneakyThrows
	protected JSONObject toJson()
	{
		JSONObject json = super.toJson();
		// Written under the same key the JSON constructor reads back with getInt, which throws
		// JSONException if the key is absent or not convertible to int.
		json.put("tempSensorType", tempSensorType);
		return json;
	}
	
	//-------------------------------------------------------------------------
	// Helpers
	//-------------------------------------------------------------------------
	
	public int getTempSensorType()
	{
		return tempSensorType;
	}
	
	//-------------------------------------------------------------------------
	// Object
	//-------------------------------------------------------------------------
	
	@Override
	public String toString()
	{
		return "TempConnectionParams [" + super.toString() + "]";
	}
	
	//-------------------------------------------------------------------------
	// JSON
	//-------------------------------------------------------------------------
	
	@SneakyThrows
	protected TempConnectionParams(JSONObject json) throws JSONException
	{
		super(json);
		tempSensorType = json.getInt("tempSensorType");
	}
}
//*eof*
