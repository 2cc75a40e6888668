/*
 * Represents one workout plan file backed by two sources. A native object, created from the file's
 * absolute path, answers per-action values, the plan path and start/set-value commands. A
 * CruxPlanEditor supplies the structure: description, exploded intervals, graph points, distance,
 * duration, scale and scheduled start. The editor is filled only by load(), which reads the native
 * path on a worker thread and then explodes it. Until load() runs, the editor-backed getters
 * report whatever a fresh editor holds.
 */
package com.ralrevio.crux.plan;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.plan.editor.CruxPlanEditor;
import com.ralrevio.crux.plan.editor.CruxPlanIntervalEditor;

import units.TimeInstant;
import units.TimePeriod;

import java.io.File;

import app.logging.Logger;

import app.threading.ThreadChecker;

public class CruxPlan extends CruxObject {

    private static final String TAG = "CruxPlan";

    private native long create_cpp_obj(String pathPlan);

    private native void destroy_cpp_obj(long cppObj);

    private native String get_action_value_str(long cppObj, int actionType);

    private native double get_action_value_num(long cppObj, int actionType, double deflt);

    private native String get_path(long cppObj);

    private native int start(long cppObj);

    private native void set_value(long cppObj, int valueType, double value);

    /**
     * Identity of the plan. It is reused unchanged by copy() and supplies the provider type.
     */
    private final CruxPlanId mCruxPlanId;

    private final File mFile;

    /**
     * Owned per instance. copy() builds a new, unloaded editor, so a copy needs its own load().
     */
    private final CruxPlanEditor mCruxPlanEditor;

    public CruxPlan(CruxPlanId cruxPlanId, File file) {
        mCruxPlanEditor = new CruxPlanEditor();
        mCruxPlanId = cruxPlanId;
        mFile = file;
        initCppObj(create_cpp_obj(file.getAbsolutePath()));
    }

    /**
     * Creates a second native object from the same file. Nothing loaded into this instance's
     * editor carries over.
     */
    public CruxPlan copy() {
        return new CruxPlan(mCruxPlanId, mFile);
    }

    public double getActionValueNum(CruxPlanActionType actionType, double deflt) {
        return get_action_value_num(mCppObj, actionType.getCode(), deflt);
    }

    public String getActionValueStr(CruxPlanActionType actionType) {
        // A null and an empty native string both come back as null, so callers test only for null.
        final String v = get_action_value_str(mCppObj, actionType.getCode());
        if (v == null || v.isEmpty()) {
            return null;
        } else {
            // Convert escaped newline sequences to real newlines
            return v.replace("\\n", "\n");
        }
    }

    public CruxPlanId getCruxPlanId() {
        return mCruxPlanId;
    }

    public CruxPlanProviderType getCruxPlanProviderType() {
        return mCruxPlanId.getCruxPlanProviderType();
    }

    public String getDescription() {
        return mCruxPlanEditor.getDescription();
    }

    public double getDistanceM(boolean exploded) {
        return mCruxPlanEditor.getExplodedDistanceM(exploded);
    }

    /**
     * @return the duration (ms), or -1 if the duration in seconds is negative
     */
    public long getDurationMs(boolean exploded) {
        final double durationSec = getDurationSec(exploded);
        // Any negative seconds value maps to -1. Otherwise the cast truncates: 90.5 s gives 90500
        // ms and 1.0005 s gives 1000 ms.
        return durationSec < 0.0 ? -1L : (long) (durationSec * 1000.0);
    }

    public double getDurationSec(boolean exploded) {
        return mCruxPlanEditor.getExplodedDurationSec(exploded);
    }

    public CruxPlanIntervalEditor getExplodedInterval(int exploded) {
        return mCruxPlanEditor.getExplodedInterval(exploded);
    }

    public int getExplodedIntervalCount() {
        return mCruxPlanEditor.getExplodedIntervalCount();
    }

    public File getFile() {
        return mFile;
    }

    public CruxPlanGraphPoint getGraphPoint(int index) {
        return mCruxPlanEditor.getGraphPoint(index);
    }

    public int getGraphPointCount() {
        return mCruxPlanEditor.getGraphPointCount();
    }

    public String getName() {
        return getActionValueStr(CruxPlanActionType.NAME);
    }

    /**
     * if no name set, will return the file name
     */
    public String getNameNonNull() {
        final String sName = getActionValueStr(CruxPlanActionType.NAME);
        // Falls back to the file's simple name, without directories, when the NAME action is
        // missing or empty.
        return sName != null ? sName : mFile.getName();
    }

    public String getPath() {
        final String path = get_path(mCppObj);
        // Never returns null, which matters because load() passes this straight to the editor.
        return path != null ? path : "";
    }

    public CruxPlanActionType getPrimaryActionType() {
        return mCruxPlanEditor.getPrimaryActionType();
    }

    public CruxPlanProgressType getProgressType() {
        return mCruxPlanEditor.getProgressType();
    }

    public int getScalePercent() {
        return mCruxPlanEditor.getScalePercent();
    }

    /**
     * @return scheduled start time
     */
    public TimeInstant getScheduledStartTime() {
        return mCruxPlanEditor.getScheduledStartTime();
    }

    /**
     * Must be called from a worker thread.
     */
    public void load() {
        // Throws or flags through ThreadChecker when called from a non-worker thread, because
        // reading and exploding the plan file is blocking work.
        ThreadChecker.ensureWorkerThread();

        final long tsBegin = TimePeriod.nowMillis();

        final String path = getPath();

        // load must come before explode, since explode works on the loaded plan. The interval and
        // graph getters read the exploded result.
        mCruxPlanEditor.load(path);
        mCruxPlanEditor.explode();

        // Elapsed wall time of the whole read-and-explode step, logged in milliseconds.
        final long dur = TimePeriod.elapsedSince(tsBegin);

        Logger.logValues(TAG, "load took", dur, "ms");
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    public void setScalePercent(int scalePercent) {
        mCruxPlanEditor.setScalePercent(scalePercent);
    }

    public void setValue(CruxTriggerType valueType, double value) {
        // Sends a trigger value to the native plan by its numeric code.
        set_value(mCppObj, valueType.getCode(), value);
    }

    public int start() {
        Logger.logMessage(TAG, "start");
        // Returns the native start result code unchanged.
        return start(mCppObj);
    }

    @Override
    public String toString() {
        return "CruxPlan [" + mCruxPlanId + "]";
    }

}
