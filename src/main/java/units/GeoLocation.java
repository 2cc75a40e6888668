package units;

import android.location.Location;
import app.logging.CounterLogger;

/** This represents a geographical point on Earth as latitude and longitude. */
public class GeoLocation {
  private static final CounterLogger DIMENSION = new CounterLogger("GeoLocation", 100);
  /**
   * DIMENSION is declared first so that this static construction can increment it.
   */
  public static final GeoLocation ZERO = new GeoLocation(0, 0, 0);

  private final double latitude;
  private final double longitude;
  /**
   * This field is always 0 and is not shown by toString.
   */
  private final long reserved;

  private final double altitude;

  /**
   * Sole constructor for a \c GeoLocation
   *
   * @param latitude in degrees. 0 represents the equator, 45 is midway between the equator and the
   *     north pole, and -45 is midway between the equator and the south pole.
   * @param longitude in degrees.
   * @param altitude is the elevation from sea level.
   */
  public GeoLocation(double latitude, double longitude, double altitude) {
    DIMENSION.increment();

    this.latitude = latitude;
    this.longitude = longitude;
    this.altitude = altitude;
    this.reserved = 0L;
  }

  /**
   * Returns a \c GeoLocation based on a location record returned by Android Location Services
   *
   * @param location which is the location record returned by Android Location Services
   * @return the corresponding geo location.
   */
  public static GeoLocation fromLocation(Location location) {
    // A null location throws NullPointerException on the first getter call.
    return new GeoLocation(
        location.getLatitude(),
        location.getLongitude(),
        location.getAltitude());
  }

  /** using google maps, enter lat,long to find location */
  @Override
  public String toString() {
    // Raw double values are concatenated without rounding, so every digit is kept.
    return "GeoLocation [lat=" + latitude + ", lon=" + longitude + ", elevM=" + altitude + "]";
  }
}
