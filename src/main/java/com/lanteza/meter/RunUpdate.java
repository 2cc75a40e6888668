package com.lanteza.meter;

final class RunUpdate {

    /**
     * Builds one UPDATE statement that sets only the columns whose fields are in the set. Each
     * present field appends ", column=?", so the bind order a caller uses must follow the order of
     * these checks, with the run ID bound last for the WHERE clause.
     */
    RunUpdate(FieldSet properties) {
        this.properties = properties;
        // Every fragment starts with ", " so that the first two characters can be cut off at the
        // end, leaving no leading separator.
        String s = "";
        if(properties.contains(Field2.RouteID))
            s += ", routeID=?";
        if(properties.contains(Field2.ActivityID))
            s += ", activityID=?";
        if(properties.contains(Field2.StartTime))
            s += ", startTime=?";
        if(properties.contains(Field2.StartTimeZone))
            s += ", startTimeZone=?";
        if(properties.contains(Field2.RunTime))
            s += ", runTime=?";
        if(properties.contains(Field2.StoppedTime))
            s += ", stoppedTime=?";
        if(properties.contains(Field2.BadGPSTime))
            s += ", badGPSTime=?";
        if(properties.contains(Field2.Distance))
            s += ", distance=?";
        if(properties.contains(Field2.Ascent))
            s += ", ascent=?";
        if(properties.contains(Field2.Descent))
            s += ", descent=?";
        if(properties.contains(Field2.Calories))
            s += ", calories=?";
        if(properties.contains(Field2.MaxSpeed))
            s += ", maxSpeed=?";
        if(properties.contains(Field2.MinPace))
            s += ", minPace=?";
        if(properties.contains(Field2.AvgHeartRate))
            s += ", avgHeartRate=?";
        if(properties.contains(Field2.MaxHeartRate))
            s += ", maxHeartRate=?";
        if(properties.contains(Field2.AvgWheelRPM))
            s += ", avgWheelRPM=?";
        if(properties.contains(Field2.MaxWheelRPM))
            s += ", maxWheelRPM=?";
        if(properties.contains(Field2.AvgCrankRPM))
            s += ", avgCrankRPM=?";
        if(properties.contains(Field2.MaxCrankRPM))
            s += ", maxCrankRPM=?";
        if(properties.contains(Field2.Weight))
            s += ", weight=?";
        if(properties.contains(Field2.Age))
            s += ", age=?";
        if(properties.contains(Field2.Sex))
            s += ", sex=?";
        if(properties.contains(Field2.VO2Max))
            s += ", vo2Max=?";
        if(properties.contains(Field2.WheelSize))
            s += ", wheelSize=?";
        if(properties.contains(Field2.RunEditFlags))
            s += ", runEditFlags=?";
        if(properties.contains(Field2.DontLoadRunData))
            s += ", dontLoadRunData=?";
        if(properties.contains(Field2.BatteryUsage))
            s += ", batteryUsage=?";
        if(properties.contains(Field2.BatteryLevel))
            s += ", batteryLevel=?";
        if(properties.contains(Field2.CompetitorID))
            s += ", competitorID=?";
        if(properties.contains(Field2.PathOnly))
            s += ", pathOnly=?";
        if(properties.contains(Field2.Import))
            s += ", import=?";
        if(properties.contains(Field2.ImportDict))
            s += ", importDict=?";
        if(properties.contains(Field2.StopDetection))
            s += ", stopDetection=?";
        if(properties.contains(Field2.CalendarEventID))
            s += ", calendarEventID=?";
        if(properties.contains(Field2.CoordinateHasSpeed))
            s += ", coordinateHasSpeed=?";
        if(properties.contains(Field2.AltitudeHasDistanceDelta))
            s += ", altitudeHasDistanceDelta=?";
        if(properties.contains(Field2.AltitudeHasClimbSpeed))
            s += ", altitudeHasClimbSpeed=?";
        if(properties.contains(Field2.AltitudeHasLongAltitude))
            s += ", altitudeHasLongAltitude=?";
        if(properties.contains(Field2.AltitudeHasGrade))
            s += ", altitudeHasGrade=?";
        if(properties.contains(Field2.AltitudeFromAltimeter))
            s += ", altitudeFromAltimeter=?";
        if(properties.contains(Field2.AltitudeAdjust))
            s += ", altitudeAdjust=?";
        if(properties.contains(Field2.AltitudeAdjustment))
            s += ", altitudeAdjustment=?";
        if(properties.contains(Field2.UserHash))
            s += ", userHash=?";
        if(properties.contains(Field2.DailymileEntryID))
            s += ", dailymileEntryID=?";
        if(properties.contains(Field2.Notes))
            s += ", notes=?";
        if(properties.contains(Field2.CaloriesUseElevation))
            s += ", caloriesUseElevation=?";
        if(properties.contains(Field2.UseIndoors))
            s += ", useIndoors=?";
        if(properties.contains(Field2.UseSteps))
            s += ", useSteps=?";
        if(properties.contains(Field2.UseStepDistance))
            s += ", useStepDistance=?";
        // The field is StepLength but the column it sets is strideLength; the column name is what
        // the SQL needs.
        if(properties.contains(Field2.StepLength))
            s += ", strideLength=?";
        if(properties.contains(Field2.Steps))
            s += ", steps=?";
        if(properties.contains(Field2.GrossSteps))
            s += ", grossSteps=?";
        if(properties.contains(Field2.MaxStepsPM))
            s += ", maxStepsPM=?";
        if(properties.contains(Field2.AvgPower))
            s += ", avgPower=?";
        if(properties.contains(Field2.MaxPower))
            s += ", maxPower=?";
        if(properties.contains(Field2.ThresholdPower))
            s += ", thresholdPower=?";
        if(properties.contains(Field2.AdjustedPower))
            s += ", adjustedPower=?";
        if(properties.contains(Field2.AvgPowerBalance))
            s += ", avgPowerBalance=?";
        if(properties.contains(Field2.PowerOutput))
            s += ", powerOutput=?";
        if(properties.contains(Field2.PowerIntensity))
            s += ", powerIntensity=?";
        if(properties.contains(Field2.PowerScore))
            s += ", powerScore=?";
        if(properties.contains(Field2.PeakPower20Sec))
            s += ", peakPower20Sec=?";
        if(properties.contains(Field2.PeakPower1Min))
            s += ", peakPower1Min=?";
        if(properties.contains(Field2.PeakPower5Min))
            s += ", peakPower5Min=?";
        if(properties.contains(Field2.PeakPower10Min))
            s += ", peakPower10Min=?";
        if(properties.contains(Field2.PeakPower20Min))
            s += ", peakPower20Min=?";
        if(properties.contains(Field2.PeakPower1Hr))
            s += ", peakPower1Hr=?";
        if(properties.contains(Field2.BikeID))
            s += ", bikeID=?";
        if(properties.contains(Field2.ShoesID))
            s += ", shoesID=?";
        if(properties.contains(Field2.FacebookActionID))
            s += ", facebookActionID=?";
        if(properties.contains(Field2.FacebookActionType))
            s += ", facebookActionType=?";
        if(properties.contains(Field2.FacebookObjectID))
            s += ", facebookObjectID=?";
        if(properties.contains(Field2.Locality))
            s += ", locality=?";
        // The temperature columns use shortened names (minTemp, avgTemp, maxTemp) that differ from
        // the field names.
        if(properties.contains(Field2.MinTemperature))
            s += ", minTemp=?";
        if(properties.contains(Field2.AvgTemperature))
            s += ", avgTemp=?";
        if(properties.contains(Field2.MaxTemperature))
            s += ", maxTemp=?";
        if(properties.contains(Field2.Pathname))
            s += ", pathname=?";
        if(properties.contains(Field2.HealthSaved))
            s += ", healthSaved=?";
        if(properties.contains(Field2.HeartRateFromHealth))
            s += ", heartRateFromHealth=?";
        if(properties.contains(Field2.RunTimeBegin))
            s += ", runTimeBegin=?";
        if(properties.contains(Field2.RunTimeEnd))
            s += ", runTimeEnd=?";
        if(properties.contains(Field2.Uuid))
            s += ", uuid=?";
        if(properties.contains(Field2.RunProperties))
            s += ", runProperties=?";
        // An empty set leaves s empty, and substring(2) then throws
        // StringIndexOutOfBoundsException, so callers must pass at least one field. With RouteID
        // and Distance, s is ", routeID=?, distance=?" and the query becomes "UPDATE run SET
        // routeID=?, distance=? WHERE runID=?".
        s = AppUtils.format("UPDATE run SET %s WHERE runID=?", s.substring(2));
        // Statements come from a cache keyed by the SQL text, so two updates over the same fields
        // share one prepared statement.
        query = SqlStatement.getCached(s);
    }

    /**
     * A convenience wrapper that builds an update for a single column.
     */
    static RunUpdate fromProperty(Field2 property) {
        FieldSet set = new FieldSet();
        set.add(property);
        return new RunUpdate(set);
    }

    /**
     * Duplicate arguments add the same field twice; whether that yields one column or two depends
     * on FieldSet.add.
     */
    static RunUpdate fromProperties(Field2... properties) {
        FieldSet set = new FieldSet();
        for(Field2 property : properties)
            set.add(property);
        return new RunUpdate(set);
    }

    FieldSet getProperties() { return properties; }

    SqlStatement getQuery() { return query; }

    private final FieldSet properties;
    private final SqlStatement query;
}
