/*
 * Keeps the run-announcement settings as static state mirrored into row key=1 of the notify table,
 * and turns run progress and target events into notifications. loadSettings reads that row,
 * falling back to resetDefaults when it is unset, and each setter updates a field and writes its
 * column. resetCounters starts a repeating timer whose ticks run checkAnnouncements. That check
 * compares the current split counts from RunModel with the last announced indexes and posts an
 * AutoMessageBuilder message only when a count has grown. Interval and target events arrive
 * through the announce methods and reach presentNotification or an auto message only while
 * isActive holds and the matching setting is on.
 */
package com.lanteza.meter;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

final class AnnouncementNotifier {
    private static boolean beginInterval;
    private static boolean beginSplit;
    private static boolean enabled;
    /**
     * Governs announceEndInterval: Off never posts, LapsOnly posts only for intervals flagged as
     * target pace, and Always posts for every interval.
     */
    private static LapMode endIntervalKind;
    /**
     * This and the other three item-list fields hold CSV lists built with MetricType4.toCsv; their
     * setters store "" in place of null, but reset and loadSettings can leave them null.
     */
    private static String endIntervalItems;
    private static boolean endSplit;
    private static String endSplitItems;
    /**
     * Read from the notifyGrandfather column; when true, isActive no longer needs the Notify
     * feature to be available.
     */
    private static boolean grandfather;
    private static AnnouncementFrequency distanceInterval;
    private static String distanceIntervalItems;
    /**
     * These three hold the split counts already announced for time intervals, distance intervals
     * and splits. A boundary is announced only when RunModel's count exceeds the stored value;
     * resetCounters and the interval setters seed them.
     */
    private static int lastTimeIntervalIndex;
    private static int lastDistanceIntervalIndex;
    private static int lastSplitIndex;
    /**
     * Created lazily in resetCounters with period 5.0 and dropped by cancelTimer and reset; each
     * fire runs checkAnnouncements.
     */
    private static RepeatingTimer timer;
    private static AnnouncementMode timeInterval;
    private static String timeIntervalItems;
    private static boolean target;

    /**
     * Posts one AtDistanceInterval message when the distance-interval split count has grown. The
     * index jumps straight to the new count, so if it went from 2 to 4 between ticks only one
     * message is posted.
     */
    private static void announceDistanceInterval() {
        RunModel.DistanceSplit distanceSplit = RunModel.getDistanceSplit(distanceInterval);
        int count = distanceSplit.getCount();
        if (count > lastDistanceIntervalIndex) {
            lastDistanceIntervalIndex = count;
            AutoMessageBuilder createDefault = AutoMessageBuilder.createDefault(ShareType.Notify, LapEvent.AtDistanceInterval);
            double length = distanceSplit.getLength();
            // Rounds RunModel.getDistanceTotal() down to the last whole split boundary, which is
            // passed to setTime. For example, a total of 1250 with length 500 gives floor(2.5) ×
            // 500 = 1000.
            double floor = Math.floor(RunModel.getDistanceTotal() / length) * length;
            createDefault.setTime(floor);
            ValueSource twelfthDataSource = RunStore.dataList(RunModel.getRunId());
            if (twelfthDataSource != null) {
                // The run's data source maps that boundary through countAtDistance; when no source
                // exists for the run, the message carries only the time.
                double k = twelfthDataSource.countAtDistance(floor);
                createDefault.setDistance(k);
                Double distance = RunModel.getDistance();
                // The value looked up at the boundary is capped at the current reading.
                if (distance != null && k > distance) {
                    createDefault.setDistance(distance);
                }
            }
            createDefault.postAutoMessage();
        }
    }

    /**
     * Prepares announcement tracking for a run and makes sure the tick timer exists. With
     * withGrandfather true, the indexes are seeded from the current counts, so boundaries already
     * passed stay silent and no begin-split notice is shown. Otherwise counting restarts from zero
     * and, if announcements are active with beginSplit on, the first split's begin notice is
     * presented at once.
     */
    static void resetCounters(boolean withGrandfather) {
        if (timer == null) {
            timer = new RepeatingTimer(5.0, new RepeatingTimer.TimerListener() {
                @Override
                void onFire(RepeatingTimer timer) {
                    AnnouncementNotifier.onTimerTick();
                }
            });
        }
        if (withGrandfather) {
            RunModel.DistanceSplit lapsOnly = RunModel.getSplitFor(timeInterval);
            RunModel.DistanceSplit distanceSplit = RunModel.getDistanceSplit(distanceInterval);
            RunModel.DistanceSplit distanceSplitCurrent = RunModel.getDistanceSplitCurrent();
            // getSplitFor can return null for the time-interval setting, in which case this index
            // starts at 0.
            lastTimeIntervalIndex = lapsOnly != null ? lapsOnly.getCount() : 0;
            lastDistanceIntervalIndex = distanceSplit.getCount();
            lastSplitIndex = distanceSplitCurrent.getCount();
            return;
        }
        lastTimeIntervalIndex = 0;
        lastDistanceIntervalIndex = 0;
        lastSplitIndex = 0;
        if (isActive() && beginSplit) {
            String str = AppUtils.localize("AnnouncementsSettingBeginSplit");
            presentNotification(str, NotificationType.BeginSplit, str, (JSONObject) null);
        }
    }

