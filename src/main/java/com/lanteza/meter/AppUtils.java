/*
 * Holds the app's mutable static state and the helpers that read it. loadSettings copies one
 * settings row and one meter row into the static fields, and the unit, formatting and validity
 * helpers read distanceMeasure, weightUnit, useCelsius and useCalories on every call, so a changed
 * setting shows on the next format. Text lookups go through localize, which reads a key and text
 * asset table on first use. Most context-based helpers reach Android through
 * MeterApplication.getContext() and so need the application to be running, while the pixel margins
 * are computed at class load from system display metrics. No field is guarded by a lock; only
 * loadTexts and formatCachedDate are synchronized.
 */
package com.lanteza.meter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * App-wide helpers: the texts table, number and unit formatting with the units setting, validity
 * checks for sensor values, string, file and screen helpers, and the server host. The settings
 * fields are read from the database by loadSettings() and set by the settings screens.
 */
final class AppUtils {

	/**
	 * Private, so this holder of static members is never instantiated.
	 */
	private AppUtils() {
	}

	// ---- Settings ----

	/** The app's distance units (Settings, "appDistanceMeasure"). */
	static DistanceUnit2 distanceMeasure = DistanceUnit2.Kilometers;
	/** Energy in calories rather than kilojoules. */
	static boolean useCalories = true;
	/**
	 * Read on every call by convertTemperature, formatTemperature and formatTemperatureRange, so
	 * changing it switches units at once.
	 */
	static boolean useCelsius = true;
	/**
	 * Only the unit for entering and showing weight; the weight field itself always stays in
	 * kilograms, and kilogramsPerWeightUnit converts between the two.
	 */
	static WeightUnit weightUnit = WeightUnit.Kilograms;
	/**
	 * Always in kilograms whatever weightUnit says: setWeight converts into kilograms before
	 * storing, and getDisplayWeight divides back into the setting's unit.
	 */
	static double weight;
	static Gender sex = Gender.NotSet;
	/**
	 * Null until setBirthday; while it is null getAge returns 0, which makes getMaxHeartRate 220.
	 */
	static TimePoint birthday;
	static int thresholdPower;
	static double vo2Max;
	static ThemeMode stopwatchBackground = ThemeMode.System;
	static TextWeight stopwatchStatsTextStyle = TextWeight.None;
	static TextWeight statsTextStyle = TextWeight.None;
	static SplitMode tcxLaps = SplitMode.IntervalsOrRun;
	static AutoMode mapSmoothPaths = AutoMode.Auto;
	static AutoMode2 gpsErrorReduction = AutoMode2.Off;
	static CalibrationMode walkStrideMeasure = CalibrationMode.Automatic;
	static CalibrationMode runStrideMeasure = CalibrationMode.Automatic;
	static double walkStrideLength;
	static double runStrideLength;
	static double wheelSize;
	static boolean wheelCircumference;
	static boolean useSteps;
	static boolean useStepDistance;
	static boolean useIndoors;
	static boolean stopDetection;
	static boolean stopDetectionInExports;
	static boolean stopDetectionDuplicateLocations;
	static boolean barometricAltimeter;
	static boolean dampenAscentDescent;
	static boolean caloriesFromHeartRate;
	static boolean caloriesUseElevation;
	static boolean chinaGPSOffset;
	static boolean appOffline;
	static boolean autoSelectLastActivity;
	static boolean distanceMarkersEnabled;
	static boolean intervalMarkersEnabled;
	static boolean periodicMapUpload;
	static boolean shareMap;
	static boolean compressUploads;
	static boolean speedSensorFailover;
	static boolean lapOnStop;
	static boolean newsEnabled;
	static boolean useLocationServices;
	static boolean gpxImportUseLocalTimeZone;
	static boolean indoorsWarningEnabled;
	static boolean maxLocationAccuracy;
	/** Set once the database has its first rows. */
	static boolean schemaSeeded;
	static double newRouteOfficialDistance;
	static double newRouteOfficialTime;
	/**
	 * -1 means no route or path has been chosen; loadSettings replaces both with the stored ids
	 * when the settings row exists.
	 */
	static int defaultRouteId = -1;
	static int defaultPathId = -1;
	static int selectedZoneSetId = -1;
	/**
	 * A code that applyTheme switches on; it only takes effect when a screen next calls
	 * applyTheme.
	 */
	static int screenOrientation;
	/**
	 * A code that applyScreenOn switches on; values other than 1 and 2 let the screen lock.
	 */
	static int screenOn;
	static double batterySaverTime;
	static boolean badGpsTimeEnabled;
	static double badGpsTimeLimit;
	static int badGpsTimePercent;
	/** The app instance, as the server knows it. */
	static String appInstanceId;
	static String supportId;
	/** Which run of a route counts as best. */
	static RunModel.SplitMode splitMode = RunModel.SplitMode.FastestAverage;
	/**
	 * Starts at 100 and is replaced by the stored maxCrankRPM column whenever loadSettings finds
	 * the settings row.
	 */
	static int maxCrankRpm = 100;
	/** Below this wheel speed (meters per second) the bike counts as stopped: 5 km/h. */
	static double bikeSpeedStoppedThreshold = computeSpeed(5000.0, 60.0 * 60.0);
	static double caloriesScalingFactor = 1.0;
	static int selectedRouteID = -1;
	static int selectedPathID = -1;
	static TextWeight fontWeight = TextWeight.None;
	static int sizVcDisplay;
	static boolean remoteMode;
	static boolean analyticsDisabled;
	static boolean extendedColumns;
	static boolean mapsEnabled = true;
	static boolean debugMode;
	static boolean loggingEnabled;
	/** The run being recorded, -1 when none. */
	static int currentRunId = -1;

	// ---- Constants (ConstantsActivity sets them; these are its defaults) ----

	static double minGPSStatusForStart = 3.0;
	/**
	 * These thresholds start at the values shown and are replaced together by the meter row in
	 * loadSettings when that row exists; without the row they keep these values.
	 */
	static double minCoordMove = 1.0;
	static double minAltitudeMove = 10.0;
	static double coordMaxBToACDistance = 1.5;
	static double minHBarsForOutliers = 3.0;
	static double minOutlierDistance = 40.0;
	/** Seconds between two alerts of a target. */
	static double targetNagTime = 60.0;
	static double targetLocationOuterDistance = 50.0;
	static double targetLocationInnerDistance = 10.0;
	static double maxSensorAge = 5.0;
	static int maxWheelRPM = 1000;
	static double sensorsInterval = 2.0;

	// ---- Support switches (SupportActivity) ----

	static boolean storeDisabled;
	static boolean showRunId;
	static boolean networkTrace;
	static boolean useBikeSpeedCadenceData;
	static boolean useStrideData;
	static boolean motionRecords;
	static boolean locationRecords;
	static boolean demoEnabled;
	static boolean fauxLocation;
	/**
	 * A ratio of 1.0 and the -1 run ids are the resting values; -1 stands for no run in every run
	 * id field of this class.
	 */
	static double demoTimeRatio = 1.0;
	static int demoRunId = -1;
	static double fauxLocationTimeRatio = 1.0;
	static int fauxLocationRunId = -1;
	static int fauxMotionRunId = -1;

	// ---- Locale ----

	static Locale locale = Locale.getDefault();
	/**
	 * Static initializers run in text order, so locale must stay declared above this line and
	 * listSeparator below it. Both separators are computed once, when the class loads, from the
	 * locale at that moment.
	 */
	static String decimalSeparator = String.valueOf(java.text.DecimalFormatSymbols.getInstance(locale).getDecimalSeparator());
	/** The separator of values in a list (CSV): ";" where the decimal separator is ",". */
	static String listSeparator = decimalSeparator.equals(",") ? ";" : ",";

	// ---- Layout, in pixels ----

	static int sideMargin = dpToPx(16.0f);
	/**
	 * dpToPx uses Resources.getSystem(), so these margins can be computed during class
	 * initialization without an app context; at density 2.0, 16 dp becomes 32 px.
	 */
	static int bottomMargin = dpToPx(16.0f);
	static int dialogSideMargin = dpToPx(24.0f);
	static int dialogBottomMargin = dpToPx(24.0f);
	static int marginTop = dpToPx(8.0f);
	static final int MARGIN_INNER = dpToPx(8.0f);
	static final int verticalMarginPx = dpToPx(8.0f);
	static final int groupSpacingPx = dpToPx(16.0f);
	/**
	 * Shared by isoFormat and parseDate, which set it on every formatter they create.
	 */
	static final TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
	/** A time before any other, 1970. */
	static final TimePoint distantPast = TimePoint.ofSeconds(0.0);
	/** Times in files and from servers: ISO 8601, with a zone ("Z" for UTC) and no fractions. */
	static final String ISO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

	/** Sets the user's sex and saves it. */
	static void setSex(Gender value) {
		// The field changes before the database does; the row keyed 1 is the single settings row
		// that loadSettings reads back.
		sex = value;
		SqlStatement statement = new SqlStatement("UPDATE settings SET sex=? WHERE key=1");
		statement.bindInt(value.getCode());
		statement.step();
		statement.close();
	}

	/** Sets the user's weight, given in the unit of the setting, and saves it in kilograms. */
	static void setWeight(double value) {
		// Converts into kilograms before storing: with weightUnit Pounds, 150 becomes 150 ×
		// 0.45359237 ≈ 68.04, and getDisplayWeight divides by the same factor to show 150 again.
		weight = value * kilogramsPerWeightUnit();
		SqlStatement statement = new SqlStatement("UPDATE settings SET weight=? WHERE key=1");
		statement.bindDouble(weight);
		statement.step();
		statement.close();
	}

	/** value, or otherwise when value is null (a code that no constant has). */
	private static <T> T orElse(T value, T otherwise) {
		return value != null ? value : otherwise;
	}

	/**
	 * Reads the settings that the settings screens save (tables settings and meter) into the
	 * fields above. Needs the database open.
	 */
	static void loadSettings() {
		// The app instance id is made once, eight random bytes in hex, and kept in the preferences.
		SharedPreferences preferences = getPreferences();
		// A stored id is reused as it is, so it stays the same across launches until the
		// preferences are cleared.
		appInstanceId = preferences.getString("appInstanceId", null);
		if (appInstanceId == null) {
			byte[] id = new byte[8];
			// Eight random bytes give 16 hex characters, the form that encodeAppInstanceId
			// expects.
			new java.security.SecureRandom().nextBytes(id);
			appInstanceId = HashUtils.bytesToHex(id);
			// apply() writes in the background; the field already holds the new id, so the rest of
			// this launch does not wait for the write.
			preferences.edit().putString("appInstanceId", appInstanceId).apply();
		}
		// The build number of the first launch stays for the analytics of later versions.
		if (!preferences.contains("origAppBuildNumber")) {
			preferences.edit().putString("origAppBuildNumber", getBuildNumber()).apply();
		}
		// The support id that support mode saved (saveSupportId).
		supportId = preferences.getString("supportId", null);
		// The getters below take no column index and are called in exactly this SELECT order, so
		// adding, removing or moving a column here needs the same change among the assignments.
		// The bestRunHas column, for example, lands in splitMode.
		SqlStatement statement = new SqlStatement("SELECT appDistanceMeasure, appUseCalories, appUseCelsius, appWeightMeasure, weight, sex, "
				+ "thresholdPower, stopwatchBackground, stopwatchStatsTextStyle, tcxLaps, mapSmoothPaths, gpsErrorReduction, bestRunHas, "
				+ "walkStrideMeasure, walkStrideLength, runStrideMeasure, runStrideLength, wheelSize, wheelSizeShowCircumference, "
				+ "useSteps, useStepDistance, useIndoors, stopDetection, stopDetectionInExports, stopDetectionUsesDuplicateLocations, "
				+ "barometricAltimeter, dampenAscentDescent, caloriesFromHeartRate, caloriesUseElevation, chinaGPSOffset, appOffline, "
				+ "autoSelectLastActivity, distanceMarkersEnabled, intervalMarkersEnabled, periodicMapUpload, shareMap, compressUploads, "
				+ "speedSensorFailover, lapOnStop, newsEnabled, useLocationServices, gpxImportUseLocalTimeZone, indoorsWarningEnabled, "
				+ "newRouteOfficialDistance, newRouteOfficialTime, defaultRouteID, defaultPathID, screenOrientation, screenOn, "
				+ "batterySaverTime, badGPSTimeEnabled, badGPSTimeTimeLimit, badGPSTimePercentTime, maxCrankRPM, maxWheelRPM, "
				+ "maxLocationAccuracy "
				+ "FROM settings WHERE key=1");
		// Without the row, step() is false and every field keeps its current value, which on a
		// fresh start means the initializers above.
		if (statement.step()) {
			// An unknown stored code makes fromCode return null and orElse substitutes the
			// fallback named on each line. These fallbacks are chosen per field and can differ
			// from the initializers: weightUnit starts as Kilograms, but an unreadable code gives
			// Pounds.
			distanceMeasure = orElse(DistanceUnit2.fromCode(statement.getInt()), DistanceUnit2.AppSetting);
			useCalories = statement.getBoolean();
			useCelsius = statement.getBoolean();
			weightUnit = orElse(WeightUnit.fromCode(statement.getInt()), WeightUnit.Pounds);
			// Read as stored, without a unit conversion, since setWeight always saves kilograms.
			weight = statement.getDouble();
			sex = orElse(Gender.fromCode(statement.getInt()), Gender.NotSet);
			thresholdPower = statement.getInt();
			stopwatchBackground = orElse(ThemeMode.fromValue(statement.getInt()), ThemeMode.System);
			stopwatchStatsTextStyle = orElse(TextWeight.fromValue(statement.getInt()), TextWeight.None);
			tcxLaps = orElse(SplitMode.fromCode(statement.getInt()), SplitMode.IntervalsOrRun);
			mapSmoothPaths = orElse(AutoMode.fromValue(statement.getInt()), AutoMode.Off);
			gpsErrorReduction = orElse(AutoMode2.fromValue(statement.getInt()), AutoMode2.Off);
			// This is the bestRunHas column, read as a RunModel.SplitMode code.
			splitMode = orElse(RunModel.SplitMode.fromCode(statement.getInt()), RunModel.SplitMode.FastestAverage);
			walkStrideMeasure = orElse(CalibrationMode.fromValue(statement.getInt()), CalibrationMode.AppSetting);
			walkStrideLength = statement.getDouble();
			runStrideMeasure = orElse(CalibrationMode.fromValue(statement.getInt()), CalibrationMode.AppSetting);
			runStrideLength = statement.getDouble();
			wheelSize = statement.getDouble();
			wheelCircumference = statement.getBoolean();
			useSteps = statement.getBoolean();
			useStepDistance = statement.getBoolean();
			useIndoors = statement.getBoolean();
			stopDetection = statement.getBoolean();
			stopDetectionInExports = statement.getBoolean();
			stopDetectionDuplicateLocations = statement.getBoolean();
			barometricAltimeter = statement.getBoolean();
			dampenAscentDescent = statement.getBoolean();
			caloriesFromHeartRate = statement.getBoolean();
			caloriesUseElevation = statement.getBoolean();
			chinaGPSOffset = statement.getBoolean();
			appOffline = statement.getBoolean();
			autoSelectLastActivity = statement.getBoolean();
			distanceMarkersEnabled = statement.getBoolean();
			intervalMarkersEnabled = statement.getBoolean();
			periodicMapUpload = statement.getBoolean();
			shareMap = statement.getBoolean();
			compressUploads = statement.getBoolean();
			speedSensorFailover = statement.getBoolean();
			lapOnStop = statement.getBoolean();
			newsEnabled = statement.getBoolean();
			useLocationServices = statement.getBoolean();
			gpxImportUseLocalTimeZone = statement.getBoolean();
			indoorsWarningEnabled = statement.getBoolean();
			newRouteOfficialDistance = statement.getDouble();
			newRouteOfficialTime = statement.getDouble();
			defaultRouteId = statement.getInt();
			defaultPathId = statement.getInt();
			screenOrientation = statement.getInt();
			screenOn = statement.getInt();
			batterySaverTime = statement.getDouble();
			badGpsTimeEnabled = statement.getBoolean();
			badGpsTimeLimit = statement.getDouble();
			badGpsTimePercent = statement.getInt();
			maxCrankRpm = statement.getInt();
			maxWheelRPM = statement.getInt();
			maxLocationAccuracy = statement.getBoolean();
		}
		// Closed whether or not a row was found, before the variable is reused for the meter
		// query.
		statement.close();

		// The column order here must match the order of the getter calls below, as for the
		// settings query.
		statement = new SqlStatement("SELECT minGPSStatusForStart, minCoordMove, minAltitudeMove, coordMaxBToACDistance, "
				+ "minHBarsForOutliers, minOutlierDistance, targetNagTime, targetLocationOuterDistance, targetLocationInnerDistance, "
				+ "maxSensorAge, sensorsInterval, bikeSpeedStoppedThreshold, selectedRouteID, selectedPathID, runSIZVCDisplay, "
				+ "runSIZVCZoneSetID FROM meter WHERE key=1");
		if (statement.step()) {
			minGPSStatusForStart = statement.getDouble();
			minCoordMove = statement.getDouble();
			minAltitudeMove = statement.getDouble();
			coordMaxBToACDistance = statement.getDouble();
			minHBarsForOutliers = statement.getDouble();
			minOutlierDistance = statement.getDouble();
			targetNagTime = statement.getDouble();
			targetLocationOuterDistance = statement.getDouble();
			targetLocationInnerDistance = statement.getDouble();
			maxSensorAge = statement.getDouble();
			sensorsInterval = statement.getDouble();
			// A stored threshold of 0 or less is ignored, leaving the default of 5000 m / 3600 s ≈
			// 1.39 m/s in place.
			double stoppedThreshold = statement.getDouble();
			if (stoppedThreshold > 0.0) {
				bikeSpeedStoppedThreshold = stoppedThreshold;
			}
			selectedRouteID = statement.getInt();
			selectedPathID = statement.getInt();
			sizVcDisplay = statement.getInt();
			// The runSIZVCZoneSetID column, the last in the SELECT.
			selectedZoneSetId = statement.getInt();
		}
		statement.close();
	}

	// ---- Texts ----

	private static HashMap<String, String> texts;

	/**
	 * The text for a key from the strings table (asset strings.txt, one "key<TAB>text" a line,
	 * "\n" for a line break). A key that is not in the table is its own text.
	 */
	static String localize(String key) {
		// A null key gives null rather than being looked up.
		if (key == null) {
			return null;
		}
		// This check is unsynchronized; loadTexts repeats it under its lock, so two threads
		// arriving together still read the asset only once.
		if (texts == null) {
			loadTexts();
		}
		// texts is still null when the context was not yet available; the key is then returned and
		// a later call tries the load again.
		String text = texts == null ? null : texts.get(key);
		return text != null ? text : key;
	}

