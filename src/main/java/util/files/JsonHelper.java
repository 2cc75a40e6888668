package util.files;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import app.logging.TagLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import text.NumberParser;

/**
 * Additional Json parsing methods
 */
public class JsonHelper {
	private static final TagLogger LOG = new TagLogger("JsonHelper");
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

	/**
	 * Check is passed object is null or NULL object
	 *
	 * @param object object to check
	 * @return true if object is NULL
	 */
	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	public static boolean isNull(Object object) {
		// Treats both Java null and the JSONObject.NULL sentinel as missing.
		return object == null || JSONObject.NULL.equals(object);
	}

	/**
	 * Get json object from the root parent
	 *
	 * @param root root of the search
	 * @param path nested path to the child, using ":" as separator
	 * @return found child or null
	 */
	public static Object get(JSONObject root, String path) {
		return query(root, path, false);
	}

	/**
	 * Search object in json
	 *
	 * @param root   root of the search
	 * @param path   nested path to the child, using ":" as separator
	 * @param remove true if found object should be removed from parent
	 * @return found object or null
	 */
	private static Object query(JSONObject root, String path, boolean remove) {
		Object result = root;
		try {
			// Each segment indexes an object by key or an array by number, e.g. "items:2:name"
			// reads name from the third item.
			String[] parts = path.split(":");
			for (int i = 0; i < parts.length; i++) {
				boolean last = i == parts.length - 1;
				String part = parts[i];
				if (result instanceof JSONObject) {
					JSONObject parent = (JSONObject) result;
					// A missing key throws JSONException, which turns the whole lookup into null.
					result = parent.get(part);
					if (last && remove) {
						parent.remove(part);
					}
				} else if (result instanceof JSONArray) {
					// A non-numeric segment on an array throws NumberFormatException, caught below
					// and logged.
					int index = Integer.parseInt(part);
					JSONArray a = (JSONArray) result;
					result = a.get(index);
					if (last && remove) {
						// Removal happens only on the final segment, after its value has been
						// read.
						a.remove(index);
					}
				} else {
					// Reaching a scalar before the path ends means no match.
					result = null;
					break;
				}
			}
			// An empty string is reported as absent, the same as a missing value.
			if (result instanceof String && result.toString().isEmpty()) {
				return null;
			}
			if (isNull(result)) {
				result = null;
			}
		} catch (JSONException e) {
			result = null;
		} catch (Exception e) {
			LOG.verbose("query", path, "FAILED", e);
			result = null;
		}
		return result;
	}

	/**
	 * Get double value from json
	 *
	 * @param root         root of the search
	 * @param path         nested path to the child, using ":" as separator
	 * @param defaultValue default value is double is null or invalid
	 * @return double value
	 */
	public static double getDouble(JSONObject root, String path, double defaultValue) {
		Double value = getDoubleObject(root, path);
		// Null means missing, JSON null or unparsable, and all fall back to defaultValue.
		return value != null ? value : defaultValue;
	}

	/**
	 * Get double from json
	 *
	 * @param root root of the search
	 * @param path nested path to the child, using ":" as separator
	 * @return double object
	 */
	public static Double getDoubleObject(JSONObject root, String path) {
		Number number = getNumber(root, path);
		return number != null ? number.doubleValue() : null;
	}

	/**
	 * Get number from json
	 *
	 * @param root root of the search
	 * @param path nested path to the child, using ":" as separator
	 * @return number from json
	 */
	public static Number getNumber(JSONObject root, String path) {
		Object object = get(root, path);
		return toNumber(object);
	}

	/**
	 * Converts object to number. If it is a string then it will be parsed to number
	 *
	 * @param input object to convert
	 * @return converted number
	 */
	public static Number toNumber(Object input) {
		Number number = null;
		if (isNull(input)) {
			number = null;
		} else if (input instanceof Number) {
			number = (Number) input;
		} else if (input instanceof String) {
			// Parsing is done by NumberParser; other types, such as booleans, give null.
			number = NumberParser.parse((String) input);
		}
		return number;
	}
}
