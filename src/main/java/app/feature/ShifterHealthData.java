package app.feature;

/**
 * Health data of a bike's shifters, passed to GearListener2.onGearChange.
 */
public interface ShifterHealthData
{
}
