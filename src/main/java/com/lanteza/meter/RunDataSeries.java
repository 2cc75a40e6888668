/*
 * Exposes a run's ElevationData points as per-index series values: speeds, distance, calories,
 * count, time offset and position. When isFlagged() is set, speeds and distance go through
 * AppUtils conversions for getUnits(), and calories are scaled by 4.1868 only if
 * AppUtils.useCalories is also set. Otherwise the raw point fields are returned.
 */
package com.lanteza.meter;

import com.google.android.gms.maps.model.LatLng;

class RunDataSeries extends ValueSource {

    private final ElevationData data;

    static RunDataSeries create(final int runID) {
        if (!RunStore.isValidRunId(runID)) {
            return null;
        }
        final RunDataSeries sliderSeries = new RunDataSeries(runID);
        return (sliderSeries.size2() == 0) ? null : sliderSeries;
    }

    /**
     * Takes the run id as given and picks the secondary data set when useAltitude is true, the
     * primary one otherwise; like create, it returns null when there are no points.
     */
    static RunDataSeries createLoaded(final int runID, final boolean useAltitude) {
        final RunDataSeries sliderSeries = new RunDataSeries(runID, useAltitude);
        return (sliderSeries.size2() == 0) ? null : sliderSeries;
    }

    @Override
    double averageSpeedAtIndex(final int index) {
        return isFlagged() ? AppUtils.convertSpeed(getUnits(), data.getPoints()[index].spacing) :
                data.getPoints()[index].spacing;
    }

    @Override
    double caloriesOffsetAtIndex(final int index) {
        // For example, a depth of 10 becomes 41.868 when both conditions hold.
        return isFlagged() && AppUtils.useCalories ? data.getPoints()[index].depth * 4.1868 :
                data.getPoints()[index].depth;
    }

    @Override
    double caloriesRateAtIndex(final int index) {
        return isFlagged() && AppUtils.useCalories ? data.getPoints()[index].radius * 4.1868 :
                data.getPoints()[index].radius;
    }

    @Override
    double countAtIndex(final int index) {
        return data.getPoints()[index].width;
    }

    @Override
    double distanceOffsetAtIndex(final int index) {
        return isFlagged() ? AppUtils.convertDistance(getUnits(), data.getPoints()[index].height) :
                data.getPoints()[index].height;
    }

    ElevationData getData() {
        return data;
    }

    double getLatitude(final int index) {
        return data.getPoints()[index].startValue;
    }

    @Override
    LatLng latLngAtIndex(final int index) {
        // startValue is the latitude and endValue the longitude, matching getLatitude and
        // getLongitude.
        return new LatLng(data.getPoints()[index].startValue, data.getPoints()[index].endValue);
    }

    double getLongitude(final int index) {
        return data.getPoints()[index].endValue;
    }

    @Override
    double longSpeedAtIndex(final int index) {
        return isFlagged() ? AppUtils.convertSpeed(getUnits(), data.getPoints()[index].originY) :
                data.getPoints()[index].originY;
    }

    @Override
    int size2() {
        // Zero for missing data makes both factories return null.
        return (data != null) ? data.getPointCount() : 0;
    }

    @Override
    double speedAtIndex(final int index) {
        return isFlagged() ? AppUtils.convertSpeed(getUnits(), data.getPoints()[index].originX) :
                data.getPoints()[index].originX;
    }

    @Override
    double timeOffsetAtIndex(final int index) {
        return data.getPoints()[index].scale;
    }

    /**
     * This constructor reads only the primary data set.
     */
    RunDataSeries(final int runID) {
        super(runID);
        data = ElevationData.getPrimary(runID);
    }

    private RunDataSeries(final int runID, final boolean useAltitude) {
        super(runID);
        if (useAltitude) {
            data = ElevationData.getSecondary(runID);
        }
        else {
            data = ElevationData.getPrimary(runID);
        }
    }

}
