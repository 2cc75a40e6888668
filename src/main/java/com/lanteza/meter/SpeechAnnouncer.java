package com.lanteza.meter;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Builds one announcement as a single text string, joining spoken pieces with commas. The text is
 * handed over only once, in endSpeech.
 */
class SpeechAnnouncer extends Announcer
{
    private String spokenText = "";

    void appendFormat(String format, Object... args)
    {
        appendText(AppUtils.formatString(format, args));
    }

    /**
     * Empty or null pieces are dropped before the separator logic runs. This stops a pending
     * separator from being written in front of nothing.
     */
    void appendText(String text)
    {
        if (AppUtils.isNotEmpty(text))
        {
            // The pending-separator flag is cleared as soon as it has been used. Later pieces in
            // the same phrase are then joined directly, with no extra comma.
            if (getNeedsSpace())
            {
                spokenText += ", ";
                setNeedsSpace(false);
            }

            spokenText += text;
            // Any non-empty piece, including a single space, marks the announcement as having more
            // than its intro.
            setIntroOnly(false);
        }
    }

    @Override
    void endSpeech()
    {
        // Nothing is queued when no piece was ever appended, so an announcement with nothing to
        // report stays silent.
        if (AppUtils.isNotEmpty(spokenText))
            addText(spokenText);
    }

    /**
     * Speaks a long-range distance with up to two decimal places, followed by the unit word in
     * singular or plural.
     */
    private void speakMajorDistance(double distance, DistanceUnit distanceUnit)
    {
        // The cap keeps the spoken whole part to at most three digits. For example, 1234.5 is
        // spoken as 999.99.
        if (distance > 999.99)
            distance = 999.99;

        // With this flag set, only the number is spoken and the unit word is left out.
        if (getAnnounceEnabled())
        {
            speakDecimalNumber(distance, 2, Gender.Masculine);
        }
        else
        {
            String word;
            Gender gender;

            if (distanceUnit == DistanceUnit.Miles)
            {
                // The test is an exact floating-point comparison. Only a value of exactly 1.0
                // picks the singular word, so 1.004 takes the plural.
                if (distance == 1)
                {
                    // The gender string from resources decides the grammatical form of the number.
                    // Only "f" (in any case) gives feminine; every other value gives masculine.
                    gender = (AppUtils.getString("AudioFileGenderMajorDistanceMilesSng").equalsIgnoreCase("f")) ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMajorDistanceMilesSng");
                }
                else
                {
                    gender = (AppUtils.getString("AudioFileGenderMajorDistanceMilesPlu").equalsIgnoreCase("f")) ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMajorDistanceMilesPlu");
                }
            }
            else if (distanceUnit == DistanceUnit.Kilometers)
            {
                if (distance == 1)
                {
                    gender = (AppUtils.getString("AudioFileGenderMajorDistanceKilometersSng").equalsIgnoreCase("f")) ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMajorDistanceKilometersSng");
                }
                else
                {
                    gender = (AppUtils.getString("AudioFileGenderMajorDistanceKilometersPlu").equalsIgnoreCase("f")) ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMajorDistanceKilometersPlu");
                }
            }
            else
            {
                if (distance == 1)
                {
                    gender = (AppUtils.getString("AudioFileGenderMajorDistanceNauticalMilesSng").equalsIgnoreCase("f")) ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMajorDistanceNauticalMilesSng");
                }
                else
                {
                    gender = (AppUtils.getString("AudioFileGenderMajorDistanceNauticalMilesPlu").equalsIgnoreCase("f")) ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMajorDistanceNauticalMilesPlu");
                }
            }

            // The number is spoken before the unit word, and the unit word is appended with a
            // leading space.
            speakDecimalNumber(distance, 2, gender);
            appendFormat(" %s", word);
        }
    }

    /**
     * Speaks a short-range distance as a whole number (no decimal places), followed by the unit
     * word.
     */
    private void speakMinorDistance(double distance, DistanceUnit distanceUnit)
    {
        // The cap limits the spoken value to five digits.
        if (distance > 99999.0)
            distance = 99999.0;

        if (getAnnounceEnabled())
        {
            speakDecimalNumber(distance, 0, Gender.Masculine);
        }
        else
        {
            String word;
            Gender gender;

            if (distanceUnit == DistanceUnit.Miles)
            {
                if (distance == 1)
                {
                    gender = (AppUtils.getString("AudioFileGenderMinorDistanceMilesSng").equalsIgnoreCase("f")) ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMinorDistanceMilesSng");
                }
                else
                {
                    gender = (AppUtils.getString("AudioFileGenderMinorDistanceMilesPlu").equalsIgnoreCase("f")) ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMinorDistanceMilesPlu");
                }
            }
            else if (distanceUnit == DistanceUnit.Kilometers)
            {
                if (distance == 1)
                {
                    gender = (AppUtils.getString("AudioFileGenderMinorDistanceKilometersSng").equalsIgnoreCase("f")) ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMinorDistanceKilometersSng");
                }
                else
                {
                    gender = (AppUtils.getString("AudioFileGenderMinorDistanceKilometersPlu").equalsIgnoreCase("f")) ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMinorDistanceKilometersPlu");
                }
            }
            else
            {
                if (distance == 1)
                {
                    gender = (AppUtils.getString("AudioFileGenderMinorDistanceNauticalMilesSng").equalsIgnoreCase("f")) ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMinorDistanceNauticalMilesSng");
                }
                else
                {
                    gender = (AppUtils.getString("AudioFileGenderMinorDistanceNauticalMilesPlu").equalsIgnoreCase("f")) ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMinorDistanceNauticalMilesPlu");
                }
            }

            speakDecimalNumber(distance, 0, gender);
            appendFormat(" %s", word);
        }
    }

    /**
     * Speaks a pace as a duration followed by the per-unit pace word.
     */
    private void speakPace(double seconds, DistanceUnit distanceUnit)
    {
        // 359999 seconds is 99 h 59 min 59 s. Anything longer is spoken as zero rather than as a
        // larger time.
        if (seconds > 359999.0)
            seconds = 0.0;

        // Passing true makes a zero pace read "0 minutes" instead of "0 seconds".
        speakTime(seconds, true);

        if (!getAnnounceEnabled())
        {
            if (distanceUnit == DistanceUnit.Miles)
                appendFormat(" %s", AppUtils.getString("AnnouncementWordMajorPaceMiles"));
            else if (distanceUnit == DistanceUnit.Kilometers)
                appendFormat(" %s", AppUtils.getString("AnnouncementWordMajorPaceKilometers"));
            else
                appendFormat(" %s", AppUtils.getString("AnnouncementWordMajorPaceNauticalMiles"));
        }
    }

    /**
     * Speaks a power value only when it passes the power range check. Out-of-range values add
     * nothing to the announcement.
     */
    private void speakPower(int value)
    {
        if (AppUtils.isValidPower(value))
        {
            speakInteger(value, Gender.Masculine);

            if (!getAnnounceEnabled())
                appendFormat(" %s", AppUtils.getString((value == 1) ? "AnnouncementWordMeasurePowerSng" : "AnnouncementWordMeasurePowerPlu"));
        }
    }

    private void speakSteps(int value)
    {
        if (AppUtils.isValidSteps(value))
        {
            speakInteger(value, Gender.Masculine);

            if (!getAnnounceEnabled())
                appendFormat(" %s", AppUtils.getString((value == 1) ? "stepsSng" : "stepsPlu"));
        }
    }

    /**
     * Speaks a duration as days, hours, minutes and seconds, leaving out any unit whose count is
     * zero. For example, 90061 s reads "1 day 1 hour 1 minute 1 second", and 3725 s reads "1 hour
     * 2 minutes 5 seconds".
     */
    private void speakTime(double seconds, boolean includeMinutesWord)
    {
        // The input is rounded to whole seconds, and durations over 359999 s are treated as zero.
        // For example, 59.6 s is spoken as 60 s, which reads "1 minute".
        int totalSeconds = (int)Math.round((seconds > 359999.0) ? 0.0 : seconds);

        // The zero case needs its own path because every unit block below would be skipped,
        // leaving only the title. includeMinutesWord picks the unit word for this case.
        if (totalSeconds == 0)
        {
            speakInteger(0L, Gender.Masculine);
            appendFormat(" %s", AppUtils.getString(includeMinutesWord ? "AnnouncementWordTimeMinutes" : "AnnouncementWordTimeSeconds"));
            return;
        }

        // needsSpace stays true until the first unit has been spoken. Every later unit is then
        // preceded by a single space.
        boolean needsSpace = true;
        int count;
        Gender gender;

        if (totalSeconds >= 86400)
        {
            count = totalSeconds / 86400;

            gender = ((AppUtils.getString((count == 1) ? "AudioFileGenderTimeDay" : "AudioFileGenderTimeDays")).equalsIgnoreCase("f")) ? Gender.Feminine : Gender.Masculine;

            speakInteger(count, gender);
            appendFormat(" %s", AppUtils.getString((count == 1) ? "AnnouncementWordTimeDay" : "AnnouncementWordTimeDays"));
            needsSpace = false;

            // Each block removes its own part before the next one runs. For example, 90061 % 86400
            // leaves 3661 for the hours block.
            totalSeconds %= 86400;
        }

        if (totalSeconds >= 3600)
        {
            if (needsSpace)
                needsSpace = false;
            else
                appendText(" ");

            count = totalSeconds / 3600;

            gender = ((AppUtils.getString((count == 1) ? "AudioFileGenderTimeDay" : "AudioFileGenderTimeDays")).equalsIgnoreCase("f")) ? Gender.Feminine : Gender.Masculine;

            speakInteger(count, gender);
            appendFormat(" %s", AppUtils.getString((count == 1) ? "AnnouncementWordTimeHour" : "AnnouncementWordTimeHours"));

            totalSeconds %= 3600;
        }

        if (totalSeconds >= 60) {
            if (needsSpace)
                needsSpace = false;
            else
                appendText(" ");

            count = totalSeconds / 60;

            gender = ((AppUtils.getString((count == 1) ? "AudioFileGenderTimeDay" : "AudioFileGenderTimeDays")).equalsIgnoreCase("f")) ? Gender.Feminine : Gender.Masculine;
            speakInteger(count, gender);
            appendFormat(" %s", AppUtils.getString((count == 1) ? "AnnouncementWordTimeMinute" : "AnnouncementWordTimeMinutes"));

            totalSeconds %= 60;
        }

        // At this point needsSpace is still true only if no larger unit was spoken. In that case
        // the seconds need no leading space.
        if (totalSeconds > 0)
        {
            if (!needsSpace)
                appendText(" ");

            gender = ((AppUtils.getString((totalSeconds == 1) ? "AudioFileGenderTimeDay" : "AudioFileGenderTimeDays")).equalsIgnoreCase("f")) ? Gender.Feminine : Gender.Masculine;
            speakInteger(totalSeconds, gender);
            appendFormat(" %s", AppUtils.getString((totalSeconds == 1) ? "AnnouncementWordTimeSecond" : "AnnouncementWordTimeSeconds"));
        }
    }

    @Override
    void speakHeartRateOK(int value)
    {
        appendFormat("%s.", AppUtils.getString("AnnouncementWordTargetHeartRateOK"));
        if (AppUtils.isValidHeartRate(value))
        {
            appendFormat(" %s, ", AppUtils.getTitle("AnnouncementWordTitleHeartRate"));
            speakHeartRate(value);
        }
    }

    @Override
    void speakHumidity()
    {
        // A null or out-of-range reading still speaks the title and adds the word for
        // "unavailable".
        Integer humidity = AppState.getWeatherCode();
        if ((humidity != null) && AppUtils.isValidHumidity(humidity))
        {
            appendFormat("%s, ", AppUtils.getString("WeatherHumidity"));
            speakInteger(humidity, Gender.Masculine);
            appendText(" %");
        }
        else
        {
            appendFormat("%s, %s", AppUtils.getString("WeatherHumidity"), AppUtils.getString("AnnouncementWordUnavailable"));
        }
    }

    @Override
    void speakInterval(int value)
    {
        appendFormat("%s, ", AppUtils.getString("AnnouncementWordTitleInterval"));
        speakInteger(value, Gender.Masculine);
    }

    @Override
    void speakIntervalNumber(MetricType metric)
    {
        // num stays 0 when the store returns null or the metric is neither interval case. The
        // validity check then decides whether anything is spoken.
        int num = 0;

        switch (metric)
        {
            case CurrentIntervalNumber:
            {
                Integer temp = RunStore.getLapNumber(AppState.getRunId(), RecordingPeriod.Current);
                if (temp != null)
                    num = temp;
            }
            break;

            case PreviousIntervalNumber:
            {
                Integer temp = RunStore.getLapNumber(AppState.getRunId(), RecordingPeriod.Previous);
                if (temp != null)
                    num = temp;
            }
            break;
        }

        // The title is added only for a valid number, so an invalid number leaves no trace in the
        // announcement.
        if (AppUtils.isValidIntervalNumber(num))
        {
            String title = null;

            switch (metric)
            {
                case CurrentIntervalNumber:
                    title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalNumber");
                    break;
                case PreviousIntervalNumber:
                    title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalNumber");
                    break;
            }

            appendFormat("%s, ", title);
            speakInteger(num, Gender.Masculine);
        }
    }