    /**
     * Handles passing a split boundary. The index is updated even when end-split announcing is
     * off, so turning it on later does not replay old splits. The end message is posted before the
     * begin-split notice, giving end-then-begin order for the next split.
     */
    private static void announceEndSplit() {
        RunModel.DistanceSplit distanceSplitCurrent = RunModel.getDistanceSplitCurrent();
        int count = distanceSplitCurrent.getCount();
        if (count > lastSplitIndex) {
            lastSplitIndex = count;
            if (isEndSplit()) {
                AutoMessageBuilder createDefault = AutoMessageBuilder.createDefault(ShareType.Notify, LapEvent.EndSplit);
                double length = distanceSplitCurrent.getLength();
                // Same boundary rounding as the distance interval, here with the current split
                // length; for example, a total of 2300 with length 1000 gives 2000.
                double floor = Math.floor(RunModel.getDistanceTotal() / length) * length;
                createDefault.setTime(floor);
                ValueSource twelfthDataSource = RunStore.dataList(RunModel.getRunId());
                if (twelfthDataSource != null) {
                    double k = twelfthDataSource.countAtDistance(floor);
                    createDefault.setDistance(k);
                    Double distance = RunModel.getDistance();
                    if (distance != null && k > distance) {
                        createDefault.setDistance(distance);
                    }
                }
                // Unlike the distance-interval message, this one is flagged with
                // setIsMedian(true).
                createDefault.setIsMedian(true);
                createDefault.postAutoMessage();
            }
            if (isActive() && beginSplit) {
                String str = AppUtils.localize("AnnouncementsSettingBeginSplit");
                presentNotification(str, NotificationType.BeginSplit, str, (JSONObject) null);
            }
        }
    }

    /**
     * Posts an AtTimeInterval message when the split count for timeInterval has grown. A null
     * split from getSplitFor ends the call without touching the index.
     */
    private static void announceTimeInterval() {
        RunModel.DistanceSplit splitFor = RunModel.getSplitFor(timeInterval);
        if (splitFor == null) {
            return;
        }
        int count = splitFor.getCount();
        if (count <= lastTimeIntervalIndex) {
            return;
        }
        lastTimeIntervalIndex = count;
        AutoMessageBuilder createDefault = AutoMessageBuilder.createDefault(ShareType.Notify, LapEvent.AtTimeInterval);
        Double distance = RunModel.getDistance();
        if (distance != null) {
            double length = splitFor.getLength();
            // Rounds RunModel.getDistance() down to a multiple of the split length and passes it
            // to setDistance; for example, 125 with length 60 gives 120. When getDistance() is
            // null, the message is posted with neither value set.
            double floor = Math.floor(distance / length) * length;
            createDefault.setDistance(floor);
            ValueSource twelfthDataSource = RunStore.dataList(RunModel.getRunId());
            if (twelfthDataSource != null) {
                // distanceOffsetAtCount maps the boundary back through the run's data source, and
                // the result is capped at RunModel.getDistanceTotal().
                double a2 = twelfthDataSource.distanceOffsetAtCount(floor);
                createDefault.setTime(a2);
                double distanceTotal = RunModel.getDistanceTotal();
                if (a2 > distanceTotal) {
                    createDefault.setTime(distanceTotal);
                }
            }
        }
        createDefault.postAutoMessage();
    }

    private static JSONObject buildEndIntervalJson(NotificationType type, double distance, double time) {
        return null;
    }

    private static JSONObject buildTargetJson(Spacer spacer, MetricType4 metricType) {
        return null;
    }


    /**
     * Nulling the field after cancel lets the next resetCounters build a fresh timer.
     */
    static void cancelTimer() {
        RepeatingTimer repeatingTimer = timer;
        if (repeatingTimer != null) {
            repeatingTimer.cancel();
            timer = null;
        }
    }

    private static void checkAnnouncements() {
        if (isActive() && timeInterval != AnnouncementMode.Off) {
            announceTimeInterval();
        }
        if (isActive() && distanceInterval != AnnouncementFrequency.Off) {
            announceDistanceInterval();
        }
        if (isActive() && (beginSplit || endSplit)) {
            announceEndSplit();
        }
    }

