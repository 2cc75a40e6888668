/*
 * Exports one stored run to the caller's Writer. writeRunXml is the entry point. It reads the run
 * row and its side tables through SqlStatement in a fixed positional column order, writes mostly
 * one element per column, and writes one comma-separated table per stored sample series. When
 * includeData was set it finishes with writeRunJson, which builds one summary object in memory,
 * and writeRunDataJson, which spools each per-sample array into its own temporary file through
 * JsonChunkWriter and then streams those files into the output. Date formatters are cached in
 * static fields that every instance shares, and close() ends an instance's use of the writer.
 */
package com.lanteza.meter;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes one run as a sequence of lanteza XML elements to the caller's Writer, and can also embed
 * JSON summary and sample data in CDATA. The Writer belongs to the caller: close() only drops the
 * reference and never closes it. Every write swallows IOException, so a failing Writer yields
 * truncated output rather than an error.
 */
final class RunExporter {
    /**
     * Fixed at construction. When false, writeRunXml stops after the XML tables, and neither the
     * JSON summary nor the per-sample JSON element is produced.
     */
    private final boolean includeData;
    /**
     * Destination of every write in this class. It is not null-checked before use. After close()
     * sets it to null, a write fails with NullPointerException, which the IOException handlers do
     * not catch.
     */
    private Writer output;
    /**
     * Comma state for the object that writeRunDataJson assembles. true means the next key written
     * by writeDataSeries gets no leading comma. writeRunDataJson resets it to true right before
     * writing the opening brace, so each call starts a fresh object even if an earlier call left
     * it false.
     */
    private boolean firstField;
    /**
     * Key of the run being exported. It is bound into every SQL query here and passed to every
     * series loader, so all tables and JSON values describe this one run.
     */
    private final int runId;

    /**
     * Static cache of one DateFormat per locale tag. putLocalizedStartTime fills it lazily, and
     * all instances share it. The cached formatters are mutable objects whose time zone is
     * overwritten on every use, so none of them keeps a zone of its own between calls.
     */
    private static Map<String, DateFormat> localeFormats;
    /**
     * Formats the start instant with a numeric zone offset. It is created together with
     * isoUtcFormat on first use inside writeRunJson and is set to each run's start zone
     * immediately before formatting.
     */
    private static DateFormat isoLocalFormat;
    /**
     * Formats the same instant in UTC for the startTimeISO8601Z key. Its zone is set once when it
     * is created and is not changed afterwards.
     */
    private static DateFormat isoUtcFormat;

    /**
     * Stores only the run id, the data flag and the writer. Nothing is queried or written until
     * writeRunXml is called, so constructing an instance has no effect on the output.
     */
    RunExporter(int runIdValue, LapEvent lapEvent, boolean includeDataValue, Writer jsonWriter) {
        runId = runIdValue;
        includeData = includeDataValue;
        output = jsonWriter;
    }

    /**
     * Adds the run start time, formatted for one locale tag, to json under that tag as key. The
     * tag is split at '_', so "de_DE" becomes a language plus region.
     */
    private void putLocalizedStartTime(TimePoint startTime, TimeZone timeZone, JSONObject json, String localeTag) {
        // The map is created on the first call rather than when the class loads. Once created it
        // is never cleared, so a formatter built for a tag during one export is reused by every
        // later export in the process.
        if(localeFormats == null) {
            localeFormats = new HashMap();
        }

        // A cache miss builds the formatter once and stores it under the exact tag string. "de"
        // and "de_DE" therefore get separate entries, even when the platform formats them alike.
        DateFormat format = localeFormats.get(localeTag);
        if(format == null) {
            // Only the first two parts are used. "en_US" gives language "en" with region "US", and
            // a tag with no '_', such as "ja", becomes a language-only Locale. Anything after a
            // second '_' is ignored.
            String[] localeParts = localeTag.split("_");
            Locale testLocale = localeParts.length > 1 ? new Locale(localeParts[0], localeParts[1]) : new Locale(localeTag);
            // Uses MEDIUM date style with SHORT time style. Each tag gets the platform's customary
            // date-and-time layout for that locale instead of one fixed pattern, so the same
            // instant reads differently under "en_US" and "en_GB".
            format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, testLocale);
            localeFormats.put(localeTag, format);
        }

        // The formatter comes from a shared cache, so its zone must be set on every call.
        // Otherwise the zone left by the previous run would be used. The zone set here stays on
        // the cached instance after the call returns.
        format.setTimeZone(timeZone);
        String formattedStartTime = format.format(startTime);

