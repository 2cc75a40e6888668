/*
 * Holds one weather observation as plain fields and turns it into JSON and display text. encode
 * writes each field under a fixed key, and decode reads every field back under the same key.
 * getSummary, getCondition and getIconName are all built from weatherCode and isDay. Sunrise and
 * sunset text is formatted in the observation's own time zone. Many accessors are aliases of the
 * same field, so a value set through one name is what every other name for that field returns.
 */
package com.lanteza.meter;

import java.text.DateFormat;
import java.util.TimeZone;

/**
 * One weather observation: where and when it was requested, what the server reported, and what the
 * user edited. Temperatures are whole degrees, wind speeds whole km/h, mph and knots; -200 and -1
 * stand for a value that is not set. It is stored as JSON in run.weather (encode/decode).
 */
final class WeatherData {
    /**
     * Both temperature fields start here. Only tempC is tested by isEmpty and getSummary, so a
     * tempF set on its own is never shown.
     */
    private static final int NO_TEMPERATURE = -200;
    /**
     * This is the starting value of humidity and all three wind speeds. Of the speeds, isEmpty
     * tests only windSpeedKmh.
     */
    private static final int NO_VALUE = -1;

    /** A condition key with its label and icon for day or night. */
    static final class WeatherCondition {
        /**
         * The key is both the localization key of the label and the middle part of the icon name.
         */
        private final String key;
        private final boolean daytime;

        WeatherCondition(String key, boolean daytime) {
            this.key = key;
            this.daytime = daytime;
        }

        String getLabel() {
            return AppUtils.localize(key);
        }

        /**
         * For example, key "Rain" with daytime true gives "weatherRainDay", and with daytime false
         * gives "weatherRainNight".
         */
        String getIconName() {
            return AppUtils.format("weather%s%s", key, daytime ? "Day" : "Night");
        }
    }

    private TimePoint requestTime;
    private double requestLatitude;
    private double requestLongitude;
    private String requestLocality;
    private String identifier;
    private TimePoint time;
    private TimeZone timeZone;
    private double latitude;
    private double longitude;
    private String city;
    private String state;
    private String country;
    private String weatherCode;
    private int tempF = NO_TEMPERATURE;
    private int tempC = NO_TEMPERATURE;
    private int humidity = NO_VALUE;
    private int windSpeedKts = NO_VALUE;
    private int windSpeedMph = NO_VALUE;
    private int windSpeedKmh = NO_VALUE;
    private String windDirectionCode;
    private TimePoint sunriseTime;
    private TimePoint sunsetTime;
    /**
     * Starts true, so a condition shown before any day flag is set uses the Day icon.
     */
    private boolean isDay = true;

    /**
     * A new object is made on each call; nothing is cached.
     */
    static WeatherCondition conditionFor(String key, boolean daytime) {
        return new WeatherCondition(key, daytime);
    }

    static String windDirectionLabel(String code) {
        return AppUtils.localize(code);
    }

    /** Changes when the summaries stored with the runs would read differently (language or unit). */
    static String getSignature() {
        // For example, German with Celsius gives "de,C", and switching the unit to Fahrenheit
        // gives "de,F".
        return AppUtils.format("%s,%s", AppUtils.locale.getLanguage(), AppUtils.useCelsius ? "C" : "F");
    }

    void encode(JsonEncoder encoder) {
        // Dates and the time zone are written only when set, so their keys are missing when they
        // are null. Strings are passed through even when null.
        if (requestTime != null) encoder.encodeDate(requestTime, "requestTime");
        // Doubles are always written, and an unset coordinate goes out as Java's default 0.0.
        encoder.encodeDouble(requestLatitude, "requestLatitude");
        encoder.encodeDouble(requestLongitude, "requestLongitude");
        encoder.encodeString(requestLocality, "requestLocality");
        encoder.encodeString(identifier, "identifier");
        if (time != null) encoder.encodeDate(time, "time");
        if (timeZone != null) encoder.encodeTimeZone(timeZone, "timeZone");
        encoder.encodeDouble(latitude, "latitude");
        encoder.encodeDouble(longitude, "longitude");
        encoder.encodeString(city, "city");
        encoder.encodeString(state, "state");
        encoder.encodeString(country, "country");
        encoder.encodeString(weatherCode, "weatherCode");
        encoder.encodeInt(tempF, "tempF");
        encoder.encodeInt(tempC, "tempC");
        encoder.encodeInt(humidity, "humidity");
        // The JSON keys end in upper-case KTS, MPH and KMH, unlike the field names; decode must
        // use the same spelling.
        encoder.encodeInt(windSpeedKts, "windSpeedKTS");
        encoder.encodeInt(windSpeedMph, "windSpeedMPH");
        encoder.encodeInt(windSpeedKmh, "windSpeedKMH");
        encoder.encodeString(windDirectionCode, "windDirectionCode");
        if (sunriseTime != null) encoder.encodeDate(sunriseTime, "sunriseTime");
        if (sunsetTime != null) encoder.encodeDate(sunsetTime, "sunsetTime");
        encoder.encodeBoolean(isDay, "isDay");
    }

