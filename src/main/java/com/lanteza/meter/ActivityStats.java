/*
 * Holds one record of activity statistics as plain mutable fields behind package-private
 * accessors, with no logic of its own: set* stores a value, add* adds a delta to a running sum,
 * and get* or the zone-view methods read the value back. Callers accumulate the raw sums (time,
 * distance, heart rate, power, temperature) first and then store the averages and maxima they
 * derive, since nothing here divides or compares. The zone-view methods near the end read several
 * fields under other names, so one field can carry a second meaning: averagePower and maxPower are
 * also a zone's lower and upper range bounds. There is no locking.
 */
package com.lanteza.meter;

final class ActivityStats {
    /**
     * Starts at RangeType.None and is also the value rangeType() returns for a zone bucket.
     */
    private RangeType distanceUnit = RangeType.None;
    /**
     * Returned by number() as the zone's display number; setSampleCount replaces it rather than
     * counting.
     */
    private int sampleCount = 0;
    private SwatchColor activityMode = SwatchColor.None;
    /**
     * averagePower and maxPower are also the values of rangeMin() and rangeMax(), so writing one
     * meaning overwrites the other.
     */
    private double averagePower = 0.0;
    private double maxPower = 0.0;
    /**
     * These sums start at 0.0 and change only through their add* methods; nothing in the class
     * resets them.
     */
    private double powerSum = 0.0;
    private double cadenceSum = 0.0;
    private double speedSum = 0.0;
    /**
     * averageSpeed, maxSpeed and the heart-rate pair hold values the caller has already derived.
     * For example, a caller that summed a speed of 30.0 over 3 samples would store 10.0 here
     * itself.
     */
    private double averageSpeed = 0.0;
    private double maxSpeed = 0.0;
    private double averageHeartRate = 0.0;
    private double maxHeartRate = 0.0;
    /**
     * calories() reads altitudeSum, not this total.
     */
    private double energyTotal = 0.0;
    private double heartRateSum = 0.0;
    private double altitudeSum = 0.0;
    private int startIndex = 0;
    private int runLength = 0;
    /**
     * Integer readings use -1 for "not set". The zone view passes them through unchanged, so an
     * export sees -1 for a reading that was never stored.
     */
    private int startOffset = -1;
    private int endOffset = -1;
    /**
     * addTickCount adds onto the stored value, including this initial -1, so set a starting value
     * with setTickCount first; adding 5 to an untouched record yields 4.
     */
    private int tickCount = -1;
    private int sequence = -1;
    private int heartRate = -1;
    private int power = -1;
    private int cadence = -1;
    private int altitude = -1;
    /**
     * The double readings also start at -1 to mark them as unset.
     */
    private double distanceInMeters = -1;
    private double elapsedTime = -1;
    private int activityId = -1;
    /**
     * -200.0 marks an unset temperature. minTemperature(), maxTemperature() and avgTemperature()
     * return it as it is when nothing was stored.
     */
    private double minTemperature = -200.0;
    private double maxTemperature = -200.0;
    private double temperature = -200.0;
    /**
     * label is also the zone name returned by name(); label and note start as null.
     */
    private String label;
    private String note;
    /**
     * timeOffset and weight are also the run-time and distance fractions read by runTimeFraction()
     * and distanceFraction().
     */
    private double timeOffset = 0.0;
    private double weight = 0.0;
    /**
     * Fields from here on without an initializer start at Java's default of 0 or 0.0.
     */
    private double totalDistance;
    private double totalDuration;
    private double cumulativeTime;
    private double segmentTime;
    private double intervalTime;
    private double segmentDistance;
    private double intervalDistance;
    private double sessionTime;
    /**
     * lapCount is the value avgPowerBalance() returns.
     */
    private int lapCount;
    /**
     * ascent() and descent() read restDistance and restTime, not these two fields.
     */
    private double elevationAscent;
    private double elevationDescent;
    private double restTime;
    private double restDistance;
    private double sessionEnergy;
    private double paceTotal;
    private double heartRateTotal;
    /**
     * Cadence, power, step-rate and pace results of a zone bucket. The integer readings start at -1
     * like the ones above, the step rates and the fastest pace at -1 as well, and the weighted sums
     * and the average pace at 0, as the average speed (a range with no time shows 0:00).
     */
    private int maxCadence = -1;
    private int averageCadence = -1;
    private int meanPower = -1;
    private int normalizedPower = -1;
    /**
     * normalizedSum and normalizedTime only accumulate. The class never divides them, so
     * normalizedPower must be computed by the caller and stored with setNormalizedPower.
     */
    private double normalizedSum;
    private double normalizedTime;
    /**
     * The three power scores stay at -1 until their setters run, and outside the zone view they
     * have no getters.
     */
    private double variabilityIndex = -1;
    private double intensityFactor = -1;
    private double stressScore = -1;
    private double maxStepRate = -1;
    private double averageStepRate = -1;
    /**
     * Uses the same -200.0 unset marker as the other temperatures. temperatureSum and
     * temperatureTime only accumulate, and this field holds whatever setAverageTemperature last
     * stored.
     */
    private double averageTemperature = -200.0;
    private double temperatureSum;
    private double temperatureTime;
    private double maxPace = -1;
    private double averagePace = 0.0;

