/*
 * Runs structured interval workouts during a run. A one-second repeating timer calls
 * updateIntervals, which checks whether the current interval's time, distance or location goal has
 * been met; when it has, insertInterval writes a runInterval row and advanceInterval steps to the
 * next interval or stage. The position in the workout is held in static fields that every method
 * shares: the stage, the number of finished passes through it, and the index within it.
 * saveIntervalState writes that position to the meter row key=1 and restoreState reads it back. On
 * the same tick, live heart rate, speed or pace, cadence and power readings are compared with
 * target ranges from the interval or the activity, and spoken and notifier alerts are issued with
 * a per-metric nag delay. init must reset the fields and subscribe to notifications before use,
 * and shutdown removes the subscription and the timer.
 */
package com.lanteza.meter;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * All state is static, so there is one interval session per process. Methods assume init has
 * already set the fields; for example, getCurrentInterval dereferences currentActivity whenever
 * the stage is active, and insertInterval numbers rows from intervalCount, which
 * restoreLastInterval loads.
 */
final class RunIntervalController {
    /**
     * Number of runInterval rows stored for the current run. insertInterval binds it as the next
     * sequenceID and then increments it, so rows are numbered 0, 1, 2 and so on.
     * restoreLastInterval relies on this when it reads row intervalCount - 1 as the latest one,
     * and finishRun uses a value above 0 to mean at least one boundary was recorded.
     */
    private static int intervalCount;
    /**
     * Position in the active stage's interval list. It is -1 when no stage is active, which makes
     * getCurrentInterval return null. advanceInterval increments it and wraps it to 0 at the end
     * of the list.
     */
    private static int intervalIndex;
    /**
     * Original kind of the interval that was current when the last row was written, or None if no
     * interval was running. finishRun uses it to label the trailing segment Lap or Extra.
     */
    private static MetricType3 lastIntervalType;
    /**
     * Activity whose warm-up, workout and cool-down lists are walked. startRunIntervals and
     * onActivityChanged replace it, and shutdown clears it.
     */
    private static Activity2 currentActivity;

    /**
     * Time of the last alert for each metric. A null value means no alert has been given yet, so
     * the first out-of-range reading is announced at once without waiting for the nag delay.
     */
    private static TimePoint cadenceAlertTime;
    private static TimePoint heartRateAlertTime;
    private static TimePoint powerAlertTime;
    private static TimePoint speedAlertTime;
    private static TimePoint strideAlertTime;

    /**
     * Set by a go-faster or go-slower alert and cleared by the matching OK message. An OK is only
     * spoken after an earlier alert, and only once per return into range.
     */
    private static boolean cadenceAlertPending;
    private static boolean heartRateAlertPending;
    private static boolean powerAlertPending;
    private static boolean speedAlertPending;
    private static boolean strideAlertPending;

    /**
     * One-second tick timer, or null when nothing is ticking. startTimer checks for null so it
     * never creates a second timer, and cancelTimer and shutdown set it back to null.
     */
    private static RepeatingTimer pendingTimer;
    /**
     * The single sink that init registers for both notifications. It is kept here so shutdown can
     * unsubscribe it.
     */
    private static ValueSink activityListener;

    /**
     * Figures reported when an interval ends. updateIntervals fills them just before
     * insertInterval, and the summaries read them. advanceInterval and init reset them to -1,
     * which marks them as unknown.
     */
    private static double intervalRunTime;
    private static double intervalDistance;

    /**
     * Target point of a Location interval, built by initLocationState. It is null for every other
     * kind, and a null value switches off the location check in updateIntervals.
     */
    private static TrackPoint lastLocation;
    /**
     * Distance to the target at the last tick that did not trigger. A value of 0 means no sample
     * has been saved yet, and the moving-away test depends on that.
     */
    private static double lastLocationDistance;
    /**
     * Run-elapsed time of the sample stored in lastLocationDistance. A boundary triggered by
     * moving away is back-dated to this time.
     */
    private static double savedTime;
    /**
     * Becomes true only once the runner has been farther from the target than the outer radius.
     * Starting an interval at the target point therefore does not end it immediately.
     */
    private static boolean locationStarted;

    /**
     * Run-elapsed offset at which the last interval row was written. The current interval's time
     * and distance are measured from here, and onActivityChanged and finishRun compare against it.
     */
    private static double intervalOffset;
    /**
     * Number of full passes through the current stage's list that have finished; it is compared
     * with the stage's repeat count.
     */
    private static int groupRunCount;
    /**
     * Current stage (WarmUp, Workout, CoolDown or None). It is persisted by its code in
     * saveIntervalState.
     */
    private static WorkoutStage intervalGroupType;

    /**
     * Resets location tracking for whichever interval is now current. advanceInterval, resetGroup
     * and startRunIntervals call it after every change, so distances to an earlier target never
     * carry over into a new interval.
     */
    private static void initLocationState() {
        ActivityInterval currentInterval = getCurrentInterval();
        if (currentInterval == null || currentInterval.getKind() != MetricType3.Location) {
            lastLocation = null;
        } else {
            // The interval's getAltitudeGain and getAltitudeLoss values are used as the two
            // coordinates of the target point.
            lastLocation = new TrackPoint(currentInterval.getAltitudeGain(), currentInterval.getAltitudeLoss());
        }
        lastLocationDistance = 0.0d;
        locationStarted = false;
    }

    /**
     * Clears the heart-rate, speed and cadence alert state, so a new interval alerts on those
     * metrics without a nag delay. The stride and power state is left as it is.
     */
    private static void clearAlertTimes() {
        heartRateAlertTime = null;
        speedAlertTime = null;
        cadenceAlertTime = null;

        heartRateAlertPending = false;
        speedAlertPending = false;
        cadenceAlertPending = false;
    }

    /**
     * Posts the completion notification and then tells RunModel that its data changed. It is the
     * last step of every insertInterval.
     */
    private static void notifyIntervalCompleted() {
        NotificationCenter.fire("RunIntervalCompletedNotification");
        RunModel.notifyModelUpdated();
    }

    /**
     * Writes the three fields that locate the runner in the workout to the single meter row, so
     * restoreState can resume at the same stage, pass and index. The binds must follow the order
     * of the placeholders.
     */
    static void saveIntervalState() {
        SqlStatement sqlStatement = SqlStatement.getCached("UPDATE meter SET cIntervalGroupID=?, cIntervalGroupTimesRun=?, cIntervalIndex=? WHERE key=1");
        sqlStatement.bindInt(intervalGroupType.getCode());
        sqlStatement.bindInt(groupRunCount);
        sqlStatement.bindInt(intervalIndex);
        sqlStatement.step();
        sqlStatement.resetAndDeactivate();
    }

    /**
     * Calls AnnouncementNotifier.announceBeginInterval. Both advanceInterval and resetGroup call
     * it right after a new interval's start has been announced during a running run.
     */
    private static void stopAlerts() {
        AnnouncementNotifier.announceBeginInterval();
    }

    /**
     * Reports the ending interval's intervalRunTime and intervalDistance to EmailUpdates and
     * AnnouncementNotifier. The announce flag is passed only to the notifier.
     */
    private static void sendIntervalUpdate(boolean announce) {
        EmailUpdates.sendEndIntervalUpdate(intervalRunTime, intervalDistance);
        AnnouncementNotifier.announceEndInterval(intervalRunTime, intervalDistance, announce);
    }

    /**
     * Prepares interval tracking for a run. currentActivity is set first because resetGroup picks
     * the first stage from it. With resume true, the stage, pass count and index already loaded by
     * restoreState are kept. With resume false, tracking starts again from the first non-empty
     * stage.
     */
    static void startRunIntervals(int runId, boolean resume) {
        currentActivity = RunModel.getActiveActivity();

        // Loads intervalCount, intervalOffset and lastIntervalType from the stored rows, so
        // sequence numbering continues after rows already written for this run.
        restoreLastInterval(runId);
        if (!resume) {
            resetGroup();
        }

        // Alert and location state start fresh in both cases, and then the tick timer starts.
        clearAlertTimes();
        initLocationState();
        startTimer();
    }

    /**
     * Creates a one-second timer only when none exists, so repeated calls never stack timers. Each
     * fire reaches updateIntervals through onTimerTick.
     */
    private static void startTimer() {
        if (pendingTimer == null) {
            RepeatingTimer timer = new RepeatingTimer(1.0d, new RepeatingTimer.TimerListener() {
                @Override
                void onFire(RepeatingTimer timer) {
                    RunIntervalController.onTimerTick();
                }
            });
            pendingTimer = timer;
        }
    }

    /**
     * Records a lap through markLapAt only when intervalLapEnabled is set, with addedManually
     * false. The tick timer is stopped in every case, even if no lap was written.
     */
    static void markLap(TimePoint time) {
        if (AppUtils.intervalLapEnabled) {
            markLapAt(time, false);
        }
        cancelTimer();
    }

    /**
     * Cancels the timer and forgets it; with no timer it does nothing.
     */
    private static void cancelTimer() {
        RepeatingTimer timer = pendingTimer;
        if (timer != null) {
            timer.cancel();
            pendingTimer = null;
        }
    }

