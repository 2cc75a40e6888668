/*
 * Turns Android GPS location updates into speed, distance and position fixes and pushes them to
 * registered fix listeners. The outer device owns the LocationManager subscription. stop()
 * registers the inner sampler as helper and calls connect(), which subscribes the sampler to GPS
 * location and status callbacks, or retries every 2 seconds until it can. start() unsubscribes and
 * marks the device DISCONNECTED. The sampler keeps all per-track data in one TrackState object and
 * locks on it, so the status callback, the location callback and connection-state reads and writes
 * run one at a time. Each fix must pass satellite and accuracy gates, a speed-source choice and a
 * motion detector before it is published.
 */
package app.sensors;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.ralrevio.common.android.PermissionUtils;
import com.ralrevio.connector.packets.Packet;

import devices.DeviceBase;

import sensor.ant.GpsConnectionParams;

import units.Angle;
import units.Distance;
import units.TimeInstant;
import units.TimePeriod;

import app.logging.CsvWriter;
import app.logging.Logger;
import average.ExponentialMovingAverage;
import average.MovingAverage;
import app.threading.NamedHandler;
import app.connection.ConnectionState;
import app.feature.GpsFixListener;
import app.feature.TimedGpsFix;
import app.feature.TimedRecord;
import app.feature.Telemetry;
import app.sensor2.CharacteristicHelper;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

public class GpsDevice extends DeviceBase implements CharacteristicHelper.HostDevice {
    private static final String TAG = "GPSDevice";
    /**
     * Used only to print latitude and longitude with six decimals in the verbose trace line of
     * onLocationChanged.
     */
    private static final DecimalFormat coordFormat = new DecimalFormat("0.000000");
    /**
     * Static, so one location CSV path is shared by every GpsDevice instance. checkCsvs reads it
     * on each fix, opening a location log when it turns non-null and closing the log when it
     * returns to null.
     */
    private static final AtomicReference<String> speedCsvPath = new AtomicReference<>();
    /**
     * Same scheme as the location path, but for the per-satellite CSV written from the cached
     * GpsStatus on each fix.
     */
    private static final AtomicReference<String> satCsvPath = new AtomicReference<>();


    private final LocationManager locationManager;
    protected final GpsSampler sampler;

    /**
     * The sampler reads the motion-detector thresholds from info once, here. Minimum time,
     * distance, satellites and accuracy are read from getInfo() again on each connect or fix.
     */
    public GpsDevice(Context context, GpsConnectionParams info, DeviceListener listener) {
        super(context, info, listener);

        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.sampler = new GpsSampler(this, info);
    }

    private GpsConnectionParams getConfig() {
        return (GpsConnectionParams) getInfo();
    }

