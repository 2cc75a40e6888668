/*
 * Describes a simulated sensor connection identified by a string id and a ProductType, built
 * either from those values or from a stored JSON object. The transport is fixed to SIM and
 * features come from the product's capability table. Equality, hashing and JSON persistence each
 * combine the inherited state with the id and product type.
 */
package sensor.ant;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

import app.connection.DeviceType;
import app.connection.TransportType;
import app.feature.Telemetry;
import app.logging.TagLogger;
import lombok.SneakyThrows;

public class SimConnectionParams extends ConnectionParams
{
	//-------------------------------------------------------------------------
	
	private static final TagLogger LOG = new TagLogger("SIMConnectionParams");
	
	//-------------------------------------------------------------------------
	
	private final ProductType productType;
	private final String id;
	private int rssi = -1;
	
	//-------------------------------------------------------------------------
	
	public SimConnectionParams(DeviceType sensorType, ProductType productType, String deviceId)
	{
		super(TransportType.SIM, sensorType, deviceId);
		this.productType = productType;
		id = deviceId;
		// Each simulated device built this way starts at a fixed signal strength of -55 through
		// the inherited updateRssi.
		updateRssi(-55);
	}
	
	//-------------------------------------------------------------------------
	// ConnectionParams
	//-------------------------------------------------------------------------
	
	@Override
	protected Collection<Telemetry.DataType> getFeatures()
	{
		return ConnectionCapabilities.getCapabilities(productType);
	}
	
	//-------------------------------------------------------------------------
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		// Parent fields are compared first, matching hashCode, which mixes the same id and product
		// type into the parent hash.
		if (!super.equals(obj))
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		
		SimConnectionParams other = (SimConnectionParams) obj;
		if (!id.equals(other.id))
		{
			return false;
		}
		return productType == other.productType;
	}
	
	@Override
	public String getKey()
	{
		// The key is the id alone, without the product type.
		return id;
	}
	
	@Override
	public int hashCode()
	{
		int result = super.hashCode();
		result = 31 * result + id.hashCode();
		result = 31 * result + (productType.hashCode());
		return result;
	}
	
	//-------------------------------------------------------------------------
	
	@Override
	public ProductType getPreferredType()
	{
		return productType;
	}
	
	//-------------------------------------------------------------------------
	
	@Override
	@SneakyThrows
	protected JSONObject toJson()
	{
		JSONObject json = super.toJson();
		// Stored by constant name rather than numeric code, so renaming a ProductType constant
		// makes older JSON unreadable: Enum.valueOf in the JSON constructor throws
		// IllegalArgumentException for an unknown name.
		json.put("ProductType", productType.name());
		json.put("ID", id);
		return json;
	}
	
	//-------------------------------------------------------------------------
	
	@Override
	public String toString()
	{
		return "SIMConnectionParams [" + productType + " id=" + id + ']';
	}
	
	//-------------------------------------------------------------------------
	// JSON init
	//-------------------------------------------------------------------------
	
	@SneakyThrows
	protected SimConnectionParams(JSONObject json) throws JSONException
	{
		super(json);
		
		productType = Enum.valueOf(ProductType.class, json.getString("ProductType"));
		// getString throws JSONException when a key is missing; @SneakyThrows lets checked
		// exceptions escape undeclared.
		id = json.getString("ID");
	}
}
//*eof*
