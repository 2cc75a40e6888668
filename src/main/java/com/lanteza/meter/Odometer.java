/*
 * Tracks a distance and an accumulated amount that grow by elapsed seconds divided by wheelFactor
 * while active. When no run is active, values come directly from the stored base, start time and
 * RunModel elevation. When a run is active, positions are mapped through the current run's
 * AltitudeSeries6 curve and capped at limit, which start takes from the run's last state time.
 * pushValue writes -1 into the run's cached series before each curve lookup and the computed value
 * afterwards. stop folds elapsed time into the base values, which setStart can also overwrite.
 */
package com.lanteza.meter;

final class Odometer
{
    Odometer()
    {
        reset();
    }

    // Applies the value to the current run's cached series and returns the previous start offset, or -1.
    private double pushValue(double value)
    {
        // Returns -1 when the current run has no primary ElevationData. The other two stores are
        // updated independently when present.
        double prev = -1;
        ElevationData path = ElevationData.getPrimary(AppUtils.currentRunId);
        RunAltitude cutoffStore = RunAltitude.findByRunId(AppUtils.currentRunId);
        RevolutionStats timeCutoffStore = RevolutionStats.fromCache(AppUtils.currentRunId);

        if (path != null)
        {
            prev = path.getStartOffset();
            path.computeRange(value);
        }

        if (cutoffStore != null)
            cutoffStore.setCutoff(value);

        if (timeCutoffStore != null)
            timeCutoffStore.setTimeLimit(value);

        return prev;
    }

    private void stopMeter()
    {
        RunModel.stopRun(false, Announcements.getStartStop() == ControlMode.Always, null);
    }

    /**
     * Returns true whenever the odometer is inactive, and false when no run is active or stop
     * detection is off. Otherwise it picks stride, then power, then generic stop data, and reports
     * whether that series exists and is stopped at the current position.
     */
    boolean isOverLimit()
    {
        if (!active)
            return true;

        if (!RunModel.isRunActive())
            return false;

        TimePoint now = RunModel.getCurrentTime();
        double pathLength = new AltitudeSeries6(AppUtils.currentRunId).getDistanceAt(distanceBase);
        // For example, a curve value of 100 at the base, 30 s elapsed and factor 2 gives position
        // 115.
        double currentPosition = pathLength + now.secondsSince(startTime) / wheelFactor;

        if (RunStore.isStopDetection(AppUtils.currentRunId))
        {
            if (StepRunData.hasStrideData(AppUtils.currentRunId))
            {
                StopStateSeries stopSeries = StopStateSeries.create(AppUtils.currentRunId);
                return stopSeries != null && stopSeries.isStoppedAt(currentPosition);
            }
            else if (RevolutionStats.hasPowerData(AppUtils.currentRunId))
            {
                StopStateSeries2 stopSeries2 = StopStateSeries2.create(AppUtils.currentRunId);
                return stopSeries2 != null && stopSeries2.isStoppedAt(currentPosition);
            }
            else
            {
                StopEventSeries stopEventSeries = StopEventSeries.createIfValid(AppUtils.currentRunId);
                return stopEventSeries != null && stopEventSeries.isStoppedAt(currentPosition);
            }
        }

        return false;
    }

    /**
     * Also run by the constructor, so a new instance starts inactive with factor 1 and zero limit.
     */
    void reset()
    {
        startTime = null;
        distanceBase = 0;
        distanceAccum = 0;
        wheelFactor = 1;
        active = false;
        limit = 0;

        if (RunModel.isRunActive())
            pushValue(-1);
    }