	/** Reads the table once the app has its context; before that, keys stand for themselves. */
	private static synchronized void loadTexts() {
		Context context = MeterApplication.getContext();
		// Without a context, texts stays null so that a later call retries; once a table is
		// installed, this returns at once.
		if (texts != null || context == null) {
			return;
		}
		HashMap<String, String> table = new HashMap<>();
		// A missing asset throws an IOException; it is logged, and the empty table is still
		// installed below, so every key then maps to itself and the asset is not read again.
		try (InputStream in = context.getAssets().open("strings.txt")) {
			if (in != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				String line;
				while ((line = reader.readLine()) != null) {
					// Lines without a tab, or with the tab first (an empty key), are skipped, and
					// a later line with the same key replaces the earlier one. A line of Off, a
					// tab and Aus maps Off to Aus; a backslash followed by n in the text becomes a
					// real line break.
					int tab = line.indexOf('\t');
					if (tab > 0) {
						table.put(line.substring(0, tab), line.substring(tab + 1).replace("\\n", "\n"));
					}
				}
			}
		} catch (IOException e) {
			AppLog.logMessage("strings.txt: " + e);
		}
		// Assigned only after the table is complete, so a reader never sees a half-filled map.
		texts = table;
	}

	// ---- Formatting ----

	static String format(String format, Object... args) {
		// String.format without a locale formats with the JVM's default format locale, not with
		// the locale field; helpers that need fixed separators, such as formatCoordinate and the
		// date parsers, pass a locale explicitly.
		return String.format(format, args);
	}

	/** Appends the formatted text to text, with the separator between them when text is not empty. */
	static String appendFormat(String text, String separator, String format, Object... args) {
		return join(text, separator, format(format, args));
	}

	/** text and more joined by the separator; an empty side gives the other alone. */
	static String join(String text, String separator, String more) {
		// Null and empty count the same on either side: join(null, ", ", "b") gives "b", join("a",
		// ", ", "") gives "a", and the separator appears only when both sides have text.
		if (isEmpty(text)) {
			return more;
		}
		if (isEmpty(more)) {
			return text;
		}
		return text + separator + more;
	}

	static String join(List<String> items, String separator) {
		// The separator goes in whenever the output so far is non-empty, so a leading empty item
		// adds nothing but a later one does: ["", "b"] gives "b", while ["a", "", "b"] with ","
		// gives "a,,b". An empty list gives "".
		StringBuilder builder = new StringBuilder();
		for (String item : items) {
			if (builder.length() > 0) {
				builder.append(separator);
			}
			builder.append(item);
		}
		return builder.toString();
	}

	// ---- String helpers ----

	static boolean isEmpty(CharSequence text) {
		return text == null || text.length() == 0;
	}

	static boolean isEmpty(Collection<?> items) {
		return items == null || items.isEmpty();
	}

	static boolean isNotEmpty(CharSequence text) {
		return !isEmpty(text);
	}

	static boolean isNotEmpty(Collection<?> items) {
		return !isEmpty(items);
	}

	static boolean isNotEmpty(byte[] bytes) {
		return bytes != null && bytes.length > 0;
	}

	static boolean isNotEmpty(JSONArray items) {
		return items != null && items.length() > 0;
	}

	/** True for null or only white space. */
	static boolean isBlank(String text) {
		return text == null || text.trim().isEmpty();
	}

	/** text without the double quotes around it. */
	static String unquote(String text) {
		// The length check keeps a lone quote character, which both starts and ends with a quote,
		// from being cut to nothing; it is returned unchanged.
		if (text != null && text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
			return text.substring(1, text.length() - 1);
		}
		return text;
	}