    double getMaxSpeed() {
        return maxSpeed;
    }

    void setMaxHeartRate(double hr) {
        maxHeartRate = hr;
    }

    double getAverageSpeed() {
        return averageSpeed;
    }

    void setAverageHeartRate(double hr) {
        averageHeartRate = hr;
    }

    int getEndOffset() {
        return endOffset;
    }

    void setStartOffset(int offset) {
        startOffset = offset;
    }

    int getRunLength() {
        return runLength;
    }

    void setStartIndex(int index) {
        startIndex = index;
    }

    int getCadence() {
        return cadence;
    }

    void setPower(int value) {
        power = value;
    }

    int getLapCount() {
        return lapCount;
    }

    void setSequence(int value) {
        sequence = value;
    }

    int getHeartRate() {
        return heartRate;
    }

    void setMinTemperature(double temp) {
        minTemperature = temp;
    }

    double getMaxTemperature() {
        return maxTemperature;
    }

    void setTemperature(double temp) {
        temperature = temp;
    }

    double getAltitudeSum() {
        return altitudeSum;
    }

    void setLabel(String value) {
        label = value;
    }

    SwatchColor getActivityMode() {
        return activityMode;
    }

    void setSampleCount(int value) {
        sampleCount = value;
    }

    double getRestDistance() {
        return restDistance;
    }

    void setElapsedTime(double value) {
        elapsedTime = value;
    }

    double getRestTime() {
        return restTime;
    }

    void setActivityId(int value) {
        activityId = value;
    }

    double getHeartRateSum() {
        return heartRateSum;
    }

    void setDistanceInMeters(double value) {
        distanceInMeters = value;
    }

    double getSpeedSum() {
        return speedSum;
    }

    void setNote(String value) {
        note = value;
    }

    double getWeight() {
        return weight;
    }

    void setMaxPower(double value) {
        maxPower = value;
    }

    double getMaxHeartRate() {
        return maxHeartRate;
    }

    void setAveragePower(double power) {
        averagePower = power;
    }

    double getAverageHeartRate() {
        return averageHeartRate;
    }

    void setDistanceUnit(RangeType unit) {
        distanceUnit = unit;
    }

    double getIntervalDistance() {
        return intervalDistance;
    }

    void setTimeOffset(double offset) {
        timeOffset = offset;
    }

    double getIntervalTime() {
        return intervalTime;
    }

    void setTickCount(int count) {
        tickCount = count;
    }

    int getStartOffset() {
        return startOffset;
    }

    double getSegmentDistance() {
        return segmentDistance;
    }

    int getStartIndex() {
        return startIndex;
    }

    double getSegmentTime() {
        return segmentTime;
    }

    int getPower() {
        return power;
    }

    int getTickCount() {
        return tickCount;
    }

    int getSequence() {
        return sequence;
    }

    double getCadenceSum() {
        return cadenceSum;
    }

    double getMinTemperature() {
        return minTemperature;
    }

    double getPaceTotal() {
        return paceTotal;
    }

    double getTemperature() {
        return temperature;
    }

    double getHeartRateTotal() {
        return heartRateTotal;
    }

    String getLabel() {
        return label;
    }

    /**
     * Each add* method adds delta with no bound or check: a negative delta lowers the sum, and a
     * NaN delta leaves the sum NaN from then on.
     */
    void addTotalDistance(double delta) {
        totalDistance += delta;
    }

    int getSampleCount() {
        return sampleCount;
    }

