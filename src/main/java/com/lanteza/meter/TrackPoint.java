/*
 * Holds one recorded position with optional altitude, accuracy, speed, bearing and two TimePoint
 * values. A point can be built from raw numbers, an Android Location, a bare coordinate or another
 * point. A negative accuracy, bearingValid, altitudeMin, speed or bearing, or an altitude that
 * AppUtils.isValidAltitude rejects, marks that value as absent, and midpoint and
 * getCorrectedAltitude depend on these markers. Distance methods use Location.distanceBetween, and
 * static helpers shift positions inside a fixed bounding box using transformLat and transformLon.
 */
package com.lanteza.meter;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

final class TrackPoint
{
    private double latitude = 0;
    private double longitude = 0;
    /**
     * Starts at -11000.0, as does altitudeMax. midpoint judges both through
     * AppUtils.isValidAltitude rather than by their sign.
     */
    private double altitude = -11000.0;
    private double accuracy = -1.0;
    /**
     * The Location constructor sets this to 1.0 whenever it takes an altitude.
     * getCorrectedAltitude returns null unless the value is above zero.
     */
    private double bearingValid = -1.0;
    private TimePoint time = null;
    /**
     * A TimePoint, read and written through getTimeValue and setTimeValue. distanceFromPrevious
     * measures the seconds between two of these.
     */
    private TimePoint distanceFromStart = null;
    private double speed = -1.0;
    private double bearing = 0.0;
    private boolean hasAltitude = false;
    private double altitudeMax = -11000.0;
    private double altitudeMin = -1.0;
    // "correction" is POSITIVE when "correctedAltitude" is ABOVE "altitude".
    private boolean hasCorrection = false;
    private Double correction = null;

    TrackPoint(double latitude, double longitude, double altitude, double accuracy, double bearingValid,
               TimePoint time, double speed, double bearing)
    {
        this();

        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
        this.bearingValid = bearingValid;
        this.time = time;
        // The same TimePoint object is stored as both the time stamp and the time value, so the
        // two start equal.
        this.distanceFromStart = time;
        this.speed = speed;
        this.bearing = bearing;
    }

    TrackPoint(final Location location, TimePoint distanceFromStart, final Double correction)
    {
        this();

        latitude = location.getLatitude();
        longitude = location.getLongitude();
        accuracy = location.getAccuracy();

        // An override altitude that passes AppUtils.isValidAltitude wins over the fix's altitude,
        // and the fix's own reading is then kept in altitudeMax. This is the only path that sets
        // hasAltitude.
        Double headAlt = AppUtils.getOverrideAltitude();

        if(headAlt != null && AppUtils.isValidAltitude(headAlt))
        {
            altitude = headAlt;
            altitudeMax = location.getAltitude();
            bearingValid = 1.0;
            altitudeMin = 1.0;
            hasAltitude = true;
            hasCorrection = true;
            this.correction = correction;
        }

        // Reached only when no override was taken. Here altitudeMax mirrors altitude, and isValid
        // still reports false.
        if(!hasAltitude && location.hasAltitude())
        {
            altitude = location.getAltitude();
            altitudeMax = altitude;
            bearingValid = 1.0;
            altitudeMin = 1.0;
            hasCorrection = true;
            this.correction = correction;
        }

        long logTimeMs = location.getTime();

        // Location time is in milliseconds and TimePoint takes seconds, so 1500 ms becomes 1.5.
        this.time = new TimePoint(logTimeMs / 1000.0);
        this.distanceFromStart = distanceFromStart;

        speed = location.getSpeed();
        // A fix without a course keeps a negative bearing, which readers take as none.
        bearing = location.hasBearing() ? location.getBearing() : -1.0;
    }