    /**
     * Runs on every tick in two phases. First it checks whether the current interval's goal is met
     * by time, distance or location, and if so it fills the interval figures and inserts a row
     * that advances the workout. Then, if spoken or notifier alerts are on, it compares live
     * readings with target ranges. The second phase reads getCurrentInterval again, so after an
     * advance it uses the new interval's targets.
     */
    private static void updateIntervals() {
        double probeTime;
        ValueSource source;
        ElevationProfile profile;

        ActivityInterval currentInterval = getCurrentInterval();
        int runId = RunModel.getRunId();

        if (currentInterval != null) {
            // diff is how far past the goal the run is. profile.altitudeAt is subtracted from both
            // the interval start and the current time. Example: intervalOffset 100 with
            // altitudeAt(100) of 10 gives baseOffset 90; runElapsed 400 with altitudeAt(400) of 40
            // and a getMaxSpeed of 240 gives diff 400 - 40 - 90 - 240 = 30, so probeTime is 370.
            if (currentInterval.getKind() == MetricType3.RunTime) {
                profile = ElevationProfile.create(runId);
                double altitude = profile.altitudeAt(intervalOffset);
                double baseOffset = intervalOffset - altitude;
                double runElapsed = RunModel.getRunElapsed();

                double diff = runElapsed - profile.altitudeAt(runElapsed) - baseOffset - currentInterval.getMaxSpeed();
                // A negative diff means the goal is not yet reached, so nothing is written on this
                // tick.
                if (diff >= 0.0d) {
                    // Back-dates the row to the moment the goal was reached instead of the current
                    // tick. At most about one tick's worth of overshoot is removed.
                    probeTime = runElapsed - diff;

                    // Without a data source the figures keep their earlier values, which are -1
                    // after a reset, but the row is still inserted.
                    source = RunStore.dataList(runId);
                    if (source != null) {
                        Double runDistance = RunModel.getDistance();
                        // The figure comes from RunModel.getDistance, or -1 when that is null. The
                        // overshoot is removed only from a valid value; for example, 250 with diff
                        // 30 becomes 220.
                        intervalRunTime = runDistance != null ? runDistance.doubleValue() : -1.0d;
                        if (AppUtils.isValidDistance(intervalRunTime)) {
                            intervalRunTime -= diff;
                        }

                        intervalDistance = source.distanceOffsetAtTime(probeTime);
                        double totalDistance = RunModel.getDistanceTotal();
                        // Clamped so an interval never reports more distance than the whole run.
                        if (intervalDistance > totalDistance) {
                            intervalDistance = totalDistance;
                        }
                    }

                    // advance is true so the workout moves to the next interval; no notifier
                    // announcement is requested.
                    insertInterval(MetricType3.RunTime, probeTime, null, true, false);
                }
            } else if (currentInterval.getKind() == MetricType3.Distance) {
                // startOffset is the distance already covered when the interval began. Example:
                // total 1250, startOffset 200 and goal 1000 give targetDistance 50, so
                // probeDistance is 1200. probeTime is then the time at which 1200 was reached,
                // which is the exact crossing point rather than the current tick.
                double totalDistance = RunModel.getDistanceTotal();
                source = RunStore.dataList(runId);
                double startOffset = source != null ? source.distanceOffsetAtTime(intervalOffset) : 0.0d;
                double targetDistance = totalDistance - startOffset - currentInterval.getDistance();

                if (targetDistance >= 0.0d) {
                    double probeDistance = totalDistance - targetDistance;
                    // With no data source, both probeTime and the run-time figure fall back to 0.
                    probeTime = source != null ? source.timeOffsetAtDistance(probeDistance) : 0.0d;
                    intervalRunTime = source != null ? source.countAtDistance(probeDistance) : 0.0d;

                    Double runDistance = RunModel.getDistance();
                    // Capped at the value returned by RunModel.getDistance, the same value used as
                    // the run-time figure in the RunTime branch.
                    if (runDistance != null && intervalRunTime > runDistance.doubleValue()) {
                        intervalRunTime = runDistance.doubleValue();
                    }
                    intervalDistance = probeDistance;

                    insertInterval(MetricType3.Distance, probeTime, null, true, false);
                }
            } else if (currentInterval.getKind() == MetricType3.Location) {
                // The location check runs only when the session point is valid and the interval
                // has a target point.
                TrackPoint sessionPoint = RunModel.getLocationSession();
                if (AppUtils.isValidPoint(sessionPoint) && lastLocation != null) {
                    double runElapsed = RunModel.getRunElapsed();
                    double distance = sessionPoint.distanceToPoint(lastLocation);
                    double previousDistance = lastLocationDistance;

                    // Example with an outer radius of 50 and an inner radius of 10: a reading of
                    // 60 arms the check; 30 is saved at t=100; 20 is saved at t=101; 25 is farther
                    // than the previous 20, which lies within 50, so it triggers with insertTime
                    // 101, the closest sample. A reading of 8 would instead trigger at once with
                    // the current time.
                    if (!locationStarted && distance > AppUtils.targetLocationOuterDistance) {
                        locationStarted = true;
                    }

                    if (locationStarted) {
                        boolean atStart = distance <= AppUtils.targetLocationInnerDistance;
                        // Moving away again after the closest approach inside the start radius
                        boolean crossedBoundary = previousDistance > 0.0d &&
                                previousDistance <= AppUtils.targetLocationOuterDistance &&
                                distance > previousDistance;
                        // The requirement previousDistance > 0 stops the first armed sample from
                        // counting as moving away, because lastLocationDistance starts at 0 after
                        // initLocationState.
                        if (atStart || crossedBoundary) {
                            double insertTime;
                            if (crossedBoundary) {
                                // The moving-away case back-dates the row to the closest saved
                                // sample; the inner-radius case uses the current time.
                                insertTime = savedTime;
                            } else {
                                insertTime = runElapsed;
                            }

                            source = RunStore.dataList(runId);
                            if (source != null) {
                                // countAtTime gives the run-time figure at insertTime, capped in
                                // the same way as the other branches.
                                intervalRunTime = source.countAtTime(insertTime);
                                Double runDistance = RunModel.getDistance();
                                if (runDistance != null && intervalRunTime > runDistance.doubleValue()) {
                                    intervalRunTime = runDistance.doubleValue();
                                }

                                intervalDistance = source.distanceOffsetAtTime(insertTime);
                                double totalDistance = RunModel.getDistanceTotal();
                                if (intervalDistance > totalDistance) {
                                    intervalDistance = totalDistance;
                                }
                            }

                            // After this row is inserted the interval advances, and
                            // initLocationState then rebuilds the target for the next interval.
                            insertInterval(MetricType3.Location, insertTime, null, true, false);
                        } else {
                            // Only samples that do not trigger are saved, so previousDistance is
                            // the last sample that did not trigger.
                            lastLocationDistance = distance;
                            savedTime = runElapsed;
                        }
                    }
                }
            }
        }

        // Off turns off spoken alerts and Long adds the current reading to them. Notifier alerts
        // depend on their own two flags, so either kind can run without the other.
        ReminderLength target = Announcements.getTarget();
        boolean announce = target != ReminderLength.Off;
        boolean detailedAnnouncement = target == ReminderLength.Long;
        boolean sendEmail = AnnouncementNotifier.isActive() && AnnouncementNotifier.isTargetEnabled();

        if (announce || sendEmail) {
            // The same currentTime is stamped on every alert given during this tick.
            TimePoint currentTime = RunModel.getCurrentTime();
            ActivityInterval interval = getCurrentInterval();

            boolean heartRateTarget = false;
            boolean speedTarget = false;
            boolean paceTarget = false;
            boolean crankCadenceTarget = false;
            boolean powerTarget = false;
            boolean strideCadenceTarget = false;

            int minHeartRate = 0;
            int maxHeartRate = 0;
            double minSpeed = 0.0d;
            double maxSpeed = 0.0d;
            double minPace = 0.0d;
            double maxPace = 0.0d;
            int minCrankCadence = 0;
            int maxCrankCadence = 0;
            int minPower = 0;
            int maxPower = 0;
            int minStrideCadence = 0;
            int maxStrideCadence = 0;

            // Each target range is taken from the interval when its maximum is positive and not
            // below its minimum. Otherwise the activity's range is used under the same test. For
            // heart rate, the interval's getEndIndex is the maximum and getStartHeartRate the
            // minimum. Example: 140 to 160 qualifies, while a maximum of 0, or a minimum of 170
            // with a maximum of 160, falls through to the activity.
            if (interval != null && interval.getEndIndex() > 0 && interval.getEndIndex() - interval.getStartHeartRate() >= 0) {
                heartRateTarget = true;
                minHeartRate = interval.getStartHeartRate();
                maxHeartRate = interval.getEndIndex();
            } else if (currentActivity != null && currentActivity.getHeartRateMaxTarget() > 0 && currentActivity.getHeartRateMaxTarget() - currentActivity.getHeartRateMinTarget() >= 0) {
                heartRateTarget = true;
                minHeartRate = currentActivity.getHeartRateMinTarget();
                maxHeartRate = currentActivity.getHeartRateMaxTarget();
            }

            // Speed bounds come from the interval's getPace and getPaceMax. They are converted to
            // the display unit and rounded to 2 places, so comparisons use the figures the user
            // sees.
            if (interval != null && interval.getPaceMax() > 0.0d && interval.getPaceMax() - interval.getPace() >= 0.0d) {
                speedTarget = true;
                minSpeed = AppUtils.roundTo(AppUtils.convertSpeed(AppUtils.distanceMeasure, interval.getPace()), 2);
                maxSpeed = AppUtils.roundTo(AppUtils.convertSpeed(AppUtils.distanceMeasure, interval.getPaceMax()), 2);
            } else if (currentActivity != null && currentActivity.getSpeedMaxTarget() > 0.0d && currentActivity.getSpeedMaxTarget() - currentActivity.getSpeedMinTarget() >= 0.0d) {
                speedTarget = true;
                minSpeed = AppUtils.roundTo(AppUtils.convertSpeed(AppUtils.distanceMeasure, currentActivity.getSpeedMinTarget()), 2);
                maxSpeed = AppUtils.roundTo(AppUtils.convertSpeed(AppUtils.distanceMeasure, currentActivity.getSpeedMaxTarget()), 2);
            }

            // Pace bounds come from the interval's getCadence and getCadenceMax. They are
            // converted to the display unit and rounded to whole numbers.
            if (interval != null && interval.getCadenceMax() > 0.0d && interval.getCadenceMax() - interval.getCadence() >= 0.0d) {
                paceTarget = true;
                minPace = (double) Math.round(AppUtils.convertPace(AppUtils.distanceMeasure, interval.getCadence()));
                maxPace = (double) Math.round(AppUtils.convertPace(AppUtils.distanceMeasure, interval.getCadenceMax()));
            } else if (currentActivity != null && currentActivity.getPaceMaxTarget() > 0.0d && currentActivity.getPaceMaxTarget() - currentActivity.getPaceMinTarget() >= 0.0d) {
                paceTarget = true;
                minPace = (double) Math.round(AppUtils.convertPace(AppUtils.distanceMeasure, currentActivity.getPaceMinTarget()));
                maxPace = (double) Math.round(AppUtils.convertPace(AppUtils.distanceMeasure, currentActivity.getPaceMaxTarget()));
            }

            // The crank cadence bounds come from the interval's heart rate getters. The reading is
            // taken from RunModel.getCurrentLap.
            if (interval != null && interval.getMaxHeartRate() > 0 && interval.getMaxHeartRate() - interval.getMinHeartRate() >= 0) {
                crankCadenceTarget = true;
                minCrankCadence = interval.getMinHeartRate();
                maxCrankCadence = interval.getMaxHeartRate();
            } else if (currentActivity != null && currentActivity.getCrankCadenceMaxTarget() > 0 && currentActivity.getCrankCadenceMaxTarget() - currentActivity.getCrankCadenceMinTarget() >= 0) {
                crankCadenceTarget = true;
                minCrankCadence = currentActivity.getCrankCadenceMinTarget();
                maxCrankCadence = currentActivity.getCrankCadenceMaxTarget();
            }

            // Power bounds come from the interval's getStartOffset as the minimum and getStepCount
            // as the maximum.
            if (interval != null && interval.getStepCount() > 0 && interval.getStepCount() - interval.getStartOffset() >= 0) {
                powerTarget = true;
                minPower = interval.getStartOffset();
                maxPower = interval.getStepCount();
            } else if (currentActivity != null && currentActivity.getPowerMaxTarget() > 0 && currentActivity.getPowerMaxTarget() - currentActivity.getPowerMinTarget() >= 0) {
                powerTarget = true;
                minPower = currentActivity.getPowerMinTarget();
                maxPower = currentActivity.getPowerMaxTarget();
            }

            // Stride cadence bounds come from the interval's getLapCount as the minimum and
            // getLapDuration as the maximum.
            if (interval != null && interval.getLapDuration() > 0.0d && interval.getLapDuration() - interval.getLapCount() >= 0.0d) {
                strideCadenceTarget = true;
                minStrideCadence = interval.getLapCount();
                maxStrideCadence = interval.getLapDuration();
            } else if (currentActivity != null && currentActivity.getStrideCadenceMaxTarget() > 0.0d && currentActivity.getStrideCadenceMaxTarget() - currentActivity.getStrideCadenceMinTarget() >= 0.0d) {
                strideCadenceTarget = true;
                minStrideCadence = currentActivity.getStrideCadenceMinTarget();
                maxStrideCadence = currentActivity.getStrideCadenceMaxTarget();
            }

            // Each alert repeats no more often than AppUtils.targetNagTime
            if (heartRateTarget) {
                // The reading comes from RunModel.getCurrentCadence(false). Example with
                // targetNagTime 30: low at t=0 announces; low at t=10 is silent; low at t=35
                // announces again; back in range at t=40, the OK waits until t=65, which is 30 s
                // after the last alert.
                Integer heartRate = RunModel.getCurrentCadence(false);
                if (heartRate != null && AppUtils.isValidHeartRate(heartRate)) {
                    if (heartRate < minHeartRate) {
                        if (heartRateAlertTime == null || currentTime.secondsSince(heartRateAlertTime) >= AppUtils.targetNagTime) {
                            if (announce) {
                                // In short mode 0 is passed in place of the reading.
                                Announcer.announceHeartRateGoFaster(detailedAnnouncement ? heartRate.intValue() : 0);
                            }
                            if (sendEmail) {
                                AnnouncementNotifier.announceHeartRateGoFaster(heartRate);
                            }
                            heartRateAlertTime = currentTime;
                            heartRateAlertPending = true;
                        }
                    } else if (heartRate > maxHeartRate) {
                        if (heartRateAlertTime == null || currentTime.secondsSince(heartRateAlertTime) >= AppUtils.targetNagTime) {
                            if (announce) {
                                Announcer.announceHeartRateGoSlower(detailedAnnouncement ? heartRate.intValue() : 0);
                            }
                            if (sendEmail) {
                                AnnouncementNotifier.announceHeartRateGoSlower(heartRate);
                            }
                            heartRateAlertTime = currentTime;
                            heartRateAlertPending = true;
                        }
                    } else if (heartRateAlertPending && currentTime.secondsSince(heartRateAlertTime) >= AppUtils.targetNagTime) {
                        if (announce) {
                            Announcer.announceHeartRateOK(detailedAnnouncement ? heartRate.intValue() : 0);
                        }
                        if (sendEmail) {
                            AnnouncementNotifier.announceHeartRateOK(heartRate);
                        }
                        heartRateAlertTime = currentTime;
                        heartRateAlertPending = false;
                    }
                }
            }

            // Speed-based activities compare speed and all others compare pace. Both try the
            // sensor reading first. When that is missing or invalid and the run has no power data,
            // they use stride-based readings, or failing those, stored-run readings.
            if (currentActivity != null && currentActivity.isSpeedBased()) {
                if (speedTarget) {
                    Double speedSensor = DeviceCapabilities.getSpeedReading();
                    if (speedSensor != null && AppUtils.isValidSpeed(speedSensor)) {
                        // Rounded to 2 places like the bounds, so a reading equal to a bound on
                        // screen counts as in range.
                        double speedDisplay = AppUtils.roundTo(AppUtils.convertSpeed(AppUtils.distanceMeasure, speedSensor), 2);
                        if (speedDisplay < minSpeed) {
                            if (speedAlertTime == null || currentTime.secondsSince(speedAlertTime) >= AppUtils.targetNagTime) {
                                if (announce) {
                                    // In short mode -1 is passed in place of the speed.
                                    Announcer.announceSpeedGoFaster(detailedAnnouncement ? speedSensor.doubleValue() : -1.0d);
                                }
                                if (sendEmail) {
                                    AnnouncementNotifier.announceSpeedGoFaster(speedSensor);
                                }
                                speedAlertTime = currentTime;
                                speedAlertPending = true;
                            }
                        } else if (speedDisplay > maxSpeed) {
                            if (speedAlertTime == null || currentTime.secondsSince(speedAlertTime) >= AppUtils.targetNagTime) {
                                if (announce) {
                                    Announcer.announceSpeedGoSlower(detailedAnnouncement ? speedSensor.doubleValue() : -1.0d);
                                }
                                if (sendEmail) {
                                    AnnouncementNotifier.announceSpeedGoSlower(speedSensor);
                                }
                                speedAlertTime = currentTime;
                                speedAlertPending = true;
                            }
                        } else if (speedAlertPending && currentTime.secondsSince(speedAlertTime) >= AppUtils.targetNagTime) {
                            if (announce) {
                                Announcer.announceSpeedOK(detailedAnnouncement ? speedSensor.doubleValue() : -1.0d);
                            }
                            if (sendEmail) {
                                AnnouncementNotifier.announceSpeedOK(speedSensor);
                            }
                            speedAlertTime = currentTime;
                            speedAlertPending = false;
                        }
                    } else if (!RevolutionStats.hasPowerData(runId)) {
                        // For runs with stride data, the speed comes from
                        // RunModel.getSpeedFallback and uses the same three-way test as the sensor
                        // branch.
                        if (StepRunData.hasStrideData(runId)) {
                            Double speed = RunModel.getSpeedFallback();
                            if (speed != null && AppUtils.isValidSpeed(speed)) {
                                double speedDisplay = AppUtils.roundTo(AppUtils.convertSpeed(AppUtils.distanceMeasure, speed), 2);
                                if (speedDisplay < minSpeed) {
                                    if (speedAlertTime == null || currentTime.secondsSince(speedAlertTime) >= AppUtils.targetNagTime) {
                                        if (announce) {
                                            Announcer.announceSpeedGoFaster(detailedAnnouncement ? speed.doubleValue() : -1.0d);
                                        }
                                        if (sendEmail) {
                                            AnnouncementNotifier.announceSpeedGoFaster(speed);
                                        }
                                        speedAlertTime = currentTime;
                                        speedAlertPending = true;
                                    }
                                } else if (speedDisplay > maxSpeed) {
                                    if (speedAlertTime == null || currentTime.secondsSince(speedAlertTime) >= AppUtils.targetNagTime) {
                                        if (announce) {
                                            Announcer.announceSpeedGoSlower(detailedAnnouncement ? speed.doubleValue() : -1.0d);
                                        }
                                        if (sendEmail) {
                                            AnnouncementNotifier.announceSpeedGoSlower(speed);
                                        }
                                        speedAlertTime = currentTime;
                                        speedAlertPending = true;
                                    }
                                } else if (speedAlertPending && currentTime.secondsSince(speedAlertTime) >= AppUtils.targetNagTime) {
                                    if (announce) {
                                        Announcer.announceSpeedOK(detailedAnnouncement ? speed.doubleValue() : -1.0d);
                                    }
                                    if (sendEmail) {
                                        AnnouncementNotifier.announceSpeedOK(speed);
                                    }
                                    speedAlertTime = currentTime;
                                    speedAlertPending = false;
                                }
                            }
                        } else if (ElevationData.isStoredRun(runId)) {
                            Double paceLive = RunModel.getSpeedFallback();
                            Double paceAuto = RunModel.getSpeed();
                            if (paceLive != null && AppUtils.isValidSpeed(paceLive) && paceAuto != null && AppUtils.isValidSpeed(paceAuto)) {
                                double paceLiveDisplay = AppUtils.roundTo(AppUtils.convertSpeed(AppUtils.distanceMeasure, paceLive), 2);
                                double paceAutoDisplay = AppUtils.roundTo(AppUtils.convertSpeed(AppUtils.distanceMeasure, paceAuto), 2);

                                boolean liveHigh = paceLiveDisplay < minSpeed;
                                boolean liveLow = paceLiveDisplay > maxSpeed;
                                boolean liveInRange = !liveHigh && !liveLow;
                                boolean autoHigh = paceAutoDisplay < minSpeed;
                                boolean autoLow = paceAutoDisplay > maxSpeed;
                                boolean autoInRange = !autoHigh && !autoLow;

                                if (liveHigh && autoHigh) {
                                    if (speedAlertTime == null || currentTime.secondsSince(speedAlertTime) >= AppUtils.targetNagTime) {
                                        if (announce) {
                                            // The value announced is the RunModel.getSpeed
                                            // reading.
                                            Announcer.announceSpeedGoFaster(detailedAnnouncement ? paceAuto.doubleValue() : -1.0d);
                                        }
                                        if (sendEmail) {
                                            AnnouncementNotifier.announceSpeedGoFaster(paceAuto);
                                        }
                                        speedAlertTime = currentTime;
                                        speedAlertPending = true;
                                    }
                                } else if (liveLow && autoLow) {
                                    if (speedAlertTime == null || currentTime.secondsSince(speedAlertTime) >= AppUtils.targetNagTime) {
                                        if (announce) {
                                            Announcer.announceSpeedGoSlower(detailedAnnouncement ? paceAuto.doubleValue() : -1.0d);
                                        }
                                        if (sendEmail) {
                                            AnnouncementNotifier.announceSpeedGoSlower(paceAuto);
                                        }
                                        speedAlertTime = currentTime;
                                        speedAlertPending = true;
                                    }
                                } else if (liveInRange && autoInRange && speedAlertPending &&
                                        currentTime.secondsSince(speedAlertTime) >= AppUtils.targetNagTime) {
                                    if (announce) {
                                        Announcer.announceSpeedOK(detailedAnnouncement ? paceAuto.doubleValue() : -1.0d);
                                    }
                                    if (sendEmail) {
                                        AnnouncementNotifier.announceSpeedOK(paceAuto);
                                    }
                                    speedAlertTime = currentTime;
                                    speedAlertPending = false;
                                }
                            }
                        }
                    }
                }
            } else if (paceTarget) {
                // Pace is compared in the opposite sense: a pace above maxPace is too slow, so it
                // asks the runner to go faster. Example: with a range of 300 to 330, a display of
                // 345 gives go faster and 290 gives go slower.
                Double speedSensor = DeviceCapabilities.getSpeedReading();
                if (speedSensor != null && AppUtils.isValidSpeed(speedSensor)) {
                    // The speed reading is turned into a pace value before it is converted and
                    // rounded like the bounds.
                    double paceValue = AppUtils.toSpeedValue(speedSensor);
                    double paceDisplay = Math.round(AppUtils.convertPace(AppUtils.distanceMeasure, paceValue));
                    // Paces above 359999 s are reported as unknown (-1)
                    double sendValue = paceValue > 359999.0d ? -1.0d : paceValue;
                    if (paceDisplay > maxPace) {
                        if (speedAlertTime == null || currentTime.secondsSince(speedAlertTime) >= AppUtils.targetNagTime) {
                            if (announce) {
                                Announcer.announcePaceGoFaster(detailedAnnouncement ? sendValue : -1.0d);
                            }
                            if (sendEmail) {
                                AnnouncementNotifier.announcePaceGoFaster(sendValue);
                            }
                            speedAlertTime = currentTime;
                            speedAlertPending = true;
                        }
                    } else if (paceDisplay < minPace) {
                        if (speedAlertTime == null || currentTime.secondsSince(speedAlertTime) >= AppUtils.targetNagTime) {
                            if (announce) {
                                Announcer.announcePaceGoSlower(detailedAnnouncement ? sendValue : -1.0d);
                            }
                            if (sendEmail) {
                                AnnouncementNotifier.announcePaceGoSlower(sendValue);
                            }
                            speedAlertTime = currentTime;
                            speedAlertPending = true;
                        }
                    } else if (speedAlertPending && currentTime.secondsSince(speedAlertTime) >= AppUtils.targetNagTime) {
                        if (announce) {
                            Announcer.announcePaceOK(detailedAnnouncement ? sendValue : -1.0d);
                        }
                        if (sendEmail) {
                            AnnouncementNotifier.announcePaceOK(sendValue);
                        }
                        speedAlertTime = currentTime;
                        speedAlertPending = false;
                    }
                } else if (!RevolutionStats.hasPowerData(runId)) {
                    // For runs with stride data the pace comes from RunModel.getPaceValue.
                    // sendValue is worked out only when a message is actually given.
                    if (StepRunData.hasStrideData(runId)) {
                        Double paceValue = RunModel.getPaceValue();
                        if (paceValue != null && AppUtils.isValidPace(paceValue)) {
                            double paceDisplay = Math.round(AppUtils.convertPace(AppUtils.distanceMeasure, paceValue.doubleValue()));
                            if (paceDisplay > maxPace) {
                                if (speedAlertTime == null || currentTime.secondsSince(speedAlertTime) >= AppUtils.targetNagTime) {
                                    double sendValue = paceValue > 359999.0d ? -1.0d : paceValue;
                                    if (announce) {
                                        Announcer.announcePaceGoFaster(detailedAnnouncement ? sendValue : -1.0d);
                                    }
                                    if (sendEmail) {
                                        AnnouncementNotifier.announcePaceGoFaster(sendValue);
                                    }
                                    speedAlertTime = currentTime;
                                    speedAlertPending = true;
                                }
                            } else if (paceDisplay < minPace) {
                                if (speedAlertTime == null || currentTime.secondsSince(speedAlertTime) >= AppUtils.targetNagTime) {
                                    double sendValue = paceValue > 359999.0d ? -1.0d : paceValue;
                                    if (announce) {
                                        Announcer.announcePaceGoSlower(detailedAnnouncement ? sendValue : -1.0d);
                                    }
                                    if (sendEmail) {
                                        AnnouncementNotifier.announcePaceGoSlower(sendValue);
                                    }
                                    speedAlertTime = currentTime;
                                    speedAlertPending = true;
                                }
                            } else if (speedAlertPending && currentTime.secondsSince(speedAlertTime) >= AppUtils.targetNagTime) {
                                double sendValue = paceValue > 359999.0d ? -1.0d : paceValue;
                                if (announce) {
                                    Announcer.announcePaceOK(detailedAnnouncement ? sendValue : -1.0d);
                                }
                                if (sendEmail) {
                                    AnnouncementNotifier.announcePaceOK(sendValue);
                                }
                                speedAlertTime = currentTime;
                                speedAlertPending = false;
                            }
                        }
                    } else if (ElevationData.isStoredRun(runId)) {
                        // For a stored run, both getPaceValue and getPaceLive must be valid and
                        // must agree on the side of the range. The value announced is the
                        // getPaceLive one.
                        Double paceTime = RunModel.getPaceValue();
                        Double paceLive = RunModel.getPaceLive();
                        if (paceTime != null && AppUtils.isValidPace(paceTime) && paceLive != null && AppUtils.isValidPace(paceLive)) {
                            double paceTimeDisplay = Math.round(AppUtils.convertPace(AppUtils.distanceMeasure, paceTime.doubleValue()));
                            double paceLiveDisplay = Math.round(AppUtils.convertPace(AppUtils.distanceMeasure, paceLive.doubleValue()));

                            boolean timeHigh = paceTimeDisplay > maxPace;
                            boolean timeLow = paceTimeDisplay < minPace;
                            boolean timeInRange = !timeHigh && !timeLow;
                            boolean liveHigh = paceLiveDisplay > maxPace;
                            boolean liveLow = paceLiveDisplay < minPace;
                            boolean liveInRange = !liveHigh && !liveLow;

                            if (timeHigh && liveHigh) {
                                if (speedAlertTime == null || currentTime.secondsSince(speedAlertTime) >= AppUtils.targetNagTime) {
                                    double sendValue = paceLive > 359999.0d ? -1.0d : paceLive;
                                    if (announce) {
                                        Announcer.announcePaceGoFaster(detailedAnnouncement ? sendValue : -1.0d);
                                    }
                                    if (sendEmail) {
                                        AnnouncementNotifier.announcePaceGoFaster(sendValue);
                                    }
                                    speedAlertTime = currentTime;
                                    speedAlertPending = true;
                                }
                            } else if (timeLow && liveLow) {
                                if (speedAlertTime == null || currentTime.secondsSince(speedAlertTime) >= AppUtils.targetNagTime) {
                                    double sendValue = paceLive > 359999.0d ? -1.0d : paceLive;
                                    if (announce) {
                                        Announcer.announcePaceGoSlower(detailedAnnouncement ? sendValue : -1.0d);
                                    }
                                    if (sendEmail) {
                                        AnnouncementNotifier.announcePaceGoSlower(sendValue);
                                    }
                                    speedAlertTime = currentTime;
                                    speedAlertPending = true;
                                }
                            } else if (timeInRange && liveInRange && speedAlertPending && currentTime.secondsSince(speedAlertTime) >= AppUtils.targetNagTime) {
                                double sendValue = paceLive > 359999.0d ? -1.0d : paceLive;
                                if (announce) {
                                    Announcer.announcePaceOK(detailedAnnouncement ? sendValue : -1.0d);
                                }
                                if (sendEmail) {
                                    AnnouncementNotifier.announcePaceOK(sendValue);
                                }
                                speedAlertTime = currentTime;
                                speedAlertPending = false;
                            }
                        }
                    }
                }
            }

            if (crankCadenceTarget) {
                // A null lap result or an invalid index skips the crank cadence check for this
                // tick.
                TimedIndex currentCrankCadence = RunModel.getCurrentLap(false);
                if (currentCrankCadence != null) {
                    int crankValue = currentCrankCadence.index;
                    if (AppUtils.isValidCadence(crankValue)) {
                        if (crankValue < minCrankCadence) {
                            if (cadenceAlertTime == null || currentTime.secondsSince(cadenceAlertTime) >= AppUtils.targetNagTime) {
                                if (announce) {
                                    Announcer.announceCycleCadenceGoFaster(detailedAnnouncement ? crankValue : -1);
                                }
                                if (sendEmail) {
                                    AnnouncementNotifier.announceCycleCadenceGoFaster(crankValue);
                                }
                                cadenceAlertTime = currentTime;
                                cadenceAlertPending = true;
                            }
                        } else if (crankValue > maxCrankCadence) {
                            if (cadenceAlertTime == null || currentTime.secondsSince(cadenceAlertTime) >= AppUtils.targetNagTime) {
                                if (announce) {
                                    Announcer.announceCycleCadenceGoSlower(detailedAnnouncement ? crankValue : -1);
                                }
                                if (sendEmail) {
                                    AnnouncementNotifier.announceCycleCadenceGoSlower(crankValue);
                                }
                                cadenceAlertTime = currentTime;
                                cadenceAlertPending = true;
                            }
                        } else if (cadenceAlertPending && currentTime.secondsSince(cadenceAlertTime) >= AppUtils.targetNagTime) {
                            if (announce) {
                                Announcer.announceCycleCadenceOK(detailedAnnouncement ? crankValue : -1);
                            }
                            if (sendEmail) {
                                AnnouncementNotifier.announceCycleCadenceOK(crankValue);
                            }
                            cadenceAlertTime = currentTime;
                            cadenceAlertPending = false;
                        }
                    }
                }
            }

            if (strideCadenceTarget) {
                // The stride cadence reading comes from RunModel.getCadence and must pass
                // isValidStepCadence.
                Integer strideCadence = RunModel.getCadence();
                if (strideCadence != null && AppUtils.isValidStepCadence(strideCadence)) {
                    if (strideCadence < minStrideCadence) {
                        if (strideAlertTime == null || currentTime.secondsSince(strideAlertTime) >= AppUtils.targetNagTime) {
                            if (announce) {
                                Announcer.announceStepCadenceGoFaster(detailedAnnouncement ? strideCadence.intValue() : -1);
                            }
                            if (sendEmail) {
                                AnnouncementNotifier.announceStepCadenceGoFaster(strideCadence);
                            }
                            strideAlertTime = currentTime;
                            strideAlertPending = true;
                        }
                    } else if (strideCadence > maxStrideCadence) {
                        if (strideAlertTime == null || currentTime.secondsSince(strideAlertTime) >= AppUtils.targetNagTime) {
                            if (announce) {
                                Announcer.announceStepCadenceGoSlower(detailedAnnouncement ? strideCadence.intValue() : -1);
                            }
                            if (sendEmail) {
                                AnnouncementNotifier.announceStepCadenceGoSlower(strideCadence);
                            }
                            strideAlertTime = currentTime;
                            strideAlertPending = true;
                        }
                    } else if (strideAlertPending && currentTime.secondsSince(strideAlertTime) >= AppUtils.targetNagTime) {
                        if (announce) {
                            Announcer.announceStepCadenceOK(detailedAnnouncement ? strideCadence.intValue() : -1);
                        }
                        if (sendEmail) {
                            AnnouncementNotifier.announceStepCadenceOK(strideCadence);
                        }
                        strideAlertTime = currentTime;
                        strideAlertPending = false;
                    }
                }
            }

            if (powerTarget) {
                // The power reading is the start field of RunModel.getRunSteps(false). A null
                // result or an invalid value skips the check.
                IndexRange currentPower = RunModel.getRunSteps(false);
                if (currentPower != null && AppUtils.isValidPower(currentPower.start)) {
                    int powerValue = currentPower.start;
                    if (powerValue < minPower) {
                        if (powerAlertTime == null || currentTime.secondsSince(powerAlertTime) >= AppUtils.targetNagTime) {
                            if (announce) {
                                Announcer.announcePowerGoFaster(detailedAnnouncement ? powerValue : -1);
                            }
                            if (sendEmail) {
                                AnnouncementNotifier.announcePowerGoFaster(powerValue);
                            }
                            powerAlertTime = currentTime;
                            powerAlertPending = true;
                        }
                    } else if (powerValue > maxPower) {
                        if (powerAlertTime == null || currentTime.secondsSince(powerAlertTime) >= AppUtils.targetNagTime) {
                            if (announce) {
                                Announcer.announcePowerGoSlower(detailedAnnouncement ? powerValue : -1);
                            }
                            if (sendEmail) {
                                AnnouncementNotifier.announcePowerGoSlower(powerValue);
                            }
                            powerAlertTime = currentTime;
                            powerAlertPending = true;
                        }
                    } else if (powerAlertPending && currentTime.secondsSince(powerAlertTime) >= AppUtils.targetNagTime) {
                        if (announce) {
                            Announcer.announcePowerOK(detailedAnnouncement ? powerValue : -1);
                        }
                        if (sendEmail) {
                            AnnouncementNotifier.announcePowerOK(powerValue);
                        }
                        powerAlertTime = currentTime;
                        powerAlertPending = false;
                    }
                }
            }
        }
    }

