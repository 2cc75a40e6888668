/*
 * Holds one stats item's metric and text colour. handle writes both as integer codes through a
 * JsonEncoder, and loadState reads them back and normalises some colours. categoryOf gives each
 * metric group a default colour, and updateColor copies that colour into the item. colorResIdFor
 * turns a colour and a selected flag into one of the Colors values, using an on-black variant when
 * selected and an on-white one otherwise. Setting the metric does not recolour the item, so
 * updateColor has to follow setStatsItemId.
 */
package com.lanteza.meter;

/**
 * handle and loadState must use the same two keys, kStatsItemID and kTextColor, for a saved item
 * to read back as it was written.
 */
final class StatsItemColor implements ResponseHandler {

    //region DEFAULTS

    private MetricType4 statsItemId = MetricType4.None;
    /**
     * A fresh item has no metric and the getPurpleAlt colour. That is the same colour categoryOf
     * returns for None, so updateColor on a new item assigns that colour again.
     */
    private Colour textColor = Colour.getPurpleAlt();

    //endregion

    //region INTERFACE

    @Override
    public void handle(JsonEncoder helper) {
        // Both fields go out as integer codes, so renumbering MetricType4 codes or Colour ids would
        // change how saved items read back.
        helper.encodeInt(statsItemId.getCode(), "kStatsItemID");
        helper.encodeInt(textColor.getId(), "kTextColor");
    }

    /**
     * Restores the metric before the colour and never derives the colour from the metric. A colour
     * chosen with setTextColor and saved by handle therefore comes back as it was, apart from the
     * folding below.
     */
    public void loadState(ObjectDecoder scan) {
        // A code that MetricType4.fromCode does not recognise is stored as whatever that method
        // returns; no check is made here.
        statsItemId = MetricType4.fromCode(scan.getInt("kStatsItemID"));
        textColor = Colour.fromId(scan.getInt("kTextColor"));
        // A stored Black or White reads back as BlackOrWhite. colorResIdFor maps all three to the
        // same pair, so the displayed colour does not change.
        switch (textColor) {
            case Black:
            case White:
                textColor = Colour.BlackOrWhite;
                break;
            case None:
                // None is replaced by Blue, so an item saved without a colour shows blue instead
                // of the blackColor that colorResIdFor gives None.
                textColor = Colour.Blue;
                break;
            default:
                break;
        }
    }

    //endregion

    //region TEXT COLOR

    static int colorResIdFor(Colour color, boolean selected,
                             SensorSource formFactor) {
        // Each named colour has an on-black and an on-white entry, picked by selected. For
        // example, Green gives Colors.appGreenOnWhite when selected is false and
        // Colors.appGreenOnBlack when it is true.
        int colorResId;
        switch (color) {
            // Black, White and BlackOrWhite share one pair: white on black when selected, black on
            // white otherwise.
            case Black:
            case White:
            case BlackOrWhite:
                colorResId = selected
                        ? Colors.appWhiteOnBlack
                        : Colors.appBlackOnWhite;
                break;

            case Red:
                colorResId = selected
                        ? Colors.appRedOnBlack
                        : Colors.appRedOnWhite;
                break;

            case Orange:
                colorResId = selected
                        ? Colors.appOrangeOnBlack
                        : Colors.appOrangeOnWhite;
                break;

            case Yellow:
                colorResId = selected
                        ? Colors.appYellowOnBlack
                        : Colors.appYellowOnWhite;
                break;

            case Green:
                colorResId = selected
                        ? Colors.appGreenOnBlack
                        : Colors.appGreenOnWhite;
                break;

            case Blue:
                colorResId = selected
                        ? Colors.appBlueOnBlack
                        : Colors.appBlueOnWhite;
                break;

            case Purple:
                colorResId = selected
                        ? Colors.appPurpleOnBlack
                        : Colors.appPurpleOnWhite;
                break;

            // Any colour without a case above, None included, gets Colors.blackColor whatever
            // selected is.
            default:
                colorResId = Colors.blackColor;
                break;
        }
        return colorResId;
    }