    @Override
    void speakRepetition(int value)
    {
        appendFormat("%s, ", AppUtils.getString("AnnouncementWordTitleRepetition"));
        speakInteger(value, Gender.Masculine);
    }

    @Override
    void speakIntervalRepetition(MetricType metric)
    {
        int round = 0;

        switch (metric)
        {
            case GroupRepetition:
                round = RunIntervalController.getGroupRound();
                break;
        }

        if (AppUtils.isValidIntervalRepetition(round))
        {
            String title = null;

            switch (metric)
            {
                case GroupRepetition:
                    title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalRepetition");
                    break;
            }

            appendFormat("%s, ", title);

            speakInteger(round, Gender.Masculine);
        }
    }

    /**
     * Speaks one of the pace metrics. The title is always spoken, and the value is spoken only
     * when it is valid, otherwise the word for "unavailable".
     */
    @Override
    void speakPace(MetricType metric)
    {
        Double tempSeconds = getTimeOrDefault();

        // secs stays -1 when no elapsed time is known. That -1 is passed on to the store readers
        // as the time argument.
        double secs = -1.0;
        if (tempSeconds != null)
            secs = tempSeconds;

        double meters = getDistanceOrDefault();

        double seconds = -1.0;

        switch (metric)
        {
            case SpeedDisplay:
            case Pace:
            {
                // The secondary source uses fixed sample paces. Each one is pre-scaled by the
                // inverse of convertPace, so that the later conversion returns to the sample value
                // when the conversion is a plain scale factor.
                if (getUseSecondarySource())
                {
                    seconds = 390.0 * (1.0 / AppUtils.convertPace(AppState.getActiveActivity().getDistanceUnit(), 1.0));
                }
                else
                {
                    Double tempValue = AppState.getPaceValue();
                    if (tempValue != null)
                        seconds = tempValue;
                }
            }
            break;

            case AverageSpeedDisplay:
            case AveragePace:
            {
                if (getUseSecondarySource())
                    seconds = 1.0 / AppUtils.convertPace(AppState.getActiveActivity().getDistanceUnit(), 1.0) * 432.0;
                else
                {
                    Double tempValue = AppState.getAveragePace();
                    if (tempValue != null)
                        seconds = tempValue;
                }
            }
            break;

            case FastestSpeedDisplay:
            case FastestPace:
            {
                if (getUseSecondarySource())
                    seconds = 1.0 / AppUtils.convertPace(AppState.getActiveActivity().getDistanceUnit(), 1.0) * 366.0;
                else
                {
                    Double tempValue = AppState.getPeakSpeed();
                    if (tempValue != null)
                        seconds = tempValue;
                }
            }
            break;

            case CurrentSplitAverageSpeedDisplay:
            case PreviousSplitAverageSpeedDisplay:
            case TrailingSplitAverageSpeedDisplay:
            case CurrentSplitAveragePace:
            case PreviousSplitAveragePace:
            case TrailingSplitAveragePace:
            {
                if (getUseSecondarySource())
                    seconds = 1.0 / AppUtils.convertPace(AppState.getActiveActivity().getDistanceUnit(), 1.0) * 432.0;
                else
                {
                    Double tempValue = RunStore.readSegmentMinPace(AppState.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
                    if (tempValue != null)
                        seconds = tempValue;
                }
            }
            break;

            case CurrentSplitFastestSpeedDisplay:
            case PreviousSplitFastestSpeedDisplay:
            case TrailingSplitFastestSpeedDisplay:
            case CurrentSplitFastestPace:
            case PreviousSplitFastestPace:
            case TrailingSplitFastestPace:
            {
                if (getUseSecondarySource())
                    seconds = 1.0 / AppUtils.convertPace(AppState.getActiveActivity().getDistanceUnit(), 1.0) * 366.0;
                else
                {
                    Double tempValue = RunStore.readSegmentPeakPower20Min(AppState.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
                    if (tempValue != null)
                        seconds = tempValue;
                }
            }
            break;

            case CurrentIntervalAverageSpeedDisplay:
            case PreviousIntervalAverageSpeedDisplay:
            case CurrentIntervalAveragePace:
            case PreviousIntervalAveragePace:
            {
                if (getUseSecondarySource())
                    seconds = 1.0 / AppUtils.convertPace(AppState.getActiveActivity().getDistanceUnit(), 1.0) * 432.0;
                else
                {
                    Double tempValue = RunStore.readSummaryPowerIntensity(AppState.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
                    if (tempValue != null)
                        seconds = tempValue;
                }
            }
            break;

            case CurrentIntervalFastestSpeedDisplay:
            case PreviousIntervalFastestSpeedDisplay:
            case CurrentIntervalFastestPace:
            case PreviousIntervalFastestPace:
            {
                if (getUseSecondarySource())
                    seconds = 1.0 / AppUtils.convertPace(AppState.getActiveActivity().getDistanceUnit(), 1.0) * 366.0;
                else
                {
                    Double tempValue = RunStore.readSummaryCalories(AppState.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
                    if (tempValue != null)
                        seconds = tempValue;
                }
            }
            break;
        }

        String title = null;

        switch (metric)
        {
            case SpeedDisplay:
            case Pace:
                title = AppUtils.getString("AnnouncementWordTitlePace");
                break;

            case AverageSpeedDisplay:
            case AveragePace:
                title = AppUtils.getString("AnnouncementWordTitleAveragePace");
                break;

            case FastestSpeedDisplay:
            case FastestPace:
                title = AppUtils.getString("AnnouncementWordTitleFastestPace");
                break;

            case CurrentSplitAverageSpeedDisplay:
            case CurrentSplitAveragePace:
                title = AppUtils.getString("AnnouncementWordTitleCurrentSplitAveragePace");
                break;

            case PreviousSplitAverageSpeedDisplay:
            case PreviousSplitAveragePace:
                title = AppUtils.getString("AnnouncementWordTitlePreviousSplitAveragePace");
                break;

            case TrailingSplitAverageSpeedDisplay:
            case TrailingSplitAveragePace:
                title = AppUtils.getString("AnnouncementWordTitleTrailingSplitAveragePace");
                break;

            case CurrentSplitFastestSpeedDisplay:
            case CurrentSplitFastestPace:
                title = AppUtils.getString("AnnouncementWordTitleCurrentSplitFastestPace");
                break;

            case PreviousSplitFastestSpeedDisplay:
            case PreviousSplitFastestPace:
                title = AppUtils.getString("AnnouncementWordTitlePreviousSplitFastestPace");
                break;

            case TrailingSplitFastestSpeedDisplay:
            case TrailingSplitFastestPace:
                title = AppUtils.getString("AnnouncementWordTitleTrailingSplitFastestPace");
                break;

            case CurrentIntervalAverageSpeedDisplay:
            case CurrentIntervalAveragePace:
                title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalAveragePace");
                break;

            case PreviousIntervalAverageSpeedDisplay:
            case PreviousIntervalAveragePace:
                title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalAveragePace");
                break;

            case CurrentIntervalFastestSpeedDisplay:
            case CurrentIntervalFastestPace:
                title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalFastestPace");
                break;

            case PreviousIntervalFastestSpeedDisplay:
            case PreviousIntervalFastestPace:
                title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalFastestPace");
                break;
        }

        // The title is appended before validation, unlike most other metrics. This lets an invalid
        // pace still read as "title, unavailable".
        appendFormat("%s, ", title);

        if (AppUtils.isValidPace(seconds))
        {
            // The check is done on the raw value, and the conversion to the activity's distance
            // unit happens only after the value is known to be valid.
            seconds = AppUtils.convertPace(AppState.getActiveActivity().getDistanceUnit(), seconds);

            speakPace(seconds, AppState.getActiveActivity().getDistanceUnit());
        }
        else
        {
            appendText(AppUtils.getString("AnnouncementWordUnavailable"));
        }
    }

    @Override
    void speakPaceGoFaster(double value)
    {
        // Target prompts always speak the instruction sentence. The current value follows only
        // when it is valid.
        appendFormat("%s.", AppUtils.getString("AnnouncementWordTargetPaceGoFaster"));
        if (AppUtils.isValidPace(value))
        {
            value = AppUtils.convertPace(AppState.getActiveActivity().getDistanceUnit(), value);

            appendFormat(" %s, ", AppUtils.getTitle("AnnouncementWordTitlePace"));
            speakPace(value, AppState.getActiveActivity().getDistanceUnit());
        }
    }

    @Override
    void speakPaceGoSlower(double value)
    {
        appendFormat("%s.", AppUtils.getString("AnnouncementWordTargetPaceGoSlower"));
        if (AppUtils.isValidPace(value))
        {
            value = AppUtils.convertPace(AppState.getActiveActivity().getDistanceUnit(), value);

            appendFormat(" %s, ", AppUtils.getTitle("AnnouncementWordTitlePace"));
            speakPace(value, AppState.getActiveActivity().getDistanceUnit());
        }
    }

    @Override
    void speakPaceOK(double value)
    {
        appendFormat("%s.", AppUtils.getString("AnnouncementWordTargetPaceOK"));
        if (AppUtils.isValidPace(value))
        {
            value = AppUtils.convertPace(AppState.getActiveActivity().getDistanceUnit(), value);

            appendFormat(" %s, ", AppUtils.getTitle("AnnouncementWordTitlePace"));
            speakPace(value, AppState.getActiveActivity().getDistanceUnit());
        }
    }

    @Override
    void speakPowerBalance(MetricType metric)
    {
        Double tempSeconds = getTimeOrDefault();

        double secs = -1.0;
        if (tempSeconds != null)
            secs = tempSeconds;

        double meters = getDistanceOrDefault();

        // -1 is used as the "no reading" value. The validity check is expected to reject it, so
        // nothing is spoken.
        int value = -1;

        switch (metric)
        {
            case PowerBalance:
            {
                if (getUseSecondarySource())
                    value = 45;
                else
                {
                    TimedIndex temp = AppState.getRunSteps(true);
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
                    Integer tempValue = AppState.getAvgPowerBalance();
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
                    Integer tempValue = RunStore.readSegmentAvgCrankRpm(AppState.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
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
                    Integer tempValue = RunStore.readSummaryBikeId2(AppState.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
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
                title = AppUtils.getString("AnnouncementWordTitlePowerBalance");
                break;

            case AveragePowerBalance:
                title = AppUtils.getString("AnnouncementWordTitleAveragePowerBalance");
                break;

            case CurrentSplitAveragePowerBalance:
                title = AppUtils.getString("AnnouncementWordTitleCurrentSplitAveragePowerBalance");
                break;

            case PreviousSplitAveragePowerBalance:
                title = AppUtils.getString("AnnouncementWordTitlePreviousSplitAveragePowerBalance");
                break;

            case TrailingSplitAveragePowerBalance:
                title = AppUtils.getString("AnnouncementWordTitleTrailingSplitAveragePowerBalance");
                break;

            case CurrentIntervalAveragePowerBalance:
                title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalAveragePowerBalance");
                break;

            case PreviousIntervalAveragePowerBalance:
                title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalAveragePowerBalance");
                break;
        }

        // Unlike pace and speed, an invalid balance suppresses the title as well, so the whole
        // metric stays silent.
        if (AppUtils.isValidPowerBalance(value))
        {
            appendFormat("%s, ", title);
            speakInteger(value, Gender.Masculine);

            if (!getAnnounceEnabled())
                appendFormat(" %s", AppUtils.getString("AnnouncementWordPercent"));
        }
    }

    @Override
    void speakPower(MetricType metric)
    {
        Double tempSeconds = getTimeOrDefault();

        double secs = -1.0;
        if (tempSeconds != null)
            secs = tempSeconds;

        double meters = getDistanceOrDefault();

        // -1 is used as the "no reading" value, and an invalid power leaves both the title and the
        // value unspoken.
        int value = -1;

        switch (metric)
        {
            case Power:
            {
                if (getUseSecondarySource())
                    value = 200;
                else
                {
                    TimedIndex temp = AppState.getRunSteps(true);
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
                    Integer tempValue = AppState.getAvgPowerInt();
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case MaximumPower:
                if (getUseSecondarySource())
                    value = 400;
                else
                {
                    Integer tempValue = AppState.getMaxPower();
                    if (tempValue != null)
                        value = tempValue;
                }
                break;

            case AdjustedAveragePower:
                if (getUseSecondarySource())
                    value = 360;
                else
                {
                    Integer tempValue = AppState.getAdjustedPower();
                    if (tempValue != null)
                        value = tempValue;
                }
                break;

            case PeakPower20Sec:
                if (getUseSecondarySource())
                    value = 600;
                else
                {
                    Integer tempValue = AppState.getPeakPowerValue(MetricType.PeakPower20Sec);
                    if (tempValue != null)
                        value = tempValue;
                }
                break;

            case PeakPower1Min:
                if (getUseSecondarySource())
                    value = 500;
                else
                {
                    Integer tempValue = AppState.getPeakPowerValue(MetricType.PeakPower1Min);
                    if (tempValue != null)
                        value = tempValue;
                }
                break;

            case PeakPower5Min:
                if (getUseSecondarySource())
                    value = 400;
                else
                {
                    Integer tempValue = AppState.getPeakPowerValue(MetricType.PeakPower5Min);
                    if (tempValue != null)
                        value = tempValue;
                }
                break;

            case PeakPower10Min:
                if (getUseSecondarySource())
                    value = 350;
                else
                {
                    Integer tempValue = AppState.getPeakPowerValue(MetricType.PeakPower10Min);
                    if (tempValue != null)
                        value = tempValue;
                }
                break;

            case PeakPower20Min:
                if (getUseSecondarySource())
                    value = 300;
                else
                {
                    Integer tempValue = AppState.getPeakPowerValue(MetricType.PeakPower20Min);
                    if (tempValue != null)
                        value = tempValue;
                }
                break;

            case PeakPower1Hr:
                if (getUseSecondarySource())
                    value = 200;
                else
                {
                    Integer tempValue = AppState.getPeakPowerValue(MetricType.PeakPower1Hr);
                    if (tempValue != null)
                        value = tempValue;
                }
                break;

            case AveragePower3Sec:
                if (getUseSecondarySource())
                    value = 600;
                else
                {
                    Integer tempValue = AppState.getAveragePower(MetricType.AveragePower3Sec);
                    if (tempValue != null)
                        value = tempValue;
                }
                break;

            case AveragePower20Sec:
                if (getUseSecondarySource())
                    value = 600;
                else
                {
                    Integer tempValue = AppState.getAveragePower(MetricType.AveragePower20Sec);
                    if (tempValue != null)
                        value = tempValue;
                }
                break;

            case AveragePower1Min:
                if (getUseSecondarySource())
                    value = 500;
                else
                {
                    Integer tempValue = AppState.getAveragePower(MetricType.AveragePower1Min);
                    if (tempValue != null)
                        value = tempValue;
                }
                break;

            case AveragePower5Min:
                if (getUseSecondarySource())
                    value = 400;
                else
                {
                    Integer tempValue = AppState.getAveragePower(MetricType.AveragePower5Min);
                    if (tempValue != null)
                        value = tempValue;
                }
                break;

            case AveragePower10Min:
                if (getUseSecondarySource())
                    value = 350;
                else
                {
                    Integer tempValue = AppState.getAveragePower(MetricType.AveragePower10Min);
                    if (tempValue != null)
                        value = tempValue;
                }
                break;

            case AveragePower20Min:
                if (getUseSecondarySource())
                    value = 300;
                else
                {
                    Integer tempValue = AppState.getAveragePower(MetricType.AveragePower20Min);
                    if (tempValue != null)
                        value = tempValue;
                }
                break;

            case AveragePower1Hr:
                if (getUseSecondarySource())
                    value = 200;
                else
                {
                    Integer tempValue = AppState.getAveragePower(MetricType.AveragePower1Hr);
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
                    Integer tempValue = RunStore.readSegmentMaxPower(AppState.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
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
                    Integer tempValue = RunStore.readSummarySteps3(AppState.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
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
                    Integer tempValue = RunStore.readSegmentMaxPower2(AppState.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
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
                    Integer tempValue = RunStore.readSummaryMaxCrankRpm(AppState.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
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
                    Integer tempValue = RunStore.readSegmentRunTime(AppState.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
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
                    Integer tempValue = RunStore.readSummaryThresholdPower(AppState.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;
        }

        String title = null;

        switch (metric)
        {
            case Power:
                title = AppUtils.getString("AnnouncementWordTitlePower");
                break;

            case AveragePower:
                title = AppUtils.getString("AnnouncementWordTitleAveragePower");
                break;

            case MaximumPower:
                title = AppUtils.getString("AnnouncementWordTitleMaximumPower");
                break;

            case AdjustedAveragePower:
                title = AppUtils.getString("AnnouncementWordTitleAdjustedPower");
                break;

            case PeakPower20Sec:
                title = AppUtils.getString("AnnouncementWordTitlePeakPower20Sec");
                break;

            case PeakPower1Min:
                title = AppUtils.getString("AnnouncementWordTitlePeakPower1Min");
                break;

            case PeakPower5Min:
                title = AppUtils.getString("AnnouncementWordTitlePeakPower5Min");
                break;

            case PeakPower10Min:
                title = AppUtils.getString("AnnouncementWordTitlePeakPower10Min");
                break;

            case PeakPower20Min:
                title = AppUtils.getString("AnnouncementWordTitlePeakPower20Min");
                break;

            case PeakPower1Hr:
                title = AppUtils.getString("AnnouncementWordTitlePeakPower1Hr");
                break;

            case AveragePower3Sec:
                title = AppUtils.getString("AnnouncementWordTitleAveragePower3Sec");
                break;

            case AveragePower20Sec:
                title = AppUtils.getString("AnnouncementWordTitleAveragePower20Sec");
                break;

            case AveragePower1Min:
                title = AppUtils.getString("AnnouncementWordTitleAveragePower1Min");
                break;

            case AveragePower5Min:
                title = AppUtils.getString("AnnouncementWordTitleAveragePower5Min");
                break;

            case AveragePower10Min:
                title = AppUtils.getString("AnnouncementWordTitleAveragePower10Min");
                break;

            case AveragePower20Min:
                title = AppUtils.getString("AnnouncementWordTitleAveragePower20Min");
                break;

            case AveragePower1Hr:
                title = AppUtils.getString("AnnouncementWordTitleAveragePower1Hr");
                break;

            case CurrentSplitAveragePower:
                title = AppUtils.getString("AnnouncementWordTitleCurrentSplitAveragePower");
                break;

            case PreviousSplitAveragePower:
                title = AppUtils.getString("AnnouncementWordTitlePreviousSplitAveragePower");
                break;

            case TrailingSplitAveragePower:
                title = AppUtils.getString("AnnouncementWordTitleTrailingSplitAveragePower");
                break;

            case CurrentIntervalAveragePower:
                title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalAveragePower");
                break;

            case PreviousIntervalAveragePower:
                title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalAveragePower");
                break;

            case CurrentSplitMaximumPower:
                title = AppUtils.getString("AnnouncementWordTitleCurrentSplitMaximumPower");
                break;

            case PreviousSplitMaximumPower:
                title = AppUtils.getString("AnnouncementWordTitlePreviousSplitMaximumPower");
                break;

            case TrailingSplitMaximumPower:
                title = AppUtils.getString("AnnouncementWordTitleTrailingSplitMaximumPower");
                break;

            case CurrentIntervalMaximumPower:
                title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalMaximumPower");
                break;

            case PreviousIntervalMaximumPower:
                title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalMaximumPower");
                break;

            case CurrentSplitAdjustedPower:
                title = AppUtils.getString("AnnouncementWordTitleCurrentSplitAdjustedPower");
                break;

            case PreviousSplitAdjustedPower:
                title = AppUtils.getString("AnnouncementWordTitlePreviousSplitAdjustedPower");
                break;

            case TrailingSplitAdjustedPower:
                title = AppUtils.getString("AnnouncementWordTitleTrailingSplitAdjustedPower");
                break;

            case CurrentIntervalAdjustedPower:
                title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalAdjustedPower");
                break;

            case PreviousIntervalAdjustedPower:
                title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalAdjustedPower");
                break;
        }

        if (AppUtils.isValidPower(value))
        {
            appendFormat("%s, ", title);
            speakPower(value);
        }
    }

    @Override
    void speakPowerGoFaster(int value)
    {
        appendFormat("%s.", AppUtils.getString("AnnouncementWordTargetPowerGoFaster"));
        if (AppUtils.isValidPower(value))
        {
            appendFormat(" %s, ", AppUtils.getTitle("AnnouncementWordTitlePower"));
            speakPower(value);
        }
    }

    @Override
    void speakPowerGoSlower(int value)
    {
        appendFormat("%s.", AppUtils.getString("AnnouncementWordTargetPowerGoSlower"));
        if (AppUtils.isValidPower(value))
        {
            appendFormat(" %s, ", AppUtils.getTitle("AnnouncementWordTitlePower"));
            speakPower(value);
        }
    }

    @Override
    void speakPowerIntensity(MetricType metric)
    {
        Double tempSeconds = getTimeOrDefault();

        double secs = -1.0;
        if (tempSeconds != null)
            secs = tempSeconds;

        double meters = getDistanceOrDefault();

        // Intensity is spoken with up to three decimal places. For example, 1.047 reads "1 . 0 4
        // 7".
        double value = -1.0;

        switch (metric)
        {
            case PowerIntensity:
            {
                if (getUseSecondarySource())
                    value = 1.047;
                else
                {
                    Double tempValue = AppState.getPowerIntensity();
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
                    Double tempValue = RunStore.readSegmentPowerIntensity(AppState.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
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
                    Double tempValue = RunStore.readSummaryPowerScore(AppState.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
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
                title = AppUtils.getString("AnnouncementWordTitlePowerIntensity");
                break;

            case CurrentSplitPowerIntensity:
                title = AppUtils.getString("AnnouncementWordTitleCurrentSplitPowerIntensity");
                break;

            case PreviousSplitPowerIntensity:
                title = AppUtils.getString("AnnouncementWordTitlePreviousSplitPowerIntensity");
                break;

            case TrailingSplitPowerIntensity:
                title = AppUtils.getString("AnnouncementWordTitleTrailingSplitPowerIntensity");
                break;

            case CurrentIntervalPowerIntensity:
                title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalPowerIntensity");
                break;

            case PreviousIntervalPowerIntensity:
                title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalPowerIntensity");
                break;
        }

        if (AppUtils.isValidPowerIntensity(value))
        {
            appendFormat("%s, ", title);

            speakDecimalNumber(value, 3, Gender.Masculine);
        }
    }

    @Override
    void speakPowerOK(int value)
    {
        appendFormat("%s.", AppUtils.getString("AnnouncementWordTargetPowerOK"));
        if (AppUtils.isValidPower(value))
        {
            appendFormat(" %s, ", AppUtils.getTitle("AnnouncementWordTitlePower"));
            speakPower(value);
        }
    }

    @Override
    void speakPowerOutput(MetricType metric)
    {
        Double tempSeconds = getTimeOrDefault();

        double secs = -1.0;
        if (tempSeconds != null)
            secs = tempSeconds;

        double meters = getDistanceOrDefault();

        double value = -1.0;

        switch (metric)
        {
            case PowerOutput:
            {
                if (getUseSecondarySource())
                    value = 245000.0;
                else
                    value = AppState.getPowerOutput();
            }
            break;

            case CurrentSplitPowerOutput:
            case PreviousSplitPowerOutput:
            case TrailingSplitPowerOutput:
            {
                if (getUseSecondarySource())
                    value = 245000.0;
                else
                    value = RunStore.readSegmentEnergyOutput(AppState.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
            }
            break;

            case CurrentIntervalPowerOutput:
            case PreviousIntervalPowerOutput:
            {
                if (getUseSecondarySource())
                    value = 245000.0;
                else
                    value = RunStore.readSummaryPeakPower1Min(AppState.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
            }
            break;
        }

        String title = null;

        switch (metric)
        {
            case PowerOutput:
                title = AppUtils.getString("AnnouncementWordTitlePowerOutput");
                break;

            case CurrentSplitPowerOutput:
                title = AppUtils.getString("AnnouncementWordTitleCurrentSplitPowerOutput");
                break;

            case PreviousSplitPowerOutput:
                title = AppUtils.getString("AnnouncementWordTitlePreviousSplitPowerOutput");
                break;

            case TrailingSplitPowerOutput:
                title = AppUtils.getString("AnnouncementWordTitleTrailingSplitPowerOutput");
                break;

            case CurrentIntervalPowerOutput:
                title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalPowerOutput");
                break;

            case PreviousIntervalPowerOutput:
                title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalPowerOutput");
                break;
        }

        // The raw value is divided by 1000 and rounded to a whole number. For example, 245000 is
        // spoken as 245, followed by the kilojoule word when unit words are enabled.
        if (AppUtils.isValidPowerOutput(value))
        {
            appendFormat("%s, ", title);

            long whole = Math.round(value / 1000.0);

            speakInteger(whole, Gender.Masculine);

            if (!getAnnounceEnabled())
                appendFormat(" %s", AppUtils.getString("AnnouncementWordKilojoules"));
        }
    }

    @Override
    void speakPowerScore(MetricType metric)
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
                    Integer tempValue = AppState.getPowerScore();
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
                    Integer tempValue = RunStore.readSegmentPowerScore2(AppState.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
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
                    Integer tempValue = RunStore.readSummaryPowerScore2(AppState.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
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
                title = AppUtils.getString("AnnouncementWordTitlePowerScore");
                break;

            case CurrentSplitPowerScore:
                title = AppUtils.getString("AnnouncementWordTitleCurrentSplitPowerScore");
                break;

            case PreviousSplitPowerScore:
                title = AppUtils.getString("AnnouncementWordTitlePreviousSplitPowerScore");
                break;

            case TrailingSplitPowerScore:
                title = AppUtils.getString("AnnouncementWordTitleTrailingSplitPowerScore");
                break;

            case CurrentIntervalPowerScore:
                title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalPowerScore");
                break;

            case PreviousIntervalPowerScore:
                title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalPowerScore");
                break;
        }

        if (AppUtils.isValidPowerScore(value))
        {
            appendFormat("%s, ", title);
            speakInteger(value, Gender.Masculine);
        }
    }

    @Override
    void speakPowerVariability(MetricType metric)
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
                    Double tempValue = AppState.getPowerVariability();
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
                    Double tempValue = RunStore.readSegmentPowerVariability2(AppState.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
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
                    Double tempValue = RunStore.readSummaryPowerVariability(AppState.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;
        }

        String title = null;

        switch (metric) {
            case PowerVariability:
                title = AppUtils.getString("AnnouncementWordTitlePowerVariability");
                break;

            case CurrentSplitPowerVariability:
                title = AppUtils.getString("AnnouncementWordTitleCurrentSplitPowerVariability");
                break;

            case PreviousSplitPowerVariability:
                title = AppUtils.getString("AnnouncementWordTitlePreviousSplitPowerVariability");
                break;

            case TrailingSplitPowerVariability:
                title = AppUtils.getString("AnnouncementWordTitleTrailingSplitPowerVariability");
                break;

            case CurrentIntervalPowerVariability:
                title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalPowerVariability");
                break;

            case PreviousIntervalPowerVariability:
                title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalPowerVariability");
                break;
        }

        if (AppUtils.isValidPowerVariability(value))
        {
            appendFormat("%s, ", title);

            speakDecimalNumber(value, 3, Gender.Masculine);
        }
    }

    @Override
    void speakSpeed(MetricType metric)
    {
        Double tempSeconds = getTimeOrDefault();

        double secs = -1.0;
        if (tempSeconds != null)
            secs = tempSeconds;

        double meters = getDistanceOrDefault();

        // Speed follows the same pattern as pace: the title is always spoken, and "unavailable"
        // replaces an invalid value.
        double value = -1.0;

        switch (metric)
        {
            case Speed:
            case SpeedDisplay:
            {
                if (getUseSecondarySource())
                    value = 12.3 * (1.0 / AppUtils.convertSpeed(AppState.getActiveActivity().getDistanceUnit(), 1.0));
                else
                {
                    Double tempValue = AppState.getSpeedFallback();
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case AverageSpeed:
            case AverageSpeedDisplay:
            {
                if (getUseSecondarySource())
                    value = 1.0 / AppUtils.convertSpeed(AppState.getActiveActivity().getDistanceUnit(), 1.0) * 11.7;
                else
                {
                    Double tempValue = AppState.getAvgSpeed();
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case FastestSpeed:
            case FastestSpeedDisplay:
            {
                if (getUseSecondarySource())
                    value = 1.0 / AppUtils.convertSpeed(AppState.getActiveActivity().getDistanceUnit(), 1.0) * 14.3;
                else
                {
                    Double tempValue = AppState.getFastestSpeed();
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case CurrentSplitAverageSpeed:
            case CurrentSplitAverageSpeedDisplay:
            case PreviousSplitAverageSpeed:
            case PreviousSplitAverageSpeedDisplay:
            case TrailingSplitAverageSpeed:
            case TrailingSplitAverageSpeedDisplay:
            {
                if (getUseSecondarySource())
                    value = 1.0 / AppUtils.convertSpeed(AppState.getActiveActivity().getDistanceUnit(), 1.0) * 11.7;
                else
                {
                    Double tempValue = RunStore.readSegmentAvgSpeed(AppState.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case CurrentSplitFastestSpeed:
            case CurrentSplitFastestSpeedDisplay:
            case PreviousSplitFastestSpeed:
            case PreviousSplitFastestSpeedDisplay:
            case TrailingSplitFastestSpeed:
            case TrailingSplitFastestSpeedDisplay:
            {
                if (getUseSecondarySource())
                    value = 1.0 / AppUtils.convertSpeed(AppState.getActiveActivity().getDistanceUnit(), 1.0) * 14.3;
                else
                {
                    Double tempValue = RunStore.readSegmentBikeId(AppState.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case CurrentIntervalAverageSpeed:
            case CurrentIntervalAverageSpeedDisplay:
            case PreviousIntervalAverageSpeed:
            case PreviousIntervalAverageSpeedDisplay:
            {
                if (getUseSecondarySource())
                    value = 1.0 / AppUtils.convertSpeed(AppState.getActiveActivity().getDistanceUnit(), 1.0) * 11.7;
                else
                {
                    Double tempValue = RunStore.readSummaryMaxPower2(AppState.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;

            case CurrentIntervalFastestSpeed:
            case CurrentIntervalFastestSpeedDisplay:
            case PreviousIntervalFastestSpeed:
            case PreviousIntervalFastestSpeedDisplay:
            {
                if (getUseSecondarySource())
                    value = 1.0 / AppUtils.convertSpeed(AppState.getActiveActivity().getDistanceUnit(), 1.0) * 14.3;
                else
                {
                    Double tempValue = RunStore.readSummaryAvgPace(AppState.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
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
            case SpeedDisplay:
                title = AppUtils.getString("AnnouncementWordTitleSpeed");
                break;

            case AverageSpeed:
            case AverageSpeedDisplay:
                title = AppUtils.getString("AnnouncementWordTitleAverageSpeed");
                break;

            case FastestSpeed:
            case FastestSpeedDisplay:
                title = AppUtils.getString("AnnouncementWordTitleFastestSpeed");
                break;

            case CurrentSplitAverageSpeed:
            case CurrentSplitAverageSpeedDisplay:
                title = AppUtils.getString("AnnouncementWordTitleCurrentSplitAverageSpeed");
                break;

            case PreviousSplitAverageSpeed:
            case PreviousSplitAverageSpeedDisplay:
                title = AppUtils.getString("AnnouncementWordTitlePreviousSplitAverageSpeed");
                break;

            case TrailingSplitAverageSpeed:
            case TrailingSplitAverageSpeedDisplay:
                title = AppUtils.getString("AnnouncementWordTitleTrailingSplitAverageSpeed");
                break;

            case CurrentSplitFastestSpeed:
            case CurrentSplitFastestSpeedDisplay:
                title = AppUtils.getString("AnnouncementWordTitleCurrentSplitFastestSpeed");
                break;

            case PreviousSplitFastestSpeed:
            case PreviousSplitFastestSpeedDisplay:
                title = AppUtils.getString("AnnouncementWordTitlePreviousSplitFastestSpeed");
                break;

            case TrailingSplitFastestSpeed:
            case TrailingSplitFastestSpeedDisplay:
                title = AppUtils.getString("AnnouncementWordTitleTrailingSplitFastestSpeed");
                break;

            case CurrentIntervalAverageSpeed:
            case CurrentIntervalAverageSpeedDisplay:
                title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalAverageSpeed");
                break;

            case PreviousIntervalAverageSpeed:
            case PreviousIntervalAverageSpeedDisplay:
                title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalAverageSpeed");
                break;

            case CurrentIntervalFastestSpeed:
            case CurrentIntervalFastestSpeedDisplay:
                title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalFastestSpeed");
                break;

            case PreviousIntervalFastestSpeed:
            case PreviousIntervalFastestSpeedDisplay:
                title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalFastestSpeed");
                break;
        }

        appendFormat("%s, ", title);

        if (AppUtils.isValidSpeed(value))
        {
            value = AppUtils.convertSpeed(AppState.getActiveActivity().getDistanceUnit(), value);

            speakMajorSpeed(value, AppState.getActiveActivity().getDistanceUnit());
        }
        else
        {
            appendText(AppUtils.getString("AnnouncementWordUnavailable"));
        }
    }

    @Override
    void speakSpeedGoFaster(double value)
    {
        appendFormat("%s.", AppUtils.getString("AnnouncementWordTargetSpeedGoFaster"));
        if (AppUtils.isValidSpeed(value))
        {
            value = AppUtils.convertSpeed(AppState.getActiveActivity().getDistanceUnit(), value);

            appendFormat(" %s, ", AppUtils.getTitle("AnnouncementWordTitleSpeed"));
            speakMajorSpeed(value, AppState.getActiveActivity().getDistanceUnit());
        }
    }

    @Override
    void speakSpeedGoSlower(double value)
    {
        appendFormat("%s.", AppUtils.getString("AnnouncementWordTargetSpeedGoSlower"));
        if (AppUtils.isValidSpeed(value))
        {
            value = AppUtils.convertSpeed(AppState.getActiveActivity().getDistanceUnit(), value);

            appendFormat(" %s, ", AppUtils.getTitle("AnnouncementWordTitleSpeed"));
            speakMajorSpeed(value, AppState.getActiveActivity().getDistanceUnit());
        }
    }

    @Override
    void speakSpeedOK(double value)
    {
        appendFormat("%s.", AppUtils.getString("AnnouncementWordTargetSpeedOK"));

        if (AppUtils.isValidSpeed(value))
        {
            value = AppUtils.convertSpeed(AppState.getActiveActivity().getDistanceUnit(), value);

            appendFormat(" %s, ", AppUtils.getTitle("AnnouncementWordTitleSpeed"));
            speakMajorSpeed(value, AppState.getActiveActivity().getDistanceUnit());
        }
    }

    @Override
    void speakStepCadence(MetricType metric)
    {
        Double tempSeconds = getTimeOrDefault();

        double secs = -1.0;
        if (tempSeconds != null)
            secs = tempSeconds;

        double meters = getDistanceOrDefault();

        int value  = -1;

        switch (metric)
        {
            case StepCadence:
            {
                if (getUseSecondarySource())
                    value = 150;
                else
                {
                    Integer tempValue = AppState.getCadence();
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
                    Integer tempValue = AppState.getAvgPaceSeconds();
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
                    Integer tempValue = AppState.getMaxStepsPerMinute();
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
                    Integer tempValue = RunStore.readSegmentPowerOutput(AppState.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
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
                    Integer tempValue = RunStore.readSummaryActivityId(AppState.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded(), true);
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
                    Integer tempValue = RunStore.readSegmentAdjustedPower2(AppState.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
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
                    Integer tempValue = RunStore.readSummaryMaxPower(AppState.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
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
                title = AppUtils.getString("AnnouncementWordTitleStepCadence");
                break;

            case AverageStepCadence:
                title = AppUtils.getString("AnnouncementWordTitleAverageStepCadence");
                break;

            case MaximumStepCadence:
                title = AppUtils.getString("AnnouncementWordTitleMaximumStepCadence");
                break;

            case CurrentSplitAverageStepCadence:
                title = AppUtils.getString("AnnouncementWordTitleCurrentSplitAverageStepCadence");
                break;

            case PreviousSplitAverageStepCadence:
                title = AppUtils.getString("AnnouncementWordTitlePreviousSplitAverageStepCadence");
                break;

            case TrailingSplitAverageStepCadence:
                title = AppUtils.getString("AnnouncementWordTitleTrailingSplitAverageStepCadence");
                break;

            case CurrentIntervalAverageStepCadence:
                title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalAverageStepCadence");
                break;

            case PreviousIntervalAverageStepCadence:
                title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalAverageStepCadence");
                break;

            case CurrentSplitMaximumStepCadence:
                title = AppUtils.getString("AnnouncementWordTitleCurrentSplitMaximumStepCadence");
                break;

            case PreviousSplitMaximumStepCadence:
                title = AppUtils.getString("AnnouncementWordTitlePreviousSplitMaximumStepCadence");
                break;

            case TrailingSplitMaximumStepCadence:
                title = AppUtils.getString("AnnouncementWordTitleTrailingSplitMaximumStepCadence");
                break;

            case CurrentIntervalMaximumStepCadence:
                title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalMaximumStepCadence");
                break;

            case PreviousIntervalMaximumStepCadence:
                title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalMaximumStepCadence");
                break;
        }

        if (AppUtils.isValidStepCadence(value))
        {
            appendFormat("%s, ", title);
            speakStepCadenceValue(value);
        }
    }

    @Override
    void speakStepCadenceGoFaster(int value)
    {
        appendFormat("%s.", AppUtils.getString("AnnouncementWordTargetStepCadenceGoFaster"));
        if (AppUtils.isValidStepCadence(value))
        {
            appendFormat(" %s, ", AppUtils.getTitle("AnnouncementWordTitleStepCadence"));
            speakStepCadenceValue(value);
        }
    }

    @Override
    void speakStepCadenceGoSlower(int value)
    {
        appendFormat("%s.", AppUtils.getString("AnnouncementWordTargetStepCadenceGoSlower"));
        if (AppUtils.isValidStepCadence(value))
        {
            appendFormat(" %s, ", AppUtils.getTitle("AnnouncementWordTitleStepCadence"));
            speakStepCadenceValue(value);
        }
    }

    @Override
    void speakArrivalTime()
    {
        appendFormat("%s, ", AppUtils.getString("AnnouncementWordTitleArrivalTime"));

        if (getUseSecondarySource())
        {
            speakTimeOfDay(TimePoint.nowPlusSeconds(2100.0));
        }
        else
        {
            TimePoint tempTime = AppState.getEndTime();
            if (tempTime != null)
                speakTimeOfDay(tempTime);
            else
                appendText(AppUtils.getString("AnnouncementWordUnavailable"));
        }
    }

    @Override
    void speakStepCadenceOK(int value)
    {
        appendFormat("%s.", AppUtils.getString("AnnouncementWordTargetStepCadenceOK"));
        if (AppUtils.isValidStepCadence(value))
        {
            appendFormat(" %s, ", AppUtils.getTitle("AnnouncementWordTitleStepCadence"));
            speakStepCadenceValue(value);
        }
    }

    @Override
    void speakSteps(MetricType metric)
    {
        Double tempSeconds = getTimeOrDefault();

        double secs = -1.0;
        if (tempSeconds != null)
            secs = tempSeconds;

        double meters = getDistanceOrDefault();

        int value = -1;

        switch (metric)
        {
            case Steps:
            {
                if (getUseSecondarySource())
                    value = 100;
                else
                {
                    Integer tempValue = AppState.getStepCount();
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
                    Integer tempValue = RunStore.readSegmentShoesId2(AppState.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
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
                    Integer tempValue = RunStore.readSummaryGrossSteps(AppState.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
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
                title = AppUtils.getString("AnnouncementWordTitleSteps");
                break;

            case CurrentSplitSteps:
                title = AppUtils.getString("AnnouncementWordTitleCurrentSplitSteps");
                break;

            case PreviousSplitSteps:
                title = AppUtils.getString("AnnouncementWordTitlePreviousSplitSteps");
                break;

            case TrailingSplitSteps:
                title = AppUtils.getString("AnnouncementWordTitleTrailingSplitSteps");
                break;

            case CurrentIntervalSteps:
                title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalSteps");
                break;

            case PreviousIntervalSteps:
                title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalSteps");
                break;
        }

        if (AppUtils.isValidSteps(value))
        {
            appendFormat("%s, ", title);

            speakSteps(value);
        }
    }

    @Override
    void speakTemperature()
    {
        Double temperature = AppState.getTemperature();

        if ((temperature != null) && (AppUtils.isValidTemperature(temperature)))
        {
            appendFormat("%s, ", AppUtils.getString("Temperature"));

            if (AppUtils.useCelsius)
            {
                speakDecimalNumber(temperature, 1, Gender.Masculine);
            }
            else
            {
                long fahrenheit = Math.round(AppUtils.toFahrenheit(temperature));
                speakInteger(fahrenheit, Gender.Masculine);
            }

            appendFormat(" %s", "°");
        }
        else
        {
            appendFormat("%s, %s", AppUtils.getString("Temperature"), AppUtils.getString("AnnouncementWordUnavailable"));
        }
    }

    @Override
    void speakBatteryLevel()
    {
        // The battery level is expected as a fraction from 0 to 1, and a negative value means it
        // is unknown. For example, 0.456 is spoken as 46 %.
        double temp = AppState.getBatteryLevel();

        if (temp >= 0)
        {
            double percentage = temp * 100.0;

            appendFormat("%s, ", AppUtils.getString("StatsItemBatteryLevel"));

            long wholePercentage = Math.round(percentage);

            speakInteger(wholePercentage, Gender.Masculine);

            appendText(" %");
        }
        else
        {
            appendFormat("%s, %s", AppUtils.getString("StatsItemBatteryLevel"), AppUtils.getString("AnnouncementWordUnavailable"));
        }
    }

    @Override
    void speakTime(MetricType metric)
    {
        Double tempSeconds = getTimeOrDefault();

        double secs = -1.0;
        if (tempSeconds != null)
            secs = tempSeconds;

        double meters = getDistanceOrDefault();

        // -1 is used for a missing time. The validity check suppresses the title as well as the
        // value in that case.
        double seconds = -1.0;

        switch (metric)
        {
            case RunTime:
            {
                if (getUseSecondarySource())
                    seconds = 1039.8;
                else
                {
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
                    Double tempValue = RunStore.readSegmentRunTime2(AppState.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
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
                    Double tempValue = RunStore.readSummaryShoesId(AppState.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
                    if (tempValue != null)
                        seconds = tempValue;
                }
            }
            break;

            case StoppedTime:
                if (getUseSecondarySource())
                    seconds = 146.4;
                else
                    seconds = AppState.getAltitude();
                break;

            case CurrentSplitStoppedTime:
            case PreviousSplitStoppedTime:
            case TrailingSplitStoppedTime:
            {
                if (getUseSecondarySource())
                    seconds = 146.4;
                else
                    seconds = RunStore.readSegmentRouteId(AppState.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
            }
            break;

            case CurrentIntervalStoppedTime:
            case PreviousIntervalStoppedTime:
            {
                if (getUseSecondarySource())
                    seconds = 146.4;
                else
                    seconds = RunStore.readSummaryAvgStepsPerMinute(AppState.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
            }
            break;

            case TotalTime:
                if (getUseSecondarySource())
                    seconds = 1039.8 + 146.4;
                else
                {
                    double tempValue = 0.0;
                    Double tempTime = getTimeOrDefault();
                    if (tempTime != null)
                        tempValue = tempTime;

                    // Total time is the elapsed time plus the second value. If no elapsed time is
                    // available, only the second value is used.
                    seconds = tempValue + AppState.getAltitude();
                }
                break;

            case RemainingTime:
            {
                if (getUseSecondarySource())
                    seconds = 1179.6;
                else
                {
                    Double tempTime = getTimeOrDefault();
                    if (tempTime != null)
                    {
                        Double tempValue = AppState.getRemainingTime(tempTime);
                        if (tempValue != null)
                            seconds = tempValue;
                    }
                }
            }
            break;

            case CurrentSplitRemainingTime:
            {
                if (getUseSecondarySource())
                    seconds = 1179.6;
                else
                {
                    Double tempValue = AppState.getSplitPace();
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
                    Double tempValue = AppState.getLapPace();
                    if (tempValue != null)
                        seconds = tempValue;
                }
            }
            break;
        }

        if (AppUtils.isValidTime(seconds))
        {
            String title = null;

            switch (metric)
            {
                case RunTime:
                    title = AppUtils.getString("AnnouncementWordTitleRunTime");
                    break;

                case CurrentSplitRunTime:
                    title = AppUtils.getString("AnnouncementWordTitleCurrentSplitRunTime");
                    break;

                case PreviousSplitRunTime:
                    title = AppUtils.getString("AnnouncementWordTitlePreviousSplitRunTime");
                    break;

                case TrailingSplitRunTime:
                    title = AppUtils.getString("AnnouncementWordTitleTrailingSplitRunTime");
                    break;

                case CurrentIntervalRunTime:
                    title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalRunTime");
                    break;

                case PreviousIntervalRunTime:
                    title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalRunTime");
                    break;

                case StoppedTime:
                    title = AppUtils.getString("AnnouncementWordTitleStoppedTime");
                    break;

                case CurrentSplitStoppedTime:
                    title = AppUtils.getString("AnnouncementWordTitleCurrentSplitStoppedTime");
                    break;

                case PreviousSplitStoppedTime:
                    title = AppUtils.getString("AnnouncementWordTitlePreviousSplitStoppedTime");
                    break;

                case TrailingSplitStoppedTime:
                    title = AppUtils.getString("AnnouncementWordTitleTrailingSplitStoppedTime");
                    break;

                case CurrentIntervalStoppedTime:
                    title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalStoppedTime");
                    break;

                case PreviousIntervalStoppedTime:
                    title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalStoppedTime");
                    break;

                case TotalTime:
                    title = AppUtils.getString("AnnouncementWordTitleTotalTime");
                    break;

                case RemainingTime:
                    title = AppUtils.getString("AnnouncementWordTitleRemainingTime");
                    break;

                case CurrentSplitRemainingTime:
                    title = AppUtils.getString("AnnouncementWordTitleCurrentSplitRemainingTime");
                    break;

                case CurrentIntervalRemainingTime:
                    title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalRemainingTime");
                    break;
            }

            appendFormat("%s, ", title);

            speakTime(seconds, false);
        }
    }

    @Override
    void speakCalories(MetricType metric)
    {
        Double tempSeconds = getTimeOrDefault();

        double secs = -1.0;
        if (tempSeconds != null)
            secs = tempSeconds;

        double meters = getDistanceOrDefault();

        // 436 is the secondary-source value. Metrics outside the calorie cases fall to the default
        // branch and speak 0.
        double energy = 436.0;

        switch (metric)
        {
            case Calories:
                if (!getUseSecondarySource())
                    energy = AppState.getEnergy();
                break;

            case CurrentSplitCalories:
            case PreviousSplitCalories:
            case TrailingSplitCalories:
                if (!getUseSecondarySource())
                    energy = RunStore.readSegmentEnergyBurn(AppState.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
                break;

            case CurrentIntervalCalories:
            case PreviousIntervalCalories:
                if (!getUseSecondarySource())
                    energy = RunStore.readSummaryEnergyBurn(AppState.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
                break;

            default:
                energy = 0.0;
                break;
        }

        // Kilocalories to kilojoules
        if (!AppUtils.useCalories)
            energy *= 4.1868;

        String title = null;

        switch (metric)
        {
            case Calories:
                title = AppUtils.getString(AppUtils.useCalories ? "AnnouncementWordTitleCalories" : "AnnouncementWordTitleEnergyBurn");
                break;

            case CurrentSplitCalories:
                title = AppUtils.getString(AppUtils.useCalories ? "AnnouncementWordTitleCurrentSplitCalories" : "AnnouncementWordTitleCurrentSplitEnergyBurn");
                break;

            case PreviousSplitCalories:
                title = AppUtils.getString(AppUtils.useCalories ? "AnnouncementWordTitlePreviousSplitCalories" : "AnnouncementWordTitlePreviousSplitEnergyBurn");
                break;

            case TrailingSplitCalories:
                title = AppUtils.getString(AppUtils.useCalories ? "AnnouncementWordTitleTrailingSplitCalories" : "AnnouncementWordTitleTrailingSplitEnergyBurn");
                break;

            case CurrentIntervalCalories:
                title = AppUtils.getString(AppUtils.useCalories ? "AnnouncementWordTitleCurrentIntervalCalories" : "AnnouncementWordTitleCurrentIntervalEnergyBurn");
                break;

            case PreviousIntervalCalories:
                title = AppUtils.getString(AppUtils.useCalories ? "AnnouncementWordTitlePreviousIntervalCalories" : "AnnouncementWordTitlePreviousIntervalEnergyBurn");
                break;
        }

        appendFormat("%s, ", title);
        // There is no validity check here, so the title and a number are always spoken.
        speakDecimalNumber(energy, 0, Gender.Masculine);

        if (!AppUtils.useCalories)
        {
            if (!getAnnounceEnabled())
                appendFormat(" %s", AppUtils.getString("AnnouncementWordKilojoules"));
        }
    }

    void speakCycleCadence(int value)
    {
        if (AppUtils.isValidCycleCadence(value))
        {
            speakInteger(value, Gender.Masculine);

            if (!getAnnounceEnabled())
                appendFormat(" %s", AppUtils.getString(value == 1 ? "AnnouncementWordMeasureCycleCadenceSng" : "AnnouncementWordMeasureCycleCadencePlu"));
        }
    }

    @Override
    void speakClimbSpeed()
    {
        if (getUseSecondarySource())
        {
            appendFormat("%s, ", AppUtils.getString("AnnouncementWordTitleClimbSpeed"));
            speakMinorSpeed(12.0, AppState.getActiveActivity().getDistanceUnit());
        }
        else
        {
            Double measurement = AppState.getPowerZone();
            if (measurement != null)
            {
                measurement = AppUtils.convertSpeed(AppState.getActiveActivity().getDistanceUnit(), measurement);

                appendFormat("%s, ", AppUtils.getString("AnnouncementWordTitleClimbSpeed"));
                speakMinorSpeed(measurement, AppState.getActiveActivity().getDistanceUnit());
            }
        }
    }

    @Override
    void speakClockTime()
    {
        appendFormat("%s, ", AppUtils.getString("AnnouncementWordTitleClockTime"));
        speakTimeOfDay(TimePoint.now());
    }

    @Override
    void speakCycleCadence(MetricType metric)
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
                    CadenceReading tempIndex = AppState.getCurrentLap(true);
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
                    Integer tempValue = AppState.getAvgCadence();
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
                    Integer tempValue = AppState.getMaxCadence();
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
                    Integer tempValue = RunStore.readSegmentAvgHeartRate(AppState.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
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
                    Integer tempValue = RunStore.readSummaryAvgHeartRate(AppState.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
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
                    Integer tempValue = RunStore.readSegmentGrossSteps(AppState.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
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
                    Integer tempValue = RunStore.readSummaryMaxHeartRate(AppState.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
                    if (tempValue != null)
                        value = tempValue;
                }
            }
            break;
        }

        String title = null;

        switch (metric) {
            case CycleCadence:
                title = AppUtils.getString("AnnouncementWordTitleCycleCadence");
                break;

            case AverageCycleCadence:
                title = AppUtils.getString("AnnouncementWordTitleAverageCycleCadence");
                break;

            case MaximumCycleCadence:
                title = AppUtils.getString("AnnouncementWordTitleMaximumCycleCadence");
                break;

            case CurrentSplitAverageCycleCadence:
                title = AppUtils.getString("AnnouncementWordTitleCurrentSplitAverageCycleCadence");
                break;

            case PreviousSplitAverageCycleCadence:
                title = AppUtils.getString("AnnouncementWordTitlePreviousSplitAverageCycleCadence");
                break;

            case TrailingSplitAverageCycleCadence:
                title = AppUtils.getString("AnnouncementWordTitleTrailingSplitAverageCycleCadence");
                break;

            case CurrentIntervalAverageCycleCadence:
                title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalAverageCycleCadence");
                break;

            case PreviousIntervalAverageCycleCadence:
                title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalAverageCycleCadence");
                break;

            case CurrentSplitMaximumCycleCadence:
                title = AppUtils.getString("AnnouncementWordTitleCurrentSplitMaximumCycleCadence");
                break;

            case PreviousSplitMaximumCycleCadence:
                title = AppUtils.getString("AnnouncementWordTitlePreviousSplitMaximumCycleCadence");
                break;

            case TrailingSplitMaximumCycleCadence:
                title = AppUtils.getString("AnnouncementWordTitleTrailingSplitMaximumCycleCadence");
                break;

            case CurrentIntervalMaximumCycleCadence:
                title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalMaximumCycleCadence");
                break;

            case PreviousIntervalMaximumCycleCadence:
                title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalMaximumCycleCadence");
                break;
        }

        if (AppUtils.isValidCycleCadence(value))
        {
            appendFormat("%s, ", title);
            speakCycleCadence(value);
        }
    }

    @Override
    void speakCycleCadenceGoFaster(int value)
    {
        appendFormat("%s.", AppUtils.getString("AnnouncementWordTargetCycleCadenceGoFaster"));
        if (AppUtils.isValidCycleCadence(value))
        {
            appendFormat(" %s, ", AppUtils.getTitle("AnnouncementWordTitleCycleCadence"));
            speakCycleCadence(value);
        }
    }

    /**
     * Speaks a number with at most maxPlaces decimal places. For example, with 2 places, 3.456
     * rounds to 346, giving whole part 3 and fraction 46, which reads "3 . 4 6".
     */
    void speakDecimalNumber(double value, int maxPlaces, Gender gender)
    {
        // Values above roughly 10^12 are spoken as 0. This keeps value * factor and the long cast
        // within range.
        if (value > 9.99999999999E11)
            value = 0.0;

        long factor = 1L;

        for (int i = 0; i < maxPlaces; i++)
            factor *= 10L;

        // Rounding is done on the scaled value, so 2.999 at 2 places becomes 300, which gives
        // whole part 3 and fraction 0.
        value = Math.round(value * factor);

        long wholeNumber = (long)(value / factor);
        value %= factor;

        int fraction = (int)value;

        // A zero fraction speaks the whole number alone. The gender argument then applies to the
        // whole number.
        if (fraction > 0)
        {
            // When a fraction is present, the whole part is always spoken in the masculine form,
            // and the gender argument applies only to the digits after the separator.
            speakInteger(wholeNumber, Gender.Masculine);

            // English always uses a dot as the separator, and other languages use the app's
            // configured decimal separator.
            String locale = LocaleHelper.getSupportedLanguage();
            if (locale.equalsIgnoreCase("en"))
                appendText(".");
            else
                appendText(AppUtils.decimalSeparator);

            // The fraction is padded with leading zeros to maxPlaces digits. For example, 5 at 2
            // places becomes "05", so that 3.05 is not read as 3.5.
            String format = AppUtils.formatString("%%0%dd", maxPlaces);
            format = AppUtils.formatString(format, fraction);

            speakDigits(format, gender);
        }
        else
        {
            speakInteger(wholeNumber, gender);
        }
    }

    @Override
    void speakCycleCadenceGoSlower(int value)
    {
        appendFormat("%s.", AppUtils.getString("AnnouncementWordTargetCycleCadenceGoSlower"));
        if (AppUtils.isValidCycleCadence(value))
        {
            appendFormat(" %s, ", AppUtils.getTitle("AnnouncementWordTitleCycleCadence"));
            speakCycleCadence(value);
        }
    }

    /**
     * Speaks each character of the string as a single digit. The loop stops at the first character
     * that isZeroString reports. Characters that are not digits are skipped silently.
     */
    void speakDigits(String value, Gender gender)
    {
        int i = 0;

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

            i++;
        }
    }

    @Override
    void speakCycleCadenceOK(int value)
    {
        appendFormat("%s.", AppUtils.getString("AnnouncementWordTargetCycleCadenceOK"));
        if (AppUtils.isValidCycleCadence(value))
        {
            appendFormat(" %s, ", AppUtils.getTitle("AnnouncementWordTitleCycleCadence"));
            speakCycleCadence(value);
        }
    }

    void speakHeartRate(int value)
    {
        if (AppUtils.isValidHeartRate(value))
        {
            speakInteger(value, Gender.Masculine);

            if (!getAnnounceEnabled())
                appendFormat(" %s", AppUtils.getString((value == 1) ? "AnnouncementWordMeasureHeartRateSng" : "AnnouncementWordMeasureHeartRatePlu"));
        }
    }

    /**
     * The gender argument is not used here; the value is written as plain digits.
     */
    void speakInteger(long value, Gender gender)
    {
        appendFormat("%d", value);
    }

    @Override
    void speakDirection()
    {
        appendFormat("%s, ", AppUtils.getString("AnnouncementWordTitleDirection"));

        AppState.CompassDirection direction;

        if (getUseSecondarySource())
            direction = AppUtils.defaultDirection;
        else
            direction = AppState.getWindDirection();

        // A direction outside the eight listed values adds only the title.
        switch (direction)
        {
            case North:
                appendText(AppUtils.getString("DirectionNorth"));
                break;

            case Northeast:
                appendText(AppUtils.getString("DirectionNortheast"));
                break;

            case East:
                appendText(AppUtils.getString("DirectionEast"));
                break;

            case Southeast:
                appendText(AppUtils.getString("DirectionSoutheast"));
                break;

            case South:
                appendText(AppUtils.getString("DirectionSouth"));
                break;

            case Southwest:
                appendText(AppUtils.getString("DirectionSouthwest"));
                break;

            case West:
                appendText(AppUtils.getString("DirectionWest"));
                break;

            case Northwest:
                appendText(AppUtils.getString("DirectionNorthwest"));
                break;
        }
    }

    @Override
    void speakDistance(MetricType metric)
    {
        Double tempSeconds = getTimeOrDefault();

        double secs = -1.0;
        if (tempSeconds != null)
            secs = tempSeconds;

        double meters = getDistanceOrDefault();

        double distance = -1.0;

        switch (metric)
        {
            case Distance:
                if (getUseSecondarySource())
                    distance = 1.0 / AppUtils.convertDistance(AppState.getActiveActivity().getDistanceUnit(), 1.0) * 3.4;
                else
                    distance = getDistanceOrDefault();
                break;

            case CurrentSplitDistance:
            case PreviousSplitDistance:
            case TrailingSplitDistance:
            {
                if (getUseSecondarySource())
                    distance = 1.0 / AppUtils.convertDistance(AppState.getActiveActivity().getDistanceUnit(), 1.0) * 3.4;
                else
                    distance = RunStore.readSegmentPeakPower5Min(AppState.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
            }
            break;

            case CurrentIntervalDistance:
            case PreviousIntervalDistance:
            {
                if (getUseSecondarySource())
                    distance = 1.0 / AppUtils.convertDistance(AppState.getActiveActivity().getDistanceUnit(), 1.0) * 3.4;
                else
                    distance = RunStore.readSummaryMaxSpeed(AppState.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
            }
            break;

            case RemainingDistance:
            {
                if (getUseSecondarySource())
                    distance = 1.0 / AppUtils.convertDistance(AppState.getActiveActivity().getDistanceUnit(), 1.0) * 2.8;
                else
                {
                    Double tempDistance = AppState.getRemainingDistance();
                    if (tempDistance != null)
                        distance = tempDistance;
                }
            }
            break;

            case CurrentSplitRemainingDistance:
            {
                if (getUseSecondarySource())
                    distance = 1.0 / AppUtils.convertDistance(AppState.getActiveActivity().getDistanceUnit(), 1.0) * 2.8;
                else
                {
                    Double tempDistance = AppState.getSplitRemainder();
                    if (tempDistance != null)
                        distance = tempDistance;
                }
            }
            break;

            case CurrentIntervalRemainingDistance:
            {
                if (getUseSecondarySource())
                    distance = 1.0 / AppUtils.convertDistance(AppState.getActiveActivity().getDistanceUnit(), 1.0) * 2.8;
                else
                {
                    Double tempDistance = AppState.getLapDistanceRemaining();
                    if (tempDistance != null)
                        distance = tempDistance;
                }
            }
            break;
        }

        // Nothing at all is spoken for an invalid distance, including the title.
        if (AppUtils.isValidDistance(distance))
        {
            String title = null;

            switch (metric)
            {
                case Distance:
                    title = AppUtils.getString("AnnouncementWordTitleDistance");
                    break;

                case CurrentSplitDistance:
                    title = AppUtils.getString("AnnouncementWordTitleCurrentSplitDistance");
                    break;

                case PreviousSplitDistance:
                    title = AppUtils.getString("AnnouncementWordTitlePreviousSplitDistance");
                    break;

                case TrailingSplitDistance:
                    title = AppUtils.getString("AnnouncementWordTitleTrailingSplitDistance");
                    break;

                case CurrentIntervalDistance:
                    title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalDistance");
                    break;

                case PreviousIntervalDistance:
                    title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalDistance");
                    break;

                case RemainingDistance:
                    title = AppUtils.getString("AnnouncementWordTitleRemainingDistance");
                    break;

                case CurrentSplitRemainingDistance:
                    title = AppUtils.getString("AnnouncementWordTitleCurrentSplitRemainingDistance");
                    break;

                case CurrentIntervalRemainingDistance:
                    title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalRemainingDistance");
                    break;
            }

            appendFormat("%s, ", title);

            // Distances are taken in metres and converted to the activity unit only at the point
            // of speaking.
            speakMajorDistance(AppUtils.convertDistance(AppState.getActiveActivity().getDistanceUnit(), distance), AppState.getActiveActivity().getDistanceUnit());
        }
    }

    @Override
    void speakElevation(MetricType metric)
    {
        Double tempSeconds = getTimeOrDefault();

        double secs = -1.0;
        if (tempSeconds != null)
            secs = tempSeconds;

        double meters = getDistanceOrDefault();

        double height = 0.0;
        // ok tracks whether a height was found. A missing live value or an unhandled metric
        // suppresses the whole announcement.
        boolean ok = true;

        switch (metric)
        {
            case Ascent:
            {
                if (getUseSecondarySource())
                    height = 1.0 / AppUtils.convertElevation(AppState.getActiveActivity().getDistanceUnit(), 1.0) * 280.0;
                else
                    height = AppState.getTotalAscent();
            }
            break;

            case Descent:
            {
                if (getUseSecondarySource())
                    height = 1.0 / AppUtils.convertElevation(AppState.getActiveActivity().getDistanceUnit(), 1.0) * 140.0;
                else
                    height = AppState.getDistancePerStep();
            }
            break;

            case CurrentSplitAscent:
            case PreviousSplitAscent:
            case TrailingSplitAscent:
            {
                if (getUseSecondarySource())
                    height = 1.0 / AppUtils.convertElevation(AppState.getActiveActivity().getDistanceUnit(), 1.0) * 280.0;
                else
                    height = RunStore.readSegmentDescent(AppState.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
            }
            break;

            case CurrentSplitDescent:
            case PreviousSplitDescent:
            case TrailingSplitDescent:
            {
                if (getUseSecondarySource())
                    height = 1.0 / AppUtils.convertElevation(AppState.getActiveActivity().getDistanceUnit(), 1.0) * 140.0;
                else
                    height = RunStore.readSegmentPeakPower20Sec(AppState.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
            }
            break;

            case CurrentIntervalAscent:
            case PreviousIntervalAscent:
            {
                if (getUseSecondarySource())
                    height = 1.0 / AppUtils.convertElevation(AppState.getActiveActivity().getDistanceUnit(), 1.0) * 280.0;
                else
                    height = RunStore.readSummaryAvgPowerBalance2(AppState.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
            }
            break;

            case CurrentIntervalDescent:
            case PreviousIntervalDescent:
            {
                if (getUseSecondarySource())
                    height = 1.0 / AppUtils.convertElevation(AppState.getActiveActivity().getDistanceUnit(), 1.0) * 140.0;
                else
                    height = RunStore.readSummaryAscent(AppState.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
            }
            break;

            case Elevation:
            {
                if (getUseSecondarySource())
                    height = 1.0 / AppUtils.convertElevation(AppState.getActiveActivity().getDistanceUnit(), 1.0) * 132.0;
                else
                {
                    Double tempValue = AppState.getCurrentPace();
                    if (tempValue != null)
                        height = tempValue;
                    else
                        ok = false;
                }
            }
            break;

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
                    title = AppUtils.getString("AnnouncementWordTitleElevation");
                    break;

                case Ascent:
                    title = AppUtils.getString("AnnouncementWordTitleAscent");
                    break;

                case Descent:
                    title = AppUtils.getString("AnnouncementWordTitleDescent");
                    break;

                case CurrentSplitAscent:
                    title = AppUtils.getString("AnnouncementWordTitleCurrentSplitAscent");
                    break;

                case PreviousSplitAscent:
                    title = AppUtils.getString("AnnouncementWordTitlePreviousSplitAscent");
                    break;

                case TrailingSplitAscent:
                    title = AppUtils.getString("AnnouncementWordTitleTrailingSplitAscent");
                    break;

                case CurrentSplitDescent:
                    title = AppUtils.getString("AnnouncementWordTitleCurrentSplitDescent");
                    break;

                case PreviousSplitDescent:
                    title = AppUtils.getString("AnnouncementWordTitlePreviousSplitDescent");
                    break;

                case TrailingSplitDescent:
                    title = AppUtils.getString("AnnouncementWordTitleTrailingSplitDescent");
                    break;

                case CurrentIntervalAscent:
                    title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalAscent");
                    break;

                case PreviousIntervalAscent:
                    title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalAscent");
                    break;

                case CurrentIntervalDescent:
                    title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalDescent");
                    break;

                case PreviousIntervalDescent:
                    title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalDescent");
                    break;
            }

            appendFormat("%s, ", title);

            speakMinorDistance(AppUtils.convertElevation(AppState.getActiveActivity().getDistanceUnit(), height), AppState.getActiveActivity().getDistanceUnit());
        }
    }

    /**
     * Speaks a speed with up to two decimal places. Values above 999.99 are spoken as 0, not
     * clamped.
     */
    void speakMajorSpeed(double value, DistanceUnit distanceUnit)
    {
        if (value > 999.99)
            value = 0.0;

        if (getAnnounceEnabled())
        {
            speakDecimalNumber(value, 2, Gender.Masculine);
        }
        else
        {
            String word;
            Gender gender;

            if (distanceUnit == DistanceUnit.Miles)
            {
                if (value == 1)
                {
                    gender = (AppUtils.getString("AudioFileGenderMajorSpeedMilesSng").equalsIgnoreCase("f")) ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMajorSpeedMilesSng");
                }
                else
                {
                    gender = (AppUtils.getString("AudioFileGenderMajorSpeedMilesPlu").equalsIgnoreCase("f")) ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMajorSpeedMilesPlu");
                }
            }
            else if (distanceUnit == DistanceUnit.Kilometers)
            {
                if (value == 1)
                {
                    gender = (AppUtils.getString("AudioFileGenderMajorSpeedKilometersSng").equalsIgnoreCase("f")) ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMajorSpeedKilometersSng");
                }
                else
                {
                    gender = (AppUtils.getString("AudioFileGenderMajorSpeedKilometersPlu").equalsIgnoreCase("f")) ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMajorSpeedKilometersPlu");
                }
            }
            else
            {
                if (value == 1)
                {
                    gender = (AppUtils.getString("AudioFileGenderMajorSpeedNauticalMilesSng").equalsIgnoreCase("f")) ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMajorSpeedNauticalMilesSng");
                }
                else
                {
                    gender = (AppUtils.getString("AudioFileGenderMajorSpeedNauticalMilesPlu").equalsIgnoreCase("f")) ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMajorSpeedNauticalMilesSng");
                }
            }

            speakDecimalNumber(value, 2, gender);
            appendFormat(" %s", word);
        }
    }

    /**
     * Speaks a vertical speed as a whole number, with no upper cap.
     */
    void speakMinorSpeed(double value, DistanceUnit distanceUnit)
    {
        if (getAnnounceEnabled())
        {
            speakDecimalNumber(value, 0, Gender.Masculine);
        }
        else
        {
            String word;
            Gender gender;

            if (distanceUnit == DistanceUnit.Miles)
            {
                if (value == 1)
                {
                    gender = (AppUtils.getString("AudioFileGenderMinorSpeedMilesSng").equalsIgnoreCase("f")) ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMinorSpeedMilesSng");
                }
                else
                {
                    gender = (AppUtils.getString("AudioFileGenderMinorSpeedMilesPlu").equalsIgnoreCase("f")) ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMinorSpeedMilesPlu");
                }
            }
            else if (distanceUnit == DistanceUnit.Kilometers)
            {
                if (value == 1)
                {
                    gender = (AppUtils.getString("AudioFileGenderMinorSpeedKilometersSng").equalsIgnoreCase("f")) ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMinorSpeedKilometersSng");
                }
                else
                {
                    gender = (AppUtils.getString("AudioFileGenderMinorSpeedKilometersPlu").equalsIgnoreCase("f")) ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMinorSpeedKilometersSng");
                }
            }
            else
            {
                if (value == 1)
                {
                    gender = (AppUtils.getString("AudioFileGenderMinorSpeedNauticalMilesSng").equalsIgnoreCase("f")) ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMinorSpeedNauticalMilesSng");
                }
                else
                {
                    gender = (AppUtils.getString("AudioFileGenderMinorSpeedNauticalMilesPlu").equalsIgnoreCase("f")) ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMinorSpeedNauticalMilesSng");
                }
            }

            speakDecimalNumber(value, 0, gender);
            appendFormat(" %s", word);
        }
    }

    @Override
    void speakFromBMW(MetricType metric)
    {
        // A positive difference means ahead and a negative one means behind. The magnitude is
        // spoken separately, after the ahead/behind phrase.
        double timeDiff = 0.0;
        double distanceDiff = 0.0;

        MetricType parityMetric = MetricType.None;

        if (getUseSecondarySource())
        {
            if (metric == MetricType.FromAnyBMWTime)
            {
                parityMetric = MetricType.FromBestTime;
                timeDiff = -33.6;
            }
            else if (metric == MetricType.FromAnyBMWDistance)
            {
                parityMetric = MetricType.FromBestDistance;
                distanceDiff = -0.01;
            }
        }
        else
        {
            if (metric == MetricType.FromAnyBMWTime)
            {
                TimeGoal timeGoal = getTimeTarget();

                parityMetric = timeGoal.getMetric();
                timeDiff = timeGoal.getSecs();
            }
            else if (metric == MetricType.FromAnyBMWDistance)
            {
                DistanceGoal distanceGoal = getDistanceTarget();

                parityMetric = distanceGoal.getMetric();
                distanceDiff = AppUtils.convertDistance(AppState.getActiveActivity().getDistanceUnit(), distanceGoal.getMeters());
            }
        }

        // The gendered phrasing follows the activity's configured gender string. Only "f" selects
        // the feminine wording.
        Activity2 activity = getUseSecondarySource() ? Activity2.getSelected() : AppState.getActiveActivity();

        boolean female = activity.getTypeString("Gender%s").equalsIgnoreCase("f");

        // With no target metric (None), the method speaks nothing.
        if (parityMetric != MetricType.None)
        {
            if (metric == MetricType.FromAnyBMWTime)
            {
                if (timeDiff >= 0.0)
                {
                    if (isFromBest(parityMetric))
                        appendFormat("%s ", AppUtils.getString(female ? "AnnouncementWordRaceAheadBestF" : "AnnouncementWordRaceAheadBestM"));
                    else if (isFromMedian(parityMetric))
                        appendFormat("%s ", AppUtils.getString(female ? "AnnouncementWordRaceAheadMedianF" : "AnnouncementWordRaceAheadMedianM"));
                    else if (isFromWorst(parityMetric))
                        appendFormat("%s ", AppUtils.getString(female ? "AnnouncementWordRaceAheadWorstF" : "AnnouncementWordRaceAheadWorstM"));
                }
                else
                {
                    if (isFromBest(parityMetric))
                        appendFormat("%s ", AppUtils.getString(female ? "AnnouncementWordRaceBehindBestF" : "AnnouncementWordRaceBehindBestM"));
                    else if (isFromMedian(parityMetric))
                        appendFormat("%s ", AppUtils.getString(female ? "AnnouncementWordRaceBehindMedianF" : "AnnouncementWordRaceBehindMedianM"));
                    else if (isFromWorst(parityMetric))
                        appendFormat("%s ", AppUtils.getString(female ? "AnnouncementWordRaceBehindWorstF" : "AnnouncementWordRaceBehindWorstM"));
                }

                speakTime((timeDiff < 0.0) ? -timeDiff : timeDiff, false);
            }
            else if (metric == MetricType.FromAnyBMWDistance)
            {
                if (distanceDiff >= 0.0)
                {
                    if (isFromBest(parityMetric))
                        appendFormat("%s ", AppUtils.getString(female ? "AnnouncementWordRaceAheadBestF" : "AnnouncementWordRaceAheadBestM"));
                    else if (isFromMedian(parityMetric))
                        appendFormat("%s ", AppUtils.getString(female ? "AnnouncementWordRaceAheadMedianF" : "AnnouncementWordRaceAheadMedianM"));
                    else if (isFromWorst(parityMetric))
                        appendFormat("%s ", AppUtils.getString(female ? "AnnouncementWordRaceAheadWorstF" : "AnnouncementWordRaceAheadWorstM"));
                }
                else
                {
                    if (isFromBest(parityMetric))
                        appendFormat("%s ", AppUtils.getString(female ? "AnnouncementWordRaceBehindBestF" : "AnnouncementWordRaceBehindBestM"));
                    else if (isFromMedian(parityMetric))
                        appendFormat("%s ", AppUtils.getString(female ? "AnnouncementWordRaceBehindMedianF" : "AnnouncementWordRaceBehindMedianM"));
                    else if (isFromWorst(parityMetric))
                        appendFormat("%s ", AppUtils.getString(female ? "AnnouncementWordRaceBehindWorstF" : "AnnouncementWordRaceBehindWorstM"));
                }

                speakMajorDistance((distanceDiff < 0.0) ? -distanceDiff : distanceDiff, AppState.getActiveActivity().getDistanceUnit());
            }
        }
    }

    void speakStepCadenceValue(int value)
    {
        if (AppUtils.isValidStepCadence(value))
        {
            speakInteger(value, Gender.Masculine);

            if (!getAnnounceEnabled())
                appendFormat(" %s", AppUtils.getString((value == 1) ? "AnnouncementWordMeasureStepCadenceSng" : "AnnouncementWordMeasureStepCadencePlu"));
        }
    }

    @Override
    void speakFromBest(MetricType metric)
    {
        double secs = 0.0;
        double meters = 0.0;

        MetricType currentMetric = MetricType.None;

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
            ParityMetric type = ParityMetric.None;

            if (isFromBest(metric))
                type = ParityMetric.Best;
            else if (isFromMedian(metric))
                type = ParityMetric.Median;
            else if (isFromWorst(metric))
                type = ParityMetric.Worst;

            if (isTimeBased(metric))
            {
                Double tempTime = getTimeOrDefault();
                if (tempTime != null)
                {
                    Double tempSpeed = AppState.getOtherRunSpeed(AppState.getRunId(), type);
                    if (tempSpeed != null)
                    {
                        currentMetric = metric;
                        // secs is the other run's value minus the current elapsed time, so a
                        // positive result is announced as ahead.
                        secs = tempSpeed - tempTime;
                    }
                }
            }
            else
            {
                double tempDistance = getDistanceOrDefault();

                Double tempSpeed = AppState.getRouteSpeed(AppState.getRunId(), type);
                if (tempSpeed != null)
                {
                    currentMetric = metric;
                    // Distance difference is the current distance minus the stored route value,
                    // converted to the activity unit before it is spoken.
                    meters = tempDistance - tempSpeed;
                    meters = AppUtils.convertDistance(AppState.getActiveActivity().getDistanceUnit(), meters);
                }
            }
        }

        Activity2 activity = getUseSecondarySource() ? Activity2.getSelected() : AppState.getActiveActivity();

        boolean female = activity.getTypeString("Gender%s").equalsIgnoreCase("f");

        // currentMetric stays None when the stored comparison is missing, and then neither branch
        // speaks.
        if (isTimeBased(currentMetric))
        {
            if (secs >= 0.0)
            {
                if (isFromBest(currentMetric))
                    appendFormat("%s ", AppUtils.getString(female ? "AnnouncementWordRaceAheadBestF" : "AnnouncementWordRaceAheadBestM"));
                else if (isFromMedian(currentMetric))
                    appendFormat("%s ", AppUtils.getString(female ? "AnnouncementWordRaceAheadMedianF" : "AnnouncementWordRaceAheadMedianM"));
                else if (isFromWorst(currentMetric))
                    appendFormat("%s ", AppUtils.getString(female ? "AnnouncementWordRaceAheadWorstF" : "AnnouncementWordRaceAheadWorstM"));
            }
            else
            {
                if (isFromBest(currentMetric))
                    appendFormat("%s ", AppUtils.getString(female ? "AnnouncementWordRaceBehindBestF" : "AnnouncementWordRaceBehindBestM"));
                else if (isFromMedian(currentMetric))
                    appendFormat("%s ", AppUtils.getString(female ? "AnnouncementWordRaceBehindMedianF" : "AnnouncementWordRaceBehindMedianM"));
                else if (isFromWorst(currentMetric))
                    appendFormat("%s ", AppUtils.getString(female ? "AnnouncementWordRaceBehindWorstF" : "AnnouncementWordRaceBehindWorstM"));
            }

            speakTime((secs < 0.0) ? -secs : secs, false);
        }
        else if (isDistanceBased(currentMetric))
        {
            if (meters >= 0.0)
            {
                if (isFromBest(currentMetric))
                    appendFormat("%s ", AppUtils.getString(female ? "AnnouncementWordRaceAheadBestF" : "AnnouncementWordRaceAheadBestM"));
                else if (isFromMedian(currentMetric))
                    appendFormat("%s ", AppUtils.getString(female ? "AnnouncementWordRaceAheadMedianF" : "AnnouncementWordRaceAheadMedianM"));
                else if (isFromWorst(currentMetric))
                    appendFormat("%s ", AppUtils.getString(female ? "AnnouncementWordRaceAheadWorstF" : "AnnouncementWordRaceAheadWorstM"));
            }
            else
            {
                if (isFromBest(currentMetric))
                    appendFormat("%s ", AppUtils.getString(female ? "AnnouncementWordRaceBehindBestF" : "AnnouncementWordRaceBehindBestM"));
                else if (isFromMedian(currentMetric))
                    appendFormat("%s ", AppUtils.getString(female ? "AnnouncementWordRaceBehindMedianF" : "AnnouncementWordRaceBehindMedianM"));
                else if (isFromWorst(currentMetric))
                    appendFormat("%s ", AppUtils.getString(female ? "AnnouncementWordRaceBehindWorstF" : "AnnouncementWordRaceBehindWorstM"));
            }

            speakMajorDistance((meters < 0.0) ? -meters : meters, AppState.getActiveActivity().getDistanceUnit());
        }
    }

    @Override
    void speakFromCompetitorsDistance()
    {
        if (getUseSecondarySource())
        {
            appendFormat("%s, ", AppUtils.getString("AnnouncementWordRaceAheadCompetitor"));
            speakMajorDistance(0.5, AppState.getActiveActivity().getDistanceUnit());
        }
        else
        {
            int runId = AppState.getRunId();
            int routeId = RunStore.getRouteId(runId);

            // Only a real route has comparable runs. For any other route id, the announcement is
            // left untouched.
            if (RouteStore2.isRealRouteId(routeId))
            {
                double simulation = getDistanceOrDefault();

                ArrayList<Integer> ids = RouteStore2.getRunIds(routeId);
                if (ids != null)
                {
                    boolean firstTime = true;

                    for (int id : ids)
                    {
                        // Competitor entries are separated with ", ", with no separator before the
                        // first one.
                        if (firstTime)
                            firstTime = false;
                        else
                            appendText(", ");

                        double meters = RouteStore2.getBehindBy(simulation, runId, id);
                        meters = AppUtils.convertDistance(AppState.getActiveActivity().getDistanceUnit(), meters);

                        int competitorId = RunStore.getCompetitorId(id);
                        Competitor competitor = Competitor.getById(competitorId);

                        // With a single competitor, a combined ahead/behind phrase is used and the
                        // competitor is not named.
                        if (ids.size() == 1)
                        {
                            if (meters >= 0.0)
                                appendFormat("%s, ", AppUtils.getString("AnnouncementWordRaceAheadCompetitor"));
                            else
                                appendFormat("%s, ", AppUtils.getString("AnnouncementWordRaceBehindCompetitor"));
                        }
                        else
                        {
                            if (meters >= 0.0)
                                appendFormat("%s, ", AppUtils.getString("AnnouncementWordRaceAhead"));
                            else
                                appendFormat("%s, ", AppUtils.getString("AnnouncementWordRaceBehind"));

                            if (competitor != null)
                            {
                                // When the engine is available, the competitor is spoken by name;
                                // otherwise by position number.
                                if (Features.isEngineAvailable())
                                {
                                    appendText(competitor.getName());
                                }
                                else
                                {
                                    appendFormat("%s ", AppUtils.getString("AnnouncementWordRaceCompetitor"));
                                    speakInteger(competitor.getPosition(), Gender.Masculine);
                                }
                            }
                        }

                        // The sign has already chosen ahead or behind, so only the magnitude is
                        // spoken.
                        if (meters < 0.0)
                            meters = -meters;

                        speakMajorDistance(meters, AppState.getActiveActivity().getDistanceUnit());
                    }
                }
            }
        }
    }

    @Override
    void speakFromCompetitorsTime()
    {
        if (getUseSecondarySource())
        {
            appendFormat("%s, ", AppUtils.getString("AnnouncementWordRaceAheadCompetitor"));
            speakTime(195.0, false);
        }
        else
        {
            int runId = AppState.getRunId();
            int routeId = RunStore.getRouteId(runId);

            if (RouteStore2.isRealRouteId(routeId))
            {
                Double tempSeconds = getTimeOrDefault();
                if (tempSeconds != null)
                {
                    double simulation = tempSeconds;

                    ArrayList<Integer> ids = RouteStore2.getRunIds(routeId);
                    if (ids != null)
                    {
                        boolean firstTime = true;

                        for (int id : ids)
                        {
                            if (firstTime)
                                firstTime = false;
                            else
                                appendText(", ");

                            double seconds = RouteStore2.getAheadBy(simulation, runId, id);

                            int competitorId = RunStore.getCompetitorId(id);
                            Competitor competitor = Competitor.getById(competitorId);

                            if (ids.size() == 1)
                            {
                                if (seconds >= 0.0)
                                    appendFormat("%s, ", AppUtils.getString("AnnouncementWordRaceAheadCompetitor"));
                                else
                                    appendFormat("%s, ", AppUtils.getString("AnnouncementWordRaceBehindCompetitor"));
                            }
                            else
                            {
                                if (seconds >= 0.0)
                                    appendFormat("%s, ", AppUtils.getString("AnnouncementWordRaceAhead"));
                                else
                                    appendFormat("%s, ", AppUtils.getString("AnnouncementWordRaceBehind"));

                                if (competitor != null)
                                {
                                    if (Features.isEngineAvailable())
                                    {
                                        appendText(competitor.getName());
                                    }
                                    else
                                    {
                                        appendFormat("%s ", AppUtils.getString("AnnouncementWordRaceCompetitor"));
                                        speakInteger(competitor.getPosition(), Gender.Masculine);
                                    }
                                }
                            }

                            if (seconds < 0.0)
                                seconds = -seconds;

                            speakTime(seconds, false);
                        }
                    }
                }
            }
        }
    }

    @Override
    void speakGrade()
    {
        appendFormat("%s, ", AppUtils.getString("AnnouncementWordTitleGrade"));

        if (getUseSecondarySource())
        {
            speakDecimalNumber(3.0, 1, Gender.Masculine);

            if (!getAnnounceEnabled())
                appendFormat(" %s", AppUtils.getString("AnnouncementWordPercent"));
        }
        else
        {
            Double grade = AppState.getSpeedLive();
            if (grade != null)
            {
                speakDecimalNumber(grade, 1, Gender.Masculine);

                if (!getAnnounceEnabled())
                    appendFormat(" %s", AppUtils.getString("AnnouncementWordPercent"));
            }
            else
            {
                appendText(AppUtils.getString("AnnouncementWordUnavailable"));
            }
        }
    }

    /**
     * Speaks clock time as hours and minutes in the app's time zone calendar.
     */
    void speakTimeOfDay(TimePoint time)
    {
        Calendar calendar = AppUtils.getCalendar();
        calendar.setTime(time);

        int hours = calendar.get(Calendar.HOUR_OF_DAY);

        if (!AppUtils.use24HourClock)
        {
            // On a 12-hour clock, 0 becomes 12 and 13 becomes 1, for example.
            hours %= 12;

            if (hours == 0)
                hours = 12;
        }

        int minutes = calendar.get(Calendar.MINUTE);

        Gender gender = Gender.Masculine;

        speakInteger(hours, gender);

        // A zero minute reads as "o'clock", and minutes 1 to 9 are preceded by an "oh" word. For
        // example, 7:05 reads "7 oh 5".
        if (minutes == 0)
        {
            appendFormat(" %s", AppUtils.getString("AnnouncementWordOClock"));
        }
        else if ((minutes >= 1) && (minutes <= 9))
        {
            appendFormat(" %s ", AppUtils.getString("AnnouncementWordOh"));
            speakInteger(minutes, gender);
        }
        else
        {
            appendText(" ");
            speakInteger(minutes, gender);
        }
    }

    @Override
    void speakHeartRate(MetricType metric)
    {
        Double tempSeconds = getTimeOrDefault();

        double secs = -1.0;
        if (tempSeconds != null)
            secs = tempSeconds;

        double meters = getDistanceOrDefault();

        // 0 is used as the missing value here; the heart-rate validity check is expected to reject
        // it.
        int value = 0;

        switch (metric)
        {
            case HeartRate:
            {
                if (getUseSecondarySource())
                    value = 60;
                else
                {
                    Integer tempValue = AppState.getHeartRate(true);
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
                    Integer tempValue = AppState.getAvgHeartRate();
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
                    Integer tempValue = AppState.getMaxHeartRate();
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
                    Integer tempValue = RunStore.readSegmentAvgHeartRate2(AppState.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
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
                    Integer tempValue = RunStore.readSummaryAvgHeartRate2(AppState.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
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
                    Integer tempValue = RunStore.readSegmentStepsPerMinute(AppState.getRunId(), AppUtils.segmentPeriodOf(metric), secs, meters, getIntervalStarted());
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
                    Integer tempValue = RunStore.readSummaryMaxWheelRpm(AppState.getRunId(), AppUtils.summaryPeriodOf(metric), secs, meters, getIntervalEnded());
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
                title = AppUtils.getString("AnnouncementWordTitleHeartRate");
                break;

            case AverageHeartRate:
                title = AppUtils.getString("AnnouncementWordTitleAverageHeartRate");
                break;

            case MaximumHeartRate:
                title = AppUtils.getString("AnnouncementWordTitleMaximumHeartRate");
                break;

            case CurrentSplitAverageHeartRate:
                title = AppUtils.getString("AnnouncementWordTitleCurrentSplitAverageHeartRate");
                break;

            case PreviousSplitAverageHeartRate:
                title = AppUtils.getString("AnnouncementWordTitlePreviousSplitAverageHeartRate");
                break;

            case TrailingSplitAverageHeartRate:
                title = AppUtils.getString("AnnouncementWordTitleTrailingSplitAverageHeartRate");
                break;

            case CurrentIntervalAverageHeartRate:
                title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalAverageHeartRate");
                break;

            case PreviousIntervalAverageHeartRate:
                title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalAverageHeartRate");
                break;

            case CurrentSplitMaximumHeartRate:
                title = AppUtils.getString("AnnouncementWordTitleCurrentSplitMaximumHeartRate");
                break;

            case PreviousSplitMaximumHeartRate:
                title = AppUtils.getString("AnnouncementWordTitlePreviousSplitMaximumHeartRate");
                break;

            case TrailingSplitMaximumHeartRate:
                title = AppUtils.getString("AnnouncementWordTitleTrailingSplitMaximumHeartRate");
                break;

            case CurrentIntervalMaximumHeartRate:
                title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalMaximumHeartRate");
                break;

            case PreviousIntervalMaximumHeartRate:
                title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalMaximumHeartRate");
                break;
        }

        // Nothing is spoken for an invalid heart rate, including the title.
        if (AppUtils.isValidHeartRate(value))
        {
            appendFormat("%s, ", title);
            speakHeartRate(value);
        }
    }

    @Override
    void speakHeartRateGoFaster(int value)
    {
        appendFormat("%s.", AppUtils.getString("AnnouncementWordTargetHeartRateGoFaster"));
        if (AppUtils.isValidHeartRate(value))
        {
            appendFormat(" %s, ", AppUtils.getTitle("AnnouncementWordTitleHeartRate"));
            speakHeartRate(value);
        }
    }

    @Override
    void speakHeartRateGoSlower(int value)
    {
        appendFormat("%s.", AppUtils.getString("AnnouncementWordTargetHeartRateGoSlower"));
        if (AppUtils.isValidHeartRate(value))
        {
            appendFormat(" %s, ", AppUtils.getTitle("AnnouncementWordTitleHeartRate"));
            speakHeartRate(value);
        }
    }
}
