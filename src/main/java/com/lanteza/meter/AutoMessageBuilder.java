package com.lanteza.meter;

import java.text.DateFormat;

import org.json.JSONObject;

/**
 * Helper class to manage creating automatic messages
 */
final class AutoMessageBuilder {

    private static ValueSink helper;
    private static DateFormat dateFormat;
    private static DateFormat dateFormat2;
    private static DateFormat dateTimeFormat;
    private static RepeatingTimer timer;

    /**
     * Target for generated messages, determines links and formatting
     */
    private ShareType messageType;
    private LapEvent trigger;
    /**
     * Read values from the run model of the current run instead of a stored record
     */
    private boolean fromLiveSource;
    /**
     * Activity for data source
     */
    private int activityId;
    /**
     * If true, sample values are used instead of real data
     */
    private boolean demoMode;
    private String detailText;
    private int detailCount;
    private String extraText;
    private int startIndex;
    private int endIndex;
    private double startValue;
    private double endValue;
    /**
     * Passed on to split lookups
     */
    private boolean useLiveSplits;
    /**
     * Passed on to interval lookups
     */
    private boolean useLiveIntervals;
    private boolean extraFlag;
    private JSONObject messageJson;

    /**
     * Builds the CSV link line for email and calendar messages.
     *
     * @return Line to add to message body, null for other message targets
     */
    private String getCsvLink() {
        // Returns null for every target except Email and CalendarNote.
        String result = null;
        if (messageType == ShareType.Email || messageType == ShareType.CalendarNote) {
            if (!demoMode) {
                // A CSV export is queued only when the app is online and the selected activity is
                // not offline-enabled. The link is built either way, so it may point to a file
                // that has not been produced yet.
                if (!AppUtils.appOffline && !Activity2.isSelectedOfflineEnabled()) {
                    RunRecord.queueCsvExport(activityId);
                }
                String link = RunRecord.buildRunFileUrl(activityId, "https", "csv", ViewType.Run);
                result = AppUtils.format(AppUtils.localize("AutoMessageLineSepCSVLinkFmt"), link);
            } else {
                // Demo mode links to a fixed sample file
                ActivityTypeInfo info = getActivity().getType();
                String render = "https://%s/a72e4afc2007f905/%s-20100301-1132.csv";
                String link = AppUtils.format(render, AppUtils.getHost(), info.getName());
                result = AppUtils.format(AppUtils.localize("AutoMessageLineSepCSVLinkFmt"), link);
            }
        }
        return result;
    }

