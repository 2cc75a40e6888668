/*
 * Wraps a native plan engine and keeps a Java-side cache of plan objects built from plan files on
 * disk. The constructor creates the native object, and most public calls forward to a native
 * method with mCppObj. The native side pushes values back through putCruxResponseValue, which
 * routes tagged number, string and point values to overridable hooks. syncFromFsSync rebuilds the
 * cache from queryPlansSync, and selectPlanSync uses that cache to map an id to a file path before
 * asking the native side to select it. Both caches sit behind one lock, and the sync and query
 * methods must run on a worker thread.
 */
package com.ralrevio.crux.plan;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.logging.Logger;

import app.threading.ThreadChecker;

import collections.ArrayQueue;

import util.IntParser;

import app.util.Pair;

import com.ralrevio.common.android.TimedAsyncTask;
import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.plan.editor.CruxPlanIntervalEditor;
import com.ralrevio.crux.track.CruxDataType;

import units.TimeInstant;
import units.TimePeriod;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class CruxPlanManager extends CruxObject {

    private static final String TAG = "CruxPlanManager";

    /**
     * Sentinel passed as the unset value to native getters; the nullable getter overloads turn a
     * result equal to it into null.
     */
    private static final double UNSETD = Double.MAX_VALUE;

    //|///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Public Classes
    //|///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public enum CruxPlanManagerSelectPlanResult {
        SUCCESS(0),
        FAILED(1),
        PLAN_NOT_FOUND(2),
        ;

        public static final CruxPlanManagerSelectPlanResult[] VALUES = CruxPlanManagerSelectPlanResult.values();

        /**
         * Returns fallback when no constant has the code, e.g. fromCode(5, FAILED) yields FAILED.
         */
        public static CruxPlanManagerSelectPlanResult fromCode(int code, CruxPlanManagerSelectPlanResult fallback) {
            final CruxPlanManagerSelectPlanResult result = fromCode(code);
            return result != null ? result : fallback;
        }

        private final int code;

        private CruxPlanManagerSelectPlanResult(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public boolean success() {
            return this == SUCCESS;
        }

        @Nullable
        public static CruxPlanManagerSelectPlanResult fromCode(int code) {
            // Linear scan over the cached VALUES array; returns null for a code no constant has.
            for (CruxPlanManagerSelectPlanResult r : VALUES) {
                if (r.getCode() == code) {
                    return r;
                }
            }
            return null;
        }
    }

    public static interface CruxPlanManagerSelectPlanCallback {

        void onComplete(@NonNull CruxPlanManagerSelectPlanResult result);

    }

    public static interface CruxPlanManagerSyncFromFsCallback {

        void onComplete();

    }

    /**
     * Holder for the two plan caches. In this class every read and write of them happens while
     * synchronized on this holder, and syncFromFsSync fills both from the same plan list so they
     * stay in step.
     */
    private static class MustLock {

        @NonNull
        final Map<File, CruxPlan> plansByFile = new HashMap<File, CruxPlan>();

        @NonNull
        final Map<CruxPlanId, CruxPlan> plansById = new HashMap<CruxPlanId, CruxPlan>();
    }

    //|///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Public Constructor
    //|///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public CruxPlanManager() {
        // The native object is created only when CRUX_OK is true.
        if (CRUX_OK) {
            initCppObj(create_cpp_obj());
        }
    }

    //|///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // CruxObject Overrides
    //|///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    @Override
    protected int putCruxResponseValue(int tag, @Nullable String key, @Nullable Object val) {
        Logger.verbose(TAG, "<< putCruxResponseValue", tag, key, val);

        // Tags -1, -2 and -3 carry plan data. For string and number values the key names the
        // action type; a point packs the event type and interval index as two doubles. All other
        // tags go to the base class, and the method returns 0 in every case.
        switch (tag) {
            case -2: // number value
                // A number value needs a non-null key and a Double; an unrecognised action key is
                // only warned about and dropped.
                if ((key != null) && (val instanceof Double)) {
                    final CruxPlanActionType actionType = CruxPlanActionType.fromCodeStr(key);
                    if (actionType != null) {
                        onActionValue(actionType, ((Double) val).doubleValue());
                    } else {
                        Logger.warn(TAG, "putCruxResponseValue invalid actionType", key);
                    }
                } else {
                    Logger.error(TAG, "putCruxResponseValue unexpected type", key, val);
                }
                break;
            case -1: // string value
                if ((key != null) && (val instanceof String)) {
                    final CruxPlanActionType actionType = CruxPlanActionType.fromCodeStr(key);
                    if (actionType != null) {
                        onActionValue(actionType, (String) val);
                    } else {
                        Logger.warn(TAG, "putCruxResponseValue invalid actionType", key);
                    }
                } else {
                    Logger.error(TAG, "putCruxResponseValue unexpected key/val", key, val);
                }
                break;
            case -3: // point value: event type and interval index
                if (val instanceof Pair) {
                    // The pair's elements are cast to Double without checking; a point (3.0, 7.0)
                    // gives event code 3 and interval index 7, with intValue truncating any
                    // fraction.
                    final Pair<Double, Double> cruxPoint = (Pair<Double, Double>) val;

                    final CruxPlanEventType cruxPlanEventType = CruxPlanEventType.fromCode(cruxPoint.first.intValue());
                    if (cruxPlanEventType != null) {
                        final int intervalIndex = cruxPoint.second.intValue();
                        onCruxPlanEvent(cruxPlanEventType, intervalIndex);
                    } else {
                        Logger.error(TAG, "putCruxResponseValue invalid CruxPlanEventType", key, val);
                    }
                } else {
                    Logger.error(TAG, "putCruxResponseValue unexpected type", key, val);
                }
                break;
            default:
                super.putCruxResponseValue(tag, key, val);
                break;
        }
        return 0;
    }

    //|///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Overridables
    //|///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    protected void onActionValue(@NonNull CruxPlanActionType t, double v) {
    }

    /**
     * These hooks do nothing here; subclasses override them to react to the values that
     * putCruxResponseValue decodes from native callbacks.
     */
    protected void onActionValue(@NonNull CruxPlanActionType t, @NonNull String v) {
    }

    protected void onCruxPlanEvent(@NonNull CruxPlanEventType eventType, int currentIntervalIndex) {
    }

    //|///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Public Methods
    //|///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public void addDeltaWork(long deltaD, double deltaJ) {
        add_delta_work(mCppObj, deltaD, deltaJ);
    }

    public boolean deselectPlan() {
        return deselect_plan(mCppObj);
    }

    public double getActionValueMidPoint(@NonNull CruxPlanActionType actionType, double unsetV) {
        return get_action_value_num_mid(mCppObj, actionType.getCode(), unsetV);
    }

    @Nullable
    public Double getActionValueMidPoint(@NonNull CruxPlanActionType actionType) {
        // Passing UNSETD lets a missing value be told apart from any real number; a result of
        // exactly Double.MAX_VALUE becomes null.
        final double val = get_action_value_num_mid(mCppObj, actionType.getCode(), UNSETD);
        return val != UNSETD ? Double.valueOf(val) : null;
    }

    public double getActionValueNum(@NonNull CruxPlanActionType actionType, double unsetV) {
        return get_action_value_num(mCppObj, actionType.getCode(), unsetV);
    }

    @Nullable
    public Double getActionValueNum(@NonNull CruxPlanActionType actionType) {
        final double val = get_action_value_num(mCppObj, actionType.getCode(), UNSETD);
        return val != UNSETD ? Double.valueOf(val) : null;
    }

    @Nullable
    public String getActionValueStr(@NonNull CruxPlanActionType actionType) {
        final String val = get_action_value_str(mCppObj, actionType.getCode());
        // An empty string from native is treated the same as null.
        return (val == null || val.isEmpty()) ? null : val;
    }

    @NonNull
    public CruxPlanProgressType getCruxPlanProgressType() {
        // The -1 unset value and any code outside 0 to 3 fall back to NONE; a native 2.7 truncates
        // to 2 and gives DISTANCE.
        final double progressType = getActionValueNum(CruxPlanActionType.PROGRESS_TYPE, -1);

        return CruxPlanProgressType.fromCode((int) progressType, CruxPlanProgressType.NONE);
    }

    @Nullable
    public CruxPlanIntervalEditor getExplodedInterval(int intervalIndex) {
        final CruxPlan plan = getSelectedPlan();
        return plan != null ? plan.getExplodedInterval(intervalIndex) : null;
    }

    public int getExplodedIntervalCount() {
        final CruxPlan plan = getSelectedPlan();
        return plan != null ? plan.getExplodedIntervalCount() : 0;
    }

    public int getIntervalCount() {
        // The native double is rounded to an int; when unset it comes back as -1.
        return toInt(getActionValueNum(CruxPlanActionType.INTERVAL_COUNT, -1));
    }

    public double getIntervalDistanceRemainingM() {
        final double intervalDistanceRemainingM = get_interval_distance_remaining_m(mCppObj);
        // Any negative native value is normalised to -1, meaning not available.
        return (intervalDistanceRemainingM < 0) ? -1 : intervalDistanceRemainingM;
    }

    public long getIntervalDurationRemainingMs() {
        final double intervalDurationRemainingSec = get_interval_duration_remaining_sec(mCppObj);
        if (intervalDurationRemainingSec < 0) {
            return -1;
        }
        // Seconds to milliseconds with truncation: 12.3456 s becomes 12345 ms.
        return (long) (intervalDurationRemainingSec * 1000);
    }

    public int getIntervalIndex() {
        return toInt(getActionValueNum(CruxPlanActionType.INTERVAL_INDEX, -1));
    }

    @Nullable
    public CruxPlan getPlan(@NonNull File file) {
        // Lookup by file uses the file cache, the same map getSelectedPlan reads.
        synchronized (lock) {
            return lock.plansByFile.get(file);
        }
    }

    /**
     * Query cached plans.
     *
     * @param startTimeMs -1 for get all
     * @param endTimeMs   -1 for get all
     * @return may be empty
     */
    @NonNull
    public ArrayQueue<CruxPlan> getPlans(long startTimeMs, long endTimeMs) {
        // Only the pair (-1, -1) returns every cached plan; any other negative bound just switches
        // off that side of the filter.
        if ((startTimeMs == -1) && (endTimeMs == -1)) {
            return getPlans();
        } else {
            synchronized (lock) {
                final ArrayQueue<CruxPlan> queueResults = new ArrayQueue<CruxPlan>();

                for (CruxPlan plan : lock.plansByFile.values()) {
                    final TimeInstant scheduledStartTime = plan.getScheduledStartTime();
                    // Plans without a scheduled start never match a time filter.
                    if (scheduledStartTime == null) {
                        continue;
                    }
                    final long startMs = scheduledStartTime.getMillis();

                    // The range is half-open, with the start inclusive and the end exclusive. With
                    // bounds 1000 and 2000, a plan starting at 1000 is included and one starting
                    // at 2000 is not.
                    final boolean afterMin = (startTimeMs < 0) || (startMs >= startTimeMs);
                    final boolean beforeMax = (endTimeMs < 0) || (startMs < endTimeMs);
                    if (afterMin && beforeMax) {
                        queueResults.add(plan);
                    }
                }

                return queueResults;
            }
        }
    }

    @Nullable
    public CruxPlanActionType getPrimaryActionType() {
        final CruxPlan plan = getSelectedPlan();
        return (plan != null) ? plan.getPrimaryActionType() : null;
    }

    @Nullable
    public Double getPrimaryActionValue() {
        final CruxPlanActionType primaryActionType = getPrimaryActionType();
        if (primaryActionType == null) {
            return null;
        }
        // Uses the midpoint of the primary action's value, so null comes back either when no plan
        // is selected or when native reports the value unset.
        return getActionValueMidPoint(primaryActionType);
    }

    public double getProgressSec() {
        return get_progress_sec(mCppObj);
    }

    public int getScalePercent() {
        return get_scale_percent(mCppObj);
    }

    public int getScalePercent(@NonNull CruxPlanId cruxPlanId) {
        // Returns -1 when the id is not in the cache.
        final CruxPlan plan = getPlan(cruxPlanId);
        if (plan != null) {
            return plan.getScalePercent();
        }
        return -1;
    }

    @Nullable
    public CruxPlan getSelectedPlan() {
        // Native code reports the selection as a file path, and the plan object is found by that
        // path in the file cache. A selection whose file is not cached, for example before the
        // first sync, therefore gives null.
        final String selectedPlanPath = get_selected(mCppObj);
        if (selectedPlanPath == null) {
            return null;
        }

        final File file = new File(selectedPlanPath);

        synchronized (lock) {
            final CruxPlan plan = lock.plansByFile.get(file);
            if (plan == null) {
                Logger.warn(TAG, "getSelectedPlan selected doesn't exist in cache", selectedPlanPath);
            }
            return plan;
        }
    }

    public double getValue(@NonNull CruxDataType dataType, double unsetV) {
        return get_value(mCppObj, dataType.getCode(), unsetV);
    }

    @Nullable
    public Double getValue(@NonNull CruxDataType dataType) {
        final double value = getValue(dataType, UNSETD);
        return value != UNSETD ? Double.valueOf(value) : null;
    }

    public boolean isLive() {
        return is_live(mCppObj);
    }

    public boolean isSelected(@NonNull CruxPlanId cruxPlanId) {
        final CruxPlan selectedPlan = getSelectedPlan();
        return (selectedPlan != null) && selectedPlan.getCruxPlanId().equals(cruxPlanId);
    }

    /**
     * Call this to register a folder containing .plan files.
     */
    public void registerFolder(@NonNull File folder) {
        // Anything that is not a directory is rejected with a warning and never reaches native
        // code.
        if (!folder.isDirectory()) {
            Logger.warn(TAG, "registerFolder not a folder", folder);
            return;
        }
        final String folderPath = folder.getPath();
        register_folder(mCppObj, folderPath);
    }

    /**
     * Async select a plan, see {@link #selectPlanSync(CruxPlanId, int)}.
     */
    @SuppressLint("StaticFieldLeak")
    public void selectPlanAsync(@NonNull final CruxPlanId cruxPlanId, final int scalePercent,
                                @NonNull final CruxPlanManagerSelectPlanCallback callback) {
        // Runs selectPlanSync in the background and hands its result to the callback; onComplete
        // calls the callback without looking at isCancelled.
        new TimedAsyncTask<Void, Void, CruxPlanManagerSelectPlanResult>(TAG, "selectPlanAsync") {
            @Nullable
            @Override
            protected CruxPlanManagerSelectPlanResult onBackground(Void[] params) {
                return selectPlanSync(cruxPlanId, scalePercent);
            }

            @Override
            protected void onComplete(@Nullable CruxPlanManagerSelectPlanResult result, boolean isCancelled) {
                callback.onComplete(result);
            }
        }.start();
    }

    /**
     * Sync select a plan. Uses the cached plan, syncing from the file system first if it is not cached.
     */
    @NonNull
    public CruxPlanManagerSelectPlanResult selectPlanSync(@NonNull CruxPlanId id, final int scalePercent) {
        // Must run on a worker thread, since a cache miss triggers a full file-system sync and
        // native query.
        ThreadChecker.ensureWorkerThread();

        // A cache miss causes one full resync; the id is then looked up again, and PLAN_NOT_FOUND
        // is returned if it is still missing.
        if (getPlan(id) == null) {
            Logger.info(TAG, "selectPlanSync no cached plan, syncing");
            syncFromFsSync();
        }

        final CruxPlan plan = getPlan(id);
        if (plan == null) {
            Logger.warn(TAG, "selectPlanSync still no cached plan");
            return CruxPlanManagerSelectPlanResult.PLAN_NOT_FOUND;
        }

        final File planFile = new File(plan.getPath());

        // The cached path is checked on disk again, because the file may have gone since the last
        // sync.
        if (!planFile.isFile()) {
            Logger.warn(TAG, "selectPlanSync file not found", plan);
            return CruxPlanManagerSelectPlanResult.PLAN_NOT_FOUND;
        }

        Logger.debug(TAG, "selectPlanSync", plan, scalePercent);
        final String planPath = plan.getPath();
        if (select_plan(mCppObj, planPath)) {
            // 100 is treated as the default scale, so only other values are sent. The boolean from
            // set_scale_percent is not checked, and SUCCESS is returned either way.
            if (scalePercent != 100) {
                set_scale_percent(mCppObj, scalePercent);
            }
            return CruxPlanManagerSelectPlanResult.SUCCESS;
        }
        return CruxPlanManagerSelectPlanResult.FAILED;
    }

    public void setActive(boolean active) {
        Logger.debug(TAG, "setActive", active);

        // Activity reaches native code as the ACTIVE trigger with value 1 or 0.
        setValue(CruxTriggerType.ACTIVE, active ? 1 : 0);
    }

    public boolean setScalePercent(int scalePercent) {
        return set_scale_percent(mCppObj, scalePercent);
    }

    public void setScalePercent(@NonNull CruxPlanId cruxPlanId, int scalePercent) {
        final CruxPlan plan = getPlan(cruxPlanId);
        if (plan == null) {
            Logger.error(TAG, "setScalePercent no plan", cruxPlanId, scalePercent);
            return;
        }
        Logger.debug(TAG, "setScalePercent", cruxPlanId, scalePercent);
        // The scale is stored on the cached plan first. It is also pushed to native code only when
        // that plan is the one native reports as selected, so a plan that is not selected just
        // keeps the value for later.
        plan.setScalePercent(scalePercent);

        final CruxPlan selectedPlan = getSelectedPlan();
        if ((selectedPlan != null) && selectedPlan.getCruxPlanId().equals(cruxPlanId)) {
            Logger.debug(TAG, "setScalePercent", cruxPlanId, scalePercent, "setting in current plan");
            setScalePercent(scalePercent);
        }
    }

    public void setFtp(int ftpW) {
        set_ftp(mCppObj, ftpW);
    }

    public void setValue(@NonNull CruxTriggerType type, double value) {
        set_value(mCppObj, type.getCode(), value);
    }

    /**
     * Skip to a certain point during the plan
     */
    public void skipToProgressSec(int progressSec) {
        Logger.debug(TAG, "skipToProgressSec", progressSec);
        skip_to_progress_sec(mCppObj, progressSec);
    }

    /**
     * Async sync from file system.
     */
    @SuppressLint("StaticFieldLeak")
    public void syncFromFsAsync(@NonNull final CruxPlanManagerSyncFromFsCallback callback) {
        // Runs syncFromFsSync in the background; the callback fires on completion, with no result
        // and regardless of cancellation.
        new TimedAsyncTask<Void, Void, Void>(TAG, "syncFromFsAsync") {
            @Nullable
            @Override
            protected Void onBackground(Void[] params) {
                syncFromFsSync();
                return null;
            }

            @Override
            protected void onComplete(@Nullable Void result, boolean isCancelled) {
                callback.onComplete();
            }
        }.start();
    }

    /**
     * Helper function to create an array of CruxPlan's.
     *
     * @param cruxFilePaths plan file paths
     * @return may be empty
     */
    @NonNull
    private static ArrayQueue<CruxPlan> createCruxPlans(ArrayQueue<String> cruxFilePaths) {
        final ArrayQueue<CruxPlan> cruxPlans = new ArrayQueue<CruxPlan>();

        for (String cruxFilePath : cruxFilePaths) {
            // Each path is checked on disk, and entries that are missing or are not regular files
            // are skipped.
            final File file = new File(cruxFilePath);
            if (!file.isFile()) {
                Logger.warn(TAG, "createCruxPlans no a file", file);
                continue;
            }

            final File parent = file.getParentFile();
            if (parent == null) {
                Logger.warn(TAG, "createCruxPlans no parent", file);
                continue;
            }

            // The parent folder name must be a provider code. A file at .../6/ride.plan gets
            // provider TRAINER_ROAD, and files whose parent name is not a number or not a known
            // code are skipped.
            final Integer planProviderTypeCode = IntParser.parseIntOrNull(parent.getName());
            if (planProviderTypeCode == null) {
                Logger.warn(TAG, "createCruxPlans invalid parentName", file);
                continue;
            }

            final CruxPlanProviderType planProviderType = CruxPlanProviderType.fromCode(planProviderTypeCode);
            if (planProviderType == null) {
                Logger.warn(TAG, "createCruxPlans unrecognized parentName", file);
                continue;
            }

            // Removes the trailing plan extension with a regex anchored at the end, so "ride.plan"
            // becomes the id "ride".
            final String name = file.getName().replaceAll(".plan$", "");
            final CruxPlanId cruxPlanId = new CruxPlanId(planProviderType, name);

            // The plan keeps both its id and its file, which syncFromFsSync uses as the keys of
            // the two caches.
            final CruxPlan cruxPlan = new CruxPlan(cruxPlanId, file);
            cruxPlans.add(cruxPlan);
        }

        return cruxPlans;
    }

    @Nullable
    public CruxPlan getPlan(@NonNull CruxPlanId id) {
        synchronized (lock) {
            return lock.plansById.get(id);
        }
    }

    @NonNull
    public ArrayQueue<CruxPlan> getPlans() {
        synchronized (lock) {
            // Returns a new queue built from the cached values, so callers can change the result
            // without touching the cache.
            return new ArrayQueue<CruxPlan>(lock.plansByFile.values());
        }
    }

    /**
     * Sync from file system.
     */
    @NonNull
    private boolean syncFromFsSync() {
        // Worker-thread only, because it queries native code and loads every plan.
        ThreadChecker.ensureWorkerThread();

        final long startTimeMs = TimePeriod.nowMillis();
        Logger.debug(TAG, "syncFromFsSync");

        synchronized (lock) {
            // Both maps are cleared and refilled inside one synchronized block. Other threads
            // never see them half-built or out of step, but cache readers wait for the whole
            // native query and every plan load.
            lock.plansByFile.clear();
            lock.plansById.clear();

            // The bounds (-1, -1) mean no day limit, so the cache holds every plan the native
            // query returns.
            final ArrayQueue<CruxPlan> cruxPlans = queryPlansSync(-1, -1);

            for (CruxPlan cruxPlan : cruxPlans) {
                lock.plansByFile.put(cruxPlan.getFile(), cruxPlan);
                lock.plansById.put(cruxPlan.getCruxPlanId(), cruxPlan);
                // Each plan is loaded into memory as it is cached, so a later selection or
                // interval lookup works from loaded data.
                cruxPlan.load(); // Load plan into memory
            }
        }

        Logger.verbose(TAG, "syncFromFsSync took", TimePeriod.elapsedSince(startTimeMs), "ms");
        return true;
    }

    private static int toInt(double d) {
        // Math.round rounds half up: 2.5 becomes 3, and -1.0 stays -1.
        return (int) Math.round(d);
    }

    /**
     * Converts a time to a yyyyMMdd day number in the default time zone.
     *
     * @return 0 if the time is negative or cannot be converted
     */
    private static int toScheduledDay(long startMs) {
        // Negative times, including the -1 no-bound value, become day 0.
        if (startMs < 0) {
            return 0;
        }

        // The device's default time zone decides which local day a time falls on, so the same
        // instant can map to different days on different devices.
        final TimeZone timeZone = TimeZone.getDefault();
        final TimeInstant startTime = TimeInstant.fromMillis(startMs);

        // The eight-digit string parses to an int whose decimal digits are year, month and day, so
        // later days compare as larger numbers.
        final String scheduledDayStr = startTime.formatInZone("yyyyMMdd", timeZone);
        final Integer scheduledDay = IntParser.parseIntOrNull(scheduledDayStr);

        if (scheduledDay == null) {
            Logger.warn(TAG, "toScheduledDay FAILED", scheduledDayStr);
            return 0;
        }

        return scheduledDay;
    }

    private final MustLock lock = new MustLock();

    /**
     * Helper to query plans synchronously. Must be called off the MAIN thread.
     *
     * @param startTimeMs -1 for no min
     * @param endTimeMs   -1 for no max
     * @return plan file paths, may be empty
     */
    @NonNull
    public ArrayQueue<String> queryPlanPathsSync(long startTimeMs, long endTimeMs) {
        ThreadChecker.ensureWorkerThread();

        // The request id ties the native query to the response fetched by the same id right after
        // it.
        final int coreCruxManagerRequestId = nextRequestId();
        final int scheduledDayMin = toScheduledDay(startTimeMs);
        final int scheduledDayMax = toScheduledDay(endTimeMs);
        // Both -1 bounds reach native code as day 0.
        query_plans(mCppObj, coreCruxManagerRequestId, scheduledDayMin, scheduledDayMax);
        final CruxResponse cruxResponse = getCruxResponse(coreCruxManagerRequestId);
        // Each missing piece of the response (the response itself, planCount, planPaths) yields an
        // empty queue rather than null.
        if (cruxResponse == null) {
            Logger.warn(TAG, "queryPlanPathsSync no cruxResponse at", coreCruxManagerRequestId);
            return new ArrayQueue<String>();
        }
        final Integer planCount = cruxResponse.getInteger("planCount");
        if (planCount == null) {
            Logger.warn(TAG, "queryPlanPathsSync no planCount in rsp");
            return new ArrayQueue<String>();
        }
        Logger.info(TAG, "queryPlanPathsSync planCount=", planCount);
        // A zero count returns early without reading planPaths.
        if (planCount == 0) {
            return new ArrayQueue<String>();
        }

        final CruxResponseArray planPaths = cruxResponse.getArray("planPaths");
        if (planPaths == null) {
            Logger.warn(TAG, "queryPlanPathsSync no planPaths in rsp");
            return new ArrayQueue<String>();
        }
        final ArrayQueue<String> res = new ArrayQueue<String>();
        final int planPathsSize = planPaths.size();
        for (int i = 0; i < planPathsSize; i++) {
            final String planPath = planPaths.getString(i);
            // Null entries are skipped, so the result can be shorter than the array.
            if (planPath != null) {
                res.add(planPath);
            }
        }
        return res;
    }

    /**
     * Get plans scheduled from/to.
     *
     * @param startMs -1 for no min
     * @param endMs   -1 for no max
     * @return may be empty
     */
    @NonNull
    public ArrayQueue<CruxPlan> queryPlansSync(long startMs, long endMs) {
        ThreadChecker.ensureWorkerThread();

        // Chains the native path query and createCruxPlans, which drops paths that fail the file
        // and folder checks.
        final ArrayQueue<String> runnableFilePaths = queryPlanPathsSync(startMs, endMs);

        return createCruxPlans(runnableFilePaths);
    }

    //|///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Native Methods
    //|///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * @return pointer to CruxPlanManager
     */
    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long cppObj);

    private native void register_folder(long cppObj, @NonNull String folderPath);

    private native void query_plans(long cppObj, int coreCruxManagerRequestId, int scheduledDayMin, int scheduledDayMax);

    private native boolean select_plan(long cppObj, @NonNull String planPath);

    private native boolean deselect_plan(long cppObj);

    @Nullable
    private native String get_selected(long cppObj);

    private native boolean is_live(long cppObj);

    private native double get_value(long cppObj, int type, double unsetV);

    private native void set_value(long cppObj, int type, double value);

    private native double get_action_value_num(long cppObj, int type, double unsetV);

    private native double get_action_value_num_mid(long cppObj, int type, double unsetV);

    @Nullable
    private native String get_action_value_str(long cppObj, int type);

    private native double get_progress_sec(long cppObj);

    private native double get_interval_duration_remaining_sec(long cppObj);

    private native double get_interval_distance_remaining_m(long cppObj);

    private native void add_delta_work(long cppObj, long deltaSec, double deltaM);

    private native void set_ftp(long cppObj, int ftpW);

    private native boolean skip_to_progress_sec(long cppObj, int progressSec);

    private native int get_scale_percent(long cppObj);

    private native boolean set_scale_percent(long cppObj, int scalePercent);
}