    /**
     * Restarts only a timer that already exists, so a significant time change while idle does not
     * start ticking.
     */
    private static void restartTimer() {
        if (pendingTimer != null) {
            cancelTimer();
            startTimer();
        }
    }

    /**
     * Handles a change of the selected activity. When the id changes during a Running or Stopped
     * run and either activity has warm-up, workout or cool-down entries, the segment so far is
     * closed and the workout restarts from the new activity's first stage. In every other case
     * only currentActivity is swapped.
     */
    private static void onActivityChanged() {
        Activity2 previousActivity = currentActivity;
        Activity2 activity = RunModel.getActiveActivity();
        if (previousActivity != null && activity.getActivityId() != previousActivity.getActivityId()) {
            RunState state = RunModel.getRunState();
            if (state == RunState.Running || state == RunState.Stopped) {
                boolean previousHasIntervals = previousActivity.getWarmUps().size() > 0
                        || previousActivity.getIntervalsWorkouts().size() > 0
                        || previousActivity.getCoolDowns().size() > 0;
                boolean newHasIntervals = activity.getWarmUps().size() > 0
                        || activity.getIntervalsWorkouts().size() > 0
                        || activity.getCoolDowns().size() > 0;
                if (previousHasIntervals || newHasIntervals) {
                    if (!RunModel.isRunReadOnly()) {
                        double runElapsed = RunModel.getRunElapsed();
                        // A Lap row is written only for a writable run and at least 1 s after the
                        // last row, which avoids zero-length segments. It is inserted while
                        // currentActivity is still the previous activity, so any current
                        // interval's name and kind describe the old workout, and advance is false.
                        if (runElapsed - intervalOffset >= 1.0d) {
                            // The previous activity's label names the lap only when that activity
                            // had no intervals.
                            String name = previousHasIntervals ? null : previousActivity.getName().getLabel();
                            insertInterval(MetricType3.Lap, runElapsed, name, false, false);
                        }
                    }
                    // Set before resetGroup because advanceGroup chooses the first stage from
                    // currentActivity.
                    currentActivity = activity;
                    resetGroup();
                }
            }
        }
        currentActivity = activity;
    }