    @SuppressLint("MissingPermission")
    public void connect() {
        // The state lives in the sampler's TrackState, not in DeviceBase, so this reads the value
        // the sampler and its provider callbacks maintain.
        ConnectionState currentGPSState = getState();

        // Proceeds unless the state is DISCONNECTED or DISCONNECTING. The initial state is
        // CONNECTING, so the first call goes through. Because start() sets DISCONNECTED, this
        // check is also what ends the 2-second retry loop below.
        if (!currentGPSState.isDisconnected() && !currentGPSState.isDisconnecting()) {
            final boolean gpsEnabled = this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            final boolean permissionGranted = PermissionUtils.hasPermission(getContext2(), Manifest.permission.ACCESS_FINE_LOCATION);
            boolean connected = false;

            if (gpsEnabled && permissionGranted) {
                try {
                    Logger.debug(TAG, "connect gpsEnabled true permissionGranted true");

                    final GpsConnectionParams config = (GpsConnectionParams) getInfo();
                    final long minTimeMs = config.getMinTimeMs();
                    final float minDistanceMeter = config.getMinDistanceMeters();

                    Logger.verbose(TAG, "connect requestLocationUpdates GPS_PROVIDER minTimeMs=" + minTimeMs, "minDistanceMeter=" + minDistanceMeter);
                    // The sampler is registered as both location listener and GPS status listener,
                    // so onGpsStatusChanged keeps the satellite snapshot fresh for
                    // onLocationChanged.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMs, minDistanceMeter, sampler);
                    locationManager.addGpsStatusListener(sampler);

                    // The Gps capability is announced before the state becomes CONNECTED, so a
                    // listener reacting to CONNECTED already knows the data type.
                    sampler.publishGpsSource();
                    sampler.setState(ConnectionState.CONNECTED);
                    connected = true;
                } catch (Exception ex) {
                    Logger.error(TAG, "connect Exception", ex);
                    ex.printStackTrace();
                }
            } else {
                Logger.debug(TAG, "connect gpsEnabled", gpsEnabled, "permissionGranted", permissionGranted);
            }

            // One path covers GPS switched off, missing permission and a thrown registration. A
            // new main-looper handler re-runs connect() after 2000 ms, and the state is set to
            // CONNECTING. The retries repeat until a call connects or the state becomes
            // DISCONNECTED or DISCONNECTING.
            if (!connected) {
                Logger.debug(TAG, ">> HANDLER delayed connect");
                NamedHandler.createOnMainLooper("GPSHelper").postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug(TAG, "<< HANDLER delayed connect");
                        connect();
                    }
                }, 2000);
                sampler.setState(ConnectionState.CONNECTING);
            }
        } else {
            Logger.error(TAG, "connect cannot connect while", currentGPSState);
        }
    }

    @Override
    public boolean isConnected() {
        return getState().isConnected();
    }

    @Override
    public void notifyCapability(Telemetry.DataType type) {
        getListener().onResult(this, type);
    }


    /**
     * When connected, drops the location subscription and re-subscribes 100 ms later with the
     * current min time and distance. When not connected, it only logs.
     */
    @Override
    public void logMessage(String message) {
        if (isConnected()) {
            Logger.verbose(TAG, "interrupt disconnecting", message);
            // Only location updates are removed. The GPS status listener added in connect() stays
            // registered throughout.
            this.locationManager.removeUpdates(this.sampler);

            new NamedHandler(TAG).postDelayed(new Runnable() {
                @SuppressLint("MissingPermission")
                @Override
                public void run() {
                    // Checked again after the delay, so a start() that arrives within the 100 ms
                    // leaves the device unsubscribed.
                    if (isConnected()) {
                        Logger.debug(TAG, "interrupt reconnecting");
                        final GpsConnectionParams config = (GpsConnectionParams) getInfo();
                        final long minTimeMs = config.getMinTimeMs();
                        final float minDistanceMeter = config.getMinDistanceMeters();
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMs, minDistanceMeter, sampler);
                    } else {
                        Logger.warnMessage(TAG, "interrupt not connected");
                    }
                }
            }, 100);
        } else {
            Logger.warnText(TAG, "interrupt not connected", message);
        }
    }


    /**
     * Unsubscribes the sampler from location updates and sets DISCONNECTED. This also makes any
     * pending connect retry log an error and stop.
     */
    @Override
    public void start() {
        Logger.debug(TAG, "disconnect");
        final boolean permissionGranted = PermissionUtils.hasPermission(getContext2(), Manifest.permission.ACCESS_FINE_LOCATION);
        // Without the permission the removal is skipped, but the state still moves to
        // DISCONNECTED.
        if (permissionGranted) {
            this.locationManager.removeUpdates(this.sampler);
        } else {
            Logger.info(TAG, "disconnect missing permission");
        }

        this.sampler.setState(ConnectionState.DISCONNECTED);
    }

    @Override
    public ConnectionState getState() {
        return this.sampler.getGpsState();
    }

    /**
     * Registers the sampler with the base device, then starts the connect/retry cycle.
     */
    @Override
    public void stop() {
        Logger.debug(TAG, "init");
        this.registerHelper(this.sampler);
        connect();
    }

    @Override
    protected String getName() {
        return TAG;
    }

    @Override
    protected CharacteristicHelper.HostDevice getFallbackHelper() {
        return this;
    }

    /**
     * Receives the LocationManager callbacks and turns them into published fixes and
     * connection-state changes. It reaches the enclosing device's locationManager and getConfig()
     * for the current parameters.
     */
    public class GpsSampler extends CharacteristicHelper implements GpsStatus.Listener, LocationListener {
        /**
         * A copy-on-write set, so notifyData and notifyAccuracyLost iterate over a snapshot while
         * listeners are added or removed on other threads. Adding the same listener twice has no
         * effect.
         */
        private final Set<GpsFixListener> listeners = new CopyOnWriteArraySet<>();
        /**
         * Holds all mutable track data and doubles as the lock for every method of this class that
         * reads or writes it.
         */
        final TrackState state = new TrackState();

        @Override
        protected void clearListeners() {
            listeners.clear();
        }

        @Override
        public void processPacket(Packet packet) {
        }

        GpsSampler(HostDevice device, GpsConnectionParams config) {
            super(device);

            // Builds the motion detector from the thresholds in config. They are not re-read
            // later.
            state.init(config);
        }

        class TrackState {
            /**
             * Created in init from the config thresholds. It judges whether each accepted fix
             * counts as moving.
             */
            MotionDetector detector;

            /**
             * Smooths the location-derived speed. getBestSpeed returns its average when it prefers
             * location speed over the GPS-reported speed.
             */
            final ExponentialMovingAverage speedFilter = new ExponentialMovingAverage(0.75);
            /**
             * Two windows fed with the same millisecond timestamps: one holds location-derived
             * speed, the other GPS-reported speed. getBestSpeed compares their averages and resets
             * both together.
             */
            final MovingAverage locationSpeedWindow = new MovingAverage(20000);
            final MovingAverage gpsSpeedWindow = new MovingAverage(20000);

            /**
             * The previous fix that passed the satellite and accuracy gates. Deltas of distance,
             * time and bearing are measured from it. It is replaced even when the new fix is
             * rejected as a jump, duplicate or out of order.
             */
            Location lastLocation;
            TimedGpsFix lastSample;
            /**
             * Cached by onGpsStatusChanged and reused as the buffer for the next refresh. It stays
             * null until the first status event.
             */
            GpsStatus gpsStatus;
            /**
             * Running totals over all published fixes. Time grows for each one. Distance grows
             * only when the detector reports moving.
             */
            double totalTime;
            double totalDistance;

            CsvWriter locationCsv;
            CsvWriter satelliteCsv;

            /**
             * True once a fix has been published. A failed gate clears it and fires onClosed, so a
             * run of bad fixes sends only one notification.
             */
            boolean dataActive = false;
            ConnectionState gpsState = ConnectionState.CONNECTING;
            /**
             * Remembers the last speed source chosen, so getBestSpeed can keep it during the first
             * 15 s after a window reset.
             */
            boolean useGpsSpeed = true;

            TrackState() {
            }

            public void init(GpsConnectionParams config) {
                this.detector = new MotionDetector(
                        config.getHorAccGood(),
                        config.getMotionSpeedGood(),
                        config.getMotionSpeedBad());
            }
        }

        ConnectionState getGpsState() {
            synchronized (state) {
                return state.gpsState;
            }
        }

        /**
         * Compares and stores under the lock, but notifies outside it. A repeated value sends no
         * notification, and listeners run without the lock held.
         */
        void setState(ConnectionState gpsState) {
            Logger.verbose(TAG, "setState", gpsState);

            boolean statusChanged;

            synchronized (state) {
                statusChanged = state.gpsState != gpsState;
                state.gpsState = gpsState;
            }

            if (statusChanged) {
                notifyStateChanged(gpsState);
            }
        }

        /**
         * Chooses between the GPS-reported speed and location-derived speed, returning the value
         * used for the fix. Both samples are recorded first, so the windows and filter see every
         * accepted fix.
         */
        private double getBestSpeed(final double gpsSpeed, final double locationSpeed, double accuracy, long timeMs) {
            synchronized (state) {
                state.speedFilter.update(locationSpeed);
                state.locationSpeedWindow.add(timeMs, locationSpeed);
                state.gpsSpeedWindow.add(timeMs, gpsSpeed);

                // Near standstill (below 0.1 m/s) or with accuracy worse than 4 m, the comparison
                // windows are cleared and the raw GPS speed is returned. The averaging then starts
                // over once conditions improve.
                if (gpsSpeed < 0.1 || accuracy > 4) {
                    Logger.trace(TAG, "getBestSpeed Speed close to zero, use gps speed");
                    state.locationSpeedWindow.reset();
                    state.gpsSpeedWindow.reset();
                    return gpsSpeed;
                }

                // Until the GPS window spans 15000 ms of timestamps, there is too little data to
                // compare, so the previously chosen source is reused.
                if (state.gpsSpeedWindow.getTimeSpan() < 15000) {
                    Logger.trace(TAG, "getBestSpeed Short time since last reset, use last speed source");
                    return state.useGpsSpeed ? gpsSpeed : state.speedFilter.getAverage();
                }

                final double avgGpsSpeed = state.gpsSpeedWindow.getAverage(1.0);
                final double avgLocSpeed = state.locationSpeedWindow.getAverage(1.0);
                // Percentage by which GPS speed differs from location speed. Example: averages of
                // 9.0 and 10.0 give (9.0-10.0)/10.0*100 = -10, so location speed is chosen. 9.8
                // against 10.0 gives -2, so GPS speed is chosen. Only GPS reading more than 5% low
                // switches the source; GPS reading high always keeps GPS.
                final double error = (avgGpsSpeed - avgLocSpeed) / avgLocSpeed * 100;

                if (error < -5.0) {
                    Logger.traceText(TAG, "getBestSpeed", "speed error:" + error, "larger then 5%, use speed from locations");
                    state.useGpsSpeed = false;
                    return state.speedFilter.getAverage();
                } else {
                    Logger.traceText(TAG, "getBestSpeed", "speed error:" + error, "below 5%, use speed from gps sample");
                    state.useGpsSpeed = true;
                    return gpsSpeed;
                }
            }
        }

        /**
         * Makes the open CSV writers match the static paths. It opens a writer when a path is set
         * and none is open, and closes it when the path is cleared. It runs at the start of each
         * location update under the state lock.
         */
        void checkCsvs() {
            synchronized (state) {
                final String speedCsvFile = speedCsvPath.get();
                if ((state.locationCsv != null) && (speedCsvFile == null)) {
                    Logger.traceArgs(TAG, "checkCsvs closing", state.locationCsv);
                    state.locationCsv.close();
                    state.locationCsv = null;
                } else if ((state.locationCsv == null) && (speedCsvFile != null)) {
                    Logger.traceArgs(TAG, "checkCsvs opening", speedCsvPath);
                    // The column names must match the keys passed to setValue in
                    // onLocationChanged.
                    CsvWriter.CsvWriterBuilder builder = new CsvWriter.CsvWriterBuilder(new File(speedCsvFile), true);
                    builder.addColumn("time");
                    builder.addColumn("lat");
                    builder.addColumn("lon");
                    builder.addColumn("alt");
                    builder.addColumn("acc");
                    builder.addColumn("bearing");
                    builder.addColumn("speed");
                    builder.addColumn("satellites");
                    // On failure the writer stays null, so the open is tried again on the next
                    // fix.
                    try {
                        state.locationCsv = builder.open();
                    } catch (Exception e) {
                        Logger.error(TAG, "checkCsvs IOException", e);
                        e.printStackTrace();
                    }
                }

                final String satelliteCsvFile = satCsvPath.get();
                if ((state.satelliteCsv != null) && (satelliteCsvFile == null)) {
                    Logger.traceArgs(TAG, "checkCsvs closing", state.satelliteCsv);
                    state.satelliteCsv.close();
                    state.satelliteCsv = null;
                } else if ((state.satelliteCsv == null) && (satelliteCsvFile != null)) {
                    Logger.traceArgs(TAG, "checkCsvs opening", satCsvPath);
                    // Columns must match the per-satellite setValue keys in onLocationChanged.
                    CsvWriter.CsvWriterBuilder builder = new CsvWriter.CsvWriterBuilder(new File(satelliteCsvFile), true);
                    builder.addColumn("time");
                    builder.addColumn("prn");
                    builder.addColumn("az");
                    builder.addColumn("el");
                    builder.addColumn("snr");
                    builder.addColumn("used");
                    try {
                        state.satelliteCsv = builder.open();
                    } catch (Exception e) {
                        Logger.error(TAG, "checkCsvs IOException", e);
                        e.printStackTrace();
                    }
                }
            }
        }

        void publishGpsSource() {
            registerCapability(Telemetry.DataType.Gps);
        }

        void notifyData(TimedGpsFix record) {
            Logger.traceArgs(TAG, "notifyGpsData", record);
            for (GpsFixListener listener : listeners) {
                listener.onTimedData(record);
            }
        }

        /**
         * Called only on a transition from publishing to rejecting fixes. It tells each listener
         * the fix stream has closed.
         */
        void notifyAccuracyLost() {
            Logger.trace(TAG, "notifyGpsAccuracyLost");
            for (GpsFixListener listener : listeners) {
                listener.onClosed();
            }
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onGpsStatusChanged(int event) {
            synchronized (state) {
                try {
                    state.gpsStatus = locationManager.getGpsStatus(state.gpsStatus);
                } catch (Exception ex) {
                    Logger.error(TAG, "onGpsStatusChanged Exception", ex);
                    ex.printStackTrace();
                }
            }
        }

        /**
         * Runs the whole pipeline for one fix under the state lock: CSV upkeep, satellite counting
         * and logging, the satellite and accuracy gates, delta distance and speed from the
         * previous gated fix, speed-source choice, motion detection, totals, and finally
         * publishing a GpsFix.
         */
        @Override
        public void onLocationChanged(Location location) {
            if (location == null) return;

            // Fix time in milliseconds. It is used only for the CSV rows and trace; the deltas use
            // elapsed-realtime nanoseconds.
            long timeMs = location.getTime();
            final GpsConnectionParams config = getConfig();

            synchronized (state) {
                checkCsvs();
                int numSatellites = 0;

                // Counts satellites flagged as used in the fix, writing one CSV row per visible
                // satellite when that log is open. The count is 0 until a status event has
                // arrived.
                if (state.gpsStatus != null) {
                    final Iterable<GpsSatellite> satellites = state.gpsStatus.getSatellites();

                    for (GpsSatellite gpsSatellite : satellites) {
                        boolean usedInFix = gpsSatellite.usedInFix();
                        if (usedInFix) numSatellites++;

                        if (state.satelliteCsv != null) {
                            state.satelliteCsv.setValue("time", timeMs);
                            state.satelliteCsv.setValue("prn", gpsSatellite.getPrn());
                            state.satelliteCsv.setValue("az", gpsSatellite.getAzimuth());
                            state.satelliteCsv.setValue("el", gpsSatellite.getElevation());
                            state.satelliteCsv.setValue("snr", gpsSatellite.getSnr());
                            state.satelliteCsv.setValue("used", usedInFix);
                            state.satelliteCsv.endRow();
                        }
                    }
                }

                // A satellites value in the location extras overrides the count from GpsStatus.
                // When the key is missing, the counted value is kept.
                if (location.getExtras() != null) {
                    numSatellites = location.getExtras().getInt("satellites", numSatellites);
                }

                final double latDeg = location.getLatitude();
                final double lonDeg = location.getLongitude();
                final double altMeters = location.getAltitude();
                final float accMeters = location.getAccuracy();
                final float bearingDeg = location.getBearing();
                final float gpsSpeedMps = location.getSpeed();

                if (state.locationCsv != null) {
                    state.locationCsv.setValue("time", timeMs);
                    state.locationCsv.setValue("lat", latDeg);
                    state.locationCsv.setValue("lon", lonDeg);
                    state.locationCsv.setValue("alt", altMeters);
                    state.locationCsv.setValue("acc", accMeters);
                    state.locationCsv.setValue("bearing", bearingDeg);
                    state.locationCsv.setValue("speed", gpsSpeedMps);
                    state.locationCsv.setValue("satellites", numSatellites);
                    state.locationCsv.endRow();
                }

                if (Logger.isVerboseEnabled()) {
                    Logger.trace(TAG,
                            "onLocationChanged time=" + timeMs
                                    + " latDeg= " + coordFormat.format(latDeg)
                                    + " lonDeg= " + coordFormat.format(lonDeg)
                                    + " altMeters=" + altMeters
                                    + " accMeters=" + accMeters
                                    + " bearingDeg=" + bearingDeg
                                    + " gpsSpeedMps=" + gpsSpeedMps
                                    + " numSats=" + numSatellites);
                }

                // Satellite gate: a negative minimum disables it. Accuracy gate: a minimum of zero
                // or less disables it. Fixes failing either are dropped without updating
                // lastLocation.
                if (config.getMinSatellites() < 0 || numSatellites >= config.getMinSatellites()) {
                    if (config.getMinAccuracyMeters() <= 0 || accMeters <= config.getMinAccuracyMeters()) {
                        if (state.lastLocation != null) {
                            // Elapsed-realtime nanoseconds are monotonic, so changes to the wall
                            // clock do not distort deltaSecs.
                            final long fromNanos = state.lastLocation.getElapsedRealtimeNanos();
                            final long toNanos = location.getElapsedRealtimeNanos();
                            final double deltaSecs = (toNanos - fromNanos) / 1e9;

                            if (deltaSecs > 0) {
                                final float distanceTo = state.lastLocation.distanceTo(location);
                                final double deltaMeters = distanceTo;
                                // Example: 10 m between fixes taken 2 s apart gives 5 m/s.
                                final double speed = deltaMeters / deltaSecs;

                                // Speeds of 55 m/s or more are treated as position jumps. No fix
                                // is published, but lastLocation still moves to this location.
                                if (speed < 55) {
                                    // Converts to milliseconds to match the 15000 ms span check in
                                    // getBestSpeed.
                                    final long endTimeMs = toNanos / 1000000;
                                    double usedSpeed = getBestSpeed(gpsSpeedMps, speed, accMeters, endTimeMs);
                                    final float bearing = state.lastLocation.bearingTo(location);
                                    // The detector gets the raw GPS-reported speed, not usedSpeed,
                                    // and the bearing from the previous fix to this one.
                                    final boolean isMoving = state.detector.addSample(gpsSpeedMps, bearing, accMeters);

                                    if (isMoving) {
                                        state.totalDistance += deltaMeters;
                                    } else {
                                        // not moving: report zero speed
                                        usedSpeed = 0;
                                    }

                                    state.totalTime += deltaSecs;

                                    if (Logger.isVerboseEnabled()) {
                                        String txtState = isMoving ? "MOVING" : "NOT_MOVING";
                                        String speedSrc = state.useGpsSpeed ? "GPS_SPD" : "LOC_SPD";
                                        Logger.trace(TAG, "onLocationChanged " + txtState
                                                + " " + speedSrc
                                                + " calcSpd=" + speed
                                                + " deltaSec=" + deltaSecs
                                                + " deltaDist=" + distanceTo);
                                    }

                                    // The published timestamp is the time of processing, not the
                                    // fix time, and is passed for both timestamp arguments of
                                    // GpsFix.
                                    final long dataTimestamp = TimeInstant.currentMillis();

                                    Distance loc_altitude = Distance.ofMeters(altMeters);
                                    Distance loc_accuracy = Distance.ofMeters(accMeters);
                                    Angle loc_bearing = Angle.fromRadians(bearingDeg);
                                    Distance loc_distance = Distance.ofMeters(state.totalDistance);
                                    TimePeriod loc_time = TimePeriod.fromSeconds(state.totalTime);

                                    state.lastSample = new GpsFix(
                                            dataTimestamp,
                                            dataTimestamp,
                                            usedSpeed,
                                            loc_distance,
                                            loc_time,
                                            latDeg,
                                            lonDeg,
                                            loc_altitude,
                                            loc_accuracy,
                                            loc_bearing,
                                            numSatellites);
                                    notifyData(state.lastSample);
                                    // Marks the stream active so a later failed gate triggers
                                    // notifyAccuracyLost.
                                    state.dataActive = true;
                                } else {
                                    Logger.warn(TAG, "onLocationChanged location jump", location, state.lastLocation);
                                }
                            } else if (deltaSecs < 0) {
                                Logger.warn(TAG, "onLocationChanged out-of-order samples", location, state.lastLocation);
                            } else {
                                Logger.warn(TAG, "onLocationChanged duplicate samples", location, state.lastLocation);
                            }
                        }

                        // Only reached after both gates pass. The first gated fix only sets this
                        // baseline and publishes nothing.
                        state.lastLocation = location;
                    } else {
                        Logger.warnArgs(TAG, "onLocationChanged insufficient accuracy act=", accMeters, "min=", config.getMinAccuracyMeters());
                        // Notifies only on the first rejected fix after data was flowing.
                        if (state.dataActive) {
                            state.dataActive = false;
                            notifyAccuracyLost();
                        }
                    }
                } else {
                    Logger.warnArgs(TAG, "onLocationChanged insufficient number of sats act=", numSatellites, "min=", config.getMinSatellites());
                    if (state.dataActive) {
                        state.dataActive = false;
                        notifyAccuracyLost();
                    }
                }
            }
        }

        /**
         * Losing the GPS provider moves the state back to CONNECTING. The location subscription
         * itself stays in place. Other providers are ignored.
         */
        @Override
        public void onProviderDisabled(String provider) {
            if (provider == null) return;

            if (!provider.equals(LocationManager.GPS_PROVIDER)) {
                return;
            }

            Logger.info(TAG, "onProviderDisabled");
            setState(ConnectionState.CONNECTING);
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (provider == null) return;

            if (!provider.equals(LocationManager.GPS_PROVIDER)) {
                return;
            }

            Logger.debug(TAG, "onProviderEnabled");
            // Re-enabling GPS marks the device CONNECTED without re-registering, since the
            // subscription from connect() was kept.
            setState(ConnectionState.CONNECTED);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (provider == null) return;

            Logger.verbose(TAG, "onStatusChanged", provider);

            if (!provider.equals(LocationManager.GPS_PROVIDER)) {
                return;
            }

            // Both kinds of unavailability map to CONNECTING, and AVAILABLE maps to CONNECTED. Any
            // other status value leaves the state unchanged.
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    Logger.debug(TAG, "onStatusChanged OUT_OF_SERVICE");
                    setState(ConnectionState.CONNECTING);
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    Logger.debug(TAG, "onStatusChanged TEMPORARILY_UNAVAILABLE");
                    setState(ConnectionState.CONNECTING);
                    break;
                case LocationProvider.AVAILABLE:
                    Logger.debug(TAG, "onStatusChanged AVAILABLE");
                    setState(ConnectionState.CONNECTED);
                    break;
            }
        }
    }

    /**
     * Immutable snapshot of one published fix, holding both per-fix values and the running
     * distance and time totals at that moment.
     */
    private static class GpsFix extends TimedRecord implements TimedGpsFix {

        private final double speed;
        private final Distance distance;
        private final TimePeriod time;
        private final double latitude;
        private final double longitude;
        private final Distance altitude;
        private final Distance accuracy;
        private final Angle bearing;
        private final long timestamp;
        private final int satellites;

        public GpsFix(long dataTimestamp,
                      long gpsDeviceTimestamp,
                      double speed,
                      Distance distance,
                      TimePeriod time,
                      double latitude,
                      double longitude,
                      Distance altitude,
                      Distance accuracy,
                      Angle bearing,
                      int numSatellites) {
            super(dataTimestamp);

            this.timestamp = gpsDeviceTimestamp;
            this.speed = speed;
            this.distance = distance;
            this.time = time;

            this.latitude = latitude;
            this.longitude = longitude;
            this.accuracy = accuracy;

            this.altitude = altitude;
            this.bearing = bearing;

            this.satellites = numSatellites;
        }

        /**
         * Time totals and the device timestamp are not included in this text.
         */
        @Override
        public String toString() {
            return "GpsData [" +
                    "spd=" + speed +
                    ", dst=" + distance +
                    ", lat=" + latitude +
                    ", lon=" + longitude +
                    ", alt=" + altitude +
                    ", acc=" + accuracy +
                    ", bear=" + bearing +
                    ", sats=" + satellites +
                    "]";
        }
    }
}
