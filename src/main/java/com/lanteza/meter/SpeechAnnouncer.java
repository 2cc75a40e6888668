/*
 * Builds one spoken sentence about a run by appending localized titles, numbers and unit words to
 * the spokenText field; endSpeech passes that text to the inherited addText when it is not empty.
 * Each metric method follows the same path: read elapsed time and distance from the base class,
 * take a value from fixed constants when getUseSecondarySource() is true or from RunModel and
 * RunStore otherwise, pick a localized title for the metric, check the value with an AppUtils
 * validator, then append title and value. Numbers reach the text through speakInteger,
 * speakDecimalNumber, speakDigits and speakTime. Every append passes through appendText, which
 * first writes a ", " separator if the inherited needs-space flag asks for one. When
 * getAnnounceEnabled() is true, unit words such as miles, percent or kilojoules are left out and
 * only the numbers are spoken.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.Calendar;

class SpeechAnnouncer extends Announcer
{
    /**
     * Holds the text built so far for this instance. Every append adds to it, and endSpeech hands
     * over the whole string. Its starting value is an empty string, so endSpeech forwards nothing
     * until some non-empty text has been appended.
     */
    private String spokenText = "";

    /**
     * Formats with AppUtils.format and sends the result through appendText, so formatted output
     * gets the same empty-text skip and pending-separator handling as plain text. Most callers
     * pass a leading " %s" to put a space between a number and its unit word.
     */
    void appendFormat(String format, Object... args)
    {
        appendText(AppUtils.format(format, args));
    }

    /**
     * Central write path for spokenText. Empty text is ignored entirely: no separator is written,
     * the needs-space flag stays set, and the intro-only flag is not cleared. Because of this, a
     * separator requested earlier is held back until real content arrives.
     */
    void appendText(String text)
    {
        if (AppUtils.isNotEmpty(text))
        {
            // The separator is written once and the flag is cleared right away. Two appends in a
            // row after one request therefore get exactly one ", " between them. Example: flag
            // set, then appendText("12") and appendText(" %") give ", 12 %".
            if (getNeedsSpace())
            {
                spokenText += ", ";
                setNeedsSpace(false);
            }

            spokenText += text;
            // Tells the base class that text beyond an introduction is now present. This runs only
            // when something was actually appended.
            setIntroOnly(false);
        }
    }

    @Override
    void endSpeech()
    {
        // Forwards the accumulated sentence only when it has content, so an announcement whose
        // metrics all failed validation sends nothing to addText.
        if (AppUtils.isNotEmpty(spokenText))
            addText(spokenText);
    }

    /**
     * Speaks a distance in major units, rounded to two decimal places by speakDecimalNumber.
     * Without announce mode, the singular or plural unit word and its grammatical gender come from
     * localized keys chosen by unit. The singular test compares the unrounded value with exactly
     * 1, so 1.004 takes the plural keys even though it is spoken as "1".
     */
    private void speakMajorDistance(double distance, DistanceUnit2 distanceUnit)
    {
        // Values above 999.99 are clamped to 999.99 rather than dropped, so very long distances
        // are spoken as the largest value that fits the two-decimal format.
        if (distance > 999.99)
            distance = 999.99;

        // In announce mode the number is spoken alone with masculine gender, and none of the unit
        // keys are looked up.
        if (getAnnounceEnabled())
        {
            speakDecimalNumber(distance, 2, Gender2.Masculine);
        }
        else
        {
            String word;
            Gender2 gender;

            // Any unit other than Miles or Kilometers falls through to the nautical-mile keys in
            // the final else.
            if (distanceUnit == DistanceUnit2.Miles)
            {
                if (distance == 1)
                {
                    // Gender is feminine only when the localized gender key reads "f" (case
                    // ignored); any other text gives masculine. The same pattern sets gender for
                    // each unit and number below.
                    gender = (AppUtils.localize("AudioFileGenderMajorDistanceMilesSng").equalsIgnoreCase("f")) ? Gender2.Feminine : Gender2.Masculine;
                    word = AppUtils.localize("AnnouncementWordMajorDistanceMilesSng");
                }
                else
                {
                    gender = (AppUtils.localize("AudioFileGenderMajorDistanceMilesPlu").equalsIgnoreCase("f")) ? Gender2.Feminine : Gender2.Masculine;
                    word = AppUtils.localize("AnnouncementWordMajorDistanceMilesPlu");
                }
            }
            else if (distanceUnit == DistanceUnit2.Kilometers)
            {
                if (distance == 1)
                {
                    gender = (AppUtils.localize("AudioFileGenderMajorDistanceKilometersSng").equalsIgnoreCase("f")) ? Gender2.Feminine : Gender2.Masculine;
                    word = AppUtils.localize("AnnouncementWordMajorDistanceKilometersSng");
                }
                else
                {
                    gender = (AppUtils.localize("AudioFileGenderMajorDistanceKilometersPlu").equalsIgnoreCase("f")) ? Gender2.Feminine : Gender2.Masculine;
                    word = AppUtils.localize("AnnouncementWordMajorDistanceKilometersPlu");
                }
            }
            else
            {
                if (distance == 1)
                {
                    gender = (AppUtils.localize("AudioFileGenderMajorDistanceNauticalMilesSng").equalsIgnoreCase("f")) ? Gender2.Feminine : Gender2.Masculine;
                    word = AppUtils.localize("AnnouncementWordMajorDistanceNauticalMilesSng");
                }
                else
                {
                    gender = (AppUtils.localize("AudioFileGenderMajorDistanceNauticalMilesPlu").equalsIgnoreCase("f")) ? Gender2.Feminine : Gender2.Masculine;
                    word = AppUtils.localize("AnnouncementWordMajorDistanceNauticalMilesPlu");
                }
            }

            // The number comes first, spoken with the unit's gender so gendered numerals agree
            // with the word. The unit word follows, with a leading space from the " %s" format.
            speakDecimalNumber(distance, 2, gender);
            appendFormat(" %s", word);
        }
    }

    /**
     * Same structure as speakMajorDistance but for minor units. The value is capped at 99999 and
     * spoken with zero decimal places, so speakDecimalNumber rounds it to a whole number; 132.4
     * becomes "132".
     */
    private void speakMinorDistance(double distance, DistanceUnit2 distanceUnit)
    {
        // Caps, rather than zeroes, values above 99999.
        if (distance > 99999.0)
            distance = 99999.0;

        if (getAnnounceEnabled())
        {
            speakDecimalNumber(distance, 0, Gender2.Masculine);
        }
        else
        {
            String word;
            Gender2 gender;

            if (distanceUnit == DistanceUnit2.Miles)
            {
                if (distance == 1)
                {
                    gender = (AppUtils.localize("AudioFileGenderMinorDistanceMilesSng").equalsIgnoreCase("f")) ? Gender2.Feminine : Gender2.Masculine;
                    word = AppUtils.localize("AnnouncementWordMinorDistanceMilesSng");
                }
                else
                {
                    gender = (AppUtils.localize("AudioFileGenderMinorDistanceMilesPlu").equalsIgnoreCase("f")) ? Gender2.Feminine : Gender2.Masculine;
                    word = AppUtils.localize("AnnouncementWordMinorDistanceMilesPlu");
                }
            }
            else if (distanceUnit == DistanceUnit2.Kilometers)
            {
                if (distance == 1)
                {
                    gender = (AppUtils.localize("AudioFileGenderMinorDistanceKilometersSng").equalsIgnoreCase("f")) ? Gender2.Feminine : Gender2.Masculine;
                    word = AppUtils.localize("AnnouncementWordMinorDistanceKilometersSng");
                }
                else
                {
                    gender = (AppUtils.localize("AudioFileGenderMinorDistanceKilometersPlu").equalsIgnoreCase("f")) ? Gender2.Feminine : Gender2.Masculine;
                    word = AppUtils.localize("AnnouncementWordMinorDistanceKilometersPlu");
                }
            }
            else
            {
                if (distance == 1)
                {
                    gender = (AppUtils.localize("AudioFileGenderMinorDistanceNauticalMilesSng").equalsIgnoreCase("f")) ? Gender2.Feminine : Gender2.Masculine;
                    word = AppUtils.localize("AnnouncementWordMinorDistanceNauticalMilesSng");
                }
                else
                {
                    gender = (AppUtils.localize("AudioFileGenderMinorDistanceNauticalMilesPlu").equalsIgnoreCase("f")) ? Gender2.Feminine : Gender2.Masculine;
                    word = AppUtils.localize("AnnouncementWordMinorDistanceNauticalMilesPlu");
                }
            }

            // The singular test above ran on the unrounded value, so 1.3 is spoken as "1" with the
            // plural word.
            speakDecimalNumber(distance, 0, gender);
            appendFormat(" %s", word);
        }
    }

    /**
     * Speaks a pace, given in seconds per unit distance, as a duration, then adds the per-unit
     * suffix outside announce mode. The caller converts the value into the activity's unit before
     * calling.
     */
    private void speakPace(double seconds, DistanceUnit2 distanceUnit)
    {
        // Out-of-range paces above 359999 seconds become 0, not a clamped maximum, so they are
        // read as a zero duration.
        if (seconds > 359999.0)
            seconds = 0.0;

        // includeMinutesWord is true, so a zero pace is read with the minutes word instead of the
        // seconds word used for other durations.
        speakTime(seconds, true);

        // The suffix is chosen by unit; any unit that is not Miles or Kilometers uses the
        // nautical-mile key.
        if (!getAnnounceEnabled())
        {
            if (distanceUnit == DistanceUnit2.Miles)
                appendFormat(" %s", AppUtils.localize("AnnouncementWordMajorPaceMiles"));
            else if (distanceUnit == DistanceUnit2.Kilometers)
                appendFormat(" %s", AppUtils.localize("AnnouncementWordMajorPaceKilometers"));
            else
                appendFormat(" %s", AppUtils.localize("AnnouncementWordMajorPaceNauticalMiles"));
        }
    }

    /**
     * Speaks a bare power number and, outside announce mode, the singular word for exactly 1 or
     * the plural word otherwise. Invalid values append nothing, so callers that already wrote a
     * title leave it hanging unless they check first, as the metric methods here do.
     */
    private void speakPower(int value)
    {
        if (AppUtils.isValidPower(value))
        {
            speakInteger(value, Gender2.Masculine);

            if (!getAnnounceEnabled())
                appendFormat(" %s", AppUtils.localize((value == 1) ? "AnnouncementWordMeasurePowerSng" : "AnnouncementWordMeasurePowerPlu"));
        }
    }

    /**
     * Same pattern as speakPower(int) for step counts. The singular key is used only for exactly 1
     * step.
     */
    private void speakSteps(int value)
    {
        if (AppUtils.isValidStepCount(value))
        {
            speakInteger(value, Gender2.Masculine);

            if (!getAnnounceEnabled())
                appendFormat(" %s", AppUtils.localize((value == 1) ? "stepsSng" : "stepsPlu"));
        }
    }

    /**
     * Speaks a duration as days, hours, minutes and seconds, skipping any unit that is zero.
     * Example: 3725 s has no days; hours = 3725/3600 = 1, leaving 125; minutes = 125/60 = 2,
     * leaving 5; so it is spoken "1 hour 2 minutes 5 seconds", each number followed by its
     * localized unit word.
     */
    private void speakTime(double seconds, boolean includeMinutesWord)
    {
        // Rounds to whole seconds, so 1186.2 becomes 1186. Inputs above 359999 s (99 h 59 min 59
        // s) are treated as 0 before rounding.
        int totalSeconds = (int)Math.round((seconds > 359999.0) ? 0.0 : seconds);

        // A zero duration, whether after rounding or after the range guard, is spoken as "0" plus
        // either the minutes or the seconds word. It returns early so no other units are tried.
        if (totalSeconds == 0)
        {
            speakInteger(0L, Gender2.Masculine);
            appendFormat(" %s", AppUtils.localize(includeMinutesWord ? "AnnouncementWordTimeMinutes" : "AnnouncementWordTimeSeconds"));
            return;
        }

        // This local flag is separate from the base class needs-space flag. It stays true until a
        // unit has been written, and a later unit writes a space only when it is false.
        boolean needsSpace = true;
        int count;
        Gender2 gender;

        // Days appear only for durations of 86400 s or more, e.g. 90000 s gives 1 day, then 3600 s
        // left for the hour block.
        if (totalSeconds >= 86400)
        {
            count = totalSeconds / 86400;

            gender = ((AppUtils.localize((count == 1) ? "AudioFileGenderTimeDay" : "AudioFileGenderTimeDays")).equalsIgnoreCase("f")) ? Gender2.Feminine : Gender2.Masculine;

            speakInteger(count, gender);
            appendFormat(" %s", AppUtils.localize((count == 1) ? "AnnouncementWordTimeDay" : "AnnouncementWordTimeDays"));
            needsSpace = false;

            // Drops the whole days so the following blocks see only the remainder, in the same way
            // as the hour and minute steps below.
            totalSeconds %= 86400;
        }

        // If no day block ran, the first unit clears the local flag without writing a space. If
        // one did, a single " " goes between the two units.
        if (totalSeconds >= 3600)
        {
            if (needsSpace)
                needsSpace = false;
            else
                appendText(" ");

            count = totalSeconds / 3600;

            gender = ((AppUtils.localize((count == 1) ? "AudioFileGenderTimeDay" : "AudioFileGenderTimeDays")).equalsIgnoreCase("f")) ? Gender2.Feminine : Gender2.Masculine;

            speakInteger(count, gender);
            appendFormat(" %s", AppUtils.localize((count == 1) ? "AnnouncementWordTimeHour" : "AnnouncementWordTimeHours"));

            totalSeconds %= 3600;
        }

        // Same separator handling for minutes. For 195 s: count = 3 minutes, leaving 15 for the
        // seconds block.
        if (totalSeconds >= 60) {
            if (needsSpace)
                needsSpace = false;
            else
                appendText(" ");

            count = totalSeconds / 60;

            gender = ((AppUtils.localize((count == 1) ? "AudioFileGenderTimeDay" : "AudioFileGenderTimeDays")).equalsIgnoreCase("f")) ? Gender2.Feminine : Gender2.Masculine;
            speakInteger(count, gender);
            appendFormat(" %s", AppUtils.localize((count == 1) ? "AnnouncementWordTimeMinute" : "AnnouncementWordTimeMinutes"));

            totalSeconds %= 60;
        }

        // Seconds write a leading space only when an earlier unit was written. Plain 45 s is
        // therefore spoken "45 seconds" with no leading space.
        if (totalSeconds > 0)
        {
            if (!needsSpace)
                appendText(" ");

            gender = ((AppUtils.localize((totalSeconds == 1) ? "AudioFileGenderTimeDay" : "AudioFileGenderTimeDays")).equalsIgnoreCase("f")) ? Gender2.Feminine : Gender2.Masculine;
            speakInteger(totalSeconds, gender);
            appendFormat(" %s", AppUtils.localize((totalSeconds == 1) ? "AnnouncementWordTimeSecond" : "AnnouncementWordTimeSeconds"));
        }
    }

    /**
     * The target-met phrase is always spoken, with a full stop. The current heart rate is added
     * after it only when valid, introduced by the heart-rate title and a comma.
     */
    @Override
    void speakHeartRateOK(int value)
    {
        appendFormat("%s.", AppUtils.localize("AnnouncementWordTargetHeartRateOK"));
        if (AppUtils.isValidHeartRate(value))
        {
            appendFormat(" %s, ", AppUtils.localize("AnnouncementWordTitleHeartRate"));
            speakHeartRate(value);
        }
    }

    /**
     * Reads the value from RunModel.getWeatherCode(). When it is null or rejected by
     * isValidHumidity, the title is followed by the localized unavailable word instead of a
     * number.
     */
    @Override
    void speakHumidity()
    {
        Integer humidity = RunModel.getWeatherCode();
        if ((humidity != null) && AppUtils.isValidHumidity(humidity))
        {
            appendFormat("%s, ", AppUtils.localize("WeatherHumidity"));
            speakInteger(humidity, Gender2.Masculine);
            // The percent sign is appended as text even in announce mode, unlike the percent word
            // that other methods leave out.
            appendText(" %");
        }
        else
        {
            appendFormat("%s, %s", AppUtils.localize("WeatherHumidity"), AppUtils.localize("AnnouncementWordUnavailable"));
        }
    }

    /**
     * Speaks the interval title and the number as given, with no validity check.
     */
    @Override
    void speakInterval(int value)
    {
        appendFormat("%s, ", AppUtils.localize("AnnouncementWordTitleInterval"));
        speakInteger(value, Gender2.Masculine);
    }

    /**
     * Looks up the current or previous interval lap number from RunStore for the active run. A
     * null lookup leaves num at 0, and the number is spoken only when isValidValue accepts it.
     */
    @Override
    void speakIntervalNumber(MetricType4 metric)
    {
        // Starts at 0 so a failed lookup, or a metric that neither case handles, reaches the
        // validity check with 0.
        int num = 0;

        switch (metric)
        {
            case CurrentIntervalNumber:
            {
                Integer temp = RunStore.intervalLapNumber(RunModel.getRunId(), RecordingPeriod.Current);
                if (temp != null)
                    num = temp;
            }
            break;

            case PreviousIntervalNumber:
            {
                Integer temp = RunStore.intervalLapNumber(RunModel.getRunId(), RecordingPeriod.Previous);
                if (temp != null)
                    num = temp;
            }
            break;
        }

        if (AppUtils.isValidValue(num))
        {
            String title = null;

            // Title selection repeats the metric switch. Only the two interval-number metrics set
            // a title.
            switch (metric)
            {
                case CurrentIntervalNumber:
                    title = AppUtils.localize("AnnouncementWordTitleCurrentIntervalNumber");
                    break;
                case PreviousIntervalNumber:
                    title = AppUtils.localize("AnnouncementWordTitlePreviousIntervalNumber");
                    break;
            }

            appendFormat("%s, ", title);
            speakInteger(num, Gender2.Masculine);
        }
    }

    @Override
    void speakRepetition(int value)
    {
        appendFormat("%s, ", AppUtils.localize("AnnouncementWordTitleRepetition"));
        speakInteger(value, Gender2.Masculine);
    }

    /**
     * Same pattern as speakIntervalNumber, but the value comes from
     * RunIntervalController.getGroupRepetition(), and only the current-repetition metric is
     * handled.
     */
    @Override
    void speakIntervalRepetition(MetricType4 metric)
    {
        // 0 is kept for any metric the switch does not list, and isValidValue then decides whether
        // anything is spoken.
        int round = 0;

        switch (metric)
        {
            case CurrentIntervalRepetition:
                round = RunIntervalController.getGroupRepetition();
                break;
        }

        if (AppUtils.isValidValue(round))
        {
            String title = null;

            switch (metric)
            {
                case CurrentIntervalRepetition:
                    title = AppUtils.localize("AnnouncementWordTitleCurrentIntervalRepetition");
                    break;
            }

            appendFormat("%s, ", title);

            speakInteger(round, Gender2.Masculine);
        }
    }

    /**
     * Speaks one of the pace metrics. The raw value is gathered per metric, the title is always
     * spoken, and then either the converted pace or the unavailable word follows. Speed-pace and
     * pace variants share the same value source and the same title.
     */
    @Override
    void speakPace(MetricType4 metric)
    {
        // Elapsed time and distance are read once and passed to the RunStore split and interval
        // queries. A null time becomes -1.0 for those calls.
        Double tempSeconds = getTimeOrDefault();

        double secs = -1.0;
        if (tempSeconds != null)
            secs = tempSeconds;

        double meters = getDistanceOrDefault();

        // -1.0 is kept when a lookup returns null or the metric matches no case, and is then
        // checked by isValidPace before anything numeric is spoken.
        double seconds = -1.0;

        switch (metric)
        {
            case SpeedPace:
            case Pace:
            {
                // With the secondary source, a fixed 390 s is divided by the factor convertPace
                // gives for 1.0. When convertPace is proportional, the conversion applied before
                // speaking cancels this, and the spoken pace is 390 s, i.e. 6 minutes 30 seconds,
                // in the activity's unit.
                if (getUseSecondarySource())
                {
                    seconds = 390.0 * (1.0 / AppUtils.convertPace(RunModel.getActiveActivity().getDistanceUnit(), 1.0));
                }
                else
                {
                    Double tempValue = RunModel.getPaceValue();
                    if (tempValue != null)
                        seconds = tempValue;
                }
            }
            break;

            // Average variants use the fixed 432 s (7 min 12 s) on the secondary source, under the
            // same conversion-cancelling scaling.
            case AverageSpeedPace:
            case AveragePace:
            {
                if (getUseSecondarySource())
                    seconds = 1.0 / AppUtils.convertPace(RunModel.getActiveActivity().getDistanceUnit(), 1.0) * 432.0;
                else
                {
                    Double tempValue = RunModel.getAveragePace();
                    if (tempValue != null)
                        seconds = tempValue;
                }
            }
            break;

            case FastestSpeedPace:
            case FastestPace:
            {
                if (getUseSecondarySource())
                    seconds = 1.0 / AppUtils.convertPace(RunModel.getActiveActivity().getDistanceUnit(), 1.0) * 366.0;
                else
                {
                    Double tempValue = RunModel.getPeakSpeed();
                    if (tempValue != null)
                        seconds = tempValue;
                }
            }
            break;

            // Split metrics pass the split period from segmentPeriodOf together with
            // getIntervalStarted. The interval metrics further down instead use summaryPeriodOf
            // with getIntervalEnded.
            case CurrentSplitAverageSpeedPace:
            case PreviousSplitAverageSpeedPace:
            case TrailingSplitAverageSpeedPace:
            case CurrentSplitAveragePace:
            case PreviousSplitAveragePace:
            case TrailingSplitAveragePace:
            {
                if (getUseSecondarySource())
                    seconds = 1.0 / AppUtils.convertPace(RunModel.getActiveActivity().getDistanceUnit(), 1.0) * 432.0;
                else
                {
                    Double tempValue = RunStore.splitAvgPaceFor(RunModel.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
                    if (tempValue != null)
                        seconds = tempValue;
                }
            }
            break;

            // Fastest split variants use the fixed 366 s (6 min 6 s) on the secondary source and
            // splitMinPaceFor otherwise, since the fastest pace is the smallest
            // seconds-per-distance value.
            case CurrentSplitFastestSpeedPace:
            case PreviousSplitFastestSpeedPace:
            case TrailingSplitFastestSpeedPace:
            case CurrentSplitFastestPace:
            case PreviousSplitFastestPace:
            case TrailingSplitFastestPace:
            {
                if (getUseSecondarySource())
                    seconds = 1.0 / AppUtils.convertPace(RunModel.getActiveActivity().getDistanceUnit(), 1.0) * 366.0;
                else
                {
                    Double tempValue = RunStore.splitMinPaceFor(RunModel.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
                    if (tempValue != null)
                        seconds = tempValue;
                }
            }
            break;

            // Interval averages read RunStore.intervalAvgPaceFor; the secondary source uses the
            // same 432 s constant as the other averages.
            case CurrentIntervalAverageSpeedPace:
            case PreviousIntervalAverageSpeedPace:
            case CurrentIntervalAveragePace:
            case PreviousIntervalAveragePace:
            {
                if (getUseSecondarySource())
                    seconds = 1.0 / AppUtils.convertPace(RunModel.getActiveActivity().getDistanceUnit(), 1.0) * 432.0;
                else
                {
                    Double tempValue = RunStore.intervalAvgPaceFor(RunModel.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
                    if (tempValue != null)
                        seconds = tempValue;
                }
            }
            break;

            case CurrentIntervalFastestSpeedPace:
            case PreviousIntervalFastestSpeedPace:
            case CurrentIntervalFastestPace:
            case PreviousIntervalFastestPace:
            {
                if (getUseSecondarySource())
                    seconds = 1.0 / AppUtils.convertPace(RunModel.getActiveActivity().getDistanceUnit(), 1.0) * 366.0;
                else
                {
                    Double tempValue = RunStore.intervalMinPaceFor(RunModel.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
                    if (tempValue != null)
                        seconds = tempValue;
                }
            }
            break;
        }

        // Titles are chosen in a second switch so that paired metrics, such as SpeedPace and Pace,
        // map to one key.
        String title = null;

        switch (metric)
        {
            case SpeedPace:
            case Pace:
                title = AppUtils.localize("AnnouncementWordTitlePace");
                break;

            case AverageSpeedPace:
            case AveragePace:
                title = AppUtils.localize("AnnouncementWordTitleAveragePace");
                break;

            case FastestSpeedPace:
            case FastestPace:
                title = AppUtils.localize("AnnouncementWordTitleFastestPace");
                break;

            case CurrentSplitAverageSpeedPace:
            case CurrentSplitAveragePace:
                title = AppUtils.localize("AnnouncementWordTitleCurrentSplitAveragePace");
                break;

            case PreviousSplitAverageSpeedPace:
            case PreviousSplitAveragePace:
                title = AppUtils.localize("AnnouncementWordTitlePreviousSplitAveragePace");
                break;

            case TrailingSplitAverageSpeedPace:
            case TrailingSplitAveragePace:
                title = AppUtils.localize("AnnouncementWordTitleTrailingSplitAveragePace");
                break;

            case CurrentSplitFastestSpeedPace:
            case CurrentSplitFastestPace:
                title = AppUtils.localize("AnnouncementWordTitleCurrentSplitFastestPace");
                break;

            case PreviousSplitFastestSpeedPace:
            case PreviousSplitFastestPace:
                title = AppUtils.localize("AnnouncementWordTitlePreviousSplitFastestPace");
                break;

            case TrailingSplitFastestSpeedPace:
            case TrailingSplitFastestPace:
                title = AppUtils.localize("AnnouncementWordTitleTrailingSplitFastestPace");
                break;

            case CurrentIntervalAverageSpeedPace:
            case CurrentIntervalAveragePace:
                title = AppUtils.localize("AnnouncementWordTitleCurrentIntervalAveragePace");
                break;

            case PreviousIntervalAverageSpeedPace:
            case PreviousIntervalAveragePace:
                title = AppUtils.localize("AnnouncementWordTitlePreviousIntervalAveragePace");
                break;

            case CurrentIntervalFastestSpeedPace:
            case CurrentIntervalFastestPace:
                title = AppUtils.localize("AnnouncementWordTitleCurrentIntervalFastestPace");
                break;

            case PreviousIntervalFastestSpeedPace:
            case PreviousIntervalFastestPace:
                title = AppUtils.localize("AnnouncementWordTitlePreviousIntervalFastestPace");
                break;
        }

        // The title is appended before the validity check, so an invalid pace is still announced
        // as the title followed by the unavailable word. Power and heart-rate metrics instead skip
        // the title when the value is invalid.
        appendFormat("%s, ", title);

        // The raw pace is validated before unit conversion, then converted to the activity's unit
        // and passed to speakPace, which appends the per-unit suffix.
        if (AppUtils.isValidPace(seconds))
        {
            seconds = AppUtils.convertPace(RunModel.getActiveActivity().getDistanceUnit(), seconds);

            speakPace(seconds, RunModel.getActiveActivity().getDistanceUnit());
        }
        else
        {
            appendText(AppUtils.localize("AnnouncementWordUnavailable"));
        }
    }

    /**
     * Target feedback: the go-faster phrase is always spoken, and the pace title and converted
     * pace follow only when the given pace passes isValidPace.
     */
    @Override
    void speakPaceGoFaster(double value)
    {
        appendFormat("%s.", AppUtils.localize("AnnouncementWordTargetPaceGoFaster"));
        if (AppUtils.isValidPace(value))
        {
            value = AppUtils.convertPace(RunModel.getActiveActivity().getDistanceUnit(), value);

            appendFormat(" %s, ", AppUtils.localize("AnnouncementWordTitlePace"));
            speakPace(value, RunModel.getActiveActivity().getDistanceUnit());
        }
    }

    /**
     * Same as speakPaceGoFaster with the go-slower phrase.
     */
    @Override
    void speakPaceGoSlower(double value)
    {
        appendFormat("%s.", AppUtils.localize("AnnouncementWordTargetPaceGoSlower"));
        if (AppUtils.isValidPace(value))
        {
            value = AppUtils.convertPace(RunModel.getActiveActivity().getDistanceUnit(), value);

            appendFormat(" %s, ", AppUtils.localize("AnnouncementWordTitlePace"));
            speakPace(value, RunModel.getActiveActivity().getDistanceUnit());
        }
    }

    /**
     * Same as speakPaceGoFaster with the pace-OK phrase.
     */
    @Override
    void speakPaceOK(double value)
    {
        appendFormat("%s.", AppUtils.localize("AnnouncementWordTargetPaceOK"));
        if (AppUtils.isValidPace(value))
        {
            value = AppUtils.convertPace(RunModel.getActiveActivity().getDistanceUnit(), value);

            appendFormat(" %s, ", AppUtils.localize("AnnouncementWordTitlePace"));
            speakPace(value, RunModel.getActiveActivity().getDistanceUnit());
        }
    }

    /**
     * Speaks a power-balance metric as an integer with an optional percent word. The title is
     * written only for valid values, so an invalid value leaves no trace in the sentence.
     */
    @Override
    void speakPowerBalance(MetricType4 metric)
    {
        Double tempSeconds = getTimeOrDefault();

        double secs = -1.0;
        if (tempSeconds != null)
            secs = tempSeconds;

        double meters = getDistanceOrDefault();

        // -1 is kept when a lookup returns null or the metric matches no case. isValidPowerBalance
        // then decides whether anything is spoken.
        int value = -1;

        switch (metric)
        {
            // The live value is the end field of the IndexRange returned by
            // RunModel.getRunSteps(true). A null range keeps -1. The secondary source always uses
            // 45.
            case PowerBalance:
            {
                if (getUseSecondarySource())
                    value = 45;
                else
                {
                    IndexRange temp = RunModel.getRunSteps(true);
                    if (temp != null)
                        value = temp.end;
                }
            }
            break;

            case AveragePowerBalance:
            {
                if (getUseSecondarySource())
                    value = 45;
                else
                {
                    Integer tempValue = RunModel.getAvgPowerBalance();
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case CurrentSplitAveragePowerBalance:
            case PreviousSplitAveragePowerBalance:
            case TrailingSplitAveragePowerBalance:
            {
                if (getUseSecondarySource())
                    value = 45;
                else
                {
                    Integer tempValue = RunStore.splitAvgPowerBalanceFor(RunModel.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case CurrentIntervalAveragePowerBalance:
            case PreviousIntervalAveragePowerBalance:
            {
                if (getUseSecondarySource())
                    value = 45;
                else
                {
                    Integer tempValue = RunStore.intervalAvgPowerBalanceFor(RunModel.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;
        }

        String title = null;

        switch (metric)
        {
            case PowerBalance:
                title = AppUtils.localize("AnnouncementWordTitlePowerBalance");
                break;

            case AveragePowerBalance:
                title = AppUtils.localize("AnnouncementWordTitleAveragePowerBalance");
                break;

            case CurrentSplitAveragePowerBalance:
                title = AppUtils.localize("AnnouncementWordTitleCurrentSplitAveragePowerBalance");
                break;

            case PreviousSplitAveragePowerBalance:
                title = AppUtils.localize("AnnouncementWordTitlePreviousSplitAveragePowerBalance");
                break;

            case TrailingSplitAveragePowerBalance:
                title = AppUtils.localize("AnnouncementWordTitleTrailingSplitAveragePowerBalance");
                break;

            case CurrentIntervalAveragePowerBalance:
                title = AppUtils.localize("AnnouncementWordTitleCurrentIntervalAveragePowerBalance");
                break;

            case PreviousIntervalAveragePowerBalance:
                title = AppUtils.localize("AnnouncementWordTitlePreviousIntervalAveragePowerBalance");
                break;
        }

        if (AppUtils.isValidPowerBalance(value))
        {
            appendFormat("%s, ", title);
            speakInteger(value, Gender2.Masculine);

            // The percent word is left out in announce mode, as with the other unit words.
            if (!getAnnounceEnabled())
                appendFormat(" %s", AppUtils.localize("AnnouncementWordPercent"));
        }
    }

    /**
     * Speaks one of the power metrics. Each metric has its own RunModel or RunStore source and its
     * own fixed secondary value, e.g. 200 for Power, 300 for averages and 360 for adjusted power.
     * Nothing is spoken unless isValidPower accepts the result.
     */
    @Override
    void speakPower(MetricType4 metric)
    {
        Double tempSeconds = getTimeOrDefault();

        double secs = -1.0;
        if (tempSeconds != null)
            secs = tempSeconds;

        double meters = getDistanceOrDefault();

        // -1 covers both null lookups and unlisted metrics, so the final validity check is the
        // single gate for output.
        int value = -1;

        switch (metric)
        {
            // Live power is the start field of the same IndexRange accessor that speakPowerBalance
            // reads the end field from.
            case Power:
            {
                if (getUseSecondarySource())
                    value = 200;
                else
                {
                    IndexRange temp = RunModel.getRunSteps(true);
                    if (temp != null)
                        value = temp.start;
                }
            }
            break;

            case AveragePower:
            {
                if (getUseSecondarySource())
                    value = 300;
                else
                {
                    Integer tempValue = RunModel.getAvgPowerInt();
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            // From here on, the single-value cases have no braces. Each still ends in break, so no
            // case falls into the next.
            case MaximumPower:
                if (getUseSecondarySource())
                    value = 400;
                else
                {
                    Integer tempValue = RunModel.getMaxPower();
                    if (tempValue != null)
                        value = tempValue;
                }
                break;

            case AdjustedPower:
                if (getUseSecondarySource())
                    value = 360;
                else
                {
                    Integer tempValue = RunModel.getAdjustedPower();
                    if (tempValue != null)
                        value = tempValue;
                }
                break;

            case PeakPower20Sec:
                if (getUseSecondarySource())
                    value = 600;
                else
                {
                    Integer tempValue = RunModel.getPeakPowerValue(MetricType4.PeakPower20Sec);
                    if (tempValue != null)
                        value = tempValue;
                }
                break;

            case PeakPower1Min:
                if (getUseSecondarySource())
                    value = 500;
                else
                {
                    Integer tempValue = RunModel.getPeakPowerValue(MetricType4.PeakPower1Min);
                    if (tempValue != null)
                        value = tempValue;
                }
                break;

            case PeakPower5Min:
                if (getUseSecondarySource())
                    value = 400;
                else
                {
                    Integer tempValue = RunModel.getPeakPowerValue(MetricType4.PeakPower5Min);
                    if (tempValue != null)
                        value = tempValue;
                }
                break;

            case PeakPower10Min:
                if (getUseSecondarySource())
                    value = 350;
                else
                {
                    Integer tempValue = RunModel.getPeakPowerValue(MetricType4.PeakPower10Min);
                    if (tempValue != null)
                        value = tempValue;
                }
                break;

            case PeakPower20Min:
                if (getUseSecondarySource())
                    value = 300;
                else
                {
                    Integer tempValue = RunModel.getPeakPowerValue(MetricType4.PeakPower20Min);
                    if (tempValue != null)
                        value = tempValue;
                }
                break;

            case PeakPower1Hr:
                if (getUseSecondarySource())
                    value = 200;
                else
                {
                    Integer tempValue = RunModel.getPeakPowerValue(MetricType4.PeakPower1Hr);
                    if (tempValue != null)
                        value = tempValue;
                }
                break;

            case AveragePower3Sec:
                if (getUseSecondarySource())
                    value = 600;
                else
                {
                    Integer tempValue = RunModel.getAveragePower(MetricType4.AveragePower3Sec);
                    if (tempValue != null)
                        value = tempValue;
                }
                break;

            case AveragePower20Sec:
                if (getUseSecondarySource())
                    value = 600;
                else
                {
                    Integer tempValue = RunModel.getAveragePower(MetricType4.AveragePower20Sec);
                    if (tempValue != null)
                        value = tempValue;
                }
                break;

            case AveragePower1Min:
                if (getUseSecondarySource())
                    value = 500;
                else
                {
                    Integer tempValue = RunModel.getAveragePower(MetricType4.AveragePower1Min);
                    if (tempValue != null)
                        value = tempValue;
                }
                break;

            case AveragePower5Min:
                if (getUseSecondarySource())
                    value = 400;
                else
                {
                    Integer tempValue = RunModel.getAveragePower(MetricType4.AveragePower5Min);
                    if (tempValue != null)
                        value = tempValue;
                }
                break;

            case AveragePower10Min:
                if (getUseSecondarySource())
                    value = 350;
                else
                {
                    Integer tempValue = RunModel.getAveragePower(MetricType4.AveragePower10Min);
                    if (tempValue != null)
                        value = tempValue;
                }
                break;

            case AveragePower20Min:
                if (getUseSecondarySource())
                    value = 300;
                else
                {
                    Integer tempValue = RunModel.getAveragePower(MetricType4.AveragePower20Min);
                    if (tempValue != null)
                        value = tempValue;
                }
                break;

            case AveragePower1Hr:
                if (getUseSecondarySource())
                    value = 200;
                else
                {
                    Integer tempValue = RunModel.getAveragePower(MetricType4.AveragePower1Hr);
                    if (tempValue != null)
                        value = tempValue;
                }
                break;

            case CurrentSplitAveragePower:
            case PreviousSplitAveragePower:
            case TrailingSplitAveragePower:
            {
                if (getUseSecondarySource())
                    value = 300;
                else
                {
                    Integer tempValue = RunStore.splitAvgPowerFor(RunModel.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case CurrentIntervalAveragePower:
            case PreviousIntervalAveragePower:
            {
                if (getUseSecondarySource())
                    value = 300;
                else
                {
                    Integer tempValue = RunStore.intervalAvgPowerFor(RunModel.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case CurrentSplitMaximumPower:
            case PreviousSplitMaximumPower:
            case TrailingSplitMaximumPower:
            {
                if (getUseSecondarySource())
                    value = 400;
                else
                {
                    Integer tempValue = RunStore.splitMaxPowerFor(RunModel.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case CurrentIntervalMaximumPower:
            case PreviousIntervalMaximumPower:
            {
                if (getUseSecondarySource())
                    value = 400;
                else
                {
                    Integer tempValue = RunStore.intervalMaxPowerFor(RunModel.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case CurrentSplitAdjustedPower:
            case PreviousSplitAdjustedPower:
            case TrailingSplitAdjustedPower:
            {
                if (getUseSecondarySource())
                    value = 360;
                else
                {
                    Integer tempValue = RunStore.splitAdjustedPowerFor(RunModel.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case CurrentIntervalAdjustedPower:
            case PreviousIntervalAdjustedPower:
            {
                if (getUseSecondarySource())
                    value = 360;
                else
                {
                    Integer tempValue = RunStore.intervalAdjustedPowerFor(RunModel.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;
        }

        // The title switch lists every metric from the value switch. An unlisted metric leaves
        // title null, but its value is also -1.
        String title = null;

        switch (metric)
        {
            case Power:
                title = AppUtils.localize("AnnouncementWordTitlePower");
                break;

            case AveragePower:
                title = AppUtils.localize("AnnouncementWordTitleAveragePower");
                break;

            case MaximumPower:
                title = AppUtils.localize("AnnouncementWordTitleMaximumPower");
                break;

            case AdjustedPower:
                title = AppUtils.localize("AnnouncementWordTitleAdjustedPower");
                break;

            case PeakPower20Sec:
                title = AppUtils.localize("AnnouncementWordTitlePeakPower20Sec");
                break;

            case PeakPower1Min:
                title = AppUtils.localize("AnnouncementWordTitlePeakPower1Min");
                break;

            case PeakPower5Min:
                title = AppUtils.localize("AnnouncementWordTitlePeakPower5Min");
                break;

            case PeakPower10Min:
                title = AppUtils.localize("AnnouncementWordTitlePeakPower10Min");
                break;

            case PeakPower20Min:
                title = AppUtils.localize("AnnouncementWordTitlePeakPower20Min");
                break;

            case PeakPower1Hr:
                title = AppUtils.localize("AnnouncementWordTitlePeakPower1Hr");
                break;

            case AveragePower3Sec:
                title = AppUtils.localize("AnnouncementWordTitleAveragePower3Sec");
                break;

            case AveragePower20Sec:
                title = AppUtils.localize("AnnouncementWordTitleAveragePower20Sec");
                break;

            case AveragePower1Min:
                title = AppUtils.localize("AnnouncementWordTitleAveragePower1Min");
                break;

            case AveragePower5Min:
                title = AppUtils.localize("AnnouncementWordTitleAveragePower5Min");
                break;

            case AveragePower10Min:
                title = AppUtils.localize("AnnouncementWordTitleAveragePower10Min");
                break;

            case AveragePower20Min:
                title = AppUtils.localize("AnnouncementWordTitleAveragePower20Min");
                break;

            case AveragePower1Hr:
                title = AppUtils.localize("AnnouncementWordTitleAveragePower1Hr");
                break;

            case CurrentSplitAveragePower:
                title = AppUtils.localize("AnnouncementWordTitleCurrentSplitAveragePower");
                break;

            case PreviousSplitAveragePower:
                title = AppUtils.localize("AnnouncementWordTitlePreviousSplitAveragePower");
                break;

            case TrailingSplitAveragePower:
                title = AppUtils.localize("AnnouncementWordTitleTrailingSplitAveragePower");
                break;

            case CurrentIntervalAveragePower:
                title = AppUtils.localize("AnnouncementWordTitleCurrentIntervalAveragePower");
                break;

            case PreviousIntervalAveragePower:
                title = AppUtils.localize("AnnouncementWordTitlePreviousIntervalAveragePower");
                break;

            case CurrentSplitMaximumPower:
                title = AppUtils.localize("AnnouncementWordTitleCurrentSplitMaximumPower");
                break;

            case PreviousSplitMaximumPower:
                title = AppUtils.localize("AnnouncementWordTitlePreviousSplitMaximumPower");
                break;

            case TrailingSplitMaximumPower:
                title = AppUtils.localize("AnnouncementWordTitleTrailingSplitMaximumPower");
                break;

            case CurrentIntervalMaximumPower:
                title = AppUtils.localize("AnnouncementWordTitleCurrentIntervalMaximumPower");
                break;

            case PreviousIntervalMaximumPower:
                title = AppUtils.localize("AnnouncementWordTitlePreviousIntervalMaximumPower");
                break;

            case CurrentSplitAdjustedPower:
                title = AppUtils.localize("AnnouncementWordTitleCurrentSplitAdjustedPower");
                break;

            case PreviousSplitAdjustedPower:
                title = AppUtils.localize("AnnouncementWordTitlePreviousSplitAdjustedPower");
                break;

            case TrailingSplitAdjustedPower:
                title = AppUtils.localize("AnnouncementWordTitleTrailingSplitAdjustedPower");
                break;

            case CurrentIntervalAdjustedPower:
                title = AppUtils.localize("AnnouncementWordTitleCurrentIntervalAdjustedPower");
                break;

            case PreviousIntervalAdjustedPower:
                title = AppUtils.localize("AnnouncementWordTitlePreviousIntervalAdjustedPower");
                break;
        }

        // Title and value are appended only together. speakPower(int) checks isValidPower again
        // and adds the power unit word outside announce mode.
        if (AppUtils.isValidPower(value))
        {
            appendFormat("%s, ", title);
            speakPower(value);
        }
    }

    /**
     * The go-faster phrase is always spoken. The current power follows with its title only when
     * valid.
     */
    @Override
    void speakPowerGoFaster(int value)
    {
        appendFormat("%s.", AppUtils.localize("AnnouncementWordTargetPowerGoFaster"));
        if (AppUtils.isValidPower(value))
        {
            appendFormat(" %s, ", AppUtils.localize("AnnouncementWordTitlePower"));
            speakPower(value);
        }
    }

    /**
     * Same as speakPowerGoFaster with the go-slower phrase.
     */
    @Override
    void speakPowerGoSlower(int value)
    {
        appendFormat("%s.", AppUtils.localize("AnnouncementWordTargetPowerGoSlower"));
        if (AppUtils.isValidPower(value))
        {
            appendFormat(" %s, ", AppUtils.localize("AnnouncementWordTitlePower"));
            speakPower(value);
        }
    }

    /**
     * Speaks a power-intensity ratio with up to three decimal places. Title and value are written
     * only when isValidPowerIntensity accepts the value, and no unit word follows.
     */
    @Override
    void speakPowerIntensity(MetricType4 metric)
    {
        Double tempSeconds = getTimeOrDefault();

        double secs = -1.0;
        if (tempSeconds != null)
            secs = tempSeconds;

        double meters = getDistanceOrDefault();

        // -1.0 remains when lookups return null or the metric is unlisted.
        double value = -1.0;

        switch (metric)
        {
            case PowerIntensity:
            {
                if (getUseSecondarySource())
                    value = 1.047;
                else
                {
                    Double tempValue = RunModel.getPowerIntensity();
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case CurrentSplitPowerIntensity:
            case PreviousSplitPowerIntensity:
            case TrailingSplitPowerIntensity:
            {
                if (getUseSecondarySource())
                    value = 1.047;
                else
                {
                    Double tempValue = RunStore.splitPowerIntensityFor(RunModel.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case CurrentIntervalPowerIntensity:
            case PreviousIntervalPowerIntensity:
            {
                if (getUseSecondarySource())
                    value = 1.047;
                else
                {
                    Double tempValue = RunStore.intervalPowerIntensityFor(RunModel.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;
        }

        String title = null;

        switch (metric)
        {
            case PowerIntensity:
                title = AppUtils.localize("AnnouncementWordTitlePowerIntensity");
                break;

            case CurrentSplitPowerIntensity:
                title = AppUtils.localize("AnnouncementWordTitleCurrentSplitPowerIntensity");
                break;

            case PreviousSplitPowerIntensity:
                title = AppUtils.localize("AnnouncementWordTitlePreviousSplitPowerIntensity");
                break;

            case TrailingSplitPowerIntensity:
                title = AppUtils.localize("AnnouncementWordTitleTrailingSplitPowerIntensity");
                break;

            case CurrentIntervalPowerIntensity:
                title = AppUtils.localize("AnnouncementWordTitleCurrentIntervalPowerIntensity");
                break;

            case PreviousIntervalPowerIntensity:
                title = AppUtils.localize("AnnouncementWordTitlePreviousIntervalPowerIntensity");
                break;
        }

        if (AppUtils.isValidPowerIntensity(value))
        {
            appendFormat("%s, ", title);

            // Three places: the secondary constant 1.047 becomes 1047 thousandths, so whole 1 and
            // fraction 47. The fraction is zero-padded to "047" and its digits go to speakDigits.
            speakDecimalNumber(value, 3, Gender2.Masculine);
        }
    }

    /**
     * Same as the other power target methods, with the power-OK phrase.
     */
    @Override
    void speakPowerOK(int value)
    {
        appendFormat("%s.", AppUtils.localize("AnnouncementWordTargetPowerOK"));
        if (AppUtils.isValidPower(value))
        {
            appendFormat(" %s, ", AppUtils.localize("AnnouncementWordTitlePower"));
            speakPower(value);
        }
    }

    /**
     * Speaks total work as whole kilojoules. Unlike the other double-valued metrics, the RunModel
     * and RunStore results are assigned directly, with no null checks.
     */
    @Override
    void speakPowerOutput(MetricType4 metric)
    {
        Double tempSeconds = getTimeOrDefault();

        double secs = -1.0;
        if (tempSeconds != null)
            secs = tempSeconds;

        double meters = getDistanceOrDefault();

        // -1.0 remains only for metrics that no case handles.
        double value = -1.0;

        switch (metric)
        {
            case PowerOutput:
            {
                // The secondary constant 245000 is divided by 1000 before speaking, giving 245.
                if (getUseSecondarySource())
                    value = 245000.0;
                else
                    value = RunModel.getPowerOutput();
            }
            break;

            case CurrentSplitPowerOutput:
            case PreviousSplitPowerOutput:
            case TrailingSplitPowerOutput:
            {
                if (getUseSecondarySource())
                    value = 245000.0;
                else
                    value = RunStore.splitPowerOutputFor(RunModel.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
            }
            break;

            case CurrentIntervalPowerOutput:
            case PreviousIntervalPowerOutput:
            {
                if (getUseSecondarySource())
                    value = 245000.0;
                else
                    value = RunStore.intervalPowerOutputFor(RunModel.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
            }
            break;
        }

        String title = null;

        switch (metric)
        {
            case PowerOutput:
                title = AppUtils.localize("AnnouncementWordTitlePowerOutput");
                break;

            case CurrentSplitPowerOutput:
                title = AppUtils.localize("AnnouncementWordTitleCurrentSplitPowerOutput");
                break;

            case PreviousSplitPowerOutput:
                title = AppUtils.localize("AnnouncementWordTitlePreviousSplitPowerOutput");
                break;

            case TrailingSplitPowerOutput:
                title = AppUtils.localize("AnnouncementWordTitleTrailingSplitPowerOutput");
                break;

            case CurrentIntervalPowerOutput:
                title = AppUtils.localize("AnnouncementWordTitleCurrentIntervalPowerOutput");
                break;

            case PreviousIntervalPowerOutput:
                title = AppUtils.localize("AnnouncementWordTitlePreviousIntervalPowerOutput");
                break;
        }

        // The gate is isValidPower applied to the unscaled value, before the division by 1000.
        if (AppUtils.isValidPower(value))
        {
            appendFormat("%s, ", title);

            // Rounds to the nearest thousand before speaking, e.g. 245499 → 245 and 245500 → 246.
            long whole = Math.round(value / 1000.0);

            speakInteger(whole, Gender2.Masculine);

            // The kilojoules word is appended only outside announce mode.
            if (!getAnnounceEnabled())
                appendFormat(" %s", AppUtils.localize("AnnouncementWordKilojoules"));
        }
    }

    /**
     * Speaks a power-score integer with no unit word. The split and interval variants read
     * RunStore's threshold-power queries. Title and value appear only when isValidPowerScore
     * accepts the value.
     */
    @Override
    void speakPowerScore(MetricType4 metric)
    {
        Double tempSeconds = getTimeOrDefault();

        double secs = -1.0;
        if (tempSeconds != null)
            secs = tempSeconds;

        double meters = getDistanceOrDefault();

        int value = -1;

        switch (metric)
        {
            case PowerScore:
            {
                if (getUseSecondarySource())
                    value = 442;
                else
                {
                    Integer tempValue = RunModel.getPowerScore();
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case CurrentSplitPowerScore:
            case PreviousSplitPowerScore:
            case TrailingSplitPowerScore:
            {
                if (getUseSecondarySource())
                    value = 442;
                else
                {
                    Integer tempValue = RunStore.splitThresholdPowerFor(RunModel.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case CurrentIntervalPowerScore:
            case PreviousIntervalPowerScore:
            {
                if (getUseSecondarySource())
                    value = 442;
                else
                {
                    Integer tempValue = RunStore.intervalThresholdPowerFor(RunModel.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;
        }

        String title = null;

        switch (metric)
        {
            case PowerScore:
                title = AppUtils.localize("AnnouncementWordTitlePowerScore");
                break;

            case CurrentSplitPowerScore:
                title = AppUtils.localize("AnnouncementWordTitleCurrentSplitPowerScore");
                break;

            case PreviousSplitPowerScore:
                title = AppUtils.localize("AnnouncementWordTitlePreviousSplitPowerScore");
                break;

            case TrailingSplitPowerScore:
                title = AppUtils.localize("AnnouncementWordTitleTrailingSplitPowerScore");
                break;

            case CurrentIntervalPowerScore:
                title = AppUtils.localize("AnnouncementWordTitleCurrentIntervalPowerScore");
                break;

            case PreviousIntervalPowerScore:
                title = AppUtils.localize("AnnouncementWordTitlePreviousIntervalPowerScore");
                break;
        }

        // -1 from a null lookup or an unlisted metric is left for isValidPowerScore to accept or
        // reject.
        if (AppUtils.isValidPowerScore(value))
        {
            appendFormat("%s, ", title);
            speakInteger(value, Gender2.Masculine);
        }
    }

    /**
     * Speaks a power-variability ratio with up to three decimal places, following the same gather,
     * title and validate steps as speakPowerIntensity. The secondary constant is 1.276.
     */
    @Override
    void speakPowerVariability(MetricType4 metric)
    {
        Double tempSeconds = getTimeOrDefault();

        double secs = -1.0;
        if (tempSeconds != null)
            secs = tempSeconds;

        double meters = getDistanceOrDefault();

        double value = -1.0;

        switch (metric)
        {
            case PowerVariability:
            {
                if (getUseSecondarySource())
                    value = 1.276;
                else
                {
                    Double tempValue = RunModel.getPowerVariability();
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case CurrentSplitPowerVariability:
            case PreviousSplitPowerVariability:
            case TrailingSplitPowerVariability:
            {
                if (getUseSecondarySource())
                    value = 1.276;
                else
                {
                    Double tempValue = RunStore.splitPowerVariabilityFor(RunModel.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case CurrentIntervalPowerVariability:
            case PreviousIntervalPowerVariability:
            {
                if (getUseSecondarySource())
                    value = 1.276;
                else
                {
                    Double tempValue = RunStore.intervalPowerVariabilityFor(RunModel.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;
        }

        String title = null;

        switch (metric) {
            case PowerVariability:
                title = AppUtils.localize("AnnouncementWordTitlePowerVariability");
                break;

            case CurrentSplitPowerVariability:
                title = AppUtils.localize("AnnouncementWordTitleCurrentSplitPowerVariability");
                break;

            case PreviousSplitPowerVariability:
                title = AppUtils.localize("AnnouncementWordTitlePreviousSplitPowerVariability");
                break;

            case TrailingSplitPowerVariability:
                title = AppUtils.localize("AnnouncementWordTitleTrailingSplitPowerVariability");
                break;

            case CurrentIntervalPowerVariability:
                title = AppUtils.localize("AnnouncementWordTitleCurrentIntervalPowerVariability");
                break;

            case PreviousIntervalPowerVariability:
                title = AppUtils.localize("AnnouncementWordTitlePreviousIntervalPowerVariability");
                break;
        }

        // Title and number are appended only for values isValidPowerVariability accepts. Otherwise
        // this method appends nothing at all.
        if (AppUtils.isValidPowerVariability(value))
        {
            appendFormat("%s, ", title);

            speakDecimalNumber(value, 3, Gender2.Masculine);
        }
    }

    /**
     * Speaks a speed metric. As in speakPace, the title is always spoken, followed by either the
     * converted speed or the unavailable word. Speed-pace variants share the speed variants'
     * sources and titles.
     */
    @Override
    void speakSpeed(MetricType4 metric)
    {
        Double tempSeconds = getTimeOrDefault();

        double secs = -1.0;
        if (tempSeconds != null)
            secs = tempSeconds;

        double meters = getDistanceOrDefault();

        double value = -1.0;

        switch (metric)
        {
            case Speed:
            case SpeedPace:
            {
                // The secondary constant 12.3 is divided by the factor convertSpeed gives for 1.0.
                // When convertSpeed is proportional, the conversion before speaking brings it back
                // to 12.3 in the activity's unit. Averages use 11.7 and fastest values use 14.3 in
                // the same way.
                if (getUseSecondarySource())
                    value = 12.3 * (1.0 / AppUtils.convertSpeed(RunModel.getActiveActivity().getDistanceUnit(), 1.0));
                else
                {
                    // The live value comes from RunModel.getSpeedFallback(). A null result keeps
                    // -1.0, which then meets the validity check.
                    Double tempValue = RunModel.getSpeedFallback();
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case AverageSpeed:
            case AverageSpeedPace:
            {
                if (getUseSecondarySource())
                    value = 1.0 / AppUtils.convertSpeed(RunModel.getActiveActivity().getDistanceUnit(), 1.0) * 11.7;
                else
                {
                    Double tempValue = RunModel.getAvgSpeed();
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case FastestSpeed:
            case FastestSpeedPace:
            {
                if (getUseSecondarySource())
                    value = 1.0 / AppUtils.convertSpeed(RunModel.getActiveActivity().getDistanceUnit(), 1.0) * 14.3;
                else
                {
                    Double tempValue = RunModel.getFastestSpeed();
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case CurrentSplitAverageSpeed:
            case CurrentSplitAverageSpeedPace:
            case PreviousSplitAverageSpeed:
            case PreviousSplitAverageSpeedPace:
            case TrailingSplitAverageSpeed:
            case TrailingSplitAverageSpeedPace:
            {
                if (getUseSecondarySource())
                    value = 1.0 / AppUtils.convertSpeed(RunModel.getActiveActivity().getDistanceUnit(), 1.0) * 11.7;
                else
                {
                    Double tempValue = RunStore.splitAvgSpeedFor(RunModel.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case CurrentSplitFastestSpeed:
            case CurrentSplitFastestSpeedPace:
            case PreviousSplitFastestSpeed:
            case PreviousSplitFastestSpeedPace:
            case TrailingSplitFastestSpeed:
            case TrailingSplitFastestSpeedPace:
            {
                if (getUseSecondarySource())
                    value = 1.0 / AppUtils.convertSpeed(RunModel.getActiveActivity().getDistanceUnit(), 1.0) * 14.3;
                else
                {
                    Double tempValue = RunStore.splitMaxSpeedFor(RunModel.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case CurrentIntervalAverageSpeed:
            case CurrentIntervalAverageSpeedPace:
            case PreviousIntervalAverageSpeed:
            case PreviousIntervalAverageSpeedPace:
            {
                if (getUseSecondarySource())
                    value = 1.0 / AppUtils.convertSpeed(RunModel.getActiveActivity().getDistanceUnit(), 1.0) * 11.7;
                else
                {
                    Double tempValue = RunStore.intervalAvgSpeedFor(RunModel.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case CurrentIntervalFastestSpeed:
            case CurrentIntervalFastestSpeedPace:
            case PreviousIntervalFastestSpeed:
            case PreviousIntervalFastestSpeedPace:
            {
                if (getUseSecondarySource())
                    value = 1.0 / AppUtils.convertSpeed(RunModel.getActiveActivity().getDistanceUnit(), 1.0) * 14.3;
                else
                {
                    Double tempValue = RunStore.intervalMaxSpeedFor(RunModel.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;
        }

        String title = null;

        switch (metric)
        {
            case Speed:
            case SpeedPace:
                title = AppUtils.localize("AnnouncementWordTitleSpeed");
                break;

            case AverageSpeed:
            case AverageSpeedPace:
                title = AppUtils.localize("AnnouncementWordTitleAverageSpeed");
                break;

            case FastestSpeed:
            case FastestSpeedPace:
                title = AppUtils.localize("AnnouncementWordTitleFastestSpeed");
                break;

            case CurrentSplitAverageSpeed:
            case CurrentSplitAverageSpeedPace:
                title = AppUtils.localize("AnnouncementWordTitleCurrentSplitAverageSpeed");
                break;

            case PreviousSplitAverageSpeed:
            case PreviousSplitAverageSpeedPace:
                title = AppUtils.localize("AnnouncementWordTitlePreviousSplitAverageSpeed");
                break;

            case TrailingSplitAverageSpeed:
            case TrailingSplitAverageSpeedPace:
                title = AppUtils.localize("AnnouncementWordTitleTrailingSplitAverageSpeed");
                break;

            case CurrentSplitFastestSpeed:
            case CurrentSplitFastestSpeedPace:
                title = AppUtils.localize("AnnouncementWordTitleCurrentSplitFastestSpeed");
                break;

            case PreviousSplitFastestSpeed:
            case PreviousSplitFastestSpeedPace:
                title = AppUtils.localize("AnnouncementWordTitlePreviousSplitFastestSpeed");
                break;

            case TrailingSplitFastestSpeed:
            case TrailingSplitFastestSpeedPace:
                title = AppUtils.localize("AnnouncementWordTitleTrailingSplitFastestSpeed");
                break;

            case CurrentIntervalAverageSpeed:
            case CurrentIntervalAverageSpeedPace:
                title = AppUtils.localize("AnnouncementWordTitleCurrentIntervalAverageSpeed");
                break;

            case PreviousIntervalAverageSpeed:
            case PreviousIntervalAverageSpeedPace:
                title = AppUtils.localize("AnnouncementWordTitlePreviousIntervalAverageSpeed");
                break;

            case CurrentIntervalFastestSpeed:
            case CurrentIntervalFastestSpeedPace:
                title = AppUtils.localize("AnnouncementWordTitleCurrentIntervalFastestSpeed");
                break;

            case PreviousIntervalFastestSpeed:
            case PreviousIntervalFastestSpeedPace:
                title = AppUtils.localize("AnnouncementWordTitlePreviousIntervalFastestSpeed");
                break;
        }

        // Appended before validation, so an invalid speed still produces the title and then the
        // unavailable word.
        appendFormat("%s, ", title);

        // The raw speed is validated first, then converted to the activity's unit and spoken by
        // speakMajorSpeed with two decimal places.
        if (AppUtils.isValidSpeed(value))
        {
            value = AppUtils.convertSpeed(RunModel.getActiveActivity().getDistanceUnit(), value);

            speakMajorSpeed(value, RunModel.getActiveActivity().getDistanceUnit());
        }
        else
        {
            appendText(AppUtils.localize("AnnouncementWordUnavailable"));
        }
    }

    /**
     * The go-faster phrase is always spoken. The speed title and converted speed follow only for a
     * valid value.
     */
    @Override
    void speakSpeedGoFaster(double value)
    {
        appendFormat("%s.", AppUtils.localize("AnnouncementWordTargetSpeedGoFaster"));
        if (AppUtils.isValidSpeed(value))
        {
            value = AppUtils.convertSpeed(RunModel.getActiveActivity().getDistanceUnit(), value);

            appendFormat(" %s, ", AppUtils.localize("AnnouncementWordTitleSpeed"));
            speakMajorSpeed(value, RunModel.getActiveActivity().getDistanceUnit());
        }
    }

    /**
     * Same as speakSpeedGoFaster with the go-slower phrase.
     */
    @Override
    void speakSpeedGoSlower(double value)
    {
        appendFormat("%s.", AppUtils.localize("AnnouncementWordTargetSpeedGoSlower"));
        if (AppUtils.isValidSpeed(value))
        {
            value = AppUtils.convertSpeed(RunModel.getActiveActivity().getDistanceUnit(), value);

            appendFormat(" %s, ", AppUtils.localize("AnnouncementWordTitleSpeed"));
            speakMajorSpeed(value, RunModel.getActiveActivity().getDistanceUnit());
        }
    }

    /**
     * Same as speakSpeedGoFaster with the speed-OK phrase.
     */
    @Override
    void speakSpeedOK(double value)
    {
        appendFormat("%s.", AppUtils.localize("AnnouncementWordTargetSpeedOK"));

        if (AppUtils.isValidSpeed(value))
        {
            value = AppUtils.convertSpeed(RunModel.getActiveActivity().getDistanceUnit(), value);

            appendFormat(" %s, ", AppUtils.localize("AnnouncementWordTitleSpeed"));
            speakMajorSpeed(value, RunModel.getActiveActivity().getDistanceUnit());
        }
    }

    /**
     * Speaks a step-cadence metric as an integer with an optional unit word. Current, average and
     * maximum values each have their own source and secondary constant (150, 120, 180). Output
     * happens only when isValidStepCadence accepts the value.
     */
    @Override
    void speakStepCadence(MetricType4 metric)
    {
        Double tempSeconds = getTimeOrDefault();

        double secs = -1.0;
        if (tempSeconds != null)
            secs = tempSeconds;

        double meters = getDistanceOrDefault();

        // -1 covers null lookups and unlisted metrics.
        int value  = -1;

        switch (metric)
        {
            case StepCadence:
            {
                if (getUseSecondarySource())
                    value = 150;
                else
                {
                    Integer tempValue = RunModel.getCadence();
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case AverageStepCadence:
            {
                if (getUseSecondarySource())
                    value = 120;
                else
                {
                    // AverageStepCadence takes its value from RunModel.getAvgPaceSeconds().
                    Integer tempValue = RunModel.getAvgPaceSeconds();
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case MaximumStepCadence:
            {
                if (getUseSecondarySource())
                    value = 180;
                else
                {
                    Integer tempValue = RunModel.getMaxStepsPerMinute();
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case CurrentSplitAverageStepCadence:
            case PreviousSplitAverageStepCadence:
            case TrailingSplitAverageStepCadence:
            {
                if (getUseSecondarySource())
                    value = 120;
                else
                {
                    Integer tempValue = RunStore.splitAvgStepRateFor(RunModel.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case CurrentIntervalAverageStepCadence:
            case PreviousIntervalAverageStepCadence:
            {
                if (getUseSecondarySource())
                    value = 120;
                else
                {
                    // The interval average query takes one more argument, true, that the split
                    // query does not.
                    Integer tempValue = RunStore.intervalAvgStepRateFor(RunModel.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded(), true);
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case CurrentSplitMaximumStepCadence:
            case PreviousSplitMaximumStepCadence:
            case TrailingSplitMaximumStepCadence:
            {
                if (getUseSecondarySource())
                    value = 180;
                else
                {
                    Integer tempValue = RunStore.splitMaxStepRateFor(RunModel.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case CurrentIntervalMaximumStepCadence:
            case PreviousIntervalMaximumStepCadence:
            {
                if (getUseSecondarySource())
                    value = 180;
                else
                {
                    Integer tempValue = RunStore.intervalMaxStepRateFor(RunModel.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;
        }

        String title = null;

        switch (metric)
        {
            case StepCadence:
                title = AppUtils.localize("AnnouncementWordTitleStepCadence");
                break;

            case AverageStepCadence:
                title = AppUtils.localize("AnnouncementWordTitleAverageStepCadence");
                break;

            case MaximumStepCadence:
                title = AppUtils.localize("AnnouncementWordTitleMaximumStepCadence");
                break;

            case CurrentSplitAverageStepCadence:
                title = AppUtils.localize("AnnouncementWordTitleCurrentSplitAverageStepCadence");
                break;

            case PreviousSplitAverageStepCadence:
                title = AppUtils.localize("AnnouncementWordTitlePreviousSplitAverageStepCadence");
                break;

            case TrailingSplitAverageStepCadence:
                title = AppUtils.localize("AnnouncementWordTitleTrailingSplitAverageStepCadence");
                break;

            case CurrentIntervalAverageStepCadence:
                title = AppUtils.localize("AnnouncementWordTitleCurrentIntervalAverageStepCadence");
                break;

            case PreviousIntervalAverageStepCadence:
                title = AppUtils.localize("AnnouncementWordTitlePreviousIntervalAverageStepCadence");
                break;

            case CurrentSplitMaximumStepCadence:
                title = AppUtils.localize("AnnouncementWordTitleCurrentSplitMaximumStepCadence");
                break;

            case PreviousSplitMaximumStepCadence:
                title = AppUtils.localize("AnnouncementWordTitlePreviousSplitMaximumStepCadence");
                break;

            case TrailingSplitMaximumStepCadence:
                title = AppUtils.localize("AnnouncementWordTitleTrailingSplitMaximumStepCadence");
                break;

            case CurrentIntervalMaximumStepCadence:
                title = AppUtils.localize("AnnouncementWordTitleCurrentIntervalMaximumStepCadence");
                break;

            case PreviousIntervalMaximumStepCadence:
                title = AppUtils.localize("AnnouncementWordTitlePreviousIntervalMaximumStepCadence");
                break;
        }

        // speakStepCadenceValue runs the same validity check again and adds the unit word outside
        // announce mode.
        if (AppUtils.isValidStepCadence(value))
        {
            appendFormat("%s, ", title);
            speakStepCadenceValue(value);
        }
    }

    /**
     * The go-faster phrase is always spoken. The cadence title and value follow only when valid.
     */
    @Override
    void speakStepCadenceGoFaster(int value)
    {
        appendFormat("%s.", AppUtils.localize("AnnouncementWordTargetStepCadenceGoFaster"));
        if (AppUtils.isValidStepCadence(value))
        {
            appendFormat(" %s, ", AppUtils.localize("AnnouncementWordTitleStepCadence"));
            speakStepCadenceValue(value);
        }
    }

    /**
     * Same as speakStepCadenceGoFaster with the go-slower phrase.
     */
    @Override
    void speakStepCadenceGoSlower(int value)
    {
        appendFormat("%s.", AppUtils.localize("AnnouncementWordTargetStepCadenceGoSlower"));
        if (AppUtils.isValidStepCadence(value))
        {
            appendFormat(" %s, ", AppUtils.localize("AnnouncementWordTitleStepCadence"));
            speakStepCadenceValue(value);
        }
    }

    /**
     * The title is always spoken, followed by a clock time or the unavailable word.
     */
    @Override
    void speakArrivalTime()
    {
        appendFormat("%s, ", AppUtils.localize("AnnouncementWordTitleArrivalTime"));

        if (getUseSecondarySource())
        {
            // The secondary source speaks the clock time 2100 s (35 minutes) from now.
            speakTimeOfDay(TimePoint.nowPlusSeconds(2100.0));
        }
        else
        {
            // A null end time from RunModel gives the unavailable word. Otherwise the time is
            // spoken through speakTimeOfDay.
            TimePoint tempTime = RunModel.getEndTime();
            if (tempTime != null)
                speakTimeOfDay(tempTime);
            else
                appendText(AppUtils.localize("AnnouncementWordUnavailable"));
        }
    }

    /**
     * Same as the other step-cadence target methods, with the cadence-OK phrase.
     */
    @Override
    void speakStepCadenceOK(int value)
    {
        appendFormat("%s.", AppUtils.localize("AnnouncementWordTargetStepCadenceOK"));
        if (AppUtils.isValidStepCadence(value))
        {
            appendFormat(" %s, ", AppUtils.localize("AnnouncementWordTitleStepCadence"));
            speakStepCadenceValue(value);
        }
    }

    /**
     * Speaks a step-count metric. The secondary constant is 100, and the title and count are
     * appended only when isValidStepCount accepts the value.
     */
    @Override
    void speakSteps(MetricType4 metric)
    {
        Double tempSeconds = getTimeOrDefault();

        double secs = -1.0;
        if (tempSeconds != null)
            secs = tempSeconds;

        double meters = getDistanceOrDefault();

        // -1 remains for null lookups or unlisted metrics.
        int value = -1;

        switch (metric)
        {
            case Steps:
            {
                if (getUseSecondarySource())
                    value = 100;
                else
                {
                    Integer tempValue = RunModel.getStepCount();
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case CurrentSplitSteps:
            case PreviousSplitSteps:
            case TrailingSplitSteps:
            {
                if (getUseSecondarySource())
                    value = 100;
                else
                {
                    Integer tempValue = RunStore.splitStepsFor(RunModel.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case CurrentIntervalSteps:
            case PreviousIntervalSteps:
            {
                if (getUseSecondarySource())
                    value = 100;
                else
                {
                    Integer tempValue = RunStore.intervalStepsFor(RunModel.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;
        }

        String title = null;

        switch (metric)
        {
            case Steps:
                title = AppUtils.localize("AnnouncementWordTitleSteps");
                break;

            case CurrentSplitSteps:
                title = AppUtils.localize("AnnouncementWordTitleCurrentSplitSteps");
                break;

            case PreviousSplitSteps:
                title = AppUtils.localize("AnnouncementWordTitlePreviousSplitSteps");
                break;

            case TrailingSplitSteps:
                title = AppUtils.localize("AnnouncementWordTitleTrailingSplitSteps");
                break;

            case CurrentIntervalSteps:
                title = AppUtils.localize("AnnouncementWordTitleCurrentIntervalSteps");
                break;

            case PreviousIntervalSteps:
                title = AppUtils.localize("AnnouncementWordTitlePreviousIntervalSteps");
                break;
        }

        // The private speakSteps(int) overload checks the count again and adds the singular or
        // plural steps word outside announce mode.
        if (AppUtils.isValidStepCount(value))
        {
            appendFormat("%s, ", title);

            speakSteps(value);
        }
    }

    /**
     * Speaks the temperature in the unit chosen by AppUtils.useCelsius, followed by a degree sign.
     * A missing or invalid reading gives the title and the unavailable word.
     */
    @Override
    void speakTemperature()
    {
        Double temperature = RunModel.getTemperature();

        // The null check comes first, so isValidTemperature is never given a null value.
        if ((temperature != null) && (AppUtils.isValidTemperature(temperature)))
        {
            appendFormat("%s, ", AppUtils.localize("Temperature"));

            // Celsius keeps one decimal place: 21.46 becomes 214.6 tenths, rounded to 215, so
            // whole 21 and fraction 5. Fahrenheit is rounded to a whole degree.
            if (AppUtils.useCelsius)
            {
                speakDecimalNumber(temperature, 1, Gender2.Masculine);
            }
            else
            {
                // Validation ran on the Celsius value before this conversion.
                long fahrenheit = Math.round(AppUtils.celsiusToFahrenheit(temperature));
                speakInteger(fahrenheit, Gender2.Masculine);
            }

            // The degree sign is added in every mode, including announce mode.
            appendFormat(" %s", "°");
        }
        else
        {
            appendFormat("%s, %s", AppUtils.localize("Temperature"), AppUtils.localize("AnnouncementWordUnavailable"));
        }
    }

    /**
     * Speaks the battery level from a fraction. A negative reading means unavailable and gives the
     * title plus the unavailable word.
     */
    @Override
    void speakBatteryLevel()
    {
        double temp = RunModel.getBatteryLevel();

        // Zero is accepted, so an empty battery is spoken as 0 %.
        if (temp >= 0)
        {
            // Scales the fraction to a percentage and rounds it: 0.876 → 87.6 → 88.
            double percentage = temp * 100.0;

            appendFormat("%s, ", AppUtils.localize("StatsItemBatteryLevel"));

            long wholePercentage = Math.round(percentage);

            speakInteger(wholePercentage, Gender2.Masculine);

            appendText(" %");
        }
        else
        {
            appendFormat("%s, %s", AppUtils.localize("StatsItemBatteryLevel"), AppUtils.localize("AnnouncementWordUnavailable"));
        }
    }

    /**
     * Speaks a duration metric through speakTime with the seconds word for zero. The title is
     * built only after isValidTime accepts the value, so an invalid duration appends nothing.
     */
    @Override
    void speakTime(MetricType4 metric)
    {
        Double tempSeconds = getTimeOrDefault();

        double secs = -1.0;
        if (tempSeconds != null)
            secs = tempSeconds;

        double meters = getDistanceOrDefault();

        // -1.0 remains for null lookups and for metrics no case handles.
        double seconds = -1.0;

        switch (metric)
        {
            case RunTime:
            {
                if (getUseSecondarySource())
                    seconds = 1039.8;
                else
                {
                    // RunTime reads the same getTimeOrDefault value already stored in secs, but a
                    // null result here keeps -1.0 instead of using secs.
                    Double tempValue = getTimeOrDefault();
                    if (tempValue != null)
                        seconds = tempValue;
                }
            }
            break;

            case CurrentSplitRunTime:
            case PreviousSplitRunTime:
            case TrailingSplitRunTime:
            {
                if (getUseSecondarySource())
                    seconds = 1039.8;
                else
                {
                    Double tempValue = RunStore.splitRunTimeFor(RunModel.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
                    if (tempValue != null)
                        seconds = tempValue;
                }
            }
            break;

            case CurrentIntervalRunTime:
            case PreviousIntervalRunTime:
            {
                if (getUseSecondarySource())
                    seconds = 1039.8;
                else
                {
                    Double tempValue = RunStore.intervalRunTimeFor(RunModel.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
                    if (tempValue != null)
                        seconds = tempValue;
                }
            }
            break;

            // StoppedTime takes RunModel.getAltitude() directly, with no null check.
            case StoppedTime:
                if (getUseSecondarySource())
                    seconds = 146.4;
                else
                    seconds = RunModel.getAltitude();
                break;

            case CurrentSplitStoppedTime:
            case PreviousSplitStoppedTime:
            case TrailingSplitStoppedTime:
            {
                if (getUseSecondarySource())
                    seconds = 146.4;
                else
                    seconds = RunStore.splitStoppedTimeFor(RunModel.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
            }
            break;

            case CurrentIntervalStoppedTime:
            case PreviousIntervalStoppedTime:
            {
                if (getUseSecondarySource())
                    seconds = 146.4;
                else
                    seconds = RunStore.intervalStoppedTimeFor(RunModel.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
            }
            break;

            // The secondary total is 1039.8 + 146.4 = 1186.2 s, which speakTime rounds to 1186 and
            // reads as 19 minutes 46 seconds.
            case TotalTime:
                if (getUseSecondarySource())
                    seconds = 1039.8 + 146.4;
                else
                {
                    // A null run time counts as 0 here, so the total falls back to the second term
                    // alone.
                    double tempValue = 0.0;
                    Double tempTime = getTimeOrDefault();
                    if (tempTime != null)
                        tempValue = tempTime;

                    seconds = tempValue + RunModel.getAltitude();
                }
                break;

            // Remaining time needs a non-null elapsed time to pass to RunModel.getRemainingTime.
            // If either value is null, -1.0 is kept.
            case RemainingTime:
            {
                if (getUseSecondarySource())
                    seconds = 1179.6;
                else
                {
                    Double tempTime = getTimeOrDefault();
                    if (tempTime != null)
                    {
                        Double tempValue = RunModel.getRemainingTime(tempTime);
                        if (tempValue != null)
                            seconds = tempValue;
                    }
                }
            }
            break;

            // CurrentSplitRemainingTime reads RunModel.getSplitPace(), and
            // CurrentIntervalRemainingTime below reads RunModel.getLapPace().
            case CurrentSplitRemainingTime:
            {
                if (getUseSecondarySource())
                    seconds = 1179.6;
                else
                {
                    Double tempValue = RunModel.getSplitPace();
                    if (tempValue != null)
                        seconds = tempValue;
                }
            }
            break;


            case CurrentIntervalRemainingTime:
            {
                if (getUseSecondarySource())
                    seconds = 1179.6;
                else
                {
                    Double tempValue = RunModel.getLapPace();
                    if (tempValue != null)
                        seconds = tempValue;
                }
            }
            break;
        }

        // Validation comes before the title, unlike speakPace and speakSpeed, so an invalid time
        // adds nothing, not even the title.
        if (AppUtils.isValidTime(seconds))
        {
            String title = null;

            switch (metric)
            {
                case RunTime:
                    title = AppUtils.localize("AnnouncementWordTitleRunTime");
                    break;

                case CurrentSplitRunTime:
                    title = AppUtils.localize("AnnouncementWordTitleCurrentSplitRunTime");
                    break;

                case PreviousSplitRunTime:
                    title = AppUtils.localize("AnnouncementWordTitlePreviousSplitRunTime");
                    break;

                case TrailingSplitRunTime:
                    title = AppUtils.localize("AnnouncementWordTitleTrailingSplitRunTime");
                    break;

                case CurrentIntervalRunTime:
                    title = AppUtils.localize("AnnouncementWordTitleCurrentIntervalRunTime");
                    break;

                case PreviousIntervalRunTime:
                    title = AppUtils.localize("AnnouncementWordTitlePreviousIntervalRunTime");
                    break;

                case StoppedTime:
                    title = AppUtils.localize("AnnouncementWordTitleStoppedTime");
                    break;

                case CurrentSplitStoppedTime:
                    title = AppUtils.localize("AnnouncementWordTitleCurrentSplitStoppedTime");
                    break;

                case PreviousSplitStoppedTime:
                    title = AppUtils.localize("AnnouncementWordTitlePreviousSplitStoppedTime");
                    break;

                case TrailingSplitStoppedTime:
                    title = AppUtils.localize("AnnouncementWordTitleTrailingSplitStoppedTime");
                    break;

                case CurrentIntervalStoppedTime:
                    title = AppUtils.localize("AnnouncementWordTitleCurrentIntervalStoppedTime");
                    break;

                case PreviousIntervalStoppedTime:
                    title = AppUtils.localize("AnnouncementWordTitlePreviousIntervalStoppedTime");
                    break;

                case TotalTime:
                    title = AppUtils.localize("AnnouncementWordTitleTotalTime");
                    break;

                case RemainingTime:
                    title = AppUtils.localize("AnnouncementWordTitleRemainingTime");
                    break;

                case CurrentSplitRemainingTime:
                    title = AppUtils.localize("AnnouncementWordTitleCurrentSplitRemainingTime");
                    break;

                case CurrentIntervalRemainingTime:
                    title = AppUtils.localize("AnnouncementWordTitleCurrentIntervalRemainingTime");
                    break;
            }

            appendFormat("%s, ", title);

            // Passes false so a zero duration is read with the seconds word.
            speakTime(seconds, false);
        }
    }

    /**
     * Speaks an energy metric in kilocalories or kilojoules depending on AppUtils.useCalories.
     * There is no validity gate, so the title and a number are always appended.
     */
    @Override
    void speakCalories(MetricType4 metric)
    {
        Double tempSeconds = getTimeOrDefault();

        double secs = -1.0;
        if (tempSeconds != null)
            secs = tempSeconds;

        double meters = getDistanceOrDefault();

        // 436 is the secondary-source value. Each listed case replaces it with run data only when
        // the secondary source is off, so the constant survives exactly when that source is used.
        double energy = 436.0;

        switch (metric)
        {
            case Calories:
                if (!getUseSecondarySource())
                    energy = RunModel.getEnergy();
                break;

            case CurrentSplitCalories:
            case PreviousSplitCalories:
            case TrailingSplitCalories:
                if (!getUseSecondarySource())
                    energy = RunStore.splitCaloriesFor(RunModel.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
                break;

            case CurrentIntervalCalories:
            case PreviousIntervalCalories:
                if (!getUseSecondarySource())
                    energy = RunStore.intervalCaloriesFor(RunModel.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
                break;

            // Unlisted metrics get 0 regardless of source, so they are spoken as a null title and
            // "0".
            default:
                energy = 0.0;
                break;
        }

        // Kilocalories to kilojoules
        if (!AppUtils.useCalories)
            energy *= 4.1868;

        // The title key depends on useCalories, so the label matches the unit just applied.
        // Example with kilojoules: 436 × 4.1868 = 1825.4448, spoken below as "1825".
        String title = null;

        switch (metric)
        {
            case Calories:
                title = AppUtils.localize(AppUtils.useCalories ? "AnnouncementWordTitleCalories" : "AnnouncementWordTitleEnergyBurn");
                break;

            case CurrentSplitCalories:
                title = AppUtils.localize(AppUtils.useCalories ? "AnnouncementWordTitleCurrentSplitCalories" : "AnnouncementWordTitleCurrentSplitEnergyBurn");
                break;

            case PreviousSplitCalories:
                title = AppUtils.localize(AppUtils.useCalories ? "AnnouncementWordTitlePreviousSplitCalories" : "AnnouncementWordTitlePreviousSplitEnergyBurn");
                break;

            case TrailingSplitCalories:
                title = AppUtils.localize(AppUtils.useCalories ? "AnnouncementWordTitleTrailingSplitCalories" : "AnnouncementWordTitleTrailingSplitEnergyBurn");
                break;

            case CurrentIntervalCalories:
                title = AppUtils.localize(AppUtils.useCalories ? "AnnouncementWordTitleCurrentIntervalCalories" : "AnnouncementWordTitleCurrentIntervalEnergyBurn");
                break;

            case PreviousIntervalCalories:
                title = AppUtils.localize(AppUtils.useCalories ? "AnnouncementWordTitlePreviousIntervalCalories" : "AnnouncementWordTitlePreviousIntervalEnergyBurn");
                break;
        }

        appendFormat("%s, ", title);
        // Zero decimal places round the energy to a whole number.
        speakDecimalNumber(energy, 0, Gender2.Masculine);

        // Only kilojoules get a unit word, and only outside announce mode. Kilocalories are spoken
        // as the bare number.
        if (!AppUtils.useCalories)
        {
            if (!getAnnounceEnabled())
                appendFormat(" %s", AppUtils.localize("AnnouncementWordKilojoules"));
        }
    }

    /**
     * Speaks a bare cycle-cadence integer, adding the singular word for exactly 1 or the plural
     * word otherwise when announce mode is off. Invalid values append nothing.
     */
    void speakCycleCadence(int value)
    {
        if (AppUtils.isValidCadence(value))
        {
            speakInteger(value, Gender2.Masculine);

            if (!getAnnounceEnabled())
                appendFormat(" %s", AppUtils.localize(value == 1 ? "AnnouncementWordMeasureCycleCadenceSng" : "AnnouncementWordMeasureCycleCadencePlu"));
        }
    }

    /**
     * With the secondary source, the title and 12 are spoken with no unit conversion. Otherwise a
     * null value from RunModel.getPowerZone() means nothing is spoken at all, not even the title.
     */
    @Override
    void speakClimbSpeed()
    {
        if (getUseSecondarySource())
        {
            appendFormat("%s, ", AppUtils.localize("AnnouncementWordTitleClimbSpeed"));
            // speakMinorSpeed rounds to a whole number and has no upper bound, unlike
            // speakMajorSpeed.
            speakMinorSpeed(12.0, RunModel.getActiveActivity().getDistanceUnit());
        }
        else
        {
            // The live value is converted with convertSpeed before speaking, while the secondary
            // 12.0 is passed through as is.
            Double measurement = RunModel.getPowerZone();
            if (measurement != null)
            {
                measurement = AppUtils.convertSpeed(RunModel.getActiveActivity().getDistanceUnit(), measurement);

                appendFormat("%s, ", AppUtils.localize("AnnouncementWordTitleClimbSpeed"));
                speakMinorSpeed(measurement, RunModel.getActiveActivity().getDistanceUnit());
            }
        }
    }

    /**
     * Always speaks the title and the current clock time.
     */
    @Override
    void speakClockTime()
    {
        appendFormat("%s, ", AppUtils.localize("AnnouncementWordTitleClockTime"));
        speakTimeOfDay(TimePoint.now());
    }

    /**
     * Speaks a cycle-cadence metric. Current, average and maximum values each have their own
     * source and secondary constant (40, 60, 80). Title and value appear only when isValidCadence
     * accepts the value.
     */
    @Override
    void speakCycleCadence(MetricType4 metric)
    {
        Double tempSeconds = getTimeOrDefault();

        double secs = -1.0;
        if (tempSeconds != null)
            secs = tempSeconds;

        double meters = getDistanceOrDefault();

        int value = -1;

        switch (metric)
        {
            case CycleCadence:
            {
                if (getUseSecondarySource())
                    value = 40;
                else
                {
                    // The live value is the index field of the TimedIndex returned by
                    // RunModel.getCurrentLap(true). A null result keeps -1.
                    TimedIndex tempIndex = RunModel.getCurrentLap(true);
                    if (tempIndex != null)
                        value = tempIndex.index;
                }
            }
            break;

            case AverageCycleCadence:
            {
                if (getUseSecondarySource())
                    value = 60;
                else
                {
                    Integer tempValue = RunModel.getAvgCadence();
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case MaximumCycleCadence:
            {
                if (getUseSecondarySource())
                    value = 80;
                else
                {
                    Integer tempValue = RunModel.getMaxCadence();
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case CurrentSplitAverageCycleCadence:
            case PreviousSplitAverageCycleCadence:
            case TrailingSplitAverageCycleCadence:
            {
                if (getUseSecondarySource())
                    value = 60;
                else
                {
                    Integer tempValue = RunStore.splitAvgCadenceFor(RunModel.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case CurrentIntervalAverageCycleCadence:
            case PreviousIntervalAverageCycleCadence:
            {
                if (getUseSecondarySource())
                    value = 60;
                else
                {
                    Integer tempValue = RunStore.intervalAvgCadenceFor(RunModel.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case CurrentSplitMaximumCycleCadence:
            case PreviousSplitMaximumCycleCadence:
            case TrailingSplitMaximumCycleCadence:
            {
                if (getUseSecondarySource())
                    value = 80;
                else
                {
                    Integer tempValue = RunStore.splitMaxCadenceFor(RunModel.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case CurrentIntervalMaximumCycleCadence:
            case PreviousIntervalMaximumCycleCadence:
            {
                if (getUseSecondarySource())
                    value = 80;
                else
                {
                    Integer tempValue = RunStore.intervalMaxCadenceFor(RunModel.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;
        }

        String title = null;

        switch (metric) {
            case CycleCadence:
                title = AppUtils.localize("AnnouncementWordTitleCycleCadence");
                break;

            case AverageCycleCadence:
                title = AppUtils.localize("AnnouncementWordTitleAverageCycleCadence");
                break;

            case MaximumCycleCadence:
                title = AppUtils.localize("AnnouncementWordTitleMaximumCycleCadence");
                break;

            case CurrentSplitAverageCycleCadence:
                title = AppUtils.localize("AnnouncementWordTitleCurrentSplitAverageCycleCadence");
                break;

            case PreviousSplitAverageCycleCadence:
                title = AppUtils.localize("AnnouncementWordTitlePreviousSplitAverageCycleCadence");
                break;

            case TrailingSplitAverageCycleCadence:
                title = AppUtils.localize("AnnouncementWordTitleTrailingSplitAverageCycleCadence");
                break;

            case CurrentIntervalAverageCycleCadence:
                title = AppUtils.localize("AnnouncementWordTitleCurrentIntervalAverageCycleCadence");
                break;

            case PreviousIntervalAverageCycleCadence:
                title = AppUtils.localize("AnnouncementWordTitlePreviousIntervalAverageCycleCadence");
                break;

            case CurrentSplitMaximumCycleCadence:
                title = AppUtils.localize("AnnouncementWordTitleCurrentSplitMaximumCycleCadence");
                break;

            case PreviousSplitMaximumCycleCadence:
                title = AppUtils.localize("AnnouncementWordTitlePreviousSplitMaximumCycleCadence");
                break;

            case TrailingSplitMaximumCycleCadence:
                title = AppUtils.localize("AnnouncementWordTitleTrailingSplitMaximumCycleCadence");
                break;

            case CurrentIntervalMaximumCycleCadence:
                title = AppUtils.localize("AnnouncementWordTitleCurrentIntervalMaximumCycleCadence");
                break;

            case PreviousIntervalMaximumCycleCadence:
                title = AppUtils.localize("AnnouncementWordTitlePreviousIntervalMaximumCycleCadence");
                break;
        }

        // speakCycleCadence(int) repeats the check and adds the unit word outside announce mode.
        if (AppUtils.isValidCadence(value))
        {
            appendFormat("%s, ", title);
            speakCycleCadence(value);
        }
    }

    /**
     * The go-faster phrase is always spoken. The cadence title and value follow only when valid.
     */
    @Override
    void speakCycleCadenceGoFaster(int value)
    {
        appendFormat("%s.", AppUtils.localize("AnnouncementWordTargetCycleCadenceGoFaster"));
        if (AppUtils.isValidCadence(value))
        {
            appendFormat(" %s, ", AppUtils.localize("AnnouncementWordTitleCycleCadence"));
            speakCycleCadence(value);
        }
    }

    /**
     * Speaks a number rounded to at most maxPlaces decimals. The whole part is spoken as an
     * integer, then a separator, then the zero-padded fraction digit by digit. If the rounded
     * fraction is zero, only the whole part is spoken, with the caller's gender. Example with 2
     * places: 2.5 → 250 hundredths → whole 2, fraction 50 → "2", separator, digits of "50".
     */
    void speakDecimalNumber(double value, int maxPlaces, Gender2 gender)
    {
        // Values above about 1e12 are replaced by 0, which keeps the long conversions below within
        // range.
        if (value > 9.99999999999E11)
            value = 0.0;

        // factor is 10^maxPlaces, so 0 places gives 1 (whole numbers only) and 3 places gives
        // 1000.
        long factor = 1L;

        for (int i = 0; i < maxPlaces; i++)
            factor *= 10L;

        // The sign is recorded before the value is replaced by its rounded magnitude.
        boolean negative = value < 0.0;
        // Math.round works on the scaled magnitude, so rounding is half-up away from zero for
        // negatives too: -1.235 at 2 places → 123.5 → 124 → -1.24.
        value = Math.round(Math.abs(value) * factor);

        // The minus sign is written only when the rounded magnitude is non-zero, so -0.004 at 2
        // places is spoken as plain "0".
        if (negative && (value > 0.0))
            appendText("-");

        // Integer division by factor splits off the whole part. The remainder left in value is the
        // fraction in units of 10^-maxPlaces.
        long wholeNumber = (long)(value / factor);
        value %= factor;

        int fraction = (int)value;

        // With maxPlaces 0 the fraction is always 0, so this branch runs only for callers asking
        // for decimals.
        if (fraction > 0)
        {
            speakInteger(wholeNumber, Gender2.Masculine);

            // English always gets "." as the separator. Other supported languages use
            // AppUtils.decimalSeparator.
            String locale = LocaleHelper.getSupportedLanguage();
            if (locale.equalsIgnoreCase("en"))
                appendText(".");
            else
                appendText(AppUtils.decimalSeparator);

            // Builds the format string in two steps: "%%0%dd" with maxPlaces 3 gives "%03d", which
            // then turns fraction 47 into "047". This keeps leading zeros, so 1.047 is not read as
            // 1.47.
            String format = AppUtils.format("%%0%dd", maxPlaces);
            format = AppUtils.format(format, fraction);

            // The fraction digits use the caller's gender, while the whole part before the
            // separator is always masculine.
            speakDigits(format, gender);
        }
        else
        {
            // Without a fraction, the whole number takes the caller's gender, e.g. the unit's
            // gender in speakMajorDistance.
            speakInteger(wholeNumber, gender);
        }
    }

    /**
     * Same as speakCycleCadenceGoFaster with the go-slower phrase.
     */
    @Override
    void speakCycleCadenceGoSlower(int value)
    {
        appendFormat("%s.", AppUtils.localize("AnnouncementWordTargetCycleCadenceGoSlower"));
        if (AppUtils.isValidCadence(value))
        {
            appendFormat(" %s, ", AppUtils.localize("AnnouncementWordTitleCycleCadence"));
            speakCycleCadence(value);
        }
    }

    /**
     * Speaks a digit string one digit at a time, each as its own integer with the given gender,
     * e.g. "047" read digit by digit. Characters other than 0–9 are passed over without output.
     */
    void speakDigits(String value, Gender2 gender)
    {
        int i = 0;

        // The walk stops at the end of the string or at the first position whose one-character
        // string isZeroString reports true, whichever comes first.
        while ((i < value.length()) && (!isZeroString(AppUtils.charString(value, i))))
        {
            switch (value.charAt(i))
            {
                case '0':
                    speakInteger(0, gender);
                    break;

                case '1':
                    speakInteger(1, gender);
                    break;

                case '2':
                    speakInteger(2, gender);
                    break;

                case '3':
                    speakInteger(3, gender);
                    break;

                case '4':
                    speakInteger(4, gender);
                    break;

                case '5':
                    speakInteger(5, gender);
                    break;

                case '6':
                    speakInteger(6, gender);
                    break;

                case '7':
                    speakInteger(7, gender);
                    break;

                case '8':
                    speakInteger(8, gender);
                    break;

                case '9':
                    speakInteger(9, gender);
                    break;
            }

            // i advances for every character, including skipped non-digits, so the loop always
            // ends.
            i++;
        }
    }

    /**
     * Same as the other cycle-cadence target methods, with the cadence-OK phrase.
     */
    @Override
    void speakCycleCadenceOK(int value)
    {
        appendFormat("%s.", AppUtils.localize("AnnouncementWordTargetCycleCadenceOK"));
        if (AppUtils.isValidCadence(value))
        {
            appendFormat(" %s, ", AppUtils.localize("AnnouncementWordTitleCycleCadence"));
            speakCycleCadence(value);
        }
    }

    /**
     * Speaks a heart rate that passes isValidHeartRate, adding the singular unit word for exactly
     * 1 or the plural word when announce mode is off. An invalid value appends nothing.
     */
    void speakHeartRate(int value)
    {
        if (AppUtils.isValidHeartRate(value))
        {
            speakInteger(value, Gender2.Masculine);

            if (!getAnnounceEnabled())
                appendFormat(" %s", AppUtils.localize((value == 1) ? "AnnouncementWordMeasureHeartRateSng" : "AnnouncementWordMeasureHeartRatePlu"));
        }
    }

    /**
     * Writes the value as plain decimal digits through appendFormat, so 245 becomes "245". Like
     * all other text, it passes through appendText's separator handling.
     */
    void speakInteger(long value, Gender2 gender)
    {
        appendFormat("%d", value);
    }

    /**
     * Always speaks the title. A compass point word follows only when the direction matches one of
     * the eight cases below.
     */
    @Override
    void speakDirection()
    {
        appendFormat("%s, ", AppUtils.localize("AnnouncementWordTitleDirection"));

        RunModel.CompassDirection direction;

        // The secondary source uses AppUtils.defaultDirection. Otherwise the value comes from
        // RunModel.getWindDirection().
        if (getUseSecondarySource())
            direction = AppUtils.defaultDirection;
        else
            direction = RunModel.getWindDirection();

        // Each of the eight compass points maps to its own localized key. A value that matches
        // none leaves only the title and its trailing comma.
        switch (direction)
        {
            case North:
                appendText(AppUtils.localize("DirectionNorth"));
                break;

            case Northeast:
                appendText(AppUtils.localize("DirectionNortheast"));
                break;

            case East:
                appendText(AppUtils.localize("DirectionEast"));
                break;

            case Southeast:
                appendText(AppUtils.localize("DirectionSoutheast"));
                break;

            case South:
                appendText(AppUtils.localize("DirectionSouth"));
                break;

            case Southwest:
                appendText(AppUtils.localize("DirectionSouthwest"));
                break;

            case West:
                appendText(AppUtils.localize("DirectionWest"));
                break;

            case Northwest:
                appendText(AppUtils.localize("DirectionNorthwest"));
                break;
        }
    }

    /**
     * Speaks a distance metric in major units. The value is checked with isValidDistance before
     * the title, so an invalid distance adds nothing.
     */
    @Override
    void speakDistance(MetricType4 metric)
    {
        Double tempSeconds = getTimeOrDefault();

        double secs = -1.0;
        if (tempSeconds != null)
            secs = tempSeconds;

        double meters = getDistanceOrDefault();

        double distance = -1.0;

        switch (metric)
        {
            // The secondary constants are 3.4 for distances and 2.8 for remaining distances, each
            // divided by the factor convertDistance gives for 1.0. When convertDistance is
            // proportional, the conversion at the end brings them back to exactly those figures in
            // the activity's unit.
            case Distance:
                // The live total reads getDistanceOrDefault() again instead of using the meters
                // value read above.
                if (getUseSecondarySource())
                    distance = 1.0 / AppUtils.convertDistance(RunModel.getActiveActivity().getDistanceUnit(), 1.0) * 3.4;
                else
                    distance = getDistanceOrDefault();
                break;

            case CurrentSplitDistance:
            case PreviousSplitDistance:
            case TrailingSplitDistance:
            {
                if (getUseSecondarySource())
                    distance = 1.0 / AppUtils.convertDistance(RunModel.getActiveActivity().getDistanceUnit(), 1.0) * 3.4;
                else
                    distance = RunStore.splitDistanceFor(RunModel.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
            }
            break;

            case CurrentIntervalDistance:
            case PreviousIntervalDistance:
            {
                if (getUseSecondarySource())
                    distance = 1.0 / AppUtils.convertDistance(RunModel.getActiveActivity().getDistanceUnit(), 1.0) * 3.4;
                else
                    distance = RunStore.intervalDistanceFor(RunModel.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
            }
            break;

            case RemainingDistance:
            {
                if (getUseSecondarySource())
                    distance = 1.0 / AppUtils.convertDistance(RunModel.getActiveActivity().getDistanceUnit(), 1.0) * 2.8;
                else
                {
                    Double tempDistance = RunModel.getRemainingDistance();
                    if (tempDistance != null)
                        distance = tempDistance;
                }
            }
            break;

            case CurrentSplitRemainingDistance:
            {
                if (getUseSecondarySource())
                    distance = 1.0 / AppUtils.convertDistance(RunModel.getActiveActivity().getDistanceUnit(), 1.0) * 2.8;
                else
                {
                    Double tempDistance = RunModel.getSplitRemainder();
                    if (tempDistance != null)
                        distance = tempDistance;
                }
            }
            break;

            case CurrentIntervalRemainingDistance:
            {
                if (getUseSecondarySource())
                    distance = 1.0 / AppUtils.convertDistance(RunModel.getActiveActivity().getDistanceUnit(), 1.0) * 2.8;
                else
                {
                    Double tempDistance = RunModel.getLapDistanceRemaining();
                    if (tempDistance != null)
                        distance = tempDistance;
                }
            }
            break;
        }

        // The check runs on the raw distance, before conversion to the activity's unit.
        if (AppUtils.isValidDistance(distance))
        {
            String title = null;

            switch (metric)
            {
                case Distance:
                    title = AppUtils.localize("AnnouncementWordTitleDistance");
                    break;

                case CurrentSplitDistance:
                    title = AppUtils.localize("AnnouncementWordTitleCurrentSplitDistance");
                    break;

                case PreviousSplitDistance:
                    title = AppUtils.localize("AnnouncementWordTitlePreviousSplitDistance");
                    break;

                case TrailingSplitDistance:
                    title = AppUtils.localize("AnnouncementWordTitleTrailingSplitDistance");
                    break;

                case CurrentIntervalDistance:
                    title = AppUtils.localize("AnnouncementWordTitleCurrentIntervalDistance");
                    break;

                case PreviousIntervalDistance:
                    title = AppUtils.localize("AnnouncementWordTitlePreviousIntervalDistance");
                    break;

                case RemainingDistance:
                    title = AppUtils.localize("AnnouncementWordTitleRemainingDistance");
                    break;

                case CurrentSplitRemainingDistance:
                    title = AppUtils.localize("AnnouncementWordTitleCurrentSplitRemainingDistance");
                    break;

                case CurrentIntervalRemainingDistance:
                    title = AppUtils.localize("AnnouncementWordTitleCurrentIntervalRemainingDistance");
                    break;
            }

            appendFormat("%s, ", title);

            // The distance is converted to the activity's unit and then spoken by
            // speakMajorDistance, which caps it at 999.99 and may add the unit word.
            speakMajorDistance(AppUtils.convertDistance(RunModel.getActiveActivity().getDistanceUnit(), distance), RunModel.getActiveActivity().getDistanceUnit());
        }
    }

    /**
     * Speaks an elevation or climb metric in minor units. Instead of a validator, it uses an ok
     * flag that turns false only when the Elevation lookup returns null or the metric is unlisted.
     */
    @Override
    void speakElevation(MetricType4 metric)
    {
        Double tempSeconds = getTimeOrDefault();

        double secs = -1.0;
        if (tempSeconds != null)
            secs = tempSeconds;

        double meters = getDistanceOrDefault();

        // Starts at 0, but any metric that keeps ok true assigns its own value in the switch, so
        // this start value is not what gets spoken.
        double height = 0.0;
        boolean ok = true;

        switch (metric)
        {
            case Ascent:
            {
                if (getUseSecondarySource())
                    height = 1.0 / AppUtils.convertElevation(RunModel.getActiveActivity().getDistanceUnit(), 1.0) * 280.0;
                else
                    height = RunModel.getTotalAscent();
            }
            break;

            case Descent:
            {
                if (getUseSecondarySource())
                    height = 1.0 / AppUtils.convertElevation(RunModel.getActiveActivity().getDistanceUnit(), 1.0) * 140.0;
                else
                    height = RunModel.getDistancePerStep();
            }
            break;

            case CurrentSplitAscent:
            case PreviousSplitAscent:
            case TrailingSplitAscent:
            {
                if (getUseSecondarySource())
                    height = 1.0 / AppUtils.convertElevation(RunModel.getActiveActivity().getDistanceUnit(), 1.0) * 280.0;
                else
                    height = RunStore.splitAscentFor(RunModel.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
            }
            break;

            case CurrentSplitDescent:
            case PreviousSplitDescent:
            case TrailingSplitDescent:
            {
                if (getUseSecondarySource())
                    height = 1.0 / AppUtils.convertElevation(RunModel.getActiveActivity().getDistanceUnit(), 1.0) * 140.0;
                else
                    height = RunStore.splitDescentFor(RunModel.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
            }
            break;

            case CurrentIntervalAscent:
            case PreviousIntervalAscent:
            {
                if (getUseSecondarySource())
                    height = 1.0 / AppUtils.convertElevation(RunModel.getActiveActivity().getDistanceUnit(), 1.0) * 280.0;
                else
                    height = RunStore.intervalAscentFor(RunModel.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
            }
            break;

            case CurrentIntervalDescent:
            case PreviousIntervalDescent:
            {
                if (getUseSecondarySource())
                    height = 1.0 / AppUtils.convertElevation(RunModel.getActiveActivity().getDistanceUnit(), 1.0) * 140.0;
                else
                    height = RunStore.intervalDescentFor(RunModel.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
            }
            break;

            case Elevation:
            {
                if (getUseSecondarySource())
                    height = 1.0 / AppUtils.convertElevation(RunModel.getActiveActivity().getDistanceUnit(), 1.0) * 132.0;
                else
                {
                    // A null result from RunModel.getCurrentPace() clears ok, so the whole
                    // announcement, title included, is skipped.
                    Double tempValue = RunModel.getCurrentPace();
                    if (tempValue != null)
                        height = tempValue;
                    else
                        ok = false;
                }
            }
            break;

            // Unlisted metrics are skipped entirely instead of being spoken as zero.
            default:
                ok = false;
                break;
        }

        if (ok)
        {
            String title = null;

            switch (metric)
            {
                case Elevation:
                    title = AppUtils.localize("AnnouncementWordTitleElevation");
                    break;

                case Ascent:
                    title = AppUtils.localize("AnnouncementWordTitleAscent");
                    break;

                case Descent:
                    title = AppUtils.localize("AnnouncementWordTitleDescent");
                    break;

                case CurrentSplitAscent:
                    title = AppUtils.localize("AnnouncementWordTitleCurrentSplitAscent");
                    break;

                case PreviousSplitAscent:
                    title = AppUtils.localize("AnnouncementWordTitlePreviousSplitAscent");
                    break;

                case TrailingSplitAscent:
                    title = AppUtils.localize("AnnouncementWordTitleTrailingSplitAscent");
                    break;

                case CurrentSplitDescent:
                    title = AppUtils.localize("AnnouncementWordTitleCurrentSplitDescent");
                    break;

                case PreviousSplitDescent:
                    title = AppUtils.localize("AnnouncementWordTitlePreviousSplitDescent");
                    break;

                case TrailingSplitDescent:
                    title = AppUtils.localize("AnnouncementWordTitleTrailingSplitDescent");
                    break;

                case CurrentIntervalAscent:
                    title = AppUtils.localize("AnnouncementWordTitleCurrentIntervalAscent");
                    break;

                case PreviousIntervalAscent:
                    title = AppUtils.localize("AnnouncementWordTitlePreviousIntervalAscent");
                    break;

                case CurrentIntervalDescent:
                    title = AppUtils.localize("AnnouncementWordTitleCurrentIntervalDescent");
                    break;

                case PreviousIntervalDescent:
                    title = AppUtils.localize("AnnouncementWordTitlePreviousIntervalDescent");
                    break;
            }

            appendFormat("%s, ", title);

            // Converted with convertElevation, then spoken by speakMinorDistance, which caps at
            // 99999 and rounds to a whole number.
            speakMinorDistance(AppUtils.convertElevation(RunModel.getActiveActivity().getDistanceUnit(), height), RunModel.getActiveActivity().getDistanceUnit());
        }
    }

    /**
     * Speaks a speed in major units with up to two decimals. Outside announce mode, the unit word
     * and gender come from the localized speed keys chosen by unit and by whether the value is
     * exactly 1.
     */
    void speakMajorSpeed(double value, DistanceUnit2 distanceUnit)
    {
        // Values above 999.99 become 0, unlike speakMajorDistance, which clamps to 999.99.
        if (value > 999.99)
            value = 0.0;

        if (getAnnounceEnabled())
        {
            speakDecimalNumber(value, 2, Gender2.Masculine);
        }
        else
        {
            String word;
            Gender2 gender;

            if (distanceUnit == DistanceUnit2.Miles)
            {
                if (value == 1)
                {
                    gender = (AppUtils.localize("AudioFileGenderMajorSpeedMilesSng").equalsIgnoreCase("f")) ? Gender2.Feminine : Gender2.Masculine;
                    word = AppUtils.localize("AnnouncementWordMajorSpeedMilesSng");
                }
                else
                {
                    gender = (AppUtils.localize("AudioFileGenderMajorSpeedMilesPlu").equalsIgnoreCase("f")) ? Gender2.Feminine : Gender2.Masculine;
                    word = AppUtils.localize("AnnouncementWordMajorSpeedMilesPlu");
                }
            }
            else if (distanceUnit == DistanceUnit2.Kilometers)
            {
                if (value == 1)
                {
                    gender = (AppUtils.localize("AudioFileGenderMajorSpeedKilometersSng").equalsIgnoreCase("f")) ? Gender2.Feminine : Gender2.Masculine;
                    word = AppUtils.localize("AnnouncementWordMajorSpeedKilometersSng");
                }
                else
                {
                    gender = (AppUtils.localize("AudioFileGenderMajorSpeedKilometersPlu").equalsIgnoreCase("f")) ? Gender2.Feminine : Gender2.Masculine;
                    word = AppUtils.localize("AnnouncementWordMajorSpeedKilometersPlu");
                }
            }
            else
            {
                if (value == 1)
                {
                    gender = (AppUtils.localize("AudioFileGenderMajorSpeedNauticalMilesSng").equalsIgnoreCase("f")) ? Gender2.Feminine : Gender2.Masculine;
                    word = AppUtils.localize("AnnouncementWordMajorSpeedNauticalMilesSng");
                }
                else
                {
                    gender = (AppUtils.localize("AudioFileGenderMajorSpeedNauticalMilesPlu").equalsIgnoreCase("f")) ? Gender2.Feminine : Gender2.Masculine;
                    word = AppUtils.localize("AnnouncementWordMajorSpeedNauticalMilesSng");
                }
            }

            speakDecimalNumber(value, 2, gender);
            appendFormat(" %s", word);
        }
    }

    /**
     * Speaks a speed in minor units, rounded to a whole number, with no range guard. Its key
     * selection follows speakMajorSpeed.
     */
    void speakMinorSpeed(double value, DistanceUnit2 distanceUnit)
    {
        // Announce mode speaks only the rounded number, with masculine gender.
        if (getAnnounceEnabled())
        {
            speakDecimalNumber(value, 0, Gender2.Masculine);
        }
        else
        {
            String word;
            Gender2 gender;

            if (distanceUnit == DistanceUnit2.Miles)
            {
                if (value == 1)
                {
                    gender = (AppUtils.localize("AudioFileGenderMinorSpeedMilesSng").equalsIgnoreCase("f")) ? Gender2.Feminine : Gender2.Masculine;
                    word = AppUtils.localize("AnnouncementWordMinorSpeedMilesSng");
                }
                else
                {
                    gender = (AppUtils.localize("AudioFileGenderMinorSpeedMilesPlu").equalsIgnoreCase("f")) ? Gender2.Feminine : Gender2.Masculine;
                    word = AppUtils.localize("AnnouncementWordMinorSpeedMilesPlu");
                }
            }
            else if (distanceUnit == DistanceUnit2.Kilometers)
            {
                if (value == 1)
                {
                    gender = (AppUtils.localize("AudioFileGenderMinorSpeedKilometersSng").equalsIgnoreCase("f")) ? Gender2.Feminine : Gender2.Masculine;
                    word = AppUtils.localize("AnnouncementWordMinorSpeedKilometersSng");
                }
                else
                {
                    gender = (AppUtils.localize("AudioFileGenderMinorSpeedKilometersPlu").equalsIgnoreCase("f")) ? Gender2.Feminine : Gender2.Masculine;
                    word = AppUtils.localize("AnnouncementWordMinorSpeedKilometersSng");
                }
            }
            else
            {
                if (value == 1)
                {
                    gender = (AppUtils.localize("AudioFileGenderMinorSpeedNauticalMilesSng").equalsIgnoreCase("f")) ? Gender2.Feminine : Gender2.Masculine;
                    word = AppUtils.localize("AnnouncementWordMinorSpeedNauticalMilesSng");
                }
                else
                {
                    gender = (AppUtils.localize("AudioFileGenderMinorSpeedNauticalMilesPlu").equalsIgnoreCase("f")) ? Gender2.Feminine : Gender2.Masculine;
                    word = AppUtils.localize("AnnouncementWordMinorSpeedNauticalMilesSng");
                }
            }

            speakDecimalNumber(value, 0, gender);
            appendFormat(" %s", word);
        }
    }

    /**
     * Handles the two FromAny time and distance metrics. It reads a parity metric and a signed gap
     * from the inherited targets, or fixed constants, then speaks an ahead or behind phrase
     * followed by the size of the gap. Other metrics leave the parity metric at None and append
     * nothing.
     */
    @Override
    void speakFromBMW(MetricType4 metric)
    {
        double timeDiff = 0.0;
        double distanceDiff = 0.0;

        // None marks "nothing to say", and the final check at the end tests for it.
        MetricType4 parityMetric = MetricType4.None;

        // Secondary constants: a 33.6 s gap behind the best for time, or a 0.01-unit gap behind
        // the best for distance. The distance constant is not converted before speaking.
        if (getUseSecondarySource())
        {
            if (metric == MetricType4.FromAnyBMWTime)
            {
                parityMetric = MetricType4.FromBestTime;
                timeDiff = -33.6;
            }
            else if (metric == MetricType4.FromAnyBMWDistance)
            {
                parityMetric = MetricType4.FromBestDistance;
                distanceDiff = -0.01;
            }
        }
        else
        {
            // The live time gap comes from getTimeTarget(), whose metric also picks best, median
            // or worst wording.
            if (metric == MetricType4.FromAnyBMWTime)
            {
                TimeGoal timeGoal = getTimeTarget();

                parityMetric = timeGoal.getMetric();
                timeDiff = timeGoal.getValue();
            }
            else if (metric == MetricType4.FromAnyBMWDistance)
            {
                DistanceGoal distanceGoal = getDistanceTarget();

                parityMetric = distanceGoal.getMetric();
                distanceDiff = AppUtils.convertDistance(RunModel.getActiveActivity().getDistanceUnit(), distanceGoal.getValue());
            }
        }

        // The activity supplies the gendered phrasing. On the secondary source it comes from
        // Activity2.getSelected(), otherwise from the active activity.
        Activity2 activity = getUseSecondarySource() ? Activity2.getSelected() : RunModel.getActiveActivity();

        // female is true only when the activity's type string for the "Gender%s" key reads "f",
        // ignoring case. It selects the F or M form of each phrase.
        boolean female = activity.getTypeString("Gender%s").equalsIgnoreCase("f");

        // Zero counts as ahead, since the test below is >= 0. A parity metric that is none of
        // best, median or worst still gets its gap spoken, just without a leading phrase.
        if (parityMetric != MetricType4.None)
        {
            if (metric == MetricType4.FromAnyBMWTime)
            {
                // Example: a gap of -33.6 takes the behind phrase, and speakTime then reads 33.6
                // rounded to 34 seconds.
                if (timeDiff >= 0.0)
                {
                    if (isFromBest(parityMetric))
                        appendFormat("%s ", AppUtils.localize(female ? "AnnouncementWordRaceAheadBestF" : "AnnouncementWordRaceAheadBestM"));
                    else if (isFromMedian(parityMetric))
                        appendFormat("%s ", AppUtils.localize(female ? "AnnouncementWordRaceAheadMedianF" : "AnnouncementWordRaceAheadMedianM"));
                    else if (isFromWorst(parityMetric))
                        appendFormat("%s ", AppUtils.localize(female ? "AnnouncementWordRaceAheadWorstF" : "AnnouncementWordRaceAheadWorstM"));
                }
                else
                {
                    if (isFromBest(parityMetric))
                        appendFormat("%s ", AppUtils.localize(female ? "AnnouncementWordRaceBehindBestF" : "AnnouncementWordRaceBehindBestM"));
                    else if (isFromMedian(parityMetric))
                        appendFormat("%s ", AppUtils.localize(female ? "AnnouncementWordRaceBehindMedianF" : "AnnouncementWordRaceBehindMedianM"));
                    else if (isFromWorst(parityMetric))
                        appendFormat("%s ", AppUtils.localize(female ? "AnnouncementWordRaceBehindWorstF" : "AnnouncementWordRaceBehindWorstM"));
                }

                // Only the size of the gap is spoken. The ahead or behind phrase already carries
                // the sign.
                speakTime((timeDiff < 0.0) ? -timeDiff : timeDiff, false);
            }
            else if (metric == MetricType4.FromAnyBMWDistance)
            {
                // The distance branch uses the same phrase selection, keyed on the sign of
                // distanceDiff.
                if (distanceDiff >= 0.0)
                {
                    if (isFromBest(parityMetric))
                        appendFormat("%s ", AppUtils.localize(female ? "AnnouncementWordRaceAheadBestF" : "AnnouncementWordRaceAheadBestM"));
                    else if (isFromMedian(parityMetric))
                        appendFormat("%s ", AppUtils.localize(female ? "AnnouncementWordRaceAheadMedianF" : "AnnouncementWordRaceAheadMedianM"));
                    else if (isFromWorst(parityMetric))
                        appendFormat("%s ", AppUtils.localize(female ? "AnnouncementWordRaceAheadWorstF" : "AnnouncementWordRaceAheadWorstM"));
                }
                else
                {
                    if (isFromBest(parityMetric))
                        appendFormat("%s ", AppUtils.localize(female ? "AnnouncementWordRaceBehindBestF" : "AnnouncementWordRaceBehindBestM"));
                    else if (isFromMedian(parityMetric))
                        appendFormat("%s ", AppUtils.localize(female ? "AnnouncementWordRaceBehindMedianF" : "AnnouncementWordRaceBehindMedianM"));
                    else if (isFromWorst(parityMetric))
                        appendFormat("%s ", AppUtils.localize(female ? "AnnouncementWordRaceBehindWorstF" : "AnnouncementWordRaceBehindWorstM"));
                }

                // The absolute distance goes through speakMajorDistance, so it is capped at 999.99
                // and rounded to two decimals.
                speakMajorDistance((distanceDiff < 0.0) ? -distanceDiff : distanceDiff, RunModel.getActiveActivity().getDistanceUnit());
            }
        }
    }

    /**
     * Speaks a step cadence that passes isValidStepCadence, adding the singular unit word for
     * exactly 1 or the plural word when announce mode is off. Invalid values append nothing.
     */
    void speakStepCadenceValue(int value)
    {
        if (AppUtils.isValidStepCadence(value))
        {
            speakInteger(value, Gender2.Masculine);

            if (!getAnnounceEnabled())
                appendFormat(" %s", AppUtils.localize((value == 1) ? "AnnouncementWordMeasureStepCadenceSng" : "AnnouncementWordMeasureStepCadencePlu"));
        }
    }

    /**
     * Compares the current run with a best, median or worst reference run and speaks an ahead or
     * behind phrase followed by the gap. Time metrics speak a duration. Distance metrics speak a
     * major-unit distance.
     */
    @Override
    void speakFromBest(MetricType4 metric)
    {
        double secs = 0.0;
        double meters = 0.0;

        // currentMetric is set only once a gap has actually been computed. It stays None when the
        // lookups fail, and the final branches then decide from None.
        MetricType4 currentMetric = MetricType4.None;

        // Secondary constants by reference kind: time gaps -33.6, 132 and 438 s; distance gaps
        // -0.01, 0.02 and 0.03 units, used without conversion.
        if (getUseSecondarySource())
        {
            if (isTimeBased(metric))
            {
                currentMetric = metric;

                if (isFromBest(metric))
                    secs = -33.6;
                else if (isFromMedian(metric))
                    secs = 132.0;
                else if (isFromWorst(metric))
                    secs = 438.0;
            }
            else
            {
                currentMetric = metric;

                if (isFromBest(metric))
                    meters = -0.01;
                else if (isFromMedian(metric))
                    meters = 0.02;
                else if (isFromWorst(metric))
                    meters = 0.03;
            }
        }
        else
        {
            // Maps the metric onto a ComparisonMode for the RunModel lookups. A metric that is
            // none of the three keeps ComparisonMode.None.
            ComparisonMode type = ComparisonMode.None;

            if (isFromBest(metric))
                type = ComparisonMode.Best;
            else if (isFromMedian(metric))
                type = ComparisonMode.Median;
            else if (isFromWorst(metric))
                type = ComparisonMode.Worst;

            // The time branch needs both the current elapsed time and the reference value. If
            // either is null, nothing is spoken.
            if (isTimeBased(metric))
            {
                Double tempTime = getTimeOrDefault();
                if (tempTime != null)
                {
                    Double tempSpeed = RunModel.getOtherRunSpeed(RunModel.getRunId(), type);
                    if (tempSpeed != null)
                    {
                        currentMetric = metric;
                        // Reference value minus current time. A result of zero or more takes the
                        // ahead phrases, e.g. 1500 - 1450 = 50 gives ahead, then "50 seconds".
                        secs = tempSpeed - tempTime;
                    }
                }
            }
            else
            {
                // Distance uses the opposite order, current minus reference, so again a result of
                // zero or more counts as ahead.
                double tempDistance = getDistanceOrDefault();

                Double tempSpeed = RunModel.getRouteSpeed(RunModel.getRunId(), type);
                if (tempSpeed != null)
                {
                    currentMetric = metric;
                    meters = tempDistance - tempSpeed;
                    // Converted to the activity's unit before speaking. The secondary constants
                    // skip this step.
                    meters = AppUtils.convertDistance(RunModel.getActiveActivity().getDistanceUnit(), meters);
                }
            }
        }

        // The activity and female flag work as in the FromAny method above:
        // Activity2.getSelected() on the secondary source, the active activity otherwise.
        Activity2 activity = getUseSecondarySource() ? Activity2.getSelected() : RunModel.getActiveActivity();

        boolean female = activity.getTypeString("Gender%s").equalsIgnoreCase("f");

        // Time-based output: the phrase is chosen by the sign of secs and by the reference kind,
        // and then the size of the gap is spoken.
        if (isTimeBased(currentMetric))
        {
            if (secs >= 0.0)
            {
                if (isFromBest(currentMetric))
                    appendFormat("%s ", AppUtils.localize(female ? "AnnouncementWordRaceAheadBestF" : "AnnouncementWordRaceAheadBestM"));
                else if (isFromMedian(currentMetric))
                    appendFormat("%s ", AppUtils.localize(female ? "AnnouncementWordRaceAheadMedianF" : "AnnouncementWordRaceAheadMedianM"));
                else if (isFromWorst(currentMetric))
                    appendFormat("%s ", AppUtils.localize(female ? "AnnouncementWordRaceAheadWorstF" : "AnnouncementWordRaceAheadWorstM"));
            }
            else
            {
                if (isFromBest(currentMetric))
                    appendFormat("%s ", AppUtils.localize(female ? "AnnouncementWordRaceBehindBestF" : "AnnouncementWordRaceBehindBestM"));
                else if (isFromMedian(currentMetric))
                    appendFormat("%s ", AppUtils.localize(female ? "AnnouncementWordRaceBehindMedianF" : "AnnouncementWordRaceBehindMedianM"));
                else if (isFromWorst(currentMetric))
                    appendFormat("%s ", AppUtils.localize(female ? "AnnouncementWordRaceBehindWorstF" : "AnnouncementWordRaceBehindWorstM"));
            }

            // speakTime rounds the gap to whole seconds, so a 0.4 s gap is read as zero seconds.
            speakTime((secs < 0.0) ? -secs : secs, false);
        }
        else if (isDistanceBased(currentMetric))
        {
            // Distance output uses the same phrase rules, keyed on the sign of meters.
            if (meters >= 0.0)
            {
                if (isFromBest(currentMetric))
                    appendFormat("%s ", AppUtils.localize(female ? "AnnouncementWordRaceAheadBestF" : "AnnouncementWordRaceAheadBestM"));
                else if (isFromMedian(currentMetric))
                    appendFormat("%s ", AppUtils.localize(female ? "AnnouncementWordRaceAheadMedianF" : "AnnouncementWordRaceAheadMedianM"));
                else if (isFromWorst(currentMetric))
                    appendFormat("%s ", AppUtils.localize(female ? "AnnouncementWordRaceAheadWorstF" : "AnnouncementWordRaceAheadWorstM"));
            }
            else
            {
                if (isFromBest(currentMetric))
                    appendFormat("%s ", AppUtils.localize(female ? "AnnouncementWordRaceBehindBestF" : "AnnouncementWordRaceBehindBestM"));
                else if (isFromMedian(currentMetric))
                    appendFormat("%s ", AppUtils.localize(female ? "AnnouncementWordRaceBehindMedianF" : "AnnouncementWordRaceBehindMedianM"));
                else if (isFromWorst(currentMetric))
                    appendFormat("%s ", AppUtils.localize(female ? "AnnouncementWordRaceBehindWorstF" : "AnnouncementWordRaceBehindWorstM"));
            }

            // The gap goes through speakMajorDistance, so it is capped at 999.99 units and rounded
            // to two decimals.
            speakMajorDistance((meters < 0.0) ? -meters : meters, RunModel.getActiveActivity().getDistanceUnit());
        }
    }

    /**
     * Speaks how far the runner is from each recorded competitor on the run's route. The secondary
     * source speaks one ahead-of-competitor phrase and 0.5 units. A run with no real route, or a
     * null id list, appends nothing.
     */
    @Override
    void speakFromCompetitorsDistance()
    {
        if (getUseSecondarySource())
        {
            appendFormat("%s, ", AppUtils.localize("AnnouncementWordRaceAheadCompetitor"));
            speakMajorDistance(0.5, RunModel.getActiveActivity().getDistanceUnit());
        }
        else
        {
            // The run must belong to a route that Route.isRealRouteId accepts before competitors
            // are looked up.
            int runId = RunModel.getRunId();
            int routeId = RunStore.getRouteIdForRun(runId);

            if (Route.isRealRouteId(routeId))
            {
                double simulation = getDistanceOrDefault();

                // Each id in the list is one competitor entry, spoken in list order.
                ArrayList<Integer> ids = Route.getRunIds(routeId);
                if (ids != null)
                {
                    // Entries after the first are preceded by ", ", so three competitors form one
                    // comma-separated list.
                    boolean firstTime = true;

                    for (int id : ids)
                    {
                        // This comma goes straight into spokenText and does not use the base class
                        // needs-space flag.
                        if (firstTime)
                            firstTime = false;
                        else
                            appendText(", ");

                        // Route.getBehindBy gives a signed gap, converted to the activity's unit.
                        // Zero or more takes the ahead phrase.
                        double meters = Route.getBehindBy(simulation, runId, id);
                        meters = AppUtils.convertDistance(RunModel.getActiveActivity().getDistanceUnit(), meters);

                        int competitorId = RunStore.getCompetitorId(id);
                        Competitor competitor = Competitor.getById(competitorId);

                        // With exactly one competitor, a combined phrase is used and no name is
                        // needed. With several, each entry names its competitor.
                        if (ids.size() == 1)
                        {
                            if (meters >= 0.0)
                                appendFormat("%s, ", AppUtils.localize("AnnouncementWordRaceAheadCompetitor"));
                            else
                                appendFormat("%s, ", AppUtils.localize("AnnouncementWordRaceBehindCompetitor"));
                        }
                        else
                        {
                            // Multi-competitor entries speak the general ahead or behind word,
                            // then identify the competitor. If the lookup returned null, no
                            // identification follows.
                            if (meters >= 0.0)
                                appendFormat("%s, ", AppUtils.localize("AnnouncementWordRaceAhead"));
                            else
                                appendFormat("%s, ", AppUtils.localize("AnnouncementWordRaceBehind"));

                            if (competitor != null)
                            {
                                // When the speech engine is available, the competitor's name is
                                // spoken. Otherwise a localized competitor word and the
                                // competitor's position number are used.
                                if (SpeechController.isEngineAvailable())
                                {
                                    appendText(competitor.getName());
                                }
                                else
                                {
                                    appendFormat("%s ", AppUtils.localize("AnnouncementWordRaceCompetitor"));
                                    speakInteger(competitor.getPosition(), Gender2.Masculine);
                                }
                            }
                        }

                        // The sign has already been spoken in the phrase, so only the size of the
                        // gap goes to speakMajorDistance.
                        if (meters < 0.0)
                            meters = -meters;

                        speakMajorDistance(meters, RunModel.getActiveActivity().getDistanceUnit());
                    }
                }
            }
        }
    }

    /**
     * Time version of speakFromCompetitorsDistance. Each competitor's gap comes from
     * Route.getAheadBy and is spoken as a duration. The secondary source speaks one ahead phrase
     * and 195 s, read as 3 minutes 15 seconds.
     */
    @Override
    void speakFromCompetitorsTime()
    {
        if (getUseSecondarySource())
        {
            appendFormat("%s, ", AppUtils.localize("AnnouncementWordRaceAheadCompetitor"));
            speakTime(195.0, false);
        }
        else
        {
            int runId = RunModel.getRunId();
            int routeId = RunStore.getRouteIdForRun(runId);

            if (Route.isRealRouteId(routeId))
            {
                // The live path needs a non-null elapsed time. Without one, nothing is spoken even
                // for a valid route.
                Double tempSeconds = getTimeOrDefault();
                if (tempSeconds != null)
                {
                    double simulation = tempSeconds;

                    ArrayList<Integer> ids = Route.getRunIds(routeId);
                    if (ids != null)
                    {
                        boolean firstTime = true;

                        for (int id : ids)
                        {
                            if (firstTime)
                                firstTime = false;
                            else
                                appendText(", ");

                            // The signed time gap is used without unit conversion. A value of zero
                            // or more takes the ahead phrase, as in the distance version.
                            double seconds = Route.getAheadBy(simulation, runId, id);

                            int competitorId = RunStore.getCompetitorId(id);
                            Competitor competitor = Competitor.getById(competitorId);

                            if (ids.size() == 1)
                            {
                                if (seconds >= 0.0)
                                    appendFormat("%s, ", AppUtils.localize("AnnouncementWordRaceAheadCompetitor"));
                                else
                                    appendFormat("%s, ", AppUtils.localize("AnnouncementWordRaceBehindCompetitor"));
                            }
                            else
                            {
                                if (seconds >= 0.0)
                                    appendFormat("%s, ", AppUtils.localize("AnnouncementWordRaceAhead"));
                                else
                                    appendFormat("%s, ", AppUtils.localize("AnnouncementWordRaceBehind"));

                                if (competitor != null)
                                {
                                    if (SpeechController.isEngineAvailable())
                                    {
                                        appendText(competitor.getName());
                                    }
                                    else
                                    {
                                        appendFormat("%s ", AppUtils.localize("AnnouncementWordRaceCompetitor"));
                                        speakInteger(competitor.getPosition(), Gender2.Masculine);
                                    }
                                }
                            }

                            // Only the size of the gap is passed on. speakTime rounds it to whole
                            // seconds and reads zero with the seconds word.
                            if (seconds < 0.0)
                                seconds = -seconds;

                            // Passing false picks the seconds word if the gap rounds to zero.
                            speakTime(seconds, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Always speaks the title, then either a one-decimal percentage or the unavailable word. The
     * percent word is added only outside announce mode.
     */
    @Override
    void speakGrade()
    {
        appendFormat("%s, ", AppUtils.localize("AnnouncementWordTitleGrade"));

        if (getUseSecondarySource())
        {
            // The secondary constant 3.0 at one place becomes 30 tenths, with a fraction of 0, so
            // only "3" is spoken.
            speakDecimalNumber(3.0, 1, Gender2.Masculine);

            if (!getAnnounceEnabled())
                appendFormat(" %s", AppUtils.localize("AnnouncementWordPercent"));
        }
        else
        {
            // The live value comes from RunModel.getSpeedLive(). Null gives the unavailable word.
            Double grade = RunModel.getSpeedLive();
            if (grade != null)
            {
                speakDecimalNumber(grade, 1, Gender2.Masculine);

                if (!getAnnounceEnabled())
                    appendFormat(" %s", AppUtils.localize("AnnouncementWordPercent"));
            }
            else
            {
                appendText(AppUtils.localize("AnnouncementWordUnavailable"));
            }
        }
    }

    /**
     * Speaks a clock time as hours and minutes, using the 12-hour form when
     * AppUtils.use24HourClock() is false. Both numbers use masculine gender.
     */
    void speakTimeOfDay(TimePoint time)
    {
        // Uses the calendar from AppUtils.newCalendar() to read hour and minute fields for the
        // given time.
        Calendar calendar = AppUtils.newCalendar();
        calendar.setTime(time);

        int hours = calendar.get(Calendar.HOUR_OF_DAY);

        if (!AppUtils.use24HourClock())
        {
            // 12-hour conversion: 13 → 1, 0 → 0, which the next check turns into 12, so midnight
            // and noon are both read as 12.
            hours %= 12;

            if (hours == 0)
                hours = 12;
        }

        int minutes = calendar.get(Calendar.MINUTE);

        Gender2 gender = Gender2.Masculine;

        speakInteger(hours, gender);

        // Minute 0 adds the o'clock word. Minutes 1–9 add the "oh" word before the minute, so
        // 14:05 becomes "2 oh 5" in 12-hour form. Other minutes follow a single space.
        if (minutes == 0)
        {
            appendFormat(" %s", AppUtils.localize("AnnouncementWordOClock"));
        }
        else if ((minutes >= 1) && (minutes <= 9))
        {
            appendFormat(" %s ", AppUtils.localize("AnnouncementWordOh"));
            speakInteger(minutes, gender);
        }
        else
        {
            appendText(" ");
            speakInteger(minutes, gender);
        }
    }

    /**
     * Speaks a heart-rate metric. Current, average and maximum values each have their own source
     * and secondary constant (60, 70, 110). Title and value are written only when isValidHeartRate
     * accepts the value.
     */
    @Override
    void speakHeartRate(MetricType4 metric)
    {
        Double tempSeconds = getTimeOrDefault();

        double secs = -1.0;
        if (tempSeconds != null)
            secs = tempSeconds;

        double meters = getDistanceOrDefault();

        // Starts at 0, not -1, so null lookups and unlisted metrics reach isValidHeartRate with 0.
        int value = 0;

        switch (metric)
        {
            case HeartRate:
            {
                if (getUseSecondarySource())
                    value = 60;
                else
                {
                    Integer tempValue = RunModel.getHeartRate(true);
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case AverageHeartRate:
            {
                if (getUseSecondarySource())
                    value = 70;
                else
                {
                    Integer tempValue = RunModel.getAvgHeartRate();
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case MaximumHeartRate:
            {
                if (getUseSecondarySource())
                    value = 110;
                else
                {
                    Integer tempValue = RunModel.getMaxHeartRate();
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case CurrentSplitAverageHeartRate:
            case PreviousSplitAverageHeartRate:
            case TrailingSplitAverageHeartRate:
            {
                if (getUseSecondarySource())
                    value = 70;
                else
                {
                    Integer tempValue = RunStore.splitAvgHeartRateFor(RunModel.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case CurrentIntervalAverageHeartRate:
            case PreviousIntervalAverageHeartRate:
            {
                if (getUseSecondarySource())
                    value = 70;
                else
                {
                    Integer tempValue = RunStore.intervalAvgHeartRateFor(RunModel.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case CurrentSplitMaximumHeartRate:
            case PreviousSplitMaximumHeartRate:
            case TrailingSplitMaximumHeartRate:
            {
                if (getUseSecondarySource())
                    value = 110;
                else
                {
                    Integer tempValue = RunStore.splitMaxHeartRateFor(RunModel.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case CurrentIntervalMaximumHeartRate:
            case PreviousIntervalMaximumHeartRate:
            {
                if (getUseSecondarySource())
                    value = 110;
                else
                {
                    Integer tempValue = RunStore.intervalMaxHeartRateFor(RunModel.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;
        }

        String title = null;

        switch (metric)
        {
            case HeartRate:
                title = AppUtils.localize("AnnouncementWordTitleHeartRate");
                break;

            case AverageHeartRate:
                title = AppUtils.localize("AnnouncementWordTitleAverageHeartRate");
                break;

            case MaximumHeartRate:
                title = AppUtils.localize("AnnouncementWordTitleMaximumHeartRate");
                break;

            case CurrentSplitAverageHeartRate:
                title = AppUtils.localize("AnnouncementWordTitleCurrentSplitAverageHeartRate");
                break;

            case PreviousSplitAverageHeartRate:
                title = AppUtils.localize("AnnouncementWordTitlePreviousSplitAverageHeartRate");
                break;

            case TrailingSplitAverageHeartRate:
                title = AppUtils.localize("AnnouncementWordTitleTrailingSplitAverageHeartRate");
                break;

            case CurrentIntervalAverageHeartRate:
                title = AppUtils.localize("AnnouncementWordTitleCurrentIntervalAverageHeartRate");
                break;

            case PreviousIntervalAverageHeartRate:
                title = AppUtils.localize("AnnouncementWordTitlePreviousIntervalAverageHeartRate");
                break;

            case CurrentSplitMaximumHeartRate:
                title = AppUtils.localize("AnnouncementWordTitleCurrentSplitMaximumHeartRate");
                break;

            case PreviousSplitMaximumHeartRate:
                title = AppUtils.localize("AnnouncementWordTitlePreviousSplitMaximumHeartRate");
                break;

            case TrailingSplitMaximumHeartRate:
                title = AppUtils.localize("AnnouncementWordTitleTrailingSplitMaximumHeartRate");
                break;

            case CurrentIntervalMaximumHeartRate:
                title = AppUtils.localize("AnnouncementWordTitleCurrentIntervalMaximumHeartRate");
                break;

            case PreviousIntervalMaximumHeartRate:
                title = AppUtils.localize("AnnouncementWordTitlePreviousIntervalMaximumHeartRate");
                break;
        }

        // speakHeartRate(int) repeats the validity check and adds the unit word outside announce
        // mode.
        if (AppUtils.isValidHeartRate(value))
        {
            appendFormat("%s, ", title);
            speakHeartRate(value);
        }
    }

    /**
     * The go-faster phrase is always spoken. The current heart rate follows with its title only
     * when valid.
     */
    @Override
    void speakHeartRateGoFaster(int value)
    {
        appendFormat("%s.", AppUtils.localize("AnnouncementWordTargetHeartRateGoFaster"));
        if (AppUtils.isValidHeartRate(value))
        {
            appendFormat(" %s, ", AppUtils.localize("AnnouncementWordTitleHeartRate"));
            speakHeartRate(value);
        }
    }

    /**
     * Same as speakHeartRateGoFaster with the go-slower phrase.
     */
    @Override
    void speakHeartRateGoSlower(int value)
    {
        appendFormat("%s.", AppUtils.localize("AnnouncementWordTargetHeartRateGoSlower"));
        if (AppUtils.isValidHeartRate(value))
        {
            appendFormat(" %s, ", AppUtils.localize("AnnouncementWordTitleHeartRate"));
            speakHeartRate(value);
        }
    }
}