    /**
     * Timer callback that runs one check of goals and targets.
     */
    static void onTimerTick() {
        updateIntervals();
    }

    /**
     * Notification entry point for a change of the selected activity.
     */
    static void onActivitySelected() {
        onActivityChanged();
    }

    /**
     * Notification entry point for a significant time change; it restarts the tick timer.
     */
    static void onSignificantTimeChange() {
        restartTimer();
    }

    /**
     * Speaks the activity-completed name only when begin-interval announcements are on and a
     * speech engine is available. Without a voice, nothing is announced here.
     */
    private static void announceActivityCompleted() {
        if (!Announcements.isBeginInterval()) {
            return;
        }
        if (SpeechController.isEngineAvailable()) {
            Announcer.announceInterval(ActivityInterval.intervalName(WorkoutStepType.ActivityCompleted));
        }
    }

    /**
     * Does nothing when name, number and repeat announcements are all off. A disabled name is
     * passed as null, with or without an installed voice. Number and repeat are
     * passed as 0 when disabled.
     */
    private static void announceIntervalStart() {
        if (!Announcements.isBeginInterval() && !Announcements.isBeginIntervalNumber() && !Announcements.isBeginIntervalRepetition()) {
            return;
        }
        ActivityInterval currentInterval = getCurrentInterval();
        if (currentInterval != null) {
            // A None name type means a custom name: its text is spoken if it is not empty, and
            // otherwise the generic begin-interval name is used. Without a voice engine the
            // NoVoiceInstalled cue replaces any name, but the number and repetition are still
            // passed on.
            WorkoutStepType nameType = WorkoutStepType.fromCode(currentInterval.getSplits().getIndex());
            boolean voiceInstalled = SpeechController.isEngineAvailable();
            int number = 0;
            if (Announcements.isBeginIntervalNumber()) {
                number = getIntervalNumber();
            }
            int repetition = 0;
            if (Announcements.isBeginIntervalRepetition()) {
                repetition = getGroupRepetition();
            }
            if (nameType == WorkoutStepType.None) {
                String customName = currentInterval.getSplits().getText();
                if (customName != null && customName.length() > 0) {
                    if (voiceInstalled) {
                        Announcer.announceBeginIntervalTitle(Announcements.isBeginInterval() ? customName : null, number, repetition);
                    } else {
                        Announcer.announceBeginIntervalDetails(Announcements.isBeginInterval() ? VoiceCue.NoVoiceInstalled : null, number, repetition);
                    }
                } else if (voiceInstalled) {
                    Announcer.announceBeginIntervalTitle(Announcements.isBeginInterval() ? ActivityInterval.intervalName(WorkoutStepType.BeginInterval) : null, number, repetition);
                } else {
                    Announcer.announceBeginIntervalDetails(Announcements.isBeginInterval() ? VoiceCue.NoVoiceInstalled : null, number, repetition);
                }
            } else {
                // The Current name type is spoken as the generic begin-interval name.
                if (nameType == WorkoutStepType.Current) {
                    nameType = WorkoutStepType.BeginInterval;
                }
                if (voiceInstalled) {
                    Announcer.announceBeginIntervalTitle(Announcements.isBeginInterval() ? ActivityInterval.intervalName(nameType) : null, number, repetition);
                } else {
                    Announcer.announceBeginIntervalDetails(Announcements.isBeginInterval() ? VoiceCue.NoVoiceInstalled : null, number, repetition);
                }
            }
        }
    }

