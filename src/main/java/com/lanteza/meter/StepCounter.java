/*
 * Derives a stride length in meters from cached runs or from settings. computeAverageSpeed walks
 * RunCache entries, keeps qualifying runs or walks, and divides the summed distance by the summed
 * steps. getConfiguredAverageSpeed chooses between that figure and manual values by the selected
 * activity's calibration mode and the app-wide modes. hasStepCounter checks once whether the
 * device has a step-counter sensor.
 */
package com.lanteza.meter;

import android.annotation.SuppressLint;

import java.util.ArrayList;

final class StepCounter {

    // Methods ///////////////////////////////////////////////////////////////

    static double getFilteredAverageSpeed(DistanceUnit2 unit) {
        return computeAverageSpeed(true, unit);
    }

    static double computeAverageSpeed(boolean filterRuns, DistanceUnit2 unit) {
        ArrayList<RunCache.RunCacheEntry> runs = RunCache.getRuns();
        int totalSteps = 0;
        double totalDistance = 0.0;

        // An entry counts only if it is not indoors, its getTemperature() is 0, getActivityId()
        // exceeds 20 and getDescent() exceeds 100. Those last two values are summed as steps and
        // meters.
        final int minSampleCount = 20;
        final double minSampleDistance = 100.0;  // meters
        final double maxSampleDistance = (unit == DistanceUnit2.Kilometers) ? 25000.0 : 40233.6;  // 25 km or 25 mi

        //  Newest entries are visited first; accumulation stops once the
        //  total distance exceeds the limit.

        for (int i = runs.size() - 1; i >= 0; i--) {
            RunCache.RunCacheEntry entry = runs.get(i);

            if (entry.getUseIndoors())
                continue;

            if (entry.getTemperature() != 0)
                continue;
            if (entry.getActivityId() <= minSampleCount)
                continue;
            if (entry.getDescent() <= minSampleDistance)
                continue;
            // true keeps run types and false keeps walk types; the filtered and unfiltered
            // wrappers only fix this flag.
            if (filterRuns) {
                if (!ActivityTypeInfo.isRunType(entry.getSport()))
                    continue;
            }
            else {
                if (!ActivityTypeInfo.isWalkType(entry.getSport()))
                    continue;
            }

            // For example, 12000 steps over 9600 m gives 0.8 m per step. With no qualifying entry
            // both totals stay 0 and the result is -1.
            totalSteps += entry.getActivityId();
            totalDistance += entry.getDescent();

            // The limit is checked after adding, so the run that crosses it still counts; with a
            // 25000 m limit, runs of 20000 m then 8000 m total 28000 m.
            if (totalDistance > maxSampleDistance)
                break;
        }

        // average distance per step in meters
        return (totalSteps > 0 && totalDistance > 0) ? (totalDistance / totalSteps) : -1.0;
    }

    static double getUnfilteredAverageSpeed(DistanceUnit2 unit) {
        return computeAverageSpeed(false, unit);
    }

    static double getConfiguredAverageSpeed() {
        Activity2 activity = Activity2.getSelected();
        CalibrationMode mode = activity.getStrideMeasureSetting();
        // -1 remains the result when no branch assigns a rate, for example when the app-wide mode
        // is neither Automatic nor Manual, or the activity type has neither heart rate nor metric
        // units.
        double rate = -1;  // stride length in meters

        if (mode == CalibrationMode.AppSetting) {
            // use setting configured in the system
            if (activity.typeHasHeartRate()) {
                if (AppUtils.speedMode == CalibrationMode.Automatic)
                    rate = getFilteredAverageSpeed(activity.getDistanceUnit());
                else if (AppUtils.speedMode == CalibrationMode.Manual)
                    rate = AppUtils.speedManual;
            }
            else if (activity.typeHasMetricUnits()) {
                if (AppUtils.paceMode == CalibrationMode.Automatic)
                    rate = getUnfilteredAverageSpeed(activity.getDistanceUnit());
                else if (AppUtils.paceMode == CalibrationMode.Manual)
                    rate = AppUtils.paceManual;
            }
        }
        else if (mode == CalibrationMode.Automatic) {
            // use setting configured for the activity
            if (activity.typeHasHeartRate())
                rate = getFilteredAverageSpeed(activity.getDistanceUnit());
            else if (activity.typeHasMetricUnits())
                rate = getUnfilteredAverageSpeed(activity.getDistanceUnit());
        }
        else if (mode == CalibrationMode.Manual) {
            // use stride length configured for the activity
            rate = activity.getStrideLength();
        }

        return rate;
    }

    @SuppressLint("ObsoleteSdkInt")
    static boolean hasStepCounter() {
        // -1 means not yet checked; the package-manager query runs once, and 1 or 0 is cached for
        // later calls.
        if (stepCounterStatus == -1) {
            if (MeterApplication.getAppPackageManager().hasSystemFeature("android.hardware.sensor.stepcounter"))
                stepCounterStatus = 1;
            else
                stepCounterStatus = 0;
        }
        return (stepCounterStatus == 1);
    }

    // Data ///////////////////////////////////////////////////////////////////

    private static int stepCounterStatus = -1;
}
