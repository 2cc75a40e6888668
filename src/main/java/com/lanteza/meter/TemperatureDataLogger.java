/*
 * Logs temperature samples into temperatureData for one run at a time, keeping all its state in
 * static fields. start() subscribes to weather and time-change notifications and stop() undoes
 * that. begin() picks the run, continues its sequence numbers, starts a repeating timer and takes
 * a first sample; each timer tick takes another, and end() takes a last one and cancels the timer.
 * A sample comes from RunModel on a server tracker and otherwise from the device reading, and a
 * weather observation is stored only while the device gives none.
 */
package com.lanteza.meter;

final class TemperatureDataLogger {
    private static int runID;
    private static TimePoint weatherObservationDate;
    private static boolean running;
    private static boolean usingAppleWeather;
    private static int currentSequenceID;
    private static RepeatingTimer logTimer;
    private static ValueSink weatherDataLoggerCallbacks;

    static void onTimerFired() {
        onTimerTick();
    }

    static void onTimeChanged() {
        restartTimer();
    }

    static void start() {
        AppLog.logMessage("TemperatureData init");
        // -1 until begin() sets a run.
        runID = -1;

        weatherDataLoggerCallbacks = new ValueSink() {
            @Override
            public void put(String key, Object value) {
                switch (key) {
                    default:
                        break;
                    case "WeatherObservationSuccessNotification":
                        TemperatureDataLogger.onWeatherObservation(value);
                        break;
                    case "UIApplicationSignificantTimeChangeNotification":
                        TemperatureDataLogger.onTimeChanged();
                        break;
                }
            }
        };

        NotificationCenter.subscribe("WeatherObservationSuccessNotification", weatherDataLoggerCallbacks);
        NotificationCenter.subscribe("UIApplicationSignificantTimeChangeNotification", weatherDataLoggerCallbacks);
    }

    static void stop() {
        // Cleared after unsubscribing, so a second stop() skips the unsubscribe.
        ValueSink listener = weatherDataLoggerCallbacks;
        if (listener != null) {
            NotificationCenter.unsubscribeAll(listener);
            weatherDataLoggerCallbacks = null;
        }
        weatherObservationDate = null;
        if (logTimer != null) {
            logTimer.cancel();
            logTimer = null;
        }
    }
    /**
     * Does nothing while RunModel.isRunActive() is true. timeOffset is in seconds from
     * weatherObservationDate; a sample taken 90 s after it stores 90.0.
     */
    private static void insertSample(double temperatureCelsius, TimePoint timestamp) {
        if (RunModel.isRunActive()) {
            return;
        }

        SqlStatement statement = SqlStatement.getCached("INSERT INTO temperatureData (runID, sequenceID, timeOffset, temperature) VALUES (?, ?, ?, ?)");

        statement.bindInt(runID);
        // Post-increment: with 3 rows already stored, this sample gets 3 and the next one gets 4.
        statement.bindInt(currentSequenceID++);
        // Needs begin() to have set weatherObservationDate; stop() clears it.
        statement.bindDouble(timestamp.secondsSince(weatherObservationDate));
        statement.bindDouble(temperatureCelsius);
        statement.step();
        statement.resetAndDeactivate();
    }

    private static void recordCurrentSample() {
        if (RunModel.isServerTracker()) {
            // A null reading means no row is written for this tick.
            Double t = RunModel.getTemperature();
            if (t != null) {
                insertSample(t, TimePoint.now());
            }
        } else {
            Double t = WahooDevice.getUnavailableDoubleB();
            if (t != null) {
                insertSample(t, TimePoint.now());
            }
        }
    }

    static void begin(int targetRunID, TimePoint timepoint, TimePoint date1) {
        if (RunModel.isRunActive()) {
            return;
        }

        runID = targetRunID;
        weatherObservationDate = date1;
        running = true;
        // Read once per begin(), so changing the gate later does not affect this run's weather
        // samples.
        usingAppleWeather = FeatureGate.isAvailable(Feature.Weather);

        SqlStatement statement = SqlStatement.getCached("SELECT COUNT(*) FROM temperatureData WHERE runID=?");

        statement.bindInt(targetRunID);
        statement.step();
        // Numbering continues after the rows already stored for the run; a run with none starts at
        // 0.
        currentSequenceID = statement.getInt();
        statement.resetAndDeactivate();

        startTimer();
        recordCurrentSample();
    }

    private static void startTimer() {
        // Cancels any earlier timer so that only one keeps firing.
        if (logTimer != null) {
            logTimer.cancel();
            logTimer = null;
        }

        logTimer = new RepeatingTimer(60.0, new RepeatingTimer.TimerListener() {
            @Override
            void onFire(RepeatingTimer timer) {
                TemperatureDataLogger.onTimerFired();
            }
        });
    }

    static void end(TimePoint time) {
        // The last sample is taken before the timer stops and running turns false, which also ends
        // weather samples.
        recordCurrentSample();
        cancelTimer();
        running = false;
    }

    private static void cancelTimer() {
        if (logTimer != null) {
            logTimer.cancel();
            logTimer = null;
        }
    }

    private static void onTimerTick() {
        recordCurrentSample();
    }

    private static void restartTimer() {
        // Restarts only while a timer exists, so a time change outside begin() and end() starts
        // nothing.
        if (logTimer != null) {
            cancelTimer();
            startTimer();
        }
    }

    private static void onWeatherObservation(Object info) {
        // Stores a weather sample only if the feature gate was on at begin(), logging is running,
        // the device reading is null and this is not a server tracker. The cast throws if the
        // payload is not a Weather.
        if (usingAppleWeather && running && WahooDevice.getUnavailableDoubleB() == null && !RunModel.isServerTracker()) {
            WeatherData data = (WeatherData) info;
            if (data != null) {
                // The weather temperature goes through convertTemperature() before it is stored.
                insertSample(AppUtils.convertTemperature(data.getTemperature()), TimePoint.now());
            }
        }

    }
}