    void addTotalDuration(double delta) {
        totalDuration += delta;
    }

    double getElevationAscent() {
        return elevationAscent;
    }

    void addEnergyTotal(double delta) {
        energyTotal += delta;
    }

    double getElevationDescent() {
        return elevationDescent;
    }

    void addAltitudeSum(double delta) {
        altitudeSum += delta;
    }

    double getElapsedTime() {
        return elapsedTime;
    }

    void addRestDistance(double delta) {
        restDistance += delta;
    }

    double getCumulativeTime() {
        return cumulativeTime;
    }

    void addRestTime(double delta) {
        restTime += delta;
    }

    double getSessionEnergy() {
        return sessionEnergy;
    }

    void addHeartRateSum(double delta) {
        heartRateSum += delta;
    }

    int getActivityId() {
        return activityId;
    }

    void addSpeedSum(double delta) {
        speedSum += delta;
    }

    double getSessionTime() {
        return sessionTime;
    }

    void addIntervalDistance(double delta) {
        intervalDistance += delta;
    }

    double getDistanceInMeters() {
        return distanceInMeters;
    }

    void addIntervalTime(double delta) {
        intervalTime += delta;
    }

    String getNote() {
        return note;
    }

    void addElevationAscent(double delta) {
        elevationAscent += delta;
    }

    double getMaxPower() {
        return maxPower;
    }

    void addElevationDescent(double delta) {
        elevationDescent += delta;
    }

    double getAveragePower() {
        return averagePower;
    }

    void addCumulativeTime(double delta) {
        cumulativeTime += delta;
    }

    RangeType getDistanceUnit() {
        return distanceUnit;
    }

    void addSessionEnergy(double delta) {
        sessionEnergy += delta;
    }

    double getPowerSum() {
        return powerSum;
    }

    void addSessionTime(double delta) {
        sessionTime += delta;
    }

    double getTimeOffset() {
        return timeOffset;
    }

    void addPowerSum(double delta) {
        powerSum += delta;
    }

    void setAltitude(int value) {
        altitude = value;
    }

    void setMaxSpeed(double value) {
        maxSpeed = value;
    }

    void addSegmentDistance(double delta) {
        segmentDistance += delta;
    }

    void setAverageSpeed(double value) {
        averageSpeed = value;
    }

    void addSegmentTime(double delta) {
        segmentTime += delta;
    }

    void addTickCount(int delta) {
        tickCount += delta;
    }

    void setEndOffset(int value) {
        endOffset = value;
    }

    void addCadenceSum(double delta) {
        cadenceSum += delta;
    }

    void setRunLength(int length) {
        runLength = length;
    }

    void addPaceTotal(double delta) {
        paceTotal += delta;
    }

    void setCadence(int value) {
        cadence = value;
    }

    void addHeartRateTotal(double delta) {
        heartRateTotal += delta;
    }

    void setLapCount(int value) {
        lapCount = value;
    }

    int getAltitude() {
        return altitude;
    }

    void setHeartRate(int hr) {
        heartRate = hr;
    }

    double getTotalDistance() {
        return totalDistance;
    }

    void setMaxTemperature(double temp) {
        maxTemperature = temp;
    }

    double getTotalDuration() {
        return totalDuration;
    }

    void setActivityMode(SwatchColor mode) {
        activityMode = mode;
    }

    double getEnergyTotal() {
        return energyTotal;
    }

    void setWeight(double kg) {
        weight = kg;
    }

    int getMaxCadence() {
        return maxCadence;
    }

    void setMaxCadence(int value) {
        maxCadence = value;
    }

    int getAverageCadence() {
        return averageCadence;
    }

    void setAverageCadence(int value) {
        averageCadence = value;
    }

    int getMeanPower() {
        return meanPower;
    }

    void setMeanPower(int value) {
        meanPower = value;
    }

    int getNormalizedPower() {
        return normalizedPower;
    }

    void setNormalizedPower(int value) {
        normalizedPower = value;
    }

    double getNormalizedSum() {
        return normalizedSum;
    }

    void addNormalizedSum(double delta) {
        normalizedSum += delta;
    }

    double getNormalizedTime() {
        return normalizedTime;
    }

    void addNormalizedTime(double delta) {
        normalizedTime += delta;
    }

    void setVariabilityIndex(double value) {
        variabilityIndex = value;
    }