    /**
     * Groups metrics by what they measure and gives each group one colour: times, speeds and
     * paces, calories, heart rate, distances, elevation, cadence and steps, and power. The default
     * at the end catches everything else.
     */
    static Colour categoryOf(MetricType4 metricId) {
        Colour category;
        // A null metricId throws a NullPointerException at this switch, as any switch on a null
        // enum does, so updateColor needs statsItemId to be non-null.
        switch (metricId) {
            // Every time reading, including ClockTime, BadGPSTime and RunTimePercent, shares the
            // getBlackOrWhite colour.
            case RunTime:
            case StoppedTime:
            case FromAnyBMWTime:
            case RemainingTime:
            case FromCompetitorsTime:
            case TotalTime:
            case ArrivalTime:
            case FromBestTime:
            case FromMedianTime:
            case FromWorstTime:
            case ClockTime:
            case BadGPSTime:
            case CurrentSplitRunTime:
            case CurrentSplitStoppedTime:
            case CurrentIntervalRunTime:
            case CurrentIntervalStoppedTime:
            case CurrentSplitRemainingTime:
            case CurrentIntervalRemainingTime:
            case PreviousSplitRunTime:
            case PreviousSplitStoppedTime:
            case PreviousIntervalRunTime:
            case PreviousIntervalStoppedTime:
            case TrailingSplitRunTime:
            case TrailingSplitStoppedTime:
            case ActivityTotalTime:
            case ActivityRemainingTime:
            case CurrentIntervalTotalTime:
            case RunTimePercent:
                category = Colour.getBlackOrWhite();
                break;

            // ClimbSpeed and ClimbSpeedQuantum sit with the speeds, so they come out blue rather
            // than taking the Alt green of Ascent and Descent.
            case SpeedPace:
            case AverageSpeedPace:
            case FastestSpeedPace:
            case TrailingSplitAverageSpeedPace:
            case Speed:
            case Pace:
            case AverageSpeed:
            case AveragePace:
            case FastestSpeed:
            case FastestPace:
            case TrailingSplitAverageSpeed:
            case TrailingSplitAveragePace:
            case ClimbSpeed:
            case ClimbSpeedQuantum:
            case CurrentSplitAverageSpeed:
            case CurrentSplitAveragePace:
            case CurrentSplitAverageSpeedPace:
            case CurrentSplitFastestSpeed:
            case CurrentSplitFastestPace:
            case CurrentSplitFastestSpeedPace:
            case CurrentIntervalAverageSpeed:
            case CurrentIntervalAveragePace:
            case CurrentIntervalAverageSpeedPace:
            case CurrentIntervalFastestSpeed:
            case CurrentIntervalFastestPace:
            case CurrentIntervalFastestSpeedPace:
            case PreviousSplitAverageSpeed:
            case PreviousSplitAveragePace:
            case PreviousSplitAverageSpeedPace:
            case PreviousSplitFastestSpeed:
            case PreviousSplitFastestPace:
            case PreviousSplitFastestSpeedPace:
            case PreviousIntervalAverageSpeed:
            case PreviousIntervalAveragePace:
            case PreviousIntervalAverageSpeedPace:
            case PreviousIntervalFastestSpeed:
            case PreviousIntervalFastestPace:
            case PreviousIntervalFastestSpeedPace:
            case TrailingSplitFastestSpeed:
            case TrailingSplitFastestPace:
            case TrailingSplitFastestSpeedPace:
                category = Colour.getBlue();
                break;

            // Name and Range take the BlackOrWhite constant itself rather than the
            // getBlackOrWhite() result used for the time group.
            case Name:
            case Range:
                category = Colour.BlackOrWhite;
                break;

            // Calories and calorie rates are red, while the heart-rate group below uses the Alt
            // red, so the two groups stay apart.
            case Calories:
            case CurrentSplitCalories:
            case CurrentIntervalCalories:
            case PreviousSplitCalories:
            case PreviousIntervalCalories:
            case TrailingSplitCalories:
            case CaloriesRate:
            case AverageCaloriesRate:
            case MaximumCaloriesRate:
            case CurrentSplitAverageCaloriesRate:
            case CurrentSplitMaximumCaloriesRate:
            case CurrentIntervalAverageCaloriesRate:
            case CurrentIntervalMaximumCaloriesRate:
            case PreviousSplitAverageCaloriesRate:
            case PreviousSplitMaximumCaloriesRate:
            case PreviousIntervalAverageCaloriesRate:
            case PreviousIntervalMaximumCaloriesRate:
            case TrailingSplitAverageCaloriesRate:
            case TrailingSplitMaximumCaloriesRate:
                category = Colour.getRed();
                break;

            case HeartRate:
            case AverageHeartRate:
            case MaximumHeartRate:
            case CurrentSplitAverageHeartRate:
            case CurrentSplitMaximumHeartRate:
            case CurrentIntervalAverageHeartRate:
            case CurrentIntervalMaximumHeartRate:
            case PreviousSplitAverageHeartRate:
            case PreviousSplitMaximumHeartRate:
            case PreviousIntervalAverageHeartRate:
            case PreviousIntervalMaximumHeartRate:
            case TrailingSplitAverageHeartRate:
            case TrailingSplitMaximumHeartRate:
                category = Colour.getRedAlt();
                break;

            // Distance figures, including gaps to competitors and remaining distances, are green.
            // Elevation, ascent, descent and grade use the Alt green instead.
            case Distance:
            case RemainingDistance:
            case FromAnyBMWDistance:
            case FromCompetitorsDistance:
            case FromBestDistance:
            case FromMedianDistance:
            case FromWorstDistance:
            case CurrentSplitDistance:
            case CurrentIntervalDistance:
            case CurrentSplitRemainingDistance:
            case CurrentIntervalRemainingDistance:
            case PreviousSplitDistance:
            case PreviousIntervalDistance:
            case TrailingSplitDistance:
            case ActivityDistance:
            case ActivityRemainingDistance:
            case TotalDistance:
                category = Colour.getGreen();
                break;

            case Elevation:
            case Ascent:
            case Descent:
            case Grade:
            case CurrentSplitAscent:
            case CurrentSplitDescent:
            case CurrentIntervalAscent:
            case CurrentIntervalDescent:
            case PreviousSplitAscent:
            case PreviousSplitDescent:
            case PreviousIntervalAscent:
            case PreviousIntervalDescent:
            case TrailingSplitAscent:
            case TrailingSplitDescent:
                category = Colour.getGreenAlt();
                break;


            // Cycle cadence, step cadence and Steps all map to getPurple, a different colour from
            // the getPurpleAlt default.
            case CycleCadence:
            case AverageCycleCadence:
            case MaximumCycleCadence:
            case CurrentSplitAverageCycleCadence:
            case CurrentSplitMaximumCycleCadence:
            case CurrentIntervalAverageCycleCadence:
            case CurrentIntervalMaximumCycleCadence:
            case PreviousSplitAverageCycleCadence:
            case PreviousSplitMaximumCycleCadence:
            case PreviousIntervalAverageCycleCadence:
            case PreviousIntervalMaximumCycleCadence:
            case TrailingSplitAverageCycleCadence:
            case TrailingSplitMaximumCycleCadence:
            case Steps:
            case StepCadence:
            case AverageStepCadence:
            case MaximumStepCadence:
            case CurrentSplitAverageStepCadence:
            case CurrentSplitMaximumStepCadence:
            case PreviousSplitAverageStepCadence:
            case PreviousSplitMaximumStepCadence:
            case TrailingSplitAverageStepCadence:
            case TrailingSplitMaximumStepCadence:
            case CurrentIntervalAverageStepCadence:
            case CurrentIntervalMaximumStepCadence:
            case PreviousIntervalAverageStepCadence:
            case PreviousIntervalMaximumStepCadence:
                category = Colour.getPurple();
                break;

            // Every power figure here, including peaks, rolling averages, balance, variability and
            // output, is orange.
            case Power:
            case AveragePower:
            case MaximumPower:
            case CurrentSplitAveragePower:
            case CurrentSplitMaximumPower:
            case PreviousSplitAveragePower:
            case PreviousSplitMaximumPower:
            case TrailingSplitAveragePower:
            case TrailingSplitMaximumPower:
            case CurrentIntervalAveragePower:
            case CurrentIntervalMaximumPower:
            case PreviousIntervalAveragePower:
            case PreviousIntervalMaximumPower:
            case AdjustedPower:
            case PowerVariability:
            case PowerIntensity:
            case PowerScore:
            case PeakPower20Sec:
            case PeakPower1Min:
            case PeakPower5Min:
            case PeakPower10Min:
            case PeakPower20Min:
            case PeakPower1Hr:
            case AveragePower3Sec:
            case AveragePower20Sec:
            case AveragePower1Min:
            case AveragePower5Min:
            case AveragePower10Min:
            case AveragePower20Min:
            case AveragePower1Hr:
            case CurrentSplitAdjustedPower:
            case CurrentSplitPowerVariability:
            case CurrentSplitPowerIntensity:
            case CurrentSplitPowerScore:
            case PreviousSplitAdjustedPower:
            case PreviousSplitPowerVariability:
            case PreviousSplitPowerIntensity:
            case PreviousSplitPowerScore:
            case TrailingSplitAdjustedPower:
            case TrailingSplitPowerVariability:
            case TrailingSplitPowerIntensity:
            case TrailingSplitPowerScore:
            case CurrentIntervalAdjustedPower:
            case CurrentIntervalPowerVariability:
            case CurrentIntervalPowerIntensity:
            case CurrentIntervalPowerScore:
            case PreviousIntervalAdjustedPower:
            case PreviousIntervalPowerVariability:
            case PreviousIntervalPowerIntensity:
            case PreviousIntervalPowerScore:
            case PowerBalance:
            case AveragePowerBalance:
            case CurrentSplitAveragePowerBalance:
            case PreviousSplitAveragePowerBalance:
            case TrailingSplitAveragePowerBalance:
            case CurrentIntervalAveragePowerBalance:
            case PreviousIntervalAveragePowerBalance:
            case PowerOutput:
            case CurrentSplitPowerOutput:
            case PreviousSplitPowerOutput:
            case TrailingSplitPowerOutput:
            case CurrentIntervalPowerOutput:
            case PreviousIntervalPowerOutput:
                category = Colour.getOrange();
                break;

            // Any metric not listed here, including None and new MetricType4 values, gets the Alt
            // purple, which is also the field's starting colour.
            default:
                category = Colour.getPurpleAlt();
                break;
        }
        return category;
    }

    /**
     * Replaces textColor with the metric's group colour and discards any colour from setTextColor
     * or loadState. For example, an item whose metric is Speed gets getBlue().
     */
    void updateColor() {
        textColor = categoryOf(statsItemId);
    }

    //endregion

    //region MUTATORS AND ACCESSORS

    @SuppressWarnings("WeakerAccess")
    void setStatsItemId(MetricType4 statsItemId) {
        // Leaves textColor as it was; the colour follows the new metric only once updateColor is
        // called.
        this.statsItemId = statsItemId;
    }

    void setTextColor(Colour textColor) {
        // Stores the colour as given, without loadState's folding, so Black, White or None can be
        // held here. colorResIdFor treats Black and White like BlackOrWhite and maps None to
        // blackColor.
        this.textColor = textColor;
    }

    @SuppressWarnings("WeakerAccess")
    MetricType4 getStatsItemId() {
        return statsItemId;
    }

    /**
     * Straight after loadState this is never Black, White or None, but after setTextColor it may
     * be any colour.
     */
    Colour getTextColor() {
        return textColor;
    }

    //endregion
}