    private static void announceIntervalSummary() {
        if (!Announcements.isEndInterval()) {
            return;
        }
        Announcer.announceEndInterval(intervalRunTime, intervalDistance);
    }

    /**
     * Returns null when no stage is active, when the stage list is null, or when intervalIndex is
     * out of range, for example -1 after the last stage. Callers treat null as meaning no interval
     * is running.
     */
    private static ActivityInterval getCurrentInterval() {
        if (WorkoutStage.isActive(intervalGroupType)) {
            ArrayList<ActivityInterval> intervals = currentActivity.getIntervals(intervalGroupType);
            if (intervals != null) {
                int index = intervalIndex;
                if (index >= 0 && index < intervals.size()) {
                    return intervals.get(intervalIndex);
                }
            }
        }
        return null;
    }

    /**
     * Returns every session field to idle. intervalIndex -1 and stage None mean no interval is
     * active, and -1 marks the interval figures as unknown. The same sink is then subscribed to
     * two notifications and dispatches by notification name.
     */
    static void init() {
        AppLog.logMessage("RunInterval init");
        intervalOffset = 0.0d;
        lastIntervalType = MetricType3.None;
        intervalCount = 0;
        intervalGroupType = WorkoutStage.None;
        groupRunCount = 0;
        intervalIndex = -1;
        pendingTimer = null;
        heartRateAlertPending = false;
        speedAlertPending = false;
        cadenceAlertPending = false;
        strideAlertPending = false;
        powerAlertPending = false;
        heartRateAlertTime = null;
        speedAlertTime = null;
        cadenceAlertTime = null;
        strideAlertTime = null;
        powerAlertTime = null;
        lastLocation = null;
        lastLocationDistance = 0.0d;
        savedTime = 0.0d;
        locationStarted = false;
        intervalRunTime = -1.0d;
        intervalDistance = -1.0d;
        // The assignment inside the argument stores the sink, so the next line subscribes the same
        // object to the second notification.
        NotificationCenter.subscribe("ActivitySetSelectedActivityNotification", activityListener = new ValueSink() {
            @Override
            public void put(String name, Object object) {
                switch (name) {
                    case "UIApplicationSignificantTimeChangeNotification":
                        RunIntervalController.onSignificantTimeChange();
                        break;
                    case "ActivitySetSelectedActivityNotification":
                        RunIntervalController.onActivitySelected();
                        break;
                }
            }
        });
        NotificationCenter.subscribe("UIApplicationSignificantTimeChangeNotification", activityListener);
    }