    /**
     * Every field is overwritten, including the sentinel defaults. What a missing key leaves in a
     * field is whatever ObjectDecoder returns for it.
     */
    void decode(ObjectDecoder decoder) {
        requestTime = decoder.getDate("requestTime");
        requestLatitude = decoder.getDouble("requestLatitude");
        requestLongitude = decoder.getDouble("requestLongitude");
        requestLocality = decoder.getString("requestLocality");
        identifier = decoder.getString("identifier");
        time = decoder.getDate("time");
        timeZone = decoder.getTimeZone("timeZone");
        latitude = decoder.getDouble("latitude");
        longitude = decoder.getDouble("longitude");
        city = decoder.getString("city");
        state = decoder.getString("state");
        country = decoder.getString("country");
        weatherCode = decoder.getString("weatherCode");
        tempF = decoder.getInt("tempF");
        tempC = decoder.getInt("tempC");
        humidity = decoder.getInt("humidity");
        windSpeedKts = decoder.getInt("windSpeedKTS");
        windSpeedMph = decoder.getInt("windSpeedMPH");
        windSpeedKmh = decoder.getInt("windSpeedKMH");
        windDirectionCode = decoder.getString("windDirectionCode");
        sunriseTime = decoder.getDate("sunriseTime");
        sunsetTime = decoder.getDate("sunsetTime");
        isDay = decoder.getBoolean("isDay");
    }

    /** True while nothing has been observed or entered. */
    boolean isEmpty() {
        // Ignores tempF, the knot and mph speeds, the observation time, the place names and the
        // coordinates. An observation holding only coordinates or a city therefore still counts as
        // empty.
        return weatherCode == null && !AppUtils.isValidTemperature(tempC) && !AppUtils.isValidHumidity(humidity)
            && !AppUtils.isValidSpeed(windSpeedKmh) && windDirectionCode == null && requestLocality == null
            && sunriseTime == null && sunsetTime == null;
    }

    boolean isUnset() {
        return isEmpty();
    }

    /** Condition and temperature in the user's unit, for the run list and shared runs. */
    String getSummary() {
        // With no condition this starts as an empty string, not null.
        String summary = weatherCode != null ? getCondition() : "";
        // Validity is checked on tempC even when tempF is the value shown. For example, a code
        // with label L, tempC 12 and Celsius gives "L, 12℃"; no code with tempC 12 gives "12℃";
        // neither gives "".
        if (AppUtils.isValidTemperature(tempC)) {
            String temperature = AppUtils.useCelsius ? AppUtils.format("%d\u2103", tempC) : AppUtils.format("%d\u2109", tempF);
            summary = summary.length() > 0 ? AppUtils.format("%s, %s", summary, temperature) : temperature;
        }
        return summary;
    }

    String getSummaryText() {
        return getSummary();
    }

    String getCondition() {
        // Returns null when there is no code, while getSummary returns "" in that case.
        return weatherCode != null ? conditionFor(weatherCode, isDay).getLabel() : null;
    }

    String getConditionKey() {
        return weatherCode;
    }

    void setCondition(String code) {
        weatherCode = code;
    }

    void setConditionCode(String code) {
        weatherCode = code;
    }

    String getIconName() {
        return weatherCode != null ? conditionFor(weatherCode, isDay).getIconName() : null;
    }

