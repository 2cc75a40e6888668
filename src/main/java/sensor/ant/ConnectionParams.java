/*
 * Abstract base for a sensor's connection settings: it fixes transport type, sensor type and
 * device name, and subclasses add their own fields, features and key. Settings round-trip through
 * JSON, with toJson writing the keys the JSON constructor reads back, and fromJson picking the
 * subclass from the stored transport type (and, for INTERNAL, the sensor type). Signal strength
 * and last-seen time are kept in static maps keyed by the instance itself, so they rely on equals
 * and hashCode, which compare only the runtime class, transport type and sensor type.
 */
package sensor.ant;

import android.content.Context;

import units.TimePeriod;

import app.connection.DeviceType;
import app.connection.TransportType;
import app.feature.Telemetry;
import app.feature.Telemetry.DataType;
import app.logging.Logger;
import app.logging.TagLogger;

import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConnectionParams {

	private final DeviceType sensorType;
	private final TransportType networkType;
	private final String deviceName;
	private final ProductType deviceType;
	private final ProductType nameType;

	protected abstract Collection<DataType> getFeatures();

	public abstract String getKey();
	public abstract ProductType getPreferredType();

	/**
	 * Shared by every instance; two objects of the same class with the same transport and sensor
	 * types map to one entry even when their device names differ.
	 */
	private static final ConcurrentHashMap<ConnectionParams, Integer> rssiByParams = new ConcurrentHashMap<ConnectionParams, Integer>();
	private static final ConcurrentHashMap<ConnectionParams, Long> lastSeenByParams = new ConcurrentHashMap<ConnectionParams, Long>();
	private static final TagLogger log = new TagLogger("ConnectionParams");
	private boolean active;


	/**
	 * A null name becomes "" with no name-derived product type. The sensor type passed in may be
	 * replaced by one implied by the name, and deviceType is derived from that resolved type, not
	 * from the argument.
	 */
	protected ConnectionParams(TransportType transportType, DeviceType sensorType, String deviceName) {
		this.networkType = transportType;
		if (deviceName != null) {
			this.deviceName = deviceName;
			nameType = ProductType.fromName(deviceName);
		} else {
			this.deviceName = "";
			nameType = null;
		}
		this.sensorType = resolveSensorType(sensorType, nameType);
		deviceType = ProductType.fromSensorType(this.sensorType);
	}


	/**
	 * Takes the stored sensor type as is, without resolveSensorType; toJson already writes the
	 * resolved type. Any failure, such as a missing key or an unknown enum name, is logged and
	 * rethrown as JSONException.
	 */
	protected ConnectionParams(JSONObject json) throws JSONException {
		try {
			networkType = TransportType.valueOf(TransportType.class, json.getString("networkType"));
			sensorType = DeviceType.valueOf(DeviceType.class, json.getString("sensorType"));
			deviceType = ProductType.fromSensorType(sensorType);
			deviceName = json.getString("deviceName");
			nameType = ProductType.fromName(deviceName);
		} catch (Exception ex) {
			log.error("construct", ex);
			ex.printStackTrace();
			throw new JSONException(ex.getMessage());
		}
	}


	/**
	 * Returns null when the text is not valid JSON or when fromJson fails.
	 */
	public static ConnectionParams deserialize(String configString) {

		ConnectionParams p = null;
		try {
			p = fromJson(new JSONObject(configString));
		} catch (JSONException e) {
			log.errorWithStackTrace("deserialize", e.getMessage()); // may indicate the serialized text isn't a JSONObject
		}
		return p;
	}

	/**
	 * Any exception, including an unknown name passed to Enum.valueOf, is logged and yields null.
	 * A transport or sensor type with no case here also yields null after the assert log.
	 */
	static ConnectionParams fromJson(JSONObject json) {
		ConnectionParams p = null;
		try {
			TransportType networkType = TransportType.valueOf(TransportType.class, json.getString("networkType"));
			if (networkType == null)
				Logger.i("ConnectionParams", "networkType is null");
			else
				switch (networkType) {
				case ANT:
				case ANT_PIONEER:
				case ANT_SHIMANO:
					p = new AntConnectionParams(json);
					break;
				case BTLE:
					p = new BtleConnectionParams(json);
					break;
				case SIM:
					p = new SimConnectionParams(json);
					break;
				case GPS:
					p = new GpsConnectionParams(json);
					break;
				case INTERNAL:
					DeviceType sensorType = DeviceType.valueOf(DeviceType.class, json.getString("sensorType"));
					if (sensorType == null)
						Logger.i("ConnectionParams", "sensorType is null");
					else
						switch(sensorType) {
						case BAROM:
							p = new BarometerConnectionParams(json);
							break;
						case TEMP:
							p = new TempConnectionParams(json);
							break;
						case ACCEL:
							p = new AccelConnectionParams(json);
							break;
						default:
							Logger.logAssert(sensorType);
						}
					break;
				default:
					Logger.logAssert(networkType);
				}

		} catch (Exception e) {
			log.errorWithStackTrace("deserialize", e.getMessage());
		}
		return p;
	}


	/**
	 * The device name and subclass fields are not compared, so differently configured instances of
	 * one class can be equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		ConnectionParams other = (ConnectionParams) obj;
		if (networkType != other.networkType) return false;
		if (sensorType != other.sensorType) return false;
		return true;
	}

	public final String getDeviceName() {
		return deviceName;
	}

	public final TransportType getNetworkType() {
		return networkType;
	}

	/**
	 * Hashes the same two fields that equals compares, so equal objects get equal hashes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + networkType.hashCode();
		result = prime * result + sensorType.hashCode();
		return result;
	}

	protected final ProductType getNameType() { return nameType; }
	public ProductType getDeviceType() { return deviceType; }

	/**
	 * Reports 0 until updateRssi has stored a value for an equal instance.
	 */
	public final int getRssi() {
		Integer rssi = rssiByParams.get(this);
		return (rssi != null) ? rssi : 0 ;
	}
	
	/**
	 * Long.MAX_VALUE means never seen; otherwise the time elapsed since the last updateRssi, as
	 * computed by TimePeriod.elapsedSince.
	 */
	public final long getLastSeen() {
		Long lastSeen = lastSeenByParams.get(this);
		return (lastSeen == null) ? Long.MAX_VALUE : TimePeriod.elapsedSince(lastSeen) ;
	}
	
	public final DeviceType getSensorType() {
		return sensorType;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Returns null if toJson throws.
	 */
	public final String serialize() {
		String s = null;
		try {
			s = toJson().toString();
			log.info("serialize", s);
		} catch (JSONException e) {
			log.errorWithStackTrace("serialize", e.getMessage());
		}
		return s;
	}

	/**
	 * Compares against getRssi, so with nothing stored a reading of 0 reports no change, while -60
	 * reports a change. Each call also stamps the last-seen time, even when the value is
	 * unchanged.
	 */
	public final boolean updateRssi(int rssi) {
		log.verbose("setRssi", rssi);
		boolean changed = getRssi() != rssi; 
		rssiByParams.put(this, rssi);
		lastSeenByParams.put(this, TimePeriod.nowMillis());
		return changed;
	}

	protected JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("networkType", getNetworkType().name());
		json.put("sensorType", getSensorType().name());
		json.put("deviceName", getDeviceName());
		return json;
	}
	
	/**
	 * Builds a fresh set each call, seeded with the subclass features, then hands it to
	 * CapabilityStore.populateCapabilities with the context; the set collapses duplicates.
	 */
	public Collection<DataType> collectFeatures(Context ctx) {
		HashSet<Telemetry.DataType> caps = new HashSet<Telemetry.DataType>();
		caps.addAll(getFeatures());
		CapabilityStore.populateCapabilities(ctx, this, caps);
		return caps;
	}
	
	@Override
	public String toString() {
		return getDeviceName() + " " + sensorType;
	}

	/**
	 * The name wins over the given type for the listed products; for example, a name resolving to
	 * WAHOO_RPM gives BIKE_CADENCE whatever sensorType was passed.
	 */
	protected static DeviceType resolveSensorType(DeviceType sensorType, ProductType nameType) {
		if (nameType == null)
			return sensorType;
		switch (nameType) {
		case WAHOO_RPM:
			return DeviceType.BIKE_CADENCE;			
		case WAHOO_RPM_SPEED:
			return DeviceType.BIKE_SPEED;
		case WAHOO_KICKR_SNAP:
		case WAHOO_KICKR:
			return DeviceType.FITNESS_EQUIP;
		case TACX_NEO:
			return DeviceType.FITNESS_EQUIP;
		default:
			break;
		}
		return sensorType;
	}

}