    /**
     * Removes init's subscription, cancels the timer and drops the activity, alert and location
     * references. The stage, pass count and index fields are not reset here.
     */
    static void shutdown() {
        ValueSink listener = activityListener;
        if (listener != null) {
            NotificationCenter.unsubscribeAll(listener);
            activityListener = null;
        }
        RepeatingTimer timer = pendingTimer;
        if (timer != null) {
            timer.cancel();
            pendingTimer = null;
        }
        currentActivity = null;
        heartRateAlertTime = null;
        speedAlertTime = null;
        cadenceAlertTime = null;
        strideAlertTime = null;
        powerAlertTime = null;
        lastLocation = null;
    }

    /**
     * In Ready the name is the activity's first interval; in Running or Stopped it is the current
     * interval; in Review it is the last stored row. Any other state gives null.
     */
    static String getCurrentIntervalName() {
        RunState state = RunModel.getRunState();
        String name = null;
        if (state == RunState.Ready) {
            Activity2 activity = currentActivity;
            if (activity != null) {
                ActivityInterval firstInterval = activity.getFirstInterval();
                if (firstInterval != null) {
                    name = firstInterval.getSplits().getLabel();
                }
            }
        } else if (state != RunState.Running && state != RunState.Stopped) {
            if (state == RunState.Review) {
                IntervalInfo info = getLastIntervalInfo();
                if (info != null) {
                    name = info.getName();
                }
            }
        } else {
            ActivityInterval currentInterval = getCurrentInterval();
            if (currentInterval != null) {
                name = currentInterval.getSplits().getLabel();
            }
        }
        return name;
    }

    /**
     * Uses the same state rules as getCurrentIntervalName, but returns the name type, defaulting
     * to None.
     */
    static WorkoutStepType getCurrentIntervalNameType() {
        WorkoutStepType nameType = WorkoutStepType.None;
        RunState state = RunModel.getRunState();
        if (state == RunState.Ready) {
            Activity2 activity = currentActivity;
            if (activity != null) {
                ActivityInterval firstInterval = activity.getFirstInterval();
                if (firstInterval != null) {
                    nameType = WorkoutStepType.fromCode(firstInterval.getSplits().getIndex());
                }
            }
        } else if (state != RunState.Running && state != RunState.Stopped) {
            if (state == RunState.Review) {
                IntervalInfo info = getLastIntervalInfo();
                if (info != null) {
                    nameType = info.getNameType();
                }
            }
        } else {
            ActivityInterval currentInterval = getCurrentInterval();
            if (currentInterval != null) {
                nameType = WorkoutStepType.fromCode(currentInterval.getSplits().getIndex());
            }
        }
        return nameType;
    }

    /**
     * In Ready the number is 1; while running it is the next row number; in Review it is the count
     * of rows. Example: 3 rows stored while running gives 4, and in Review gives 3. Any other
     * state gives 0.
     */
    static int getIntervalNumber() {
        RunState state = RunModel.getRunState();
        int number = 1;
        switch (state) {
            case Ready:
                break;
            case Running:
            case Stopped:
                number = 1 + countRunIntervals();
                break;
            case Review:
                number = countRunIntervals();
                break;
            default:
                number = 0;
                break;
        }
        return number;
    }

    /**
     * In Ready the repetition is 1. While running it is the current pass, starting at 1, when an
     * interval is active, and 1 otherwise. Any other state gives 0.
     */
    static int getGroupRepetition() {
        RunState state = RunModel.getRunState();
        int repetition = 1;
        if (state != RunState.Ready) {
            if (state != RunState.Running && state != RunState.Stopped) {
                repetition = 0;
            } else if (getCurrentInterval() != null) {
                repetition = groupRunCount + 1;
            }
        }
        return repetition;
    }

    /**
     * Uses the same state rules as getCurrentIntervalName, but returns the interval kind,
     * defaulting to None.
     */
    static MetricType3 getCurrentIntervalType() {
        MetricType3 type = MetricType3.None;
        RunState state = RunModel.getRunState();
        if (state == RunState.Ready) {
            Activity2 activity = currentActivity;
            if (activity != null) {
                ActivityInterval firstInterval = activity.getFirstInterval();
                if (firstInterval != null) {
                    type = firstInterval.getKind();
                }
            }
        } else if (state != RunState.Running && state != RunState.Stopped) {
            if (state == RunState.Review) {
                IntervalInfo info = getLastIntervalInfo();
                if (info != null) {
                    type = info.getType();
                }
            }
        } else {
            ActivityInterval currentInterval = getCurrentInterval();
            if (currentInterval != null) {
                type = currentInterval.getKind();
            }
        }
        return type;
    }

