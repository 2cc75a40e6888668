/*
 * Builds an UPDATE statement for the run table that sets only the chosen fields of one run. The
 * constructor turns an OptionSet of RunField values into a column list, and the two factories
 * first wrap one or several fields into such a set. Callers take the statement from getQuery and
 * the chosen fields from getProperties. They must bind one value per listed column, in the order
 * the constructor checks the fields, and then bind the runID last.
 */
package com.lanteza.meter;

final class RunUpdate {

    /**
     * Each field in the set appends ', column=?' in a fixed order, so placeholder order follows
     * the sequence of these checks, not the order fields were added. For example, a set holding
     * Notes and Distance gives 'UPDATE run SET distance=?, notes=? WHERE runID=?', with distance
     * bound before notes.
     */
    RunUpdate(OptionSet properties) {
        this.properties = properties;
        // Every fragment starts with a comma and a space, which the format step strips from the
        // front.
        String s = "";
        // Each test checks only membership in the set. No field value is read here, so the runID
        // placeholder is the only thing tying the query to a run.
        if(properties.contains(RunField.RouteID))
            s += ", routeID=?";
        if(properties.contains(RunField.ActivityID))
            s += ", activityID=?";
        if(properties.contains(RunField.StartTime))
            s += ", startTime=?";
        if(properties.contains(RunField.StartTimeZone))
            s += ", startTimeZone=?";
        if(properties.contains(RunField.RunTime))
            s += ", runTime=?";
        if(properties.contains(RunField.StoppedTime))
            s += ", stoppedTime=?";
        if(properties.contains(RunField.BadGPSTime))
            s += ", badGPSTime=?";
        if(properties.contains(RunField.Distance))
            s += ", distance=?";
        if(properties.contains(RunField.Ascent))
            s += ", ascent=?";
        if(properties.contains(RunField.Descent))
            s += ", descent=?";
        if(properties.contains(RunField.Calories))
            s += ", calories=?";
        if(properties.contains(RunField.MaxSpeed))
            s += ", maxSpeed=?";
        if(properties.contains(RunField.MinPace))
            s += ", minPace=?";
        if(properties.contains(RunField.AvgHeartRate))
            s += ", avgHeartRate=?";
        if(properties.contains(RunField.MaxHeartRate))
            s += ", maxHeartRate=?";
        if(properties.contains(RunField.AvgWheelRPM))
            s += ", avgWheelRPM=?";
        if(properties.contains(RunField.MaxWheelRPM))
            s += ", maxWheelRPM=?";
        if(properties.contains(RunField.AvgCrankRPM))
            s += ", avgCrankRPM=?";
        if(properties.contains(RunField.MaxCrankRPM))
            s += ", maxCrankRPM=?";
        if(properties.contains(RunField.Weight))
            s += ", weight=?";
        if(properties.contains(RunField.Age))
            s += ", age=?";
        if(properties.contains(RunField.Sex))
            s += ", sex=?";
        if(properties.contains(RunField.VO2Max))
            s += ", vo2Max=?";
        if(properties.contains(RunField.WheelSize))
            s += ", wheelSize=?";
        if(properties.contains(RunField.RunEditFlags))
            s += ", runEditFlags=?";
        if(properties.contains(RunField.DontLoadRunData))
            s += ", dontLoadRunData=?";
        if(properties.contains(RunField.BatteryUsage))
            s += ", batteryUsage=?";
        if(properties.contains(RunField.BatteryLevel))
            s += ", batteryLevel=?";
        if(properties.contains(RunField.CompetitorID))
            s += ", competitorID=?";
        if(properties.contains(RunField.PathOnly))
            s += ", pathOnly=?";
        if(properties.contains(RunField.Import))
            s += ", import=?";
        if(properties.contains(RunField.ImportDict))
            s += ", importDict=?";
        if(properties.contains(RunField.StopDetection))
            s += ", stopDetection=?";
        if(properties.contains(RunField.CalendarEventID))
            s += ", calendarEventID=?";
        if(properties.contains(RunField.CoordinateHasSpeed))
            s += ", coordinateHasSpeed=?";
        if(properties.contains(RunField.AltitudeHasDistanceDelta))
            s += ", altitudeHasDistanceDelta=?";
        if(properties.contains(RunField.AltitudeHasClimbSpeed))
            s += ", altitudeHasClimbSpeed=?";
        if(properties.contains(RunField.AltitudeHasLongAltitude))
            s += ", altitudeHasLongAltitude=?";
        if(properties.contains(RunField.AltitudeHasGrade))
            s += ", altitudeHasGrade=?";
        if(properties.contains(RunField.AltitudeFromAltimeter))
            s += ", altitudeFromAltimeter=?";
        if(properties.contains(RunField.AltitudeAdjust))
            s += ", altitudeAdjust=?";
        if(properties.contains(RunField.AltitudeAdjustment))
            s += ", altitudeAdjustment=?";
        if(properties.contains(RunField.UserHash))
            s += ", userHash=?";
        if(properties.contains(RunField.DailymileEntryID))
            s += ", dailymileEntryID=?";
        if(properties.contains(RunField.Notes))
            s += ", notes=?";
        if(properties.contains(RunField.CaloriesUseElevation))
            s += ", caloriesUseElevation=?";
        if(properties.contains(RunField.UseIndoors))
            s += ", useIndoors=?";
        if(properties.contains(RunField.UseSteps))
            s += ", useSteps=?";
        if(properties.contains(RunField.UseStepDistance))
            s += ", useStepDistance=?";
        // StepLength writes the strideLength column, so the column name differs from the field
        // name here.
        if(properties.contains(RunField.StepLength))
            s += ", strideLength=?";
        if(properties.contains(RunField.Steps))
            s += ", steps=?";
        if(properties.contains(RunField.GrossSteps))
            s += ", grossSteps=?";
        if(properties.contains(RunField.AvgStepsPM))
            s += ", avgStepsPM=?";
        if(properties.contains(RunField.MaxStepsPM))
            s += ", maxStepsPM=?";
        if(properties.contains(RunField.AvgPower))
            s += ", avgPower=?";
        if(properties.contains(RunField.MaxPower))
            s += ", maxPower=?";
        if(properties.contains(RunField.ThresholdPower))
            s += ", thresholdPower=?";
        if(properties.contains(RunField.AdjustedPower))
            s += ", adjustedPower=?";
        if(properties.contains(RunField.AvgPowerBalance))
            s += ", avgPowerBalance=?";
        if(properties.contains(RunField.PowerOutput))
            s += ", powerOutput=?";
        if(properties.contains(RunField.PowerIntensity))
            s += ", powerIntensity=?";
        if(properties.contains(RunField.PowerScore))
            s += ", powerScore=?";
        if(properties.contains(RunField.PeakPower20Sec))
            s += ", peakPower20Sec=?";
        if(properties.contains(RunField.PeakPower1Min))
            s += ", peakPower1Min=?";
        if(properties.contains(RunField.PeakPower5Min))
            s += ", peakPower5Min=?";
        if(properties.contains(RunField.PeakPower10Min))
            s += ", peakPower10Min=?";
        if(properties.contains(RunField.PeakPower20Min))
            s += ", peakPower20Min=?";
        if(properties.contains(RunField.PeakPower1Hr))
            s += ", peakPower1Hr=?";
        if(properties.contains(RunField.BikeID))
            s += ", bikeID=?";
        if(properties.contains(RunField.ShoesID))
            s += ", shoesID=?";
        if(properties.contains(RunField.FacebookActionID))
            s += ", facebookActionID=?";
        if(properties.contains(RunField.FacebookActionType))
            s += ", facebookActionType=?";
        if(properties.contains(RunField.FacebookObjectID))
            s += ", facebookObjectID=?";
        if(properties.contains(RunField.Locality))
            s += ", locality=?";
        // The three temperature fields write the shorter minTemp, avgTemp and maxTemp column
        // names.
        if(properties.contains(RunField.MinTemperature))
            s += ", minTemp=?";
        if(properties.contains(RunField.AvgTemperature))
            s += ", avgTemp=?";
        if(properties.contains(RunField.MaxTemperature))
            s += ", maxTemp=?";
        if(properties.contains(RunField.Pathname))
            s += ", pathname=?";
        if(properties.contains(RunField.HealthSaved))
            s += ", healthSaved=?";
        if(properties.contains(RunField.HeartRateFromHealth))
            s += ", heartRateFromHealth=?";
        if(properties.contains(RunField.RunTimeBegin))
            s += ", runTimeBegin=?";
        if(properties.contains(RunField.RunTimeEnd))
            s += ", runTimeEnd=?";
        if(properties.contains(RunField.Uuid))
            s += ", uuid=?";
        // A field with no check here, such as BitsEnd, adds no column even when the set contains
        // it.
        if(properties.contains(RunField.RunProperties))
            s += ", runProperties=?";
        // substring(2) drops the leading ', ' of the first fragment. The set must hold at least
        // one listed field: with none, s stays empty and substring(2) throws
        // StringIndexOutOfBoundsException.
        s = AppUtils.format("UPDATE run SET %s WHERE runID=?", s.substring(2));
        // The finished SQL text is handed to getCached, and two sets with the same listed fields
        // produce identical text.
        query = SqlStatement.getCached(s);
    }

    /**
     * Wraps a single field in a new set, so the statement has one column placeholder followed by
     * runID.
     */
    static RunUpdate fromProperty(RunField property) {
        OptionSet set = new OptionSet();
        set.add(property);
        return new RunUpdate(set);
    }

    /**
     * Duplicate arguments add the same field twice; whether that yields one column or two depends
     * on OptionSet.add.
     */
    static RunUpdate fromProperties(RunField... properties) {
        // Fields are added in argument order, but column order in the SQL still follows the
        // constructor's fixed sequence.
        OptionSet set = new OptionSet();
        for(RunField property : properties)
            set.add(property);
        return new RunUpdate(set);
    }

    /**
     * Returns the set that was passed in. The query was built at construction, so later changes to
     * the set do not alter it.
     */
    OptionSet getProperties() { return properties; }

    /**
     * The statement expects its values bound in column order and then the runID.
     */
    SqlStatement getQuery() { return query; }

    /**
     * Records which fields the query's placeholders stand for.
     */
    private final OptionSet properties;
    private final SqlStatement query;
}