    static void onTimerTick() {
        checkAnnouncements();
    }

    /**
     * Clears the item lists to null, not the "" the setters store, so getItemsFor returns null
     * until they are set or loaded again; then stops the ticks. The persisted row is left as it
     * was.
     */
    static void reset() {
        timeIntervalItems = null;
        distanceIntervalItems = null;
        endSplitItems = null;
        endIntervalItems = null;
        RepeatingTimer repeatingTimer = timer;
        if (repeatingTimer != null) {
            repeatingTimer.cancel();
            timer = null;
        }
    }

    /**
     * Restores the default settings. Every setter call here also writes its column, so the stored
     * row matches afterwards. enabled and beginInterval come back on, end intervals default to
     * LapsOnly, and the other announcements are off.
     */
    static void resetDefaults() {
        String str;
        setEnabled(true);
        setTimeInterval(AnnouncementMode.Off);
        setDistanceInterval(AnnouncementFrequency.Off);
        setBeginSplit(false);
        setEndSplit(false);
        setBeginInterval(true);
        setEndIntervalKind(LapMode.LapsOnly);
        setTarget(false);
        String supportedLanguage = LocaleHelper.getSupportedLanguage();
        boolean equalsIgnoreCase = supportedLanguage.equalsIgnoreCase("de");
        boolean equalsIgnoreCase2 = supportedLanguage.equalsIgnoreCase("fr");
        boolean equalsIgnoreCase3 = supportedLanguage.equalsIgnoreCase("it");
        String val2;
        // For de, fr and it, the time and distance lists leave out SpeedPace and AverageSpeedPace;
        // other languages get all five items. The time list leads with RunTime and the distance
        // list with Distance.
        if (equalsIgnoreCase || equalsIgnoreCase2 || equalsIgnoreCase3) {
            str = MetricType4.toCsv(MetricType4.RunTime, MetricType4.Distance, MetricType4.FromAnyBMWTime);
            val2 = MetricType4.toCsv(MetricType4.Distance, MetricType4.RunTime, MetricType4.FromAnyBMWTime);
        } else {
            str = MetricType4.toCsv(MetricType4.RunTime, MetricType4.Distance, MetricType4.SpeedPace, MetricType4.AverageSpeedPace, MetricType4.FromAnyBMWTime);
            val2 = MetricType4.toCsv(MetricType4.Distance, MetricType4.RunTime, MetricType4.SpeedPace, MetricType4.AverageSpeedPace, MetricType4.FromAnyBMWTime);
        }
        String csv2 = MetricType4.toCsv(MetricType4.CurrentSplitAverageSpeedPace);
        String csv3 = MetricType4.toCsv(MetricType4.CurrentIntervalAverageSpeedPace);
        setTimeIntervalItems(str);
        setDistanceIntervalItems(val2);
        setEndSplitItems(csv2);
        setEndIntervalItems(csv3);
    }