    /**
     * null in gives null out. Otherwise this is a short time in the app locale, shown in the
     * observation's zone, or in the device zone when none is stored.
     */
    private String timeOfDay(TimePoint value) {
        if (value == null) {
            return null;
        }
        DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT, AppUtils.locale);
        format.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
        return format.format(value);
    }

    // request
    TimePoint getTimestamp() { return requestTime; }
    /**
     * Every request accessor here, including getLatitude, getLongitude, getLocation and
     * getStationName, reads or writes the request fields, never the observed latitude, longitude
     * or city.
     */
    void setTimestamp(TimePoint value) { requestTime = value; }
    TimePoint requestTime() { return requestTime; }
    double getLatitude() { return requestLatitude; }
    void setLatitude(double value) { requestLatitude = value; }
    double requestLatitude() { return requestLatitude; }
    double getLongitude() { return requestLongitude; }
    void setLongitude(double value) { requestLongitude = value; }
    double requestLongitude() { return requestLongitude; }
    String getLocality() { return requestLocality; }
    void setLocality(String value) { requestLocality = value; }
    String getLocation() { return requestLocality; }
    void setLocation(String value) { requestLocality = value; }
    String getStationName() { return requestLocality; }
    String requestLocality() { return requestLocality; }

    // observation
    String identifier() { return identifier; }
    /**
     * Among the observation fields only time and timeZone have setters; the rest are filled only
     * by decode.
     */
    TimePoint time() { return time; }
    void setTime(TimePoint value) { time = value; }
    TimeZone timeZone() { return timeZone; }
    TimeZone getTimeZone() { return timeZone; }
    void setTimeZone(TimeZone value) { timeZone = value; }
    double latitude() { return latitude; }
    double longitude() { return longitude; }
    String city() { return city; }
    String state() { return state; }
    String country() { return country; }
    String weatherCode() { return weatherCode; }

    // temperature
    int tempC() { return tempC; }
    /**
     * Every Celsius name shares tempC, and getTemperature returns Celsius whatever unit the user
     * has chosen. Neither field is derived from the other, so a caller setting one unit must set
     * the other itself.
     */
    int getTemperatureC() { return tempC; }
    void setTemperatureC(int value) { tempC = value; }
    int getTempCelsius() { return tempC; }
    void setTempCelsius(int value) { tempC = value; }
    int getTemperatureCelsius() { return tempC; }
    int getCelsius() { return tempC; }
    void setCelsius(int value) { tempC = value; }
    int getTemperature() { return tempC; }
    int tempF() { return tempF; }
    int getTemperatureF() { return tempF; }
    void setTemperatureF(int value) { tempF = value; }
    int getTempFahrenheit() { return tempF; }
    void setTempFahrenheit(int value) { tempF = value; }
    int getTemperatureFahrenheit() { return tempF; }
    int getFahrenheit() { return tempF; }
    void setFahrenheit(int value) { tempF = value; }

    // humidity and wind
    int humidity() { return humidity; }
    int getHumidity() { return humidity; }
    void setHumidity(int value) { humidity = value; }
    int windSpeedKts() { return windSpeedKts; }
    /**
     * The Nm and Knots names share windSpeedKts. The three speeds are stored independently, with
     * no conversion between them.
     */
    int getWindSpeedNm() { return windSpeedKts; }
    int getWindSpeedKnots() { return windSpeedKts; }
    void setWindKnots(int value) { windSpeedKts = value; }
    void setSpeedNm(int value) { windSpeedKts = value; }
    int windSpeedMph() { return windSpeedMph; }
    int getWindSpeedMph() { return windSpeedMph; }
    int getWindSpeedMiles() { return windSpeedMph; }
    void setWindMph(int value) { windSpeedMph = value; }
    void setSpeedMiles(int value) { windSpeedMph = value; }
    int windSpeedKmh() { return windSpeedKmh; }
    int getWindSpeedKm() { return windSpeedKmh; }
    int getWindSpeedKilometers() { return windSpeedKmh; }
    void setWindKph(int value) { windSpeedKmh = value; }
    void setSpeedKm(int value) { windSpeedKmh = value; }
    String windDirectionCode() { return windDirectionCode; }
    String getWindDirection() { return windDirectionCode; }
    /**
     * The stored value is a code; windDirectionLabel localizes it for display.
     */
    void setWindDirection(String value) { windDirectionCode = value; }

    // sun
    TimePoint sunriseTime() { return sunriseTime; }
    TimePoint getSunriseTime() { return sunriseTime; }
    void setSunriseTime(TimePoint value) { sunriseTime = value; }
    void setSunrise(TimePoint value) { sunriseTime = value; }
    /**
     * The String sun getters return formatted text through timeOfDay, and the TimePoint getters
     * return the raw time.
     */
    String getSunrise() { return timeOfDay(sunriseTime); }
    String getSunriseText() { return timeOfDay(sunriseTime); }
    String sunriseTimeString() { return timeOfDay(sunriseTime); }
    TimePoint sunsetTime() { return sunsetTime; }
    TimePoint getSunsetTime() { return sunsetTime; }
    void setSunsetTime(TimePoint value) { sunsetTime = value; }
    void setSunset(TimePoint value) { sunsetTime = value; }
    String getSunset() { return timeOfDay(sunsetTime); }
    String getSunsetText() { return timeOfDay(sunsetTime); }
    String sunsetTimeString() { return timeOfDay(sunsetTime); }
    boolean isDay() { return isDay; }
    boolean isDaytime() { return isDay; }
    /**
     * setDaytime and setDaylight write the same flag, which picks the Day or Night label and icon.
     */
    void setDaytime(boolean value) { isDay = value; }
    void setDaylight(boolean value) { isDay = value; }
}