    void setIntensityFactor(double value) {
        intensityFactor = value;
    }

    void setStressScore(double value) {
        stressScore = value;
    }

    double getMaxStepRate() {
        return maxStepRate;
    }

    void setMaxStepRate(double value) {
        maxStepRate = value;
    }

    double getAverageStepRate() {
        return averageStepRate;
    }

    /**
     * The builders pass the average step rate, taken from the step count and the time in the
     * bucket, under this name.
     */
    void setWheelRpm(double value) {
        averageStepRate = value;
    }

    void setAverageTemperature(double temp) {
        averageTemperature = temp;
    }

    double getTemperatureSum() {
        return temperatureSum;
    }

    void addTemperatureSum(double delta) {
        temperatureSum += delta;
    }

    double getTemperatureTime() {
        return temperatureTime;
    }

    void addTemperatureTime(double delta) {
        temperatureTime += delta;
    }

    double getMaxPace() {
        return maxPace;
    }

    void setMaxPace(double value) {
        maxPace = value;
    }

    double getAveragePace() {
        return averagePace;
    }

    void setAveragePace(double value) {
        averagePace = value;
    }

    /**
     * Power output: the summed work that cumulativeTime collects.
     */
    double getPowerOutput() {
        // Returns the same field as powerOutput() below.
        return cumulativeTime;
    }

    /*
     * Zone record view, as read by the export. A zone bucket from SeriesBuilder keeps its display
     * number in sampleCount, its color in activityMode, its name in label, its range in distanceUnit,
     * averagePower (lower) and maxPower (upper), its time in powerSum, its stopped time in
     * cadenceSum, its distance in speedSum, its calories in altitudeSum, its ascent and descent in
     * restDistance and restTime, its steps in tickCount and its maximum power in power.
     */

    int number() {
        return sampleCount;
    }

    SwatchColor color() {
        return activityMode;
    }

    String name() {
        return label;
    }

    RangeType rangeType() {
        return distanceUnit;
    }

    double rangeMin() {
        return averagePower;
    }

    double rangeMax() {
        return maxPower;
    }

    double runTime() {
        return powerSum;
    }

    double runTimeFraction() {
        // Read from timeOffset, which setTimeOffset writes.
        return timeOffset;
    }

    double stoppedTime() {
        return cadenceSum;
    }

    double distance() {
        return speedSum;
    }

    double distanceFraction() {
        // Read from weight, which setWeight writes.
        return weight;
    }

    double averageSpeed() {
        return averageSpeed;
    }

    double averagePace() {
        return averagePace;
    }

    double fastestSpeed() {
        return maxSpeed;
    }

    double fastestPace() {
        return maxPace;
    }

    double ascent() {
        return restDistance;
    }

    double descent() {
        return restTime;
    }

    double calories() {
        return altitudeSum;
    }

    int steps() {
        return tickCount;
    }

    int maxStepsPM() {
        // The cast truncates toward zero, so 172.9 becomes 172 and the -1 unset marker stays -1.
        return (int) maxStepRate;
    }

    int avgStepsPM() {
        return (int) averageStepRate;
    }

    int maxHeartRate() {
        // Uses the same truncation as the step rates. An unset maxHeartRate is 0.0 here, not -1,
        // so it returns 0.
        return (int) maxHeartRate;
    }

    int avgHeartRate() {
        return (int) averageHeartRate;
    }

    int maxCycleCadence() {
        return maxCadence;
    }

    int avgCycleCadence() {
        return averageCadence;
    }

    int maxPower() {
        // Returns the int field power, not the double maxPower, which rangeMax() returns.
        return power;
    }

    int avgPower() {
        return meanPower;
    }

    int adjustedPower() {
        // Stays -1 until setNormalizedPower runs; the accumulated normalizedSum is not consulted.
        return normalizedPower;
    }

    int avgPowerBalance() {
        // Returns lapCount, which only setLapCount writes.
        return lapCount;
    }

    double powerOutput() {
        return cumulativeTime;
    }

    double powerVariability() {
        return variabilityIndex;
    }

    double powerIntensity() {
        return intensityFactor;
    }

    double powerScore() {
        return stressScore;
    }

    double minTemperature() {
        return minTemperature;
    }

    double avgTemperature() {
        return averageTemperature;
    }

    double maxTemperature() {
        return maxTemperature;
    }
}
