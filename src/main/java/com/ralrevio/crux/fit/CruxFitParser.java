package com.ralrevio.crux.fit;

import android.annotation.SuppressLint;

import com.ralrevio.common.android.TimedAsyncTask;
import com.ralrevio.crux.CruxObject;

import units.Angle;
import units.TimePeriod;

import app.logging.Logger;
import app.logging.StringFormats;

/**
 * Parses a fit file and passes each mesg to the matching handler method.
 * 
 * @see CruxFitParserOptions
 */
public class CruxFitParser extends CruxObject {
    private static final String TAG = "CruxFitParser";

    /**
     * Kept so getPath can report the file this parser was built on; the native object also gets
     * the path at construction.
     */
    private final String mPath;

    /**
     * Non-null only while a parseAsync run is in flight; cleared in onComplete so a later
     * parseAsync can start.
     */
    private TimedAsyncTask<Void, Void, Boolean> mTask;

    /**
     * Create and CruxFitParser on the specified path using the specified options.
     * 
     * @param path
     * 
     * @param options
     *            See {@link CruxFitParserOptions}.
     */
    public CruxFitParser(String path, CruxFitParserOptions options) {
        Logger.trace(TAG, "CruxFitParser", path, options);
        this.mPath = path;
        // The native parser is created once per instance, bound to this path and option code, and
        // freed later through onDestroyCppObj.
        initCppObj(create_cpp_obj(path, options.getCode()));
    }

    //
    // Other
    //