    double getDistance()
    {
        double dist;
        TimePoint now = RunModel.getCurrentTime();

        // With no active run, the distance is base plus elapsed time over the factor. If stop
        // detection is selected and the odometer is active, elevation/factor is subtracted and the
        // result is clamped at 0. For example, base 50 with 20 s, factor 1 and elevation 80 gives
        // -10, which becomes 0.
        if (!RunModel.isRunActive())
        {
            dist = distanceBase;

            if (startTime != null)
                dist += now.secondsSince(startTime) / wheelFactor;

            if (Activity2.isSelectedStopDetection() && active)
            {
                dist -= RunModel.getElevation() / wheelFactor;
                if (dist < 0)
                    dist = 0;
            }

            return dist;
        }

        if (active)
        {
            pushValue(-1);
            AltitudeSeries6 curve = AltitudeSeries6.create(AppUtils.currentRunId);
            double lapTime = curve.getDistanceAt(distanceBase) + now.secondsSince(startTime) / wheelFactor;

            // Reaching limit stops the run and pins the distance to limit.
            if (lapTime >= limit)
            {
                stopMeter();
                dist = limit;
            }
            else
            {
                dist = lapTime;
            }

            // The returned value is the curve's countAtTime of the capped position, not the raw
            // position, and it is pushed into the cached series as well.
            double lapTimeAdjusted = curve.countAtTime(dist);
            pushValue(lapTimeAdjusted);
            return lapTimeAdjusted;
        }

        // An active run with an inactive odometer just reports and pushes the stored base.
        dist = distanceBase;
        pushValue(dist);
        return dist;
    }

    void setStart(double distance, double ascent)
    {
        // Timing restarts from now only when already active. Otherwise startTime is cleared, so no
        // elapsed time is added until start is called.
        startTime = active ? RunModel.getCurrentTime() : null;
        distanceBase = distance;
        distanceAccum = ascent;
    }

    void start(TimePoint point, double distance, double accum, double factor)
    {
        startTime = point;
        distanceBase = distance;
        distanceAccum = accum;
        wheelFactor = factor;
        active = true;

        // limit changes only during an active run; a missing last state time gives 0.
        if (RunModel.isRunActive())
        {
            Double boundary = RunStore.getLastStateTime(AppUtils.currentRunId);
            limit = boundary == null ? 0.0 : boundary;
        }
    }

    void stop(TimePoint now)
    {
        double dist;
        double climb;
        if (!RunModel.isRunActive())
        {
            dist = distanceBase;
            climb = distanceAccum;

            if (startTime != null)
                dist += now.secondsSince(startTime) / wheelFactor;

            // With stop detection selected, elevation/factor is moved from the distance into the
            // accumulated amount. This branch does not check active.
            if (Activity2.isSelectedStopDetection())
            {
                double elevation = RunModel.getElevation();
                dist -= elevation / wheelFactor;
                if (dist < 0)
                    dist = 0;
                climb += elevation / wheelFactor;
            }
        }
        else
        {
            pushValue(-1);
            AltitudeSeries6 curve = AltitudeSeries6.create(AppUtils.currentRunId);
            double lapTime = curve.getDistanceAt(distanceBase) + now.secondsSince(startTime) / wheelFactor;
            // The cap matches getDistance, but stop does not end the run when the cap is reached.
            dist = lapTime >= limit ? limit : lapTime;
            double adjusted = curve.countAtTime(dist);
            pushValue(adjusted);
            climb = curve.getElevationAt(dist);
            dist = adjusted;
        }

        // Stores the folded values and marks the odometer inactive, so later reads return them
        // unchanged.
        distanceBase = dist;
        distanceAccum = climb;
        startTime = null;
        active = false;
    }

    double getAccumulated()
    {
        TimePoint now = RunModel.getCurrentTime();
        double result;

        if (RunModel.isRunActive())
        {
            if (active)
            {
                // Keeps the start offset returned here and pushes it back after the elevation
                // lookup.
                double prevCutoff = pushValue(-1);
                AltitudeSeries6 curve = AltitudeSeries6.create(AppUtils.currentRunId);
                double lapTime = curve.getDistanceAt(distanceBase) + now.secondsSince(startTime) / wheelFactor;
                result = curve.getElevationAt(lapTime);
                pushValue(prevCutoff);
                return result;
            }

            return distanceAccum;
        }

        result = distanceAccum;
        if (Activity2.isSelectedStopDetection() && active)
            result += RunModel.getElevation() / wheelFactor;

        return result;
    }

    /**
     * Divisor applied to elapsed seconds; start sets it and reset restores 1.
     */
    private double wheelFactor;
    /**
     * Cap on the curve position during an active run.
     */
    private double limit;
    private boolean active;
    private TimePoint startTime;
    private double distanceAccum;
    private double distanceBase;
}