	/** True for a text of digits only. */
	static boolean isNumeric(String text) {
		// Empty and null give false. Character.isDigit also accepts digits of other scripts, while
		// signs and decimal points fail: "-5" and "1.5" both return false.
		if (isEmpty(text)) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			if (!Character.isDigit(text.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	static String normalizeEmail(String address) {
		// Lowercasing with Locale.US keeps locale-specific rules, such as the Turkish dotless i,
		// from changing the address.
		return address == null ? null : address.trim().toLowerCase(Locale.US);
	}

	static String urlEncode(String text) {
		if (text == null) return null;
		try {
			// URLEncoder uses form encoding, so a space becomes "+" and other reserved characters
			// become %XX escapes.
			return java.net.URLEncoder.encode(text, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return text;
		}
	}

	static String capitalize(String text) {
		// Only the first character changes, upper-cased by the app's locale: "rUN" stays "RUN",
		// "run" becomes "Run".
		return isEmpty(text) ? text : text.substring(0, 1).toUpperCase(locale) + text.substring(1);
	}

	/** text with each run of white space made one space, and trimmed. */
	static String collapseWhitespace(String text) {
		// text must not be null. Tabs and line breaks count as white space too: "a \t\n b "
		// becomes "a b".
		return text.replaceAll("\\s+", " ").trim();
	}

	/** text with the part that range gives (first the start, second the length) replaced. */
	static String replaceRange(String text, IntPair range, String replacement) {
		// The range must lie inside text, or substring throws. Example: "Hello world" with (6, 5)
		// and "there" gives "Hello there".
		return text.substring(0, range.first) + replacement + text.substring(range.first + range.second);
	}

	/** Compares dotted version numbers ("2.0.65") part by part: negative, 0 or positive. */
	static int compareVersions(String a, String b) {
		// The argument is a regular expression, hence the escaped dot; an empty string gives one
		// empty part, which counts as 0.
		String[] left = a.split("\\.");
		String[] right = b.split("\\.");
		for (int i = 0; i < Math.max(left.length, right.length); i++) {
			// A missing part and a part that is no number both count as 0, so "1.0" equals "1" and
			// "1.x" equals "1.0".
			Integer l = i < left.length ? parseInteger(left[i]) : null;
			Integer r = i < right.length ? parseInteger(right[i]) : null;
			// The result is the raw difference of the first unequal parts, not clamped to -1 or 1:
			// "2.0.65" against "2.1" gives 0 - 1 = -1, and "3" against "1" gives 2.
			int difference = (l != null ? l : 0) - (r != null ? r : 0);
			if (difference != 0) {
				return difference;
			}
		}
		return 0;
	}

	static boolean isNotBlank(String text) {
		return !isBlank(text);
	}

	static String trim(String text) {
		return text == null ? null : text.trim();
	}

	/** Compares two texts as the collator orders them, ignoring case. */
	static int compareStrings(String a, String b) {
		// getCollator makes a new collator on each call, so this is not cheap inside a tight sort.
		return getCollator().compare(a, b);
	}

	static int indexOf(int value, List<Integer> items) {
		// The int is boxed, so List.indexOf(Object) finds the first element equal to it; -1 when
		// none is.
		return items.indexOf(value);
	}

	static <T> ArrayList<T> toArrayList(Collection<T> items) {
		return new ArrayList<>(items);
	}

	static int sizeOf(Collection<?> items) {
		return items == null ? 0 : items.size();
	}

	/** The length of text, 0 for null. */
	static int length(String text) {
		return text == null ? 0 : text.length();
	}

	static String nullIfEmpty(String text) {
		return isEmpty(text) ? null : text;
	}

	/** At most maxLength characters of text. */
	static String truncate(String text, int maxLength) {
		// Null and texts already within maxLength come back unchanged; "abcdef" with 3 gives
		// "abc".
		return text == null || text.length() <= maxLength ? text : text.substring(0, maxLength);
	}

	/** text from index on; an index past the end gives "". */
	static String substringFrom(String text, int index) {
		// An index at or past the end gives "" instead of throwing; a negative index still throws.
		return index >= text.length() ? "" : text.substring(index);
	}

	/** The part of text that range gives: first is the start, second the length. */
	static String substringFrom(String text, IntPair range) {
		// Throws when the range reaches past the end of text.
		return text.substring(range.first, range.first + range.second);
	}

	/** Where part stands in text: first is the start, second the length; first is Integer.MAX_VALUE when it is not there. */
	static IntPair findRange(String text, String part) {
		// A null text is treated as not containing part. The length is always part's length, even
		// when nothing was found, so callers must check first against Integer.MAX_VALUE before
		// using the range. Example: ("abcd", "cd") gives (2, 2).
		int start = text == null ? -1 : text.indexOf(part);
		return IntPair.of(start < 0 ? Integer.MAX_VALUE : start, part.length());
	}

	static boolean isPositive(double value) {
		return value > 0.0;
	}

	static String[] split(String text, String separator) {
		// Pattern.quote makes the separator literal, so "." or "|" split as plain characters. As
		// with String.split, trailing empty parts are dropped: "a,b,," with "," gives ["a", "b"].
		return text.split(java.util.regex.Pattern.quote(separator));
	}

	static byte[] toBytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	static String bytesToString(byte[] bytes) {
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	/** The integers of a list such as "1,2,3" (brackets and spaces allowed); items that are no numbers are left out. */
	static ArrayList<Integer> parseIntList(String text) {
		ArrayList<Integer> items = new ArrayList<>();
		if (text != null) {
			// Brackets are removed wherever they stand, and parseInteger trims each part: "[1, 2,
			// x,3]" gives [1, 2, 3]. A null or empty text gives an empty list.
			for (String part : text.replace("[", "").replace("]", "").split(",")) {
				Integer value = parseInteger(part);
				if (value != null) {
					items.add(value);
				}
			}
		}
		return items;
	}

	static Double toDouble(Integer value) {
		return value == null ? null : value.doubleValue();
	}

	/** The integer in text, or null when it holds none. */
	static Integer parseInteger(String text) {
		if (text == null) {
			return null;
		}
		try {
			// Trimming first lets " 42 " parse as 42; a value outside the int range throws
			// NumberFormatException and gives null too.
			return Integer.valueOf(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The number in text, or null when it holds none. */
	static Double parseDouble(String text) {
		if (text == null) {
			return null;
		}
		try {
			// Double.valueOf also accepts forms such as "1e3" (1000.0) and "NaN", so a non-null
			// result is not necessarily finite.
			return Double.valueOf(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The string under key, or null when it is missing or JSON null. */
	static String optTextOrNull(JSONObject json, String key) {
		// optString converts a value that is not a string, such as a number, into its text.
		if (json == null || !json.has(key) || json.isNull(key)) {
			return null;
		}
		return json.optString(key, null);
	}

	// ---- Files ----

	/** base and name joined with one "/" between them. */
	static String joinPath(String base, String name) {
		// An empty base gives name alone, and a base that already ends in "/" gets no second
		// slash: "/data" and "/data/" with "a.gpx" both give "/data/a.gpx". A leading slash on
		// name is not removed.
		if (isEmpty(base)) {
			return name;
		}
		return base.endsWith("/") ? base + name : base + "/" + name;
	}

	/** The extension of a file name without the dot, "" when it has none. */
	static String getFileExtension(String name) {
		int dot = name.lastIndexOf('.');
		// A dot before the last slash belongs to a folder, not the file: "a.b/c" gives "",
		// "track.gpx" gives "gpx", and "x." gives "".
		return dot < 0 || dot < name.lastIndexOf('/') ? "" : name.substring(dot + 1);
	}

	static byte[] readFileBytes(String path) {
		try {
			// Reads the whole file into memory; on any IOException the failure is logged and null
			// returned.
			return java.nio.file.Files.readAllBytes(new java.io.File(path).toPath());
		} catch (IOException e) {
			AppLog.logMessage("readFileBytes " + path + ": " + e);
			return null;
		}
	}

	static String readTextFile(String path) {
		// A failed read stays null through bytesToString.
		return bytesToString(readFileBytes(path));
	}

	static boolean writeBytes(byte[] bytes, String path) {
		// FileOutputStream replaces any existing content. true comes back only after write
		// returned; the stream is closed either way.
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) {
			out.write(bytes);
			return true;
		} catch (IOException e) {
			AppLog.logMessage("writeBytes " + path + ": " + e);
			return false;
		}
	}

	static boolean writeTextFile(String text, String path) {
		return writeBytes(toBytes(text), path);
	}

	static boolean renameFile(String from, String to) {
		// File.renameTo reports most failures by returning false rather than throwing.
		return new java.io.File(from).renameTo(new java.io.File(to));
	}

	/** Compresses the file at source into a gzip file at target. */
	static boolean gzipFile(String source, String target) {
		// try-with-resources closes the gzip stream first, which writes the gzip trailer before
		// the target file closes. A failure partway can leave a partial target file behind.
		try (java.io.FileInputStream in = new java.io.FileInputStream(source);
				java.util.zip.GZIPOutputStream out = new java.util.zip.GZIPOutputStream(new java.io.FileOutputStream(target))) {
			byte[] buffer = new byte[8192];
			int count;
			// read returns -1 at the end of the file, which ends the loop.
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			return true;
		} catch (IOException e) {
			AppLog.logMessage("gzipFile " + source + ": " + e);
			return false;
		}
	}

	/**
	 * Shared by createTempFile; it only grows for the life of the process, so a number is never
	 * tried twice.
	 */
	private static int tempFileCount;

	/** The app's files folder, or its folder on external storage when external is set and there is one. */
	static java.io.File getExportDirectory(boolean external) {
		Context context = MeterApplication.getContext();
		// getExternalFilesDir returns null when external storage is unavailable, and the internal
		// files folder is used then.
		java.io.File dir = external ? context.getExternalFilesDir(null) : null;
		return dir != null ? dir : context.getFilesDir();
	}

	static String getStorageDirectory(boolean external) {
		return getExportDirectory(external).getPath();
	}

	/** The folder of the upload jobs: the data folder, where UploadFile also keeps their inputs and bodies. */
	static String uploadDirectory(boolean external) {
		return getStorageDirectory(external);
	}

	static String databaseDirectory() {
		// The folder that holds meter.db; the file itself does not need to exist yet.
		return MeterApplication.getContext().getDatabasePath("meter.db").getParent();
	}

	/** The folder of the database; the wake lock flag makes no difference here. */
	static String getDatabaseDir(boolean releaseWakeLock) {
		return databaseDirectory();
	}

	static String dataDirectory() {
		return MeterApplication.getContext().getFilesDir().getPath();
	}

	/** A new file in the cache folder, named by the pattern with a number for its %d. */
	static java.io.File createTempFile(String pattern, boolean external) {
		Context context = MeterApplication.getContext();
		java.io.File dir = external ? context.getExternalCacheDir() : null;
		if (dir == null) {
			dir = context.getCacheDir();
		}
		java.io.File file;
		do {
			// The pattern must hold one integer conversion, such as "track-%d.gpx". The counter is
			// raised before each try and names already on disk are skipped, so with track-1.gpx
			// and track-2.gpx present, the first call returns track-3.gpx. A File object is only a
			// path; nothing is created on disk here.
			file = new java.io.File(dir, String.format(Locale.US, pattern, ++tempFileCount));
		} while (file.exists());
		return file;
	}

	// ---- App ----

	static Context getContext() {
		return MeterApplication.getContext();
	}

	static SharedPreferences getPreferences() {
		// Every preference key of this class (appInstanceId, supportId, serverHost and the others)
		// lives in this one default preferences file.
		return android.preference.PreferenceManager.getDefaultSharedPreferences(MeterApplication.getContext());
	}

	/** The app's name, from its manifest label. */
	static String getAppName() {
		Context context = MeterApplication.getContext();
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	static String getAppVersion() {
		Context context = MeterApplication.getContext();
		try {
			// On a missing package, "" is returned instead of null.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * The handler in place before installExceptionHandler; it still receives every uncaught
	 * exception, and removeExceptionHandler restores it.
	 */
	private static Thread.UncaughtExceptionHandler previousHandler;
	private static boolean exceptionHandlerInstalled;

	/** Whether uncaught exceptions are written to the app's log (a saved preference). */
	static boolean isExceptionHandlerEnabled() {
		// Defaults to false when the preference was never saved.
		return getPreferences().getBoolean("exceptionHandlerEnabled", false);
	}

	static void setExceptionHandlerEnabled(boolean enabled) {
		getPreferences().edit().putBoolean("exceptionHandlerEnabled", enabled).apply();
	}

	/** Writes each uncaught exception to the app's log before the earlier handler takes it. */
	static void installExceptionHandler() {
		// The flag keeps a second call from wrapping the handler again, which would log each
		// exception twice and store this class's own handler as the previous one.
		if (exceptionHandlerInstalled) {
			return;
		}
		exceptionHandlerInstalled = true;
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable error) {
				// Logging happens first because the platform's default handler ends the process.
				AppLog.logMessage("Uncaught exception in " + thread.getName() + ": " + android.util.Log.getStackTraceString(error));
				// Without a previous handler the exception is only logged, and the thread ends
				// without the platform's crash handling.
				if (previousHandler != null) {
					previousHandler.uncaughtException(thread, error);
				}
			}
		});
	}

	static void removeExceptionHandler() {
		if (exceptionHandlerInstalled) {
			// Restores whatever was installed before, even null.
			Thread.setDefaultUncaughtExceptionHandler(previousHandler);
			exceptionHandlerInstalled = false;
		}
	}

	private static boolean bluetoothDisabled;

	/** Keeps the app from Bluetooth while set. */
	static void setBluetoothDisabled(boolean disabled) {
		// Only sets the flag; isBluetoothBlocked reads it back.
		bluetoothDisabled = disabled;
	}

	static boolean isBluetoothBlocked() {
		return bluetoothDisabled;
	}

	static String getAppBundleName() {
		return MeterApplication.getContext().getPackageName();
	}

	/** Which of the apps this is, from its package: com.lanteza.meter.cycle is the cycling app. */
	static ActivityType2 getAppType() {
		String name = MeterApplication.getContext().getPackageName();
		// Takes the text after the package's last dot: a package ending in .walk gives Walk, and
		// any unlisted ending gives Run.
		String flavor = name.substring(name.lastIndexOf('.') + 1);
		switch (flavor) {
			case "cycle":
				return ActivityType2.Cycle;
			case "walk":
				return ActivityType2.Walk;
			case "run5k":
				return ActivityType2.Run5K;
			default:
				return ActivityType2.Run;
		}
	}

	/** The activity type that the app records by default. */
	static ActivityType2 getWorkoutType() {
		return getAppType();
	}

	/** The product as the web server names it (cyclemeter for the cycling app). */
	static String getProductId() {
		// Follows getAppType, so the package suffix decides, and Run is the fallback here as well.
		switch (getAppType()) {
			case Cycle:
				return "cyclemeter";
			case Walk:
				return "walkmeter";
			case Run5K:
				return "5krunmeter";
			default:
				return "runmeter";
		}
	}

	static String getProductName() {
		return getAppName();
	}

	/** The line under emails and shared texts: sent with the app, and the web site. */
	static String getEmailFooter() {
		// The localized format must take the app name first and the base URL second.
		return format(localize("EmailFooterFmt"), getAppName(), getBaseUrl());
	}

	static String getBuildNumber() {
		Context context = MeterApplication.getContext();
		try {
			// versionCode as text; "" when the package cannot be found.
			return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	static String getCompanyName() {
		return "Lanteza";
	}

	static String getSystemName() {
		return "Android";
	}

	static String getSystemVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	static String getDeviceModel() {
		return android.os.Build.MODEL;
	}

	/** The host of the app's web server: the "serverHost" preference, this machine when it is not set. */
	static String serverHost() {
		// Read from preferences on each call, so a changed host applies to the next request.
		return getPreferences().getString("serverHost", "localhost");
	}

	/** The web server's address with the scheme ("https://host"). */
	static String getServerUrl(String scheme) {
		return scheme + "://" + serverHost();
	}

	static String getBaseUrl() {
		return getServerUrl("https");
	}

	static boolean isWebScheme(String scheme) {
		// Case does not matter, so "HTTPS" counts too; null gives false.
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	/** The text of an asset file, or null when it cannot be read. */
	static String readAssetText(String name) {
		// The whole asset is read into memory, then decoded as UTF-8; a missing asset is logged
		// and gives null.
		try (InputStream in = MeterApplication.getContext().getAssets().open(name)) {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			return bytesToString(out.toByteArray());
		} catch (IOException e) {
			AppLog.logMessage("readAssetText " + name + ": " + e);
			return null;
		}
	}

	static android.graphics.Point getScreenSize() {
		// Pixel size in the current orientation, so width and height swap when the device rotates.
		android.util.DisplayMetrics metrics = MeterApplication.getContext().getResources().getDisplayMetrics();
		return new android.graphics.Point(metrics.widthPixels, metrics.heightPixels);
	}

	/** A text size in scaled pixels (sp) in pixels. */
	static float scaledSize(float size) {
		return android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_SP, size,
				MeterApplication.getContext().getResources().getDisplayMetrics());
	}

	static int defaultTextColor() {
		// Follows the night-mode flag of the app's current configuration.
		return isDarkMode() ? android.graphics.Color.WHITE : android.graphics.Color.BLACK;
	}

	static String getExternalDir() {
		return getStorageDirectory(true);
	}

	/** The tag of the app's lines in the system log. */
	static String logTag() {
		return "Meter";
	}

	/** An address as its lines joined by ", ". */
	static String formatAddress(android.location.Address address) {
		// Starts from "" and walks through getMaxAddressLineIndex inclusive; join skips null or
		// empty lines, so gaps add no separators. An address without lines has a maximum index of
		// -1 and gives "".
		String text = "";
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			text = join(text, ", ", address.getAddressLine(i));
		}
		return text;
	}

	static int statusBarHeight() {
		Resources resources = MeterApplication.getContext().getResources();
		// getIdentifier returns 0 when the platform has no such dimension, which gives a height of
		// 0.
		int id = resources.getIdentifier("status_bar_height", "dimen", "android");
		return id == 0 ? 0 : resources.getDimensionPixelSize(id);
	}

	/** Whether the device has a web view to show pages in. */
	static boolean isWebSupported() {
		return MeterApplication.getContext().getPackageManager().hasSystemFeature("android.software.webview");
	}

	static boolean isNetworkAvailable() {
		android.net.ConnectivityManager manager = (android.net.ConnectivityManager) MeterApplication.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no default network getActiveNetworkInfo is null, which counts as offline.
		android.net.NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * An image of the app by file name (asset images/name, else the drawable resource of that name
	 * without extension); null when there is none.
	 */
	static android.graphics.drawable.Drawable loadIcon(String name) {
		Context context = MeterApplication.getContext();
		// The asset wins over a resource of the same name; any IOException, including a missing
		// asset, falls through to the resource lookup.
		try (InputStream in = context.getAssets().open("images/" + name)) {
			return android.graphics.drawable.Drawable.createFromStream(in, name);
		} catch (IOException e) {
			// Only the last extension is removed: "bike.png" looks up the drawable "bike".
			String resource = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
			int id = context.getResources().getIdentifier(resource, "drawable", context.getPackageName());
			return id == 0 ? null : androidx.core.content.ContextCompat.getDrawable(context, id);
		}
	}

	/** An image by file name, tinted with color (-1 leaves it as it is). */
	static android.graphics.drawable.Drawable loadIcon(String name, int color) {
		android.graphics.drawable.Drawable icon = loadIcon(name);
		if (icon != null && color != -1) {
			// mutate() gives the icon its own state, so the tint does not reach other drawables
			// that share the same resource.
			icon = icon.mutate();
			// SRC_IN keeps the icon's transparency and paints its visible pixels in color.
			icon.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		return icon;
	}

	static android.graphics.drawable.Drawable toDrawable(android.graphics.Bitmap bitmap) {
		return new android.graphics.drawable.BitmapDrawable(MeterApplication.getContext().getResources(), bitmap);
	}

	/** A bitmap scaled to a square of the given size in pixels, as a drawable. */
	static android.graphics.drawable.Drawable toDrawable(android.graphics.Bitmap bitmap, int size) {
		// Scaled to size by size without keeping the aspect ratio; true asks for filtering while
		// scaling.
		return toDrawable(android.graphics.Bitmap.createScaledBitmap(bitmap, size, size, true));
	}

	static android.graphics.Bitmap toBitmap(android.graphics.drawable.Drawable drawable) {
		// A BitmapDrawable hands back its own bitmap, not a copy, so recycling the result also
		// affects the drawable.
		if (drawable instanceof android.graphics.drawable.BitmapDrawable) {
			return ((android.graphics.drawable.BitmapDrawable) drawable).getBitmap();
		}
		// Intrinsic sizes are -1 for drawables without a size, and createBitmap rejects sizes
		// below 1, hence the minimum of 1.
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
				Math.max(1, drawable.getIntrinsicHeight()), android.graphics.Bitmap.Config.ARGB_8888);
		android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
		// This changes the drawable's own bounds as a side effect.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	static android.graphics.Bitmap decodeBitmap(byte[] bytes) {
		return android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/** The app's text style of a size, bold or regular. */
	static TextStyler textStyle(float size, boolean bold) {
		return new TextStyler(bold ? TextStyle.BoldApp : TextStyle.App, size);
	}

	// ---- Metrics ----

	/** Which split a metric reads: CurrentSplit..., PreviousSplit..., TrailingSplit...; Invalid for others. */
	static SplitPeriod segmentPeriodOf(Enum<?> metric) {
		// Works from the enum constant's name, so any enum can be passed, and renaming a constant
		// changes its period: "CurrentSplitSpeed" gives Current.
		String name = metric.name();
		if (name.startsWith("CurrentSplit")) {
			return SplitPeriod.Current;
		}
		if (name.startsWith("PreviousSplit")) {
			return SplitPeriod.Previous;
		}
		if (name.startsWith("TrailingSplit")) {
			return SplitPeriod.Trailing;
		}
		return SplitPeriod.Invalid;
	}

	/** Which interval a metric reads: CurrentInterval... or PreviousInterval...; Invalid for others. */
	static RecordingPeriod summaryPeriodOf(Enum<?> metric) {
		String name = metric.name();
		if (name.startsWith("CurrentInterval")) {
			return RecordingPeriod.Current;
		}
		if (name.startsWith("PreviousInterval")) {
			return RecordingPeriod.Previous;
		}
		return RecordingPeriod.Invalid;
	}

	/** The pane that groups a metric, from its name; None for the plain ones. */
	static PaneType getPaneType(Enum<?> metric) {
		String name = metric.name();
		// The checks run in this order and the first match wins, so a name that starts with
		// "CurrentSplit" and also contains "Odometer" is a CurrentSplit pane. "AveragePower"
		// itself is None; only longer names that start with it give AveragePower.
		if (name.startsWith("CurrentSplit")) {
			return PaneType.CurrentSplit;
		}
		if (name.startsWith("PreviousSplit")) {
			return PaneType.PreviousSplit;
		}
		if (name.startsWith("TrailingSplit")) {
			return PaneType.TrailingSplit;
		}
		if (name.startsWith("CurrentInterval")) {
			return PaneType.CurrentInterval;
		}
		if (name.startsWith("PreviousInterval")) {
			return PaneType.PreviousInterval;
		}
		if (name.startsWith("FromCompetitors") || name.startsWith("FromBest") || name.startsWith("FromMedian")
				|| name.startsWith("FromWorst") || name.startsWith("FromAnyBMW")) {
			return PaneType.Competitors;
		}
		if (name.contains("Odometer")) {
			return PaneType.Odometer;
		}
		if (name.endsWith("Link")) {
			return PaneType.Link;
		}
		if (name.startsWith("PeakPower")) {
			return PaneType.PeakPower;
		}
		if (name.startsWith("AveragePower") && !name.equals("AveragePower")) {
			return PaneType.AveragePower;
		}
		return PaneType.None;
	}

	/** The title of a metric: the text under "StatsItem" and its name. */
	static String getMetricTitle(Enum<?> metric) {
		// A missing text key shows as the key itself, such as "StatsItem" followed by the metric's
		// name.
		return localize("StatsItem" + metric.name());
	}

	static String getPaneTypeLabel(PaneType pane) {
		// None and any pane not listed give an empty label.
		switch (pane) {
			case CurrentSplit:
				return localize("PaneCurrentSplit");
			case PreviousSplit:
				return localize("PanePreviousSplit");
			case TrailingSplit:
				return localize("PaneTrailingSplit");
			case CurrentInterval:
				return localize("PaneCurrentInterval");
			case PreviousInterval:
				return localize("PanePreviousInterval");
			case Competitors:
				return localize("PaneCompetitors");
			case Odometer:
				return localize("PaneOdometer");
			case Link:
				return localize("PaneLink");
			case PeakPower:
				return localize("PanePeakPower");
			case Labs:
				return localize("PaneLabs");
			case AveragePower:
				return localize("PaneAveragePower");
			default:
				return "";
		}
	}

	// ---- Sharing and other apps ----

	/** What a share sends: a title or subject, a text, and a file or a link. */
	static final class ShareContent {
		/**
		 * Several fields come in pairs that share reads as alternatives: mimeType or contentType,
		 * subject or title, text or body, file or stream.
		 */
		String title;
		String subject;
		String body;
		String text;
		String mimeType;
		String contentType;
		String url;
		String clipLabel;
		String fileName;
		java.io.File file;
		java.io.File stream;
	}

	/** Offers the content to the apps that take it. */
	static void share(Context context, ShareContent content) {
		android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
		// Each pair falls back to its partner when the first is null, and without either type the
		// share goes out as "text/plain".
		String type = content.mimeType != null ? content.mimeType : content.contentType;
		intent.setType(type != null ? type : "text/plain");
		String subject = content.subject != null ? content.subject : content.title;
		if (subject != null) {
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		}
		// The url goes on its own line after the text; without text, join makes the url the whole
		// text.
		String text = content.text != null ? content.text : content.body;
		if (content.url != null) {
			text = join(text, "\n", content.url);
		}
		if (text != null) {
			intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		}
		java.io.File file = content.file != null ? content.file : content.stream;
		if (file != null) {
			// The content uri and the read grant let the receiving app open a file that it could
			// not read by path.
			intent.putExtra(android.content.Intent.EXTRA_STREAM, fileUri(context, file));
			intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		// The chooser's title is the subject, which may be null.
		launchActivity(context, android.content.Intent.createChooser(intent, subject), "share");
	}

	/** An email to the recipients (comma separated, may be null), with an attachment when given. */
	static void sendEmail(Context context, String recipients, String subject, String body, java.io.File attachment) {
		// An attachment needs ACTION_SEND with the mail type to carry a stream; without one,
		// ACTION_SENDTO with a mailto: uri keeps the choice to mail apps.
		android.content.Intent intent = new android.content.Intent(attachment != null ? android.content.Intent.ACTION_SEND : android.content.Intent.ACTION_SENDTO);
		if (attachment != null) {
			intent.setType("message/rfc822");
			intent.putExtra(android.content.Intent.EXTRA_STREAM, fileUri(context, attachment));
			intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			intent.setData(android.net.Uri.parse("mailto:"));
		}
		if (isNotEmpty(recipients)) {
			// Split on commas without trimming, so two addresses written with ", " keep a leading
			// space on the second.
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients.split(","));
		}
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		launchActivity(context, intent, "email");
	}

	static void sendSms(Context context, String body) {
		// The smsto: uri carries no number, so the user picks the recipient in the messaging app.
		android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_SENDTO, android.net.Uri.parse("smsto:"));
		intent.putExtra("sms_body", body);
		launchActivity(context, intent, "sms");
	}

	/** A content uri through which the manifest's FileProvider hands the file to other apps. */
	static android.net.Uri fileUri(Context context, java.io.File file) {
		// The authority must match the provider declared in the manifest, and the file must lie in
		// a folder that the provider shares; otherwise getUriForFile throws
		// IllegalArgumentException.
		return androidx.core.content.FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
	}

	/** Opens the file in an app that shows its type. */
	static void openFile(Context context, java.io.File file, String mimeType) {
		android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(fileUri(context, file), mimeType);
		intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The file name only labels the attempt in the log.
		launchActivity(context, intent, file.getName());
	}

	static android.content.Intent createViewIntent(String url) {
		return new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url));
	}

	/** Starts the intent; when no app takes it, says so. what names it in the log. */
	static void launchActivity(Context context, android.content.Intent intent, String what) {
		try {
			// Only ActivityNotFoundException is caught; other failures from startActivity
			// propagate.
			context.startActivity(intent);
		} catch (android.content.ActivityNotFoundException e) {
			AppLog.logMessage("launchActivity " + what + ": " + e);
			showError(context, e);
		}
	}

	/** Tells the user of the error in an alert. */
	static void showError(Context context, Exception error) {
		AppLog.logMessage("showError: " + error);
		new android.app.AlertDialog.Builder(context)
				.setTitle(localize("Error"))
				.setMessage(error.getLocalizedMessage())
				.setPositiveButton(localize("OK"), null)
				.show();
	}

	static boolean copyToClipboard(String text, String label, Context context) {
		// Without a clipboard service nothing is copied and false is returned.
		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard == null) {
			return false;
		}
		clipboard.setPrimaryClip(android.content.ClipData.newPlainText(label, text));
		return true;
	}

	// ---- Screens ----

	/** The app's theme and the screen orientation setting (0 rotates, 1 portrait, 2 landscape). */
	static void applyTheme(android.app.Activity activity) {
		// setTheme affects only views inflated afterwards, so this has to run before the screen
		// sets its content.
		activity.setTheme(com.lanteza.meter.cycle.R.style.AppTheme);
		switch (screenOrientation) {
			case 1:
				activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case 2:
				activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			default:
				activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				break;
		}
	}

	static void setKeepScreenOn(android.app.Activity activity, boolean on) {
		if (on) {
			activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Keeps the screen on as the screen-on setting asks: 0 lets it lock, 1 keeps it on always, 2
	 * keeps it on while a run is recording.
	 */
	static void applyScreenOn(android.app.Activity activity) {
		// The answer for setting 2 depends on RunModel.isRunActive() at call time, so the flag
		// follows a run only when this is called again after it starts or stops.
		setKeepScreenOn(activity, screenOn == 1 || (screenOn == 2 && RunModel.isRunActive()));
	}

	static void setStatusBarVisible(android.app.Activity activity, boolean visible) {
		if (visible) {
			activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	static void setNavigationVisible(android.app.Activity activity, boolean visible) {
		View decor = activity.getWindow().getDecorView();
		int flags = decor.getSystemUiVisibility();
		// Only the hide-navigation bit changes; every other system UI flag is kept.
		decor.setSystemUiVisibility(visible ? flags & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : flags | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}

	/** The context with the app's theme, for views made outside a screen (pickers in dialogs). */
	static Context themedContext(Context context) {
		return new android.view.ContextThemeWrapper(context, com.lanteza.meter.cycle.R.style.AppTheme);
	}

	/** A screen of at least 600dp on its short side. */
	static boolean isTablet(Context context) {
		// smallestScreenWidthDp does not change with rotation, so a device counts as a tablet in
		// both orientations.
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/** Tells the user that there is no network connection. */
	static void showNoNetworkAlert(Context context) {
		new android.app.AlertDialog.Builder(context)
				.setTitle(localize("NoNetworkTitle"))
				.setMessage(localize("NoNetworkMessage"))
				.setPositiveButton(localize("OK"), null)
				.show();
	}

	static void setHomeAsUpEnabled(androidx.appcompat.app.AppCompatActivity activity, boolean enabled) {
		// A theme without an action bar gives null, and the call then does nothing.
		androidx.appcompat.app.ActionBar bar = activity.getSupportActionBar();
		if (bar != null) {
			bar.setDisplayHomeAsUpEnabled(enabled);
		}
	}

	static void setHomeButtonEnabled(androidx.appcompat.app.AppCompatActivity activity, boolean enabled) {
		androidx.appcompat.app.ActionBar bar = activity.getSupportActionBar();
		if (bar != null) {
			bar.setHomeButtonEnabled(enabled);
		}
	}

	/** Starts the intent for a result; when no app takes it, says so. what names it in the log. */
	static void launchActivityForResult(android.app.Activity activity, android.content.Intent intent, int requestCode, String what) {
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (android.content.ActivityNotFoundException e) {
			AppLog.logMessage("launchActivityForResult " + what + ": " + e);
			showError(activity, e);
		}
	}

	static void launchActivityFromFragment(androidx.fragment.app.Fragment fragment, android.content.Intent intent, int requestCode, String what) {
		try {
			fragment.startActivityForResult(intent, requestCode);
		} catch (android.content.ActivityNotFoundException e) {
			AppLog.logMessage("launchActivityFromFragment " + what + ": " + e);
			// requireContext throws when the fragment is no longer attached.
			showError(fragment.requireContext(), e);
		}
	}

	static android.graphics.drawable.Drawable getAppIconDrawable() {
		Context context = MeterApplication.getContext();
		return context.getApplicationInfo().loadIcon(context.getPackageManager());
	}

	/** The scheme of the company's links (lanteza:). */
	static boolean isLantezaScheme(String scheme) {
		return "lanteza".equalsIgnoreCase(scheme);
	}

	/** The scheme of this app's own links (app-cycle: for the cycling app). */
	static boolean isAppScheme(String scheme) {
		// The expected scheme is "app-" plus the lower-cased type name: Cycle gives "app-cycle",
		// Run5K gives "app-run5k". A null scheme gives false.
		return scheme != null && scheme.equalsIgnoreCase("app-" + getAppType().name().toLowerCase(Locale.US));
	}

	// ---- Screen ----

	/** The size of a line of text in the style, in pixels. */
	static SizeF measureText(String text, TextStyler style) {
		android.graphics.Paint paint = new android.graphics.Paint();
		style.applyTo(paint);
		// Width comes from measureText, height from the font's recommended line spacing, so a
		// single line's height does not depend on the text.
		return SizeF.of(paint.measureText(text), paint.getFontSpacing());
	}

	/** Density-independent pixels to pixels. */
	static int dpToPx(float dp) {
		// Rounded to the nearest pixel: 16 dp at density 2.625 is 42.0, giving 42 px.
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	static int generateViewId() {
		return View.generateViewId();
	}

	static void runOnMainThread(Runnable runnable) {
		// On the main thread the runnable runs before this returns; from any other thread it is
		// queued and this returns at once.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}

	/** The name of a day of the week, 1 for Sunday to 7 for Saturday. */
	static String getWeekdayName(int weekday) {
		// getWeekdays() leaves index 0 empty and holds Sunday to Saturday at 1 to 7; the
		// arithmetic keeps 1 to 7 as they are and wraps 0 to 7 and 8 to 1.
		return new java.text.DateFormatSymbols(locale).getWeekdays()[(weekday - 1 + 7) % 7 + 1];
	}

	/** The name of a first weekday setting, where 0 (unset) is Sunday. */
	static String firstWeekdayName(int weekday) {
		// 0 becomes Calendar.SUNDAY (1) first: (1 - 1 + 7) % 7 + 1 = 1, which names Sunday.
		return getWeekdayName(weekday == 0 ? Calendar.SUNDAY : weekday);
	}

	/** The user's weight in the unit of the setting. */
	static double getWeight() {
		return getDisplayWeight();
	}

	/** The user's weight in the unit of the setting. */
	static double getDisplayWeight() {
		// Reverses setWeight: 68.04 kg with Pounds gives 68.04 / 0.45359237 ≈ 150.
		return weight / kilogramsPerWeightUnit();
	}

	/** Kilograms in one of the setting's weight unit. */
	private static double kilogramsPerWeightUnit() {
		// Kilograms and any unit not listed use 1.0, so the weight is taken as kilograms.
		switch (weightUnit) {
			case Pounds:
				return 0.45359237;
			case Stones:
				return 6.35029318;
			default:
				return 1.0;
		}
	}

	/** The usual estimate of the maximum heart rate from the age, 220 less the age. */
	static int getMaxHeartRate() {
		return 220 - getAge();
	}

	static void setBirthday(TimePoint value) {
		birthday = value;
	}

	/** The user's age in years from the birthday setting; 0 without one. */
	static int getAge() {
		if (birthday == null) {
			return 0;
		}
		Calendar born = newCalendar();
		born.setTime(birthday);
		Calendar now = newCalendar();
		// Counts calendar years, then takes one off when this year's day of the year has not
		// reached the birth day of the year: born on day 200 of 1990, on day 150 of 2024 the
		// result is 34 - 1 = 33.
		int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
		if (now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR)) {
			age--;
		}
		return age;
	}

	static boolean isDarkMode() {
		// The mask keeps only the night bits of uiMode, so other mode bits do not affect the
		// answer.
		int mode = MeterApplication.getContext().getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
		return mode == android.content.res.Configuration.UI_MODE_NIGHT_YES;
	}

	static String threadName() {
		return Thread.currentThread().getName();
	}

	/** Whether times show on a 24-hour clock, as the device is set. */
	static boolean use24HourClock() {
		return android.text.format.DateFormat.is24HourFormat(MeterApplication.getContext());
	}

	/** Whether the app runs on an emulator or a test runtime rather than a device. */
	static boolean isSimulator() {
		String fingerprint = android.os.Build.FINGERPRINT;
		// A missing fingerprint counts as a simulator too.
		return fingerprint == null || fingerprint.startsWith("generic") || fingerprint.contains("robolectric");
	}

	static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	static void runInBackground(Runnable runnable) {
		// Each call starts a new thread; there is no pool or queue.
		new Thread(runnable).start();
	}

	/** Seconds since the device started. */
	static double uptimeSeconds() {
		// elapsedRealtime includes time spent in deep sleep.
		return android.os.SystemClock.elapsedRealtime() / 1000.0;
	}

	static String newUniqueId() {
		return java.util.UUID.randomUUID().toString();
	}

	static Calendar newCalendar() {
		return Calendar.getInstance();
	}

	/** Seconds since 1970 now. */
	static double nowSeconds() {
		return System.currentTimeMillis() / 1000.0;
	}

	private static java.text.SimpleDateFormat isoFormat() {
		// A new formatter on each call, since SimpleDateFormat instances are not thread-safe. The
		// literal 'Z' is right only because the zone is set to UTC.
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(utcTimeZone);
		return format;
	}

	/** A time as ISO 8601 in UTC; with local, in the time zone of the device instead. */
	static String formatDate(TimePoint time, boolean local) {
		if (time == null) {
			return null;
		}
		if (local) {
			// Without setTimeZone this formatter uses the device's default zone, with the app's
			// locale.
			return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale).format(time);
		}
		return isoFormat().format(time);
	}

	/** A date and time to show, in the device's time zone, with or without seconds. */
	static String formatDateTime(TimePoint time, boolean withSeconds) {
		if (time == null) {
			return null;
		}
		// Medium date style always; the time style is medium with seconds, short without.
		return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, withSeconds ? java.text.DateFormat.MEDIUM : java.text.DateFormat.SHORT, locale).format(time);
	}

	/** A time as ISO 8601 in UTC. */
	static String formatTime(TimePoint time) {
		return formatDate(time, false);
	}

	/** A duration in seconds, as h:mm:ss. */
	static String formatTime(double seconds) {
		return formatDuration(seconds);
	}

	/**
	 * A time in UTC, as ISO 8601 ("2020-05-01T10:00:00Z", a zone or none) or as the database
	 * stores it ("2020-05-01 10:00:00.000"); null when it is neither.
	 */
	static TimePoint parseDate(String text) {
		if (isEmpty(text)) {
			return null;
		}
		// Without a 'T' the text is read in the database form, in UTC.
		if (text.indexOf('T') < 0) {
			return parseDate(text, "yyyy-MM-dd HH:mm:ss");
		}
		// The text counts as zoned when it ends in "Z" or in an offset such as "+02:00" or
		// "+0200"; otherwise "Z" is appended so the pattern reads it as UTC: "2020-05-01T10:00:00"
		// becomes "2020-05-01T10:00:00Z".
		boolean zoned = text.endsWith("Z") || text.matches(".*[+-]\\d\\d:?\\d\\d$");
		return parseDate(zoned ? text : text + "Z", ISO_DATE_FORMAT);
	}

	/** A time as the database stores it ("2020-05-01 10:00:00.000"), in the device's time zone. */
	static TimePoint parseLocalDate(String text) {
		if (isEmpty(text)) {
			return null;
		}
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		try {
			// Fractions are cut first, since the pattern has no field for them: "10:00:00.123"
			// becomes "10:00:00". The device's zone applies because the formatter keeps its
			// default.
			return new TimePoint(format.parse(text.trim().replaceFirst("(:\\d\\d)\\.\\d+", "$1")).getTime() / 1000.0);
		} catch (java.text.ParseException e) {
			return null;
		}
	}

	/** A time in the pattern (UTC unless the text gives a zone), fractions of seconds left out; null when it is not one. */
	static TimePoint parseDate(String text, String pattern) {
		if (isEmpty(text)) {
			return null;
		}
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(pattern, Locale.US);
		// UTC applies unless the pattern reads a zone from the text.
		format.setTimeZone(utcTimeZone);
		try {
			// replaceFirst drops only the first fraction after a seconds field; text that does not
			// match the pattern gives null.
			return new TimePoint(format.parse(text.trim().replaceFirst("(:\\d\\d)\\.\\d+", "$1")).getTime() / 1000.0);
		} catch (java.text.ParseException e) {
			return null;
		}
	}

	/** A calendar whose weeks start on the weekday (1 for Sunday to 7 for Saturday). */
	static Calendar calendarForFirstWeekday(int weekday) {
		Calendar calendar = newCalendar();
		// The weekday uses Calendar's numbering, 1 for Sunday to 7 for Saturday, which startOfWeek
		// reads back through getFirstDayOfWeek.
		calendar.setFirstDayOfWeek(weekday);
		return calendar;
	}

	private static TimePoint startOf(Calendar calendar, TimePoint time, int field) {
		// This changes the calendar passed in; the time of day is cleared before the date moves.
		calendar.setTime(time);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		if (field == Calendar.DAY_OF_WEEK) {
			// Days back to the calendar's first weekday: a Wednesday (4) with weeks starting
			// Monday (2) goes back (4 - 2 + 7) % 7 = 2 days; a day that is itself the first
			// weekday goes back 0.
			int days = (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;
			calendar.add(Calendar.DAY_OF_MONTH, -days);
		} else {
			// Setting DAY_OF_MONTH to 1 gives the first of the month; DAY_OF_YEAR to 1 gives
			// January 1.
			calendar.set(field, 1);
		}
		return new TimePoint(calendar.getTimeInMillis() / 1000.0);
	}

	/** The start of the week of a time, in the calendar's weeks. */
	static TimePoint startOfWeek(Calendar calendar, TimePoint time) {
		return startOf(calendar, time, Calendar.DAY_OF_WEEK);
	}

	static TimePoint startOfMonth(Calendar calendar, TimePoint time) {
		return startOf(calendar, time, Calendar.DAY_OF_MONTH);
	}

	static TimePoint startOfYear(Calendar calendar, TimePoint time) {
		return startOf(calendar, time, Calendar.DAY_OF_YEAR);
	}

	/** The start of the day of a time, in the calendar's time zone. */
	static TimePoint toDateTime(Calendar calendar, TimePoint time) {
		// This changes the calendar passed in, and the result is midnight in that calendar's zone,
		// not in UTC.
		calendar.setTime(time);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return new TimePoint(calendar.getTimeInMillis() / 1000.0);
	}

	/** A start time plus a number of seconds. */
	static TimePoint toDateTime(TimePoint start, double seconds) {
		return start.plusSeconds(seconds);
	}

	static Collator getCollator() {
		// Secondary strength ignores case differences but still tells accented letters apart, so
		// "run" equals "Run" while "resume" and "résumé" differ.
		Collator collator = Collator.getInstance();
		collator.setStrength(Collator.SECONDARY);
		return collator;
	}

	// ---- Validity of values (a missing value is stored as -1; altitude -11000, temperature -200) ----

	static boolean isValidPower(double watts) {
		// The -1 marker fails every >= 0 check, while 0 watts counts as a real reading.
		return watts >= 0.0;
	}

	static boolean isValidPower(Integer watts) {
		return watts != null && watts >= 0;
	}

	static boolean isValidSpeed(double speed) {
		return speed >= 0.0;
	}

	static boolean isValidSpeed(Double speed) {
		return speed != null && speed >= 0.0;
	}

	static boolean isValidHeartRate(double bpm) {
		// Heart rate needs more than 0, so a reading of 0 counts as missing too.
		return bpm > 0.0;
	}

	static boolean isValidHeartRate(Integer bpm) {
		return bpm != null && bpm > 0;
	}

	static boolean isValidCadence(double cadence) {
		return cadence >= 0.0;
	}

	static boolean isValidCadence(Integer cadence) {
		return cadence != null && cadence >= 0;
	}

	static boolean isValidTemperature(double celsius) {
		// The bound -100 rejects the -200 marker while keeping real cold readings.
		return celsius > -100.0;
	}

	static boolean isValidTemperature(Double celsius) {
		return celsius != null && celsius > -100.0;
	}

	static boolean isValidTime(double seconds) {
		return seconds >= 0.0;
	}

	static boolean isValidTime(Double seconds) {
		return seconds != null && seconds >= 0.0;
	}

	static boolean isValidDistance(double meters) {
		return meters >= 0.0;
	}

	static boolean isValidDistance(Double meters) {
		return meters != null && meters >= 0.0;
	}

	static boolean isValidPace(double pace) {
		return pace > 0.0;
	}

	static boolean isValidPace(Double pace) {
		return pace != null && pace > 0.0;
	}

	static boolean isValidAltitude(double meters) {
		// The bound -10000 rejects the -11000 marker while keeping real altitudes below sea level.
		return meters > -10000.0;
	}

	static boolean isValidAltitude(Double meters) {
		return meters != null && meters > -10000.0;
	}

	/** A grade in percent; the no-value marker is far outside. */
	static boolean isValidGrade(double percent) {
		// Both ends are open, so exactly 100 or -100 percent fails as well.
		return percent > -100.0 && percent < 100.0;
	}

	static boolean isValidGrade(Double percent) {
		return percent != null && isValidGrade(percent.doubleValue());
	}

	/** A value that is not the -1 "no value" marker. */
	static boolean isValidValue(double value) {
		return value >= 0.0;
	}

	static boolean isValidValue(Number value) {
		return value != null && value.doubleValue() >= 0.0;
	}

	/** The -1 "no value" marker. */
	static boolean isNoValue(double value) {
		return !isValidValue(value);
	}

	static boolean isFiniteValue(double value) {
		// Infinity and NaN both fail; any other value passes, negatives included.
		return !Double.isNaN(value) && !Double.isInfinite(value);
	}

	static boolean isValidStepCadence(double stepsPerMinute) {
		return stepsPerMinute >= 0.0;
	}

	static boolean isValidStepCadence(Integer stepsPerMinute) {
		return stepsPerMinute != null && stepsPerMinute >= 0;
	}

	static boolean isValidStepCount(double steps) {
		return steps >= 0.0;
	}

	static boolean isValidStepCount(Integer steps) {
		return steps != null && steps >= 0;
	}

	/** A left/right balance, in percent. */
	static boolean isValidPowerBalance(double percent) {
		// Both ends are included, so 0 and 100 pass while the -1 marker fails.
		return percent >= 0.0 && percent <= 100.0;
	}

	static boolean isValidPowerBalance(Integer percent) {
		return percent != null && isValidPowerBalance(percent.doubleValue());
	}

	static boolean isValidPowerVariability(double variability) {
		// 0 fails as well as -1, so an index that was never computed is treated as missing.
		return variability > 0.0;
	}

	static boolean isValidPowerVariability(Double variability) {
		return variability != null && variability > 0.0;
	}

	static boolean isValidPowerIntensity(double intensity) {
		return intensity > 0.0;
	}

	static boolean isValidPowerIntensity(Double intensity) {
		return intensity != null && intensity > 0.0;
	}

	static boolean isValidPowerScore(double score) {
		return score > 0.0;
	}

	/** Relative humidity in percent. */
	static boolean isValidHumidity(double percent) {
		// 0 and 100 both pass; the -1 marker fails.
		return percent >= 0.0 && percent <= 100.0;
	}

	static boolean isValidHumidity(Integer percent) {
		return percent != null && isValidHumidity(percent.doubleValue());
	}

	// ---- Units ----

	/**
	 * The units to use for a DistanceUnit2 setting or a DistanceUnit: Miles, Kilometers or
	 * NauticalMiles. AppSetting, None and Limit stand for the app's setting; feet, yards and inches
	 * go with miles, meters with kilometers.
	 */
	private static DistanceUnit2 resolve(Enum<?> unit) {
		// Matching by name lets DistanceUnit2 and DistanceUnit share one mapping; null becomes ""
		// and takes the default branch.
		String name = unit == null ? "" : unit.name();
		switch (name) {
			case "Miles":
			case "Yards":
			case "Feet":
			case "Inches":
				return DistanceUnit2.Miles;
			case "NauticalMiles":
				return DistanceUnit2.NauticalMiles;
			case "Kilometers":
			case "Meters":
			case "Centimeters":
			case "Millimeters":
				return DistanceUnit2.Kilometers;
			default:
				// The default branch uses the app's setting; when that setting is itself the unit
				// being resolved, such as AppSetting, the equality check returns Kilometers
				// instead of recursing without end.
				return distanceMeasure == null || distanceMeasure == unit ? DistanceUnit2.Kilometers : resolve(distanceMeasure);
		}
	}

	/** Meters in one unit of distance. */
	static double metersPerUnit(Enum<?> unit) {
		// Everything that resolves to Kilometers, meters and centimeters included, gives 1000.
		switch (resolve(unit)) {
			case Miles:
				return 1609.344;
			case NauticalMiles:
				return 1852.0;
			default:
				return 1000.0;
		}
	}

	static boolean isMetric(Enum<?> unit) {
		return resolve(unit) == DistanceUnit2.Kilometers;
	}

	/** Meters to the distance unit (km, mi, nmi). */
	static double convertDistance(Enum<?> unit, double meters) {
		// The result is in km, mi or nmi, never in the small units: 5000 m with Miles gives 5000 /
		// 1609.344 ≈ 3.107.
		return meters / metersPerUnit(unit);
	}

	/** Meters per second to km/h, mph or knots. */
	static double convertSpeed(Enum<?> unit, double metersPerSecond) {
		// 10 m/s gives 36.0 km/h, ≈ 22.37 mph or ≈ 19.44 knots.
		return metersPerSecond * 3600.0 / metersPerUnit(unit);
	}

	/** A speed in km/h to meters per second. */
	static double convertSpeed(double kilometersPerHour) {
		// 36 km/h gives 10 m/s.
		return kilometersPerHour / 3.6;
	}

	/** Seconds per meter to seconds per km, mile or nautical mile. */
	static double convertPace(Enum<?> unit, double secondsPerMeter) {
		// 0.3 s/m gives 300 s/km, which formatPace shows as "5:00".
		return secondsPerMeter * metersPerUnit(unit);
	}

	/** Seconds per meter to seconds per km, mile or nautical mile, as the pace pickers show it; 1 gives the unit's meters. */
	static double paceScale(Enum<?> unit, double secondsPerMeter) {
		return convertPace(unit, secondsPerMeter);
	}

	/** A pace in minutes per km to a speed in meters per second. */
	static double convertPace(double minutesPerKilometer) {
		// 5 min/km gives 1000 / 300 ≈ 3.33 m/s; 0 or less gives 0 instead of dividing by zero.
		return minutesPerKilometer > 0.0 ? 1000.0 / (minutesPerKilometer * 60.0) : 0.0;
	}

	/** A length in meters to centimeters or inches. */
	static double convertLength(Enum<?> unit, double meters) {
		// 1.2 m gives 120 cm, or ≈ 47.24 in when the unit is not metric.
		return isMetric(unit) ? meters * 100.0 : meters / 0.0254;
	}

	/** Meters in one of a DistanceUnit; 0 for None. */
	static double metersIn(DistanceUnit unit) {
		// None and any unit not listed give 0, which toDisplayDistance treats as no conversion.
		switch (unit) {
			case Kilometers:
				return 1000.0;
			case Meters:
				return 1.0;
			case Centimeters:
				return 0.01;
			case Millimeters:
				return 0.001;
			case Miles:
				return 1609.344;
			case NauticalMiles:
				return 1852.0;
			case Yards:
				return 0.9144;
			case Feet:
				return 0.3048;
			case Inches:
				return 0.0254;
			default:
				return 0.0;
		}
	}

	static String unitLabel(DistanceUnit unit) {
		switch (unit) {
			case Kilometers:
				return "km";
			case Meters:
				return "m";
			case Centimeters:
				return "cm";
			case Millimeters:
				return "mm";
			case Miles:
				return "mi";
			case NauticalMiles:
				return "nmi";
			case Yards:
				return "yd";
			case Feet:
				return "ft";
			case Inches:
				return "in";
			default:
				return "";
		}
	}

	/** A value in the unit, in meters. */
	static double convertDistance(double value, DistanceUnit unit) {
		return value * metersIn(unit);
	}

	/** Meters as a value in the unit. */
	static double toDisplayDistance(double meters, DistanceUnit unit) {
		double scale = metersIn(unit);
		// A scale of 0 leaves meters unchanged instead of dividing by zero.
		return scale > 0.0 ? meters / scale : meters;
	}

	/** A value in the unit with a number of decimals. */
	static String formatDistance(double value, DistanceUnit unit, int decimals, boolean withUnit) {
		// The decimal count goes into the format: 2 gives "%.2f", so 1.234 km shows as "1.23 km"
		// with the app's locale.
		return withUnit(String.format(locale, "%." + decimals + "f", value), unitLabel(unit), withUnit);
	}

	/** A climb speed in meters per second to meters or feet an hour. */
	static double convertClimbSpeed(Enum<?> unit, double metersPerSecond) {
		// 0.1 m/s gives 360 m an hour, or ≈ 1181 ft in non-metric units.
		return convertElevation(unit, metersPerSecond * 3600.0);
	}

	/** Meters to meters or feet. */
	static double convertElevation(Enum<?> unit, double meters) {
		// 100 m gives ≈ 328.08 ft in non-metric units.
		return isMetric(unit) ? meters : meters / 0.3048;
	}

	/** Meters per second from a distance and a time; 0 without time. */
	static double computeSpeed(double meters, double seconds) {
		return seconds > 0.0 ? meters / seconds : 0.0;
	}

	/** a divided by b: RateMeter's measure per time (grade, climb speed, steps a second); 0 when b is 0. */
	static double inverseRate(double a, double b) {
		return computeRatio(a, b);
	}

	/** The value, or null when it is not a finite number. */
	static Double sanitizeDouble(double value) {
		return isFiniteValue(value) ? value : null;
	}

	/** value when it is valid, else otherwise. */
	static double valueOr(double value, double otherwise) {
		return isValidValue(value) ? value : otherwise;
	}

	/** A speed in meters per second rounded to one decimal in the app's units, so equal displays tie. */
	static double roundSpeed(double metersPerSecond) {
		// scale is the display units per m/s, 3.6 for kilometers: 5.03 m/s gives 18.108, rounded
		// to 18.1 km/h, and returns 18.1 / 3.6 ≈ 5.028 m/s.
		double scale = convertSpeed(distanceMeasure, 1.0);
		return Math.round(metersPerSecond * scale * 10.0) / 10.0 / scale;
	}

	/** a divided by b; 0 when b is 0. */
	static double computeRatio(double a, double b) {
		return b != 0.0 ? a / b : 0.0;
	}

	static boolean isValidPoint(TrackPoint point) {
		// Null or out-of-range coordinates give false, as does (0, 0).
		return point != null && isValidCoordinate(point.getLatitude(), point.getLongitude());
	}

	/** A sample value that is not the -1 "no value" marker. */
	static boolean isValidPoint(double value) {
		return isValidValue(value);
	}

	static double fahrenheitToCelsius(double fahrenheit) {
		// 212 °F gives 100 °C.
		return (fahrenheit - 32.0) * 5.0 / 9.0;
	}

	static double celsiusToFahrenheit(double celsius) {
		// 100 °C gives 212 °F.
		return celsius * 9.0 / 5.0 + 32.0;
	}

	/** Degrees Celsius in the unit of the setting. */
	static double convertTemperature(double celsius) {
		return useCelsius ? celsius : celsiusToFahrenheit(celsius);
	}

	/** A distance or speed in the app's units to metric (miles to kilometers); metric stays. */
	static double toMetric(double value) {
		// With miles as the setting, 10 gives 10 × 1609.344 / 1000 ≈ 16.09; a metric setting
		// returns the value unchanged.
		return isMetric(distanceMeasure) ? value : value * metersPerUnit(distanceMeasure) / 1000.0;
	}

	/** A metric distance or speed to the app's units (kilometers to miles); metric stays. */
	static double fromMetric(double value) {
		// The reverse of toMetric: 16.09 with miles gives ≈ 10.
		return isMetric(distanceMeasure) ? value : value * 1000.0 / metersPerUnit(distanceMeasure);
	}

	/** The corners of a box around a point. */
	static final class LatLngPair {
		/**
		 * northWest has the larger latitude and smaller longitude, southEast the opposite.
		 */
		final com.google.android.gms.maps.model.LatLng northWest;
		final com.google.android.gms.maps.model.LatLng southEast;

		LatLngPair(com.google.android.gms.maps.model.LatLng northWest, com.google.android.gms.maps.model.LatLng southEast) {
			this.northWest = northWest;
			this.southEast = southEast;
		}
	}

	/** The box that reaches radius meters from the point each way. */
	static LatLngPair latLngPair(double latitude, double longitude, double radius) {
		// One degree of latitude is taken as 111320 m everywhere: 1113.2 m gives 0.01 degrees.
		double latitudeDelta = radius / 111320.0;
		// A longitude degree shrinks with the cosine of the latitude, so at 60° the same 1113.2 m
		// gives 0.02 degrees; the minimum keeps the divisor from reaching zero at the poles.
		double longitudeDelta = radius / (111320.0 * Math.max(0.000001, Math.cos(Math.toRadians(latitude))));
		return new LatLngPair(new com.google.android.gms.maps.model.LatLng(latitude + latitudeDelta, longitude - longitudeDelta),
				new com.google.android.gms.maps.model.LatLng(latitude - latitudeDelta, longitude + longitudeDelta));
	}

	/** The distance in meters between two points on the earth. */
	static double distanceBetween(TrackPoint a, TrackPoint b) {
		float[] results = new float[1];
		// The platform computes the distance on the WGS84 ellipsoid and writes it, in meters, into
		// results[0].
		android.location.Location.distanceBetween(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude(), results);
		return results[0];
	}

	static boolean isValidCoordinate(double latitude, double longitude) {
		// Both ends of each range count, while exactly (0, 0) is treated as an unset fix.
		return latitude >= -90.0 && latitude <= 90.0 && longitude >= -180.0 && longitude <= 180.0
				&& !(latitude == 0.0 && longitude == 0.0);
	}

	/** Seconds per meter from a distance and a time; 0 without distance. */
	static double computePace(double meters, double seconds) {
		// 1000 m in 300 s gives 0.3 s/m; a distance of 0 or less gives 0 instead of infinity.
		return meters > 0.0 ? seconds / meters : 0.0;
	}

	/** Seconds per meter for a speed in meters per second; 0 for no speed. */
	static double speedToPace(double metersPerSecond) {
		return metersPerSecond > 0.0 ? 1.0 / metersPerSecond : 0.0;
	}

	/** Meters per second for a pace in seconds per meter; 0 for no pace. */
	static double paceToSpeed(double secondsPerMeter) {
		// A pace and a speed are each other's reciprocal, so the same function serves both ways: 4
		// m/s gives 0.25 s/m, and 0.25 s/m gives 4 m/s.
		return speedToPace(secondsPerMeter);
	}

	/** Seconds per km, mile or nautical mile for a pace in seconds per meter, as the Stopwatch's pace rows hand it. */
	static double speedToPace(Enum<?> unit, double secondsPerMeter) {
		return convertPace(unit, secondsPerMeter);
	}

	static String distanceUnitLabel(Enum<?> unit) {
		switch (resolve(unit)) {
			case Miles:
				return "mi";
			case NauticalMiles:
				return "nmi";
			default:
				return "km";
		}
	}

	static String speedUnitLabel(Enum<?> unit) {
		switch (resolve(unit)) {
			case Miles:
				return "mph";
			case NauticalMiles:
				return "kn";
			default:
				return "km/h";
		}
	}

	static String elevationUnitLabel(Enum<?> unit) {
		return isMetric(unit) ? "m" : "ft";
	}

	static String paceUnitLabel(Enum<?> unit) {
		return "/" + distanceUnitLabel(unit);
	}

	private static String withUnit(String value, String unit, boolean withUnit) {
		return withUnit ? value + " " + unit : value;
	}

	/**
	 * A distance in meters in the unit: signed puts "+" before a positive value; withUnit adds
	 * the unit; precise gives two decimals instead of one.
	 */
	static String formatDistance(Enum<?> unit, double meters, boolean signed, boolean withUnit, boolean precise) {
		// With precise the value gets two decimals, else one: 1609.344 m with Miles gives "1.0",
		// or "1.00" when precise.
		String value = format(precise ? "%.2f" : "%.1f", convertDistance(unit, meters));
		// Only positive values get the "+" sign; negative values carry "-" already and zero stays
		// unsigned.
		if (signed && meters > 0.0) {
			value = "+" + value;
		}
		return withUnit(value, distanceUnitLabel(unit), withUnit);
	}

	/** A distance in meters as a number in the unit, as the outlier logs print it. */
	static double formatDistance(Enum<?> unit, double meters) {
		return convertDistance(unit, meters);
	}

	static String formatDistance(Enum<?> unit, double meters, boolean withUnit) {
		return formatDistance(unit, meters, false, withUnit, false);
	}

	static String formatDistance(Enum<?> unit, double meters, boolean signed, boolean withUnit) {
		return formatDistance(unit, meters, signed, withUnit, false);
	}

	/** Meters as whole meters or feet, with the unit when withUnit; signed puts "+" before a gain. */
	static String formatElevation(Enum<?> unit, double meters, boolean withUnit, boolean signed) {
		// Rounded to whole units after conversion: 100 m gives "100" or "328".
		String value = format("%d", Math.round(convertElevation(unit, meters)));
		if (signed && meters > 0.0) {
			value = "+" + value;
		}
		return withUnit(value, elevationUnitLabel(unit), withUnit);
	}

	/** Meters in the app's units, with the unit. */
	static String formatElevation(double meters) {
		return formatElevation(distanceMeasure, meters, true, false);
	}

	static double formatElevation(Enum<?> unit, double meters) {
		return convertElevation(unit, meters);
	}

	/** Meters per second as km/h, mph or knots with one decimal. */
	static String formatSpeed(Enum<?> unit, double metersPerSecond, boolean withUnit) {
		return withUnit(format("%.1f", convertSpeed(unit, metersPerSecond)), speedUnitLabel(unit), withUnit);
	}

	/** Meters per second in the app's units. */
	static String formatSpeed(double metersPerSecond, boolean withUnit) {
		return formatSpeed(distanceMeasure, metersPerSecond, withUnit);
	}

	static double formatSpeed(Enum<?> unit, double metersPerSecond) {
		return convertSpeed(unit, metersPerSecond);
	}

	/** Seconds per unit of distance as m:ss. */
	static String formatPace(double seconds) {
		// Rounded to whole seconds before splitting, so 299.6 gives "5:00"; minutes are never
		// carried into hours, so 3900 gives "65:00".
		long total = Math.round(seconds);
		return format("%d:%02d", total / 60, total % 60);
	}

	/** Seconds per meter as m:ss per km, mile or nautical mile. */
	static String formatPace(Enum<?> unit, double secondsPerMeter, boolean withUnit) {
		return withUnit(formatPace(convertPace(unit, secondsPerMeter)), "/" + distanceUnitLabel(unit), withUnit);
	}

	/** Seconds as h:mm:ss, or m:ss under an hour. */
	static String formatDuration(double seconds) {
		// Rounded first: 59.6 gives "1:00", 125 gives "2:05", and 3725 gives "1:02:05".
		long total = Math.round(seconds);
		if (total >= 3600) {
			return format("%d:%02d:%02d", total / 3600, total / 60 % 60, total % 60);
		}
		return format("%d:%02d", total / 60, total % 60);
	}

	/** Seconds as a plain whole number, as the CSV files give them. */
	static String formatSeconds(double seconds) {
		return format("%d", Math.round(seconds));
	}

	/** A number with two decimals, as the CSV files give them. */
	static String formatRaw(double value) {
		return format("%.2f", value);
	}

	static String formatWholeNumber(double value) {
		return format("%d", Math.round(value));
	}

	static String formatPower(double watts, boolean withUnit) {
		return withUnit(formatWholeNumber(watts), "W", withUnit);
	}

	/** Watts as a plain whole number. */
	static String formatPower(double watts) {
		return formatPower(watts, false);
	}

	static String formatHeartRate(double bpm, boolean withUnit) {
		return withUnit(formatWholeNumber(bpm), "bpm", withUnit);
	}

	static String formatCadence(double rpm, boolean withUnit) {
		return withUnit(formatWholeNumber(rpm), "rpm", withUnit);
	}

	static String formatStepCadence(double stepsPerMinute, boolean withUnit) {
		return withUnit(formatWholeNumber(stepsPerMinute), "spm", withUnit);
	}

	static String formatSteps(double steps, boolean withUnit) {
		return withUnit(formatWholeNumber(steps), "steps", withUnit);
	}

	/** Energy in kilocalories, or in kilojoules when kilojoules is set. */
	static String formatEnergy(double kilocalories, boolean kilojoules) {
		// One kilocalorie is 4.1868 kJ, so 500 gives "2093 kJ". The caller chooses the unit;
		// useCalories is not read here.
		return kilojoules ? formatWholeNumber(kilocalories * 4.1868) + " kJ" : formatWholeNumber(kilocalories) + " kcal";
	}

	static String formatCalories(double kilocalories, boolean withUnit) {
		return withUnit(formatWholeNumber(kilocalories), "kcal", withUnit);
	}

	/** Degrees Celsius with a number of decimals, in Fahrenheit unless useCelsius. */
	static String formatTemperature(double celsius, int decimals, boolean withUnit) {
		// The conversion is the same as celsiusToFahrenheit, written inline.
		double value = useCelsius ? celsius : celsius * 9.0 / 5.0 + 32.0;
		return withUnit(String.format(locale, "%." + decimals + "f", value), useCelsius ? "\u00b0C" : "\u00b0F", withUnit);
	}

	/** Two temperatures in degrees Celsius as a range in the unit of the setting; empty when neither is valid. */
	static String formatTemperatureRange(double low, double high, int decimals, boolean withUnit) {
		// Only when both ends are invalid does this return ""; with one valid end, both are still
		// formatted.
		if (!isValidTemperature(low) && !isValidTemperature(high)) {
			return "";
		}
		String unit = useCelsius ? "\u00b0C" : "\u00b0F";
		return range(formatTemperature(low, decimals, false), formatTemperature(high, decimals, false), unit, withUnit);
	}

	/** A number with at most two decimals. */
	static String formatNumber(double value) {
		// "0.##" drops trailing zeros, so 2.50 gives "2.5" and 3.0 gives "3", with the app's
		// locale separators.
		return new java.text.DecimalFormat("0.##", java.text.DecimalFormatSymbols.getInstance(locale)).format(value);
	}

	/** A number with one decimal. */
	static String formatDecimal(double value) {
		return format("%.1f", value);
	}

	static String formatPowerVariability(double variability) {
		return format("%.2f", variability);
	}

	static String formatPowerIntensity(double intensity) {
		return format("%.2f", intensity);
	}

	static String formatPowerScore(double score) {
		return formatWholeNumber(score);
	}

	private static String range(String low, String high, String unit, boolean withUnit) {
		// The unit appears once, after the high end: 120 and 150 give "120-150 bpm".
		return withUnit(low + "-" + high, unit, withUnit);
	}

	static String formatPowerRange(int low, int high, boolean withUnit) {
		return range(formatWholeNumber(low), formatWholeNumber(high), "W", withUnit);
	}

	static String formatHeartRateRange(int low, int high, boolean withUnit) {
		return range(formatWholeNumber(low), formatWholeNumber(high), "bpm", withUnit);
	}

	static String formatCadenceRange(int low, int high, boolean withUnit) {
		return range(formatWholeNumber(low), formatWholeNumber(high), "rpm", withUnit);
	}

	static String formatStepCadenceRange(int low, int high, boolean withUnit) {
		return range(formatWholeNumber(low), formatWholeNumber(high), "spm", withUnit);
	}

	/** Two speeds in meters per second as a range in km/h, mph or knots. */
	static String formatSpeedRange(Enum<?> unit, double low, double high, boolean withUnit) {
		return range(formatSpeed(unit, low, false), formatSpeed(unit, high, false), speedUnitLabel(unit), withUnit);
	}

	/** Two paces in seconds per meter as a range per km, mile or nautical mile. */
	static String formatPaceRange(Enum<?> unit, double low, double high, boolean withUnit) {
		return range(formatPace(unit, low, false), formatPace(unit, high, false), "/" + distanceUnitLabel(unit), withUnit);
	}

	/** A grade in percent with one decimal. */
	static String formatGrade(double percent) {
		// "%%" writes a literal percent sign: 4.56 gives "4.6%".
		return format("%.1f%%", percent);
	}

	static String formatVo2Max(double vo2Max) {
		return format("%.1f", vo2Max);
	}

	/** A weight in the unit of the setting, with one decimal and the unit. */
	static String formatWeight(double weight) {
		// Only the label follows weightUnit; the value must already be in that unit, as
		// getDisplayWeight returns it.
		return format("%.1f %s", weight, localize(weightUnit == WeightUnit.Pounds ? "SettingsPoundsAbbrev"
				: weightUnit == WeightUnit.Stones ? "SettingsStonesAbbrev" : "SettingsKilogramsAbbrev"));
	}

	/** Steps per minute for a step count and a time in seconds. */
	static int stepsPerMinute(int steps, double seconds) {
		// 85 steps in 30 s gives 170; a time of 0 or less gives 0.
		return seconds > 0.0 ? (int) Math.round(steps * 60.0 / seconds) : 0;
	}

	static double roundTo(double value, int decimals) {
		// 3.14159 with 2 decimals gives 3.14.
		double scale = Math.pow(10.0, decimals);
		return Math.round(value * scale) / scale;
	}

	/** A left/right balance in percent. */
	static String formatPowerBalance(double percent, boolean withUnit) {
		return withUnit ? formatWholeNumber(percent) + "%" : formatWholeNumber(percent);
	}

	/** A latitude or longitude with six decimals, with a decimal comma when asked. */
	static String formatCoordinate(double degrees, boolean decimalComma) {
		// Locale.US fixes the dot before the optional swap: 47.123456 with decimalComma gives
		// "47,123456".
		String text = String.format(Locale.US, "%.6f", degrees);
		return decimalComma ? text.replace('.', ',') : text;
	}

	// ---- Start chain: screen state, SDKs and announcement intervals ----

	/** When the user last tapped the stopwatch; a tap within 5 s starts the run at once. */
	static TimePoint lastTapTime = distantPast;
	/** When the app last became active; stats refresh at once within 5 s of it. */
	static TimePoint activeSince = TimePoint.now();
	/** The run dialog while one is waiting to be shown, else null. */
	static AppAlertDialog runDialogPending;
	/** The wheel size unit of the bike settings. */
	static DistanceUnit wheelUnit = DistanceUnit.Millimeters;
	/**
	 * distantPast stands for never; distantPast must be declared above these fields for their
	 * initializers to see it.
	 */
	static TimePoint lastUpdateTime = distantPast;
	static TimePoint lastEventTime = distantPast;
	/** The time that cached run dates count from. */
	static TimePoint referenceTime = distantPast;
	/** What the last announced time is reset to. */
	static TimePoint defaultTimePoint = distantPast;
	/** The dialog, session, operation or overlay that is open, else null. */
	static Object activeDialog;
	/**
	 * Typed as Object so any kind of dialog, session or service can be held; null means none.
	 */
	static Object activeSession;
	static Object pendingOperation;
	static Object activeOverlay;
	static Object debugOverride;
	static Object testConfig;
	static Object handledDeepLink;
	static Object locationService;
	static Object locationManager;
	/** Wind directions that the demo and the announcer use instead of the weather's. */
	static RunModel.CompassDirection demoDirection;
	static RunModel.CompassDirection defaultDirection;
	static CalibrationMode strideMeasure = CalibrationMode.Automatic;
	static CalibrationMode strideMeasureMetric = CalibrationMode.Automatic;
	static CalibrationMode speedMode = CalibrationMode.Automatic;
	static CalibrationMode paceMode = CalibrationMode.Automatic;
	static double speedManual;
	static double paceManual;
	static AutoMode trackingMode = AutoMode.Auto;
	/**
	 * -1 means no run or marker is selected.
	 */
	static int selectedRunId = -1;
	static int sensorRunId = -1;
	static int selectionMarker = -1;
	static int zoneSourceId = -1;
	static int defaultThresholdPower;
	static double rawScale;
	static double fallbackDistance;
	static double fallbackTime;
	/** Energy in kilocalories per hour is MET times kilograms. */
	static double metFactor = 1.0;
	static double wheelDiameter;
	/** Meters around a 700x23c wheel. */
	static final double DEFAULT_WHEEL_SIZE = 2.096;
	/**
	 * The default unit system when no setting has been saved: metric.
	 */
	static final boolean DEFAULT_METRIC = true;
	static final DistanceUnit DEFAULT_WHEEL_UNITS = DistanceUnit.Millimeters;
	static boolean billingDisabled;
	static boolean useTestPrices;
	static boolean skipBillingLookup;
	static boolean defaultOptions;
	static boolean showIds;
	static boolean showDebugIds;
	static boolean showDebugTitles;
	static boolean inAppSharing;
	static boolean intervalsEnabled;
	static boolean splitsEnabled;
	static boolean indoorsSupported;
	static boolean preferLongAltitude;
	static boolean sensorStatsEnabled;
	static boolean useElevationSource;
	static boolean useMetricsSeries;
	static boolean useCompactScale;
	static boolean remoteControlStartStop;
	static boolean suppressExports;
	static boolean autoMessagingEnabled;
	static boolean postingSuppressed;
	static boolean urlExportOption;
	static boolean exportUrlEnabled;
	static boolean previewEmails;
	static boolean showEmailPreview;
	static boolean showEmailAsAlert;
	static boolean simulateEmail;
	static boolean forceSimpleMode;
	static boolean noLocationsEnabled;
	static boolean enabledFlag;
	static boolean mockLocationsOnly;
	static boolean selfAllowed;
	static boolean locationBlobsEnabled;
	static boolean useDialogs;
	static boolean intervalLapEnabled;
	static boolean autoPauseEnabled;
	static boolean showSeconds;
	static boolean stopOnNoMovement;
	static boolean storeLocked;
	static boolean hideUserLocation;
	/**
	 * Set before the init calls run, so every later call returns early even when one of those
	 * calls threw.
	 */
	private static boolean sdksStarted;

	/** Starts the analytics, messaging, sign-in and sensor SDKs once, from the first screen. */
	static void initSdks(android.app.Activity activity) {
		if (sdksStarted) {
			return;
		}
		sdksStarted = true;
		// The SDKs start in this fixed order.
		AnalyticsTracker.init();
		PushTokenManager.initialize();
		GoogleSignInHelper.init();
		WahooConnector.init();
	}

	/** Whether a support option (1, 2) is on: all of them are in support mode (the splash hold). */
	static boolean isSupportOption(int option) {
		// The option is not read; every option is on exactly when MeterApplication.supportMode is.
		return MeterApplication.supportMode;
	}

	/** The bad-GPS time shows only when its setting is on. */
	static boolean showBadGpsTime() {
		return badGpsTimeEnabled;
	}

	/** The stopwatch follows the system theme rather than a black or white background. */
	static boolean usesSystemBackground() {
		// Only System counts; any other background follows its own colour.
		return stopwatchBackground == ThemeMode.System;
	}

	/** Detaches a reused view from its old parent so that it can be added to a new one. */
	static void prepareView(View view) {
		// A view can have only one parent, so it must leave the old one before it is added
		// elsewhere.
		if (view.getParent() instanceof android.view.ViewGroup) {
			((android.view.ViewGroup) view.getParent()).removeView(view);
		}
	}

	/** An intent that opens the URL in the app that shows it. */
	static android.content.Intent createIntent(String url) {
		return new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url));
	}

	/** A heart rate reading that a sensor reports and that is valid. */
	static boolean isHeartRateCapable(Integer heartRate) {
		return isValidHeartRate(heartRate);
	}

	/** Seconds between two announcements of a time interval; 0 when off. */
	static double intervalSeconds(AnnouncementMode mode) {
		// Off and any mode not listed give 0, which callers treat as no interval.
		switch (mode) {
			case Minutes1:
				return 60.0;
			case Minutes2:
				return 120.0;
			case Minutes3:
				return 180.0;
			case Minutes4:
				return 240.0;
			case Minutes5:
				return 300.0;
			case Minutes6:
				return 360.0;
			case Minutes7:
				return 420.0;
			case Minutes8:
				return 480.0;
			case Minutes9:
				return 540.0;
			case Minutes10:
				return 600.0;
			case Minutes15:
				return 900.0;
			case Minutes20:
				return 1200.0;
			case Minutes30:
				return 1800.0;
			case Minutes45:
				return 2700.0;
			case Hours1:
				return 3600.0;
			default:
				return 0.0;
		}
	}

	static double timeIntervalLength(AnnouncementMode mode) {
		return intervalSeconds(mode);
	}

	static double updateIntervalSeconds(AnnouncementMode mode) {
		return intervalSeconds(mode);
	}

	/** A time interval as h:mm:ss or m:ss, or "Off". */
	static String formatDuration(AnnouncementMode mode) {
		// Other modes are shown through formatDuration: Minutes45 gives "45:00", Hours1 gives
		// "1:00:00".
		return mode == null || mode == AnnouncementMode.Off ? localize("Off") : formatDuration(intervalSeconds(mode));
	}

	static String formatTimeInterval(AnnouncementMode mode) {
		return formatDuration(mode);
	}

	/** Units of distance between two announcements of a distance interval; 0 when off. */
	private static double distanceIntervalUnits(AnnouncementFrequency frequency) {
		// Off and any frequency not listed give 0; DistanceThird is 1/3, which never comes out as
		// a whole number.
		switch (frequency) {
			case DistanceQuarter:
				return 0.25;
			case DistanceThird:
				return 1.0 / 3.0;
			case DistanceHalf:
				return 0.5;
			case Distance1:
				return 1.0;
			case Distance2:
				return 2.0;
			case Distance5:
				return 5.0;
			case Distance10:
				return 10.0;
			case Distance20:
				return 20.0;
			case Distance25:
				return 25.0;
			case Distance50:
				return 50.0;
			case Distance100:
				return 100.0;
			default:
				return 0.0;
		}
	}

	/** Meters between two announcements of a distance interval in the unit; 0 when off. */
	static double distanceIntervalLength(AnnouncementFrequency frequency, DistanceUnit2 unit) {
		// DistanceQuarter in miles gives 0.25 × 1609.344 = 402.336 m.
		return distanceIntervalUnits(frequency) * metersPerUnit(unit);
	}

	static double getSplitDistanceLength(AnnouncementFrequency frequency, DistanceUnit2 unit) {
		return distanceIntervalLength(frequency, unit);
	}

	static double computeDistanceInterval(AnnouncementFrequency frequency, DistanceUnit2 unit) {
		return distanceIntervalLength(frequency, unit);
	}

	/** A distance interval with its unit, as "0.25 km", or "Off". */
	static String formatDistance(AnnouncementFrequency frequency, DistanceUnit2 unit) {
		if (frequency == null || frequency == AnnouncementFrequency.Off) {
			return localize("Off");
		}
		double units = distanceIntervalUnits(frequency);
		// Whole values show without decimals, others with two: Distance5 gives "5 km",
		// DistanceQuarter "0.25 km", DistanceThird "0.33 km".
		String value = units == Math.rint(units) ? format("%d", (long) units) : format("%.2f", units);
		return withUnit(value, distanceUnitLabel(unit), true);
	}

	/** The time intervals, with Off first when withOff, as texts keyed by their values. */
	static SortedItemList timeIntervalOptions(boolean withOff) {
		ArrayList<AnnouncementMode> modes = new ArrayList<>();
		for (AnnouncementMode mode : AnnouncementMode.values()) {
			if (withOff || mode != AnnouncementMode.Off) {
				modes.add(mode);
			}
		}
		// Sorting by seconds puts Off (0) first and runs from shortest to longest, whatever order
		// the enum declares.
		java.util.Collections.sort(modes, (a, b) -> Double.compare(intervalSeconds(a), intervalSeconds(b)));
		return timeIntervalOptions(modes);
	}

	static SortedItemList timeIntervalOptions(ArrayList<AnnouncementMode> modes) {
		SortedItemList options = SortedItemList.create();
		for (AnnouncementMode mode : modes) {
			// Each option is keyed by the mode's stored value, so a selection can be matched back
			// to its mode.
			options.addText(mode.getValue(), formatDuration(mode));
		}
		return options;
	}

	static SortedItemList createTimeIntervalOptions(boolean withOff) {
		return timeIntervalOptions(withOff);
	}

	/** The distance intervals in the unit, with Off first when withOff. */
	static SortedItemList distanceIntervalOptions(boolean withOff, DistanceUnit2 unit) {
		SortedItemList options = SortedItemList.create();
		// Unlike the time list, these options follow the enum's declaration order with no sort.
		for (AnnouncementFrequency frequency : AnnouncementFrequency.values()) {
			if (withOff || frequency != AnnouncementFrequency.Off) {
				options.addText(frequency.getValue(), formatDistance(frequency, unit));
			}
		}
		return options;
	}

	static SortedItemList createDistanceIntervalOptions(boolean withOff, DistanceUnit2 unit) {
		return distanceIntervalOptions(withOff, unit);
	}

	static SortedItemList createDistanceOptions(boolean withOff, DistanceUnit2 unit) {
		return distanceIntervalOptions(withOff, unit);
	}

	// ---- Tiers, features and support: the support and debug rows show in support mode ----

	static boolean isTierEnabled(int tier) {
		return isSupportOption(tier);
	}

	static boolean isFeatureTypeEnabled(int type) {
		return isSupportOption(type);
	}

	/** Whether the purchase state grants Pro (FeatureGate's Pro feature). */
	static boolean hasProAccess() {
		// Delegates entirely to FeatureGate; no state of this class is involved.
		return FeatureGate.isAvailable(Feature.Pro);
	}

	/** Whether the store's billing service is on the device, so that Play billing can bind to it. */
	static boolean isBillingAvailable() {
		// Asks the package manager for a service in the store's package that answers the billing
		// bind action; an empty list means billing cannot bind.
		android.content.Intent intent = new android.content.Intent("com.android.vending.billing.InAppBillingService.BIND")
				.setPackage("com.android.vending");
		return !MeterApplication.getContext().getPackageManager().queryIntentServices(intent, 0).isEmpty();
	}

	static boolean isSupportEnabled(int option) {
		return isSupportOption(option);
	}

	static boolean hasFeature(int feature) {
		return isSupportOption(feature);
	}

	static boolean hasDebugFlag(int flag) {
		return isSupportOption(flag);
	}

	static boolean isDebugMode(int mode) {
		return isSupportOption(mode);
	}

	// ---- Units ----

	/** Meters in the distance unit. */
	static double convertUnit(DistanceUnit2 unit, double meters) {
		return convertDistance(unit, meters);
	}

	static double toDisplayValue(DistanceUnit2 unit, double meters) {
		return convertDistance(unit, meters);
	}

	static double scaleValue(DistanceUnit2 unit, double meters) {
		return convertDistance(unit, meters);
	}

	static double scaleValue(DistanceUnit2 unit, float meters) {
		return convertDistance(unit, meters);
	}

	/** A distance in the unit back to meters. */
	static double fromDisplayValue(DistanceUnit2 unit, double value) {
		// The reverse of convertDistance: 5 km gives 5000 m.
		return value * metersPerUnit(unit);
	}

	/** Meters per second as seconds per unit of distance. */
	static double convertToSeconds(DistanceUnit2 unit, double metersPerSecond) {
		// 4 m/s gives a pace of 0.25 s/m, which is 250 s per km.
		return convertPace(unit, speedToPace(metersPerSecond));
	}

	static String elevationUnitName(DistanceUnit2 unit) {
		return elevationUnitLabel(unit);
	}

	/** A step or stride length in meters as centimeters or inches. */
	static String formatLength(DistanceUnit2 unit, double meters, boolean withUnit) {
		// Centimeters are whole numbers and inches carry one decimal: 1.2 m gives "120 cm" or
		// "47.2 in".
		return isMetric(unit) ? withUnit(format("%.0f", meters * 100.0), "cm", withUnit)
				: withUnit(format("%.1f", meters / 0.0254), "in", withUnit);
	}

	static String formatStepLength(DistanceUnit2 unit, double meters, boolean withUnit) {
		return formatLength(unit, meters, withUnit);
	}

	static String formatStrideLength(DistanceUnit2 unit, double meters, boolean withUnit) {
		return formatLength(unit, meters, withUnit);
	}

	/** Meters per second at a wheel RPM for a wheel of this circumference in meters. */
	static double wheelRpmToSpeed(int rpm, double circumference) {
		// A 2.096 m wheel at 100 rpm gives 2.096 × 100 / 60 ≈ 3.49 m/s.
		return rpm * circumference / 60.0;
	}

	/** Meters per second at a wheel RPM for a wheel of this diameter in meters. */
	static double speedFromRpm(int rpm, double diameter) {
		// The circumference comes from the diameter first: 0.7 m gives π × 0.7 ≈ 2.199 m.
		return wheelRpmToSpeed(rpm, Math.PI * diameter);
	}

	/** Meters covered by a count of wheel revolutions. */
	static double wheelRevDistance(int revolutions, double circumference) {
		return revolutions * circumference;
	}

	/** The wheel circumference that a count of revolutions over a distance gives; 0 without revolutions. */
	static double computeCalibration(int revolutions, double meters) {
		// 1000 m over 477 revolutions gives ≈ 2.096 m.
		return revolutions > 0 ? meters / revolutions : 0.0;
	}

	// ---- Numbers and text ----

	/** value, or otherwise when value is 0. */
	static double nonZeroOr(double value, double otherwise) {
		return value != 0.0 ? value : otherwise;
	}

	static String formatCount(int value, boolean grouped) {
		// "%,d" groups with the default locale's grouping character: 12345 gives "12,345" in an
		// English locale.
		return format(grouped ? "%,d" : "%d", value);
	}

	static String formatNumberValue(int value, boolean grouped) {
		return formatCount(value, grouped);
	}

	static String formatRounded(int value, boolean grouped) {
		return formatCount(value, grouped);
	}

	static String formatValue(int value, boolean grouped) {
		return formatCount(value, grouped);
	}

	static String formatPowerIndex(int value, boolean grouped) {
		return formatCount(value, grouped);
	}

	static String formatNormalizedPower(double watts, boolean grouped) {
		// Rounded to the nearest watt before formatting.
		return formatCount((int) Math.round(watts), grouped);
	}

	static String formatDecimalText(double value, boolean grouped) {
		return format(grouped ? "%,.2f" : "%.2f", value);
	}

	static String formatScalingFactor(double factor) {
		return format("%.2f", factor);
	}

	static String characterAt(String text, int index) {
		// The index must be inside text, or charAt throws.
		return String.valueOf(text.charAt(index));
	}

	static String charString(String text, int index) {
		return characterAt(text, index);
	}

	static int charLength(String text) {
		return text.length();
	}

	static boolean isLineTerminator(String text) {
		return "\n".equals(text);
	}

	static boolean isCommaTerminator(String text) {
		return ",".equals(text);
	}

	/** Given and family name with a space, leaving out a missing one. */
	static String joinNames(String first, String last) {
		// Both missing gives the last name as passed, which may be null.
		if (first == null || first.isEmpty()) {
			return last;
		}
		return last == null || last.isEmpty() ? first : first + " " + last;
	}

	/** The string for the key, or null when the JSON has none. */
	static String optString(JSONObject json, String key) {
		// isNull is true for a missing key as well as for a JSON null, so both give null.
		return json.isNull(key) ? null : json.optString(key, null);
	}

	static byte[] toUtf8Bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	static String decodeUtf8(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** Width and height measure specs as text for the log. */
	static String describeMeasureSpecs(int widthMeasureSpec, int heightMeasureSpec) {
		return View.MeasureSpec.toString(widthMeasureSpec) + " x " + View.MeasureSpec.toString(heightMeasureSpec);
	}

	// ---- Device and app ----

	/** A tablet has a smallest width of 600 dp or more. */
	static boolean isPad() {
		// Same rule as isTablet, but it reads the application context instead of one passed in.
		return MeterApplication.getContext().getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	static boolean isPhone() {
		return !isPad();
	}

	static String getBundleName() {
		return MeterApplication.getContext().getPackageName();
	}

	static int getSystemApi() {
		return android.os.Build.VERSION.SDK_INT;
	}

	/** Opens the app's page in the store. */
	static void openStorePage(MeterBaseActivity activity) {
		// The market: uri opens the store app's page; without a store app, launchActivity logs the
		// failure and shows an error alert.
		String url = "market://details?id=" + getBundleName();
		launchActivity(activity, createIntent(url), url);
	}

	/** Which of the apps this is (run, walk, cycle, 5K). */
	static ActivityType2 getFlavor() {
		return getAppType();
	}

	static ActivityType2 getAppVariant() {
		return getAppType();
	}

	/** count a minute over sum seconds (steps in a zone's time give steps a minute); 0 without time. */
	static double averageOf(int count, double sum) {
		// 150 steps over 60 s gives 150 a minute; a time of 0 or less gives 0.
		return sum > 0 ? count * 60.0 / sum : 0.0;
	}

	// ---- Support mode ----

	static boolean isValidSupportId(String id) {
		return id != null && !id.isEmpty();
	}

	/** A new support id: eight characters that the user quotes to support. */
	static String generateSupportId() {
		// A UUID's text starts with eight hex digits before its first dash, so the id is eight
		// upper-case hex characters.
		return java.util.UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.US);
	}

	static void saveSupportId(String id) {
		// loadSettings reads this back into supportId on the next start.
		getPreferences().edit().putString("supportId", id).apply();
	}

	/** The code that the user quotes to support: the support id. */
	static String getSupportCode() {
		// Never null: "" when no id was saved.
		return supportId != null ? supportId : "";
	}

	static String getSupportKey() {
		return getPreferences().getString("supportKey", "");
	}

	static void setSupportKey(String key) {
		getPreferences().edit().putString("supportKey", key).apply();
	}

	static boolean isSensorsHidden() {
		return getPreferences().getBoolean("sensorsHidden", false);
	}

	static void setSensorsHidden(boolean hidden) {
		getPreferences().edit().putBoolean("sensorsHidden", hidden).apply();
	}

	/** Whether purchases are restored at start; restoring asks the store and unlocks nothing itself. */
	static boolean isRestorePurchasesOn() {
		return getPreferences().getBoolean("restorePurchases", false);
	}

	static void setRestorePurchasesOn(boolean on) {
		getPreferences().edit().putBoolean("restorePurchases", on).apply();
	}

	// ---- Files and images ----

	/** The text of an e-mail template in the assets. */
	static String loadTemplate(String fileName) {
		String text = readAssetText(fileName);
		return text != null ? text : "";
	}

	/** A drawable compressed into an image file's bytes. */
	static byte[] drawableToBytes(android.graphics.drawable.Drawable drawable, android.graphics.Bitmap.CompressFormat format, int quality) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// The quality only matters for lossy formats such as JPEG.
		toBitmap(drawable).compress(format, quality, out);
		return out.toByteArray();
	}

	/** The drawable resource of that name, or null when there is none. */
	static android.graphics.drawable.Drawable getDrawableResource(String name) {
		Context context = MeterApplication.getContext();
		// getIdentifier returns 0 for an unknown name, which gives null.
		int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		return id != 0 ? androidx.core.content.ContextCompat.getDrawable(context, id) : null;
	}

	static android.graphics.drawable.Drawable getIconDrawable(String name) {
		return getDrawableResource(name);
	}

	/** The height of the status bar in pixels, 0 where the system gives none. */
	static int getBarHeight() {
		Resources resources = MeterApplication.getContext().getResources();
		int id = resources.getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the platform has no such dimension.
		return id != 0 ? resources.getDimensionPixelSize(id) : 0;
	}

	/** Meters or feet climbed per hour, with "m/h" or "ft/h" when withUnit. */
	static String formatClimbSpeed(Enum<?> unit, double metersPerSecond, boolean withUnit) {
		// Rounded to whole units an hour: 0.1 m/s gives "360" m/h, or "1181" ft/h.
		return withUnit(format("%d", Math.round(convertClimbSpeed(unit, metersPerSecond))), elevationUnitLabel(unit) + "/h", withUnit);
	}

	static String formatClimbSpeedText(DistanceUnit2 unit, double metersPerSecond, boolean withUnit) {
		return formatClimbSpeed(unit, metersPerSecond, withUnit);
	}

	/** A short distance in meters or feet. */
	static String formatMinorDistance(Enum<?> unit, double meters, boolean withUnit, boolean signed) {
		return formatElevation(unit, meters, withUnit, signed);
	}

	static String formatWithUnit(DistanceUnit2 unit, double meters, boolean signed, boolean withUnit, boolean precise) {
		return formatDistance(unit, meters, signed, withUnit, precise);
	}

	static String formatWithUnitShort(DistanceUnit2 unit, double meters, boolean withUnit, boolean signed) {
		return formatElevation(unit, meters, withUnit, signed);
	}

	/** Normalized power over average power; 0 without an average. */
	static double calcVariabilityIndex(int normalizedPower, int averagePower) {
		// 220 W normalized over 200 W average gives 1.1; an average of 0 or less gives 0.
		return averagePower > 0 ? (double) normalizedPower / averagePower : 0.0;
	}

	static double computeVariabilityIndex(int normalizedPower, int averagePower) {
		return calcVariabilityIndex(normalizedPower, averagePower);
	}

	static boolean isValidVariabilityIndex(double index) {
		// 0, negatives, infinity and NaN all fail.
		return index > 0.0 && !Double.isInfinite(index) && !Double.isNaN(index);
	}

	/** Training stress: hours at the intensity (normalized power over threshold) squared, times 100. */
	static double trainingStressScore(double seconds, int normalizedPower, int thresholdPower) {
		// A threshold of 0 or less gives 0 instead of dividing by zero.
		if (thresholdPower <= 0) {
			return 0.0;
		}
		double intensity = (double) normalizedPower / thresholdPower;
		// An hour at a normalized power equal to the threshold gives 3600 × 250 × 1.0 / (250 ×
		// 3600) × 100 = 100.
		return seconds * normalizedPower * intensity / (thresholdPower * 3600.0) * 100.0;
	}

	/** The phone's maker, model and Android version. */
	static String getDeviceInfo() {
		return format("%s %s, Android %s", android.os.Build.MANUFACTURER, android.os.Build.MODEL, android.os.Build.VERSION.RELEASE);
	}

	/** The app's name and version. */
	static String getVersionInfo() {
		return format("%s %s", getAppName(), getAppVersion());
	}

	/** GPS error reduction (smoothing of located points) is on unless the setting is Off. */
	static boolean isSmoothingEnabled() {
		// Every value of the setting other than Off turns smoothing on.
		return gpsErrorReduction != AutoMode2.Off;
	}

	/** The simulation settings (SimEnv.json) are read from the app's external files folder when it is mounted. */
	static boolean isSimEnvAvailable() {
		return android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
	}

	/** The app's external files folder, made when create; null where there is none. */
	static String getSimEnvDirectory(boolean create) {
		java.io.File directory = MeterApplication.getContext().getExternalFilesDir(null);
		if (directory == null) {
			return null;
		}
		// With create, a missing folder is made; when that fails, null is returned as if there
		// were no folder.
		if (create && !directory.exists() && !directory.mkdirs()) {
			return null;
		}
		return directory.getPath();
	}

	/** The barometric altimeter's altitude, which replaces the fixes' altitudes; null without one. */
	static Double getOverrideAltitude() {
		return BarometricAltimeter.getAltitude();
	}

	// ---- Conversions that the graphs, zones and series call ----

	/** A speed in meters per second as a pace in seconds per meter; 0 without speed. */
	static double adjustValue(double metersPerSecond) {
		return speedToPace(metersPerSecond);
	}

	/** A pace zone bound as a speed bound and back (1 / value), which reverses the order; 0 stays 0. */
	static double toUnitValue(double value) {
		// Being a reciprocal, this reverses the order of bounds: 2 m/s and 4 m/s become 0.5 and
		// 0.25.
		return speedToPace(value);
	}

	/** A series value in the app's units on the metric scale that the graphs' bounds use. */
	static double toDisplayUnits(double value) {
		return toMetric(value);
	}

	/** The scaled value kept beside a sample's value; the same scale as toDisplayUnits. */
	static double toScaled(double value) {
		return toDisplayUnits(value);
	}

	/** A climb rate on the scale of the climb series' bounds. */
	static double normalizeClimb(double value) {
		return toDisplayUnits(value);
	}

	/** A slope on the scale of the slope series' bounds. */
	static double convertSlope(double value) {
		return toDisplayUnits(value);
	}

	/** The pace above which a pace overlay is drawn capped: twice the slower of the two paces. */
	static double computeThreshold(double pace, double referencePace) {
		// Paces of 0.3 and 0.25 s/m give 0.6.
		return 2.0 * Math.max(pace, referencePace);
	}

	/** Seconds per unit of distance for seconds per meter (the pace scale of a unit). */
	static double durationFactor(DistanceUnit2 unit, double secondsPerMeter) {
		return convertPace(unit, secondsPerMeter);
	}

	/** Meters per second at a wheel RPM for the wheel size of a run. */
	static double speedCorrection(int rpm, double wheelSize) {
		return wheelRpmToSpeed(rpm, wheelSize);
	}

	/** The training stress score of a time at a power against the threshold power. */
	static int powerScore(double seconds, int power, int thresholdPower) {
		// The score is rounded to the nearest whole number.
		return (int) Math.round(trainingStressScore(seconds, power, thresholdPower));
	}

	/** Whether a live fix is used beside the stored ones: a valid point. */
	static boolean shouldCorrect(TrackPoint point) {
		return isValidPoint(point);
	}

	/** A sample value that is the -1 "no value" marker. */
	static boolean isSpecial(short value) {
		// The short is widened, so -1 gives true while 0 and above give false.
		return isNoValue(value);
	}

	/** A text style of a size in sp, bold or plain. */
	static TextStyler sp(int size, boolean bold) {
		return textStyle(size, bold);
	}

	/** Whether a dialog is up, the state in which screens refuse new work. */
	static boolean isBusy() {
		// Any non-null activeDialog counts, whatever kind of object it holds.
		return activeDialog != null;
	}

	/** Whether a share can't start now because the app is busy. */
	static boolean isSharingBusy() {
		return isBusy();
	}

	/** Whether a gzip file is written by the exports that upload a run. */
	static boolean exportDirectory;

	/** The map region of a frame whose x is the longitude and y the latitude, in degrees. */
	static Frame boundsToFrame(com.google.android.gms.maps.model.LatLngBounds bounds) {
		if (bounds == null) {
			return null;
		}
		// x is the longitude and y the latitude, with width and height as the spans: southwest
		// (10, 50) and northeast (12, 51) give origin (10, 50), size 2 by 1.
		return Frame.fromDoubles(bounds.southwest.longitude, bounds.southwest.latitude,
				bounds.northeast.longitude - bounds.southwest.longitude, bounds.northeast.latitude - bounds.southwest.latitude);
	}

	/** A camera move that fits a frame (as boundsToFrame makes) into a view of a size in pixels; null for an invalid frame. */
	static CameraUpdateHolder frameToCameraUpdate(Frame frame, SizeF size, float padding) {
		if (frame == null || frame.isInvalid()) {
			return null;
		}
		// The minimum and maximum put the smaller latitude in the southwest corner, as
		// LatLngBounds requires, whichever way the frame's y axis runs.
		com.google.android.gms.maps.model.LatLngBounds bounds = new com.google.android.gms.maps.model.LatLngBounds(
				new com.google.android.gms.maps.model.LatLng(Math.min(frame.getTop(), frame.getBottom()), frame.getLeft()),
				new com.google.android.gms.maps.model.LatLng(Math.max(frame.getTop(), frame.getBottom()), frame.getRight()));
		// Sizes and padding are cut to whole pixels, not rounded.
		return new CameraUpdateHolder(bounds, (int) size.width, (int) size.height, (int) padding);
	}

	/**
	 * Filled by formatCachedDate, one entry for each zone and day formatted.
	 */
	private static final HashMap<String, String> dateTexts = new HashMap<>();

	/** The weekday and date of a time in a time zone, formatted once for each day and zone. */
	static synchronized String formatCachedDate(TimePoint time, TimeZone timeZone) {
		// The formatters are built on each call; only the finished text is cached.
		java.text.SimpleDateFormat dayFormat = new java.text.SimpleDateFormat("yyyyMMdd", Locale.US);
		java.text.SimpleDateFormat weekdayFormat = new java.text.SimpleDateFormat("EEE", locale);
		java.text.DateFormat dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, locale);
		dayFormat.setTimeZone(timeZone);
		// The key joins the zone's id and the day in that zone, such as "UTC 20200501", so the
		// same instant can give different entries in different zones.
		String key = timeZone.getID() + " " + dayFormat.format(time);
		String text = dateTexts.get(key);
		if (text == null) {
			weekdayFormat.setTimeZone(timeZone);
			dateFormat.setTimeZone(timeZone);
			text = format("%s, %s", weekdayFormat.format(time), dateFormat.format(time));
			dateTexts.put(key, text);
		}
		return text;
	}

	/** A time zone at a fixed offset from UTC in seconds. */
	static TimeZone secondsToOffset(int seconds) {
		// 19800 s gives "GMT+05:30": 19800 / 3600 = 5 hours, and 19800 / 60 % 60 = 30 minutes.
		return new java.util.SimpleTimeZone(seconds * 1000, String.format(Locale.US, "GMT%+03d:%02d", seconds / 3600, Math.abs(seconds) / 60 % 60));
	}

	/** The earliest date that the date ranges offer. */
	static TimePoint getMinDate() {
		return distantPast;
	}

	/** The latest date that the date ranges offer: now. */
	static TimePoint getMaxDate() {
		return TimePoint.now();
	}

	/** The part put between a file's name and its extension to make the name unique. */
	static String getNumberSuffix(int number) {
		return "-" + number;
	}

	/** The start of an export's subject: the app's name. */
	static String getExportPrefix() {
		return getAppName();
	}

	/** The key under which a file name is kept in a set of names: its lower-case form. */
	static String toKey(String name) {
		// Locale.ROOT keeps the case folding the same on every device.
		return name != null ? name.toLowerCase(Locale.ROOT) : null;
	}

	/** Whether the screen is a small phone's (less than 360 dp on its shortest side). */
	static boolean isSmallScreen() {
		return getContext().getResources().getConfiguration().smallestScreenWidthDp < 360;
	}

	/** A series value on the metric scale of its data set's bounds. */
	static double toDisplayValue(double value) {
		return toMetric(value);
	}

	/** An elevation on the metric scale of its data set's bounds. */
	static double convertElevation(double value) {
		return toMetric(value);
	}

	/** An ascent or descent in meters as text in a unit's elevation units. */
	static String formatValue(DistanceUnit2 unit, double meters, boolean withUnit, boolean signed) {
		return formatElevation(unit, meters, withUnit, signed);
	}

	/** Where a part stands in a text; location is Integer.MAX_VALUE when it is not there. */
	static final class TextRange {
		/**
		 * location is Integer.MAX_VALUE when the part was not found; length is the part's length
		 * either way.
		 */
		final int location;
		final int length;

		TextRange(int location, int length) {
			this.location = location;
			this.length = length;
		}
	}

	static TextRange rangeOf(String text, String part) {
		IntPair range = findRange(text, part);
		return new TextRange(range.first, range.second);
	}

	/** A crank cadence target range in rpm. */
	static String formatIntRange(int low, int high, boolean withUnit) {
		return formatCadenceRange(low, high, withUnit);
	}

	/** A count of wheel revolutions. */
	static String formatWheelRevs(int revolutions, boolean grouped) {
		return formatCount(revolutions, grouped);
	}

	/** What stands between two values shown as one, such as an ascent and a descent. */
	static final String separator = " / ";

	/** A sensor speed in meters per second as a pace in seconds per meter; 0 without speed. */
	static double toSpeedValue(Double metersPerSecond) {
		// Null, 0 and negative speeds all give 0.
		return metersPerSecond != null ? speedToPace(metersPerSecond) : 0.0;
	}

	/** A signal strength in dBm as a percentage: -100 dBm or less is 0, -50 dBm or more is 100. */
	static int signalPercent(int rssi) {
		// Linear between the ends: -75 dBm gives 2 × 25 = 50, while -30 dBm gives 140 and is
		// clamped to 100.
		return Math.max(0, Math.min(100, 2 * (rssi + 100)));
	}

	static int toPercent(int rssi) {
		return signalPercent(rssi);
	}

	/** Meters per second at a wheel RPM for a wheel of this circumference in meters. */
	static double computeWheelSpeed(int rpm, double wheelSize) {
		return wheelRpmToSpeed(rpm, wheelSize);
	}

	/** Whether uploads wait: the app is set offline. */
	static boolean uploadsSuspended() {
		return appOffline;
	}

	/** The color of a subtitle under a row's title. */
	static int getSecondaryTextColor() {
		return Colors.systemGray;
	}

	/** The start of the app's log lines' names. */
	static String getLogPrefix() {
		return logTag();
	}

	/** Rise over run; 0 without run. */
	static double slope(double rise, double run) {
		return computeRatio(rise, run);
	}

	/** Whether a sample's altitude holds a reading. */
	static boolean isAltitudeSet(float altitude) {
		// The float is widened to a double before the check.
		return isValidAltitude(altitude);
	}

	/** Sets the user's VO2 max and saves it. */
	static void saveVo2Max(double value) {
		vo2Max = value;
		// Preferences keep the value as a float, so it is stored with float precision.
		getPreferences().edit().putFloat("vo2Max", (float) value).apply();
	}

	/** A scale factor as text. */
	static String formatScale(double scale) {
		return formatScalingFactor(scale);
	}

	/** A number entered with the locale's decimal separator; 0 when the text is no number. */
	static double parseCoordinate(String text) {
		// The locale's separator becomes a dot before parsing, so with "," as the separator,
		// "12,5" gives 12.5; text that is no number gives 0.
		Double value = parseDouble(text != null ? text.replace(decimalSeparator, ".") : null);
		return value != null ? value : 0.0;
	}

	/** A file's name without its folder and extension. */
	static String displayName(String path) {
		// A dot at index 0 is kept, so ".hidden" stays whole; "/a/run.1.gpx" gives "run.1".
		String name = new java.io.File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/** A locale tag such as en_US for a two-letter language: the device's region when it speaks it, else the first known; null when none is known. */
	static String localeForLanguage(String language) {
		Locale current = Locale.getDefault();
		// The device's own locale wins when it has this language and a country.
		if (current.getLanguage().equals(language) && isNotEmpty(current.getCountry())) {
			return current.toString();
		}
		for (Locale candidate : Locale.getAvailableLocales()) {
			// Otherwise the first installed locale of that language with a country and no variant
			// or script wins, in the platform's list order.
			if (candidate.getLanguage().equals(language) && isNotEmpty(candidate.getCountry()) && candidate.getVariant().isEmpty()
					&& candidate.getScript().isEmpty()) {
				return candidate.toString();
			}
		}
		return null;
	}

	/** The line that ends the app's emails. */
	static String getEmailSignature() {
		return getEmailFooter();
	}

	/** Whether the user's registration has been sent (its status is set). */
	static boolean isRegistered() {
		// The status column is read as a boolean; without the row the user counts as unregistered.
		SqlStatement statement = new SqlStatement("SELECT status FROM register WHERE key=1");
		boolean registered = statement.step() && statement.getBoolean();
		statement.close();
		return registered;
	}

	/** The product's web address. */
	static String productUrl() {
		return getBaseUrl();
	}

	/** The label of a metric in an activity type's lists and messages: its title. */
	static String getMetricLabel(MetricType4 metric, ActivityTypeInfo activityType) {
		return getMetricTitle(metric);
	}

	static String labelFor(MetricType4 metric, ActivityTypeInfo activityType) {
		return getMetricLabel(metric, activityType);
	}

	static String describeMetric(MetricType4 metric, ActivityTypeInfo activityType) {
		return getMetricLabel(metric, activityType);
	}

	static String formatCellValue(MetricType4 metric, ActivityTypeInfo activityType) {
		return getMetricLabel(metric, activityType);
	}

	static float convertElevation(float value) {
		return (float) convertElevation((double) value);
	}

	/** The title of a metric that a cell shows. */
	static String formatValue(MetricType4 metric) {
		return getMetricTitle(metric);
	}

	/** How many of a run's comments are shown. */
	static int countVisibleComments(ArrayList<ServerRun.RunComment> comments) {
		// A null list gives 0.
		int count = 0;
		if (comments != null) {
			for (ServerRun.RunComment comment : comments) {
				if (comment.isShown()) {
					count++;
				}
			}
		}
		return count;
	}

	/** Whether a text the user may enter is still unset (empty). */
	static boolean isDefaultText(String text) {
		return isEmpty(text);
	}

	/** Metrics in the order of their titles, as a chooser lists them. */
	static ArrayList<MetricType4> sortOptions(ArrayList<MetricType4> metrics) {
		// Sorts a copy, so the caller's list keeps its order; titles are compared after
		// localization.
		ArrayList<MetricType4> sorted = new ArrayList<>(metrics);
		final Collator collator = getCollator();
		java.util.Collections.sort(sorted, (a, b) -> collator.compare(getMetricTitle(a), getMetricTitle(b)));
		return sorted;
	}

	/** A time of day in the device's time zone, short (hours and minutes) or with seconds. */
	static String formatClock(TimePoint time, boolean shortStyle) {
		if (time == null) {
			return null;
		}
		// Null gives null, as in the other date formatters.
		return java.text.DateFormat.getTimeInstance(shortStyle ? java.text.DateFormat.SHORT : java.text.DateFormat.MEDIUM, locale).format(time);
	}

	/** Ends the app's work and its process, as the support screen's Quit asks. */
	static void exitApp() {
		// killProcess ends the process, so nothing after this call runs.
		MeterApplication.terminate("exitApp");
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * The support screen's exception test: after the given seconds the main thread throws, so the
	 * exception handler and the crash report can be checked.
	 */
	static void setAlertCounter(int seconds) {
		// The exception is thrown on the main thread, where the handler that
		// installExceptionHandler set up logs it before the previous handler takes it.
		new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				throw new RuntimeException("Support exception test");
			}
		}, seconds * 1000L);
	}

	/** Tells that the upgrade page cannot be shown, as on a device without web pages. */
	static void showUnsupportedNotice(Context context) {
		new android.app.AlertDialog.Builder(context)
				.setTitle(localize("UpgradeTitle"))
				.setMessage(localize("UpgradeCannotDisplay").concat("."))
				.setPositiveButton(localize("OK"), null)
				.show();
	}

	/** Tells that the store cannot take purchases on this device. */
	static void showBillingUnavailable(Context context) {
		new android.app.AlertDialog.Builder(context)
				.setTitle(localize("UpgradePurchaseError"))
				.setMessage(localize("BillingResponseBillingUnavailable"))
				.setPositiveButton(localize("OK"), null)
				.show();
	}

	// ---- Server protocol ----

	/**
	 * The app instance id (16 hex digits, eight bytes) as the server protocol carries it: the bytes
	 * in URL-safe Base64 without padding.
	 */
	static String encodeAppInstanceId(String appInstanceId) {
		// 16 hex digits make 8 bytes, which Base64 without padding writes as 11 characters.
		byte[] bytes = appInstanceId != null ? HashUtils.hexToBytes(appInstanceId) : null;
		return bytes != null ? android.util.Base64.encodeToString(bytes, android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP) : null;
	}

	/** The reverse of encodeAppInstanceId: the hex id, or null when the text is not Base64. */
	static String decodeAppInstanceId(String encoded) {
		try {
			// Base64.decode throws IllegalArgumentException on bad input, which gives null.
			return encoded != null ? HashUtils.bytesToHex(android.util.Base64.decode(encoded, android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING)) : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** The key of a metric in a shared run's statsValue and statsOther maps: its code. */
	static String metricKey(int code) {
		return String.valueOf(code);
	}

	/**
	 * A metric that shows speed or pace by activity (SpeedPace, AverageSpeedPace, ...) as the one it
	 * shows: speed where the activity uses a bike, pace otherwise. Other metrics stay as they are.
	 */
	static MetricType4 resolveMetric(MetricType4 metric, boolean useSpeed) {
		String name = metric.name();
		// Names that do not end in "SpeedPace" come back unchanged.
		if (!name.endsWith("SpeedPace")) {
			return metric;
		}
		// "AverageSpeedPace" becomes "AverageSpeed" or "AveragePace"; the constant must exist, or
		// MetricType4.valueOf throws IllegalArgumentException.
		return MetricType4.valueOf(name.substring(0, name.length() - "SpeedPace".length()).concat(useSpeed ? "Speed" : "Pace"));
	}

	/**
	 * A body as the server sends form-encoded responses ("a=1&b=2"), as a map of the decoded names
	 * and values; keepEmpty keeps the names that have no value.
	 */
	static HashMap<String, String> parseFormEncoded(String text, boolean keepEmpty) {
		HashMap<String, String> result = new HashMap<>();
		if (text == null) {
			return result;
		}
		// A part without "=" is a name with an empty value: "a=1&b=&c" gives {a=1} normally, and
		// {a=1, b=, c=} with keepEmpty.
		for (String pair : text.split("&")) {
			int equals = pair.indexOf('=');
			String name = equals >= 0 ? pair.substring(0, equals) : pair;
			String value = equals >= 0 ? pair.substring(equals + 1) : "";
			if (name.isEmpty() || (value.isEmpty() && !keepEmpty)) {
				continue;
			}
			try {
				// URLDecoder turns "+" into a space and decodes %XX escapes; a malformed escape
				// keeps the raw name and value instead. A repeated name keeps its last value.
				result.put(java.net.URLDecoder.decode(name, "UTF-8"), java.net.URLDecoder.decode(value, "UTF-8"));
			} catch (java.io.UnsupportedEncodingException | IllegalArgumentException e) {
				result.put(name, value);
			}
		}
		return result;
	}

	// ---- Share texts ----

	/** A value with its unit as one text, as a shared run's stats give it. */
	static final class DetailText {
		private final String text;

		DetailText(String value, String unit) {
			// A null or empty unit leaves the value alone, with no trailing space.
			text = isEmpty(unit) ? value : value + " " + unit;
		}

		String getText() {
			return text;
		}
	}

	/** The unit name for a label length: none, the long name, or the short symbol. */
	private static String unitFor(LabelLength length, String longName, String shortName) {
		// None gives null, which DetailText treats as no unit; every label length not listed gets
		// the short symbol.
		switch (length) {
			case None:
				return null;
			case AppendLong:
			case Long:
				return longName;
			default:
				return shortName;
		}
	}

	/** The label length that a pair of flags asks for: the long name, the short symbol or none. */
	private static LabelLength labelLength(boolean longLabel, boolean shortLabel) {
		// The long flag wins when both flags are set.
		return longLabel ? LabelLength.AppendLong : shortLabel ? LabelLength.AppendShorter : LabelLength.None;
	}

	/** A distance in meters in the unit, to two decimals when precise, else one. */
	static DetailText formatDistanceDetail(DistanceUnit2 unit, double meters, LabelLength length, boolean precise) {
		String longName;
		switch (resolve(unit)) {
			case Miles:
				longName = "miles";
				break;
			case NauticalMiles:
				longName = "nautical miles";
				break;
			default:
				longName = "kilometers";
				break;
		}
		// The value keeps the one-decimal or two-decimal form of formatDistance, and only the unit
		// name depends on the label length.
		return new DetailText(formatDistance(unit, meters, false, false, precise), unitFor(length, longName, distanceUnitLabel(unit)));
	}

	/** Energy in kilocalories, shown in kilocalories or kilojoules as the setting asks. */
	static DetailText formatEnergyDetail(double kilocalories, boolean longLabel, boolean shortLabel) {
		// With kilojoules, 500 kcal gives 500 × 4.1868 ≈ 2093.
		String value = formatWholeNumber(useCalories ? kilocalories : kilocalories * 4.1868);
		LabelLength length = labelLength(longLabel, shortLabel);
		return new DetailText(value, useCalories ? unitFor(length, "kilocalories", "kcal") : unitFor(length, "kilojoules", "kJ"));
	}

	/** Seconds per meter as m:ss per km, mile or nautical mile. */
	static DetailText formatPaceDetail(DistanceUnit2 unit, double secondsPerMeter, boolean longLabel, boolean shortLabel) {
		// The long unit is "min" before the pace unit, such as "min/km"; the short one is "/km".
		return new DetailText(formatPace(unit, secondsPerMeter, false), unitFor(labelLength(longLabel, shortLabel), "min" + paceUnitLabel(unit), paceUnitLabel(unit)));
	}

	static DetailText formatStepsDetail(int steps, boolean longLabel, boolean shortLabel) {
		return new DetailText(formatWholeNumber(steps), unitFor(labelLength(longLabel, shortLabel), "steps", "st"));
	}

	static DetailText formatStepCadenceDetail(int stepsPerMinute, boolean longLabel, boolean shortLabel) {
		return new DetailText(formatWholeNumber(stepsPerMinute), unitFor(labelLength(longLabel, shortLabel), "steps/min", "spm"));
	}

	// ---- Email updates footer (after the signature) ----

	static String footerHeading() {
		return localize("EmailUpdatesFooterHeading");
	}

	static String footerBody() {
		return format(localize("EmailUpdatesFooterBodyFmt"), getAppName());
	}

	/** The line with the app's web site, https or http. */
	static String footerLink(boolean secure) {
		return format(localize("EmailUpdatesFooterLinkFmt"), getServerUrl(secure ? "https" : "http"));
	}

	// ---- Locations ----

	/**
	 * A fix whose horizontal and vertical accuracies both score at least the GPS status needed to
	 * start.
	 */
	static boolean isAccurateLocation(TrackPoint location) {
		// Zero or negative accuracies mean unknown and fail before any score is computed.
		return location.getAccuracy() > 0.0 && location.getAccuracyValue() > 0.0
				&& GpsStatusTracker.horizontalAccuracyScore(location.getAccuracy()) >= minGPSStatusForStart
				&& GpsStatusTracker.accuracyScore(location.getAccuracyValue()) >= minGPSStatusForStart;
	}

	/** A fix received less than 15 seconds ago, the age up to which the GPS status counts it. */
	static boolean hasRecentFix(TrackPoint location) {
		TimePoint received = location.getTimeValue();
		// Age is measured against RunModel's current time; a fix without a receive time fails.
		return received != null && RunModel.getCurrentTime().secondsSince(received) < 15.0;
	}

	/** Seconds between the points of a run followed from the server, as recorded: unscaled. */
	static final double SERVER_DISTANCE_SCALE = 1.0;

	// ---- Settings screens ----

	/** Whether the device's battery saver is on, when screens skip their periodic refreshes. */
	static boolean isPollingDisabled(Context context) {
		// Without a power service the answer is false.
		android.os.PowerManager power = (android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return power != null && power.isPowerSaveMode();
	}

	/** The build number of the first version installed, kept from the first launch. */
	static String getOrigAppBuildNumber() {
		return getPreferences().getString("origAppBuildNumber", null);
	}

	/** A run count that is never negative. */
	static int clampRuns(int count) {
		// Negative counts become 0.
		return Math.max(count, 0);
	}

	/** A distance unit's name, for the split names of exports. */
	static String getUnitKey(DistanceUnit2 unit) {
		// Resolving first turns AppSetting into the unit in use, so the key becomes
		// "SettingsKilometers", "SettingsMiles" or "SettingsNauticalMiles".
		return localize("Settings" + resolve(unit).name());
	}

	/**
	 * The metrics whose features the user can reach: power needs sensors, bikes and shoes their
	 * features, competitors, intervals and announcements theirs. The order stays.
	 */
	static ArrayList<MetricType4> toAvailable(ArrayList<MetricType4> metrics) {
		ArrayList<MetricType4> available = new ArrayList<>();
		for (MetricType4 metric : metrics) {
			String name = metric.name();
			// The first match wins in this order, so a name containing both "Power" and "Interval"
			// is gated by Sensors.
			Feature feature = name.contains("Power") ? Feature.Sensors : name.contains("Competitors") ? Feature.Competitors
					: name.contains("Interval") ? Feature.Intervals : metric == MetricType4.Bike ? Feature.Bikes
					: metric == MetricType4.Shoes ? Feature.Shoes : metric == MetricType4.WillSpeakToMe ? Feature.Announcements : null;
			// A metric without a gated feature always stays in the list.
			if (feature == null || FeatureGate.isAvailable(feature)) {
				available.add(metric);
			}
		}
		return available;
	}

	/** Writes the odometer distances, all time and by period, to the app log. */
	static void logOdometerData() {
		MetricType4[] periods = { MetricType4.OdometerAll, MetricType4.OdometerThisYear, MetricType4.OdometerLastYear,
				MetricType4.OdometerThisMonth, MetricType4.OdometerLastMonth, MetricType4.OdometerThisWeek,
				MetricType4.OdometerLastWeek, MetricType4.OdometerToday, MetricType4.OdometerYesterday };
		for (MetricType4 period : periods) {
			// Each period's start and end times bound the odometer sum, logged in the app's
			// distance unit.
			RunModel.TimeRange range = RunModel.getPeakTimeRange(period);
			AppLog.logFormatted("AppUtils logOdometerData", "%s, %s", period.name(),
					formatDistance(distanceMeasure, RunModel.odometerDistance(range.getStartTime(), range.getEndTime())));
		}
	}

	/**
	 * Diagnostic lines for support emails: the database size and the free storage, and with memory
	 * the app's memory use.
	 */
	static String getDiagnostics(boolean withMemory) {
		// Without a database path the size shows as 0; every division truncates to whole KB or MB.
		String database = SqlStatement.getDatabasePath();
		String text = format("Database: %d KB, free storage: %d MB", database != null ? new java.io.File(database).length() / 1024 : 0,
				MeterApplication.getContext().getFilesDir().getUsableSpace() / (1024 * 1024));
		if (withMemory) {
			Runtime runtime = Runtime.getRuntime();
			// Used memory is the heap's total size minus its free part, against the heap's
			// maximum.
			text = text.concat(format("\nMemory: %d of %d MB", (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024),
					runtime.maxMemory() / (1024 * 1024)));
		}
		return text;
	}

	// ---- Screens ----

	/** Whether the app's theme draws a black navigation bar. */
	static boolean isNavBarBlack() {
		// The theme's attribute is read through themedContext, so the app's theme applies, not the
		// context's own; a missing attribute counts as black.
		android.content.res.TypedArray values = themedContext(MeterApplication.getContext())
				.obtainStyledAttributes(new int[] { android.R.attr.navigationBarColor });
		int color = values.getColor(0, android.graphics.Color.BLACK);
		// The TypedArray must be recycled once its value has been read.
		values.recycle();
		return color == android.graphics.Color.BLACK;
	}

	/**
	 * Locks the navigation drawer of a tab screen closed, so neither its button nor a swipe opens
	 * it, or unlocks it. Screens without a drawer are left alone.
	 */
	static void setDrawerEnabled(android.app.Activity activity, boolean enabled) {
		// Without the lock mode argument every edge's drawer is locked or unlocked.
		androidx.drawerlayout.widget.DrawerLayout drawer = activity.findViewById(com.lanteza.meter.cycle.R.id.drawer_layout);
		if (drawer != null) {
			drawer.setDrawerLockMode(enabled ? androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_UNLOCKED
					: androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}

	/** Whether a swipe from the screen's start edge opens the navigation drawer. */
	static void setSwipeEnabled(android.app.Activity activity, boolean enabled) {
		androidx.drawerlayout.widget.DrawerLayout drawer = activity.findViewById(com.lanteza.meter.cycle.R.id.drawer_layout);
		if (drawer != null) {
			// Only the drawer at the start edge changes; others keep their lock mode.
			drawer.setDrawerLockMode(enabled ? androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_UNLOCKED
					: androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED, androidx.core.view.GravityCompat.START);
		}
	}

	/**
	 * A web page screen came to the front: the stats views that read activeSince refresh at once
	 * for the next five seconds.
	 */
	static void onActivityStarted() {
		// Resets the five-second window during which the stats refresh at once.
		activeSince = TimePoint.now();
	}

	/** A web page screen left the front: the screen below it refreshes its stats at once. */
	static void resetScreenState() {
		activeSince = TimePoint.now();
	}

	/** A section header that names an activity type, styled as the tables' own headers. */
	static View createHeaderLabel(ActivityTypeInfo type, Context context) {
		// The cast holds because createDefaultHeader always returns a TextView; a null type leaves
		// the text empty.
		android.widget.TextView view = (android.widget.TextView) createDefaultHeader(context);
		view.setText(type != null ? type.getName() : null);
		return view;
	}

	/** A section header without text: the space that separates two sections. */
	static View createDefaultHeader(Context context) {
		android.widget.TextView view = new android.widget.TextView(context);
		// 15 dp on both sides and 16 dp above the text, 6 dp below it.
		int margin = dpToPx(15);
		view.setPadding(margin, dpToPx(16), margin, dpToPx(6));
		return view;
	}
}