    public String getPath() {
        return mPath;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    //
    // Parse
    //

    @SuppressLint("StaticFieldLeak")
    public void parseAsync(final CruxFitParserCallback callback) {
        // Only one async parse runs at a time; a second call while one is running is dropped, and
        // its callback is never invoked.
        if (mTask != null) {
            Logger.info(TAG, "parseAsync busy");
            return;
        }

        mTask = new TimedAsyncTask<Void, Void, Boolean>(TAG, "parseAsync") {
            @Override
            protected Boolean onBackground(Void[] voids) {
                return parseSync();
            }

            @Override
            protected void onComplete(Boolean ok, boolean cancelled) {
                // A null result, such as from a cancelled task, counts as a failure, so the
                // callback always gets a plain boolean.
                final boolean ok2test = ok == null ? false : ok;
                // Cleared before the callback runs so the callback may start another parseAsync
                // from inside onComplete.
                mTask = null;
                callback.onComplete(ok2test);
            }
        }.start();
    }

    /**
     * Blocks the calling thread until the native parser has walked the whole file; the handler
     * methods are called on this same thread.
     */
    public boolean parseSync() {
        final long start = TimePeriod.nowMillis();
        boolean ok = parse_all(mCppObj);
        Logger.infoOrError(TAG, ok, "parseSync", StringFormats.okOrFailed(ok), "took", TimePeriod.elapsedSince(start) + " ms");
        return ok;
    }

    /**
     * Called from the native parser once per decoded mesg. Each mesg is cloned first so the Java
     * wrapper owns its own native copy. For handled numbers that copy is released by the wrapper's
     * onDestroyCppObj. For unhandled numbers it is freed right here.
     */
    @Override
    @SuppressLint("SwitchIntDef")
    public int putCruxResponseLong(int fitMesgNum, String cppObjName, long cppObjPtr) {
        // Cloned before the switch so every branch, including the default, has a copy to wrap or
        // free.
        final long cloneMesg = clone_mesg(fitMesgNum, cppObjPtr);
        switch (fitMesgNum) {
            case 0: {
                final CruxFitFileIdMesg mesg = new CruxFitFileIdMesg(cloneMesg);
                onFileIdMesg(mesg);
                break;
            }
            case 12: {
                final CruxFitSportMesg mesg = new CruxFitSportMesg(cloneMesg);
                onSportMesg(mesg);
                break;
            }
            case 23: {
                final CruxFitDeviceInfoMesg mesg = new CruxFitDeviceInfoMesg(cloneMesg);
                onDeviceInfoMesg(mesg);
                break;
            }
            case 31: {
                final CruxFitCourseMesg mesg = new CruxFitCourseMesg(cloneMesg);
                onCourseMesg(mesg);
                break;
            }
            case 19: {
                final CruxFitLapMesg mesg = new CruxFitLapMesg(cloneMesg);
                onLapMesg(mesg);
                break;
            }
            case 20:
            // 65280 uses the same record layout but is marked inactive. Listeners still get its
            // location and record callbacks.
            case 65280: {
                // Only mesg number 20 is an active record
                final CruxFitRecordMesg mesg = new CruxFitRecordMesg(cloneMesg,
                        fitMesgNum == 20);
                // Location is reported before onRecordMesg, so an onLocation override always sees
                // a record's position first.
                notifyLocation(mesg);
                onRecordMesg(mesg);
                break;
            }
            case 18: {
                final CruxFitSessionMesg mesg = new CruxFitSessionMesg(cloneMesg);
                onSessionMesg(mesg);
                break;
            }
            case 26: {
                final CruxFitWorkoutMesg mesg = new CruxFitWorkoutMesg(cloneMesg);
                onWorkoutMesg(mesg);
                break;
            }
            case 101: {
                final CruxFitLengthMesg mesg = new CruxFitLengthMesg(cloneMesg);
                onLengthMesg(mesg);
                break;
            }
            case 34: {
                final CruxFitActivityMesg mesg = new CruxFitActivityMesg(cloneMesg);
                onActivityMesg(mesg);
                break;
            }
            case 32: {
                final CruxFitCoursePointMesg mesg = new CruxFitCoursePointMesg(cloneMesg);
                onCoursePointMesg(mesg);
                break;
            }
            case 21: {
                final CruxFitEventMesg mesg = new CruxFitEventMesg(cloneMesg);
                onEventMesg(mesg);
                // The generic event handler runs before the code-specific timer or gear handlers
                // for the same mesg.
                notifyEventMesgs(mesg.getEventCode(), mesg);
                break;
            }
            case 8: {
                final CruxFitHrZoneMesg mesg = new CruxFitHrZoneMesg(cloneMesg);
                onHrZoneMesg(mesg);
                break;
            }
            case 9: {
                final CruxFitPowerZoneMesg mesg = new CruxFitPowerZoneMesg(cloneMesg);
                onPowerZoneMesg(mesg);
                break;
            }
            case 80: {
                final CruxFitAntRxMesg mesg = new CruxFitAntRxMesg(cloneMesg);
                onAntRxMesg(mesg);
                break;
            }
            case 53: {
                final CruxFitSpeedZoneMesg mesg = new CruxFitSpeedZoneMesg(cloneMesg);
                onSpeedZoneMesg(mesg);
                break;
            }
            case 142: {
                final CruxFitSegmentLapMesg mesg = new CruxFitSegmentLapMesg(cloneMesg);
                onSegmentLapMesg(mesg);
                break;
            }

            // Known mesg numbers without a handler
            case 206:
            // These are recognised but dropped without logging. Their clone is freed here, as in
            // the default branch.
            case 207:
                crux_free(cloneMesg);
                break;

            case 65281: {
                final CruxFitWahooIdMesg mesg = new CruxFitWahooIdMesg(cloneMesg);
                onWahooIdMesg(mesg);
                break;
            }

            case 65282: {
                final CruxFitWahooSegmentLeaderboardEntryMesg mesg = new CruxFitWahooSegmentLeaderboardEntryMesg(
                        cloneMesg);
                onWahooSegmentLeaderboardEntryMesg(mesg);
                break;
            }

            default:
                Logger.error(TAG, "putCruxResponseLong unexpected fitMesgNum", fitMesgNum);
                // No wrapper takes the clone here, so it has to be freed at once or it would leak.
                crux_free(cloneMesg);
                break;
        }

        // The return value is always 0, whatever the mesg number.
        return 0;
    }

    /**
     * @param messageNum
     *            The fit message number.
     * @param cruxMessage
     *            The pointer to the crux message struct.
     * @return The copy of the message.
     */
    private static native long clone_mesg(long messageNum, long cruxMessage);

    private native long create_cpp_obj(String file_name, int parser_options);

    private native void destroy_cpp_obj(long fit_parser);

    /**
     * @return True indicates success false otherwise.
     */
    private native boolean parse_all(long fit_parser);

    //
    // Parser Handler Methods
    //

    /**
     * Callback when mesg number 0 (file_id) is parsed.
     */
    protected void onFileIdMesg(ICruxFitFileIdMesg mesg) {}

    /**
     * Callback when mesg number 12 (sport) is parsed.
     */
    protected void onSportMesg(ICruxFitSportMesg mesg) {}

    /**
     * Callback when mesg number 23 (device_info) is parsed.
     */
    protected void onDeviceInfoMesg(ICruxFitDeviceInfoMesg mesg) {}

    /**
     * Callback when mesg number 31 (course) is parsed.
     */
    protected void onCourseMesg(ICruxFitCourseMesg mesg) {}

    /**
     * Callback when mesg number 19 (lap) is parsed.
     */
    protected void onLapMesg(ICruxFitLapMesg mesg) {}

    /**
     * Callback when mesg number 18 (session) is parsed.
     */
    protected void onSessionMesg(ICruxFitSessionMesg mesg) {}

    /**
     * Callback when mesg number 26 (workout) is parsed.
     */
    protected void onWorkoutMesg(ICruxFitWorkoutMesg mesg) {}

    /**
     * Callback when mesg number 20 (record) or 65280 is parsed.
     * 
     * @see ICruxFitRecordMesg
     */
    protected void onRecordMesg(ICruxFitRecordMesg mesg) {}

    /**
     * Callback when mesg number 101 (length) is parsed.
     */
    protected void onLengthMesg(ICruxFitLengthMesg mesg) {}

    /**
     * Callback when mesg number 21 (event) is parsed.
     */
    protected void onEventMesg(ICruxFitEventMesg mesg) {}

    /**
     * Callback for each event mesg with event_code timer-start.
     */
    protected void onEventMesgTimerStart(ICruxFitEventMesg mesg) {}

    /**
     * Callback for each event mesg with event_code timer-stop.
     */
    protected void onEventMesgTimerStop(ICruxFitEventMesg mesg) {}

    /**
     * Callback for each event mesg with event_code timer-stop-all.
     */
    protected void onEventMesgTimerStopAll(ICruxFitEventMesg mesg) {}

    /**
     * Callback for each gear change event mesg: gearIndex is 0 for event 42 and 1 for event 43.
     */
    protected void onEventMesgGearChange(int gearIndex, ICruxFitEventMesg mesg) {}

    /**
     * Callback when mesg number 34 (activity) is parsed.
     */
    protected void onActivityMesg(ICruxFitActivityMesg mesg) {}

    /**
     * Callback when mesg number 32 (course_point) is parsed.
     */
    protected void onCoursePointMesg(ICruxFitCoursePointMesg mesg) {}

    /**
     * Callback when mesg number 80 (ant_rx) is parsed.
     */
    protected void onAntRxMesg(ICruxFitAntRxMesg mesg) {}

    /**
     * Callback when mesg number 65281 is parsed.
     */
    protected void onWahooIdMesg(ICruxFitWahooIdMesg mesg) {}

    /**
     * Callback when mesg number 65282 is parsed.
     */
    protected void onWahooSegmentLeaderboardEntryMesg(ICruxFitWahooSegmentLeaderboardEntryMesg mesg) {}

    /**
     * Callback when mesg number 53 (speed zone) is parsed.
     */
    protected void onSpeedZoneMesg(ICruxFitSpeedZoneMesg mesg) {}

    /**
     * Callback when mesg number 9 (power zone) is parsed.
     */
    protected void onPowerZoneMesg(ICruxFitPowerZoneMesg mesg) {}

    /**
     * Callback when mesg number 8 (hr zone) is parsed.
     */
    protected void onHrZoneMesg(ICruxFitHrZoneMesg mesg) {}

    /**
     * Callback when mesg number 142 (segment_lap) is parsed.
     */
    protected void onSegmentLapMesg(ICruxFitSegmentLapMesg mesg) {}

    /**
     * Callback when progressPercent is received.
     */
    protected void onProgressPercent(int progressPercent) {}

    /**
     * Callback when a {@link #onRecordMesg(ICruxFitRecordMesg)} with a valid position_lat and position_long.
     */
    protected void onLocation(long timeMs, double latRadians, double lonRadians) {}

    //
    // Parser Callback
    //

    /**
     * @see CruxFitParser#parseAsync(CruxFitParserCallback)
     */
    public interface CruxFitParserCallback {

        /**
         * Called the parsing is completed (or has failed).
         * 
         * @param ok
         *            true if parsing was a success.
         */
        void onComplete(boolean ok);
    }

    //
    // Implementation
    //

    @Override
    protected String TAG() {
        return TAG;
    }

    private void notifyEventMesgs(int eventCode, ICruxFitEventMesg mesg) {
        switch (eventCode) {
            // Only timer event types 0, 1 and 4 reach a dedicated handler; other timer types get
            // only onEventMesg.
            case 0: // timer
                switch (mesg.getEventTypeCode()) {
                    case 0: // start
                        onEventMesgTimerStart(mesg);
                        break;
                    case 4: // stop all
                        onEventMesgTimerStopAll(mesg);
                        break;
                    case 1: // stop
                        onEventMesgTimerStop(mesg);
                        break;
                }
                break;

            // Gear events 42 and 43 map to gearIndex 0 and 1 respectively.
            case 42:
                onEventMesgGearChange(0, mesg);
                break;
            case 43:
                onEventMesgGearChange(1, mesg);
                break;
        }
    }

    /**
     * Both coordinates must be valid before anything is reported; a record with only one of them
     * is ignored silently.
     */
    private void notifyLocation(ICruxFitRecordMesg mesg) {
        final Integer intLat = mesg.getPositionLat();
        final Integer intLng = mesg.getPositionLong();

        if ((intLat != null) && (intLng != null)) {
            // The scaled value is compared against ±90 and passed on as latRadians.
            final double latRads = Angle.semicirclesToDegrees(intLat);
            final double lngRads = Angle.semicirclesToDegrees(intLng);

            // Locations with an out of range latitude are not sent up
            if ((latRads < 90.0) && (latRads > -90.0)) {
                final long timeMs = mesg.getTimeMs();

                onLocation(timeMs, latRads, lngRads);
            } else {
                Logger.warning(TAG, "CruxFitParser junk lat", latRads, lngRads);
            }
        }
    }
}
