/*
 * Holds a set of cycling power feature flags plus a UsageState for distributed system support.
 * toString lists them as one comma-separated line.
 */
package com.lanteza.meter;

final class CyclingPowerFeatures
{
    /**
     * Each boolean, when true, adds one entry to the output of toString.
     */
    boolean pedalPowerBalance;
    boolean accumulatedTorque;
    boolean wheelRevolutionData;
    boolean crankRevolutionData;
    boolean extremeMagnitudes;
    boolean extremeAngles;
    boolean topAndBottomDeadSpotAngles;
    boolean accumulatedEnergy;
    boolean compensationIndicator;
    boolean offsetCompensation;
    boolean maskingSupport;
    boolean multipleSensorLocations;
    boolean crankLengthAdjustment;
    boolean chainLengthAdjustment;
    boolean chainWeightAdjustment;
    boolean spanLengthAdjustment;
    boolean torqueContext;
    boolean instantaneousDirection;
    boolean factoryCalibrationDate;
    boolean enhancedOffsetCompensation;
    /**
     * Read by the switch in toString; NotForUse, CanBeUsed and ReservedForFutureUse each have
     * their own label.
     */
    UsageState distributedSystemSupport;

    @Override
    public String toString()
    {
        // Entries are joined with a comma and a space. Each true flag adds its field name, except
        // maskingSupport, which is written under a longer label.
        SeparatedTextBuilder result = SeparatedTextBuilder.createWithSeparator(", ");
        // With every flag false, the text still holds the measurement context, the direction entry
        // and the distributed system entry.
        if (this.pedalPowerBalance)
        {
            result.append("pedalPowerBalance");
        }
        if (this.accumulatedTorque)
        {
            result.append("accumulatedTorque");
        }
        if (this.wheelRevolutionData)
        {
            result.append("wheelRevolutionData");
        }
        if (this.crankRevolutionData)
        {
            result.append("crankRevolutionData");
        }
        if (this.extremeMagnitudes)
        {
            result.append("extremeMagnitudes");
        }
        if (this.extremeAngles)
        {
            result.append("extremeAngles");
        }
        if (this.topAndBottomDeadSpotAngles)
        {
            result.append("topAndBottomDeadSpotAngles");
        }
        if (this.accumulatedEnergy)
        {
            result.append("accumulatedEnergy");
        }
        if (this.compensationIndicator)
        {
            result.append("compensationIndicator");
        }
        if (this.offsetCompensation)
        {
            result.append("offsetCompensation");
        }
        if (this.maskingSupport)
        {
            result.append("cyclingPowerMeasurementCharacteristicContentMasking");
        }
        if (this.multipleSensorLocations)
        {
            result.append("multipleSensorLocations");
        }
        if (this.crankLengthAdjustment)
        {
            result.append("crankLengthAdjustment");
        }
        if (this.chainLengthAdjustment)
        {
            result.append("chainLengthAdjustment");
        }
        if (this.chainWeightAdjustment)
        {
            result.append("chainWeightAdjustment");
        }
        if (this.spanLengthAdjustment)
        {
            result.append("spanLengthAdjustment");
        }
        // The measurement context is always listed: as torque when torqueContext is set, and as
        // force otherwise.
        if (this.torqueContext)
        {
            result.append("sensorMeasurementContext=torque");
        }
        else
        {
            result.append("sensorMeasurementContext=force");
        }
        result.append("instantaneousMeasurementDirection");
        if (this.factoryCalibrationDate)
        {
            result.append("factoryCalibrationDate");
        }
        if (this.enhancedOffsetCompensation)
        {
            result.append("enhancedOffsetCompensation");
        }
        // Any other UsageState value is listed as unspecified. Example: with only
        // pedalPowerBalance and torqueContext set and CanBeUsed, the text is pedalPowerBalance,
        // sensorMeasurementContext=torque, instantaneousMeasurementDirection,
        // distributedSystemSupport=canBeUsed.
        switch (this.distributedSystemSupport)
        {
            case NotForUse:
            {
                result.append("distributedSystemSupport=notForUse");
                break;
            }
            case CanBeUsed:
            {
                result.append("distributedSystemSupport=canBeUsed");
                break;
            }
            case ReservedForFutureUse:
            {
                result.append("distributedSystemSupport=rfu");
                break;
            }
            default:
            {
                result.append("distributedSystemSupport=unspecified");
                break;
            }
        }
        // The builder is local, so each call starts from empty text.
        return result.build();
    }
}
