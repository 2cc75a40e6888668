/*
 * GPS connection settings: it reads seven location-filter values from JSON on top of the base
 * fields and writes them back under the same keys. It builds a fixed key from all seven values and
 * always reports the GPS feature and the internal GPS product type.
 */
package sensor.ant;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

import app.feature.Telemetry.DataType;
import util.files.JsonHelper;

public class GpsConnectionParams extends ConnectionParams {

	private static final Collection<DataType> FEATURES = Arrays.asList(new DataType[] { DataType.Gps });
	
	private final long minTimeMs;
	private final float minDistanceMeters;
	private final float minAccuracyMeters;
	private final int minSatellites;
	private final String key;
	private final double horAccGood;
	private final double motionSpeedBad;
	/**
	 * The only setting here that is not final, though no method shown changes it.
	 */
	private double motionSpeedGood;


	/**
	 * The first four keys use org.json getters, which throw JSONException if a key is absent; the
	 * last three go through JsonHelper.getDouble with 4.0, 2.0 and 0.56 as the extra argument.
	 */
	public GpsConnectionParams(JSONObject json) throws JSONException {
		super(json);
		minTimeMs = json.getLong("minTimeMs");
		minDistanceMeters = (float) json.getDouble("minDistanceMeters");
		minAccuracyMeters = (float) json.getDouble("minAccuracyMeters");
		minSatellites = json.getInt("minNumberOfSatellites");
		horAccGood = JsonHelper.getDouble(json, "horAccM_Good", 4.0);
		motionSpeedBad = JsonHelper.getDouble(json, "motionSpeedMps_Bad", 2.0);
		motionSpeedGood = JsonHelper.getDouble(json, "motionSpeedMps_Good", 0.56);


		// Concatenates every setting, so equal settings give equal keys; for example, 1000 ms, 5
		// m, 20 m, 4 satellites and 4.0/2.0/0.56 give "GPS:1000:5.0:20.0:4:4.0:2.0:0.56".
		key = "GPS:" + minTimeMs + ":" + minDistanceMeters + ":" + minAccuracyMeters + ":" + minSatellites + ":" + horAccGood + ":" + motionSpeedBad + ":" + motionSpeedGood;
	}

	@Override
	protected Collection<DataType> getFeatures() {
		return FEATURES ;
	}
	
	@Override
	public String getKey() {
		return key;
	}

	@Override
	public ProductType getPreferredType() {
		return ProductType.INTERNAL_GPS;
	}

	@Override
	protected JSONObject toJson() throws JSONException {
		JSONObject json = super.toJson();
		json.put("minTimeMs", minTimeMs);
		json.put("minDistanceMeters", minDistanceMeters);
		json.put("minAccuracyMeters", minAccuracyMeters);
		// The key differs from the field name and must match the one the constructor reads.
		json.put("minNumberOfSatellites", minSatellites);
		json.put("horAccM_Good", horAccGood);
		json.put("motionSpeedMps_Bad", motionSpeedBad);
		json.put("motionSpeedMps_Good", motionSpeedGood);
		return json;
	}
	


	public float getMinAccuracyMeters() {
		return minAccuracyMeters;
	}

	public float getMinDistanceMeters() {
		return minDistanceMeters;
	}

	@Override
	public String toString() {
		return "GPSConnectionParams [" + super.toString() +
				" id=" + key +
				" minAccM=" + minAccuracyMeters +
				" minDistM=" + minDistanceMeters +
				" minSats=" + minSatellites +
				" minTimeMs=" + minTimeMs +
				"]";
	}

	public int getMinSatellites() { return minSatellites; }
	public long getMinTimeMs() { return minTimeMs; }

	public double getHorAccGood() {
		return horAccGood;
	}

	public double getMotionSpeedBad() {
		return motionSpeedBad;
	}

	public double getMotionSpeedGood() {
		return motionSpeedGood;
	}

}
