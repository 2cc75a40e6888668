/*
 * Declares the named fields of a run record, each carrying a fixed integer id. Ids run from 0 to
 * 88 in declaration order, followed by Count and BitsEnd. A static table maps each id back to its
 * constant.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum RunField
{
  RouteID(0),
  ActivityID(1),
  StartTime(2),
  StartTimeZone(3),
  RunTime(4),
  StoppedTime(5),
  BadGPSTime(6),
  Distance(7),
  Ascent(8),
  Descent(9),
  Calories(10),
  MaxSpeed(11),
  MinPace(12),
  Weight(13),
  RunEditFlags(14),
  DontLoadRunData(15),
  BatteryUsage(16),
  BatteryLevel(17),
  CompetitorID(18),
  PathOnly(19),
  Import(20),
  ImportDict(21),
  StopDetection(22),
  CalendarEventID(23),
  CoordinateHasSpeed(24),
  AltitudeHasDistanceDelta(25),
  AltitudeHasClimbSpeed(26),
  AltitudeHasLongAltitude(27),
  AltitudeHasGrade(28),
  AltitudeFromAltimeter(29),
  AltitudeAdjust(30),
  AltitudeAdjustment(31),
  UserHash(32),
  DailymileEntryID(33),
  Notes(34),
  CaloriesUseElevation(35),
  AvgHeartRate(36),
  MaxHeartRate(37),
  AvgWheelRPM(38),
  MaxWheelRPM(39),
  AvgCrankRPM(40),
  MaxCrankRPM(41),
  Age(42),
  Sex(43),
  VO2Max(44),
  WheelSize(45),
  UseIndoors(46),
  UseSteps(47),
  UseStepDistance(48),
  StepLength(49),
  Steps(50),
  GrossSteps(51),
  MaxStepsPM(52),
  AvgPower(53),
  MaxPower(54),
  ThresholdPower(55),
  AdjustedPower(56),
  AvgPowerBalance(57),
  PowerOutput(58),
  PowerIntensity(59),
  PowerScore(60),
  PeakPower20Sec(61),
  PeakPower1Min(62),
  PeakPower5Min(63),
  PeakPower10Min(64),
  PeakPower20Min(65),
  PeakPower1Hr(66),
  BikeID(67),
  ShoesID(68),
  FacebookActionID(69),
  FacebookActionType(70),
  FacebookObjectID(71),
  Locality(72),
  MinTemperature(73),
  AvgTemperature(74),
  MaxTemperature(75),
  Pathname(76),
  HealthSaved(77),
  HeartRateFromHealth(78),
  RunTimeBegin(79),
  RunTimeEnd(80),
  Uuid(81),
  RunProperties(82),
  HasLocationRecords(83),
  EndTime(84),
  AverageSpeed(85),
  AveragePace(86),
  AvgStepsPM(87),
  PowerVariability(88),
  /**
   * Count's id, 89, equals the number of constants before it, RouteID 0 through PowerVariability
   * 88.
   */
  Count(89),
  /**
   * BitsEnd is the only constant with a negative id.
   */
  BitsEnd(-1);

  /**
   * Holds one constant per id. A SparseArray returns null for an id that has no entry.
   */
  private static final SparseArray<RunField> byId;

  static
    {
    // EnumSet.allOf iterates in declaration order, and an id is stored only while its slot is
    // empty. If two constants ever shared an id, the first one declared would be kept.
    byId = new SparseArray<>();

    for (var item : EnumSet.allOf(RunField.class))
    {
      if (byId.get(item.getId()) == null)
        {
        byId.put(item.getId(), item);
        }
      }
    }

  private final int id;

  RunField(int id)
    {
    this.id = id;
    }

  int getId()
    {
    return id;
    }
}