    /**
     * Reads the newest row by sequenceID. An empty stored name with a name type other than None is
     * replaced by the generic name for that type. With no rows the result is null.
     */
    private static IntervalInfo getLastIntervalInfo() {
        IntervalInfo info;
        if (countRunIntervals() > 0) {
            int runId = RunModel.getRunId();
            SqlStatement sqlStatement = SqlStatement.getCached("SELECT intervalTypeID, intervalNameID, intervalNameStr FROM runInterval WHERE runID = ? ORDER BY sequenceID DESC LIMIT 1");
            sqlStatement.bindInt(runId);
            sqlStatement.step();
            // The getters read the columns in SELECT order, so they must stay in this sequence.
            MetricType3 type = MetricType3.fromCode(sqlStatement.getInt());
            WorkoutStepType nameType = WorkoutStepType.fromCode(sqlStatement.getInt());
            String storedName = sqlStatement.getString();
            sqlStatement.resetAndDeactivate();
            String name = storedName.length() == 0 && nameType != WorkoutStepType.None ? ActivityInterval.intervalName(nameType) : storedName;
            info = new IntervalInfo(type, nameType, name);
        } else {
            info = null;
        }
        return info;
    }

    /**
     * Skips the query and returns 0 when RunStore has no data for the run.
     */
    private static int countRunIntervals() {
        int runId = RunModel.getRunId();
        int count;
        if (RunStore.hasRunData(runId)) {
            SqlStatement sqlStatement = SqlStatement.getCached("SELECT COUNT(*) FROM runInterval WHERE runID=?");
            sqlStatement.bindInt(runId);
            sqlStatement.step();
            count = sqlStatement.getInt();
            sqlStatement.resetAndDeactivate();
        } else {
            count = 0;
        }
        return count;
    }

    // Moves to the next non-empty stage: warm-up, workout, cool-down, then none
    private static void advanceGroup() {
        // A stage is entered only when its repeat count is non-zero and its list is not empty.
        // Entering one resets the pass count and index to 0, while None sets the index to -1. From
        // None the search starts again at warm-up, which is what resetGroup relies on.
        if (intervalGroupType == WorkoutStage.WarmUp) {
            Activity2 activity = currentActivity;
            if (activity != null && activity.getWorkoutCount() != 0 && currentActivity.getIntervalsWorkouts().size() > 0) {
                intervalGroupType = WorkoutStage.Workout;
                groupRunCount = 0;
                intervalIndex = 0;
            } else {
                // This is the same activity as above; the second local only repeats the null check
                // before the cool-down test.
                Activity2 nextActivity = currentActivity;
                if (nextActivity != null && nextActivity.getCoolDownCount() != 0 && currentActivity.getCoolDowns().size() > 0) {
                    intervalGroupType = WorkoutStage.CoolDown;
                    groupRunCount = 0;
                    intervalIndex = 0;
                } else {
                    intervalGroupType = WorkoutStage.None;
                    groupRunCount = 0;
                    intervalIndex = -1;
                }
            }
        } else if (intervalGroupType == WorkoutStage.Workout) {
            Activity2 activity = currentActivity;
            if (activity != null && activity.getCoolDownCount() != 0 && currentActivity.getCoolDowns().size() > 0) {
                intervalGroupType = WorkoutStage.CoolDown;
                groupRunCount = 0;
                intervalIndex = 0;
            } else {
                intervalGroupType = WorkoutStage.None;
                groupRunCount = 0;
                intervalIndex = -1;
            }
        } else if (intervalGroupType == WorkoutStage.CoolDown) {
            intervalGroupType = WorkoutStage.None;
            groupRunCount = 0;
            intervalIndex = -1;
        } else {
            Activity2 activity = currentActivity;
            if (activity != null && activity.getWarmUpCount() != 0 && currentActivity.getWarmUps().size() > 0) {
                intervalGroupType = WorkoutStage.WarmUp;
                groupRunCount = 0;
                intervalIndex = 0;
            } else if (currentActivity != null && currentActivity.getWorkoutCount() != 0 && currentActivity.getIntervalsWorkouts().size() > 0) {
                intervalGroupType = WorkoutStage.Workout;
                groupRunCount = 0;
                intervalIndex = 0;
            } else if (currentActivity != null && currentActivity.getCoolDownCount() != 0 && currentActivity.getCoolDowns().size() > 0) {
                intervalGroupType = WorkoutStage.CoolDown;
                groupRunCount = 0;
                intervalIndex = 0;
            } else {
                intervalGroupType = WorkoutStage.None;
                groupRunCount = 0;
                intervalIndex = -1;
            }
        }
    }

    /**
     * Moves to the next interval and, after the last pass of a stage, to the next stage. While
     * running, it then announces the new interval, or finishes the activity when none is left.
     * With stage None it returns without saving or announcing.
     */
    private static void advanceInterval(boolean announce, double timeOffset) {
        if (intervalGroupType == WorkoutStage.None) {
            return;
        }
        intervalIndex++;
        if (intervalGroupType == WorkoutStage.WarmUp) {
            Activity2 activity = currentActivity;
            // Example: three workout intervals repeated twice. The index goes 0, 1, 2, then 3
            // equals the list size, so pass 1 starts at index 0. After the second wrap the pass
            // count of 2 equals getWorkoutCount, and advanceGroup moves on to cool-down or None.
            if (activity != null && intervalIndex == activity.getWarmUps().size()) {
                int runCount = ++groupRunCount;
                intervalIndex = 0;
                if (runCount == currentActivity.getWarmUpCount()) {
                    advanceGroup();
                }
            }
        } else if (intervalGroupType == WorkoutStage.Workout) {
            Activity2 activity = currentActivity;
            if (activity != null && intervalIndex == activity.getIntervalsWorkouts().size()) {
                int runCount = ++groupRunCount;
                intervalIndex = 0;
                if (runCount == currentActivity.getWorkoutCount()) {
                    advanceGroup();
                }
            }
        } else if (intervalGroupType == WorkoutStage.CoolDown) {
            Activity2 activity = currentActivity;
            if (activity != null && intervalIndex == activity.getCoolDowns().size()) {
                int runCount = ++groupRunCount;
                intervalIndex = 0;
                if (runCount == currentActivity.getCoolDownCount()) {
                    advanceGroup();
                }
            }
        }
        // The new position is saved before any announcement or stop, so a restart resumes from it.
        saveIntervalState();
        if (RunModel.getRunState() == RunState.Running) {
            // When there is a next interval, its start is announced before the summary of the
            // interval just finished.
            if (getCurrentInterval() != null) {
                announceIntervalStart();
                announceIntervalSummary();
                sendIntervalUpdate(announce);
                stopAlerts();
            } else {
                Activity2 activity = currentActivity;
                // With stop-at-end, the run stops at the finished interval's boundary, timeOffset
                // seconds after the run start, rather than at the current time.
                if (activity != null && activity.isStopAtEnd()) {
                    TimePoint stopTime = TimePoint.addSeconds(timeOffset, RunModel.getRunStartTime());
                    RunModel.stopRun(true, Announcements.getStartStop() == ControlMode.Always, stopTime);
                }
                announceActivityCompleted();
                announceIntervalSummary();
                sendIntervalUpdate(announce);
            }
        }
        // The figures are reset only after the summaries have used them, and alert and location
        // state is cleared for the new interval.
        intervalRunTime = -1.0d;
        intervalDistance = -1.0d;
        clearAlertTimes();
        initLocationState();
    }

    /**
     * Starts the workout again from its first non-empty stage and persists that position. The
     * start of the first interval is announced only while running.
     */
    private static void resetGroup() {
        intervalGroupType = WorkoutStage.None;
        advanceGroup();
        saveIntervalState();
        if (RunModel.getRunState() == RunState.Running && getCurrentInterval() != null) {
            announceIntervalStart();
            stopAlerts();
        }
        clearAlertTimes();
        initLocationState();
    }

    /**
     * Closes the final segment when a run ends. It only does so when at least one row exists.
     * Example: run time 1800 with stopped time 60 gives a total of 1860; with the last row at
     * 1800, the delta of 60 is more than 0.5, so a trailing row is written.
     */
    static void finishRun() {
        if (intervalCount > 0) {
            ValueSource source = RunStore.dataList(RunModel.getRunId());
            if (source != null) {
                Double runTime = RunModel.getDistance();
                if (runTime != null) {
                    double stoppedTime = RunModel.getStoppedTime();
                    double totalTime = runTime + stoppedTime;
                    double totalDistance = RunModel.getDistanceTotal();
                    double lastOffset = intervalOffset;
                    double lastDistance = source.distanceOffsetAtTime(lastOffset);
                    double deltaTotalTime = totalTime - lastOffset;
                    double deltaDistance = totalDistance - lastDistance;
                    AppLog.debug("RunInterval doneRun", "deltaTotalTime=%.3f, deltaDistance=%.1f", deltaTotalTime, deltaDistance);
                    // A trailing row is added only when more than 0.5 of time or more than 5 of
                    // distance remains after the last row.
                    if (deltaTotalTime > 0.5d || deltaDistance > 5.0d) {
                        // The trailing row is a Lap when the last row had no interval kind, and
                        // Extra after an interval. It never advances the workout.
                        insertInterval(lastIntervalType == MetricType3.None ? MetricType3.Lap : MetricType3.Extra, RunModel.getRunElapsed(), null, false, false);
                    }
                }
            }
        }
        // Clears and persists the position so a later restoreState finds no active stage.
        intervalGroupType = WorkoutStage.None;
        groupRunCount = 0;
        intervalIndex = -1;
        saveIntervalState();
    }

    /**
     * In Ready this falls back to the first interval, so the goal can be shown before the start.
     * The result is null unless the interval is a Distance one.
     */
    static Double getIntervalTargetDistance() {
        ActivityInterval interval = getCurrentInterval();
        if (interval == null && currentActivity != null && RunModel.getRunState() == RunState.Ready) {
            interval = currentActivity.getFirstInterval();
        }
        return interval != null && interval.getKind() == MetricType3.Distance ? Double.valueOf(interval.getDistance()) : null;
    }