    /**
     * Shows a notification with the capitalized text and logs an analytics event carrying the type
     * code. Nothing is shown without an application context or a NotificationManager. The type
     * code is also the notification id, so on Android a newer notification of the same type
     * replaces the earlier one.
     */
    static void presentNotification(String str, NotificationType notificationType, String str2, JSONObject jSONObject) {
        String text = AppUtils.capitalize(str);
        AppLog.logFormatted("Notify presentNotification", "%s", text);
        Context context = MeterApplication.getContext();
        if (context == null) {
            return;
        }
        Notification build = new NotificationBuilder(context, notificationType, text).build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(notificationType.getCode(), build);
            Bundle bundle = new Bundle();
            bundle.putInt("notify_kind", notificationType.getCode());
            Analytics.logEventWithParams("ab_notify", bundle);
        }
    }

    /**
     * Each setter below updates the in-memory field first and then writes the same value to its
     * column in row key=1, so the getters and the next loadSettings agree.
     */
    static void setBeginInterval(boolean z) {
        beginInterval = z;
        SqlStatement sqlStatement = new SqlStatement("UPDATE notify SET notifyBeginInterval=? WHERE key=1");
        sqlStatement.bindBoolean(beginInterval);
        sqlStatement.step();
        sqlStatement.close();
    }

    static void setBeginSplit(boolean z) {
        beginSplit = z;
        SqlStatement sqlStatement = new SqlStatement("UPDATE notify SET notifyBeginSplit=? WHERE key=1");
        sqlStatement.bindBoolean(beginSplit);
        sqlStatement.step();
        sqlStatement.close();
    }

    static void setDistanceInterval(AnnouncementFrequency announcementFrequency) {
        distanceInterval = announcementFrequency;
        SqlStatement sqlStatement = new SqlStatement("UPDATE notify SET notifyAtDistanceInterval=? WHERE key=1");
        sqlStatement.bindInt(distanceInterval.getValue());
        sqlStatement.step();
        sqlStatement.close();
        if (distanceInterval != AnnouncementFrequency.Off) {
            // Seeds the index with the number of whole intervals already covered, so switching
            // this on mid-run does not announce intervals already passed. For example, a total of
            // 3.7 with interval length 1.0 gives 3.
            lastDistanceIntervalIndex = (int) Math.floor(RunModel.getDistanceTotal() / AppUtils.distanceIntervalLength(distanceInterval, AppUtils.distanceMeasure));
        }
    }

    static void setDistanceIntervalItems(String str) {
        // A null list is stored as "", so this path never puts null into the field or the column.
        if (str == null) {
            str = "";
        }
        distanceIntervalItems = str;
        SqlStatement sqlStatement = new SqlStatement("UPDATE notify SET notifyAtDistanceIntervalItems=? WHERE key=1");
        sqlStatement.bindString(distanceIntervalItems);
        sqlStatement.step();
        sqlStatement.close();
    }

    static void setEndIntervalItems(String str) {
        if (str == null) {
            str = "";
        }
        endIntervalItems = str;
        SqlStatement sqlStatement = new SqlStatement("UPDATE notify SET notifyEndIntervalItems=? WHERE key=1");
        sqlStatement.bindString(endIntervalItems);
        sqlStatement.step();
        sqlStatement.close();
    }

    static void setEndIntervalKind(LapMode lapMode) {
        endIntervalKind = lapMode;
        SqlStatement sqlStatement = new SqlStatement("UPDATE notify SET notifyEndIntervalKind=? WHERE key=1");
        // Stored by its code; loadSettings reads it back with LapMode.fromCode.
        sqlStatement.bindInt(endIntervalKind.getCode());
        sqlStatement.step();
        sqlStatement.close();
    }

    static void setEndSplit(boolean z) {
        endSplit = z;
        SqlStatement sqlStatement = new SqlStatement("UPDATE notify SET notifyEndSplit=? WHERE key=1");
        sqlStatement.bindBoolean(endSplit);
        sqlStatement.step();
        sqlStatement.close();
    }

    static void setEndSplitItems(String str) {
        if (str == null) {
            str = "";
        }
        endSplitItems = str;
        SqlStatement sqlStatement = new SqlStatement("UPDATE notify SET notifyEndSplitItems=? WHERE key=1");
        sqlStatement.bindString(endSplitItems);
        sqlStatement.step();
        sqlStatement.close();
    }

    static void setEnabled(boolean z) {
        enabled = z;
        SqlStatement sqlStatement = new SqlStatement("UPDATE notify SET notifyEnabled=? WHERE key=1");
        sqlStatement.bindBoolean(enabled);
        sqlStatement.step();
        sqlStatement.close();
    }

    static void setTarget(boolean z) {
        target = z;
        SqlStatement sqlStatement = new SqlStatement("UPDATE notify SET notifyTarget=? WHERE key=1");
        sqlStatement.bindBoolean(target);
        sqlStatement.step();
        sqlStatement.close();
    }

    static void setTimeInterval(AnnouncementMode announcementMode) {
        timeInterval = announcementMode;
        SqlStatement sqlStatement = new SqlStatement("UPDATE notify SET notifyAtTimeInterval=? WHERE key=1");
        sqlStatement.bindInt(timeInterval.getValue());
        sqlStatement.step();
        sqlStatement.close();
        if (timeInterval != AnnouncementMode.Off) {
            Double distance = RunModel.getDistance();
            double doubleValue = distance != null ? distance.doubleValue() : 0.0d;
            // Seeds the index from RunModel.getDistance(), taken as 0 when null, divided by
            // timeIntervalLength. For example, 125 over a length of 60 gives 2, so enabling this
            // mid-run skips intervals already passed.
            lastTimeIntervalIndex = (int) Math.floor(doubleValue / AppUtils.timeIntervalLength(timeInterval));
        }
    }

    static void setTimeIntervalItems(String str) {
        if (str == null) {
            str = "";
        }
        timeIntervalItems = str;
        SqlStatement sqlStatement = new SqlStatement("UPDATE notify SET notifyAtTimeIntervalItems=? WHERE key=1");
        sqlStatement.bindString(timeIntervalItems);
        sqlStatement.step();
        sqlStatement.close();
    }

    /**
     * Localized label for an end-interval kind. Any LapMode not listed yields null, and a null
     * argument throws from the enum switch.
     */
    static String getKindName(LapMode lapMode) {
        switch (lapMode) {
            case Off:
                return AppUtils.localize("Off");
            case LapsOnly:
                return AppUtils.localize("SettingsExportLapsOnly");
            case Always:
                return AppUtils.localize("AnnouncementsStartStopAlways");
        }
        return null;
    }
    
    static AnnouncementFrequency getDistanceInterval() {
        return distanceInterval;
    }
    
    static String getDistanceIntervalItems() {
        return distanceIntervalItems;
    }
    
    static String getEndIntervalItems() {
        return endIntervalItems;
    }

    static LapMode getEndIntervalKind() {
        return endIntervalKind;
    }

    static boolean isEnabled() {
        return enabled;
    }
    
    static String getEndSplitItems() {
        return endSplitItems;
    }
    
    static AnnouncementMode getTimeInterval() {
        return timeInterval;
    }
    
    static String getTimeIntervalItems() {
        return timeIntervalItems;
    }
    
    static boolean isBeginInterval() {
        return beginInterval;
    }
    
    static boolean isBeginSplit() {
        return beginSplit;
    }

    /**
     * Target prompt for cycle cadence. The text is the localized word alone, or the word followed
     * by ", <formatted cadence>." when the value passes isValidCadence. The notification goes out
     * only while active with target on, and the plain word is passed separately to
     * presentNotification.
     */
    static void announceCycleCadenceGoFaster(int cadenceRpm) {
        String word = AppUtils.localize("AnnouncementWordTargetCycleCadenceGoFaster");
        String str = word;
        if (AppUtils.isValidCadence(cadenceRpm)) {
            str = word.concat(AppUtils.format(", %s.", AppUtils.format(AppUtils.localize("AutoMessageCommaSepCycleCadenceFmt"), AppUtils.formatCadence(cadenceRpm, true))));
        }
        if (isActive() && target) {
            presentNotification(str, NotificationType.Target, word, buildTargetJson(new IntHolder(cadenceRpm), MetricType4.CycleCadence));
        }
    }

    /**
     * Same pattern as announceCycleCadenceGoFaster, using the go-slower word.
     */
    static void announceCycleCadenceGoSlower(int cadenceRpm) {
        String word = AppUtils.localize("AnnouncementWordTargetCycleCadenceGoSlower");
        String str = word;
        if (AppUtils.isValidCadence(cadenceRpm)) {
            str = word.concat(AppUtils.format(", %s.", AppUtils.format(AppUtils.localize("AutoMessageCommaSepCycleCadenceFmt"), AppUtils.formatCadence(cadenceRpm, true))));
        }
        if (isActive() && target) {
            presentNotification(str, NotificationType.Target, word, buildTargetJson(new IntHolder(cadenceRpm), MetricType4.CycleCadence));
        }
    }

    /**
     * Same pattern as announceCycleCadenceGoFaster, using the on-target word.
     */
    static void announceCycleCadenceOK(int cadenceRpm) {
        String word = AppUtils.localize("AnnouncementWordTargetCycleCadenceOK");
        String str = word;
        if (AppUtils.isValidCadence(cadenceRpm)) {
            str = word.concat(AppUtils.format(", %s.", AppUtils.format(AppUtils.localize("AutoMessageCommaSepCycleCadenceFmt"), AppUtils.formatCadence(cadenceRpm, true))));
        }
        if (isActive() && target) {
            presentNotification(str, NotificationType.Target, word, buildTargetJson(new IntHolder(cadenceRpm), MetricType4.CycleCadence));
        }
    }

    static boolean isTarget() {
        return grandfather;
    }

    static boolean isEndSplit() {
        return endSplit;
    }

    /**
     * Step-cadence variant of the target prompt, validated and formatted with the step-cadence
     * helpers and keyed as MetricType4.StepCadence.
     */
    static void announceStepCadenceGoFaster(int cadenceSpm) {
        String word = AppUtils.localize("AnnouncementWordTargetStepCadenceGoFaster");
        String str = word;
        if (AppUtils.isValidStepCadence(cadenceSpm)) {
            str = word.concat(AppUtils.format(", %s.", AppUtils.format(AppUtils.localize("AutoMessageCommaSepStepCadenceFmt"), AppUtils.formatStepCadence(cadenceSpm, true))));
        }
        if (isActive() && target) {
            presentNotification(str, NotificationType.Target, word, buildTargetJson(new IntKey(cadenceSpm), MetricType4.StepCadence));
        }
    }

    /**
     * Pace prompt. The active activity's distance unit is read before the guards, so it is fetched
     * even when no notification results, and it decides how formatPace renders the value.
     */
    static void announcePaceGoFaster(double minPerKm) {
        DistanceUnit2 unit = RunModel.getActiveActivity().getDistanceUnit();
        String word = AppUtils.localize("AnnouncementWordTargetPaceGoFaster");
        String str = word;
        if (AppUtils.isValidPace(minPerKm)) {
            str = word.concat(AppUtils.format(", %s.", AppUtils.format(AppUtils.localize("AutoMessageCommaSepPaceFmt"), AppUtils.formatPace(unit, minPerKm, true))));
        }
        if (isActive() && target) {
            presentNotification(str, NotificationType.Target, word, buildTargetJson(new FixedDoubleValue(minPerKm), MetricType4.Pace));
        }
    }

    static void announcePaceGoSlower(double minPerKm) {
        DistanceUnit2 unit = RunModel.getActiveActivity().getDistanceUnit();
        String word = AppUtils.localize("AnnouncementWordTargetPaceGoSlower");
        String str = word;
        if (AppUtils.isValidPace(minPerKm)) {
            str = word.concat(AppUtils.format(", %s.", AppUtils.format(AppUtils.localize("AutoMessageCommaSepPaceFmt"), AppUtils.formatPace(unit, minPerKm, true))));
        }
        if (isActive() && target) {
            presentNotification(str, NotificationType.Target, word, buildTargetJson(new FixedDoubleValue(minPerKm), MetricType4.Pace));
        }
    }

    static void announcePaceOK(double minPerKm) {
        DistanceUnit2 unit = RunModel.getActiveActivity().getDistanceUnit();
        String word = AppUtils.localize("AnnouncementWordTargetPaceOK");
        String str = word;
        if (AppUtils.isValidPace(minPerKm)) {
            str = word.concat(AppUtils.format(", %s.", AppUtils.format(AppUtils.localize("AutoMessageCommaSepPaceFmt"), AppUtils.formatPace(unit, minPerKm, true))));
        }
        if (isActive() && target) {
            presentNotification(str, NotificationType.Target, word, buildTargetJson(new FixedDoubleValue(minPerKm), MetricType4.Pace));
        }
    }

    /**
     * Power variant of the target prompt; the value is appended only when isValidPower accepts it.
     */
    static void announcePowerGoFaster(int powerW) {
        String word = AppUtils.localize("AnnouncementWordTargetPowerGoFaster");
        String str = word;
        if (AppUtils.isValidPower(powerW)) {
            str = word.concat(AppUtils.format(", %s.", AppUtils.format(AppUtils.localize("AutoMessageCommaSepPowerFmt"), AppUtils.formatPower(powerW, true))));
        }
        if (isActive() && target) {
            presentNotification(str, NotificationType.Target, word, buildTargetJson(new IntHolder(powerW), MetricType4.Power));
        }
    }

    /**
     * Heart-rate variant of the target prompt; the value is appended only when isValidHeartRate
     * accepts it.
     */
    static void announceHeartRateGoFaster(int bpm) {
        String word = AppUtils.localize("AnnouncementWordTargetHeartRateGoFaster");
        String str = word;
        if (AppUtils.isValidHeartRate(bpm)) {
            str = word.concat(AppUtils.format(", %s.", AppUtils.format(AppUtils.localize("AutoMessageCommaSepHeartRateFmt"), AppUtils.formatHeartRate(bpm, true))));
        }
        if (isActive() && target) {
            presentNotification(str, NotificationType.Target, word, buildTargetJson(new IntValueHolder(bpm), MetricType4.HeartRate));
        }
    }

    static void announceHeartRateGoSlower(int bpm) {
        String word = AppUtils.localize("AnnouncementWordTargetHeartRateGoSlower");
        String str = word;
        if (AppUtils.isValidHeartRate(bpm)) {
            str = word.concat(AppUtils.format(", %s.", AppUtils.format(AppUtils.localize("AutoMessageCommaSepHeartRateFmt"), AppUtils.formatHeartRate(bpm, true))));
        }
        if (isActive() && target) {
            presentNotification(str, NotificationType.Target, word, buildTargetJson(new IntValueHolder(bpm), MetricType4.HeartRate));
        }
    }

    static void announcePowerGoSlower(int powerW) {
        String word = AppUtils.localize("AnnouncementWordTargetPowerGoSlower");
        String str = word;
        if (AppUtils.isValidPower(powerW)) {
            str = word.concat(AppUtils.format(", %s.", AppUtils.format(AppUtils.localize("AutoMessageCommaSepPowerFmt"), AppUtils.formatPower(powerW, true))));
        }
        if (isActive() && target) {
            presentNotification(str, NotificationType.Target, word, buildTargetJson(new IntHolder(powerW), MetricType4.Power));
        }
    }

    static void announceHeartRateOK(int bpm) {
        String word = AppUtils.localize("AnnouncementWordTargetHeartRateOK");
        String str = word;
        if (AppUtils.isValidHeartRate(bpm)) {
            str = word.concat(AppUtils.format(", %s.", AppUtils.format(AppUtils.localize("AutoMessageCommaSepHeartRateFmt"), AppUtils.formatHeartRate(bpm, true))));
        }
        if (isActive() && target) {
            presentNotification(str, NotificationType.Target, word, buildTargetJson(new IntValueHolder(bpm), MetricType4.HeartRate));
        }
    }

    static void announcePowerOK(int powerW) {
        String word = AppUtils.localize("AnnouncementWordTargetPowerOK");
        String str = word;
        if (AppUtils.isValidPower(powerW)) {
            str = word.concat(AppUtils.format(", %s.", AppUtils.format(AppUtils.localize("AutoMessageCommaSepPowerFmt"), AppUtils.formatPower(powerW, true))));
        }
        if (isActive() && target) {
            presentNotification(str, NotificationType.Target, word, buildTargetJson(new IntHolder(powerW), MetricType4.Power));
        }
    }

    /**
     * Speed variant of the target prompt, formatted in the active activity's distance unit like
     * the pace prompts.
     */
    static void announceSpeedGoFaster(double kph) {
        DistanceUnit2 unit = RunModel.getActiveActivity().getDistanceUnit();
        String word = AppUtils.localize("AnnouncementWordTargetSpeedGoFaster");
        String str = word;
        if (AppUtils.isValidSpeed(kph)) {
            str = word.concat(AppUtils.format(", %s.", AppUtils.format(AppUtils.localize("AutoMessageCommaSepSpeedFmt"), AppUtils.formatSpeed(unit, kph, true))));
        }
        if (isActive() && target) {
            presentNotification(str, NotificationType.Target, word, buildTargetJson(new FixedDoubleValue(kph), MetricType4.Speed));
        }
    }

    static void announceSpeedGoSlower(double kph) {
        DistanceUnit2 unit = RunModel.getActiveActivity().getDistanceUnit();
        String word = AppUtils.localize("AnnouncementWordTargetSpeedGoSlower");
        String str = word;
        if (AppUtils.isValidSpeed(kph)) {
            str = word.concat(AppUtils.format(", %s.", AppUtils.format(AppUtils.localize("AutoMessageCommaSepSpeedFmt"), AppUtils.formatSpeed(unit, kph, true))));
        }
        if (isActive() && target) {
            presentNotification(str, NotificationType.Target, word, buildTargetJson(new FixedDoubleValue(kph), MetricType4.Speed));
        }
    }

    static void announceSpeedOK(double kph) {
        DistanceUnit2 unit = RunModel.getActiveActivity().getDistanceUnit();
        String word = AppUtils.localize("AnnouncementWordTargetSpeedOK");
        String str = word;
        if (AppUtils.isValidSpeed(kph)) {
            str = word.concat(AppUtils.format(", %s.", AppUtils.format(AppUtils.localize("AutoMessageCommaSepSpeedFmt"), AppUtils.formatSpeed(unit, kph, true))));
        }
        if (isActive() && target) {
            presentNotification(str, NotificationType.Target, word, buildTargetJson(new FixedDoubleValue(kph), MetricType4.Speed));
        }
    }

    static void announceStepCadenceGoSlower(int cadenceSpm) {
        String word = AppUtils.localize("AnnouncementWordTargetStepCadenceGoSlower");
        String str = word;
        if (AppUtils.isValidStepCadence(cadenceSpm)) {
            str = word.concat(AppUtils.format(", %s.", AppUtils.format(AppUtils.localize("AutoMessageCommaSepStepCadenceFmt"), AppUtils.formatStepCadence(cadenceSpm, true))));
        }
        if (isActive() && target) {
            presentNotification(str, NotificationType.Target, word, buildTargetJson(new IntKey(cadenceSpm), MetricType4.StepCadence));
        }
    }

    static void announceStepCadenceOK(int cadenceSpm) {
        String word = AppUtils.localize("AnnouncementWordTargetStepCadenceOK");
        String str = word;
        if (AppUtils.isValidStepCadence(cadenceSpm)) {
            str = word.concat(AppUtils.format(", %s.", AppUtils.format(AppUtils.localize("AutoMessageCommaSepStepCadenceFmt"), AppUtils.formatStepCadence(cadenceSpm, true))));
        }
        if (isActive() && target) {
            presentNotification(str, NotificationType.Target, word, buildTargetJson(new IntKey(cadenceSpm), MetricType4.StepCadence));
        }
    }

    /**
     * Reports the target setting that gates every announce...GoFaster, GoSlower and OK
     * notification.
     */
    static boolean isTargetEnabled() {
        return target;
    }

    /**
     * Builds the begin-interval text from the current interval name plus its target. A target run
     * time wins and is formatted as a duration. A target distance is used only when there is no
     * time target, and the plain name is used when neither exists.
     */
    static void announceBeginInterval() {
        String intervalName = RunIntervalController.getCurrentIntervalName();
        Double targetRunTime = RunIntervalController.getIntervalTargetRunTime();
        if (targetRunTime != null) {
            intervalName = intervalName.concat(AppUtils.format(" %s", TimeFormat.formatDuration(targetRunTime, false)));
        } else {
            Double targetDistance = RunIntervalController.getIntervalTargetDistance();
            if (targetDistance != null) {
                intervalName = intervalName.concat(AppUtils.format(" %s", AppUtils.formatDistance(RunModel.getActiveActivity().getDistanceUnit(), targetDistance, false, true, false)));
            }
        }
        if (isActive() && isBeginInterval()) {
            presentNotification(intervalName, NotificationType.BeginInterval, intervalName, (JSONObject) null);
        }
    }

    /**
     * Posts an interval message with the given distance and time, flagged with setIsInterval.
     * Through the endIntervalKind test, Off never posts and LapsOnly posts only when isTargetPace
     * is true.
     */
    static void announceEndInterval(double km, double seconds, boolean isTargetPace) {
        if (isActive()) {
            if (endIntervalKind == LapMode.Always || (endIntervalKind == LapMode.LapsOnly && isTargetPace)) {
                AutoMessageBuilder createDefault = AutoMessageBuilder.createDefault(ShareType.Notify, LapEvent.EndInterval);
                createDefault.setDistance(km);
                createDefault.setTime(seconds);
                createDefault.setIsInterval(true);
                // Extras are attached only when FeatureGate reports this feature available.
                if (FeatureGate.isAvailable(Feature.AppleWatch)) {
                    createDefault.setExtras(buildEndIntervalJson(NotificationType.EndInterval, km, seconds));
                }
                createDefault.postAutoMessage();
            }
        }
    }

    /**
     * Resets every field, including the split indexes and the timer reference, and then fills the
     * settings from row key=1.
     */
    static void loadSettings() {
        AppLog.logMessage("Notify init");
        enabled = false;
        timeInterval = AnnouncementMode.Off;
        timeIntervalItems = null;
        distanceInterval = AnnouncementFrequency.Off;
        distanceIntervalItems = null;
        beginSplit = false;
        endSplit = false;
        endSplitItems = null;
        beginInterval = false;
        endIntervalKind = LapMode.Off;
        endIntervalItems = null;
        target = false;
        grandfather = false;
        timer = null;
        lastTimeIntervalIndex = 0;
        lastDistanceIntervalIndex = 0;
        lastSplitIndex = 0;
        SqlStatement sqlStatement = new SqlStatement("SELECT notifyEnabled, notifyAtTimeInterval, notifyAtTimeIntervalItems,notifyAtDistanceInterval, notifyAtDistanceIntervalItems, notifyBeginSplit, notifyEndSplit, notifyEndSplitItems, notifyBeginInterval, notifyEndIntervalKind, notifyEndIntervalItems, notifyTarget, notifyGrandfather FROM notify WHERE key=1");
        sqlStatement.step();
        // The reads follow the SELECT column order, so this sequence must match the column list
        // exactly; a new column needs its read at the same position.
        enabled = sqlStatement.getBoolean();
        timeInterval = AnnouncementMode.fromValue(sqlStatement.getInt());
        timeIntervalItems = sqlStatement.getString();
        distanceInterval = AnnouncementFrequency.fromValue(sqlStatement.getInt());
        distanceIntervalItems = sqlStatement.getString();
        beginSplit = sqlStatement.getBoolean();
        endSplit = sqlStatement.getBoolean();
        endSplitItems = sqlStatement.getString();
        beginInterval = sqlStatement.getBoolean();
        endIntervalKind = LapMode.fromCode(sqlStatement.getInt());
        endIntervalItems = sqlStatement.getString();
        target = sqlStatement.getBoolean();
        grandfather = sqlStatement.getBoolean();
        sqlStatement.close();
        // "-1" marks settings that were never stored; write the defaults
        if (timeIntervalItems.equals("-1")) {
            resetDefaults();
        }
    }

    /**
     * Master gate for every announcement: the enabled setting must be on, and either grandfather
     * is set or the Notify feature is available.
     */
    static boolean isActive() {
        return enabled && (grandfather || FeatureGate.isAvailable(Feature.Notify));
    }

    /**
     * Returns the item list for the event an auto message is built for. Events other than the four
     * listed give null, as do lists cleared by reset.
     */
    static String getItemsFor(LapEvent context) {
        String str = null;
        switch (context) {
            case AtTimeInterval:
                str = getTimeIntervalItems();
                break;
            case AtDistanceInterval:
                str = getDistanceIntervalItems();
                break;
            case EndSplit:
                str = getEndSplitItems();
                break;
            case EndInterval:
                str = getEndIntervalItems();
                break;
        }
        return str;
    }
}