    /**
     * Builds one cadence line for the given metric type, or returns null when no value is found or
     * the type is not a cadence metric. The value stays -1 until a source supplies one, and the
     * message is built only if AppUtils.isValid accepts the result.
     */
    private String buildCadenceMessage(MetricType4 type) {
        Double grade = getGrade();
        // A missing grade is passed on as -1.0, so split and interval lookups always receive a
        // primitive value and never null.
        double validGrade = grade != null ? grade : -1.0;
        double elapsed = getElapsedSeconds();
        int raw = -1;
        // Demo mode skips all data access and uses fixed samples: 40 for current cadence, 60 for
        // averages and 80 for maximums. The split and interval demo values match the whole-run
        // ones.
        switch (type) {
            case CycleCadence:
                if (!demoMode) {
                    IntSample sample = RunModel.getCurrentCadence(true);
                    if (sample != null) {
                        raw = sample.value;
                    }
                } else {
                    raw = 40;
                }
                break;
            case AverageCycleCadence:
                if (!demoMode) {
                    // Live mode reads the run model and ignores activityId, while stored mode
                    // loads only the AvgCrankRPM field of the record.
                    if (fromLiveSource) {
                        Integer result = RunModel.getAvgCadence();
                        raw = result != null ? result : -1;
                    } else {
                        OptionSet fields = OptionSet.of(RunField.AvgCrankRPM);
                        RunRecord run = RunRecord.loadRun(activityId, fields);
                        // A missing record leaves raw at -1, so no line is produced.
                        if (run != null) {
                            raw = run.getAvgCrankRpm();
                        }
                    }
                } else {
                    raw = 60;
                }
                break;
            case MaximumCycleCadence:
                if (!demoMode) {
                    if (fromLiveSource) {
                        Integer result = RunModel.getMaxCadence();
                        raw = result != null ? result : -1;
                    } else {
                        OptionSet fields = OptionSet.of(RunField.MaxCrankRPM);
                        RunRecord run = RunRecord.loadRun(activityId, fields);
                        if (run != null) {
                            raw = run.getMaxCrankRpm();
                        }
                    }
                } else {
                    raw = 80;
                }
                break;
            // All three split variants share one lookup. AppUtils.metricColumn(type) picks which
            // split the value comes from, so a new split type must also be known to metricColumn.
            case CurrentSplitAverageCycleCadence:
            case PreviousSplitAverageCycleCadence:
            case TrailingSplitAverageCycleCadence:
                if (!demoMode) {
                    Integer result = RunRecord.readSplitAverageCadence(activityId,
                            AppUtils.metricColumn(type), validGrade, elapsed, useLiveSplits);
                    raw = result != null ? result : -1;
                } else {
                    raw = 60;
                }
                break;
            // Interval lookups take AppUtils.metricField instead of metricColumn, and they use
            // useLiveIntervals rather than useLiveSplits.
            case CurrentIntervalAverageCycleCadence:
            case PreviousIntervalAverageCycleCadence:
                if (!demoMode) {
                    Integer result = RunRecord.readIntervalAverageCadence(activityId,
                            AppUtils.metricField(type), validGrade, elapsed, useLiveIntervals);
                    raw = result != null ? result : -1;
                } else {
                    raw = 60;
                }
                break;
            case CurrentSplitMaximumCycleCadence:
            case PreviousSplitMaximumCycleCadence:
            case TrailingSplitMaximumCycleCadence:
                if (!demoMode) {
                    Integer result = RunRecord.readSplitMaximumCadence(activityId,
                            AppUtils.metricColumn(type), validGrade, elapsed, useLiveSplits);
                    raw = result != null ? result : -1;
                } else {
                    raw = 80;
                }
                break;
            case CurrentIntervalMaximumCycleCadence:
            case PreviousIntervalMaximumCycleCadence:
                if (!demoMode) {
                    Integer result = RunRecord.readIntervalMaximumCadence(activityId,
                            AppUtils.metricField(type), validGrade, elapsed, useLiveIntervals);
                    raw = result != null ? result : -1;
                } else {
                    raw = 80;
                }
                break;
            default:
                break;
        }
        // Types not handled above leave raw at -1 and token at null, so the method returns null
        // for them.
        String message = null;
        if (AppUtils.isValidValue(raw)) {
            String token = null;
            // Each type has a line-separated format and a comma-separated format. Both resource
            // keys must exist for every type listed here.
            switch (type) {
                case CycleCadence:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCycleCadenceFmt" :
                            "AutoMessageCommaSepCycleCadenceFmt");
                    break;
                case AverageCycleCadence:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepAverageCycleCadenceFmt" :
                            "AutoMessageCommaSepAverageCycleCadenceFmt");
                    break;
                case MaximumCycleCadence:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepMaximumCycleCadenceFmt" :
                            "AutoMessageCommaSepMaximumCycleCadenceFmt");
                    break;
                case CurrentSplitAverageCycleCadence:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentSplitAverageCycleCadenceFmt" :
                            "AutoMessageCommaSepCurrentSplitAverageCycleCadenceFmt");
                    break;
                case PreviousSplitAverageCycleCadence:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousSplitAverageCycleCadenceFmt" :
                            "AutoMessageCommaSepPreviousSplitAverageCycleCadenceFmt");
                    break;
                case TrailingSplitAverageCycleCadence:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepTrailingSplitAverageCycleCadenceFmt" :
                            "AutoMessageCommaSepTrailingSplitAverageCycleCadenceFmt");
                    break;
                case CurrentIntervalAverageCycleCadence:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentIntervalAverageCycleCadenceFmt" :
                            "AutoMessageCommaSepCurrentIntervalAverageCycleCadenceFmt");
                    break;
                case PreviousIntervalAverageCycleCadence:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousIntervalAverageCycleCadenceFmt" :
                            "AutoMessageCommaSepPreviousIntervalAverageCycleCadenceFmt");
                    break;
                case CurrentSplitMaximumCycleCadence:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentSplitMaximumCycleCadenceFmt" :
                            "AutoMessageCommaSepCurrentSplitMaximumCycleCadenceFmt");
                    break;
                case PreviousSplitMaximumCycleCadence:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousSplitMaximumCycleCadenceFmt" :
                            "AutoMessageCommaSepPreviousSplitMaximumCycleCadenceFmt");
                    break;
                case TrailingSplitMaximumCycleCadence:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepTrailingSplitMaximumCycleCadenceFmt" :
                            "AutoMessageCommaSepTrailingSplitMaximumCycleCadenceFmt");
                    break;
                case CurrentIntervalMaximumCycleCadence:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentIntervalMaximumCycleCadenceFmt" :
                            "AutoMessageCommaSepCurrentIntervalMaximumCycleCadenceFmt");
                    break;
                case PreviousIntervalMaximumCycleCadence:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousIntervalMaximumCycleCadenceFmt" :
                            "AutoMessageCommaSepPreviousIntervalMaximumCycleCadenceFmt");
                    break;
                default:
                    break;
            }
            if (token != null) {
                // Cadence is shown as a whole number through formatNumber.
                message = AppUtils.format(token, AppUtils.formatNumber(raw, true));
            }
        }
        return message;
    }

    /**
     * Builds the heading line from the run model, or from a fixed sample heading in demo mode.
     * Returns null for any direction not listed.
     */
    private String buildDirectionMessage() {
        RunModel.CompassDirection direction;
        if (demoMode) {
            direction = AppUtils.demoDirection;
        } else {
            direction = RunModel.getDirection();
        }
        String message = null;
        // Line-separated targets use the capitalized direction names, and comma-separated targets
        // use the plain names. Each group pairs a different direction key set with its own format
        // string.
        if (isLineSeparated()) {
            switch (direction) {
                case North:
                    message = AppUtils.format(AppUtils.localize("AutoMessageLineSepDirectionFmt"),
                            AppUtils.localize("DirectionCapNorth"));
                    break;
                case Northeast:
                    message = AppUtils.format(AppUtils.localize("AutoMessageLineSepDirectionFmt"),
                            AppUtils.localize("DirectionCapNortheast"));
                    break;
                case East:
                    message = AppUtils.format(AppUtils.localize("AutoMessageLineSepDirectionFmt"),
                            AppUtils.localize("DirectionCapEast"));
                    break;
                case Southeast:
                    message = AppUtils.format(AppUtils.localize("AutoMessageLineSepDirectionFmt"),
                            AppUtils.localize("DirectionCapSoutheast"));
                    break;
                case South:
                    message = AppUtils.format(AppUtils.localize("AutoMessageLineSepDirectionFmt"),
                            AppUtils.localize("DirectionCapSouth"));
                    break;
                case Southwest:
                    message = AppUtils.format(AppUtils.localize("AutoMessageLineSepDirectionFmt"),
                            AppUtils.localize("DirectionCapSouthwest"));
                    break;
                case West:
                    message = AppUtils.format(AppUtils.localize("AutoMessageLineSepDirectionFmt"),
                            AppUtils.localize("DirectionCapWest"));
                    break;
                case Northwest:
                    message = AppUtils.format(AppUtils.localize("AutoMessageLineSepDirectionFmt"),
                            AppUtils.localize("DirectionCapNorthwest"));
                    break;
                default:
                    break;
            }
        } else {
            switch (direction) {
                case North:
                    message = AppUtils.format(AppUtils.localize("AutoMessageCommaSepDirectionFmt"),
                            AppUtils.localize("DirectionNorth"));
                    break;
                case Northeast:
                    message = AppUtils.format(AppUtils.localize("AutoMessageCommaSepDirectionFmt"),
                            AppUtils.localize("DirectionNortheast"));
                    break;
                case East:
                    message = AppUtils.format(AppUtils.localize("AutoMessageCommaSepDirectionFmt"),
                            AppUtils.localize("DirectionEast"));
                    break;
                case Southeast:
                    message = AppUtils.format(AppUtils.localize("AutoMessageCommaSepDirectionFmt"),
                            AppUtils.localize("DirectionSoutheast"));
                    break;
                case South:
                    message = AppUtils.format(AppUtils.localize("AutoMessageCommaSepDirectionFmt"),
                            AppUtils.localize("DirectionSouth"));
                    break;
                case Southwest:
                    message = AppUtils.format(AppUtils.localize("AutoMessageCommaSepDirectionFmt"),
                            AppUtils.localize("DirectionSouthwest"));
                    break;
                case West:
                    message = AppUtils.format(AppUtils.localize("AutoMessageCommaSepDirectionFmt"),
                            AppUtils.localize("DirectionWest"));
                    break;
                case Northwest:
                    message = AppUtils.format(AppUtils.localize("AutoMessageCommaSepDirectionFmt"),
                            AppUtils.localize("DirectionNorthwest"));
                    break;
                default:
                    break;
            }
        }
        return message;
    }

    /**
     * Builds the shoes line, or returns null when no stored shoes entry can be found.
     */
    private String buildShoesMessage() {
        // -2 is only a starting value. Whether an id counts is decided solely by Shoes.isStoredId,
        // so any id left unset by the branches below is filtered there.
        int id = -2;
        if (demoMode) {
            // Demo mode shows the shoes currently selected rather than sample text.
            id = Shoes.getEffectiveSelectedId();
        } else if (fromLiveSource) {
            // Live mode loads the record of the run in progress through RunModel.getRunId, not
            // activityId, and reads only the ShoesID field.
            RunRecord run = RunRecord.loadRun(RunModel.getRunId(), OptionSet.of(RunField.ShoesID));
            if (run != null) {
                id = run.getShoesId();
            }
        } else {
            OptionSet fields = OptionSet.of(RunField.ShoesID);
            RunRecord run = RunRecord.loadRun(activityId, fields);
            if (run != null) {
                id = run.getShoesId();
            }
        }
        if (Shoes.isStoredId(id)) {
            Shoes shoes = Shoes.getById(id);
            // The id may pass isStoredId and still have no entry, so the null check is still
            // needed.
            if (shoes != null) {
                return AppUtils.format(AppUtils.localize(
                        isLineSeparated() ? "AutoMessageLineSepShoesFmt" :
                        "AutoMessageCommaSepShoesFmt"),
                        shoes.getName());
            }
        }
        return null;
    }

    /**
     * Builds one speed line for the given metric type, or returns null when the value is missing,
     * invalid or of a type not handled. Each Alternate type reads and formats exactly like its
     * base type.
     */
    private String buildSpeedMessage(MetricType4 type) {
        Double grade = getGrade();
        // -1.0 marks no value. The message is built only when AppUtils.isValidValue accepts raw.
        double raw = -1.0;
        double validGrade;
        if (grade != null) {
            validGrade = grade;
        } else {
            validGrade = -1.0;
        }
        double elapsed = getElapsedSeconds();
        switch (type) {
            case Speed:
            case SpeedAlternate:
                if (!demoMode) {
                    if (fromLiveSource) {
                        // Live current speed comes from getSpeedFallback, while stored records use
                        // getSpeed for the activity.
                        Double result = RunModel.getSpeedFallback();
                        if (result != null) {
                            raw = result;
                        }
                    } else {
                        Double result = RunRecord.getSpeed(activityId);
                        if (result != null) {
                            raw = result;
                        }
                    }
                } else {
                    // Demo speeds are fixed samples divided by the conversion of 1.0 into the
                    // chosen distance unit, so they are on the same scale as real values. For
                    // example, if that conversion returns 2.0, the value is 12.3 / 2.0 = 6.15. The
                    // samples are 12.3 for current, 11.7 for average and 14.3 for fastest.
                    raw = 12.3 * (1.0 / AppUtils.convertUnit(RunModel.getSettings().getDistanceUnit(), 1.0));
                }
                break;
            case AverageSpeed:
            case AverageSpeedAlternate:
                if (!demoMode) {
                    if (fromLiveSource) {
                        Double result = RunModel.getAvgSpeed();
                        if (result != null) {
                            raw = result;
                        }
                    } else {
                        Double result = RunRecord.getAverageSpeed(activityId);
                        if (result != null) {
                            raw = result;
                        }
                    }
                } else {
                    raw = (1.0 / AppUtils.convertUnit(RunModel.getSettings().getDistanceUnit(), 1.0)) * 11.7;
                }
                break;
            case FastestSpeed:
            case FastestSpeedAlternate:
                if (!demoMode) {
                    if (fromLiveSource) {
                        Double result = RunModel.getFastestSpeed();
                        if (result != null) {
                            raw = result;
                        }
                    } else {
                        // Stored mode takes the speed part of the fastest speed and pace lookup.
                        // The true argument is passed as shown; a null result leaves raw at -1.0.
                        RunRecord.SpeedPace allTime = RunRecord.getFastestSpeedAndPace(
                                activityId, true);
                        if (allTime != null) {
                            raw = allTime.getSpeed();
                        }
                    }
                } else {
                    raw = (1.0 / AppUtils.convertUnit(RunModel.getSettings().getDistanceUnit(), 1.0)) * 14.3;
                }
                break;
            // Split speeds use metricColumn with useLiveSplits, and interval speeds below use
            // metricField with useLiveIntervals. Keep each pair together when adding a type.
            case CurrentSplitAverageSpeed:
            case CurrentSplitAverageSpeedAlternate:
            case PreviousSplitAverageSpeed:
            case PreviousSplitAverageSpeedAlternate:
            case TrailingSplitAverageSpeed:
            case TrailingSplitAverageSpeedAlternate:
                if (!demoMode) {
                    Double result = RunRecord.readSplitAverageSpeed(activityId,
                            AppUtils.metricColumn(type), validGrade, elapsed, useLiveSplits);
                    if (result != null) {
                        raw = result;
                    }
                } else {
                    raw = (1.0 / AppUtils.convertUnit(RunModel.getSettings().getDistanceUnit(), 1.0)) * 11.7;
                }
                break;
            case CurrentSplitFastestSpeed:
            case CurrentSplitFastestSpeedAlternate:
            case PreviousSplitFastestSpeed:
            case PreviousSplitFastestSpeedAlternate:
            case TrailingSplitFastestSpeed:
            case TrailingSplitFastestSpeedAlternate:
                if (!demoMode) {
                    Double result = RunRecord.readSplitFastestSpeed(activityId,
                            AppUtils.metricColumn(type), validGrade, elapsed, useLiveSplits);
                    if (result != null) {
                        raw = result;
                    }
                } else {
                    raw = (1.0 / AppUtils.convertUnit(RunModel.getSettings().getDistanceUnit(), 1.0)) * 14.3;
                }
                break;
            case CurrentIntervalAverageSpeed:
            case CurrentIntervalAverageSpeedAlternate:
            case PreviousIntervalAverageSpeed:
            case PreviousIntervalAverageSpeedAlternate:
                if (!demoMode) {
                    Double result = RunRecord.readIntervalAverageSpeed(activityId,
                            AppUtils.metricField(type), validGrade, elapsed, useLiveIntervals);
                    if (result != null) {
                        raw = result;
                    }
                } else {
                    raw = (1.0 / AppUtils.convertUnit(RunModel.getSettings().getDistanceUnit(), 1.0)) * 11.7;
                }
                break;
            case CurrentIntervalFastestSpeed:
            case CurrentIntervalFastestSpeedAlternate:
            case PreviousIntervalFastestSpeed:
            case PreviousIntervalFastestSpeedAlternate:
                if (!demoMode) {
                    Double result = RunRecord.readIntervalFastestSpeed(activityId,
                            AppUtils.metricField(type), validGrade, elapsed, useLiveIntervals);
                    if (result != null) {
                        raw = result;
                    }
                } else {
                    raw = (1.0 / AppUtils.convertUnit(RunModel.getSettings().getDistanceUnit(), 1.0)) * 14.3;
                }
                break;
            default:
                break;
        }
        String message = null;
        if (AppUtils.isValidValue(raw)) {
            // Long-form speed text is used for line-separated targets, and also for the Facebook
            // description and MyFitnessPal message, even though those two take the comma-separated
            // format string.
            boolean longForm = isLineSeparated() ||
                    messageType == ShareType.FacebookDescription ||
                    messageType == ShareType.MyFitnessPalMessage;
            String token;
            switch (type) {
                case Speed:
                case SpeedAlternate:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepSpeedFmt" :
                            "AutoMessageCommaSepSpeedFmt");
                    break;
                case AverageSpeed:
                case AverageSpeedAlternate:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepAverageSpeedFmt" :
                            "AutoMessageCommaSepAverageSpeedFmt");
                    break;
                case FastestSpeed:
                case FastestSpeedAlternate:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepFastestSpeedFmt" :
                            "AutoMessageCommaSepFastestSpeedFmt");
                    break;
                case CurrentSplitAverageSpeed:
                case CurrentSplitAverageSpeedAlternate:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentSplitAverageSpeedFmt" :
                            "AutoMessageCommaSepCurrentSplitAverageSpeedFmt");
                    break;
                case PreviousSplitAverageSpeed:
                case PreviousSplitAverageSpeedAlternate:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousSplitAverageSpeedFmt" :
                            "AutoMessageCommaSepPreviousSplitAverageSpeedFmt");
                    break;
                case TrailingSplitAverageSpeed:
                case TrailingSplitAverageSpeedAlternate:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepTrailingSplitAverageSpeedFmt" :
                            "AutoMessageCommaSepTrailingSplitAverageSpeedFmt");
                    break;
                case CurrentSplitFastestSpeed:
                case CurrentSplitFastestSpeedAlternate:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentSplitFastestSpeedFmt" :
                            "AutoMessageCommaSepCurrentSplitFastestSpeedFmt");
                    break;
                case PreviousSplitFastestSpeed:
                case PreviousSplitFastestSpeedAlternate:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousSplitFastestSpeedFmt" :
                            "AutoMessageCommaSepPreviousSplitFastestSpeedFmt");
                    break;
                case TrailingSplitFastestSpeed:
                case TrailingSplitFastestSpeedAlternate:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepTrailingSplitFastestSpeedFmt" :
                            "AutoMessageCommaSepTrailingSplitFastestSpeedFmt");
                    break;
                case CurrentIntervalAverageSpeed:
                case CurrentIntervalAverageSpeedAlternate:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentIntervalAverageSpeedFmt" :
                            "AutoMessageCommaSepCurrentIntervalAverageSpeedFmt");
                    break;
                case PreviousIntervalAverageSpeed:
                case PreviousIntervalAverageSpeedAlternate:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousIntervalAverageSpeedFmt" :
                            "AutoMessageCommaSepPreviousIntervalAverageSpeedFmt");
                    break;
                case CurrentIntervalFastestSpeed:
                case CurrentIntervalFastestSpeedAlternate:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentIntervalFastestSpeedFmt" :
                            "AutoMessageCommaSepCurrentIntervalFastestSpeedFmt");
                    break;
                case PreviousIntervalFastestSpeed:
                case PreviousIntervalFastestSpeedAlternate:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousIntervalFastestSpeedFmt" :
                            "AutoMessageCommaSepPreviousIntervalFastestSpeedFmt");
                    break;
                default:
                    // Unlisted types get no format, so a valid value still yields null.
                    token = null;
                    break;
            }
            if (token != null) {
                // Speed is formatted in the distance unit from the current settings, the same unit
                // the demo values were scaled by.
                message = AppUtils.format(token,
                        AppUtils.formatSpeed(RunModel.getSettings().getDistanceUnit(), raw, longForm));
            }
        }
        return message;
    }

    /**
     * Any state change resets the shared state, whatever the value of changed.
     */
    static void handleStateChange(boolean changed) {
        resetState();
    }

}