        // Any exception from put is swallowed. One failing tag leaves only its own key missing
        // from the strings object, and the remaining tags are still added by the caller's later
        // calls.
        try {
            json.put(localeTag, formattedStartTime);
        } catch(Exception exception) {
        }

    }

    /**
     * Streams a finished JsonChunkWriter file into output. The file is decoded as UTF-8, the same
     * charset JsonChunkWriter encodes with, so any non-ASCII characters in formatted values come
     * back unchanged.
     */
    private void copyFileToOutput(File srcFile) {
        try {
            InputStreamReader inputStream = new InputStreamReader(new FileInputStream(srcFile), StandardCharsets.UTF_8);
            BufferedReader reader = new BufferedReader(inputStream);
            // Copies in blocks of up to 8192 chars. Each block is written with its actual length
            // len, so a final short read of, say, 1500 chars forwards exactly those 1500 and none
            // of the stale buffer contents.
            char[] buffer = new char[8192];

            while(true) {
                int len;
                // read returns -1 at end of file, which ends the loop. Any other count is
                // forwarded as read, so the file is copied whole without being loaded into memory.
                if ((len = reader.read(buffer, 0, buffer.length)) < 0) {
                    break;
                }

                // An IOException from either the file or output ends the copy at that point.
                // Whatever was already forwarded stays in the output.
                output.write(buffer, 0, len);
            }
        } catch(IOException exception) {
        }
    }

    /**
     * Writes msg verbatim with no formatting pass, which is why it is used for fixed markup. A '%'
     * inside msg is written as is instead of being read as a format specifier.
     */
    private void writeRaw(String msg) {
        try {
            output.write(msg);
        } catch(IOException exception) {
        }

    }

    /**
     * Formats through AppUtils.format and writes the result. Any failure is swallowed the same way
     * as in writeRaw.
     */
    private void writeFormatted(String fmt, Object... formatArgs) {
        try {
            // Only IOException is caught here. Any unchecked exception thrown while
            // AppUtils.format builds the text propagates to the caller before anything is written.
            output.write(AppUtils.format(fmt, formatArgs));
        } catch(IOException exception) {
        }

    }

    /**
     * Packs four corner values into a new object with keys minLatitude, minLongitude, maxLatitude
     * and maxLongitude. Each call returns a fresh object, so writeRunJson can store equal boxes
     * under two keys without the two keys sharing one instance.
     */
    private JSONObject boundingBoxJson(double minLat, double minLon, double maxLat, double maxLon) {
        JSONObject json = new JSONObject();

        // org.json rejects NaN and infinite doubles with JSONException. Such a value stops the
        // remaining puts, and the partly filled object is still returned instead of null.
        try {
            json.put("minLatitude", minLat);
            json.put("minLongitude", minLon);
            json.put("maxLatitude", maxLat);
            json.put("maxLongitude", maxLon);
        } catch(Exception exception) {
        }

        return json;
    }

    /**
     * Reverses escapeXml for commas and angle brackets. Both the "&44;" and "&#44;" forms become
     * ',', so "a&#44;b&#60;c" turns back into "a,b<c". Each replace runs over the whole string in
     * the order shown.
     */
    static String unescapeXml(String xmlText) {
        String unescapedText = xmlText.replace("&44;", ",");
        unescapedText = unescapedText.replace("&#44;", ",");
        unescapedText = unescapedText.replace("&#60;", "<");
        unescapedText = unescapedText.replace("&#62;", ">");
        return unescapedText;
    }

    /**
     * Makes free text fit inside one comma-separated field of the XML tables. For example, "a,b<c"
     * becomes "a&#44;b&#60;c".
     */
    static String escapeXml(String xmlText) {
        // The ampersand is replaced first. Replacing it later would turn the '&' of each freshly
        // inserted "&#44;", "&#60;" or "&#62;" into "&#38;" a second time. For example, "R&D"
        // becomes "R&#38;D", and "1,2" becomes "1&#44;2".
        String escapedText = xmlText.replace("&", "&#38;");
        escapedText = escapedText.replace(",", "&#44;");
        escapedText = escapedText.replace("<", "&#60;");
        escapedText = escapedText.replace(">", "&#62;");
        return escapedText;
    }

    /**
     * Builds the whole run summary as one JSON object and writes it as a single <lanteza:json> CDATA
     * element. A JSONException anywhere drops the whole element, and nothing of it is written
     * because the write is the last step.
     */
    private void writeRunJson() {
        try {
            // runSummaryJson is the top-level object. Per-run fields go into the nested runJson
            // object, while bounding boxes, splits, intervals, zone sets and the leaderboard are
            // placed directly at the top level next to the app metadata.
            JSONObject runSummaryJson = new JSONObject();
            // App and device metadata come first. They depend only on AppUtils and LocaleHelper
            // state, not on the run, so they describe the exporting device at export time.
            runSummaryJson.put("jsonVersion", 1);
            runSummaryJson.put("appInstanceID", AppUtils.appInstanceId);
            runSummaryJson.put("productURL", AppUtils.productUrl());
            String productName = AppUtils.getProductName();
            runSummaryJson.put("product", productName);
            // The product name is fetched once and stored under both product and appBundleName, so
            // those two keys always hold the same value.
            runSummaryJson.put("appBundleName", productName);
            runSummaryJson.put("appDisplayName", AppUtils.getAppName());
            runSummaryJson.put("lang", LocaleHelper.getLanguage());
            // A bare two-letter language such as "fr" is widened to a full locale tag through
            // AppUtils.localeForLanguage. When that returns null, the tag falls back to "en_US".
            // Tags of any other length are stored unchanged.
            String langTag = LocaleHelper.getLocaleString();
            if(langTag.length() == 2) {
                langTag = AppUtils.localeForLanguage(langTag);
                if(langTag == null) {
                    langTag = "en_US";
                }
            }

            runSummaryJson.put("locale", langTag);
            // systemName and systemVersion are optional. Each key is added only when
            // AppUtils.nullIfEmpty returns non-null, so a reader must handle the key being absent.
            String systemName = AppUtils.nullIfEmpty(AppUtils.getSystemName());
            if(systemName != null) {
                runSummaryJson.put("systemName", systemName);
            }

            String systemVersionStr = AppUtils.nullIfEmpty(AppUtils.getSystemVersion());
            if(systemVersionStr != null) {
                runSummaryJson.put("systemVersion", systemVersionStr);
            }

            runSummaryJson.put("appVersion", AppUtils.getAppVersion());
            runSummaryJson.put("appBuildNumber", AppUtils.getBuildNumber());
            // These preference values are read from AppUtils statics when the export runs, not
            // from the stored run. Exporting the same run after a settings change yields different
            // values here. bestRunHas holds the split mode's code.
            runSummaryJson.put("appUseCalories", AppUtils.useCalories);
            runSummaryJson.put("appUseCelsius", AppUtils.useCelsius);
            runSummaryJson.put("bestRunHas", AppUtils.splitMode.getCode());
            runSummaryJson.put("decimalSeparator", AppUtils.decimalSeparator);
            JSONObject runJson = new JSONObject();
            runSummaryJson.put("run", runJson);
            // A run counts as live only when it is RunModel's current run and RunModel reports it
            // not done. The same flag later decides whether live totals feed the leaderboard.
            boolean isCurrentRun = runId == RunModel.getRunId() && !RunModel.isRunDone();
            runJson.put("isLiveRun", isCurrentRun);
            boolean shareMap = false;
            // shareMap is true when elevation data exists for this run or, failing that, for the
            // official run of its route. It stays false whenever maps are disabled, whatever data
            // exists.
            if(AppUtils.mapsEnabled) {
                shareMap = ElevationData.forRun(runId) != null;

                if(!shareMap) {
                    // The official run found through Route.resolveOfficialRunId counts only if
                    // RunStore.hasRunData confirms that it has data. A route whose official run
                    // has no data leaves shareMap false.
                    int routeID = RunStore.getRouteIdForRun(runId);
                    if(Route.getById(routeID) != null) {
                        int routeRunID = Route.resolveOfficialRunId(routeID);
                        if(RunStore.hasRunData(routeRunID)) {
                            shareMap = ElevationData.forRun(routeRunID) != null;
                        }
                    }
                }
            }

            runJson.put("shareMap", shareMap);
            // Columns are read back positionally, so each getter below must follow this SELECT
            // list in order. startTimeZone is selected twice because it is read once as a TimeZone
            // and once as its raw ID string. Inserting a column means inserting its getter at the
            // same position.
            SqlStatement query = new SqlStatement("SELECT routeID, activityID, startTime, startTimeZone, startTimeZone, runTime, stoppedTime, distance, ascent, descent, calories, maxSpeed, minPace, steps, maxStepsPM, avgHeartRate, maxHeartRate, avgCrankRPM, maxCrankRPM, avgPower, maxPower, adjustedPower, avgPowerBalance, powerOutput, powerIntensity, powerScore, peakPower20Sec, peakPower1Min, peakPower5Min, peakPower10Min, peakPower20Min, peakPower1Hr, pathOnly, competitorID, notes, bikeID, shoesID, useIndoors, minTemp, avgTemp, maxTemp, pathname, locality FROM run WHERE runID=?");
            query.bindInt(runId);
            query.step();
            int routeID = query.getInt();
            runJson.put("routeID", routeID);
            // routeName is added only when the route id resolves to an existing Route. A run whose
            // route is not found carries only the numeric routeID.
            if(Route.getById(routeID) != null) {
                String routeName = Route.getRouteName(routeID);
                runJson.put("routeName", routeName);
            }

            int activityID = query.getInt();
            // The activity supplies the name, the speed-based flag, the distance unit code and the
            // type. It is kept for later use by split distance, the has* data flags, zone
            // filtering and leaderboard labels.
            Activity2 activity = Activity2.getById(activityID);
            runJson.put("activityName", activity.getNameOrDefault());
            runJson.put("activitySpeedBased", activity.isSpeedBased());
            runJson.put("activityDistanceMeasure", activity.getDistanceUnit().code());
            ActivityTypeInfo activityTypeInfo = activity.getType();
            ActivityType activityType = activityTypeInfo.type();
            runJson.put("activityTypeID", activityType.id());
            runJson.put("activityTypeCode", activityTypeInfo.code());
            // planName is written only when PlanStore finds a plan for this activity. Otherwise
            // the key is absent.
            PlanStore.PlanMatch planMatch = PlanStore.findPlanOfActivity(activityID);
            if(planMatch != null) {
                runJson.put("planName", planMatch.getPlan().getName().getValue());
            }

            // Both ISO formatters are built together on first use with AppUtils.locale, which
            // keeps digits locale-neutral. Only the UTC one gets a fixed zone; the local one is
            // re-zoned per run.
            if(isoLocalFormat == null) {
                isoLocalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", AppUtils.locale);
                isoUtcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", AppUtils.locale);
                // isoUtcFormat quotes Z as a literal character, so its output is correct UTC only
                // because the zone is fixed to AppUtils.utcTimeZone right here.
                isoUtcFormat.setTimeZone(AppUtils.utcTimeZone);
            }

            // These three reads consume startTime and both startTimeZone columns in order: the
            // instant, the zone object, and the zone's ID string for startTimeZone.
            TimePoint startTime = query.getDateUtc();
            TimeZone startTimeZone = query.getTimeZone();
            String startTimeZoneID = query.getString();
            isoLocalFormat.setTimeZone(startTimeZone);
            // SimpleDateFormat's Z pattern letter yields an offset such as +0530 with no colon,
            // which the next step rewrites.
            String zString = isoLocalFormat.format(startTime);
            int nchars = zString.length();
            // turn the "+hhmm" zone offset into "+hh:mm"
            String zString3 = AppUtils.format("%s:%s", AppUtils.substringFrom(zString, IntPair.of(0, nchars - 2)), AppUtils.substringFrom(zString, IntPair.of(nchars - 2, 2)));
            runJson.put("startTimeISO8601", zString3);
            runJson.put("startTimeISO8601Z", isoUtcFormat.format(startTime));
            // startTimeSince1970 is the epoch-seconds value of the same instant. Unlike the
            // strings above, it does not depend on any zone.
            runJson.put("startTimeSince1970", startTime.epochSeconds());
            runJson.put("startTimeZone", startTimeZoneID);
            JSONObject stringsJson = new JSONObject();
            runJson.put("startTimeStrings", stringsJson);
            // Fourteen locale tags each get a preformatted start time, keyed by tag inside
            // startTimeStrings. All of them use the run's start zone, and each tag's formatter
            // comes from the shared static cache, so only the first export builds them.
            putLocalizedStartTime(startTime, startTimeZone, stringsJson, "de");
            putLocalizedStartTime(startTime, startTimeZone, stringsJson, "de_DE");
            putLocalizedStartTime(startTime, startTimeZone, stringsJson, "en");
            putLocalizedStartTime(startTime, startTimeZone, stringsJson, "en_US");
            putLocalizedStartTime(startTime, startTimeZone, stringsJson, "en_GB");
            putLocalizedStartTime(startTime, startTimeZone, stringsJson, "en_AU");
            putLocalizedStartTime(startTime, startTimeZone, stringsJson, "en_NZ");
            putLocalizedStartTime(startTime, startTimeZone, stringsJson, "fr");
            putLocalizedStartTime(startTime, startTimeZone, stringsJson, "fr_CA");
            putLocalizedStartTime(startTime, startTimeZone, stringsJson, "fr_FR");
            putLocalizedStartTime(startTime, startTimeZone, stringsJson, "it");
            putLocalizedStartTime(startTime, startTimeZone, stringsJson, "it_IT");
            putLocalizedStartTime(startTime, startTimeZone, stringsJson, "ja");
            putLocalizedStartTime(startTime, startTimeZone, stringsJson, "ja_JP");
            // runTime and distance are kept in locals because averageSpeed, averagePace and
            // avgStepsPM are derived from them below rather than read from the row.
            double runTime = query.getDouble();
            runJson.put("runTime", runTime);
            runJson.put("stoppedTime", query.getDouble());
            double distance = query.getDouble();
            runJson.put("distance", distance);
            runJson.put("ascent", query.getDouble());
            runJson.put("descent", query.getDouble());
            runJson.put("calories", query.getDouble());
            // Average speed and pace are computed by AppUtils from the totals, not stored. The
            // stored maxSpeed and minPace columns, read next, are exported as fastestSpeed and
            // fastestPace.
            double averageSpeed = AppUtils.computeSpeed(distance, runTime);
            runJson.put("averageSpeed", averageSpeed);
            runJson.put("averagePace", AppUtils.computePace(distance, runTime));
            runJson.put("fastestSpeed", query.getDouble());
            runJson.put("fastestPace", query.getDouble());
            // steps is kept so that avgStepsPM can be derived from it together with runTime.
            // maxStepsPM comes straight from the row.
            int stepCount = query.getInt();
            runJson.put("steps", stepCount);
            runJson.put("maxStepsPM", query.getInt());
            runJson.put("avgStepsPM", AppUtils.stepsPerMinute(stepCount, runTime));
            runJson.put("avgHeartRate", query.getInt());
            runJson.put("maxHeartRate", query.getInt());
            // The avgCrankRPM and maxCrankRPM columns are exported under the cycle cadence key
            // names.
            runJson.put("avgCycleCadence", query.getInt());
            runJson.put("maxCycleCadence", query.getInt());
            runJson.put("avgPower", query.getInt());
            runJson.put("maxPower", query.getInt());
            runJson.put("adjustedPower", query.getInt());
            runJson.put("avgPowerBalance", query.getInt());
            runJson.put("powerOutput", query.getDouble());
            // powerVariability is not part of the SELECT. It comes from RunStore.loadRun, limited
            // to the PowerVariability field set, and is omitted when that load returns null.
            // Because it consumes no column, the next getter still reads powerIntensity.
            OptionSet runSet = OptionSet.ofAll(RunField.PowerVariability, RunField.BitsEnd);
            RunStore runRecord = RunStore.loadRun(runId, runSet);
            if(runRecord != null) {
                runJson.put("powerVariability", runRecord.getPowerVariability());
            }

            runJson.put("powerIntensity", query.getDouble());
            runJson.put("powerScore", query.getInt());
            runJson.put("peakPower20Sec", query.getInt());
            runJson.put("peakPower1Min", query.getInt());
            runJson.put("peakPower5Min", query.getInt());
            runJson.put("peakPower10Min", query.getInt());
            runJson.put("peakPower20Min", query.getInt());
            runJson.put("peakPower1Hr", query.getInt());
            // For a path-only run the competitor column is skipped instead of read. This keeps the
            // cursor aligned, so notes is read next on both paths and no competitor keys are
            // added.
            boolean pathOnly = query.getBoolean();
            runJson.put("pathOnly", pathOnly);
            if(pathOnly) {
                query.skipColumn();
            } else {
                int competitorID = query.getInt();
                runJson.put("competitorID", competitorID);
                Competitor competitor = Competitor.getById(competitorID);
                if(competitor != null) {
                    String competitorNameExport = null;
                    // Entry type 0 exports the competitor's name and type 1 the initials. Any
                    // other type leaves the value null, and a null or empty value adds no
                    // competitorName key. competitorID itself is always written for runs that are
                    // not path-only.
                    if(competitor.getEntryType() == 0) {
                        competitorNameExport = competitor.getName();
                    } else if(competitor.getEntryType() == 1) {
                        competitorNameExport = competitor.getInitials();
                    }

                    if(AppUtils.isNotEmpty(competitorNameExport)) {
                        runJson.put("competitorName", competitorNameExport);
                    }
                }
            }

            // Null notes, pathname and locality are exported as empty strings. Those three keys
            // are therefore always present, unlike the optional names nearby.
            String notesText = query.getString();
            String notes = notesText != null? notesText : "";
            runJson.put("notes", notes);
            int bikeID = query.getInt();
            runJson.put("bikeID", bikeID);
            String bikeName;
            // bikeName and shoesName are added only when the id resolves to a stored bike or shoe
            // and the name lookup returns non-null. The ids themselves are always written.
            if(BikeStore.getBikeById(bikeID) != null) {
                bikeName = BikeStore.getName(bikeID);
                if(bikeName != null) {
                    runJson.put("bikeName", bikeName);
                }
            }

            int shoeID = query.getInt();
            runJson.put("shoesID", shoeID);
            String shoeName;
            if(Shoes.getById(shoeID) != null) {
                shoeName = Shoes.getNameById(shoeID);
                if(shoeName != null) {
                    runJson.put("shoesName", shoeName);
                }
            }

            boolean useIndoors = query.getBoolean();
            runJson.put("useIndoors", useIndoors);
            double minTemperature = query.getDouble();
            runJson.put("minTemperature", minTemperature);
            double avgTemperature = query.getDouble();
            runJson.put("avgTemperature", avgTemperature);
            double maxTemperature = query.getDouble();
            runJson.put("maxTemperature", maxTemperature);
            String pathName = query.getString();
            pathName = pathName != null ? pathName : "";
            runJson.put("pathname", pathName);
            String localityName = query.getString();
            localityName = localityName != null ? localityName : "";
            runJson.put("locality", localityName);
            // The run query is closed before the variable is reused for the comments query.
            query.close();
            // Comments are keyed by the run's UUID in runCommentsUUID when it has one, and
            // otherwise by runID in runComments.
            String uuid = RunStore.getUuid(runId);
            if(AppUtils.isNotEmpty(uuid)) {
                query = new SqlStatement("SELECT commentsArray FROM runCommentsUUID WHERE runUUID=?");
                query.bindString(uuid);
            } else {
                query = new SqlStatement("SELECT commentsArray FROM runComments WHERE runID=?");
                query.bindInt(runId);
            }

            String commentsArrayStr;
            // A missing row, empty text, unparsable JSON and an empty array all leave
            // commentsArray out of the run object.
            if(query.step()) {
                commentsArrayStr = query.getString();
                if(AppUtils.isNotEmpty(commentsArrayStr)) {
                    // This inner catch keeps a malformed comments string from reaching the outer
                    // handler, which would otherwise drop the entire summary element.
                    try {
                        JSONArray commentsArray = new JSONArray(commentsArrayStr);
                        if(AppUtils.isNotEmpty(commentsArray)) {
                            runJson.put("commentsArray", commentsArray);
                        }
                    } catch (JSONException exception) {
                    }
                }
            }

            query.close();
            // The weather object is added only when weather exists and is not empty. Nullable text
            // fields are skipped one by one, while the numeric temperature, humidity and wind
            // values are always written.
            WeatherData weatherData = RunStore.getWeather(runId);
            if(weatherData != null && !weatherData.isEmpty()) {
                JSONObject weatherJson = new JSONObject();
                runJson.put("weather", weatherJson);
                if(weatherData.requestLocality() != null) {
                    weatherJson.put("requestLocality", weatherData.requestLocality());
                }

                if(weatherData.weatherCode() != null) {
                    weatherJson.put("weatherCode", weatherData.weatherCode());
                }

                weatherJson.put("tempF", weatherData.tempF());
                weatherJson.put("tempC", weatherData.tempC());
                weatherJson.put("humidity", weatherData.humidity());
                weatherJson.put("windSpeedKTS", weatherData.windSpeedKts());
                weatherJson.put("windSpeedMPH", weatherData.windSpeedMph());
                weatherJson.put("windSpeedKMH", weatherData.windSpeedKmh());
                if(weatherData.windDirectionCode() != null) {
                    weatherJson.put("windDirectionCode", weatherData.windDirectionCode());
                }

                // The outer check only groups the two optional sun times. Each is written
                // separately as preformatted text via sunriseTimeString and sunsetTimeString.
                if(weatherData.sunriseTime() != null || weatherData.sunsetTime() != null) {
                    if(weatherData.sunriseTime() != null) {
                        weatherJson.put("sunriseTimeStr", weatherData.sunriseTimeString());
                    }

                    if(weatherData.sunsetTime() != null) {
                        weatherJson.put("sunsetTimeStr", weatherData.sunsetTimeString());
                    }
                }

                weatherJson.put("isDay", weatherData.isDay());
            }

            // Bounding boxes need maps enabled. The run's own coordinates and the official run's
            // coordinates are loaded independently, and which keys appear depends on which of the
            // two sets exist. With neither, no bounding box key is written.
            if(AppUtils.mapsEnabled) {
                ElevationData runCoords = ElevationData.forRun(runId);
                ElevationData officialCoords = null;
                if(Route.getById(routeID) != null) {
                    int officialRunID = Route.resolveOfficialRunId(routeID);
                    if(RunStore.hasRunData(officialRunID)) {
                        officialCoords = ElevationData.forRun(officialRunID);
                    }
                }

                JSONObject boundingBox;
                // With both sets present, three boxes are written. The union box takes the smaller
                // minimum and the larger maximum on each axis, so a run spanning latitude 10 to 12
                // and an official run spanning 11 to 13 give a union from 10 to 13.
                if(runCoords != null && officialCoords != null) {
                    boundingBox = this.boundingBoxJson(runCoords.getMinLatitude(), runCoords.getMinLongitude(), runCoords.getMaxLatitude(), runCoords.getMaxLongitude());
                    runSummaryJson.put("runBoundingBox", boundingBox);
                    boundingBox = this.boundingBoxJson(officialCoords.getMinLatitude(), officialCoords.getMinLongitude(), officialCoords.getMaxLatitude(), officialCoords.getMaxLongitude());
                    runSummaryJson.put("officialBoundingBox", boundingBox);
                    boundingBox = this.boundingBoxJson(Math.min(runCoords.getMinLatitude(), officialCoords.getMinLatitude()), Math.min(runCoords.getMinLongitude(), officialCoords.getMinLongitude()), Math.max(runCoords.getMaxLatitude(), officialCoords.getMaxLatitude()), Math.max(runCoords.getMaxLongitude(), officialCoords.getMaxLongitude()));
                    runSummaryJson.put("runAndOfficialBoundingBox", boundingBox);
                } else if(runCoords != null) {
                    boundingBox = this.boundingBoxJson(runCoords.getMinLatitude(), runCoords.getMinLongitude(), runCoords.getMaxLatitude(), runCoords.getMaxLongitude());
                    runSummaryJson.put("runBoundingBox", boundingBox);
                    boundingBox = this.boundingBoxJson(runCoords.getMinLatitude(), runCoords.getMinLongitude(), runCoords.getMaxLatitude(), runCoords.getMaxLongitude());
                    runSummaryJson.put("runAndOfficialBoundingBox", boundingBox);
                } else if(officialCoords != null) {
                    boundingBox = this.boundingBoxJson(officialCoords.getMinLatitude(), officialCoords.getMinLongitude(), officialCoords.getMaxLatitude(), officialCoords.getMaxLongitude());
                    runSummaryJson.put("runBoundingBox", boundingBox);
                    boundingBox = this.boundingBoxJson(officialCoords.getMinLatitude(), officialCoords.getMinLongitude(), officialCoords.getMaxLatitude(), officialCoords.getMaxLongitude());
                    runSummaryJson.put("runAndOfficialBoundingBox", boundingBox);
                }
            }

            // The feature flags decide which optional fields the split, interval and zone entries
            // may carry. The has* flags combine activity settings with whether sample data
            // actually exists for the run.
            FeatureFlags2 featureFlags = RunStore.getRunFeatureFlags(runId);
            boolean hasCalories = RunStore.hasCalorieData(runId);
            // Steps and heart rate count as present if the activity enables them or the run has
            // recorded data. Cycle cadence and power depend only on the activity type.
            boolean hasSteps = activity.isUseStepsEnabled() || StepRunData.hasData(runId);
            boolean hasHeartRate = activity.typeHasHeartRate() || HeartRateDataSet.hasHeartRate(runId);
            boolean hasCycleCadence = activity.typeHasCycleCadence();
            boolean hasCyclePower = activity.typeHasPower();
            // Splits are recomputed from the activity's split distance and unit. A null series
            // counts as zero splits, and then no splitArray key appears.
            RideSeries splitSeries = RideSeries.create(runId, activity.getSplitDistance(), activity.getDistanceUnit());
            int numSplits = splitSeries != null ? splitSeries.getCount() : 0;
            if(numSplits > 0) {
                JSONArray splitArray = new JSONArray();
                runSummaryJson.put("splitArray", splitArray);

                for(int srcIndex = 0; srcIndex < numSplits; ++srcIndex) {
                    ActivityMetrics splitSegment = splitSeries.getSample(srcIndex);
                    JSONObject splitJson = new JSONObject();
                    splitArray.put(splitJson);
                    // number is 1-based, so the first split has number 1 while srcIndex is 0.
                    splitJson.put("number", srcIndex + 1);
                    // When distance is hidden, the split's name, both distance values, and its
                    // average speed and pace are all left out, while times remain.
                    if(!featureFlags.hidesDistance()) {
                        // The name is the split's end distance formatted in the activity's
                        // distance unit. This is the text shown as the split's label.
                        String name = AppUtils.formatDistance(activity.getDistanceUnit(), splitSegment.getEndDistanceOffset(), false, false, false);
                        splitJson.put("name", name);
                        splitJson.put("distanceOffset", splitSegment.getEndDistanceOffset());
                        splitJson.put("distance", splitSegment.getIntervalDistance());
                    }

                    splitJson.put("timeOffset", splitSegment.getEndTimeOffset());
                    splitJson.put("runTime", splitSegment.getIntervalRunTime());
                    splitJson.put("stoppedTime", splitSegment.getStoppedTime());
                    if(!featureFlags.hidesDistance()) {
                        splitJson.put("averageSpeed", splitSegment.getAverageSpeed());
                        splitJson.put("averagePace", splitSegment.getAveragePace());
                    }

                    if(!featureFlags.hidesFastest()) {
                        splitJson.put("fastestSpeed", splitSegment.getFastestSpeed());
                        splitJson.put("fastestPace", splitSegment.getFastestPace());
                    }

                    if(!featureFlags.hidesElevation()) {
                        splitJson.put("ascent", splitSegment.getAscent());
                        splitJson.put("descent", splitSegment.getDescent());
                    }

                    if(!featureFlags.hidesCalories() && hasCalories) {
                        splitJson.put("calories", splitSegment.getCalories());
                    }

                    // Step values are checked one by one. An invalid maximum cadence is dropped
                    // while a valid step count in the same split is still written.
                    if(hasSteps) {
                        if(AppUtils.isValidStepCount(splitSegment.getSteps())) {
                            splitJson.put("steps", splitSegment.getSteps());
                        }

                        if(AppUtils.isValidStepCadence(splitSegment.getMaxStepsPerMinute())) {
                            splitJson.put("maxStepsPM", splitSegment.getMaxStepsPerMinute());
                        }

                        if(AppUtils.isValidStepCadence(splitSegment.getAvgStepsPerMinute())) {
                            splitJson.put("avgStepsPM", splitSegment.getAvgStepsPerMinute());
                        }
                    }

                    // Heart rate is written as a pair when either value is valid, with the invalid
                    // one replaced by 0. For example, a valid maximum of 172 and an invalid
                    // average give maxHeartRate 172 and avgHeartRate 0. When neither is valid,
                    // both keys are omitted.
                    if(hasHeartRate && (AppUtils.isValidHeartRate(splitSegment.getMaxHeartRate()) || AppUtils.isValidHeartRate(splitSegment.getAvgHeartRate()))) {
                        int splitMaxHeartRate = AppUtils.isValidHeartRate(splitSegment.getMaxHeartRate()) ? splitSegment.getMaxHeartRate() : 0;
                        int splitAvgHeartRate = AppUtils.isValidHeartRate(splitSegment.getAvgHeartRate()) ? splitSegment.getAvgHeartRate() : 0;
                        splitJson.put("maxHeartRate", splitMaxHeartRate);
                        splitJson.put("avgHeartRate", splitAvgHeartRate);
                    }

                    // Cadence follows the same either-valid pair rule as heart rate, using
                    // isValidCadence on the crank RPM values.
                    if(hasCycleCadence && (AppUtils.isValidCadence(splitSegment.getMaxCrankRpm()) || AppUtils.isValidCadence(splitSegment.getAvgCrankRpm()))) {
                        int splitMaxCadence = AppUtils.isValidCadence(splitSegment.getMaxCrankRpm()) ? splitSegment.getMaxCrankRpm() : 0;
                        int splitAvgCadence = AppUtils.isValidCadence(splitSegment.getAvgCrankRpm()) ? splitSegment.getAvgCrankRpm() : 0;
                        splitJson.put("maxCycleCadence", splitMaxCadence);
                        splitJson.put("avgCycleCadence", splitAvgCadence);
                    }

                    // Power uses the same pair gate. Inside it, adjustedPower and avgPowerBalance
                    // are written as 0 when invalid, while powerVariability, powerIntensity and
                    // powerScore are left out when invalid.
                    if(hasCyclePower && (AppUtils.isValidPower(splitSegment.getMaxPower()) || AppUtils.isValidPower(splitSegment.getAvgPower()))) {
                        int splitMaxPower = AppUtils.isValidPower(splitSegment.getMaxPower()) ? splitSegment.getMaxPower() : 0;
                        int splitAvgPower = AppUtils.isValidPower(splitSegment.getAvgPower()) ? splitSegment.getAvgPower() : 0;
                        splitJson.put("maxPower", splitMaxPower);
                        splitJson.put("avgPower", splitAvgPower);
                        splitJson.put("adjustedPower", AppUtils.isValidPower(splitSegment.getNormalizedPower()) ? splitSegment.getNormalizedPower() : 0);
                        splitJson.put("avgPowerBalance", AppUtils.isValidPowerBalance(splitSegment.getPowerBalance()) ? splitSegment.getPowerBalance() : 0);
                        splitJson.put("powerOutput", splitSegment.getPowerOutput());
                        if(AppUtils.isValidPowerVariability(splitSegment.getVariabilityIndex())) {
                            splitJson.put("powerVariability", splitSegment.getVariabilityIndex());
                        }

                        if(AppUtils.isValidPowerIntensity(splitSegment.getIntensityFactor())) {
                            splitJson.put("powerIntensity", splitSegment.getIntensityFactor());
                        }

                        if(AppUtils.isValidPowerScore(splitSegment.getTrainingStressScore())) {
                            splitJson.put("powerScore", splitSegment.getTrainingStressScore());
                        }
                    }

                    // totalRunTime is written for every split, regardless of any feature flag.
                    splitJson.put("totalRunTime", splitSegment.getEndRunTimeOffset());
                    // Coordinates need both maps enabled and the location flag clear. Altitude is
                    // governed separately by its own flag below.
                    if(AppUtils.mapsEnabled && !featureFlags.hidesLocation()) {
                        splitJson.put("latitude", splitSegment.getLatitude());
                        splitJson.put("longitude", splitSegment.getLongitude());
                    }

                    if(!featureFlags.hidesAltitude()) {
                        splitJson.put("altitude", splitSegment.getAltitude());
                    }

                    // Each temperature value is written only when it passes isValidTemperature,
                    // and all three sit under the temperature flag.
                    if(!featureFlags.hidesTemperature()) {
                        if(AppUtils.isValidTemperature(splitSegment.getMinTemperature())) {
                            splitJson.put("minTemperature", splitSegment.getMinTemperature());
                        }

                        if(AppUtils.isValidTemperature(splitSegment.getAvgTemperature())) {
                            splitJson.put("avgTemperature", splitSegment.getAvgTemperature());
                        }

                        if(AppUtils.isValidTemperature(splitSegment.getMaxTemperature())) {
                            splitJson.put("maxTemperature", splitSegment.getMaxTemperature());
                        }
                    }
                }
            }

            // Intervals come from TrackRecord. A null record counts as zero intervals, and then no
            // intervalArray key is written.
            TrackRecord intervalSet = TrackRecord.create(runId);
            int numIntervals = intervalSet != null ? intervalSet.getCount() : 0;
            if(numIntervals > 0) {
                JSONArray intervalArray = new JSONArray();
                runSummaryJson.put("intervalArray", intervalArray);

                for(int i = 0; i < numIntervals; ++i) {
                    IntervalInfo intervalInfo = intervalSet.getSampleAt(i);
                    JSONObject intervalJson = new JSONObject();
                    intervalArray.put(intervalJson);
                    intervalJson.put("number", i + 1);
                    // A null or empty interval name becomes an empty string, so the name key is
                    // always present.
                    String intervalName = AppUtils.isNotEmpty(intervalInfo.name())?intervalInfo.name():"";
                    intervalJson.put("name", intervalName);
                    intervalJson.put("timeOffset", intervalInfo.timeOffset());
                    intervalJson.put("runTime", intervalInfo.runTime());
                    intervalJson.put("stoppedTime", intervalInfo.stoppedTime());
                    // Two separate hidesDistance checks gate the distance and the average speed
                    // and pace. Both test the same flag, so they appear or disappear together.
                    if(!featureFlags.hidesDistance()) {
                        intervalJson.put("distance", intervalInfo.distance());
                    }

                    if(!featureFlags.hidesDistance()) {
                        intervalJson.put("averageSpeed", intervalInfo.averageSpeed());
                        intervalJson.put("averagePace", intervalInfo.averagePace());
                    }

                    if(!featureFlags.hidesFastest()) {
                        intervalJson.put("fastestSpeed", intervalInfo.fastestSpeed());
                        intervalJson.put("fastestPace", intervalInfo.fastestPace());
                    }

                    if(!featureFlags.hidesElevation()) {
                        intervalJson.put("ascent", intervalInfo.ascent());
                        intervalJson.put("descent", intervalInfo.descent());
                    }

                    if(!featureFlags.hidesCalories() && hasCalories) {
                        intervalJson.put("calories", intervalInfo.calories());
                    }

                    if(hasSteps) {
                        if(AppUtils.isValidStepCount(intervalInfo.steps())) {
                            intervalJson.put("steps", intervalInfo.steps());
                        }

                        if(AppUtils.isValidStepCadence(intervalInfo.maxStepsPM())) {
                            intervalJson.put("maxStepsPM", intervalInfo.maxStepsPM());
                        }

                        if(AppUtils.isValidStepCadence(intervalInfo.avgStepsPM())) {
                            intervalJson.put("avgStepsPM", intervalInfo.avgStepsPM());
                        }
                    }

                    // maxValue and avgValue are scratch locals reused by the heart rate, cadence
                    // and power blocks. Each block assigns both before writing them.
                    int maxValue;
                    int avgValue;
                    // Same either-valid pair rule as the splits: an invalid member of the pair is
                    // written as 0, and the pair is omitted when both are invalid.
                    if(hasHeartRate && (AppUtils.isValidHeartRate(intervalInfo.maxHeartRate()) || AppUtils.isValidHeartRate(intervalInfo.avgHeartRate()))) {
                        maxValue = AppUtils.isValidHeartRate(intervalInfo.maxHeartRate()) ?intervalInfo.maxHeartRate():0;
                        avgValue = AppUtils.isValidHeartRate(intervalInfo.avgHeartRate()) ?intervalInfo.avgHeartRate():0;
                        intervalJson.put("maxHeartRate", maxValue);
                        intervalJson.put("avgHeartRate", avgValue);
                    }

                    if(hasCycleCadence && (AppUtils.isValidCadence(intervalInfo.maxCycleCadence()) || AppUtils.isValidCadence(intervalInfo.avgCycleCadence()))) {
                        maxValue = AppUtils.isValidCadence(intervalInfo.maxCycleCadence()) ?intervalInfo.maxCycleCadence():0;
                        avgValue = AppUtils.isValidCadence(intervalInfo.avgCycleCadence()) ?intervalInfo.avgCycleCadence():0;
                        intervalJson.put("maxCycleCadence", maxValue);
                        intervalJson.put("avgCycleCadence", avgValue);
                    }

                    if(hasCyclePower && (AppUtils.isValidPower(intervalInfo.maxPower()) || AppUtils.isValidPower(intervalInfo.avgPower()))) {
                        maxValue = AppUtils.isValidPower(intervalInfo.maxPower()) ?intervalInfo.maxPower():0;
                        avgValue = AppUtils.isValidPower(intervalInfo.avgPower()) ?intervalInfo.avgPower():0;
                        intervalJson.put("maxPower", maxValue);
                        intervalJson.put("avgPower", avgValue);
                        intervalJson.put("adjustedPower", AppUtils.isValidPower(intervalInfo.adjustedPower()) ?intervalInfo.adjustedPower():0);
                        intervalJson.put("avgPowerBalance", AppUtils.isValidPowerBalance(intervalInfo.avgPowerBalance()) ?intervalInfo.avgPowerBalance():0);
                        intervalJson.put("powerOutput", intervalInfo.powerOutput());
                        if(AppUtils.isValidPowerVariability(intervalInfo.powerVariability())) {
                            intervalJson.put("powerVariability", intervalInfo.powerVariability());
                        }

                        if(AppUtils.isValidPowerIntensity(intervalInfo.powerIntensity())) {
                            intervalJson.put("powerIntensity", intervalInfo.powerIntensity());
                        }

                        if(AppUtils.isValidPowerScore(intervalInfo.powerScore())) {
                            intervalJson.put("powerScore", intervalInfo.powerScore());
                        }
                    }

                    // Unlike splits, intervals also carry a running totalDistance, gated by the
                    // distance flag. totalRunTime is always written.
                    intervalJson.put("totalRunTime", intervalInfo.totalRunTime());
                    if(!featureFlags.hidesDistance()) {
                        intervalJson.put("totalDistance", intervalInfo.totalDistance());
                    }

                    if(AppUtils.mapsEnabled && !featureFlags.hidesLocation()) {
                        intervalJson.put("latitude", intervalInfo.latitude());
                        intervalJson.put("longitude", intervalInfo.longitude());
                    }

                    if(!featureFlags.hidesAltitude()) {
                        intervalJson.put("altitude", intervalInfo.altitude());
                    }

                    if(!featureFlags.hidesTemperature()) {
                        if(AppUtils.isValidTemperature(intervalInfo.minTemperature())) {
                            intervalJson.put("minTemperature", intervalInfo.minTemperature());
                        }

                        if(AppUtils.isValidTemperature(intervalInfo.avgTemperature())) {
                            intervalJson.put("avgTemperature", intervalInfo.avgTemperature());
                        }

                        if(AppUtils.isValidTemperature(intervalInfo.maxTemperature())) {
                            intervalJson.put("maxTemperature", intervalInfo.maxTemperature());
                        }
                    }
                }
            }

            // Zone sets are scanned twice. This first pass only decides whether any set that
            // applies to this activity yields at least one stat. Without such a set, zoneSetArray
            // is left out altogether.
            ArrayList<ActivityZoneSet> zoneSets = ActivityZoneSet.getAll();
            boolean hasZoneSets = false;
            Iterator<ActivityZoneSet> it;
            ActivityZoneSet zoneSet;
            if(zoneSets.size() > 0) {
                it = zoneSets.iterator();

                while(it.hasNext()) {
                    zoneSet = it.next();
                    if(this.isZoneSetForActivity(zoneSet, activity)) {
                        // The series is built here only to test for points, and the loop stops at
                        // the first hit. The second pass builds the series again for each set it
                        // writes.
                        SeriesBuilder zoneSeries = SeriesBuilder.create(zoneSet, runId);
                        if(zoneSeries != null) {
                            ArrayList<ActivityStats> zoneStats = zoneSeries.getPoints();
                            if(zoneStats != null && zoneStats.size() > 0) {
                                hasZoneSets = true;
                                break;
                            }
                        }
                    }
                }
            }

            // The second pass writes every applicable set, including sets whose series is null or
            // empty. Those sets get name, type and selection metadata but no zoneArray key.
            if(hasZoneSets) {
                JSONArray zoneSetArray = new JSONArray();
                runSummaryJson.put("zoneSetArray", zoneSetArray);
                it = zoneSets.iterator();

                while(it.hasNext()) {
                    zoneSet = it.next();
                    if(!this.isZoneSetForActivity(zoneSet, activity)) {
                        continue;
                    }

                    JSONObject zoneSetJson = new JSONObject();
                    zoneSetArray.put(zoneSetJson);
                    LocalizedName zoneChoice = zoneSet.getName();
                    zoneSetJson.put("name", zoneChoice.getName());
                    // org.json's put removes the key when given null. When getTypeNameOrNull
                    // returns null, zoneSetTypeStr is therefore absent instead of being stored as
                    // null.
                    zoneSetJson.put("zoneSetTypeStr", zoneSet.getTypeNameOrNull());
                    zoneSetJson.put("zoneSetType", zoneSet.getType().getCode());
                    zoneSetJson.put("selected", zoneSet.isSelected());
                    SeriesBuilder zoneSeries = SeriesBuilder.create(zoneSet, runId);
                    ArrayList<ActivityStats> zoneStats = zoneSeries != null ? zoneSeries.getPoints():null;
                    int numStats = zoneStats != null ? zoneStats.size() : 0;
                    if(numStats > 0) {
                        JSONArray zoneArray = new JSONArray();
                        zoneSetJson.put("zoneArray", zoneArray);

                        for(int i = 0; i < numStats; ++i) {
                            ActivityStats zoneStat = zoneStats.get(i);
                            JSONObject zoneJson = new JSONObject();
                            zoneArray.put(zoneJson);
                            // Each zone entry reports its number, a color value, the range type
                            // code with its bounds, and the time and distance fractions next to
                            // the absolute values.
                            zoneJson.put("number", zoneStat.number());
                            zoneJson.put("colorID", zoneStat.color().getValue());
                            String zoneName = AppUtils.isNotEmpty(zoneStat.name())? zoneStat.name():"";
                            zoneJson.put("name", zoneName);
                            zoneJson.put("rangeType", zoneStat.rangeType().getCode());
                            zoneJson.put("rangeMin", zoneStat.rangeMin());
                            zoneJson.put("rangeMax", zoneStat.rangeMax());
                            zoneJson.put("runTime", zoneStat.runTime());
                            zoneJson.put("runTimeFraction", zoneStat.runTimeFraction());
                            zoneJson.put("stoppedTime", zoneStat.stoppedTime());
                            // distance and distanceFraction, and then average speed and pace, are
                            // both gated by the distance flag through two separate checks.
                            if(!featureFlags.hidesDistance()) {
                                zoneJson.put("distance", zoneStat.distance());
                                zoneJson.put("distanceFraction", zoneStat.distanceFraction());
                            }

                            if(!featureFlags.hidesDistance()) {
                                zoneJson.put("averageSpeed", zoneStat.averageSpeed());
                                zoneJson.put("averagePace", zoneStat.averagePace());
                            }

                            if(!featureFlags.hidesFastest()) {
                                zoneJson.put("fastestSpeed", zoneStat.fastestSpeed());
                                zoneJson.put("fastestPace", zoneStat.fastestPace());
                            }

                            if(!featureFlags.hidesElevation()) {
                                zoneJson.put("ascent", zoneStat.ascent());
                                zoneJson.put("descent", zoneStat.descent());
                            }

                            if(!featureFlags.hidesCalories() && hasCalories) {
                                zoneJson.put("calories", zoneStat.calories());
                            }

                            if(hasSteps) {
                                if(AppUtils.isValidStepCount(zoneStat.steps())) {
                                    zoneJson.put("steps", zoneStat.steps());
                                }

                                if(AppUtils.isValidStepCadence(zoneStat.maxStepsPM())) {
                                    zoneJson.put("maxStepsPM", zoneStat.maxStepsPM());
                                }

                                if(AppUtils.isValidStepCadence(zoneStat.avgStepsPM())) {
                                    zoneJson.put("avgStepsPM", zoneStat.avgStepsPM());
                                }
                            }

                            // Heart rate, cadence and power follow the same either-valid pair rule
                            // as splits and intervals.
                            if(hasHeartRate && (AppUtils.isValidHeartRate(zoneStat.maxHeartRate()) || AppUtils.isValidHeartRate(zoneStat.avgHeartRate()))) {
                                int maxHeartRate = AppUtils.isValidHeartRate(zoneStat.maxHeartRate()) ? zoneStat.maxHeartRate() : 0;
                                int avgHeartRate = AppUtils.isValidHeartRate(zoneStat.avgHeartRate()) ? zoneStat.avgHeartRate() : 0;
                                zoneJson.put("maxHeartRate", maxHeartRate);
                                zoneJson.put("avgHeartRate", avgHeartRate);
                            }

                            if(hasCycleCadence && (AppUtils.isValidCadence(zoneStat.maxCycleCadence()) || AppUtils.isValidCadence(zoneStat.avgCycleCadence()))) {
                                int maxCycleCadence = AppUtils.isValidCadence(zoneStat.maxCycleCadence()) ? zoneStat.maxCycleCadence() : 0;
                                int avgCycleCadence = AppUtils.isValidCadence(zoneStat.avgCycleCadence()) ? zoneStat.avgCycleCadence() : 0;
                                zoneJson.put("maxCycleCadence", maxCycleCadence);
                                zoneJson.put("avgCycleCadence", avgCycleCadence);
                            }

                            if(hasCyclePower && (AppUtils.isValidPower(zoneStat.maxPower()) || AppUtils.isValidPower(zoneStat.avgPower()))) {
                                int maxPower = AppUtils.isValidPower(zoneStat.maxPower()) ? zoneStat.maxPower() : 0;
                                int avgPower = AppUtils.isValidPower(zoneStat.avgPower()) ? zoneStat.avgPower() : 0;
                                zoneJson.put("maxPower", maxPower);
                                zoneJson.put("avgPower", avgPower);
                                zoneJson.put("adjustedPower", AppUtils.isValidPower(zoneStat.adjustedPower()) ? zoneStat.adjustedPower() : 0);
                                zoneJson.put("avgPowerBalance", AppUtils.isValidPowerBalance(zoneStat.avgPowerBalance()) ? zoneStat.avgPowerBalance() : 0);
                                zoneJson.put("powerOutput", zoneStat.powerOutput());
                                if(AppUtils.isValidPowerVariability(zoneStat.powerVariability())) {
                                    zoneJson.put("powerVariability", zoneStat.powerVariability());
                                }

                                if(AppUtils.isValidPowerIntensity(zoneStat.powerIntensity())) {
                                    zoneJson.put("powerIntensity", zoneStat.powerIntensity());
                                }

                                if(AppUtils.isValidPowerScore(zoneStat.powerScore())) {
                                    zoneJson.put("powerScore", zoneStat.powerScore());
                                }
                            }

                            if(!featureFlags.hidesTemperature()) {
                                if(AppUtils.isValidTemperature(zoneStat.minTemperature())) {
                                    zoneJson.put("minTemperature", zoneStat.minTemperature());
                                }

                                if(AppUtils.isValidTemperature(zoneStat.avgTemperature())) {
                                    zoneJson.put("avgTemperature", zoneStat.avgTemperature());
                                }

                                if(AppUtils.isValidTemperature(zoneStat.maxTemperature())) {
                                    zoneJson.put("maxTemperature", zoneStat.maxTemperature());
                                }
                            }
                        }
                    }
                }
            }

            // -1.0 marks a value as unknown. Only a live run supplies a total distance, and only
            // when that distance is at least 0 is leaderboardTime filled from
            // RunModel.getDistance(). A finished run passes -1.0 for both.
            double leaderboardDistance = -1.0D;
            double leaderboardTime = -1.0D;
            if(isCurrentRun) {
                Double currentDistance = RunModel.getDistanceTotal();
                if(currentDistance != null) {
                    leaderboardDistance = currentDistance.doubleValue();
                }

                if(leaderboardDistance >= 0.0D) {
                    leaderboardTime = RunModel.getDistance();
                }
            }

            // MarkerList builds the leaderboard entries from the run id and these values. The
            // leaderboard array is added only when there is at least one entry.
            MarkerList leaderboard = new MarkerList(runId, leaderboardTime, leaderboardDistance, isCurrentRun);
            if(leaderboard.getMarkers().size() > 0) {
                JSONArray leaderboardArray = new JSONArray();
                runSummaryJson.put("leaderboard", leaderboardArray);
                Iterator<LeaderboardEntry> it1 = leaderboard.getMarkers().iterator();

                while(it1.hasNext()) {
                    LeaderboardEntry entry = it1.next();
                    JSONObject leaderRunJson = new JSONObject();
                    leaderboardArray.put(leaderRunJson);
                    String label = "";
                    // Each entry is classified by getActivityId(). If it equals runId, the entry
                    // is the run being exported. Otherwise it is compared with the result's
                    // getCadenceIndex(), getPowerIndex() and getDistanceIndex() in that order,
                    // which flag isBestRun, isMedianRun and isWorstRun. Any other entry is a
                    // competing run.
                    if(entry.getActivityId() == runId) {
                        leaderRunJson.put("isCurrentRun", true);
                        // The current run's label comes from competitor id 0 by entry type: 0
                        // gives the name, 1 the initials, and 2 the localized KMLCurrent string.
                        // Another type, or a missing competitor, leaves the label empty.
                        Competitor current = Competitor.getById(0);
                        if(current != null) {
                            int scheme = current.getEntryType();
                            if(scheme == 0) {
                                label = current.getName();
                            } else if(scheme == 1) {
                                label = current.getInitials();
                            } else if(scheme == 2) {
                                label = AppUtils.localize("KMLCurrent");
                            }
                        }
                    } else if(entry.getActivityId() == leaderboard.getResult().getCadenceIndex()) {
                        leaderRunJson.put("isBestRun", true);
                        // The best, median and worst labels are built by getTypeString, which
                        // fills the activity's type into the given pattern.
                        label = activity.getTypeString("Best%s");
                    } else if(entry.getActivityId() == leaderboard.getResult().getPowerIndex()) {
                        leaderRunJson.put("isMedianRun", true);
                        label = activity.getTypeString("Median%s");
                    } else if(entry.getActivityId() == leaderboard.getResult().getDistanceIndex()) {
                        leaderRunJson.put("isWorstRun", true);
                        label = activity.getTypeString("Worst%s");
                    } else {
                        leaderRunJson.put("isCompetingRun", true);
                        // A competing run's competitor is found through that run's stored
                        // competitor id. Scheme 2 formats the competitor's position into the
                        // localized KMLCompetitorNumberFmt pattern.
                        Competitor competitor1 = Competitor.getById(RunStore.getCompetitorId(entry.getActivityId()));
                        if(competitor1 != null) {
                            int scheme = competitor1.getEntryType();
                            if(scheme == 0) {
                                label = competitor1.getName();
                            } else if(scheme == 1) {
                                label = competitor1.getInitials();
                            } else if(scheme == 2) {
                                label = AppUtils.format(AppUtils.localize("KMLCompetitorNumberFmt"), competitor1.getPosition());
                            }
                        }
                    }

                    // label is written for every entry and is an empty string when no scheme
                    // produced text. Time, distance, speed and pace are always written.
                    leaderRunJson.put("label", label);
                    leaderRunJson.put("runTime", entry.getTime());
                    leaderRunJson.put("distance", entry.getDistance());
                    leaderRunJson.put("averageSpeed", entry.getSpeed());
                    leaderRunJson.put("averagePace", entry.getPace());
                    // Both location blocks require a non-null location. Altitude is also gated on
                    // getLocation(), although its value comes from getElevation().
                    if(AppUtils.mapsEnabled && !featureFlags.hidesLocation() && entry.getLocation() != null) {
                        leaderRunJson.put("latitude", entry.getLocation().getLatitude());
                        leaderRunJson.put("longitude", entry.getLocation().getLongitude());
                    }

                    if(!featureFlags.hidesAltitude() && entry.getLocation() != null) {
                        leaderRunJson.put("altitude", entry.getElevation());
                    }
                }
            }

            // The summary is serialized only after every field is in place. The JSON text is then
            // embedded as CDATA without further escaping.
            String jsonStr = runSummaryJson.toString();
            this.writeFormatted("<abvio:json><![CDATA[%s]]></abvio:json>\n", jsonStr);
        } catch (JSONException exception) {
        }

    }

    /**
     * Writes the per-sample series as one JSON object of parallel arrays inside <lanteza:jsonData>.
     * Each array is first buffered in a temporary file (JsonChunkWriter), so long runs are not
     * held in memory as strings.
     */
    private void writeRunDataJson() {
        // All series are loaded up front, and any of them may be null. Each per-sample lookup
        // below checks its own source before using it, and falls back to a fixed marker value when
        // the source is null.
        ElevationData coords = ElevationData.forRun(runId);
        HeartRateDataSet heartRateData = HeartRateDataSet.get(runId);
        RevolutionStats sensorData = RevolutionStats.load(runId);
        StepRunData stepData = StepRunData.load(runId);
        ValueSource pathSeries = RunDataSeries.create(runId);
        ValueSource altitudeSeries = MetricsSeries.createNonEmpty(runId);
        ValueSource heartRateSeries = EnergySeries.create(runId);
        ValueSource sensorSeries = MeasureSeries.forRun(runId);
        ValueSource stepSeries = ChartSeriesBase.create(runId);
        ValueSource temperatureSeries = DataSeries.createIfPresent(runId);
        ValueSource calorieSeries = RunStore.caloriesSeries(runId);
        // SeriesKeyIndex supplies the time keys for the key-driven branch. When it reports
        // multiple keys, those keys drive the rows instead of any single stored series.
        SeriesKeyIndex keyIndex = new SeriesKeyIndex(runId);
        // The indoors, path-only and stride-based flags come from stored run data. They decide
        // both the single distance source and which series are included.
        boolean indoors = RunStore.usesIndoors(runId);
        boolean pathOnly = RunStore.isPathOnly(runId);
        boolean strideBased = StepRunData.isStrideBased(runId);
        // distance and speed are taken from a single source: steps, sensor or path
        boolean useStepDistance = false;
        boolean useSensorDistance = false;
        boolean usePathDistance = false;
        // The order sets priority: stride-based steps first, then wheel RPM from the sensor, then
        // the path for outdoor runs. An indoor run without stride or wheel data has no distance
        // source.
        if(strideBased) {
            useStepDistance = true;
        } else if(RevolutionStats.hasWheelRPM(runId)) {
            useSensorDistance = true;
        } else if(!indoors) {
            usePathDistance = true;
        }

        // A path-only run keeps distance, altitude and coordinates, but drops times, speed and
        // every sensor or body series. The chunks for the dropped series are never created.
        boolean includeTimes = !pathOnly;
        boolean includeCoordinates = AppUtils.mapsEnabled && !indoors;
        boolean includeAltitude = !indoors && altitudeSeries != null;
        boolean includeCalories = calorieSeries != null && !pathOnly;
        boolean includeStepCount = StepRunData.hasData(runId) && !pathOnly;
        boolean includeStepCadence = includeStepCount && !pathOnly;
        boolean includeHeartRate = HeartRateDataSet.hasHeartRate(runId) && !pathOnly;
        boolean includeCycleCadence = RevolutionStats.hasCrankRPM(runId) && !pathOnly;
        boolean includePower = RevolutionStats.hasPower(runId) && !pathOnly;
        // Distance is included outdoors, or indoors when stride or wheel data exists. For example,
        // an indoor ride with wheel RPM still exports distance, taken from the sensor series.
        boolean includeDistance = !indoors || StepRunData.isStrideBased(runId) || RevolutionStats.hasWheelRPM(runId);
        // Speed is included only with distance and is also dropped for path-only runs.
        boolean includeSpeed = includeDistance && !pathOnly;
        boolean includeTemperature = TemperatureSeries.hasTemperature(runId) && !pathOnly;
        // When there are not multiple keys, dataSource selects which stored sample array provides
        // one row per sample.
        DataSourceType dataSource = RunStore.getRunDataType(runId);
        boolean hasKeys = keyIndex.hasMultipleKeys();

        // Each chunk stays null until its first value arrives. A series that never receives a
        // value therefore produces neither a temporary file nor a key in the output.
        JsonChunkWriter timeOffsetChunk = null;
        JsonChunkWriter runTimeChunk = null;
        JsonChunkWriter distanceChunk = null;
        JsonChunkWriter speedChunk = null;
        JsonChunkWriter altitudeChunk = null;
        JsonChunkWriter ascentChunk = null;
        JsonChunkWriter descentChunk = null;
        JsonChunkWriter gradeChunk = null;
        JsonChunkWriter caloriesChunk = null;
        JsonChunkWriter stepCountChunk = null;
        JsonChunkWriter stepCadenceChunk = null;
        JsonChunkWriter heartRateChunk = null;
        JsonChunkWriter cycleCadenceChunk = null;
        JsonChunkWriter powerChunk = null;
        JsonChunkWriter temperatureChunk = null;
        JsonChunkWriter latitudeChunk = null;
        JsonChunkWriter longitudeChunk = null;

        // When there is neither a key set nor a data source, nothing is written at all. Every
        // chunk then stays null, and the disposal below does nothing.
        if(hasKeys || dataSource != DataSourceType.None) {
            // Multiple keys take precedence over dataSource. In every branch, each included array
            // receives exactly one value per row, so the arrays stay index-aligned: element i of
            // distance belongs to element i of timeOffset.
            if(keyIndex.hasMultipleKeys()) {
                // The timeline converts a time offset into run time through countAtTime. Without a
                // timeline, run time is written as 0.
                AltitudeSeries6 timeline = AltitudeSeries6.createWith(runId, true);
                int[] keys = keyIndex.getKeys();
                int numKeys = keys != null ? keys.length : 0;

                for(int index = 0; index < numKeys; index++) {
                    // Keys are ints widened to double offsets, so every time offset here has a
                    // zero fraction; a key of 125 is written as 125.0.
                    double timeOffset = keys[index];
                    if(includeTimes) {
                        if(timeOffsetChunk == null) {
                            timeOffsetChunk = new JsonChunkWriter();
                        }
                        timeOffsetChunk.appendFormatted("%.1f", timeOffset);
                        double runTime = timeline != null ? timeline.countAtTime(timeOffset) : 0.0;
                        // A negative run time from the timeline is clamped to 0 before formatting,
                        // so the runTime array has no negative values.
                        if(runTime < 0.0) {
                            runTime = 0.0;
                        }
                        if(runTimeChunk == null) {
                            runTimeChunk = new JsonChunkWriter();
                        }
                        runTimeChunk.appendFormatted("%.1f", runTime);
                    }

                    double distance;
                    if(includeDistance) {
                        // Distance comes from whichever single source was chosen above. An
                        // unavailable source gives -1.0, which the clamp below turns into 0.0, so
                        // a missing distance reads as zero.
                        if(usePathDistance) {
                            distance = pathSeries != null ? pathSeries.distanceOffsetAtTime(timeOffset) : -1.0;
                        } else if(useSensorDistance) {
                            distance = sensorSeries != null ? sensorSeries.distanceOffsetAtTime(timeOffset) : -1.0;
                        } else if(useStepDistance && stepSeries != null) {
                            distance = stepSeries.distanceOffsetAtTime(timeOffset);
                        } else {
                            distance = -1.0;
                        }
                        if(distance < 0.0) {
                            distance = 0.0;
                        }
                        if(distanceChunk == null) {
                            distanceChunk = new JsonChunkWriter();
                        }
                        distanceChunk.appendFormatted("%.1f", distance);
                    } else {
                        distance = -1.0;
                    }

                    if(includeSpeed) {
                        Double speedValue;
                        if(usePathDistance) {
                            speedValue = pathSeries != null ? pathSeries.speedAtTime(timeOffset) : null;
                        } else if(useSensorDistance) {
                            speedValue = sensorSeries != null ? sensorSeries.speedAtTime(timeOffset) : null;
                        } else {
                            speedValue = useStepDistance && stepSeries != null ? stepSeries.speedAtTime(timeOffset) : null;
                        }
                        // Unlike distance, speed is not clamped. A missing value is written
                        // through "%.3f" as -1.000.
                        double speed = speedValue != null ? speedValue : -1.0;
                        if(speedChunk == null) {
                            speedChunk = new JsonChunkWriter();
                        }
                        speedChunk.appendFormatted("%.3f", speed);
                    }

                    if(includeAltitude && altitudeSeries != null) {
                        double altitude;
                        double ascent;
                        double descent;
                        double grade;
                        // A path-only run looks altitude, ascent, descent and grade up by
                        // distance. Other runs look them up by time.
                        if(pathOnly) {
                            altitude = altitudeSeries.altitudeAtDistance(distance);
                            ascent = altitudeSeries.ascentOffsetAtDistance(distance);
                            descent = altitudeSeries.descentOffsetAtDistance(distance);
                            grade = altitudeSeries.gradeAtDistance(distance);
                        } else {
                            altitude = altitudeSeries.altitudeAtTime(timeOffset);
                            ascent = altitudeSeries.ascentOffsetAtTime(timeOffset);
                            descent = altitudeSeries.descentOffsetAtTime(timeOffset);
                            grade = altitudeSeries.gradeAtTime(timeOffset);
                        }
                        if(altitudeChunk == null) {
                            altitudeChunk = new JsonChunkWriter();
                        }
                        altitudeChunk.appendFormatted("%.1f", altitude);
                        if(ascentChunk == null) {
                            ascentChunk = new JsonChunkWriter();
                        }
                        ascentChunk.appendFormatted("%.1f", ascent);
                        if(descentChunk == null) {
                            descentChunk = new JsonChunkWriter();
                        }
                        descentChunk.appendFormatted("%.1f", descent);
                        if(gradeChunk == null) {
                            gradeChunk = new JsonChunkWriter();
                        }
                        gradeChunk.appendFormatted("%.1f", grade);
                    }

                    if(includeCalories) {
                        // Calories are truncated to int. With no calorie series the value is 0.
                        int calories = calorieSeries != null ? (int) calorieSeries.caloriesOffsetAtTime(timeOffset) : 0;
                        if(caloriesChunk == null) {
                            caloriesChunk = new JsonChunkWriter();
                        }
                        caloriesChunk.appendFormatted("%d", calories);
                    }

                    if(includeStepCount) {
                        Integer value = stepSeries != null ? stepSeries.stepCountAtTime(timeOffset) : null;
                        // Missing step counts and step cadences are written as -1. A missing heart
                        // rate, by contrast, is written as 0.
                        int stepCount = value != null ? value.intValue() : -1;
                        if(stepCountChunk == null) {
                            stepCountChunk = new JsonChunkWriter();
                        }
                        stepCountChunk.appendFormatted("%d", stepCount);
                    }

                    if(includeStepCadence) {
                        Integer value = stepSeries != null ? stepSeries.stepsPMAtTime(timeOffset) : null;
                        int stepCadence = value != null ? value.intValue() : -1;
                        if(stepCadenceChunk == null) {
                            stepCadenceChunk = new JsonChunkWriter();
                        }
                        stepCadenceChunk.appendFormatted("%d", stepCadence);
                    }

                    if(includeHeartRate) {
                        Integer value = heartRateSeries != null ? heartRateSeries.heartRateAtTime(timeOffset) : null;
                        // A missing heart rate becomes 0, not -1 as in the step, cadence and power
                        // arrays.
                        int heartRate = value != null ? value.intValue() : 0;
                        if(heartRateChunk == null) {
                            heartRateChunk = new JsonChunkWriter();
                        }
                        heartRateChunk.appendFormatted("%d", heartRate);
                    }

                    if(includeCycleCadence) {
                        Integer value = sensorSeries != null ? sensorSeries.crankRPMAtTime(timeOffset) : null;
                        int cycleCadence = value != null ? value.intValue() : -1;
                        if(cycleCadenceChunk == null) {
                            cycleCadenceChunk = new JsonChunkWriter();
                        }
                        cycleCadenceChunk.appendFormatted("%d", cycleCadence);
                    }

                    if(includePower) {
                        Integer value = sensorSeries != null ? sensorSeries.powerAtTime(timeOffset) : null;
                        int power = value != null ? value.intValue() : -1;
                        if(powerChunk == null) {
                            powerChunk = new JsonChunkWriter();
                        }
                        powerChunk.appendFormatted("%d", power);
                    }

                    if(includeTemperature) {
                        Double value = temperatureSeries != null ? temperatureSeries.temperatureAtTime(timeOffset) : null;
                        // A missing temperature is written as -200.0.
                        double temperature = value != null ? value.doubleValue() : -200.0;
                        if(temperatureChunk == null) {
                            temperatureChunk = new JsonChunkWriter();
                        }
                        temperatureChunk.appendFormatted("%.1f", temperature);
                    }

                    if(includeCoordinates) {
                        // A missing location is written as latitude 0.0 and longitude 0.0, so the
                        // coordinate arrays stay aligned with the others.
                        LatLng location = pathSeries != null ? pathSeries.latLngAtTime(timeOffset) : null;
                        double latitude;
                        double longitude;
                        if(location != null) {
                            latitude = location.latitude;
                            longitude = location.longitude;
                        } else {
                            latitude = 0.0;
                            longitude = 0.0;
                        }
                        if(AppUtils.chinaGPSOffset && TrackPoint.isOutOfChina(latitude, longitude)) {
                            LatLng converted = TrackPoint.wgs84ToGcj02(latitude, longitude);
                            latitude = converted.latitude;
                            longitude = converted.longitude;
                        }
                        // Coordinates go through AppUtils.formatCoordinate and are appended as
                        // preformatted text with %s, so their precision is set there rather than
                        // here.
                        String latitudeText = AppUtils.formatCoordinate(latitude, false);
                        String longitudeText = AppUtils.formatCoordinate(longitude, false);
                        if(latitudeChunk == null) {
                            latitudeChunk = new JsonChunkWriter();
                        }
                        latitudeChunk.appendFormatted("%s", latitudeText);
                        if(longitudeChunk == null) {
                            longitudeChunk = new JsonChunkWriter();
                        }
                        longitudeChunk.appendFormatted("%s", longitudeText);
                    }
                }
            } else if(dataSource == DataSourceType.SensorData) {
                // Sensor-driven rows: each stored SampleRecord becomes one row. startX is its time
                // offset and the lookup time for every other series, and startY is its run time.
                int count = sensorData != null ? sensorData.count() : 0;

                for(int index = 0; index < count; index++) {
                    SampleRecord sample = sensorData.samples()[index];
                    if(includeTimes) {
                        float timeOffset = sample.startX;
                        // Negative stored times are clamped to 0.0 before formatting, in this and
                        // the following sample-driven branches.
                        double timeValue = timeOffset < 0.0 ? 0.0 : timeOffset;
                        if(timeOffsetChunk == null) {
                            timeOffsetChunk = new JsonChunkWriter();
                        }
                        timeOffsetChunk.appendFormatted("%.1f", timeValue);
                        float runTime = sample.startY;
                        double runTimeValue = runTime < 0.0 ? 0.0 : runTime;
                        if(runTimeChunk == null) {
                            runTimeChunk = new JsonChunkWriter();
                        }
                        runTimeChunk.appendFormatted("%.1f", runTimeValue);
                    }

                    if(includeDistance) {
                        double distance;
                        if(usePathDistance) {
                            distance = pathSeries != null ? pathSeries.distanceOffsetAtTime(sample.startX) : -1.0;
                        } else if(useSensorDistance) {
                            // With sensor distance, the sample's own endX is used directly, and
                            // its width supplies the speed below. No interpolation is needed for
                            // these two values.
                            distance = sample.endX;
                        } else if(useStepDistance && stepSeries != null) {
                            distance = stepSeries.distanceOffsetAtTime(sample.startX);
                        } else {
                            distance = -1.0;
                        }
                        if(distance < 0.0) {
                            distance = 0.0;
                        }
                        if(distanceChunk == null) {
                            distanceChunk = new JsonChunkWriter();
                        }
                        distanceChunk.appendFormatted("%.1f", distance);
                    }

                    if(includeSpeed) {
                        double speed;
                        if(usePathDistance) {
                            Double speedValue = pathSeries != null ? pathSeries.speedAtTime(sample.startX) : null;
                            speed = speedValue != null ? speedValue : -1.0;
                        } else if(useSensorDistance) {
                            speed = sample.width;
                        } else if(useStepDistance && stepSeries != null) {
                            Double speedValue = stepSeries.speedAtTime(sample.startX);
                            speed = speedValue != null ? speedValue : -1.0;
                        } else {
                            speed = -1.0;
                        }
                        if(speedChunk == null) {
                            speedChunk = new JsonChunkWriter();
                        }
                        speedChunk.appendFormatted("%.3f", speed);
                    }

                    if(includeAltitude && altitudeSeries != null) {
                        double altitude;
                        double ascent;
                        double descent;
                        double grade;
                        if(pathOnly) {
                            altitude = altitudeSeries.altitudeAtDistance(sample.endX);
                            ascent = altitudeSeries.ascentOffsetAtDistance(sample.endX);
                            descent = altitudeSeries.descentOffsetAtDistance(sample.endX);
                            grade = altitudeSeries.gradeAtDistance(sample.endX);
                        } else {
                            // Outside path-only mode, altitude is looked up by count using startY,
                            // the same value written as run time.
                            altitude = altitudeSeries.altitudeAtCount(sample.startY);
                            ascent = altitudeSeries.ascentOffsetAtCount(sample.startY);
                            descent = altitudeSeries.descentOffsetAtCount(sample.startY);
                            grade = altitudeSeries.gradeAtCount(sample.startY);
                        }
                        if(altitudeChunk == null) {
                            altitudeChunk = new JsonChunkWriter();
                        }
                        altitudeChunk.appendFormatted("%.1f", altitude);
                        if(ascentChunk == null) {
                            ascentChunk = new JsonChunkWriter();
                        }
                        ascentChunk.appendFormatted("%.1f", ascent);
                        if(descentChunk == null) {
                            descentChunk = new JsonChunkWriter();
                        }
                        descentChunk.appendFormatted("%.1f", descent);
                        if(gradeChunk == null) {
                            gradeChunk = new JsonChunkWriter();
                        }
                        gradeChunk.appendFormatted("%.1f", grade);
                    }

                    if(includeCalories) {
                        int calories = calorieSeries != null ? (int) calorieSeries.caloriesOffsetAtTime(sample.startX) : 0;
                        if(caloriesChunk == null) {
                            caloriesChunk = new JsonChunkWriter();
                        }
                        caloriesChunk.appendFormatted("%d", calories);
                    }

                    if(includeStepCount) {
                        Integer value = stepSeries != null ? stepSeries.stepCountAtTime(sample.startX) : null;
                        int stepCount = value != null ? value.intValue() : -1;
                        if(stepCountChunk == null) {
                            stepCountChunk = new JsonChunkWriter();
                        }
                        stepCountChunk.appendFormatted("%d", stepCount);
                    }

                    if(includeStepCadence) {
                        Integer value = stepSeries != null ? stepSeries.stepsPMAtTime(sample.startX) : null;
                        int stepCadence = value != null ? value.intValue() : -1;
                        if(stepCadenceChunk == null) {
                            stepCadenceChunk = new JsonChunkWriter();
                        }
                        stepCadenceChunk.appendFormatted("%d", stepCadence);
                    }

                    if(includeHeartRate) {
                        Integer value = heartRateSeries != null ? heartRateSeries.heartRateAtTime(sample.startX) : null;
                        int heartRate = value != null ? value.intValue() : 0;
                        if(heartRateChunk == null) {
                            heartRateChunk = new JsonChunkWriter();
                        }
                        heartRateChunk.appendFormatted("%d", heartRate);
                    }

                    if(includeCycleCadence) {
                        Integer value = sensorSeries != null ? sensorSeries.crankRPMAtTime(sample.startX) : null;
                        int cycleCadence = value != null ? value.intValue() : -1;
                        if(cycleCadenceChunk == null) {
                            cycleCadenceChunk = new JsonChunkWriter();
                        }
                        cycleCadenceChunk.appendFormatted("%d", cycleCadence);
                    }

                    if(includePower) {
                        Integer value = sensorSeries != null ? sensorSeries.powerAtTime(sample.startX) : null;
                        int power = value != null ? value.intValue() : -1;
                        if(powerChunk == null) {
                            powerChunk = new JsonChunkWriter();
                        }
                        powerChunk.appendFormatted("%d", power);
                    }

                    if(includeTemperature) {
                        Double value = temperatureSeries != null ? temperatureSeries.temperatureAtTime(sample.startX) : null;
                        double temperature = value != null ? value.doubleValue() : -200.0;
                        if(temperatureChunk == null) {
                            temperatureChunk = new JsonChunkWriter();
                        }
                        temperatureChunk.appendFormatted("%.1f", temperature);
                    }

                    if(includeCoordinates) {
                        LatLng location = pathSeries != null ? pathSeries.latLngAtTime(sample.startX) : null;
                        double latitude;
                        double longitude;
                        if(location != null) {
                            latitude = location.latitude;
                            longitude = location.longitude;
                        } else {
                            latitude = 0.0;
                            longitude = 0.0;
                        }
                        if(AppUtils.chinaGPSOffset && TrackPoint.isOutOfChina(latitude, longitude)) {
                            LatLng converted = TrackPoint.wgs84ToGcj02(latitude, longitude);
                            latitude = converted.latitude;
                            longitude = converted.longitude;
                        }
                        String latitudeText = AppUtils.formatCoordinate(latitude, false);
                        String longitudeText = AppUtils.formatCoordinate(longitude, false);
                        if(latitudeChunk == null) {
                            latitudeChunk = new JsonChunkWriter();
                        }
                        latitudeChunk.appendFormatted("%s", latitudeText);
                        if(longitudeChunk == null) {
                            longitudeChunk = new JsonChunkWriter();
                        }
                        longitudeChunk.appendFormatted("%s", longitudeText);
                    }
                }
            } else if(dataSource == DataSourceType.Coords) {
                // Coordinate-driven rows: point.scale is the time offset and lookup time,
                // point.width the run time, point.height the path distance, and point.originX the
                // path speed.
                int count = coords != null ? coords.getPointCount() : 0;

                for(int index = 0; index < count; index++) {
                    CoordinatePoint point = coords.getPoints()[index];
                    if(includeTimes) {
                        float timeOffset = point.scale;
                        double timeValue = timeOffset < 0.0 ? 0.0 : timeOffset;
                        if(timeOffsetChunk == null) {
                            timeOffsetChunk = new JsonChunkWriter();
                        }
                        timeOffsetChunk.appendFormatted("%.1f", timeValue);
                        float runTime = point.width;
                        double runTimeValue = runTime < 0.0 ? 0.0 : runTime;
                        if(runTimeChunk == null) {
                            runTimeChunk = new JsonChunkWriter();
                        }
                        runTimeChunk.appendFormatted("%.1f", runTimeValue);
                    }

                    if(includeDistance) {
                        double distance;
                        if(usePathDistance) {
                            distance = point.height;
                        } else if(useSensorDistance) {
                            distance = sensorSeries != null ? sensorSeries.distanceOffsetAtTime(point.scale) : -1.0;
                        } else if(useStepDistance && stepSeries != null) {
                            distance = stepSeries.distanceOffsetAtTime(point.scale);
                        } else {
                            distance = -1.0;
                        }
                        if(distance < 0.0) {
                            distance = 0.0;
                        }
                        if(distanceChunk == null) {
                            distanceChunk = new JsonChunkWriter();
                        }
                        distanceChunk.appendFormatted("%.1f", distance);
                    }

                    if(includeSpeed) {
                        double speed;
                        if(usePathDistance) {
                            speed = point.originX;
                        } else if(useSensorDistance) {
                            Double speedValue = sensorSeries != null ? sensorSeries.speedAtTime(point.scale) : null;
                            speed = speedValue != null ? speedValue : -1.0;
                        } else if(useStepDistance && stepSeries != null) {
                            Double speedValue = stepSeries.speedAtTime(point.scale);
                            speed = speedValue != null ? speedValue : -1.0;
                        } else {
                            speed = -1.0;
                        }
                        if(speedChunk == null) {
                            speedChunk = new JsonChunkWriter();
                        }
                        speedChunk.appendFormatted("%.3f", speed);
                    }

                    if(includeAltitude && altitudeSeries != null) {
                        double altitude;
                        double ascent;
                        double descent;
                        double grade;
                        if(pathOnly) {
                            altitude = altitudeSeries.altitudeAtDistance(point.height);
                            ascent = altitudeSeries.ascentOffsetAtDistance(point.height);
                            descent = altitudeSeries.descentOffsetAtDistance(point.height);
                            grade = altitudeSeries.gradeAtDistance(point.height);
                        } else {
                            altitude = altitudeSeries.altitudeAtCount(point.width);
                            ascent = altitudeSeries.ascentOffsetAtCount(point.width);
                            descent = altitudeSeries.descentOffsetAtCount(point.width);
                            grade = altitudeSeries.gradeAtCount(point.width);
                        }
                        if(altitudeChunk == null) {
                            altitudeChunk = new JsonChunkWriter();
                        }
                        altitudeChunk.appendFormatted("%.1f", altitude);
                        if(ascentChunk == null) {
                            ascentChunk = new JsonChunkWriter();
                        }
                        ascentChunk.appendFormatted("%.1f", ascent);
                        if(descentChunk == null) {
                            descentChunk = new JsonChunkWriter();
                        }
                        descentChunk.appendFormatted("%.1f", descent);
                        if(gradeChunk == null) {
                            gradeChunk = new JsonChunkWriter();
                        }
                        gradeChunk.appendFormatted("%.1f", grade);
                    }

                    if(includeCalories) {
                        int calories = calorieSeries != null ? (int) calorieSeries.caloriesOffsetAtTime(point.scale) : 0;
                        if(caloriesChunk == null) {
                            caloriesChunk = new JsonChunkWriter();
                        }
                        caloriesChunk.appendFormatted("%d", calories);
                    }

                    if(includeStepCount) {
                        Integer value = stepSeries != null ? stepSeries.stepCountAtTime(point.scale) : null;
                        int stepCount = value != null ? value.intValue() : -1;
                        if(stepCountChunk == null) {
                            stepCountChunk = new JsonChunkWriter();
                        }
                        stepCountChunk.appendFormatted("%d", stepCount);
                    }

                    if(includeStepCadence) {
                        Integer value = stepSeries != null ? stepSeries.stepsPMAtTime(point.scale) : null;
                        int stepCadence = value != null ? value.intValue() : -1;
                        if(stepCadenceChunk == null) {
                            stepCadenceChunk = new JsonChunkWriter();
                        }
                        stepCadenceChunk.appendFormatted("%d", stepCadence);
                    }

                    if(includeHeartRate) {
                        Integer value = heartRateSeries != null ? heartRateSeries.heartRateAtTime(point.scale) : null;
                        int heartRate = value != null ? value.intValue() : 0;
                        if(heartRateChunk == null) {
                            heartRateChunk = new JsonChunkWriter();
                        }
                        heartRateChunk.appendFormatted("%d", heartRate);
                    }

                    if(includeCycleCadence) {
                        Integer value = sensorSeries != null ? sensorSeries.crankRPMAtTime(point.scale) : null;
                        int cycleCadence = value != null ? value.intValue() : -1;
                        if(cycleCadenceChunk == null) {
                            cycleCadenceChunk = new JsonChunkWriter();
                        }
                        cycleCadenceChunk.appendFormatted("%d", cycleCadence);
                    }

                    if(includePower) {
                        Integer value = sensorSeries != null ? sensorSeries.powerAtTime(point.scale) : null;
                        int power = value != null ? value.intValue() : -1;
                        if(powerChunk == null) {
                            powerChunk = new JsonChunkWriter();
                        }
                        powerChunk.appendFormatted("%d", power);
                    }

                    if(includeTemperature) {
                        Double value = temperatureSeries != null ? temperatureSeries.temperatureAtTime(point.scale) : null;
                        double temperature = value != null ? value.doubleValue() : -200.0;
                        if(temperatureChunk == null) {
                            temperatureChunk = new JsonChunkWriter();
                        }
                        temperatureChunk.appendFormatted("%.1f", temperature);
                    }

                    if(includeCoordinates) {
                        // Latitude and longitude come straight from the point's startValue and
                        // endValue. Every row of this branch therefore has a real location instead
                        // of the 0.0 fallback.
                        double latitude = point.startValue;
                        double longitude = point.endValue;
                        if(AppUtils.chinaGPSOffset && TrackPoint.isOutOfChina(latitude, longitude)) {
                            LatLng converted = TrackPoint.wgs84ToGcj02(latitude, longitude);
                            latitude = converted.latitude;
                            longitude = converted.longitude;
                        }
                        String latitudeText = AppUtils.formatCoordinate(latitude, false);
                        String longitudeText = AppUtils.formatCoordinate(longitude, false);
                        if(latitudeChunk == null) {
                            latitudeChunk = new JsonChunkWriter();
                        }
                        latitudeChunk.appendFormatted("%s", latitudeText);
                        if(longitudeChunk == null) {
                            longitudeChunk = new JsonChunkWriter();
                        }
                        longitudeChunk.appendFormatted("%s", longitudeText);
                    }
                }
            } else if(dataSource == DataSourceType.StepData) {
                // Step-driven rows: sample.time is the time offset, adjustedAltitude the run time,
                // and with step distance cumulativeClimb supplies the distance and sample.distance
                // the speed.
                int count = stepData != null ? stepData.count() : 0;

                for(int index = 0; index < count; index++) {
                    AltitudeSample sample = stepData.samples()[index];
                    if(includeTimes) {
                        float timeOffset = sample.time;
                        double timeValue = timeOffset < 0.0 ? 0.0 : timeOffset;
                        if(timeOffsetChunk == null) {
                            timeOffsetChunk = new JsonChunkWriter();
                        }
                        timeOffsetChunk.appendFormatted("%.1f", timeValue);
                        float runTime = sample.adjustedAltitude;
                        double runTimeValue = runTime < 0.0 ? 0.0 : runTime;
                        if(runTimeChunk == null) {
                            runTimeChunk = new JsonChunkWriter();
                        }
                        runTimeChunk.appendFormatted("%.1f", runTimeValue);
                    }

                    if(includeDistance) {
                        double distance;
                        if(usePathDistance) {
                            distance = pathSeries != null ? pathSeries.distanceOffsetAtTime(sample.time) : -1.0;
                        } else if(useSensorDistance) {
                            distance = sensorSeries != null ? sensorSeries.distanceOffsetAtTime(sample.time) : -1.0;
                        } else if(useStepDistance) {
                            distance = sample.cumulativeClimb;
                        } else {
                            distance = -1.0;
                        }
                        if(distance < 0.0) {
                            distance = 0.0;
                        }
                        if(distanceChunk == null) {
                            distanceChunk = new JsonChunkWriter();
                        }
                        distanceChunk.appendFormatted("%.1f", distance);
                    }

                    if(includeSpeed) {
                        double speed;
                        if(usePathDistance) {
                            Double speedValue = pathSeries != null ? pathSeries.speedAtTime(sample.time) : null;
                            speed = speedValue != null ? speedValue : -1.0;
                        } else if(useSensorDistance) {
                            Double speedValue = sensorSeries != null ? sensorSeries.speedAtTime(sample.time) : null;
                            speed = speedValue != null ? speedValue : -1.0;
                        } else if(useStepDistance) {
                            speed = sample.distance;
                        } else {
                            speed = -1.0;
                        }
                        if(speedChunk == null) {
                            speedChunk = new JsonChunkWriter();
                        }
                        speedChunk.appendFormatted("%.3f", speed);
                    }

                    if(includeAltitude && altitudeSeries != null) {
                        double altitude;
                        double ascent;
                        double descent;
                        double grade;
                        if(pathOnly) {
                            altitude = altitudeSeries.altitudeAtDistance(sample.cumulativeClimb);
                            ascent = altitudeSeries.ascentOffsetAtDistance(sample.cumulativeClimb);
                            descent = altitudeSeries.descentOffsetAtDistance(sample.cumulativeClimb);
                            grade = altitudeSeries.gradeAtDistance(sample.cumulativeClimb);
                        } else {
                            altitude = altitudeSeries.altitudeAtCount(sample.adjustedAltitude);
                            ascent = altitudeSeries.ascentOffsetAtCount(sample.adjustedAltitude);
                            descent = altitudeSeries.descentOffsetAtCount(sample.adjustedAltitude);
                            grade = altitudeSeries.gradeAtCount(sample.adjustedAltitude);
                        }
                        if(altitudeChunk == null) {
                            altitudeChunk = new JsonChunkWriter();
                        }
                        altitudeChunk.appendFormatted("%.1f", altitude);
                        if(ascentChunk == null) {
                            ascentChunk = new JsonChunkWriter();
                        }
                        ascentChunk.appendFormatted("%.1f", ascent);
                        if(descentChunk == null) {
                            descentChunk = new JsonChunkWriter();
                        }
                        descentChunk.appendFormatted("%.1f", descent);
                        if(gradeChunk == null) {
                            gradeChunk = new JsonChunkWriter();
                        }
                        gradeChunk.appendFormatted("%.1f", grade);
                    }

                    if(includeCalories) {
                        int calories = calorieSeries != null ? (int) calorieSeries.caloriesOffsetAtTime(sample.time) : 0;
                        if(caloriesChunk == null) {
                            caloriesChunk = new JsonChunkWriter();
                        }
                        caloriesChunk.appendFormatted("%d", calories);
                    }

                    if(includeStepCount) {
                        Integer value = stepSeries != null ? stepSeries.stepCountAtTime(sample.time) : null;
                        int stepCount = value != null ? value.intValue() : -1;
                        if(stepCountChunk == null) {
                            stepCountChunk = new JsonChunkWriter();
                        }
                        stepCountChunk.appendFormatted("%d", stepCount);
                    }

                    if(includeStepCadence) {
                        Integer value = stepSeries != null ? stepSeries.stepsPMAtTime(sample.time) : null;
                        int stepCadence = value != null ? value.intValue() : -1;
                        if(stepCadenceChunk == null) {
                            stepCadenceChunk = new JsonChunkWriter();
                        }
                        stepCadenceChunk.appendFormatted("%d", stepCadence);
                    }

                    if(includeHeartRate) {
                        Integer value = heartRateSeries != null ? heartRateSeries.heartRateAtTime(sample.time) : null;
                        int heartRate = value != null ? value.intValue() : 0;
                        if(heartRateChunk == null) {
                            heartRateChunk = new JsonChunkWriter();
                        }
                        heartRateChunk.appendFormatted("%d", heartRate);
                    }

                    if(includeCycleCadence) {
                        Integer value = sensorSeries != null ? sensorSeries.crankRPMAtTime(sample.time) : null;
                        int cycleCadence = value != null ? value.intValue() : -1;
                        if(cycleCadenceChunk == null) {
                            cycleCadenceChunk = new JsonChunkWriter();
                        }
                        cycleCadenceChunk.appendFormatted("%d", cycleCadence);
                    }

                    if(includePower) {
                        Integer value = sensorSeries != null ? sensorSeries.powerAtTime(sample.time) : null;
                        int power = value != null ? value.intValue() : -1;
                        if(powerChunk == null) {
                            powerChunk = new JsonChunkWriter();
                        }
                        powerChunk.appendFormatted("%d", power);
                    }

                    if(includeTemperature) {
                        Double value = temperatureSeries != null ? temperatureSeries.temperatureAtTime(sample.time) : null;
                        double temperature = value != null ? value.doubleValue() : -200.0;
                        if(temperatureChunk == null) {
                            temperatureChunk = new JsonChunkWriter();
                        }
                        temperatureChunk.appendFormatted("%.1f", temperature);
                    }

                    if(includeCoordinates) {
                        LatLng location = pathSeries != null ? pathSeries.latLngAtTime(sample.time) : null;
                        double latitude;
                        double longitude;
                        if(location != null) {
                            latitude = location.latitude;
                            longitude = location.longitude;
                        } else {
                            latitude = 0.0;
                            longitude = 0.0;
                        }
                        if(AppUtils.chinaGPSOffset && TrackPoint.isOutOfChina(latitude, longitude)) {
                            LatLng converted = TrackPoint.wgs84ToGcj02(latitude, longitude);
                            latitude = converted.latitude;
                            longitude = converted.longitude;
                        }
                        String latitudeText = AppUtils.formatCoordinate(latitude, false);
                        String longitudeText = AppUtils.formatCoordinate(longitude, false);
                        if(latitudeChunk == null) {
                            latitudeChunk = new JsonChunkWriter();
                        }
                        latitudeChunk.appendFormatted("%s", latitudeText);
                        if(longitudeChunk == null) {
                            longitudeChunk = new JsonChunkWriter();
                        }
                        longitudeChunk.appendFormatted("%s", longitudeText);
                    }
                }
            } else if(dataSource == DataSourceType.HeartRateData) {
                // Heart-rate-driven rows: sample.distance is the time offset and lookup time,
                // sample.time is the run time, and sample.altitude is the distance used for
                // path-only altitude lookups.
                int count = heartRateData != null ? heartRateData.getSampleCount() : 0;

                for(int index = 0; index < count; index++) {
                    RunSample sample = heartRateData.getSamples()[index];
                    if(includeTimes) {
                        float timeOffset = sample.distance;
                        double timeValue = timeOffset < 0.0 ? 0.0 : timeOffset;
                        if(timeOffsetChunk == null) {
                            timeOffsetChunk = new JsonChunkWriter();
                        }
                        timeOffsetChunk.appendFormatted("%.1f", timeValue);
                        float runTime = sample.time;
                        double runTimeValue = runTime < 0.0 ? 0.0 : runTime;
                        if(runTimeChunk == null) {
                            runTimeChunk = new JsonChunkWriter();
                        }
                        runTimeChunk.appendFormatted("%.1f", runTimeValue);
                    }

                    if(includeDistance) {
                        double distance;
                        if(usePathDistance) {
                            distance = pathSeries != null ? pathSeries.distanceOffsetAtTime(sample.distance) : -1.0;
                        } else if(useSensorDistance) {
                            distance = sensorSeries != null ? sensorSeries.distanceOffsetAtTime(sample.distance) : -1.0;
                        } else if(useStepDistance && stepSeries != null) {
                            distance = stepSeries.distanceOffsetAtTime(sample.distance);
                        } else {
                            distance = -1.0;
                        }
                        if(distance < 0.0) {
                            distance = 0.0;
                        }
                        if(distanceChunk == null) {
                            distanceChunk = new JsonChunkWriter();
                        }
                        distanceChunk.appendFormatted("%.1f", distance);
                    }

                    if(includeSpeed) {
                        Double speedValue;
                        if(usePathDistance) {
                            speedValue = pathSeries != null ? pathSeries.speedAtTime(sample.distance) : null;
                        } else if(useSensorDistance) {
                            speedValue = sensorSeries != null ? sensorSeries.speedAtTime(sample.distance) : null;
                        } else {
                            speedValue = useStepDistance && stepSeries != null ? stepSeries.speedAtTime(sample.distance) : null;
                        }
                        double speed = speedValue != null ? speedValue : -1.0;
                        if(speedChunk == null) {
                            speedChunk = new JsonChunkWriter();
                        }
                        speedChunk.appendFormatted("%.3f", speed);
                    }

                    if(includeAltitude && altitudeSeries != null) {
                        double altitude;
                        double ascent;
                        double descent;
                        double grade;
                        if(pathOnly) {
                            altitude = altitudeSeries.altitudeAtDistance(sample.altitude);
                            ascent = altitudeSeries.ascentOffsetAtDistance(sample.altitude);
                            descent = altitudeSeries.descentOffsetAtDistance(sample.altitude);
                            grade = altitudeSeries.gradeAtDistance(sample.altitude);
                        } else {
                            altitude = altitudeSeries.altitudeAtCount(sample.time);
                            ascent = altitudeSeries.ascentOffsetAtCount(sample.time);
                            descent = altitudeSeries.descentOffsetAtCount(sample.time);
                            grade = altitudeSeries.gradeAtCount(sample.time);
                        }
                        if(altitudeChunk == null) {
                            altitudeChunk = new JsonChunkWriter();
                        }
                        altitudeChunk.appendFormatted("%.1f", altitude);
                        if(ascentChunk == null) {
                            ascentChunk = new JsonChunkWriter();
                        }
                        ascentChunk.appendFormatted("%.1f", ascent);
                        if(descentChunk == null) {
                            descentChunk = new JsonChunkWriter();
                        }
                        descentChunk.appendFormatted("%.1f", descent);
                        if(gradeChunk == null) {
                            gradeChunk = new JsonChunkWriter();
                        }
                        gradeChunk.appendFormatted("%.1f", grade);
                    }

                    if(includeCalories) {
                        int calories = calorieSeries != null ? (int) calorieSeries.caloriesOffsetAtTime(sample.distance) : 0;
                        if(caloriesChunk == null) {
                            caloriesChunk = new JsonChunkWriter();
                        }
                        caloriesChunk.appendFormatted("%d", calories);
                    }

                    if(includeStepCount) {
                        Integer value = stepSeries != null ? stepSeries.stepCountAtTime(sample.distance) : null;
                        int stepCount = value != null ? value.intValue() : -1;
                        if(stepCountChunk == null) {
                            stepCountChunk = new JsonChunkWriter();
                        }
                        stepCountChunk.appendFormatted("%d", stepCount);
                    }

                    if(includeStepCadence) {
                        Integer value = stepSeries != null ? stepSeries.stepsPMAtTime(sample.distance) : null;
                        int stepCadence = value != null ? value.intValue() : -1;
                        if(stepCadenceChunk == null) {
                            stepCadenceChunk = new JsonChunkWriter();
                        }
                        stepCadenceChunk.appendFormatted("%d", stepCadence);
                    }

                    if(includeHeartRate) {
                        Integer value = heartRateSeries != null ? heartRateSeries.heartRateAtTime(sample.distance) : null;
                        int heartRate = value != null ? value.intValue() : 0;
                        if(heartRateChunk == null) {
                            heartRateChunk = new JsonChunkWriter();
                        }
                        heartRateChunk.appendFormatted("%d", heartRate);
                    }

                    if(includeCycleCadence) {
                        Integer value = sensorSeries != null ? sensorSeries.crankRPMAtTime(sample.distance) : null;
                        int cycleCadence = value != null ? value.intValue() : -1;
                        if(cycleCadenceChunk == null) {
                            cycleCadenceChunk = new JsonChunkWriter();
                        }
                        cycleCadenceChunk.appendFormatted("%d", cycleCadence);
                    }

                    if(includePower) {
                        Integer value = sensorSeries != null ? sensorSeries.powerAtTime(sample.distance) : null;
                        int power = value != null ? value.intValue() : -1;
                        if(powerChunk == null) {
                            powerChunk = new JsonChunkWriter();
                        }
                        powerChunk.appendFormatted("%d", power);
                    }

                    if(includeTemperature) {
                        Double value = temperatureSeries != null ? temperatureSeries.temperatureAtTime(sample.distance) : null;
                        double temperature = value != null ? value.doubleValue() : -200.0;
                        if(temperatureChunk == null) {
                            temperatureChunk = new JsonChunkWriter();
                        }
                        temperatureChunk.appendFormatted("%.1f", temperature);
                    }

                    if(includeCoordinates) {
                        LatLng location = pathSeries != null ? pathSeries.latLngAtTime(sample.distance) : null;
                        double latitude;
                        double longitude;
                        if(location != null) {
                            latitude = location.latitude;
                            longitude = location.longitude;
                        } else {
                            latitude = 0.0;
                            longitude = 0.0;
                        }
                        if(AppUtils.chinaGPSOffset && TrackPoint.isOutOfChina(latitude, longitude)) {
                            LatLng converted = TrackPoint.wgs84ToGcj02(latitude, longitude);
                            latitude = converted.latitude;
                            longitude = converted.longitude;
                        }
                        String latitudeText = AppUtils.formatCoordinate(latitude, false);
                        String longitudeText = AppUtils.formatCoordinate(longitude, false);
                        if(latitudeChunk == null) {
                            latitudeChunk = new JsonChunkWriter();
                        }
                        latitudeChunk.appendFormatted("%s", latitudeText);
                        if(longitudeChunk == null) {
                            longitudeChunk = new JsonChunkWriter();
                        }
                        longitudeChunk.appendFormatted("%s", longitudeText);
                    }
                }
            }

            // The key order is fixed whichever branch ran: timeOffset, runTime, distance, speed,
            // altitude, ascent, descent, grade, calories, stepCount, stepCadence, heartRate,
            // cycleCadence, power, temperature, latitude, longitude. Absent series are skipped.
            this.firstField = true;
            // The object opens here, and each present series appends a key with its array through
            // writeDataSeries. With no series at all, the element holds "{}".
            writeRaw("<abvio:jsonData><![CDATA[{");
            if(timeOffsetChunk != null) {
                writeDataSeries(timeOffsetChunk, "timeOffset");
            }
            if(runTimeChunk != null) {
                writeDataSeries(runTimeChunk, "runTime");
            }
            if(distanceChunk != null) {
                writeDataSeries(distanceChunk, "distance");
            }
            if(speedChunk != null) {
                writeDataSeries(speedChunk, "speed");
            }
            if(altitudeChunk != null) {
                writeDataSeries(altitudeChunk, "altitude");
            }
            if(ascentChunk != null) {
                writeDataSeries(ascentChunk, "ascent");
            }
            if(descentChunk != null) {
                writeDataSeries(descentChunk, "descent");
            }
            if(gradeChunk != null) {
                writeDataSeries(gradeChunk, "grade");
            }
            if(caloriesChunk != null) {
                writeDataSeries(caloriesChunk, "calories");
            }
            if(stepCountChunk != null) {
                writeDataSeries(stepCountChunk, "stepCount");
            }
            if(stepCadenceChunk != null) {
                writeDataSeries(stepCadenceChunk, "stepCadence");
            }
            if(heartRateChunk != null) {
                writeDataSeries(heartRateChunk, "heartRate");
            }
            if(cycleCadenceChunk != null) {
                writeDataSeries(cycleCadenceChunk, "cycleCadence");
            }
            if(powerChunk != null) {
                writeDataSeries(powerChunk, "power");
            }
            if(temperatureChunk != null) {
                writeDataSeries(temperatureChunk, "temperature");
            }
            if(latitudeChunk != null) {
                writeDataSeries(latitudeChunk, "latitude");
            }
            if(longitudeChunk != null) {
                writeDataSeries(longitudeChunk, "longitude");
            }
            writeRaw("}]]></abvio:jsonData>\n");
        }

        // Disposal closes and deletes every temporary file after the copies. It runs whether or
        // not the element was written, and on a chunk that was already finished it only deletes
        // the file.
        if(timeOffsetChunk != null) {
            timeOffsetChunk.dispose();
        }
        if(runTimeChunk != null) {
            runTimeChunk.dispose();
        }
        if(distanceChunk != null) {
            distanceChunk.dispose();
        }
        if(speedChunk != null) {
            speedChunk.dispose();
        }
        if(altitudeChunk != null) {
            altitudeChunk.dispose();
        }
        if(ascentChunk != null) {
            ascentChunk.dispose();
        }
        if(descentChunk != null) {
            descentChunk.dispose();
        }
        if(gradeChunk != null) {
            gradeChunk.dispose();
        }
        if(caloriesChunk != null) {
            caloriesChunk.dispose();
        }
        if(stepCountChunk != null) {
            stepCountChunk.dispose();
        }
        if(stepCadenceChunk != null) {
            stepCadenceChunk.dispose();
        }
        if(heartRateChunk != null) {
            heartRateChunk.dispose();
        }
        if(cycleCadenceChunk != null) {
            cycleCadenceChunk.dispose();
        }
        if(powerChunk != null) {
            powerChunk.dispose();
        }
        if(temperatureChunk != null) {
            temperatureChunk.dispose();
        }
        if(latitudeChunk != null) {
            latitudeChunk.dispose();
        }
        if(longitudeChunk != null) {
            longitudeChunk.dispose();
        }
    }

    /**
     * Writes the quoted key and colon, with a comma before every key except the first since
     * firstField was reset, then copies the chunk's array. For example, keys timeOffset then
     * runTime give "timeOffset":[...],"runTime":[...].
     */
    private void writeDataSeries(JsonChunkWriter chunk, String key) {
        if(firstField) {
            writeFormatted("\"%s\":", key);
            firstField = false;
        } else {
            writeFormatted(",\"%s\":", key);
        }

        // finishAndGetFile writes the closing bracket and closes the stream before the file is
        // read, so the copy sees the complete array.
        File file = chunk.finishAndGetFile();
        if(file != null) {
            copyFileToOutput(file);
        }

    }

    /**
     * Decides whether a zone set applies to this run. The tests run in order, and the first one
     * the set matches decides, by fixed id, by type or by name id. For example, a Power-type set
     * is kept only when RevolutionStats.hasPower(runId). Sets that match no test are always kept.
     */
    private boolean isZoneSetForActivity(ActivityZoneSet workout, Activity2 activity) {
        if(workout.getId() == 10000 || workout.getType() == MetricType2.HeartRate || workout.getName().getId() == ActivityMetric.HeartRate.id()) {
            return HeartRateDataSet.hasHeartRate(runId);
        } else if(workout.getId() == 10001 || workout.getName().getId() == ActivityMetric.CycleSpeed.id()) {
            // Cycle speed zones are kept for Cycle and MountainCycle activities, judged by
            // activity type rather than by recorded data.
            return activity.getActivityType() == ActivityType.Cycle || activity.getActivityType() == ActivityType.MountainCycle;
        } else if(workout.getId() == 10002 || workout.getId() == 10004 || workout.isRunZone() || workout.getName().getId() == ActivityMetric.RunSpeed.id() || workout.getName().getId() == ActivityMetric.RunPace.id()) {
            // Run zones are kept only for Run activities and walk zones only for Walk activities,
            // again by activity type.
            return activity.getActivityType() == ActivityType.Run;
        } else if(workout.getId() == 10003 || workout.getId() == 10005 || workout.isWalkZone() || workout.getName().getId() == ActivityMetric.WalkSpeed.id() || workout.getName().getId() == ActivityMetric.WalkPace.id()) {
            return activity.getActivityType() == ActivityType.Walk;
        } else if(workout.getId() == 10006 || workout.getType() == MetricType2.CycleCadence || workout.getName().getId() == ActivityMetric.CycleCadence.id()) {
            return RevolutionStats.hasCrankRPM(runId);
        } else if(workout.getId() == 10007 || workout.getType() == MetricType2.Power || workout.getName().getId() == ActivityMetric.Power.id()) {
            return RevolutionStats.hasPower(runId);
        } else if(workout.getType() == MetricType2.StepCadence || workout.getName().getId() == ActivityMetric.StepCadence.id()) {
            return StepRunData.hasData(runId);
        }

        return true;
    }

    /**
     * Writes the run row, its comments and weather, then one table per stored series, in a fixed
     * element order. The two JSON elements come last, and only when includeData is set.
     */
    void writeRunXml() {
        // The version and instance id lead every export and are written before the run row is
        // queried.
        writeRaw("<lanteza:xmlVersion>1</lanteza:xmlVersion>\n");
        writeFormatted("<lanteza:appInstanceID>%s</lanteza:appInstanceID>\n", AppUtils.appInstanceId);
        // As in writeRunJson, every column is consumed positionally in SELECT order. Adding or
        // moving a column requires moving its getter to the matching position.
        SqlStatement query = new SqlStatement("SELECT routeID, activityID, startTime, startTimeZone, runTime, stoppedTime, badGPSTime, distance, ascent, descent, calories, maxSpeed, minPace, avgHeartRate, maxHeartRate, avgWheelRPM, maxWheelRPM, avgCrankRPM, maxCrankRPM, avgPower, maxPower, thresholdPower, adjustedPower, avgPowerBalance, powerOutput, powerIntensity, powerScore, peakPower20Sec, peakPower1Min, peakPower5Min, peakPower10Min, peakPower20Min, peakPower1Hr, weight, age, sex, vo2Max, wheelSize, official, runEditFlags, dontLoadRunData, batteryUsage, batteryLevel, pathOnly, competitorID, stopDetection, caloriesUseElevation, notes, coordinateHasSpeed, altitudeHasDistanceDelta, altitudeHasClimbSpeed, altitudeHasLongAltitude, altitudeHasGrade, altitudeAdjust, altitudeAdjustment, useIndoors, bikeID, shoesID, useSteps, useStepDistance, strideLength, steps, grossSteps, maxStepsPM, minTemp, avgTemp, maxTemp, pathname, locality, runTimeBegin, runTimeEnd, uuid, runProperties FROM run WHERE runID=?");
        query.bindInt(runId);
        query.step();
        // runID is written from the field, not read from the row.
        this.writeFormatted("<lanteza:runID>%d</lanteza:runID>\n", new Object[]{Integer.valueOf(runId)});
        int routeID = query.getInt();
        this.writeFormatted("<lanteza:routeID>%d</lanteza:routeID>\n", new Object[]{Integer.valueOf(routeID)});
        // routeName is written only for an existing route. Like the other free-text values here,
        // it goes inside CDATA rather than being escaped.
        if(Route.getById(routeID) != null) {
            String routeName = Route.getRouteName(routeID);
            this.writeFormatted("<abvio:routeName><![CDATA[%s]]></abvio:routeName>\n", new Object[]{routeName});
        }

        int activityID = query.getInt();
        Activity2 activity = Activity2.getById(activityID);
        // The activity name is CDATA. The type id and the speed-based flag are numeric, and the
        // boolean is written as 1 or 0, like every flag in this method.
        this.writeFormatted("<abvio:activityName><![CDATA[%s]]></abvio:activityName>\n", activity.getNameOrDefault());
        this.writeFormatted("<lanteza:activityTypeID>%d</lanteza:activityTypeID>\n", activity.getActivityType().id());
        this.writeFormatted("<lanteza:activitySpeedBased>%d</lanteza:activitySpeedBased>\n", new Object[]{Integer.valueOf(activity.isSpeedBased()?1:0)});
        // startTime and startTimeZone are copied as their raw stored text, while the JSON summary
        // reformats them.
        String textValue = query.getString();
        this.writeFormatted("<lanteza:startTime>%s</lanteza:startTime>\n", new Object[]{textValue});
        textValue = query.getString();
        this.writeFormatted("<lanteza:startTimeZone>%s</lanteza:startTimeZone>\n", new Object[]{textValue});
        // nRunTime stays untouched until avgStepsPM is derived from it near the end. nStoppedTime,
        // nElevation, nDistance and nSteps are reused to carry several different columns in turn.
        double nRunTime = query.getDouble();
        this.writeFormatted("<lanteza:runTime>%.3f</lanteza:runTime>\n", new Object[]{Double.valueOf(nRunTime)});
        double nStoppedTime = query.getDouble();
        this.writeFormatted("<lanteza:stoppedTime>%.3f</lanteza:stoppedTime>\n", new Object[]{Double.valueOf(nStoppedTime)});
        // nStoppedTime now holds the badGPSTime column.
        nStoppedTime = query.getDouble();
        this.writeFormatted("<lanteza:badGPSTime>%.3f</lanteza:badGPSTime>\n", new Object[]{Double.valueOf(nStoppedTime)});
        double nDistance = query.getDouble();
        this.writeFormatted("<lanteza:distance>%.1f</lanteza:distance>\n", new Object[]{Double.valueOf(nDistance)});
        double nElevation = query.getDouble();
        this.writeFormatted("<lanteza:ascent>%.1f</lanteza:ascent>\n", new Object[]{Double.valueOf(nElevation)});
        nElevation = query.getDouble();
        this.writeFormatted("<lanteza:descent>%.1f</lanteza:descent>\n", new Object[]{Double.valueOf(nElevation)});
        nElevation = query.getDouble();
        this.writeFormatted("<lanteza:calories>%.3f</lanteza:calories>\n", new Object[]{Double.valueOf(nElevation)});
        nElevation = query.getDouble();
        this.writeFormatted("<lanteza:maxSpeed>%.1f</lanteza:maxSpeed>\n", new Object[]{Double.valueOf(nElevation)});
        nElevation = query.getDouble();
        this.writeFormatted("<lanteza:minPace>%.3f</lanteza:minPace>\n", new Object[]{Double.valueOf(nElevation)});
        int nSteps = query.getInt();
        this.writeFormatted("<lanteza:avgHeartRate>%d</lanteza:avgHeartRate>\n", new Object[]{Integer.valueOf(nSteps)});
        nSteps = query.getInt();
        this.writeFormatted("<lanteza:maxHeartRate>%d</lanteza:maxHeartRate>\n", new Object[]{Integer.valueOf(nSteps)});
        nSteps = query.getInt();
        this.writeFormatted("<lanteza:avgWheelRPM>%d</lanteza:avgWheelRPM>\n", new Object[]{Integer.valueOf(nSteps)});
        nSteps = query.getInt();
        this.writeFormatted("<lanteza:maxWheelRPM>%d</lanteza:maxWheelRPM>\n", new Object[]{Integer.valueOf(nSteps)});
        nSteps = query.getInt();
        this.writeFormatted("<lanteza:avgCrankRPM>%d</lanteza:avgCrankRPM>\n", new Object[]{Integer.valueOf(nSteps)});
        nSteps = query.getInt();
        this.writeFormatted("<lanteza:maxCrankRPM>%d</lanteza:maxCrankRPM>\n", new Object[]{Integer.valueOf(nSteps)});
        nSteps = query.getInt();
        this.writeFormatted("<lanteza:avgPower>%d</lanteza:avgPower>\n", new Object[]{Integer.valueOf(nSteps)});
        nSteps = query.getInt();
        this.writeFormatted("<lanteza:maxPower>%d</lanteza:maxPower>\n", new Object[]{Integer.valueOf(nSteps)});
        nSteps = query.getInt();
        this.writeFormatted("<lanteza:thresholdPower>%d</lanteza:thresholdPower>\n", new Object[]{Integer.valueOf(nSteps)});
        nSteps = query.getInt();
        this.writeFormatted("<lanteza:adjustedPower>%d</lanteza:adjustedPower>\n", new Object[]{Integer.valueOf(nSteps)});
        nSteps = query.getInt();
        this.writeFormatted("<lanteza:avgPowerBalance>%d</lanteza:avgPowerBalance>\n", new Object[]{Integer.valueOf(nSteps)});
        nElevation = query.getDouble();
        this.writeFormatted("<lanteza:powerOutput>%.1f</lanteza:powerOutput>\n", new Object[]{Double.valueOf(nElevation)});
        nElevation = query.getDouble();
        this.writeFormatted("<lanteza:powerIntensity>%.3f</lanteza:powerIntensity>\n", new Object[]{Double.valueOf(nElevation)});
        nSteps = query.getInt();
        this.writeFormatted("<lanteza:powerScore>%d</lanteza:powerScore>\n", new Object[]{Integer.valueOf(nSteps)});
        nSteps = query.getInt();
        this.writeFormatted("<lanteza:peakPower20Sec>%d</lanteza:peakPower20Sec>\n", new Object[]{Integer.valueOf(nSteps)});
        nSteps = query.getInt();
        this.writeFormatted("<lanteza:peakPower1Min>%d</lanteza:peakPower1Min>\n", new Object[]{Integer.valueOf(nSteps)});
        nSteps = query.getInt();
        this.writeFormatted("<lanteza:peakPower5Min>%d</lanteza:peakPower5Min>\n", new Object[]{Integer.valueOf(nSteps)});
        nSteps = query.getInt();
        this.writeFormatted("<lanteza:peakPower10Min>%d</lanteza:peakPower10Min>\n", new Object[]{Integer.valueOf(nSteps)});
        nSteps = query.getInt();
        this.writeFormatted("<lanteza:peakPower20Min>%d</lanteza:peakPower20Min>\n", new Object[]{Integer.valueOf(nSteps)});
        nSteps = query.getInt();
        this.writeFormatted("<lanteza:peakPower1Hr>%d</lanteza:peakPower1Hr>\n", new Object[]{Integer.valueOf(nSteps)});
        // nDistance now carries weight, then vo2Max and then wheelSize. wheelSize is written with
        // two decimals.
        nDistance = query.getDouble();
        this.writeFormatted("<lanteza:weight>%.1f</lanteza:weight>\n", new Object[]{Double.valueOf(nDistance)});
        nSteps = query.getInt();
        this.writeFormatted("<abvio:age>%d</abvio:age>\n", new Object[]{Integer.valueOf(nSteps)});
        nSteps = query.getInt();
        this.writeFormatted("<abvio:sex>%d</abvio:sex>\n", new Object[]{Integer.valueOf(nSteps)});
        nDistance = query.getDouble();
        this.writeFormatted("<lanteza:vo2Max>%.1f</lanteza:vo2Max>\n", new Object[]{Double.valueOf(nDistance)});
        nDistance = query.getDouble();
        this.writeFormatted("<lanteza:wheelSize>%.2f</lanteza:wheelSize>\n", new Object[]{Double.valueOf(nDistance)});
        boolean isOfficialRun = query.getBoolean();
        this.writeFormatted("<lanteza:official>%d</lanteza:official>\n", new Object[]{Integer.valueOf(isOfficialRun?1:0)});
        nSteps = query.getInt();
        this.writeFormatted("<lanteza:runEditFlags>%d</lanteza:runEditFlags>\n", new Object[]{Integer.valueOf(nSteps)});
        // isOfficialRun is reused to hold the dontLoadRunData column.
        isOfficialRun = query.getBoolean();
        this.writeFormatted("<lanteza:dontLoadRunData>%d</lanteza:dontLoadRunData>\n", new Object[]{Integer.valueOf(isOfficialRun?1:0)});
        double batteryUsage = query.getDouble();
        this.writeFormatted("<lanteza:batteryUsage>%.2f</lanteza:batteryUsage>\n", new Object[]{Double.valueOf(batteryUsage)});
        double batteryLevel = query.getDouble();
        this.writeFormatted("<lanteza:batteryLevel>%.2f</lanteza:batteryLevel>\n", new Object[]{Double.valueOf(batteryLevel)});
        boolean pathOnly = query.getBoolean();
        this.writeFormatted("<lanteza:pathOnly>%d</lanteza:pathOnly>\n", new Object[]{Integer.valueOf(pathOnly?1:0)});
        int competitorID;
        // Path-only runs skip the competitor column, so stopDetection is read next on both paths.
        // Otherwise, only entry types 0 and 1 write a name or an initials element.
        if(pathOnly) {
            query.skipColumn();
        } else {
            competitorID = query.getInt();
            Competitor competitor = Competitor.getById(competitorID);
            if(competitor != null) {
                if(competitor.getEntryType() == 0) {
                    String name = competitor.getName();
                    this.writeFormatted("<abvio:competitorName><![CDATA[%s]]></abvio:competitorName>\n", new Object[]{name});
                } else if(competitor.getEntryType() == 1) {
                    String initials = competitor.getInitials();
                    this.writeFormatted("<lanteza:competitorInitials><![CDATA[%s]]></lanteza:competitorInitials>\n", new Object[]{initials});
                }
            }
        }

        boolean stopDetection = query.getBoolean();
        this.writeFormatted("<lanteza:stopDetection>%d</lanteza:stopDetection>\n", new Object[]{Integer.valueOf(stopDetection?1:0)});
        boolean useElevation = query.getBoolean();
        this.writeFormatted("<lanteza:caloriesUseElevation>%d</lanteza:caloriesUseElevation>\n", new Object[]{Integer.valueOf(useElevation?1:0)});
        textValue = query.getString();
        String notesText = textValue != null?textValue:"";
        this.writeFormatted("<abvio:notes><![CDATA[%s]]></abvio:notes>\n", new Object[]{notesText});
        boolean hasSpeed = query.getBoolean();
        this.writeFormatted("<lanteza:coordinateHasSpeed>%d</lanteza:coordinateHasSpeed>\n", new Object[]{Integer.valueOf(hasSpeed?1:0)});
        boolean hasDistanceDelta = query.getBoolean();
        this.writeFormatted("<lanteza:altitudeHasDistanceDelta>%d</lanteza:altitudeHasDistanceDelta>\n", new Object[]{Integer.valueOf(hasDistanceDelta?1:0)});
        boolean hasClimbSpeed = query.getBoolean();
        this.writeFormatted("<lanteza:altitudeHasClimbSpeed>%d</lanteza:altitudeHasClimbSpeed>\n", new Object[]{Integer.valueOf(hasClimbSpeed?1:0)});
        boolean hasLongAltitude = query.getBoolean();
        this.writeFormatted("<lanteza:altitudeHasLongAltitude>%d</lanteza:altitudeHasLongAltitude>\n", new Object[]{Integer.valueOf(hasLongAltitude?1:0)});
        boolean hasGrade = query.getBoolean();
        this.writeFormatted("<lanteza:altitudeHasGrade>%d</lanteza:altitudeHasGrade>\n", new Object[]{Integer.valueOf(hasGrade?1:0)});
        int altitudeAdjust = query.getInt();
        this.writeFormatted("<lanteza:altitudeAdjust>%d</lanteza:altitudeAdjust>\n", new Object[]{Integer.valueOf(altitudeAdjust)});
        double altitudeAdjustment = query.getDouble();
        this.writeFormatted("<lanteza:altitudeAdjustment>%f</lanteza:altitudeAdjustment>\n", new Object[]{Double.valueOf(altitudeAdjustment)});
        boolean useIndoors = query.getBoolean();
        this.writeFormatted("<lanteza:useIndoors>%d</lanteza:useIndoors>\n", new Object[]{Integer.valueOf(useIndoors?1:0)});
        // competitorID is reused to hold the bike id, and later the shoe id. The values written
        // are the bikeID and shoesID columns.
        competitorID = query.getInt();
        this.writeFormatted("<lanteza:bikeID>%d</lanteza:bikeID>\n", new Object[]{Integer.valueOf(competitorID)});
        if(BikeStore.getBikeById(competitorID) != null) {
            String bikeName = BikeStore.getName(competitorID);
            // Unlike the JSON summary, empty bike and shoe names are also skipped here, through
            // isNotEmpty.
            if(AppUtils.isNotEmpty(bikeName)) {
                this.writeFormatted("<abvio:bikeName><![CDATA[%s]]></abvio:bikeName>\n", new Object[]{bikeName});
            }
        }

        competitorID = query.getInt();
        this.writeFormatted("<lanteza:shoesID>%d</lanteza:shoesID>\n", new Object[]{Integer.valueOf(competitorID)});
        if(Shoes.getById(competitorID) != null) {
            String shoeName = Shoes.getNameById(competitorID);
            if(AppUtils.isNotEmpty(shoeName)) {
                this.writeFormatted("<abvio:shoesName><![CDATA[%s]]></abvio:shoesName>\n", new Object[]{shoeName});
            }
        }

        boolean useSteps = query.getBoolean();
        this.writeFormatted("<lanteza:useSteps>%d</lanteza:useSteps>\n", new Object[]{Integer.valueOf(useSteps?1:0)});
        boolean useStepDistance = query.getBoolean();
        this.writeFormatted("<lanteza:useStepDistance>%d</lanteza:useStepDistance>\n", new Object[]{Integer.valueOf(useStepDistance?1:0)});
        // The strideLength column is written under the element name stepLength.
        double stepLength = query.getDouble();
        this.writeFormatted("<lanteza:stepLength>%.3f</lanteza:stepLength>\n", new Object[]{Double.valueOf(stepLength)});
        int steps = query.getInt();
        this.writeFormatted("<lanteza:steps>%d</lanteza:steps>\n", new Object[]{Integer.valueOf(steps)});
        int grossSteps = query.getInt();
        this.writeFormatted("<lanteza:grossSteps>%d</lanteza:grossSteps>\n", new Object[]{Integer.valueOf(grossSteps)});
        int maxStepsPM = query.getInt();
        this.writeFormatted("<lanteza:maxStepsPM>%d</lanteza:maxStepsPM>\n", new Object[]{Integer.valueOf(maxStepsPM)});
        // avgStepsPM is not a stored column. It is derived from the steps column and the runTime
        // read at the start.
        this.writeFormatted("<lanteza:avgStepsPM>%d</lanteza:avgStepsPM>\n", AppUtils.stepsPerMinute(steps, nRunTime));
        double minTemperature = query.getDouble();
        this.writeFormatted("<lanteza:minTemperature>%.1f</lanteza:minTemperature>\n", new Object[]{Double.valueOf(minTemperature)});
        double avgTemperature = query.getDouble();
        this.writeFormatted("<lanteza:avgTemperature>%.1f</lanteza:avgTemperature>\n", new Object[]{Double.valueOf(avgTemperature)});
        double maxTemperature = query.getDouble();
        this.writeFormatted("<lanteza:maxTemperature>%.1f</lanteza:maxTemperature>\n", new Object[]{Double.valueOf(maxTemperature)});
        textValue = query.getString();
        String pathnameText = textValue != null?textValue:"";
        this.writeFormatted("<abvio:pathname><![CDATA[%s]]></abvio:pathname>\n", new Object[]{pathnameText});
        textValue = query.getString();
        String localityText = textValue != null?textValue:"";
        this.writeFormatted("<abvio:locality><![CDATA[%s]]></abvio:locality>\n", new Object[]{localityText});
        double runTimeBegin = query.getDouble();
        this.writeFormatted("<lanteza:runTimeBegin>%.1f</lanteza:runTimeBegin>\n", new Object[]{Double.valueOf(runTimeBegin)});
        double runTimeEnd = query.getDouble();
        this.writeFormatted("<lanteza:runTimeEnd>%.1f</lanteza:runTimeEnd>\n", new Object[]{Double.valueOf(runTimeEnd)});
        String uuidText = query.getString();
        uuidText = uuidText != null?uuidText:"";
        this.writeFormatted("<abvio:uuid>%s</abvio:uuid>\n", new Object[]{uuidText});
        String runPropertiesText = query.getString();
        // A null runProperties is written as "{}", so the element always holds JSON object text.
        runPropertiesText = runPropertiesText != null?runPropertiesText:"{}";
        this.writeFormatted("<abvio:runProperties><![CDATA[%s]]></abvio:runProperties>\n", new Object[]{runPropertiesText});
        query.close();
        // Comments are looked up by UUID when the run has one and by runID otherwise. Only when a
        // row exists are the hash and array elements written, each null replaced by an empty
        // string.
        String uuid = RunStore.getUuid(runId);
        if(AppUtils.isNotEmpty(uuid)) {
            query = new SqlStatement("SELECT commentsHash, commentsArray FROM runCommentsUUID WHERE runUUID=?");
            query.bindString(uuid);
        } else {
            query = new SqlStatement("SELECT commentsHash, commentsArray FROM runComments WHERE runID=?");
            query.bindInt(runId);
        }

        if(query.step()) {
            textValue = query.getString();
            String commentsArray = query.getString();
            String saveString = textValue != null?textValue:"";
            this.writeFormatted("<lanteza:commentsHash>%s</lanteza:commentsHash>\n", new Object[]{saveString});
            saveString = commentsArray != null?commentsArray:"";
            this.writeFormatted("<abvio:commentsArray><![CDATA[%s]]></abvio:commentsArray>\n", new Object[]{saveString});
        }

        query.close();
        // Weather is written only when it is present and not empty. Times go through
        // SqlStatement.formatUtcDate and coordinates through formatCoordinate, and optional text
        // fields are written only when non-null.
        WeatherData weatherData = RunStore.getWeather(runId);
        // latStr is reused for every formatted time and for the time zone id, not only for
        // latitudes.
        String latStr;
        String lngStr;
        if(weatherData != null && !weatherData.isEmpty()) {
            if(weatherData.requestTime() != null) {
                latStr = SqlStatement.formatUtcDate(weatherData.requestTime());
                this.writeFormatted("<lanteza:weatherRequestTime>%s</lanteza:weatherRequestTime>\n", new Object[]{latStr});
            }

            latStr = AppUtils.formatCoordinate(weatherData.requestLatitude(), false);
            lngStr = AppUtils.formatCoordinate(weatherData.requestLongitude(), false);
            this.writeFormatted("<lanteza:weatherRequestLatitude>%s</lanteza:weatherRequestLatitude>\n", new Object[]{latStr});
            this.writeFormatted("<lanteza:weatherRequestLongitude>%s</lanteza:weatherRequestLongitude>\n", new Object[]{lngStr});
            if(weatherData.requestLocality() != null) {
                this.writeFormatted("<lanteza:weatherRequestLocality><![CDATA[%s]]></lanteza:weatherRequestLocality>\n", weatherData.requestLocality());
            }

            if(weatherData.identifier() != null) {
                this.writeFormatted("<lanteza:weatherIdentifier><![CDATA[%s]]></lanteza:weatherIdentifier>\n", weatherData.identifier());
            }

            if(weatherData.time() != null) {
                latStr = SqlStatement.formatUtcDate(weatherData.time());
                this.writeFormatted("<lanteza:weatherTime>%s</lanteza:weatherTime>\n", new Object[]{latStr});
            }

            if(weatherData.timeZone() != null) {
                latStr = weatherData.timeZone().getID();
                this.writeFormatted("<lanteza:weatherTimeZone>%s</lanteza:weatherTimeZone>\n", new Object[]{latStr});
            }

            latStr = AppUtils.formatCoordinate(weatherData.latitude(), false);
            lngStr = AppUtils.formatCoordinate(weatherData.longitude(), false);
            this.writeFormatted("<lanteza:weatherLatitude>%s</lanteza:weatherLatitude>\n", new Object[]{latStr});
            this.writeFormatted("<lanteza:weatherLongitude>%s</lanteza:weatherLongitude>\n", new Object[]{lngStr});
            if(weatherData.city() != null) {
                this.writeFormatted("<abvio:weatherCity><![CDATA[%s]]></abvio:weatherCity>\n", weatherData.city());
            }

            if(weatherData.state() != null) {
                this.writeFormatted("<abvio:weatherState><![CDATA[%s]]></abvio:weatherState>\n", weatherData.state());
            }

            if(weatherData.country() != null) {
                this.writeFormatted("<abvio:weatherCountry><![CDATA[%s]]></abvio:weatherCountry>\n", weatherData.country());
            }

            if(weatherData.weatherCode() != null) {
                this.writeFormatted("<lanteza:weatherCode>%s</lanteza:weatherCode>\n", weatherData.weatherCode());
            }

            // The six numeric readings are written whenever weather is present, with no null
            // checks.
            this.writeFormatted("<lanteza:weatherTempF>%d</lanteza:weatherTempF>\n", weatherData.tempF());
            this.writeFormatted("<lanteza:weatherTempC>%d</lanteza:weatherTempC>\n", weatherData.tempC());
            this.writeFormatted("<lanteza:weatherTempHumidity>%d</lanteza:weatherTempHumidity>\n", weatherData.humidity());
            this.writeFormatted("<lanteza:weatherWindSpeedKTS>%d</lanteza:weatherWindSpeedKTS>\n", weatherData.windSpeedKts());
            this.writeFormatted("<lanteza:weatherWindSpeedMPH>%d</lanteza:weatherWindSpeedMPH>\n", weatherData.windSpeedMph());
            this.writeFormatted("<lanteza:weatherWindSpeedKMH>%d</lanteza:weatherWindSpeedKMH>\n", weatherData.windSpeedKmh());
            if(weatherData.windDirectionCode() != null) {
                this.writeFormatted("<lanteza:weatherWindDirectionCode>%s</lanteza:weatherWindDirectionCode>\n", weatherData.windDirectionCode());
            }

            if(weatherData.sunriseTime() != null) {
                latStr = SqlStatement.formatUtcDate(weatherData.sunriseTime());
                this.writeFormatted("<lanteza:weatherSunriseTime>%s</lanteza:weatherSunriseTime>\n", new Object[]{latStr});
            }

            if(weatherData.sunsetTime() != null) {
                latStr = SqlStatement.formatUtcDate(weatherData.sunsetTime());
                this.writeFormatted("<lanteza:weatherSunsetTime>%s</lanteza:weatherSunsetTime>\n", new Object[]{latStr});
            }

            boolean isDay = weatherData.isDay();
            this.writeFormatted("<lanteza:weatherIsDay>%d</lanteza:weatherIsDay>\n", new Object[]{Integer.valueOf(isDay?1:0)});
        }

        // Each side table is counted first, so its opening and closing tags are written only when
        // it has rows. The rows then follow in sequenceID order.
        query = new SqlStatement("SELECT COUNT(*) FROM runState WHERE runID=?");
        query.bindInt(runId);
        query.step();
        int runStateCount = query.getInt();
        query.close();
        if(runStateCount > 0) {
            query = new SqlStatement("SELECT timeOffset, runState, steps FROM runState WHERE runID=? ORDER BY sequenceID ASC");
            query.bindInt(runId);
            this.writeRaw("<lanteza:runStateTable>\n");

            while(query.step()) {
                double timeOffset = query.getDouble();
                int runState = query.getInt();
                int stateSteps = query.getInt();
                // Each row is one comma-separated line. A row with time offset 12.5, state 3 and
                // 240 steps is written as "12.500,3,240".
                this.writeFormatted("%.3f,%d,%d\n", new Object[]{Double.valueOf(timeOffset), Integer.valueOf(runState), Integer.valueOf(stateSteps)});
            }

            this.writeRaw("</lanteza:runStateTable>\n");
            query.close();
        }

        query = new SqlStatement("SELECT COUNT(*) FROM stopDetection WHERE runID=?");
        query.bindInt(runId);
        query.step();
        int stopDetectionCount = query.getInt();
        query.close();
        if(stopDetectionCount > 0) {
            // Rows carry a time offset and an action code, in the same layout as the bike-speed
            // table below.
            query = new SqlStatement("SELECT timeOffset, action FROM stopDetection WHERE runID=? ORDER BY sequenceID ASC");
            query.bindInt(runId);
            this.writeRaw("<lanteza:stopDetectionTable>\n");

            while(query.step()) {
                double timeOffset = query.getDouble();
                int action = query.getInt();
                this.writeFormatted("%.3f,%d\n", new Object[]{Double.valueOf(timeOffset), Integer.valueOf(action)});
            }

            this.writeRaw("</lanteza:stopDetectionTable>\n");
            query.close();
        }

        // The bike-speed table uses the stopDetection row layout under its own element name.
        query = new SqlStatement("SELECT COUNT(*) FROM bikeSpeedStopDetection WHERE runID=?");
        query.bindInt(runId);
        query.step();
        int bikeStopDetectionCount = query.getInt();
        query.close();
        if(bikeStopDetectionCount > 0) {
            query = new SqlStatement("SELECT timeOffset, action FROM bikeSpeedStopDetection WHERE runID=? ORDER BY sequenceID ASC");
            query.bindInt(runId);
            this.writeRaw("<lanteza:bikeSpeedStopDetection>\n");

            while(query.step()) {
                double timeOffset = query.getDouble();
                int action = query.getInt();
                this.writeFormatted("%.3f,%d\n", new Object[]{Double.valueOf(timeOffset), Integer.valueOf(action)});
            }

            this.writeRaw("</lanteza:bikeSpeedStopDetection>\n");
            query.close();
        }

        // Coordinate rows are written only when the series exists and has at least one point.
        ElevationData coordinateSeries = ElevationData.forRun(runId);
        if(coordinateSeries != null) {
            int pointCount = coordinateSeries.getPointCount();
            if(pointCount > 0) {
                // coordinateHasSpeed is read again from the run row. When it is false, speed and
                // pace are written as 0.0 instead of the point's originX and originY, so each row
                // still has six fields.
                query = new SqlStatement("SELECT coordinateHasSpeed FROM run WHERE runID=?");
                query.bindInt(runId);
                query.step();
                boolean coordinateHasSpeed = query.getBoolean();
                query.close();
                this.writeRaw("<lanteza:coordinateTable>\n");

                for(int i = 0; i < pointCount; ++i) {
                    CoordinatePoint point = coordinateSeries.getPoints()[i];
                    String latitudeString = AppUtils.formatCoordinate(point.startValue, false);
                    String longitudeString = AppUtils.formatCoordinate(point.endValue, false);
                    double speedValue = 0.0D;
                    double paceValue = 0.0D;
                    if(coordinateHasSpeed) {
                        speedValue = point.originX;
                        paceValue = point.originY;
                    }

                    // Row layout: time offset (scale), latitude, longitude, offset, speed, pace.
                    this.writeFormatted("%.3f,%s,%s,%.1f,%.1f,%.1f\n", point.scale, latitudeString, longitudeString, point.offset, speedValue, paceValue);
                }

                this.writeRaw("</lanteza:coordinateTable>\n");
            }
        }

        RunAltitude altitudeSeries = RunAltitude.create(runId);
        if(altitudeSeries != null) {
            int sampleCount = altitudeSeries.getPointCount();
            if(sampleCount > 0) {
                // Four flags from the run row decide which optional altitude columns carry data. A
                // column whose flag is false is written as 0.0, so every row keeps six fields.
                query = new SqlStatement("SELECT altitudeHasDistanceDelta, altitudeHasClimbSpeed, altitudeHasLongAltitude, altitudeHasGrade FROM run WHERE runID=?");
                query.bindInt(runId);
                query.step();
                boolean withDistanceDelta = query.getBoolean();
                boolean withClimbSpeed = query.getBoolean();
                boolean withLongAltitude = query.getBoolean();
                boolean withGrade = query.getBoolean();
                query.close();
                this.writeRaw("<lanteza:altitudeTable>\n");

                for(int i = 0; i < sampleCount; ++i) {
                    ElevationSample samplePoint = altitudeSeries.getPoints()[i];
                    double distanceDelta = withDistanceDelta ? samplePoint.distanceDelta : 0.0D;
                    double climbSpeed = withClimbSpeed ? samplePoint.climbSpeed : 0.0D;
                    double longAltitude;
                    if(withLongAltitude) {
                        longAltitude = samplePoint.longAltitude;
                    } else {
                        longAltitude = 0.0D;
                    }

                    double grade;
                    if(withGrade) {
                        grade = samplePoint.grade;
                    } else {
                        grade = 0.0D;
                    }

                    // Row layout: time, altitude, distance delta, climb speed, long altitude,
                    // grade.
                    this.writeFormatted("%.3f,%.1f,%.1f,%.3f,%.1f,%.1f\n", samplePoint.time, samplePoint.altitude, distanceDelta, climbSpeed, longAltitude, grade);
                }

                this.writeRaw("</lanteza:altitudeTable>\n");
            }
        }

        HeartRateDataSet heartRateSeries = HeartRateDataSet.get(runId);
        int sampleCount;
        if(heartRateSeries != null) {
            sampleCount = heartRateSeries.getSampleCount();
            if(sampleCount > 0) {
                this.writeRaw("<lanteza:heartRateDataTable>\n");

                for(int i = 0; i < sampleCount; ++i) {
                    RunSample heartPoint = heartRateSeries.getSamples()[i];
                    // Row layout: the sample's distance field with three decimals, then its
                    // lapIndex.
                    this.writeFormatted("%.3f,%d\n", heartPoint.distance, heartPoint.lapIndex);
                }

                this.writeRaw("</lanteza:heartRateDataTable>\n");
            }
        }

        RevolutionStats sensorSeries = RevolutionStats.load(runId);
        if(sensorSeries != null) {
            sampleCount = sensorSeries.size();
            if(sampleCount > 0) {
                this.writeRaw("<lanteza:sensorData2Table>\n");

                for(int i = 0; i < sampleCount; ++i) {
                    SampleRecord sensorPoint = sensorSeries.samples()[i];
                    // Sensor rows carry startX with three decimals, then heartRate, count,
                    // cadence, power and altitude as integers.
                    this.writeFormatted("%.3f,%d,%d,%d,%d,%d\n", sensorPoint.startX, sensorPoint.heartRate, sensorPoint.count, sensorPoint.cadence, sensorPoint.power, sensorPoint.altitude);
                }

                this.writeRaw("</lanteza:sensorData2Table>\n");
            }
        }

        StepRunData stepSeries = StepRunData.load(runId);
        if(stepSeries != null) {
            sampleCount = stepSeries.size();
            if(sampleCount > 0) {
                this.writeRaw("<lanteza:stepDataTable>\n");

                for(int i = 0; i < sampleCount; ++i) {
                    AltitudeSample stepPoint = stepSeries.samples()[i];
                    // Step rows carry the sample time, then its longAltitude and grade fields, as
                    // integers.
                    this.writeFormatted("%.3f,%d,%d\n", stepPoint.time, stepPoint.longAltitude, stepPoint.grade);
                }

                this.writeRaw("</lanteza:stepDataTable>\n");
            }
        }

        TemperatureSeries temperatureSeries = TemperatureSeries.forRun(runId);
        if(temperatureSeries != null) {
            // getCount8 gives the number of temperature readings. Each row holds a time and a
            // temperature.
            sampleCount = temperatureSeries.getCount8();
            if(sampleCount > 0) {
                this.writeRaw("<lanteza:temperatureDataTable>\n");

                for(int i = 0; i < sampleCount; ++i) {
                    TemperatureReading temperaturePoint = temperatureSeries.getSamples()[i];
                    this.writeFormatted("%.3f,%.1f\n", temperaturePoint.time, temperaturePoint.temperature);
                }

                this.writeRaw("</lanteza:temperatureDataTable>\n");
            }
        }

        RunIntervalLog runIntervalLogSeries = RunIntervalLog.forRun(runId);
        if(runIntervalLogSeries != null) {
            // Interval rows have 24 comma-separated fields. The name sits in the sixth field and
            // is escaped with escapeXml, so a comma inside it cannot shift the fields after it. A
            // null or empty name leaves that field empty.
            sampleCount = runIntervalLogSeries.getCount7();
            if(sampleCount > 0) {
                this.writeRaw("<lanteza:runIntervalTable>\n");

                String name;
                IntervalSample intervalPoint;
                for(int i = 0; i < sampleCount; ++i) {
                    intervalPoint = runIntervalLogSeries.getIntervals()[i];
                    name = "";
                    if(AppUtils.isNotEmpty(intervalPoint.name)) {
                        name = escapeXml(intervalPoint.name);
                    }

                    // Field order: type and end time, the configured run time and distance,
                    // category, name, original type, actual times, distance, climbs, calories,
                    // then nine integer heart rate, crank, power and step values, and finally
                    // average and fastest speed.
                    this.writeFormatted("%d,%.3f,%.3f,%.1f,%d,%s,%d,%.3f,%.3f,%.1f,%.3f,%.3f,%.3f,%d,%d,%d,%d,%d,%d,%d,%d,%d,%.1f,%.1f\n",
                            intervalPoint.typeCode, intervalPoint.endTime, intervalPoint.configuredRunTime, intervalPoint.configuredDistance, intervalPoint.categoryCode, name, intervalPoint.originalTypeCode, intervalPoint.runTime, intervalPoint.stoppedTime, intervalPoint.distance, intervalPoint.ascent, intervalPoint.descent, intervalPoint.calories,
                            intervalPoint.avgHeartRate, intervalPoint.maxHeartRate, intervalPoint.avgCrankRpm, intervalPoint.maxCrankRpm, intervalPoint.avgPower, intervalPoint.powerBalance, intervalPoint.maxPower, intervalPoint.avgStepsPerMinute, intervalPoint.maxStepsPerMinute, intervalPoint.averageSpeed, intervalPoint.fastestSpeed);
                }

                this.writeRaw("</lanteza:runIntervalTable>\n");
            }
        }

        // The summary element is written before the per-sample element, and each method builds its
        // own element independently.
        if(includeData) {
            this.writeRunJson();
            this.writeRunDataJson();
        }

    }

    void close() {
        output = null;
    }

    /**
     * Collects one JSON array of preformatted values in a temporary UTF-8 file. Construction
     * writes the opening bracket, appendFormatted adds values, finishAndGetFile closes the array,
     * and dispose deletes the file. Keeping each array on disk lets writeRunDataJson fill all
     * arrays in one pass over the samples and then emit them one after another.
     */
    private static final class JsonChunkWriter {
        /**
         * The temporary file is created in the field initializer, before the constructor body
         * opens a stream on it.
         */
        private File file = AppUtils.createTempFile("f%d.json", false);
        private Writer writer;
        /**
         * first suppresses the comma before the first value. finished blocks further appends once
         * the array is closed.
         */
        private boolean first;
        private boolean finished;

        JsonChunkWriter() {
            // If opening the stream or writing the bracket fails, the writer is closed and the
            // file deleted, leaving both null. Later appends then do nothing, and finishAndGetFile
            // returns null.
            try {
                this.writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this.file), StandardCharsets.UTF_8));
                // Writes '[' (character code 91) to open the array.
                this.writer.write(91);
            } catch (IOException exception) {
                this.closeWriter();
                this.deleteFile();
            }

            this.first = true;
            this.finished = false;
        }

        /**
         * A comma precedes every value except the first: appending 1.5 and then 2.0 with "%.1f"
         * yields "[1.5,2.0". Calls made after finishing, or after a failed open, are ignored.
         */
        private void appendFormatted(String fmt, Object... formatArgs) {
            if(!this.finished && this.writer != null) {
                try {
                    if(this.first) {
                        this.first = false;
                    } else {
                        // Writes ',' (character code 44) between values.
                        this.writer.write(44);
                    }

                    this.writer.write(AppUtils.format(fmt, formatArgs));
                } catch (IOException exception) {
                }

            }
        }

        /**
         * The writer is nulled after the close attempt, so repeated calls from finishAndGetFile
         * and dispose have no further effect.
         */
        private void closeWriter() {
            if(this.writer != null) {
                try {
                    this.writer.close();
                } catch (Exception exception) {
                }

                this.writer = null;
            }

        }

        /**
         * Deletes the file and drops the reference. Later calls do nothing, and finishAndGetFile
         * then returns null.
         */
        private void deleteFile() {
            if(this.file != null) {
                this.file.delete();
                this.file = null;
            }

        }

        /**
         * Writes ']' (character code 93), closes the stream, marks the chunk finished and returns
         * the file. A second call skips straight to returning the same file, and a call after
         * dispose returns null.
         */
        File finishAndGetFile() {
            if(!this.finished && this.writer != null) {
                try {
                    this.writer.write(93);
                    this.writer.close();
                } catch (IOException exception) {
                }

                // closeWriter runs even if writing the bracket or closing failed, so the writer
                // reference is always released. Closing an already closed BufferedWriter has no
                // effect.
                this.closeWriter();
                this.finished = true;
            }

            return this.file;
        }

        /**
         * Releases the writer if it is still open and deletes the file. writeRunDataJson calls
         * this on every chunk it created once copying is done.
         */
        void dispose() {
            this.closeWriter();
            this.deleteFile();
        }
    }
}