    TrackPoint(double latitude, double longitude)
    {
        this();

        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Copies through the getters, so bearingValid comes from getAccuracyValue, distanceFromStart
     * from getTimeValue and hasAltitude from isValid. The TimePoint and Double references are
     * shared, not duplicated.
     */
    TrackPoint(final TrackPoint coord1)
    {
        this();

        latitude = coord1.getLatitude();
        longitude = coord1.getLongitude();
        altitude = coord1.getAltitude();
        accuracy = coord1.getAccuracy();
        bearingValid = coord1.getAccuracyValue();
        time = coord1.getTimeStamp();
        distanceFromStart = coord1.getTimeValue();
        speed = coord1.getSpeed();
        bearing = coord1.getBearing();
        hasAltitude = coord1.isValid();
        altitudeMax = coord1.getAltitudeMax();
        altitudeMin = coord1.getAltitudeMin();
        hasCorrection = coord1.hasCorrection;
        correction = coord1.correction;
    }

    private TrackPoint()
    {

    }

    // Shifts a WGS-84 position to the GCJ-02 datum; positions outside the China bounding box
    // are returned unchanged.
    static LatLng wgs84ToGcj02(final double latitude, final double longitude)
    {
        LatLng coordOut;

        if(TrackPoint.isOutside(latitude, longitude))
            coordOut = new LatLng(latitude, longitude);

        else
        {
            // transformLat and transformLon take the position as offsets from longitude 105 and
            // latitude 35. The latitude-dependent factors below scale their results into shifts in
            // degrees.
            double dLatitude = transformLat(longitude - 105.0, latitude - 35.0);
            double dLongitude = transformLon(longitude - 105.0, latitude - 35.0);
            double radLatitude = latitude / 180.0 * Math.PI;
            double magic = Math.sin(radLatitude);
            magic = 1 - 0.006693421622965943 * magic * magic;
            double sqrtMagic = Math.sqrt(magic);
            dLatitude = dLatitude * 180.0 / (6335552.717000426 / (magic * sqrtMagic) * Math.PI);
            dLongitude = (dLongitude * 180.0) / (6378245.0 / sqrtMagic * Math.cos(radLatitude) * Math.PI);
            coordOut = new LatLng(latitude + dLatitude, longitude + dLongitude);
        }
        return coordOut;
    }

    static boolean isOutOfChina(double latitude, double longitude)
    {
        return !isOutside(latitude, longitude);
    }

    static boolean isOutside(double latitude, double longitude)
    {
        // True outside a fixed latitude and longitude box. A point at longitude 0.0 is outside
        // whatever its latitude, so wgs84ToGcj02 returns it unchanged.
        return longitude < 72.004 || longitude > 137.8347 || latitude < 0.8293 || latitude > 55.8271;
    }

    double distanceTo(double lat, double lng)
    {
        float[] dist = new float[1];
        // Location.distanceBetween writes the distance in meters into results[0] as a float, so
        // the returned double carries only float precision.
        android.location.Location.distanceBetween(lat, lng, latitude, longitude, dist);
        return dist[0];
    }

    double distanceToPoint(final TrackPoint coord2)
    {
        float[] dist = new float[1];
        android.location.Location.distanceBetween(coord2.getLatitude(), coord2.getLongitude(), latitude, longitude, dist);
        return dist[0];
    }

    double distanceFromPrevious(final TrackPoint previousTrackPoint)
    {
        // The result is in seconds, taken through secondsSince on the two time values. A null time
        // value on this point gives 0.0; previousTrackPoint itself must be non-null.
        if(distanceFromStart == null)
        {
            return 0.0;

        }

        else
        {
            return distanceFromStart.secondsSince(previousTrackPoint.getTimeValue());

        }
    }

    Double getCorrectedAltitude()
    {
        // There are three outcomes. With bearingValid above zero and no correction flag, the
        // result is the raw altitude. With the flag set and a correction present, it is altitude
        // plus correction, so 100.0 with 2.5 gives 102.5. Otherwise it is null, including a
        // flagged point whose correction is still null.
        return (bearingValid > 0.0 && !hasCorrection) ? Double.valueOf(altitude) : ((bearingValid > 0.0 && correction != null) ? altitude + correction : null);
    }

    double getAccuracyValue()
    {
        return bearingValid;
    }

    double getBearing()
    {
        return bearing;
    }

    double getAltitude()
    {
        return altitude;
    }

    boolean isValid()
    {
        return hasAltitude;
    }

    double getAltitudeMax()
    {
        return altitudeMax;
    }

    double getAltitudeMin()
    {
        return altitudeMin;
    }

    double getAccuracy()
    {
        return accuracy;
    }

    double getLatitude()
    {
        return latitude;
    }

    double getLongitude()
    {
        return longitude;
    }

    TimePoint getTimeStamp()
    {
        return time;
    }

    // Averages two points field by field; a value missing on one side is taken from the other.
    TrackPoint midpoint(final TrackPoint coord2)
    {
        // For accuracy, bearingValid, altitudeMin, speed and bearing, a value counts only when it
        // is not negative. Accuracies 4.0 and 6.0 give 5.0, 4.0 and -1.0 give 4.0, and two
        // negatives leave the defaults. Bearings are averaged arithmetically, so 90 and 110 give
        // 100.
        double latMid = (coord2.latitude + latitude) / 2.0;
        double longMid = (coord2.longitude + longitude) / 2.0;
        TrackPoint avg = new TrackPoint(latMid, longMid);

        if(coord2.accuracy >= 0.0 && accuracy >= 0.0)
            avg.accuracy = (coord2.accuracy + accuracy) / 2.0;

        else if(coord2.accuracy >= 0.0)
            avg.accuracy = coord2.accuracy;

        else if(accuracy >= 0.0)
            avg.accuracy = accuracy;

        if(AppUtils.isValidAltitude(coord2.altitude) && AppUtils.isValidAltitude(altitude))
            avg.altitude = (coord2.altitude + altitude) / 2.0;

        else if(AppUtils.isValidAltitude(coord2.altitude))
            avg.altitude = coord2.altitude;

        else if(AppUtils.isValidAltitude(altitude))
            avg.altitude = altitude;

        if(AppUtils.isValidAltitude(coord2.altitudeMax) && AppUtils.isValidAltitude(altitudeMax))
            avg.altitudeMax = (coord2.altitudeMax + altitudeMax) / 2.0;

        else if(AppUtils.isValidAltitude(coord2.altitudeMax))
            avg.altitudeMax = coord2.altitudeMax;

        else if(AppUtils.isValidAltitude(altitudeMax))
            avg.altitudeMax = altitudeMax;

        if(coord2.bearingValid >= 0.0 && bearingValid >= 0.0)
            avg.bearingValid = (coord2.bearingValid + bearingValid) / 2.0;

        else if(coord2.bearingValid >= 0.0)
            avg.bearingValid = coord2.bearingValid;

        else if(bearingValid >= 0.0)
            avg.bearingValid = bearingValid;

        if(coord2.altitudeMin >= 0.0 && altitudeMin >= 0.0)
            avg.altitudeMin = (coord2.altitudeMin + altitudeMin) / 2.0;

        else if(coord2.altitudeMin >= 0.0)
            avg.altitudeMin = coord2.altitudeMin;

        else if(altitudeMin >= 0.0)
            avg.altitudeMin = altitudeMin;

        // hasAltitude survives only if both points have it. hasCorrection and correction are not
        // carried over, so the midpoint keeps false and null.
        avg.hasAltitude = coord2.hasAltitude && hasAltitude;

        // Times are averaged as epoch seconds, so 10.0 and 20.0 give 15.0.
        if(coord2.time != null && time != null)
            avg.time = TimePoint.ofSeconds((coord2.time.epochSeconds() + time.epochSeconds()) / 2.0);
        else if(coord2.time != null)
            avg.time = coord2.time;

        else if(time != null)
            avg.time = time;


        if(coord2.distanceFromStart != null && distanceFromStart != null)
            avg.distanceFromStart = TimePoint.ofSeconds((coord2.distanceFromStart.epochSeconds() + distanceFromStart.epochSeconds()) / 2.0);

        else if(coord2.distanceFromStart != null)
            avg.distanceFromStart = coord2.distanceFromStart;

        else if(distanceFromStart != null)
            avg.distanceFromStart = distanceFromStart;

        if(coord2.speed >= 0.0 && speed >= 0.0)
            avg.speed = (coord2.speed + speed) / 2.0;

        else if(coord2.speed >= 0.0)
            avg.speed = coord2.speed;

        else if(speed >= 0.0)
            avg.speed = speed;

        if(coord2.bearing >= 0.0 && bearing >= 0.0)
            avg.bearing = (coord2.bearing + bearing) / 2.0;

        else if(coord2.bearing >= 0.0)
            avg.bearing = coord2.bearing;

        else if(bearing >= 0.0)
            avg.bearing = bearing;

        return avg;
    }

    boolean hasCorrectionFlag()
    {
        return hasCorrection;
    }

    Double getCorrection()
    {
        return correction;
    }

    void setCorrectionFlag(boolean flag)
    {
        // The flag and the correction are set separately. Setting the flag without a correction
        // makes getCorrectedAltitude return null.
        hasCorrection = flag;
    }

    void setCorrection(Double correction)
    {
        this.correction = correction;
    }

    TimePoint getTimeValue()
    {
        return distanceFromStart;
    }

    void setTimeStamp(TimePoint time)
    {
        this.time = time;
    }

    void setSpeed(double speed)
    {
        this.speed = speed;
    }

    void setTimeValue(TimePoint distanceFromStart)
    {
        this.distanceFromStart = distanceFromStart;
    }

    double getSpeed()
    {
        return speed;
    }

    static double transformLat(final double longitude, final double latitude)
    {
        // Expects longitude and latitude already offset as wgs84ToGcj02 passes them. The result is
        // a quadratic term plus sine terms in those offsets, summed into one value.
        double coordOut = -100.0 + 2.0 * longitude + 3.0 * latitude + 0.2 * latitude * latitude + 0.1 * longitude * latitude + 0.2 * Math.sqrt(Math.abs(longitude));
        coordOut += (20.0 * Math.sin(6.0 * longitude * Math.PI) + 20.0 * Math.sin(2.0 * longitude * Math.PI)) * 2.0 / 3.0;
        coordOut += (20.0 * Math.sin(latitude * Math.PI) + 40.0 * Math.sin(latitude / 3.0 * Math.PI)) * 2.0 / 3.0;
        coordOut += (160.0 * Math.sin(latitude / 12.0 * Math.PI) + 320 * Math.sin(latitude * Math.PI / 30.0)) * 2.0 / 3.0;
        return coordOut;
    }

    static double transformLon(final double longitude, final double latitude)
    {
        // Has the same shape as transformLat with different coefficients, and its last two sine
        // groups depend on longitude alone.
        double coordOut = 300.0 + longitude + 2.0 * latitude + 0.1 * longitude * longitude + 0.1 * longitude * latitude + 0.1 * Math.sqrt(Math.abs(longitude));
        coordOut += (20.0 * Math.sin(6.0 * longitude * Math.PI) + 20.0 * Math.sin(2.0 * longitude * Math.PI)) * 2.0 / 3.0;
        coordOut += (20.0 * Math.sin(longitude * Math.PI) + 40.0 * Math.sin(longitude / 3.0 * Math.PI)) * 2.0 / 3.0;
        coordOut += (150.0 * Math.sin(longitude / 12.0 * Math.PI) + 300.0 * Math.sin(longitude / 30.0 * Math.PI)) * 2.0 / 3.0;
        return coordOut;
    }
}