    /**
     * Like getIntervalTargetDistance, but it returns getMaxSpeed for a RunTime interval.
     */
    static Double getIntervalTargetRunTime() {
        ActivityInterval interval = getCurrentInterval();
        if (interval == null && currentActivity != null && RunModel.getRunState() == RunState.Ready) {
            interval = currentActivity.getFirstInterval();
        }
        return interval != null && interval.getKind() == MetricType3.RunTime ? Double.valueOf(interval.getMaxSpeed()) : null;
    }

    /**
     * Writes one runInterval row ending at timeOffset. The row takes its name and goal from the
     * current interval or from the type. The method then advances the workout if asked, records
     * timeOffset as the new interval start, and posts a completion notification. It returns
     * without doing anything for a read-only run.
     */
    private static void insertInterval(MetricType3 type, double timeOffset, String name, boolean advance, boolean announce) {
        if (RunModel.isRunReadOnly()) {
            return;
        }
        ActivityInterval currentInterval = getCurrentInterval();
        MetricType3 originalType = MetricType3.None;
        WorkoutStepType storedNameType = WorkoutStepType.None;
        String displayName = null;
        double runTimeDelta = 0.0d;
        double distanceDelta;
        WorkoutStepType nameType;
        String storedName;
        if (currentInterval != null) {
            originalType = currentInterval.getKind();
            // Only the goal that matches type is recorded: RunTime stores getMaxSpeed as
            // runTimeDelta, Distance stores getDistance as distanceDelta, and any other type
            // stores 0 for both.
            if (type == MetricType3.RunTime) {
                runTimeDelta = currentInterval.getMaxSpeed();
                distanceDelta = 0.0d;
            } else if (type == MetricType3.Distance) {
                distanceDelta = currentInterval.getDistance();
            } else {
                distanceDelta = 0.0d;
            }
            displayName = currentInterval.getSplits().getLabel();
            nameType = WorkoutStepType.fromCode(currentInterval.getSplits().getIndex());
            storedName = currentInterval.getSplits().getText();
        } else {
            // With no current interval, Lap and Extra rows get their generic name types and
            // display names, and other types get no name.
            if (type == MetricType3.Lap) {
                nameType = WorkoutStepType.Lap;
                displayName = ActivityInterval.intervalName(nameType);
                storedName = null;
            } else if (type != MetricType3.Extra) {
                nameType = storedNameType;
                storedName = null;
            } else {
                nameType = WorkoutStepType.Extra;
                displayName = ActivityInterval.intervalName(nameType);
                storedName = null;
            }
            distanceDelta = 0.0d;
        }
        // An explicit name is stored as text with name type None. Otherwise the derived name type
        // is stored and the text comes from the interval, or is null.
        if (name != null) {
            displayName = name;
            storedName = displayName;
        } else {
            storedNameType = nameType;
        }
        AppLog.debug("RunInterval insertInterval", "%s,tOff=%.1f,rt=%.1f,d=%.1f,%s", ActivityInterval.kindName(type), timeOffset, runTimeDelta, distanceDelta,
                displayName == null ? "noName" : displayName);
        // Logs an analytics event with the type code and the two deltas that are stored.
        Bundle bundle = new Bundle();
        bundle.putInt("interval_type", type.getCode());
        bundle.putDouble("interval_run_time", runTimeDelta);
        bundle.putDouble("interval_distance", distanceDelta);
        Analytics.logEventWithParams("ab_interval", bundle);
        SqlStatement sqlStatement = SqlStatement.getCached("INSERT INTO runInterval (runID, sequenceID, intervalTypeID, timeOffset, runTimeDelta, distanceDelta, intervalNameID, intervalNameStr, origIntervalTypeID, importRunTime, importStoppedTime, importDistance, importAscent, importDescent, importCalories, importAvgSpeed, importMaxSpeed, importAvgHeartRate, importMaxHeartRate, importAvgCycleCadence, importMaxCycleCadence, importAvgPower, importAvgPowerBalance, importMaxPower, importAvgStepCadence, importMaxStepCadence, importSteps) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        int runId = RunModel.getRunId();
        sqlStatement.bindInt(runId);
        // The post-increment gives this row the next sequenceID and keeps intervalCount equal to
        // the number of rows.
        sqlStatement.bindInt(intervalCount++);
        sqlStatement.bindInt(type.getCode());
        sqlStatement.bindDouble(timeOffset);
        sqlStatement.bindDouble(runTimeDelta);
        sqlStatement.bindDouble(distanceDelta);
        sqlStatement.bindInt(storedNameType.getCode());
        sqlStatement.bindString(storedName);
        sqlStatement.bindInt(originalType.getCode());
        // These rows carry no imported figures: every double gets -1, the heart-rate pair gets 0,
        // and the remaining ints get -1.
        sqlStatement.bindDouble(-1.0d);
        sqlStatement.bindDouble(-1.0d);
        sqlStatement.bindDouble(-1.0d);
        sqlStatement.bindDouble(-1.0d);
        sqlStatement.bindDouble(-1.0d);
        sqlStatement.bindDouble(-1.0d);
        sqlStatement.bindDouble(-1.0d);
        sqlStatement.bindDouble(-1.0d);
        sqlStatement.bindInt(0);
        sqlStatement.bindInt(0);
        sqlStatement.bindInt(-1);
        sqlStatement.bindInt(-1);
        sqlStatement.bindInt(-1);
        sqlStatement.bindInt(-1);
        sqlStatement.bindInt(-1);
        sqlStatement.bindInt(-1);
        sqlStatement.bindInt(-1);
        sqlStatement.bindInt(-1);
        sqlStatement.step();
        sqlStatement.resetAndDeactivate();
        // Drops the cached interval log for this run so that readers see the new row.
        RunIntervalLog.invalidate(runId);
        // Advancing needs both a current interval and the flag. Otherwise, during a running run,
        // only the summary and the update for the closed segment are sent.
        if (currentInterval != null && advance) {
            advanceInterval(announce, timeOffset);
        } else if (RunModel.getRunState() == RunState.Running) {
            announceIntervalSummary();
            sendIntervalUpdate(announce);
        }
        // Set after advanceInterval, so during the advance intervalOffset still holds the previous
        // boundary. From here on, the new interval is measured from timeOffset.
        intervalOffset = timeOffset;
        lastIntervalType = originalType;
        notifyIntervalCompleted();
    }

    /**
     * Records a lap at timePoint, or at the current time when it is null. The time is turned into
     * seconds since the run start and passed to insertInterval with both advance and announce set.
     */
    static void markLapAt(TimePoint timePoint, boolean addedManually) {
        if (timePoint == null) {
            timePoint = TimePoint.now();
        }

        // Only laps added by hand open the run view dialog.
        if (addedManually) {
            StopwatchActivity.showRunViewDialog();
        }

        double secondsSinceStart = timePoint.secondsSince(RunModel.getRunStartTime());
        insertInterval(MetricType3.Lap, secondsSinceStart, null, true, true);
    }

    /**
     * Reloads the workout position saved by saveIntervalState. For a Running or Stopped run, it
     * also reloads the row count, the last offset and the last kind, so ticks continue where they
     * left off.
     */
    static void restoreState() {
        SqlStatement sqlStatement = SqlStatement.getCached("SELECT cIntervalGroupID, cIntervalGroupTimesRun, cIntervalIndex FROM meter WHERE key=1");
        sqlStatement.step();
        // The getters follow the SELECT's column order: stage, passes, index.
        intervalGroupType = WorkoutStage.fromCode(sqlStatement.getInt());
        groupRunCount = sqlStatement.getInt();
        intervalIndex = sqlStatement.getInt();
        sqlStatement.resetAndDeactivate();
        RunState state = RunModel.getRunState();
        if (state == RunState.Running || state == RunState.Stopped) {
            restoreLastInterval(RunModel.getRunId());
        }
    }

    /**
     * Counts the run's rows and reads the time offset and original kind of the row numbered count
     * - 1. With no rows, the offset is 0 and the kind is None.
     */
    private static void restoreLastInterval(int runId) {
        SqlStatement countStatement = SqlStatement.getCached("SELECT COUNT(*) FROM runInterval WHERE runID=?");
        countStatement.bindInt(runId);
        countStatement.step();
        intervalCount = countStatement.getInt();
        countStatement.resetAndDeactivate();
        if (intervalCount > 0) {
            SqlStatement lastStatement = SqlStatement.getCached("SELECT timeOffset, origIntervalTypeID FROM runInterval WHERE runID=? AND sequenceID=?");
            lastStatement.bindInt(runId);
            lastStatement.bindInt(intervalCount - 1);
            lastStatement.step();
            intervalOffset = lastStatement.getDouble();
            lastIntervalType = MetricType3.fromCode(lastStatement.getInt());
            lastStatement.resetAndDeactivate();
        } else {
            intervalOffset = 0.0d;
            lastIntervalType = MetricType3.None;
        }
    }

    /**
     * Immutable holder for the kind, name type and resolved name of the newest stored row, built
     * by getLastIntervalInfo for the Review state.
     */
    private static final class IntervalInfo {
        private final MetricType3 type;
        private final WorkoutStepType nameType;
        private final String name;

        IntervalInfo(MetricType3 type, WorkoutStepType nameType, String name) {
            this.type = type;
            this.nameType = nameType;
            this.name = name;
        }

        WorkoutStepType getNameType() {
            return nameType;
        }

        String getName() {
            return name;
        }

        MetricType3 getType() {
            return type;
        }
    }
}
