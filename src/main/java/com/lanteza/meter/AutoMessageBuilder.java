/*
 * Builds and posts the text of an automatic message about one activity for one ShareType target. A
 * factory fixes the data source: the live run, a stored activity or demo samples. Each getter runs
 * buildMessageFields, which picks the target's metric list, resets the compact label/counter and
 * full title/count, and adds a trigger header. It then sends each metric to a formatter that
 * returns null when it has no usable value, and ends with the target's closing text. appendPart
 * joins the parts; on length-limited targets it stops at the first part that does not fit and
 * stores that part's list position in kind. init() and release() manage the shared static formats,
 * timer and listener.
 */
package com.lanteza.meter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Helper class to manage creating automatic messages
 * <p>
 * This class builds the message for an auto-post event.
 * <p>
 * Builds the auto-share message text for one target type, keeping a compact form in label/counter
 * and a full form in title/count, each within the target's length limit.
 * <p>
 * Builds the localized text of one automatic share or notification message from the share type,
 * the triggering activity event and the activity's metrics. Each metric formatter returns null
 * when it has no valid value, so a caller can drop that part of the message.
 * <p>
 * Assembles the text blocks of an automatic message for one activity. Each block reads its value
 * from demo constants, the live run or a saved run, then fills in a localized format string chosen
 * by separator style. A block comes back null when there is no usable value or no format string.
 * <p>
 * Builds the short auto-message strings (name, times, calories, deltas) for one activity, choosing
 * line-separated or comma-separated templates by share type. Static members are shared by every
 * instance and live between init() and release().
 */
final class AutoMessageBuilder {

    private static ValueSink helper;
    /**
     * Short time-only format, created only in init(). buildArrivalTime uses it, and so do the
     * comma-style and DailymileMessage headers in formatMessage, so init() must run before any of
     * them builds text.
     */
    private static DateFormat dateFormat;
    /**
     * Medium date-and-time format, created in init() and used only for the Email header in
     * formatMessage.
     */
    private static DateFormat dateFormat2;
    /**
     * Created lazily by whichever of buildKmlLink or buildUrl runs first, with pattern
     * yyyyMMdd-HHmm in AppUtils.locale. It is static, so every instance shares it for the minute
     * stamp in demo link names.
     */
    private static DateFormat dateTimeFormat;
    /**
     * Repeating timer whose callback runs resetNames and so notifyStatus. Only initTimer creates
     * it, and only when the field is null. releaseSharedHandle cancels it and clears the field,
     * which is what allows a later initTimer to make a new one.
     */
    private static RepeatingTimer timer;

    /**
     * Target for generated messages, determines links and formatting
     */
    private ShareType messageType;
    /**
     * Event that caused the message. It selects the Email and Notify metric lists, the header
     * wording and time in buildMessage2 and formatMessage, whether buildMessage queues a KML
     * export, and the notification type in postAutoMessage.
     */
    private LapEvent trigger;
    /**
     * Read values from the run model of the current run instead of a stored record
     * Chooses live model values over recorded ones for metrics that have both sources.
     */
    private boolean fromLiveSource;
    /**
     * Activity for data source
     * Identifies the recorded activity used by the RunStore lookups.
     */
    private int activityId;
    /**
     * If true, sample values are used instead of real data
     * When set, fixed sample values replace live and recorded data for every metric.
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
	 * The shared timer, used by all instances of AutoMessageBuilder.
	 */
	private static RepeatingTimer sharedTimer;

	/**
	 * Passed as the last argument to every split lookup (splitAvg..., splitMax..., splitRunTimeFor
	 * and so on). setIsMedian sets it and resetState2 sets it back to false.
	 */
	private boolean asAverage;

	/**
	 * Passed as the flag argument to every interval lookup. setIsInterval sets it and resetState2
	 * clears it. It never affects split lookups, which take asAverage instead.
	 */
	private boolean includeIntervals;

    private boolean autoAddPeriod;
    /**
     * Running length of the compact text in label. Once a part has been dropped for length, it
     * also includes the compact lengths of the dropped parts, so getNumber reports the size the
     * full compact text would have had.
     */
    private int counter;
    /**
     * Compact message text. Every setup method leaves it null through resetState2. resetFields
     * sets it to an empty string at the start of each build, before any concat.
     */
    private String label;
    /**
     * Full message text, built alongside label. endsWithTerminator reads only this field to choose
     * separators for both texts, so it must be non-null whenever parts are added; resetFields
     * ensures that.
     */
    private String title;
    /**
     * Length counter for title. appendMessage grows it when text is added, and appendPart also
     * adds the lengths of full parts it drops, mirroring counter.
     */
    private int count;
    /**
     * Position in the metric list of the first part that failed the length test, or -1 while every
     * part has fit. Once it is set, appendPart adds nothing more to label or title, though it
     * still adds lengths to the counters.
     */
    private int kind;
    /**
     * Value set by setDistance. getGrade returns it ahead of any live or stored lookup whenever
     * AppUtils.isValidValue accepts it. resetState2 sets it to -1.0.
     */
    private double distance;
    /**
     * Value set by setTime. resolveDuration returns it first when AppUtils.isPositive accepts it,
     * ahead of the live total or the stored run distance. resetState2 sets it to -1.0.
     */
    private double distanceOverride;
    private boolean splitFlag;
    private boolean intervalFlag;
    /**
     * When true, buildMessage for a non-demo message on an AtTimeInterval, AtDistanceInterval,
     * EndSplit or EndInterval trigger first calls notifyStateChange to queue a KML export.
     * MyFitnessPalMessage and FacebookDescription never queue one. resetState2 sets it to true.
     */
    private boolean isEnabled;

  /**
   * JSON handed unchanged to AnnouncementNotifier.presentNotification for Notify messages;
   * setExtras sets it and nothing here reads its contents.
   */
  private JSONObject extras;
    private static RepeatingTimer listener;
// FIELDS FOLLOW
private static RepeatingTimer ticker;
/**
 * Listener created by init() and subscribed to the significant-time-change notification; on that
 * name it calls resetCounters and ignores every other name. release() unsubscribes it from
 * everything and clears the field.
 */
private static ValueSink notificationListener;

    /**
     * Holds the two texts of the map-link part. The constructor stores its first argument as
     * fallbackText and its second as description. For buildMessage's result, getFallbackText
     * therefore returns the full link text and getDescription returns the shortened text, which
     * only the ShareType.Twitter branch sets.
     */
    private static final class LabelPair {
        private final String fallbackText;
        private final String description;

        LabelPair(String fallback, String desc) {
            fallbackText = fallback;
            description = desc;
        }

        String getDescription() {
            return description;
        }

        String getFallbackText() {
            return fallbackText;
        }
    }

    /**
     * Builds the CSV link line for email and calendar messages.
     *
     * @return Line to add to message body, null for other message targets
     */
    private String getCsvLink() {
        // Stays null for every target except Email and CalendarNote, so the dispatcher adds no CSV
        // part for chat-style or title targets.
        String result = null;
        if (messageType == ShareType.Email || messageType == ShareType.CalendarNote) {
            if (!demoMode) {
                // The export is queued only when the app is online and the selected activity is
                // not offline-enabled. The link text is built whether or not an export was queued,
                // and the same gate guards the GPX link.
                if (!AppUtils.appOffline && !Activity2.isSelectedOfflineEnabled()) {
                    RunStore.queueCsvExport(activityId);
                }
                String link = RunStore.buildRunFileUrl(activityId, "https", "csv", ViewType.Run);
                result = AppUtils.format(AppUtils.localize("AutoMessageLineSepCSVLinkFmt"), link);
            } else {
                // Demo mode links to a fixed sample file
                ActivityTypeInfo info = getActivity().getType();
                // Fixed sample path. AppUtils.serverHost() fills the first placeholder and the
                // demo activity type's name fills the second, so each activity type gets its own
                // sample file name.
                String render = "https://%s/a72e4afc2007f905/%s-20100301-1132.csv";
                String link = AppUtils.format(render, AppUtils.serverHost(), info.getName());
                result = AppUtils.format(AppUtils.localize("AutoMessageLineSepCSVLinkFmt"), link);
            }
        }
        return result;
    }

    /**
     * Cycle cadence part. It finds an integer cadence for the metric, from demo constants, the
     * live model or a stored or split/interval lookup, or keeps -1. It then picks the matching
     * format key and fills it with formatCadence. It returns null for metrics it does not list or
     * when no valid value is found.
     */
    private String buildCadenceMessage(MetricType4 type) {
        // getGrade and resolveDuration are read once up front and reused as the second-to-last
        // arguments of every split and interval lookup. -1.0 is passed when getGrade returns null.
        Double grade = getGrade();
        double validGrade = grade != null ? grade : -1.0;
        double elapsed = resolveDuration();
        int raw = -1;
        switch (type) {
            case CycleCadence:
                if (!demoMode) {
                    // Outside demo mode the instant cadence always comes from
                    // RunModel.getCurrentLap(true), whatever fromLiveSource says. Its index field
                    // is the value used, and a null sample keeps -1.
                    TimedIndex sample = RunModel.getCurrentLap(true);
                    if (sample != null) {
                        raw = sample.index;
                    }
                } else {
                    raw = 40;
                }
                break;
            case AverageCycleCadence:
                if (!demoMode) {
                    // A live run reads the aggregate from RunModel. A stored run loads only the
                    // AvgCrankRPM field of activityId's record, and a record that fails to load
                    // keeps -1.
                    if (fromLiveSource) {
                        Integer result = RunModel.getAvgCadence();
                        raw = result != null ? result : -1;
                    } else {
                        OptionSet fields = OptionSet.of(RunField.AvgCrankRPM);
                        RunStore run = RunStore.loadRun(activityId, fields);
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
                        RunStore run = RunStore.loadRun(activityId, fields);
                        if (run != null) {
                            raw = run.getMaxCrankRpm();
                        }
                    }
                } else {
                    raw = 80;
                }
                break;
            // All three split variants share one lookup. AppUtils.segmentPeriodOf(type) picks which
            // split the value comes from, so a new split type must also be known to metricColumn.
            case CurrentSplitAverageCycleCadence:
            case PreviousSplitAverageCycleCadence:
            case TrailingSplitAverageCycleCadence:
                if (!demoMode) {
                    Integer result = RunStore.splitAvgCadenceFor(activityId,
                            AppUtils.segmentPeriodOf(type), validGrade, elapsed, asAverage);
                    raw = result != null ? result : -1;
                } else {
                    raw = 60;
                }
                break;
            // Interval lookups take AppUtils.metricField instead of metricColumn, and they use
            // includeIntervals rather than asAverage.
            case CurrentIntervalAverageCycleCadence:
            case PreviousIntervalAverageCycleCadence:
                if (!demoMode) {
                    Integer result = RunStore.intervalAvgCadenceFor(activityId,
                            AppUtils.summaryPeriodOf(type), validGrade, elapsed, includeIntervals);
                    raw = result != null ? result : -1;
                } else {
                    raw = 60;
                }
                break;
            case CurrentSplitMaximumCycleCadence:
            case PreviousSplitMaximumCycleCadence:
            case TrailingSplitMaximumCycleCadence:
                if (!demoMode) {
                    Integer result = RunStore.splitMaxCadenceFor(activityId,
                            AppUtils.segmentPeriodOf(type), validGrade, elapsed, asAverage);
                    raw = result != null ? result : -1;
                } else {
                    raw = 80;
                }
                break;
            case CurrentIntervalMaximumCycleCadence:
            case PreviousIntervalMaximumCycleCadence:
                if (!demoMode) {
                    Integer result = RunStore.intervalMaxCadenceFor(activityId,
                            AppUtils.summaryPeriodOf(type), validGrade, elapsed, includeIntervals);
                    raw = result != null ? result : -1;
                } else {
                    raw = 80;
                }
                break;
            default:
                break;
        }
        String message = null;
        // Only a value accepted by AppUtils.isValidValue reaches the key switch. Otherwise message
        // stays null and buildMessageFields appends nothing for this metric.
        if (AppUtils.isValidValue(raw)) {
            String token = null;
            // Every metric has its own pair of keys: LineSep when isLineSeparated is true (Email,
            // CalendarNote, FacebookDescription) and CommaSep otherwise. A metric without a case
            // leaves token null.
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
                // Cadence is shown as a whole number through formatCadence.
                message = AppUtils.format(token, AppUtils.formatCadence(raw, true));
            }
        }
        return message;
    }

    /**
     * Direction part. Demo mode uses AppUtils.demoDirection; every other source reads
     * RunModel.getDirection(), stored activities included. Line-separated targets fill the
     * direction format with a DirectionCap* name and the others with a Direction* name. A
     * direction with no case leaves the result null.
     */
    private String buildDirectionMessage() {
        RunModel.CompassDirection direction;
        if (demoMode) {
            direction = AppUtils.demoDirection;
        } else {
            direction = RunModel.getDirection();
        }
        String message = null;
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
     * Shoes part. The id starts at -2 and keeps that value when no run record loads.
     * Shoes.isStoredId then filters it along with any other id it rejects, and a missing Shoes
     * object also gives null.
     */
    private String buildShoesMessage() {
        int id = -2;
        if (demoMode) {
            id = Shoes.getEffectiveSelectedId();
        } else if (fromLiveSource) {
            RunStore run = RunStore.loadRun(RunModel.getRunId(), OptionSet.of(RunField.ShoesID));
            if (run != null) {
                id = run.getShoesId();
            }
        } else {
            OptionSet fields = OptionSet.of(RunField.ShoesID);
            RunStore run = RunStore.loadRun(activityId, fields);
            if (run != null) {
                id = run.getShoesId();
            }
        }
        // Demo mode reaches this check with the effective selected id, so a demo message shows
        // shoes only when that id is a stored one.
        if (Shoes.isStoredId(id)) {
            Shoes shoes = Shoes.getById(id);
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
     * Speed part for the plain, average, fastest, split and interval speeds and their SpeedPace
     * twins. Each case puts a speed in raw or leaves -1.0. A valid value is rendered by
     * formatSpeed in the settings' distance unit inside the metric's format. buildMessageFields
     * sends SpeedPace metrics here only for speed-based activities.
     */
    private String buildSpeedMessage(MetricType4 type) {
        Double grade = getGrade();
        double raw = -1.0;
        double validGrade;
        if (grade != null) {
            validGrade = grade;
        } else {
            validGrade = -1.0;
        }
        double elapsed = resolveDuration();
        switch (type) {
            case Speed:
            case SpeedPace:
                if (!demoMode) {
                    if (fromLiveSource) {
                        Double result = RunModel.getSpeedFallback();
                        if (result != null) {
                            raw = result;
                        }
                    } else {
                        Double result = RunStore.getCurrentSpeed(activityId);
                        if (result != null) {
                            raw = result;
                        }
                    }
                } else {
                    // Demo speed is 12.3 divided by convertUnit(unit, 1.0). For example, a factor
                    // of 1.0 shows 12.3 and a factor of 2.0 shows 6.15. The averages use 11.7 and
                    // the fastest values 14.3 in the same way.
                    raw = 12.3 * (1.0 / AppUtils.convertUnit(RunModel.getSettings().getDistanceUnit(), 1.0));
                }
                break;
            case AverageSpeed:
            case AverageSpeedPace:
                if (!demoMode) {
                    if (fromLiveSource) {
                        Double result = RunModel.getAvgSpeed();
                        if (result != null) {
                            raw = result;
                        }
                    } else {
                        Double result = RunStore.getAverageSpeedForRun(activityId);
                        if (result != null) {
                            raw = result;
                        }
                    }
                } else {
                    raw = (1.0 / AppUtils.convertUnit(RunModel.getSettings().getDistanceUnit(), 1.0)) * 11.7;
                }
                break;
            case FastestSpeed:
            case FastestSpeedPace:
                if (!demoMode) {
                    if (fromLiveSource) {
                        Double result = RunModel.getFastestSpeed();
                        if (result != null) {
                            raw = result;
                        }
                    } else {
                        // A stored fastest speed comes from getFastestSpeedAndPace(activityId,
                        // true), the same call that buildPacePart uses for the stored fastest
                        // pace; a null result keeps -1.0.
                        RunStore.SpeedPace allTime = RunStore.getFastestSpeedAndPace(
                                activityId, true);
                        if (allTime != null) {
                            raw = allTime.getSpeed();
                        }
                    }
                } else {
                    raw = (1.0 / AppUtils.convertUnit(RunModel.getSettings().getDistanceUnit(), 1.0)) * 14.3;
                }
                break;
            // Split speeds use metricColumn with asAverage, and interval speeds below use
            // metricField with includeIntervals. Keep each pair together when adding a type.
            case CurrentSplitAverageSpeed:
            case CurrentSplitAverageSpeedPace:
            case PreviousSplitAverageSpeed:
            case PreviousSplitAverageSpeedPace:
            case TrailingSplitAverageSpeed:
            case TrailingSplitAverageSpeedPace:
                if (!demoMode) {
                    Double result = RunStore.splitAvgSpeedFor(activityId,
                            AppUtils.segmentPeriodOf(type), validGrade, elapsed, asAverage);
                    if (result != null) {
                        raw = result;
                    }
                } else {
                    raw = (1.0 / AppUtils.convertUnit(RunModel.getSettings().getDistanceUnit(), 1.0)) * 11.7;
                }
                break;
            case CurrentSplitFastestSpeed:
            case CurrentSplitFastestSpeedPace:
            case PreviousSplitFastestSpeed:
            case PreviousSplitFastestSpeedPace:
            case TrailingSplitFastestSpeed:
            case TrailingSplitFastestSpeedPace:
                if (!demoMode) {
                    Double result = RunStore.splitMaxSpeedFor(activityId,
                            AppUtils.segmentPeriodOf(type), validGrade, elapsed, asAverage);
                    if (result != null) {
                        raw = result;
                    }
                } else {
                    raw = (1.0 / AppUtils.convertUnit(RunModel.getSettings().getDistanceUnit(), 1.0)) * 14.3;
                }
                break;
            case CurrentIntervalAverageSpeed:
            case CurrentIntervalAverageSpeedPace:
            case PreviousIntervalAverageSpeed:
            case PreviousIntervalAverageSpeedPace:
                if (!demoMode) {
                    Double result = RunStore.intervalAvgSpeedFor(activityId,
                            AppUtils.summaryPeriodOf(type), validGrade, elapsed, includeIntervals);
                    if (result != null) {
                        raw = result;
                    }
                } else {
                    raw = (1.0 / AppUtils.convertUnit(RunModel.getSettings().getDistanceUnit(), 1.0)) * 11.7;
                }
                break;
            case CurrentIntervalFastestSpeed:
            case CurrentIntervalFastestSpeedPace:
            case PreviousIntervalFastestSpeed:
            case PreviousIntervalFastestSpeedPace:
                if (!demoMode) {
                    Double result = RunStore.intervalMaxSpeedFor(activityId,
                            AppUtils.summaryPeriodOf(type), validGrade, elapsed, includeIntervals);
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
            // longForm is passed to formatSpeed. It is true for line-separated targets and for
            // MyFitnessPalMessage, and false for the other comma-style targets.
            boolean longForm = isLineSeparated() ||
                    messageType == ShareType.FacebookDescription ||
                    messageType == ShareType.MyFitnessPalMessage;
            String token;
            switch (type) {
                case Speed:
                case SpeedPace:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepSpeedFmt" :
                            "AutoMessageCommaSepSpeedFmt");
                    break;
                case AverageSpeed:
                case AverageSpeedPace:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepAverageSpeedFmt" :
                            "AutoMessageCommaSepAverageSpeedFmt");
                    break;
                case FastestSpeed:
                case FastestSpeedPace:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepFastestSpeedFmt" :
                            "AutoMessageCommaSepFastestSpeedFmt");
                    break;
                case CurrentSplitAverageSpeed:
                case CurrentSplitAverageSpeedPace:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentSplitAverageSpeedFmt" :
                            "AutoMessageCommaSepCurrentSplitAverageSpeedFmt");
                    break;
                case PreviousSplitAverageSpeed:
                case PreviousSplitAverageSpeedPace:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousSplitAverageSpeedFmt" :
                            "AutoMessageCommaSepPreviousSplitAverageSpeedFmt");
                    break;
                case TrailingSplitAverageSpeed:
                case TrailingSplitAverageSpeedPace:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepTrailingSplitAverageSpeedFmt" :
                            "AutoMessageCommaSepTrailingSplitAverageSpeedFmt");
                    break;
                case CurrentSplitFastestSpeed:
                case CurrentSplitFastestSpeedPace:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentSplitFastestSpeedFmt" :
                            "AutoMessageCommaSepCurrentSplitFastestSpeedFmt");
                    break;
                case PreviousSplitFastestSpeed:
                case PreviousSplitFastestSpeedPace:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousSplitFastestSpeedFmt" :
                            "AutoMessageCommaSepPreviousSplitFastestSpeedFmt");
                    break;
                case TrailingSplitFastestSpeed:
                case TrailingSplitFastestSpeedPace:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepTrailingSplitFastestSpeedFmt" :
                            "AutoMessageCommaSepTrailingSplitFastestSpeedFmt");
                    break;
                case CurrentIntervalAverageSpeed:
                case CurrentIntervalAverageSpeedPace:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentIntervalAverageSpeedFmt" :
                            "AutoMessageCommaSepCurrentIntervalAverageSpeedFmt");
                    break;
                case PreviousIntervalAverageSpeed:
                case PreviousIntervalAverageSpeedPace:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousIntervalAverageSpeedFmt" :
                            "AutoMessageCommaSepPreviousIntervalAverageSpeedFmt");
                    break;
                case CurrentIntervalFastestSpeed:
                case CurrentIntervalFastestSpeedPace:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentIntervalFastestSpeedFmt" :
                            "AutoMessageCommaSepCurrentIntervalFastestSpeedFmt");
                    break;
                case PreviousIntervalFastestSpeed:
                case PreviousIntervalFastestSpeedPace:
                    token = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousIntervalFastestSpeedFmt" :
                            "AutoMessageCommaSepPreviousIntervalFastestSpeedFmt");
                    break;
                default:
                    token = null;
                    break;
            }
            // Metrics outside the listed cases leave token null here, so they return null even
            // when raw happened to be valid.
            if (token != null) {
                message = AppUtils.format(token,
                        AppUtils.formatSpeed(RunModel.getSettings().getDistanceUnit(), raw, longForm));
            }
        }
        return message;
    }

    /**
     * Ignores its argument. Through resetState it restarts the shared timer only when one is
     * currently running.
     */
    static void handleStateChange(boolean changed) {
        resetState();
    }

	/**
	 * Formats the message line for a distance metric.
	 *
	 * @return The formatted line, or null when no valid value is available.
	 */
	private String formatDistanceMessage (MetricType4 id) {

		// Distance part. value starts at -1.0, and AppUtils.isValidDistance decides at the end
		// whether a format is filled.
		String message = null;
		Double grade = getGrade();
		double value = -1.0;
		double currentGrade = (grade != null ? grade.doubleValue() : -1.0);
		// This local holds resolveDuration's value for the split and interval lookups and hides
		// the distance field inside this method.
		double distance = resolveDuration();
		switch (id) {
		case Distance:
			if (demoMode) {
				// Demo distance is 3.4 divided by convertDistance(unit, 1.0); with a factor of 1.0
				// it shows 3.4. The remaining-distance cases use 2.8 the same way.
				double candidate = AppUtils.convertDistance(RunModel.current().getDistanceUnit(), 1.0);
				value = 1.0 / candidate * 3.4;
			} else {
				// The whole-run distance is resolveDuration() itself: setTime's override when
				// positive, then the live total, then the stored distance, and 0 when no record
				// loads.
				value = resolveDuration();
			}
			break;
		case CurrentSplitDistance:
		case PreviousSplitDistance:
		case TrailingSplitDistance:
			if (demoMode) {
				double candidate = AppUtils.convertDistance(RunModel.current().getDistanceUnit(), 1.0);
				value = 1.0 / candidate * 3.4;
			} else {
				value = RunStore.splitDistanceFor(activityId, AppUtils.segmentPeriodOf(id), currentGrade, distance, asAverage);
			}
			break;
		case CurrentIntervalDistance:
		case PreviousIntervalDistance:
			if (demoMode) {
				double candidate = AppUtils.convertDistance(RunModel.current().getDistanceUnit(), 1.0);
				value = 1.0 / candidate * 3.4;
			} else {
				value = RunStore.intervalDistanceFor(
					activityId,
					AppUtils.summaryPeriodOf(id),
					currentGrade,
					distance,
					includeIntervals
				);
			}
			break;
		case RemainingDistance:
			if (demoMode) {
				double candidate = AppUtils.convertDistance(RunModel.current().getDistanceUnit(), 1.0);
				value = 1.0 / candidate * 2.8;
			} else if (fromLiveSource) {
				Double d = RunModel.remainingDistance();
				if (d != null) {
					value = d.doubleValue();
				}
			}
			break;
		case CurrentSplitRemainingDistance:
			if (demoMode) {
				double candidate = AppUtils.convertDistance(RunModel.current().getDistanceUnit(), 1.0);
				value = 1.0 / candidate * 2.8;
			} else if (fromLiveSource) {
				Double d = RunModel.currentSplitRemainingDistance();
				if (d != null) {
					value = d.doubleValue();
				}
			}
			break;
		case CurrentIntervalRemainingDistance:
			if (demoMode) {
				double candidate = AppUtils.convertDistance(RunModel.current().getDistanceUnit(), 1.0);
				value = 1.0 / candidate * 2.8;
			} else if (fromLiveSource) {
				Double d = RunModel.currentIntervalRemainingDistance();
				if (d != null) {
					value = d.doubleValue();
				}
			}
			break;
		default:
			break;
		}
		// This formatter gates on AppUtils.isValidDistance, unlike the speed and cadence
		// formatters, which use isValidValue. The distance text comes from formatDistance in
		// RunModel.current()'s unit.
		if (AppUtils.isValidDistance(value)) {
			String baseMessage = null;
			switch (id) {
			case Distance:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepDistanceFmt" : "AutoMessageCommaSepDistanceFmt");
				break;
			case CurrentSplitDistance:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentSplitDistanceFmt" : "AutoMessageCommaSepCurrentSplitDistanceFmt");
				break;
			case PreviousSplitDistance:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousSplitDistanceFmt" : "AutoMessageCommaSepPreviousSplitDistanceFmt");
				break;
			case TrailingSplitDistance:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepTrailingSplitDistanceFmt" : "AutoMessageCommaSepTrailingSplitDistanceFmt");
				break;
			case CurrentIntervalDistance:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentIntervalDistanceFmt" : "AutoMessageCommaSepCurrentIntervalDistanceFmt");
				break;
			case PreviousIntervalDistance:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousIntervalDistanceFmt" : "AutoMessageCommaSepPreviousIntervalDistanceFmt");
				break;
			case RemainingDistance:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepRemainingDistanceFmt" : "AutoMessageCommaSepRemainingDistanceFmt");
				break;
			case CurrentSplitRemainingDistance:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentSplitRemainingDistanceFmt" : "AutoMessageCommaSepCurrentSplitRemainingDistanceFmt");
				break;
			case CurrentIntervalRemainingDistance:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentIntervalRemainingDistanceFmt" : "AutoMessageCommaSepCurrentIntervalRemainingDistanceFmt");
				break;
			default:
				baseMessage = null;
				break;
			}
			if (baseMessage != null) {
				message = AppUtils.format(baseMessage, AppUtils.formatDistance(RunModel.current().getDistanceUnit(), value, false, true, false));
			}
		}
		return message;
	}

	/**
	 * Creates the shared timer once; every 60.0 units it calls resetNames().
	 */
	private static void initTimer() {
		// The null guard keeps one timer across repeated init() and resetState calls.
		// releaseSharedHandle must clear the field before a new timer can replace the old one.
		if (timer == null) {
			timer = new RepeatingTimer(60.0, new RepeatingTimer.TimerListener() {
				@Override
				void onFire(RepeatingTimer timer) {
					resetNames();
				}
			});
		}
	}

	/**
	 * Formats the message line for an elevation, ascent or descent metric.
	 *
	 * @return The formatted line, or null when no valid value is available.
	 */
	private String formatElevationMessage(MetricType4 id) {
		Double grade = getGrade();
		double currentGrade = (grade != null ? grade.doubleValue() : -1.0);
		double distance = resolveDuration();
		// value starts at 0.0, and a separate valid flag decides the output. An elevation reading
		// counts whenever one exists, whatever its sign, while ascent and descent count only above
		// zero.
		double value = 0.0;
		boolean valid = false;
		switch (id) {
		case Elevation:
			if (demoMode) {
				// Demo values divide 132 (elevation), 280 (ascent) or 140 (descent) by
				// convertElevation(unit, 1.0); with a factor of 1.0 those numbers show unchanged.
				double candidate = AppUtils.convertElevation(RunModel.current().getDistanceUnit(), 1.0);
				value = 1.0 / candidate * 132.0;
				valid = true;
			} else if (fromLiveSource) {
				Double d = RunModel.currentElevation();
				if (d != null) {
					value = d.doubleValue();
					valid = true;
				}
			} else {
				Double d = RunStore.getAltimeterAltitude(activityId);
				if (d != null) {
					value = d.doubleValue();
					valid = true;
				}
			}
			break;
		case Ascent:
			if (demoMode) {
				double candidate = AppUtils.convertElevation(RunModel.current().getDistanceUnit(), 1.0);
				value = 1.0 / candidate * 280.0;
				valid = true;
			} else if (fromLiveSource) {
				// A live ascent or descent is read as a plain double and accepted only above zero,
				// so a run with no climb yet shows no ascent part.
				value = RunModel.totalAscent();
				if (value > 0.0) {
					valid = true;
				}
			} else {
				RunStore activityLite = RunStore.loadRun(activityId, OptionSet.of(RunField.Ascent));
				if (activityLite != null) {
					value = activityLite.getAscent();
					if (value > 0.0) {
						valid = true;
					}
				}
			}
			break;
		case Descent:
			if (demoMode) {
				double candidate = AppUtils.convertElevation(RunModel.current().getDistanceUnit(), 1.0);
				value = 1.0 / candidate * 140.0;
				valid = true;
			} else if (fromLiveSource) {
				value = RunModel.totalDescent();
				if (value > 0.0) {
					valid = true;
				}
			} else {
				// A stored descent comes from RunStore.getDescent(activityId, true), while a
				// stored ascent loads the Ascent field of the run record.
				value = RunStore.getDescent(activityId, true);
				if (value > 0.0) {
					valid = true;
				}
			}
			break;
		case CurrentSplitAscent:
		case PreviousSplitAscent:
		case TrailingSplitAscent:
			if (demoMode) {
				double candidate = AppUtils.convertElevation(RunModel.current().getDistanceUnit(), 1.0);
				value = 1.0 / candidate * 280.0;
			} else {
				value = RunStore.splitAscentFor(activityId, AppUtils.segmentPeriodOf(id), currentGrade, distance, asAverage);
			}
			// Split and interval values, demo ones included, pass only when they are above zero; a
			// lookup result of 0.0 drops the part.
			if (value > 0.0) {
				valid = true;
			}
			break;
		case CurrentSplitDescent:
		case PreviousSplitDescent:
		case TrailingSplitDescent:
			if (demoMode) {
				double candidate = AppUtils.convertElevation(RunModel.current().getDistanceUnit(), 1.0);
				value = 1.0 / candidate * 140.0;
			} else {
				value = RunStore.splitDescentFor(activityId, AppUtils.segmentPeriodOf(id), currentGrade, distance, asAverage);
			}
			if (value > 0.0) {
				valid = true;
			}
			break;
		case CurrentIntervalAscent:
		case PreviousIntervalAscent:
			if (demoMode) {
				double candidate = AppUtils.convertElevation(RunModel.current().getDistanceUnit(), 1.0);
				value = 1.0 / candidate * 280.0;
			} else {
				value = RunStore.intervalAscentFor(activityId, AppUtils.summaryPeriodOf(id), currentGrade, distance, includeIntervals);
			}
			if (value > 0.0) {
				valid = true;
			}
			break;
		case CurrentIntervalDescent:
		case PreviousIntervalDescent:
			if (demoMode) {
				double candidate = AppUtils.convertElevation(RunModel.current().getDistanceUnit(), 1.0);
				value = 1.0 / candidate * 140.0;
			} else {
				value = RunStore.intervalDescentFor(activityId, AppUtils.summaryPeriodOf(id), currentGrade, distance, includeIntervals);
			}
			if (value > 0.0) {
				valid = true;
			}
			break;
		default:
			break;
		}
		String message = null;
		if (valid) {
			String baseMessage = null;
			switch (id) {
			case Elevation:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepElevationFmt" : "AutoMessageCommaSepElevationFmt");
				break;
			case Ascent:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepAscentFmt" : "AutoMessageCommaSepAscentFmt");
				break;
			case Descent:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepDescentFmt" : "AutoMessageCommaSepDescentFmt");
				break;
			case CurrentSplitAscent:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentSplitAscentFmt" : "AutoMessageCommaSepCurrentSplitAscentFmt");
				break;
			case PreviousSplitAscent:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousSplitAscentFmt" : "AutoMessageCommaSepPreviousSplitAscentFmt");
				break;
			case TrailingSplitAscent:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepTrailingSplitAscentFmt" : "AutoMessageCommaSepTrailingSplitAscentFmt");
				break;
			case CurrentSplitDescent:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentSplitDescentFmt" : "AutoMessageCommaSepCurrentSplitDescentFmt");
				break;
			case PreviousSplitDescent:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousSplitDescentFmt" : "AutoMessageCommaSepPreviousSplitDescentFmt");
				break;
			case TrailingSplitDescent:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepTrailingSplitDescentFmt" : "AutoMessageCommaSepTrailingSplitDescentFmt");
				break;
			case CurrentIntervalAscent:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentIntervalAscentFmt" : "AutoMessageCommaSepCurrentIntervalAscentFmt");
				break;
			case PreviousIntervalAscent:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousIntervalAscentFmt" : "AutoMessageCommaSepPreviousIntervalAscentFmt");
				break;
			case CurrentIntervalDescent:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentIntervalDescentFmt" : "AutoMessageCommaSepCurrentIntervalDescentFmt");
				break;
			case PreviousIntervalDescent:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousIntervalDescentFmt" : "AutoMessageCommaSepPreviousIntervalDescentFmt");
				break;
			default:
				baseMessage = null;
				break;
			}
			if (baseMessage != null) {
				// Elevation text comes from formatElevation in RunModel.current()'s distance unit,
				// so the unit setting decides metres or feet as that helper maps it.
				message = AppUtils.format(baseMessage, AppUtils.formatElevation(RunModel.current().getDistanceUnit(), value, true, false));
			}
		}
		return message;
	}

	/**
	 * Formats the message line for a step cadence metric.
	 *
	 * @return The formatted line, or null when no valid value is available.
	 */
	private String formatCadenceMessage (MetricType4 id) {
		Double grade = getGrade();
		double currentGrade = grade != null ? grade.doubleValue() : -1.0;
		double distance = resolveDuration();
		String message = null;
		// Step cadence part. value starts at -1 and keeps it whenever a lookup returns null or the
		// stored record fails to load. AppUtils.isValidCadence then drops the part.
		int value = -1;
		switch (id) {
		case StepCadence:
			if (demoMode) {
				value = 150;
			} else {
				// Outside demo mode the instant step cadence is always read from RunModel, stored
				// activities included.
				Integer i = RunModel.stepCadence();
				if (i != null) {
					value = i.intValue();
				}
			}
			break;
		case AverageStepCadence:
			if (demoMode) {
				value = 120;
			} else if (fromLiveSource) {
				Integer i = RunModel.averageStepCadence();
				if (i != null) {
					value = i.intValue();
				}
			} else {
				// A stored average loads only the AvgStepsPM field; the maximum below loads
				// MaxStepsPM. A live run reads RunModel instead.
				OptionSet record = OptionSet.of(RunField.AvgStepsPM);
				RunStore run_ = RunStore.loadRun(activityId, record);
				if (run_ != null) value = run_.getAvgStepsPerMinute();
			}
			break;
		case MaximumStepCadence:
			if (demoMode) {
				value = 180;
			} else if (fromLiveSource) {
				Integer i = RunModel.maximumStepCadence();
				if (i != null) {
					value = i.intValue();
				}
			} else {
				OptionSet record = OptionSet.of(RunField.MaxStepsPM);
				RunStore run_ = RunStore.loadRun(activityId, record);
				if (run_ != null) value = run_.getMaxStepsPerMinute();
			}
			break;
		case CurrentSplitAverageStepCadence:
		case PreviousSplitAverageStepCadence:
		case TrailingSplitAverageStepCadence:
			if (demoMode) {
				value = 120;
			} else {
				Integer i = RunStore.splitAvgStepRateFor(
					activityId,
					AppUtils.segmentPeriodOf(id),
					currentGrade,
					distance,
					asAverage
				);
				if (i != null) {
					value = i.intValue();
				}
			}
			break;
		case CurrentIntervalAverageStepCadence:
		case PreviousIntervalAverageStepCadence:
			if (demoMode) {
				value = 120;
			} else {
				// The interval-average step lookup takes one more trailing argument than the
				// others, passed as false here. The interval-maximum lookup has no such argument.
				Integer i = RunStore.intervalAvgStepRateFor(
					activityId,
					AppUtils.summaryPeriodOf(id),
					currentGrade,
					distance,
					includeIntervals,
					false
				);
				if (i != null) {
					value = i.intValue();
				}
			}
			break;
		case CurrentSplitMaximumStepCadence:
		case PreviousSplitMaximumStepCadence:
		case TrailingSplitMaximumStepCadence:
			if (demoMode) {
				value = 180;
			} else {
				Integer i = RunStore.splitMaxStepRateFor(
					activityId,
					AppUtils.segmentPeriodOf(id),
					currentGrade,
					distance,
					asAverage
				);
				if (i != null) {
					value = i.intValue();
				}
			}
			break;
		case CurrentIntervalMaximumStepCadence:
		case PreviousIntervalMaximumStepCadence:
			if (demoMode) {
				value = 180;
			} else {
				Integer i = RunStore.intervalMaxStepRateFor(
					activityId,
					AppUtils.summaryPeriodOf(id),
					currentGrade,
					distance,
					includeIntervals
				);
				if (i != null) {
					value = i.intValue();
				}
			}
			break;
		default:
			break;
		}
		if (AppUtils.isValidCadence(value)) {
			String baseMessage = null;
			switch (id) {
			case StepCadence:
				baseMessage = 
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepStepCadenceFmt" : "AutoMessageCommaSepStepCadenceFmt");
				break;
			case AverageStepCadence:
				baseMessage = 
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepAverageStepCadenceFmt" : "AutoMessageCommaSepAverageStepCadenceFmt");
				break;
			case MaximumStepCadence:
				baseMessage = 
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepMaximumStepCadenceFmt" : "AutoMessageCommaSepMaximumStepCadenceFmt");
				break;
			case CurrentSplitAverageStepCadence:
				baseMessage = 
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentSplitAverageStepCadenceFmt" : "AutoMessageCommaSepCurrentSplitAverageStepCadenceFmt");
				break;
			case PreviousSplitAverageStepCadence:
				baseMessage = 
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousSplitAverageStepCadenceFmt" : "AutoMessageCommaSepPreviousSplitAverageStepCadenceFmt");
				break;
			case TrailingSplitAverageStepCadence:
				baseMessage = 
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepTrailingSplitAverageStepCadenceFmt" : "AutoMessageCommaSepTrailingSplitAverageStepCadenceFmt");
				break;
			case CurrentIntervalAverageStepCadence:
				baseMessage = 
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentIntervalAverageStepCadenceFmt" : "AutoMessageCommaSepCurrentIntervalAverageStepCadenceFmt");
				break;
			case PreviousIntervalAverageStepCadence:
				baseMessage = 
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousIntervalAverageStepCadenceFmt" : "AutoMessageCommaSepPreviousIntervalAverageStepCadenceFmt");
				break;
			case CurrentSplitMaximumStepCadence:
				baseMessage = 
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentSplitMaximumStepCadenceFmt" : "AutoMessageCommaSepCurrentSplitMaximumStepCadenceFmt");
				break;
			case PreviousSplitMaximumStepCadence:
				baseMessage =
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousSplitMaximumStepCadenceFmt" : "AutoMessageCommaSepPreviousSplitMaximumStepCadenceFmt");
				break;
			case TrailingSplitMaximumStepCadence:
				baseMessage =
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepTrailingSplitMaximumStepCadenceFmt" : "AutoMessageCommaSepTrailingSplitMaximumStepCadenceFmt");
				break;
			case CurrentIntervalMaximumStepCadence:
				baseMessage =
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentIntervalMaximumStepCadenceFmt" : "AutoMessageCommaSepCurrentIntervalMaximumStepCadenceFmt");
				break;
			case PreviousIntervalMaximumStepCadence:
				baseMessage =
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousIntervalMaximumStepCadenceFmt" : "AutoMessageCommaSepPreviousIntervalMaximumStepCadenceFmt");
				break;
			default:
				baseMessage = null;
				break;
			}
			if (baseMessage != null) {
				// Demo values 150, 120 and 180 go through the same isValidCadence gate and
				// formatCadence call as real values.
				message = AppUtils.format(baseMessage, AppUtils.formatCadence(value, true));
			}
		}
		return message;
	}

	/**
	 * Length of the closing text that buildMessageTemplate would add. appendPart calls it with
	 * true so a part is accepted only when there is room for that ending; a null template counts
	 * as 0.
	 */
	private int messageLength (boolean includingComment) {
		String template = buildMessageTemplate(includingComment);
		return (template != null ? template.length() : 0);
	}

	/**
	 * Formats the message line for a step count metric.
	 *
	 * @return The formatted line, or null when no valid value is available.
	 */
	private String formatStepsMessage (MetricType4 id) {
		Double grade = getGrade();
		double currentGrade = grade != null ? grade.doubleValue() : -1.0;
		double distance = resolveDuration();
		String message = null;
		// Step count part. value starts at -1 and stays there when a lookup returns null.
		// AppUtils.isValidStepCount decides whether formatSteps fills the metric's format.
		int value = -1;
		switch (id) {
		case Steps:
			if (demoMode) {
				value = 100;
			} else {
				// Outside demo mode the whole-run step count always comes from RunModel.steps(),
				// whatever fromLiveSource says.
				Integer i = RunModel.steps();
				if (i != null) value = i.intValue();
			}
			break;
		case CurrentSplitSteps:
		case PreviousSplitSteps:
		case TrailingSplitSteps:
			if (demoMode) {
				value = 100;
			} else {
				Integer i = RunStore.splitStepsFor(
					activityId,
					AppUtils.segmentPeriodOf(id),
					currentGrade,
					distance,
					asAverage
				);
				if (i != null) value = i.intValue();
			}
			break;
		case CurrentIntervalSteps:
		case PreviousIntervalSteps:
			if (demoMode) {
				value = 100;
			} else {
				Integer i = RunStore.intervalStepsFor(
					activityId,
					AppUtils.summaryPeriodOf(id),
					currentGrade,
					distance,
					includeIntervals
				);
				if (i != null) value = i.intValue();
			}
			break;
		default:
			break;
		}
		if (AppUtils.isValidStepCount(value)) {
			String baseMessage = null;
			switch (id) {
			case Steps:
				baseMessage =
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepStepsFmt" : "AutoMessageCommaSepStepsFmt");
				break;
			case CurrentSplitSteps:
				baseMessage =
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentSplitStepsFmt" : "AutoMessageCommaSepCurrentSplitStepsFmt");
				break;
			case PreviousSplitSteps:
				baseMessage =
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousSplitStepsFmt" : "AutoMessageCommaSepPreviousSplitStepsFmt");
				break;
			case TrailingSplitSteps:
				baseMessage =
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepTrailingSplitStepsFmt" : "AutoMessageCommaSepTrailingSplitStepsFmt");
				break;
			case CurrentIntervalSteps:
				baseMessage =
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentIntervalStepsFmt" : "AutoMessageCommaSepCurrentIntervalStepsFmt");
				break;
			case PreviousIntervalSteps:
				baseMessage =
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousIntervalStepsFmt" : "AutoMessageCommaSepPreviousIntervalStepsFmt");
				break;
			default:
				baseMessage = null;
				break;
			}
			if (baseMessage != null) {
				message = AppUtils.format(baseMessage, AppUtils.formatSteps(value, true));
			}
		}
		return message;
	}

	/**
	 * Builds the text that ends a message, depending on the share type.
	 *
	 * @param includingComment True when the message also carries a user comment.
	 * @return The closing text, or null when the share type has none.
	 */
	private String buildMessageTemplate(boolean includingComment) {
		// Email always ends with the signature. The footer heading, body and link follow only when
		// EmailUpdates is enabled. With includingComment true the signature is preceded by a blank
		// line instead of a single newline.
		if (messageType == ShareType.Email) {
			if (EmailUpdates.isEnabled()) {
				return AppUtils.format(
					(includingComment ? "\n\n%s\n\n%s\n%s\n%s\n" : "\n%s\n\n%s\n%s\n%s\n"),
					AppUtils.getEmailSignature(),
					AppUtils.footerHeading(),
					AppUtils.footerBody(),
					AppUtils.footerLink(true)
				);
			}
			return AppUtils.format(
				(includingComment ? "\n\n%s\n" : "\n%s\n"),
				AppUtils.getEmailSignature()
			);
		}
		String message = null;
		// CalendarTitle, DailymileTitle, FacebookTitle and FacebookDescription never get an
		// ending, so null is returned for them.
		if (messageType != ShareType.CalendarTitle
				&& messageType != ShareType.DailymileTitle
				&& messageType != ShareType.FacebookTitle
				&& messageType != ShareType.FacebookDescription) {
			if (messageType == ShareType.CalendarNote) {
				// CalendarNote ends with a newline only when a comment-style ending is requested;
				// otherwise message is still null here.
				return includingComment ? "\n" : message;
			}
			// The remaining targets, such as Notify or ShareType.Twitter, end with a single period
			// when asked. This is the one character messageLength reserves for them.
			if (includingComment) message = ".";
		}
		return message;
	}

	/**
	 * Cancels and clears the shared timer without making a new one. Afterwards resetState does
	 * nothing until init() runs initTimer again.
	 */
	static void refresh() {
		releaseSharedHandle();
	}

    /**
     * Checks whether the last character of title passes the line or comma terminator test for this
     * target; an empty title counts as not terminated. title must be non-null, so this only works
     * after resetFields has run.
     */
    private boolean endsWithTerminator() {
        int length = title.length();
        boolean endsWithTerminator = false;
        if (length > 0) {
            String lastChar = AppUtils.characterAt(title, length - 1);
            endsWithTerminator = isLineSeparated() ? AppUtils.isLineTerminator(lastChar) : AppUtils.isCommaTerminator(lastChar);
        }
        return endsWithTerminator;
    }

    /**
     * Called by refresh, resetState and release. Clearing the field after cancelling lets
     * initTimer build a fresh timer.
     */
    private static void releaseSharedHandle() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * FIT link part for Email and CalendarNote only. Unlike the CSV and GPX links, the export here
     * is gated by AppUtils.suppressExports rather than AppUtils.appOffline. The offline-enabled
     * check is the same.
     */
    private String getFitLink() {
        if (messageType != ShareType.Email && messageType != ShareType.CalendarNote) {
            return null;
        }
        String url;
        if (demoMode) {
            ActivityTypeInfo run = getActivity().getType();
            // The demo link uses the same fixed sample path and activity type name as the other
            // demo file links, with a .fit extension.
            url = AppUtils.format("https://%s/a72e4afc2007f905/%s-20100301-1132.fit", AppUtils.serverHost(), run.getName());
        } else {
            if (!AppUtils.suppressExports && !Activity2.isSelectedOfflineEnabled()) {
                RunStore.queueFitExport(activityId);
            }

            url = RunStore.buildRunFileUrl(activityId, "https", "fit", ViewType.Run);
        }
        return AppUtils.format(AppUtils.localize("AutoMessageLineSepFITLinkFmt"), url);
    }

    /**
     * TCX counterpart of getFitLink. It has the same target filter and export gate and builds a
     * .tcx file link.
     */
    private String getTcxLink() {
        if (messageType != ShareType.Email && messageType != ShareType.CalendarNote) {
            return null;
        }
        String url;
        if (demoMode) {
            ActivityTypeInfo run = getActivity().getType();
            url = AppUtils.format("https://%s/a72e4afc2007f905/%s-20100301-1132.tcx", AppUtils.serverHost(), run.getName());
        } else {
            if (!AppUtils.suppressExports && !Activity2.isSelectedOfflineEnabled()) {
                RunStore.queueTcxExport(activityId);
            }

            url = RunStore.buildRunFileUrl(activityId, "https", "tcx", ViewType.Run);
        }
        return AppUtils.format(AppUtils.localize("AutoMessageLineSepTCXLinkFmt"), url);
    }

    /**
     * Distance comparison against ranked efforts. In demo mode the delta is -0.01 divided by the
     * distance factor, so formatModeDelta picks a Behind Best format. Otherwise
     * Route.findNearestSlowerLevel gets resolveDuration()'s value, and ComparisonMode.None drops
     * the part.
     */
    private String getBestTiming() {
        if (demoMode) {
            double value = 1.0 / AppUtils.convertDistance(RunModel.getActiveActivity().getDistanceUnit(), 1.0) * -0.01;
            return formatModeDelta(ComparisonMode.Best, value);
        } else {
            Route.NearestSlowerLevel nearestUserLevel = Route.findNearestSlowerLevel(resolveDuration(), activityId);
            return nearestUserLevel.getLevel() != ComparisonMode.None ? formatModeDelta(nearestUserLevel.getLevel(), nearestUserLevel.getDelta()) : null;
        }
    }

    /**
     * Stopped-time and remaining-time part. getGrade's value, -1.0 when null, and
     * resolveDuration's value are passed to the split and interval stopped-time lookups. value
     * starts at -1.0.
     */
    private String getClockDuration(MetricType4 metricType) {
        Double runTime = getGrade();
        double runTimeValue = -1.0;
        if (runTime != null) {
            runTimeValue = runTime;
        }
        double runDistance = resolveDuration();
        double value = -1.0;
        switch (metricType) {
            case StoppedTime:
                if (demoMode) {
                    value = 146.4;
                } else if (fromLiveSource) {
                    value = RunModel.getStoppedTime();
                } else {
                    RunStore.RunInfo runInfo = RunStore.getRunInfo(activityId);
                    // A stored record that fails to load gives 0.0 here, not -1.0. The
                    // isValidValue check below decides whether that zero is shown.
                    value = runInfo != null ? runInfo.getStoppedTime() : 0.0;
                }
                break;
            case CurrentSplitStoppedTime:
            case PreviousSplitStoppedTime:
            case TrailingSplitStoppedTime:
                if (demoMode) {
                    value = 146.4;
                } else {
                    value = RunStore.splitStoppedTimeFor(activityId, AppUtils.segmentPeriodOf(metricType), runTimeValue, runDistance, asAverage);
                }
                break;
            case CurrentIntervalStoppedTime:
            case PreviousIntervalStoppedTime:
                if (demoMode) {
                    value = 146.4;
                } else {
                    value = RunStore.intervalStoppedTimeFor(activityId, AppUtils.summaryPeriodOf(metricType), runTimeValue, runDistance, includeIntervals);
                }
                break;
            case RemainingTime:
                if (demoMode) {
                    value = 1179.6;
                } else {
                    value = 0.0;
                    // Overall remaining time needs a live run and a non-null getGrade value, which
                    // is also the argument to RunModel.getRemainingTime. In every other case it
                    // stays 0.0.
                    if (fromLiveSource && runTime != null) {
                        Double remainingTime = RunModel.getRemainingTime(runTimeValue);
                        if (remainingTime != null) {
                            value = remainingTime;
                        }
                    }
                }
                break;
            case CurrentSplitRemainingTime:
                if (demoMode) {
                    value = 1179.6;
                } else {
                    value = 0.0;
                    // Split and interval remaining times need only a live run. A stored activity
                    // keeps 0.0.
                    if (fromLiveSource) {
                        Double splitRemainingTime = RunModel.getSplitRemainingTime();
                        if (splitRemainingTime != null) {
                            value = splitRemainingTime;
                        }
                    }
                }
                break;
            case CurrentIntervalRemainingTime:
                if (demoMode) {
                    value = 1179.6;
                } else {
                    value = 0.0;
                    if (fromLiveSource) {
                        Double intervalRemainingTime = RunModel.getIntervalRemainingTime();
                        if (intervalRemainingTime != null) {
                            value = intervalRemainingTime;
                        }
                    }
                }
                break;
            default:
                break;
        }

        // Durations beyond 99:59:59 are shown as zero
        if (value > 359999) {
            value = 0;
        }
        String localTemplate;
        // Example: 360000 seconds was set to 0 just above and then meets this check like any other
        // value; 359999 is kept as it is.
        if (!AppUtils.isValidValue(value)) {
            localTemplate = null;
        } else {
            switch (metricType) {
                case StoppedTime:
                    localTemplate = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepStoppedTimeFmt" : "AutoMessageCommaSepStoppedTimeFmt");
                    break;
                case CurrentSplitStoppedTime:
                    localTemplate = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentSplitStoppedTimeFmt" : "AutoMessageCommaSepCurrentSplitStoppedTimeFmt");
                    break;
                case PreviousSplitStoppedTime:
                    localTemplate = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousSplitStoppedTimeFmt" : "AutoMessageCommaSepPreviousSplitStoppedTimeFmt");
                    break;
                case TrailingSplitStoppedTime:
                    localTemplate = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepTrailingSplitStoppedTimeFmt" : "AutoMessageCommaSepTrailingSplitStoppedTimeFmt");
                    break;
                case CurrentIntervalStoppedTime:
                    localTemplate = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentIntervalStoppedTimeFmt" : "AutoMessageCommaSepCurrentIntervalStoppedTimeFmt");
                    break;
                case PreviousIntervalStoppedTime:
                    localTemplate = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousIntervalStoppedTimeFmt" : "AutoMessageCommaSepPreviousIntervalStoppedTimeFmt");
                    break;
                case RemainingTime:
                    localTemplate = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepRemainingTimeFmt" : "AutoMessageCommaSepRemainingTimeFmt");
                    break;
                case CurrentSplitRemainingTime:
                    localTemplate = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentSplitRemainingTimeFmt" : "AutoMessageCommaSepCurrentSplitRemainingTimeFmt");
                    break;
                case CurrentIntervalRemainingTime:
                    localTemplate = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentIntervalRemainingTimeFmt" : "AutoMessageCommaSepCurrentIntervalRemainingTimeFmt");
                    break;
                default:
                    localTemplate = null;
                    break;
            }
            // The chosen format gets formatDuration's text as its only argument. A metric without
            // a case leaves localTemplate null, so nothing is formatted.
            localTemplate = localTemplate != null ? AppUtils.format(localTemplate, TimeFormat.formatDuration(value, false)) : null;
        }
        return localTemplate;
    }

    /**
     * Time comparison, the counterpart of getBestTiming. Demo mode shows a delta of -33.6 seconds,
     * which reads as behind best. Otherwise findNearestFasterLevel gets getGrade's value. A null
     * run time or ComparisonMode.None gives null.
     */
    private String getBestSpan() {
        if (demoMode) {
            return formatModeTimeDelta(ComparisonMode.Best, -33.6);
        } else {
            Double runTime = getGrade();
            if (runTime != null) {
                Route.NearestFasterLevel nearestUserLevel = Route.findNearestFasterLevel(runTime, activityId);
                if (nearestUserLevel.getLevel() != ComparisonMode.None) {
                    return formatModeTimeDelta(nearestUserLevel.getLevel(), nearestUserLevel.getDelta());
                }
            }

            return null;
        }
    }

    /**
     * Reached from the timer through resetNames. It queues a timed KML export only when auto
     * messaging is on, an email trigger is enabled or MyFitnessPalLink is supported, the run is
     * Running or Stopped, and exports are not suppressed.
     */
    private static void notifyStatus() {
        if (AppUtils.autoMessagingEnabled && (EmailUpdates.hasTriggerEnabled() || MyFitnessPalLink.isSupported())) {
            RunState state = RunModel.getRunState();
            if ((state == RunState.Running || state == RunState.Stopped) && !AppUtils.suppressExports) {
                // A stopped run is exported as LapEvent.OnStop and a running one as
                // AtTimeInterval; 310.0 is passed through unchanged.
                RunStore.queueKmlExportTimed(RunModel.getRunId(), state == RunState.Stopped ? LapEvent.OnStop : LapEvent.AtTimeInterval, 310.0);
            }
        }
    }

    /**
     * Distance gap to each competitor run on the route, in Route.getRunIds order. Demo mode shows
     * one named entry with 0.5 divided by the distance factor, which reads as ahead. A route id
     * rejected by isRealRouteId, or a null id list, gives null.
     */
    private String getCompetitor() {
        String result = null;
        if (demoMode) {
            double value = 1.0 / AppUtils.convertDistance(RunModel.getActiveActivity().getDistanceUnit(), 1.0) * 0.5;
            result = formatCompetitorDelta(AppUtils.localize("CompetitorDemoName1"), value);
        } else if (Route.isRealRouteId(getRouteId())) {
            ArrayList<Integer> runIds = Route.getRunIds(getRouteId());
            if (runIds != null) {
                double distance = resolveDuration();
                for (Integer runId : runIds) {
                    int id = runId;
                    String text = formatCompetitorDelta(getCompetitorText(id), Route.getBehindBy(distance, activityId, id));
                    // Entries are joined with "\n" for line-separated targets and ", " otherwise.
                    // For example, texts A and then B become "A, B" on a comma target.
                    result = result != null ? AppUtils.format(isLineSeparated() ? "%s\n%s" : "%s, %s", result, text) : text;
                }
            }
        }

        return result;
    }

    /**
     * Run time plus stopped time. It never returns null, so the dispatcher appends it without a
     * check. In demo mode 1039.8 + 146.4 = 1186.2 seconds. A missing run time or a missing record
     * adds 0.
     */
    private String getTotalTime() {
        double value = 0;
        if (demoMode) {
            value = 1039.8;
        } else {
            Double runTime = getGrade();
            if (runTime != null) {
                value = runTime;
            }
        }
        double stoppedTime = 0;
        if (demoMode) {
            stoppedTime = 146.4;
        } else if (fromLiveSource) {
            stoppedTime = RunModel.getStoppedTime();
        } else {
            RunStore.RunInfo runInfo = RunStore.getRunInfo(activityId);
            if (runInfo != null) {
                stoppedTime = runInfo.getStoppedTime();
            }
        }

        // The 359999-second cap applies to the sum, so two parts that each fit can still total
        // more and show as zero.
        double result = value + stoppedTime;
        // Durations beyond 99:59:59 are shown as zero
        if (result > 359999) {
            result = 0;
        }

        return AppUtils.format(AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepTotalTimeFmt" : "AutoMessageCommaSepTotalTimeFmt"), TimeFormat.formatDuration(result, false));
    }

    /**
     * Time-gap version of getCompetitor. It needs a non-null getGrade value, asks Route.getAheadBy
     * for each run, and in demo mode shows 195.0 seconds ahead for the sample competitor.
     */
    private String getCompetitorPace() {
        String result = null;
        if (demoMode) {
            result = formatCompetitorTimeDelta(AppUtils.localize("CompetitorDemoName1"), 195.0);
        } else if (Route.isRealRouteId(getRouteId())) {
            Double runTime = getGrade();
            if (runTime != null) {
                ArrayList<Integer> runIds = Route.getRunIds(getRouteId());
                if (runIds != null) {
                    for (Integer runId : runIds) {
                        int id = runId;
                        String text = formatCompetitorTimeDelta(getCompetitorText(id), Route.getAheadBy(runTime, activityId, id));
                        result = result != null ? AppUtils.format(isLineSeparated() ? "%s\n%s" : "%s, %s", result, text) : text;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Restarts the timer only when one is running, so calls after release() or refresh() never
     * start a timer by themselves.
     */
    private static void resetState() {
        if (timer != null) {
            releaseSharedHandle();
            initTimer();
        }
    }

    /**
     * Builds both texts from scratch. It takes the target's metric list, resets the state, adds
     * the trigger header, adds one part per metric in list order, then adds the closing text.
     * Every getter calls it, so each call repeats all lookups and any export queueing done by the
     * link builders.
     */
    private void buildMessageFields() {
        // This local is the metric's position in the list, passed as the part index. It increases
        // for every metric whether or not text was produced, and it hides the counter field inside
        // this method.
        int counter = 0;
        String metricList;
        // FacebookTitle and FacebookDescription use fixed lists. Email and Notify lists depend on
        // the trigger, and the calendar and MyFitnessPalMessage lists come from their settings.
        // Any other target passes null to parseList.
        switch (messageType) {
            case FacebookTitle:
                metricList = MetricType4.toCsv(MetricType4.Activity, MetricType4.Route);
                break;
            case FacebookDescription:
                metricList = MetricType4.toCsv(MetricType4.RunTime, MetricType4.Distance, MetricType4.AverageSpeedPace);
                break;
            case Email:
                metricList = EmailUpdates.getItemsFor(trigger);
                break;
            case CalendarTitle:
                metricList = CalendarSettings.getTitleItems();
                break;
            case CalendarNote:
                metricList = CalendarSettings.getNoteItems();
                break;
            case Notify:
                metricList = AnnouncementNotifier.getItemsFor(trigger);
                break;
            case MyFitnessPalMessage:
                metricList = MyFitnessPalLink.getDoneItems();
                break;
            default:
                metricList = null;
                break;
        }

        ArrayList<MetricType4> metrics = MetricType4.parseList(metricList);
        // Runs after the list is parsed and before anything is appended, so label and title are
        // empty strings and kind is -1 for this build.
        resetFields();

        // The trigger header is added directly rather than through appendPart, so it gets no
        // separator and no length check.
        String message2 = buildMessage2();
        if (message2 != null) {
            appendText(message2);
            appendMessage(message2);
        }

        for (MetricType4 type : metrics) {
            String text;
            // Cases are MetricType4 ordinals
            switch (type.ordinal()) {
                case 1:
                case 78:
                case 114:
                case 146:
                case 94:
                case 130:
                    // Each group of ordinals goes to one formatter. Any ordinal not listed in the
                    // switch adds nothing but still advances the position.
                    text = formatRunTime(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 2:
                case 79:
                case 115:
                case 147:
                case 95:
                case 131:
                case 15:
                case 111:
                case 113:
                    // These ordinals go to getClockDuration, which returns null for metrics
                    // outside its own cases.
                    text = getClockDuration(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 3:
                case 80:
                case 116:
                case 148:
                case 96:
                case 132:
                case 4:
                case 110:
                case 112:
                    // These ordinals go to formatDistanceMessage; a null result means no valid
                    // distance or no format.
                    text = formatDistanceMessage(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 26:
                case 28:
                case 30:
                case 81:
                case 117:
                case 32:
                case 84:
                case 120:
                case 149:
                case 97:
                case 133:
                case 100:
                case 136:
                    text = buildSpeedMessage(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 5:
                case 6:
                case 16:
                case 83:
                case 119:
                case 22:
                case 86:
                case 122:
                case 151:
                case 99:
                case 135:
                case 102:
                case 138:
                    // This group goes to the speed formatter for speed-based activities and to the
                    // pace formatter otherwise. That is why both formatters accept the SpeedPace
                    // metrics.
                    text = getActivity().isSpeedBased() ? buildSpeedMessage(type) : buildPacePart(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 27:
                case 29:
                case 31:
                case 82:
                case 118:
                case 33:
                case 85:
                case 121:
                case 150:
                case 98:
                case 134:
                case 101:
                case 137:
                    // Pace-only ordinals always use buildPacePart, whatever the activity type.
                    text = buildPacePart(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 7:
                case 9:
                case 21:
                case 87:
                case 123:
                case 152:
                case 88:
                case 124:
                case 153:
                case 103:
                case 139:
                case 104:
                case 140:
                    text = formatElevationMessage(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 8:
                case 89:
                case 125:
                case 154:
                case 105:
                case 141:
                    // The calorie ordinals go to getMetricValue, which chooses calorie or energy
                    // wording itself.
                    text = getMetricValue(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 37:
                case 38:
                case 39:
                case 90:
                case 126:
                case 155:
                case 106:
                case 142:
                case 91:
                case 127:
                case 156:
                case 107:
                case 143:
                    text = buildHeartRateText(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 40:
                case 41:
                case 42:
                case 92:
                case 128:
                case 157:
                case 108:
                case 144:
                case 93:
                case 129:
                case 158:
                case 109:
                case 145:
                    text = buildCadenceMessage(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 182:
                case 183:
                case 184:
                case 186:
                case 189:
                case 192:
                case 195:
                case 198:
                case 187:
                case 190:
                case 193:
                case 196:
                case 199:
                    // Step cadence ordinals go to formatCadenceMessage and step counts to
                    // formatStepsMessage below, separately from cycle cadence.
                    text = formatCadenceMessage(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 181:
                case 185:
                case 188:
                case 191:
                case 194:
                case 197:
                    text = formatStepsMessage(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 204:
                case 205:
                case 206:
                case 217:
                case 221:
                case 222:
                case 223:
                case 260:
                case 224:
                case 225:
                case 292:
                case 254:
                case 255:
                case 256:
                case 257:
                case 258:
                case 259:
                case 207:
                case 209:
                case 211:
                case 213:
                case 215:
                case 208:
                case 210:
                case 212:
                case 214:
                case 216:
                case 226:
                case 230:
                case 234:
                case 238:
                case 242:
                    // The largest group; buildPowerMessage covers instant, average, maximum,
                    // adjusted, peak, rolling-average, split and interval power.
                    text = buildPowerMessage(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 265:
                case 266:
                case 267:
                case 268:
                case 269:
                case 270:
                case 271:
                    text = formatBalanceMessage(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 272:
                case 273:
                case 274:
                case 275:
                case 276:
                case 277:
                    text = formatOutputMessage(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 218:
                case 227:
                case 231:
                case 235:
                case 239:
                case 243:
                    text = buildVariabilityMessage(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 219:
                case 228:
                case 232:
                case 236:
                case 240:
                case 244:
                    text = formatIntensityMessage(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 220:
                case 229:
                case 233:
                case 237:
                case 241:
                case 245:
                    text = formatScoreMessage(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 200:
                case 201:
                    // Interval name, number and repetition parts below read the current run's
                    // interval data directly.
                    text = buildIntervalName(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 246:
                case 247:
                    text = buildIntervalNumber(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 248:
                    text = buildRepetitionText(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 164:
                case 165:
                case 166:
                case 167:
                case 61:
                case 62:
                case 63:
                case 64:
                case 65:
                case 172:
                case 173:
                case 174:
                case 175:
                case 66:
                case 67:
                case 68:
                case 69:
                case 70:
                case 176:
                case 177:
                case 178:
                case 179:
                    // Odometer ordinals cover the overall, activity-type, activity and route
                    // totals, all handled by buildOdometerPart.
                    text = buildOdometerPart(type);
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 24:
                    // The grade is appended without a null check, unlike most other fields.
                    appendField(counter, buildGradeText());
                    break;
                case 10:
                    text = getBestSpan();
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 11:
                    text = getBestTiming();
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 12:
                    text = buildName();
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 13:
                    // buildMessage's full text arrives through getFallbackText and its shortened
                    // text through getDescription. The shortened text, when present, becomes the
                    // compact part and the full text goes to title. A null full text adds nothing.
                    LabelPair pair = buildMessage();
                    String labelValue = pair.getFallbackText();
                    if (labelValue != null) {
                        String labelKey = pair.getDescription();
                        if (labelKey == null) {
                            labelKey = labelValue;
                        }
                        appendPart(counter, labelKey, labelValue);
                    }
                    break;
                case 14:
                    text = buildNotes();
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 17:
                    // buildActivityName always returns the formatted activity name, so no null
                    // check is made.
                    appendField(counter, buildActivityName());
                    break;
                case 18:
                    text = buildGpxLink();
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 180:
                    text = getTcxLink();
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 253:
                    text = getFitLink();
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 25:
                    text = getCsvLink();
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 19:
                    text = getCompetitorPace();
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 20:
                    text = getCompetitor();
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 23:
                    // Ordinals 14 and 23 both add the notes part, so a list holding both shows the
                    // notes twice.
                    text = buildNotes();
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 34:
                    text = buildDirectionMessage();
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 35:
                    // getTotalTime always returns text.
                    appendField(counter, getTotalTime());
                    break;
                case 36:
                    text = buildArrivalTime();
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 202:
                    text = buildBikeMessage();
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                case 203:
                    text = buildShoesMessage();
                    if (text != null) {
                        appendField(counter, text);
                    }
                    break;
                default:
                    break;
            }

            ++counter;
        }

        // The ending is checked again after the first append
        appendText(buildMessageTemplate(!endsWithTerminator()));
        // This call and the one above both pass the opposite of endsWithTerminator(). appendText
        // changes only label, and endsWithTerminator reads only title, so both calls see the same
        // answer. The ending is added to both texts only when title does not already end in a
        // terminator.
        appendMessage(buildMessageTemplate(!endsWithTerminator()));
    }

    /**
     * Resolves the value passed as the distance-like argument of split and interval lookups. The
     * order is setTime's override when positive, then the live total, then the stored run
     * distance, then 0 when no record loads.
     */
    private double resolveDuration() {
        double duration = 0;
        if (AppUtils.isPositive(this.distanceOverride)) {
            duration = this.distanceOverride;
        } else if (this.fromLiveSource) {
            duration = RunModel.getDistanceTotal();
        } else {
            RunStore.RunInfo run = RunStore.getRunInfo(this.activityId);
            if (run != null) {
                duration = run.getDistance();
            }
        }

        return duration;
    }

    /**
     * Resolves the value passed as the run-time-like argument: setDistance's value when valid,
     * RunModel.getDistance() for a live run, otherwise the stored run time. It returns null only
     * when that stored record is missing; callers then pass -1.0 or 0.
     */
    private Double getGrade() {
        Double grade = null;
        if (AppUtils.isValidValue(this.distance)) {
            grade = Double.valueOf(this.distance);
        } else if (this.fromLiveSource) {
            grade = RunModel.getDistance();
        } else {
            RunStore.RunInfo run = RunStore.getRunInfo(this.activityId);
            if (run != null) {
                grade = Double.valueOf(run.getRunTime());
            }
        }

        return grade;
    }

    /**
     * GPX link part for Email and CalendarNote only. Like the CSV link, the export is gated by
     * AppUtils.appOffline and the offline-enabled check, and the link is built either way.
     */
    private String buildGpxLink() {
        ShareType shareType = this.messageType;
        String linkText;
        if (shareType != ShareType.Email && shareType != ShareType.CalendarNote) {
            linkText = null;
        } else if (this.demoMode) {
            ActivityTypeInfo info = getActivity().getType();
            String gpxLink = AppUtils.format("https://%s/a72e4afc2007f905/%s-20100301-1132.gpx",
                    AppUtils.serverHost(), info.getName());
            linkText = AppUtils.format(AppUtils.localize("AutoMessageLineSepGPXLinkFmt"), gpxLink);
        } else {
            if (!AppUtils.appOffline && !Activity2.isSelectedOfflineEnabled()) {
                RunStore.queueGpxExport(this.activityId);
            }
            String gpxLink = RunStore.buildRunFileUrl(this.activityId, "https", "gpx", ViewType.Run);
            linkText = AppUtils.format(AppUtils.localize("AutoMessageLineSepGPXLinkFmt"), gpxLink);
        }

        return linkText;
    }

    /**
     * Grade part, never null. Demo mode uses 3.0. A live run uses RunModel.getSpeedLive(), or 0.0
     * when that is null. A stored activity always uses 0.0. formatDecimal's text is followed by a
     * percent sign and then placed into the grade format.
     */
    private String buildGradeText() {
        double grade;
        if (this.demoMode) {
            grade = 3.0;
        } else if (this.fromLiveSource) {
            Double currentGrade = RunModel.getSpeedLive();
            if (currentGrade != null) {
                grade = currentGrade;
            } else {
                grade = 0.0;
            }
        } else {
            grade = 0.0;
        }
        String gradeText = AppUtils.format("%s%%", AppUtils.formatDecimal(grade));
        return AppUtils.format(AppUtils.localize(isLineSeparated()
                ? "AutoMessageLineSepGradeFmt" : "AutoMessageCommaSepGradeFmt"), gradeText);
    }

    /**
     * Returns null when the heart rate fails AppUtils.isValidHeartRate or the metric has no template.
     * Callers must accept a missing part.
     */
    private String buildHeartRateText(MetricType4 metric) {
        Double grade = getGrade();
        double gradeValue = grade != null ? grade.doubleValue() : -1.0;
        double duration = resolveDuration();
        // Value shown in a demo message where a case sets none of its own
        int heartRate = 110;
        switch (metric) {
        case HeartRate: {
            if (this.demoMode) {
                heartRate = 60;
                break;
            }
            Integer value = RunModel.getHeartRate(true);
            // A null live reading becomes 0, and AppUtils.isValidHeartRate decides whether that
            // shows.
            heartRate = value != null ? value : 0;
            break;
        }
        case AverageHeartRate: {
            if (this.demoMode) {
                heartRate = 70;
                break;
            }
            if (this.fromLiveSource) {
                Integer value = RunModel.getAvgHeartRate();
                heartRate = value != null ? value : 0;
                break;
            }
            OptionSet query = OptionSet.of(RunField.AvgHeartRate);
            RunStore run = RunStore.loadRun(this.activityId, query);
            heartRate = run != null ? run.getAvgHeartRate() : 0;
            break;
        }
        // In demo mode the maximum case breaks at once, so it keeps the starting 110. The split
        // and interval maximum cases below do the same.
        case MaximumHeartRate: {
            if (this.demoMode) {
                break;
            }
            if (this.fromLiveSource) {
                Integer value = RunModel.getMaxHeartRate();
                heartRate = value != null ? value : 0;
                break;
            }
            OptionSet query = OptionSet.of(RunField.MaxHeartRate);
            RunStore run = RunStore.loadRun(this.activityId, query);
            heartRate = run != null ? run.getMaxHeartRate() : 0;
            break;
        }
        case CurrentSplitAverageHeartRate:
        case PreviousSplitAverageHeartRate:
        case TrailingSplitAverageHeartRate: {
            if (this.demoMode) {
                heartRate = 70;
                break;
            }
            Integer value = RunStore.splitAvgHeartRateFor(this.activityId, AppUtils.segmentPeriodOf(metric),
                    gradeValue, duration, this.asAverage);
            heartRate = value != null ? value : 0;
            break;
        }
        case CurrentIntervalAverageHeartRate:
        case PreviousIntervalAverageHeartRate: {
            if (this.demoMode) {
                heartRate = 70;
                break;
            }
            Integer value = RunStore.intervalAvgHeartRateFor(this.activityId, AppUtils.summaryPeriodOf(metric),
                    gradeValue, duration, this.includeIntervals);
            heartRate = value != null ? value : 0;
            break;
        }
        case CurrentSplitMaximumHeartRate:
        case PreviousSplitMaximumHeartRate:
        case TrailingSplitMaximumHeartRate: {
            if (this.demoMode) {
                break;
            }
            Integer value = RunStore.splitMaxHeartRateFor(this.activityId, AppUtils.segmentPeriodOf(metric),
                    gradeValue, duration, this.asAverage);
            heartRate = value != null ? value : 0;
            break;
        }
        case CurrentIntervalMaximumHeartRate:
        case PreviousIntervalMaximumHeartRate: {
            if (this.demoMode) {
                break;
            }
            Integer value = RunStore.intervalMaxHeartRateFor(this.activityId, AppUtils.summaryPeriodOf(metric),
                    gradeValue, duration, this.includeIntervals);
            heartRate = value != null ? value : 0;
            break;
        }
        default:
            // Unlisted metrics set 0 explicitly so the starting 110 can never appear for them.
            heartRate = 0;
            break;
        }

        String segmentText = null;
        // Only a heart rate that passes AppUtils.isValidHeartRate is formatted, by formatHeartRate
        // inside the metric's format.
        if (AppUtils.isValidHeartRate(heartRate)) {
            String template;
            switch (metric) {
            case HeartRate:
                template = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepHeartRateFmt"
                        : "AutoMessageCommaSepHeartRateFmt");
                break;
            case AverageHeartRate:
                template = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepAverageHeartRateFmt"
                        : "AutoMessageCommaSepAverageHeartRateFmt");
                break;
            case MaximumHeartRate:
                template = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepMaximumHeartRateFmt"
                        : "AutoMessageCommaSepMaximumHeartRateFmt");
                break;
            case CurrentSplitAverageHeartRate:
                template = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentSplitAverageHeartRateFmt"
                        : "AutoMessageCommaSepCurrentSplitAverageHeartRateFmt");
                break;
            case PreviousSplitAverageHeartRate:
                template = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousSplitAverageHeartRateFmt"
                        : "AutoMessageCommaSepPreviousSplitAverageHeartRateFmt");
                break;
            case TrailingSplitAverageHeartRate:
                template = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepTrailingSplitAverageHeartRateFmt"
                        : "AutoMessageCommaSepTrailingSplitAverageHeartRateFmt");
                break;
            case CurrentIntervalAverageHeartRate:
                template = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentIntervalAverageHeartRateFmt"
                        : "AutoMessageCommaSepCurrentIntervalAverageHeartRateFmt");
                break;
            case PreviousIntervalAverageHeartRate:
                template = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousIntervalAverageHeartRateFmt"
                        : "AutoMessageCommaSepPreviousIntervalAverageHeartRateFmt");
                break;
            case CurrentSplitMaximumHeartRate:
                template = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentSplitMaximumHeartRateFmt"
                        : "AutoMessageCommaSepCurrentSplitMaximumHeartRateFmt");
                break;
            case PreviousSplitMaximumHeartRate:
                template = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousSplitMaximumHeartRateFmt"
                        : "AutoMessageCommaSepPreviousSplitMaximumHeartRateFmt");
                break;
            case TrailingSplitMaximumHeartRate:
                template = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepTrailingSplitMaximumHeartRateFmt"
                        : "AutoMessageCommaSepTrailingSplitMaximumHeartRateFmt");
                break;
            case CurrentIntervalMaximumHeartRate:
                template = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentIntervalMaximumHeartRateFmt"
                        : "AutoMessageCommaSepCurrentIntervalMaximumHeartRateFmt");
                break;
            case PreviousIntervalMaximumHeartRate:
                template = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousIntervalMaximumHeartRateFmt"
                        : "AutoMessageCommaSepPreviousIntervalMaximumHeartRateFmt");
                break;
            default:
                template = null;
                break;
            }

            if (template != null) {
                segmentText = AppUtils.format(template, AppUtils.formatHeartRate(heartRate, true));
            }
        }

        return segmentText;
    }

    /**
     * Demo import link. It puts AppUtils.serverHost(), the activity type name and the current time
     * stamped by dateTimeFormat into the fixed sample path with a .kml ending.
     */
    private String buildKmlLink() {
        // The first of this method or buildUrl to run creates the shared format, and later calls
        // reuse it.
        if (dateTimeFormat == null) {
            dateTimeFormat = new SimpleDateFormat("yyyyMMdd-HHmm", AppUtils.locale);
        }

        ActivityTypeInfo info = getActivity().getType();
        return AppUtils.format("https://%s/a72e4afc2007f905/%s-%s.kml",
                AppUtils.serverHost(), info.getName(), dateTimeFormat.format(TimePoint.now()));
    }

    /**
     * Live mode on the current run. Like the other setup methods it ends in resetState2, which
     * clears counters, overrides and flags from any earlier use.
     */
    private void setupForActivity(ShareType shareType,
            LapEvent triggerEvent) {
        this.messageType = shareType;
        this.trigger = triggerEvent;
        this.fromLiveSource = true;
        this.activityId = RunModel.getRunId();
        this.demoMode = false;
        resetState2();
    }

    /**
     * Demo mode: no stored activity (id -1), sample values in every formatter, and fixed demo
     * links. Live reads are turned off.
     */
    private void setupForDraft(ShareType shareType,
            LapEvent triggerEvent) {
        this.messageType = shareType;
        this.trigger = triggerEvent;
        this.fromLiveSource = false;
        this.activityId = -1;
        this.demoMode = true;
        resetState2();
    }

    /**
     * Stored mode for activityId. It switches to live reads when the id equals the current run's
     * id, so a message about the running activity uses up-to-date model values.
     */
    private void setupForActivityId(int activityId,
            ShareType shareType, LapEvent triggerEvent) {
        this.messageType = shareType;
        this.trigger = triggerEvent;
        this.fromLiveSource = (activityId == RunModel.getRunId());
        this.activityId = activityId;
        this.demoMode = false;
        resetState2();
    }

    /**
     * Timer callback; it runs notifyStatus and nothing else.
     */
    static void resetNames() {
        notifyStatus();
    }

    /**
     * Interval names are read for RunModel.getRunId() in every mode, not for activityId. A name
     * that AppUtils.isNotEmpty rejects drops the part.
     */
    private String buildIntervalName(MetricType4 metric) {
        String intervalName;
        String segmentText = null;
        switch (metric) {
        case CurrentIntervalName:
            intervalName = RunStore.intervalName(RunModel.getRunId(), RecordingPeriod.Current);
            break;
        case PreviousIntervalName:
            intervalName = RunStore.intervalName(RunModel.getRunId(), RecordingPeriod.Previous);
            break;
        default:
            intervalName = null;
            break;
        }

        if (AppUtils.isNotEmpty(intervalName)) {
            String segmentTemplate;
            switch (metric) {
            case CurrentIntervalName:
                segmentTemplate = AppUtils.localize(isLineSeparated()
                        ? "AutoMessageLineSepCurrentIntervalNameFmt" : "AutoMessageCommaSepCurrentIntervalNameFmt");
                break;
            case PreviousIntervalName:
                segmentTemplate = AppUtils.localize(isLineSeparated()
                        ? "AutoMessageLineSepPreviousIntervalNameFmt" : "AutoMessageCommaSepPreviousIntervalNameFmt");
                break;
            default:
                segmentTemplate = null;
                break;
            }

            if (segmentTemplate != null) {
                segmentText = AppUtils.format(segmentTemplate, intervalName);
            }
        }

        return segmentText;
    }

    /**
     * Called by the significant-time-change listener from init(); it restarts the timer if one is
     * running.
     */
    static void resetCounters() {
        resetState();
    }

    /**
     * Interval lap numbers are read for the current run. null becomes 0, and only a positive
     * number is shown, passed to the format as an integer.
     */
    private String buildIntervalNumber(MetricType4 metric) {
        int intervalNumber;
        String segmentText = null;
        switch (metric) {
        case CurrentIntervalNumber: {
            Integer number = RunStore.intervalLapNumber(RunModel.getRunId(), RecordingPeriod.Current);
            intervalNumber = number != null ? number : 0;
            break;
        }
        case PreviousIntervalNumber: {
            Integer number = RunStore.intervalLapNumber(RunModel.getRunId(), RecordingPeriod.Previous);
            intervalNumber = number != null ? number : 0;
            break;
        }
        default:
            intervalNumber = 0;
            break;
        }

        if (AppUtils.isPositive(intervalNumber)) {
            String segmentTemplate;
            switch (metric) {
            case CurrentIntervalNumber:
                segmentTemplate = AppUtils.localize(isLineSeparated()
                        ? "AutoMessageLineSepCurrentIntervalNumberFmt" : "AutoMessageCommaSepCurrentIntervalNumberFmt");
                break;
            case PreviousIntervalNumber:
                segmentTemplate = AppUtils.localize(isLineSeparated()
                        ? "AutoMessageLineSepPreviousIntervalNumberFmt" : "AutoMessageCommaSepPreviousIntervalNumberFmt");
                break;
            default:
                segmentTemplate = null;
                break;
            }

            if (segmentTemplate != null) {
                segmentText = AppUtils.format(segmentTemplate, intervalNumber);
            }
        }

        return segmentText;
    }

    /**
     * Supplies the activity used for names, types, units and the speed-or-pace choice. Demo mode
     * uses the default activity, live mode RunModel's active activity, and stored mode the
     * activity stored for activityId.
     */
    private Activity2 getActivity() {
        Activity2 activity = null;
        if (this.demoMode) {
            activity = Activity2.findDefault();
        } else if (this.fromLiveSource) {
            activity = RunModel.getActiveActivity();
        } else {
            activity = RunStore.getActivity(this.activityId);
        }

        return activity;
    }

    /**
     * Only CurrentIntervalRepetition is handled. The count comes from RunIntervalController in
     * every mode, demo included, and appears only when positive.
     */
    private String buildRepetitionText(MetricType4 metric) {
        int repetitionCount = 0;
        boolean lineSeparated = isLineSeparated();
        String segmentText = null;
        switch (metric) {
        case CurrentIntervalRepetition:
            repetitionCount = RunIntervalController.getGroupRepetition();
            break;
        default:
            repetitionCount = 0;
            break;
        }

        if (AppUtils.isPositive(repetitionCount)) {
            switch (metric) {
            case CurrentIntervalRepetition:
                segmentText = AppUtils.localize(lineSeparated
                        ? "AutoMessageLineSepCurrentIntervalRepetitionFmt"
                        : "AutoMessageCommaSepCurrentIntervalRepetitionFmt");
                break;
            default:
                segmentText = null;
                break;
            }

            if (segmentText != null) {
                segmentText = AppUtils.format(segmentText, repetitionCount);
            }
        }

        return segmentText;
    }

    /**
     * Activity name part, built from getFullName of getActivity() with no validity check.
     */
    private String buildActivityName() {
        Activity2 activity = getActivity();
        String displayName = activity.getFullName();
        boolean lineSeparated = isLineSeparated();
        String labelText = AppUtils.localize(lineSeparated ? "AutoMessageLineSepActivityNameFmt"
                : "AutoMessageCommaSepActivityNameFmt");
        labelText = AppUtils.format(labelText, displayName);
        return labelText;
    }

    /**
     * Email, CalendarNote and FacebookDescription use the LineSep formats, and every other target
     * the CommaSep ones. appendPart and getMetricValue each apply their own, narrower test.
     */
    private boolean isLineSeparated() {
        return this.messageType == ShareType.Email
                || this.messageType == ShareType.CalendarNote
                || this.messageType == ShareType.FacebookDescription;
    }

    /**
     * Adds to the compact text and its counter; null or empty text is ignored, so the counter
     * always equals label's length until a part is dropped.
     */
    private void appendText(String labelUnit) {
        if (AppUtils.isNotEmpty(labelUnit)) {
            this.label = this.label.concat(labelUnit);
            this.counter += labelUnit.length();
        }
    }

    /**
     * Map-link part for each target. Non-demo links come from RunStore.buildRunUrl with "kml".
     * Demo links come from buildUrl, except that the ShareType.Twitter branch uses fixed strings.
     * FacebookDescription leaves both texts null.
     */
    private LabelPair buildMessage() {
        String labelText = null;
        String fallbackText = null;

        ShareType shareType = this.messageType;
        if (shareType == ShareType.Email) {
            if (this.demoMode) {
                ActivityTypeInfo activityType = getActivity().getType();
                // Email demo text is the MapLink description, a colon and buildUrl's link,
                // followed on a new line by the import line built from buildKmlLink.
                labelText = AppUtils.describeMetric(MetricType4.MapLink, activityType);

                String mapLink = buildUrl();
                labelText = AppUtils.format("%s: %s", labelText, mapLink);
                labelText += AppUtils.format("\n%s", AppUtils.format(AppUtils.localize("AutoMessageLineSepImportLinkFmt"),
                        buildKmlLink()));
            } else {
                // On interval, split or interval-end triggers with isEnabled set, a KML export is
                // queued before the link is read. The start, stop, continue and done triggers skip
                // it.
                boolean sliceEvent = (this.trigger == LapEvent.AtTimeInterval
                        || this.trigger == LapEvent.AtDistanceInterval
                        || this.trigger == LapEvent.EndSplit
                        || this.trigger == LapEvent.EndInterval);

                if (sliceEvent && this.isEnabled) {
                    notifyStateChange();
                }

                String mapLink = RunStore.buildRunUrl(this.activityId, "kml");
                labelText = AppUtils.describeMetric(MetricType4.MapLink, getActivity().getType());
                labelText = AppUtils.format("%s: %s", labelText, mapLink);
                // Email also gets a second line carrying the https import link to the run's KML
                // file.
                String importLink = RunStore.buildRunFileUrl(this.activityId, "https",
                        "kml", ViewType.Run);

                labelText += AppUtils.format("\n%s",
                        AppUtils.format(AppUtils.localize("AutoMessageLineSepImportLinkFmt"), importLink));
            }
        } else if (shareType == ShareType.CalendarNote) {
            if (this.demoMode) {
                String mapLink = buildUrl();
                ActivityTypeInfo activityType = getActivity().getType();
                labelText = AppUtils.describeMetric(MetricType4.MapLink, activityType);
                labelText = AppUtils.format("%s: %s", labelText, mapLink);
            } else {
                boolean simpleEvent = this.trigger == LapEvent.AtTimeInterval
                        || this.trigger == LapEvent.AtDistanceInterval
                        || this.trigger == LapEvent.EndSplit
                        || this.trigger == LapEvent.EndInterval;

                if (simpleEvent && this.isEnabled) {
                    notifyStateChange();
                }

                String mapLink = RunStore.buildRunUrl(this.activityId, "kml");
                ActivityTypeInfo activityType = getActivity().getType();
                labelText = AppUtils.describeMetric(MetricType4.MapLink, activityType);
                labelText = AppUtils.format("%s: %s", labelText, mapLink);
            }
        } else if (shareType == ShareType.MyFitnessPalMessage) {
            // MyFitnessPalMessage builds the same description-plus-link text as CalendarNote but
            // never queues an export.
            if (this.demoMode) {
                String mapLink = buildUrl();
                ActivityTypeInfo activityType = getActivity().getType();
                labelText = AppUtils.describeMetric(MetricType4.MapLink, activityType);
                labelText = AppUtils.format("%s: %s", labelText, mapLink);
            } else {
                String mapLink = RunStore.buildRunUrl(this.activityId, "kml");
                ActivityTypeInfo activityType = getActivity().getType();
                labelText = AppUtils.describeMetric(MetricType4.MapLink, activityType);
                labelText = AppUtils.format("%s: %s", labelText, mapLink);
            }
        } else if (shareType == ShareType.DailymileTitle || shareType == ShareType.DailymileMessage) {
            // Both Dailymile targets use their own single map-link format, with no description
            // prefix.
            if (this.demoMode) {
                String mapLink = buildUrl();
                labelText = AppUtils.format(AppUtils.localize("DailymileCommaSepMapLinkFmt"), mapLink);
            } else {
                boolean simpleEvent = this.trigger == LapEvent.AtTimeInterval
                        || this.trigger == LapEvent.AtDistanceInterval
                        || this.trigger == LapEvent.EndSplit
                        || this.trigger == LapEvent.EndInterval;

                if (simpleEvent && this.isEnabled) {
                    notifyStateChange();
                }

                String mapLink = RunStore.buildRunUrl(this.activityId, "kml");
                labelText = AppUtils.format(AppUtils.localize("DailymileCommaSepMapLinkFmt"), mapLink);
            }
        } else if (shareType == ShareType.Twitter) {
            if (this.demoMode) {
                // Demo mode uses a fixed short link for the full text and a fixed text on
                // AppUtils.getBaseUrl() for the shortened one.
                String mapLink = "https://t.co/ra0RnkW";
                labelText = AppUtils.format(AppUtils.localize("AutoMessageCommaSepMapLinkFmt"), mapLink);
                String sessionUrl = AppUtils.format("%s/a72e4afc2007f90...", AppUtils.getBaseUrl());
                fallbackText = AppUtils.format(AppUtils.localize("AutoMessageCommaSepMapLinkFmt"), sessionUrl);
            } else {
                boolean simpleEvent = this.trigger == LapEvent.AtTimeInterval
                        || this.trigger == LapEvent.AtDistanceInterval
                        || this.trigger == LapEvent.EndSplit
                        || this.trigger == LapEvent.EndInterval;

                if (simpleEvent && this.isEnabled) {
                    notifyStateChange();
                }

                String mapLink = RunStore.buildRunUrl(this.activityId, "kml");
                labelText = AppUtils.format(AppUtils.localize("AutoMessageCommaSepMapLinkFmt"), mapLink);
                String shortLink = mapLink;
                // The shortened text is the link after AppUtils.truncate with 8 and then with 30,
                // placed in the same map-link format as the full text.
                shortLink = AppUtils.truncate(shortLink, 8);
                shortLink = AppUtils.truncate(shortLink, 30);
                fallbackText = AppUtils.format(AppUtils.localize("AutoMessageCommaSepMapLinkFmt"), shortLink);
            }
        } else if (shareType == ShareType.FacebookDescription) {
            // A Facebook description carries no map link
        } else {
            if (this.demoMode) {
                String mapLink = buildUrl();
                labelText = AppUtils.format(AppUtils.localize("AutoMessageCommaSepMapLinkFmt"), mapLink);
            } else {
                boolean simpleEvent = this.trigger == LapEvent.AtTimeInterval
                        || this.trigger == LapEvent.AtDistanceInterval
                        || this.trigger == LapEvent.EndSplit
                        || this.trigger == LapEvent.EndInterval;

                if (simpleEvent && this.isEnabled) {
                    notifyStateChange();
                }

                String mapLink = RunStore.buildRunUrl(this.activityId, "kml");
                labelText = AppUtils.format(AppUtils.localize("AutoMessageCommaSepMapLinkFmt"), mapLink);
            }
        }

        // Arguments are in constructor order, so the full text lands in fallbackText and the
        // shortened text in description.
        return new LabelPair(labelText, fallbackText);
    }

    /**
     * Uses the same text for the compact and full parts; only the map-link part gives them
     * different texts.
     */
    private void appendField(int fieldIndex, String labelSegment) {
        appendPart(fieldIndex, labelSegment, labelSegment);
    }

    /**
     * Queues a KML export for the current run unless the app is offline. The event is
     * AtTimeInterval while Running, OnStop when Stopped, and OnDone in any other state.
     */
    static void notifyStateChange() {
        if (!AppUtils.appOffline) {
            RunState activityState = RunModel.getRunState();
            LapEvent nextEvent = activityState == RunState.Running
                    ? LapEvent.AtTimeInterval : (activityState == RunState.Stopped ? LapEvent.OnStop
                    : LapEvent.OnDone);
            RunStore.queueKmlExport(RunModel.getRunId(), nextEvent);
        }
    }

    /**
     * Adds one part to label and one to title. It collapses whitespace, adds a separator when text
     * already exists, then checks the target's length limit. An unlimited target always appends
     * both texts.
     */
    private void appendPart(int index, String compactLabel,
            String fullLabel) {
        boolean useTitleFlag = this.messageType == ShareType.FacebookTitle;
        // Newline separators apply only to Email and CalendarNote. FacebookDescription uses
        // line-style formats but is joined here like the comma targets.
        boolean useDescriptionFlag = (this.messageType != ShareType.FacebookDescription)
                && isLineSeparated();
        // collapseWhitespace runs before any separator is added, so the newline prefixes added
        // below are not collapsed.
        if (AppUtils.isNotEmpty(compactLabel)) {
            compactLabel = AppUtils.collapseWhitespace(compactLabel);
        }
        if (AppUtils.isNotEmpty(fullLabel)) {
            fullLabel = AppUtils.collapseWhitespace(fullLabel);
        }
        String separator = ", %s";

        // Whether a separator is added depends on label, but the choice of separator comes from
        // endsWithTerminator, which reads title.
        int labelLength = this.label.length();
        if (labelLength > 0) {
            if (useDescriptionFlag) {
                if (!endsWithTerminator()) {
                    compactLabel = AppUtils.format("\n%s", compactLabel);
                }
            } else if (endsWithTerminator()) {
                // After a terminator, a single space is enough to separate the new part.
                compactLabel = AppUtils.format(" %s", compactLabel);
            } else {
                // Without a terminator, " - " joins FacebookTitle parts and ", " joins all others.
                separator = useTitleFlag ? " - %s" : ", %s";
                compactLabel = AppUtils.format(separator, compactLabel);
            }
        }

        // The full part gets the same separator rules, keyed on title's length.
        int descriptionLength = this.title.length();
        if (descriptionLength > 0) {
            if (useDescriptionFlag) {
                if (!endsWithTerminator()) {
                    fullLabel = AppUtils.format("\n%s", fullLabel);
                }
            } else if (endsWithTerminator()) {
                fullLabel = AppUtils.format(" %s", fullLabel);
            } else {
                fullLabel = AppUtils.format(useTitleFlag ? " - %s" : ", %s", fullLabel);
            }
        }

        // Limits: ShareType.Twitter 140; MyFitnessPalMessage and DailymileTitle 1000;
        // DailymileMessage 5000; FacebookTitle, FacebookDescription and Notify 255. Any other
        // target is unlimited.
        int maxLength = 255;
        if (this.messageType == ShareType.Twitter) {
            maxLength = 140;
        } else if (this.messageType == ShareType.MyFitnessPalMessage) {
            maxLength = 1000;
        } else if (this.messageType == ShareType.FacebookTitle
                || this.messageType == ShareType.FacebookDescription) {
            maxLength = 255;
        } else if (this.messageType == ShareType.DailymileTitle) {
            maxLength = 1000;
        } else if (this.messageType == ShareType.DailymileMessage) {
            maxLength = 5000;
        } else if (this.messageType != ShareType.Notify) {
            // No length limit for the other targets
            maxLength = -1;
        }

        if (maxLength > 0) {
            int compactLength = compactLabel.length();
            int fullLength = fullLabel.length();
            // Worked example for ShareType.Twitter: a counter of 120 plus a 15-character part plus
            // the one-character "." ending gives 136, under 140, so the part is appended. A
            // 20-character part gives 141, so kind takes this index and no later part is appended.
            if (this.kind == -1 && (this.counter + compactLength
                    + messageLength(true)) < maxLength) {
                appendText(compactLabel);
                appendMessage(fullLabel);
            } else {
                if (this.kind == -1) {
                    this.kind = index;
                }
                // A dropped part still adds its lengths to counter and count. Only the compact
                // length was tested against the limit; the full length is never checked.
                this.counter += compactLength;
                this.count += fullLength;
            }
        } else {
            appendText(compactLabel);
            appendMessage(fullLabel);
        }
    }

    /**
     * Notes part. In demo mode sample notes are shown on every trigger except OnStart. Otherwise
     * the notes stored for activityId are shown when AppUtils.isNotBlank accepts them.
     */
    private String buildNotes() {
        if (demoMode) {
            if (trigger != LapEvent.OnStart) {
                final String str = isLineSeparated() ? AppUtils.localize("AutoMessageLineSepNotesDemo") : AppUtils.localize("AutoMessageCommaSepNotesDemo");
                return AppUtils.format(isLineSeparated() ? AppUtils.localize("AutoMessageLineSepNotesFmt") : AppUtils.localize("AutoMessageCommaSepNotesFmt"), str);
            }

        }
        else {
            final String notes = RunStore.getNotes(activityId);
            if (AppUtils.isNotBlank(notes)) {
                return AppUtils.format(isLineSeparated() ? AppUtils.localize("AutoMessageLineSepNotesFmt") : AppUtils.localize("AutoMessageCommaSepNotesFmt"), notes);
            }

        }
        return null;
    }

    /**
     * Adds to the full text and count. The test is isNotBlank, while appendText uses isNotEmpty,
     * so text that passes only isNotEmpty reaches label but not title.
     */
    private void appendMessage(final String message) {
        if (AppUtils.isNotBlank(message)) {
            title = title.concat(message);
            count += message.length();
        }
    }

    /**
     * Odometer part for the overall, activity-type, activity and route totals over the time range
     * that RunModel.getPeakTimeRange gives for the metric. A metric outside these groups leaves
     * both the pattern and the message null.
     */
    private String buildOdometerPart(final MetricType4 metricType) {
        String pattern = null;

        switch (metricType) {
            case OdometerAll:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepOdometerAllFmt" : "AutoMessageCommaSepOdometerAllFmt");
                break;

            case OdometerThisYear:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepOdometerThisYearFmt" : "AutoMessageCommaSepOdometerThisYearFmt");
                break;

            case OdometerThisMonth:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepOdometerThisMonthFmt" : "AutoMessageCommaSepOdometerThisMonthFmt");
                break;

            case OdometerThisWeek:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepOdometerThisWeekFmt" : "AutoMessageCommaSepOdometerThisWeekFmt");
                break;

            case OdometerToday:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepOdometerTodayFmt" : "AutoMessageCommaSepOdometerTodayFmt");
                break;

            case OdometerLastYear:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepOdometerLastYearFmt" : "AutoMessageCommaSepOdometerLastYearFmt");
                break;

            case OdometerLastMonth:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepOdometerLastMonthFmt" : "AutoMessageCommaSepOdometerLastMonthFmt");
                break;

            case OdometerLastWeek:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepOdometerLastWeekFmt" : "AutoMessageCommaSepOdometerLastWeekFmt");
                break;

            case OdometerYesterday:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepOdometerYesterdayFmt" : "AutoMessageCommaSepOdometerYesterdayFmt");
                break;

            case ActivityTypeOdometerAll:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepActivityTypeOdometerAllFmt" : "AutoMessageCommaSepActivityTypeOdometerAllFmt");
                break;

            case ActivityTypeOdometerThisYear:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepActivityTypeOdometerThisYearFmt" : "AutoMessageCommaSepActivityTypeOdometerThisYearFmt");
                break;

            case ActivityTypeOdometerThisMonth:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepActivityTypeOdometerThisMonthFmt" : "AutoMessageCommaSepActivityTypeOdometerThisMonthFmt");
                break;

            case ActivityTypeOdometerThisWeek:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepActivityTypeOdometerThisWeekFmt" : "AutoMessageCommaSepActivityTypeOdometerThisWeekFmt");
                break;

            case ActivityTypeOdometerToday:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepActivityTypeOdometerTodayFmt" : "AutoMessageCommaSepActivityTypeOdometerTodayFmt");
                break;

            case ActivityTypeOdometerLastYear:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepActivityTypeOdometerLastYearFmt" : "AutoMessageCommaSepActivityTypeOdometerLastYearFmt");
                break;

            case ActivityTypeOdometerLastMonth:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepActivityTypeOdometerLastMonthFmt" : "AutoMessageCommaSepActivityTypeOdometerLastMonthFmt");
                break;

            case ActivityTypeOdometerLastWeek:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepActivityTypeOdometerLastWeekFmt" : "AutoMessageCommaSepActivityTypeOdometerLastWeekFmt");
                break;

            case ActivityTypeOdometerYesterday:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepActivityTypeOdometerYesterdayFmt" : "AutoMessageCommaSepActivityTypeOdometerYesterdayFmt");
                break;

            case ActivityOdometerAll:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepActivityOdometerAllFmt" : "AutoMessageCommaSepActivityOdometerAllFmt");
                break;

            case ActivityOdometerThisYear:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepActivityOdometerThisYearFmt" : "AutoMessageCommaSepActivityOdometerThisYearFmt");
                break;

            case ActivityOdometerThisMonth:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepActivityOdometerThisMonthFmt" : "AutoMessageCommaSepActivityOdometerThisMonthFmt");
                break;

            case ActivityOdometerThisWeek:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepActivityOdometerThisWeekFmt" : "AutoMessageCommaSepActivityOdometerThisWeekFmt");
                break;

            case ActivityOdometerToday:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepActivityOdometerTodayFmt" : "AutoMessageCommaSepActivityOdometerTodayFmt");
                break;

            case ActivityOdometerLastYear:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepActivityOdometerLastYearFmt" : "AutoMessageCommaSepActivityOdometerLastYearFmt");
                break;

            case ActivityOdometerLastMonth:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepActivityOdometerLastMonthFmt" : "AutoMessageCommaSepActivityOdometerLastMonthFmt");
                break;

            case ActivityOdometerLastWeek:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepActivityOdometerLastWeekFmt" : "AutoMessageCommaSepActivityOdometerLastWeekFmt");
                break;

            case ActivityOdometerYesterday:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepActivityOdometerYesterdayFmt" : "AutoMessageCommaSepActivityOdometerYesterdayFmt");
                break;

            case RouteOdometerAll:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepRouteOdometerAllFmt" : "AutoMessageCommaSepRouteOdometerAllFmt");
                break;

            case RouteOdometerThisYear:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepRouteOdometerThisYearFmt" : "AutoMessageCommaSepRouteOdometerThisYearFmt");
                break;

            case RouteOdometerThisMonth:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepRouteOdometerThisMonthFmt" : "AutoMessageCommaSepRouteOdometerThisMonthFmt");
                break;

            case RouteOdometerThisWeek:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepRouteOdometerThisWeekFmt" : "AutoMessageCommaSepRouteOdometerThisWeekFmt");
                break;

            case RouteOdometerToday:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepRouteOdometerTodayFmt" : "AutoMessageCommaSepRouteOdometerTodayFmt");
                break;

            case RouteOdometerLastYear:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepRouteOdometerLastYearFmt" : "AutoMessageCommaSepRouteOdometerLastYearFmt");
                break;

            case RouteOdometerLastMonth:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepRouteOdometerLastMonthFmt" : "AutoMessageCommaSepRouteOdometerLastMonthFmt");
                break;

            case RouteOdometerLastWeek:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepRouteOdometerLastWeekFmt" : "AutoMessageCommaSepRouteOdometerLastWeekFmt");
                break;

            case RouteOdometerYesterday:
                pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepRouteOdometerYesterdayFmt" : "AutoMessageCommaSepRouteOdometerYesterdayFmt");
                break;
        }

        String message = null;
        // The range is fetched before the group switch for every metric passed in, including ones
        // with no pattern.
        final RunModel.TimeRange timeRange = RunModel.getPeakTimeRange(metricType);
        final TimePoint startTime = timeRange.getStartTime();
        final TimePoint endTime = timeRange.getEndTime();
        String unitName;
        PlanStore.PlanMatch planMatch;
        double distance;

        switch (metricType) {
            case OdometerAll:
            case OdometerThisYear:
            case OdometerThisMonth:
            case OdometerThisWeek:
            case OdometerToday:
            case OdometerLastYear:
            case OdometerLastMonth:
            case OdometerLastWeek:
            case OdometerYesterday:
                // The overall total comes from RunModel.getStepsInRange and is formatted as a
                // distance in the active activity's unit.
                distance = RunModel.getStepsInRange(startTime, endTime);
                message = AppUtils.format(pattern, AppUtils.formatDistance(RunModel.getActiveActivity().getDistanceUnit(), distance, false, true, true));
                break;

            case ActivityTypeOdometerAll:
            case ActivityTypeOdometerThisYear:
            case ActivityTypeOdometerThisMonth:
            case ActivityTypeOdometerThisWeek:
            case ActivityTypeOdometerToday:
            case ActivityTypeOdometerLastYear:
            case ActivityTypeOdometerLastMonth:
            case ActivityTypeOdometerLastWeek:
            case ActivityTypeOdometerYesterday:
                // Activity-type totals also pass the localized type name as the first format
                // argument, ahead of the distance.
                distance = RunModel.getDistanceForSport(getActivity().getActivityType(), startTime, endTime);
                message = AppUtils.format(pattern, getActivity().getType().localizeFormat("ActivityTypeNameFor%s"), AppUtils.formatDistance(RunModel.getActiveActivity().getDistanceUnit(), distance, false, true, true));
                break;

            case ActivityOdometerAll:
            case ActivityOdometerThisYear:
            case ActivityOdometerThisMonth:
            case ActivityOdometerThisWeek:
            case ActivityOdometerToday:
            case ActivityOdometerLastYear:
            case ActivityOdometerLastMonth:
            case ActivityOdometerLastWeek:
            case ActivityOdometerYesterday:
                // Activity totals are labelled with the name of the plan holding the activity when
                // PlanStore finds one, and with the activity's full name otherwise.
                distance = RunModel.getRouteDistanceBetween(getActivity().getActivityId(), startTime, endTime);
                planMatch = PlanStore.findPlanOfActivity(getActivity().getActivityId());
                message = AppUtils.format(pattern, planMatch != null ? planMatch.getPlan().getName().getValue() : getActivity().getFullName(), AppUtils.formatDistance(RunModel.getActiveActivity().getDistanceUnit(), distance, false, true, true));
                break;

            case RouteOdometerAll:
            case RouteOdometerThisYear:
            case RouteOdometerThisMonth:
            case RouteOdometerThisWeek:
            case RouteOdometerToday:
            case RouteOdometerLastYear:
            case RouteOdometerLastMonth:
            case RouteOdometerLastWeek:
            case RouteOdometerYesterday:
                // Route totals use getRouteId() for both the distance and Route.getRouteName's
                // label.
                distance = RunModel.getDistanceForDevice(getRouteId(), startTime, endTime);
                unitName = Route.getRouteName(getRouteId());
                message = AppUtils.format(pattern, unitName, AppUtils.formatDistance(RunModel.getActiveActivity().getDistanceUnit(), distance, false, true, true));
                break;
        }

        return message;
    }

    /**
     * Arrival time part. Demo mode uses now plus 2100 seconds; otherwise RunModel.getEndTime() is
     * used. A null time gives null.
     */
    private String buildArrivalTime() {
        TimePoint time;
        if (demoMode) {
            time = TimePoint.nowPlusSeconds(2100.0);
        }
        else {
            time = RunModel.getEndTime();
        }

        // The time is rendered with dateFormat, which only init() creates.
        return time != null ? (isLineSeparated() ? AppUtils.format(AppUtils.localize("AutoMessageLineSepArrivalTimeFmt"), dateFormat.format(time)) : AppUtils.format(AppUtils.localize("AutoMessageCommaSepArrivalTimeFmt"), dateFormat.format(time))) : null;
    }

    /**
     * Pace part for the pace metrics and the SpeedPace twins of non-speed-based activities.
     * bodyWeightKg holds getGrade's value, -1.0 when null, and segmentSize holds resolveDuration's
     * value, both passed to split and interval lookups.
     */
    private String buildPacePart(final MetricType4 metricType) {
        Double bodyWeightValue = getGrade();
        double bodyWeightKg = -1.0;
        if (bodyWeightValue != null) {
            bodyWeightKg = bodyWeightValue;
        }
        double segmentSize = resolveDuration();
        String pattern;
        String message;
        // -1 marks a pace that could not be determined
        double value = -1.0;
        Double nullable;
        double paceFactor;
        // In demo mode fixed sample paces are shown instead of stored values
        switch (metricType) {
            case Pace:
            case SpeedPace:
                if (demoMode) {
                    // Demo pace is 390 divided by convertPace(unit, 1.0). Averages use 432 and
                    // fastest values 366, so with a factor of 1.0 the average shows 432.
                    value = 1.0 / AppUtils.convertPace(RunModel.getActiveActivity().getDistanceUnit(), 1.0) * 390.0;
                }
                else {
                    // Live runs read from RunModel, while a finished activity reads its stored
                    // value by activityId; either way a null result keeps the -1.0 marker.
                    if (fromLiveSource) {
                        nullable = RunModel.getPaceValue();
                        if (nullable != null) {
                            value = nullable.doubleValue();
                        }
                    }
                    else {
                        nullable = RunStore.getCurrentPace(activityId);
                        if (nullable != null) {
                            value = nullable.doubleValue();
                        }
                    }
                }
                break;

            case AveragePace:
            case AverageSpeedPace:
                if (demoMode) {
                    paceFactor = AppUtils.convertPace(RunModel.getActiveActivity().getDistanceUnit(), 1.0);
                    value = 1.0 / paceFactor * 432.0;
                }
                else {
                    if (fromLiveSource) {
                        nullable = RunModel.getAveragePace();
                        if (nullable != null) {
                            value = nullable.doubleValue();
                        }
                    }
                    else {
                        nullable = RunStore.getAveragePaceForRun(activityId);
                        if (nullable != null) {
                            value = nullable.doubleValue();
                        }
                    }
                }
                break;

            case FastestPace:
            case FastestSpeedPace:
                if (demoMode) {
                    paceFactor = AppUtils.convertPace(RunModel.getActiveActivity().getDistanceUnit(), 1.0);
                    value = 1.0 / paceFactor * 366.0;
                }
                else {
                    if (fromLiveSource) {
                        // A live fastest pace is read from RunModel.getPeakSpeed(). A stored one
                        // is the pace half of getFastestSpeedAndPace's result.
                        nullable = RunModel.getPeakSpeed();
                        if (nullable != null) {
                            value = nullable.doubleValue();
                        }
                    }
                    else {
                        final RunStore.SpeedPace sp = RunStore.getFastestSpeedAndPace(activityId, true);
                        if (sp != null) {
                            value = sp.getPace();
                        }
                    }
                }
                break;

            case CurrentSplitAveragePace:
            case PreviousSplitAveragePace:
            case CurrentSplitAverageSpeedPace:
            case TrailingSplitAveragePace:
            case PreviousSplitAverageSpeedPace:
            case TrailingSplitAverageSpeedPace:
                if (demoMode) {
                    paceFactor = AppUtils.convertPace(RunModel.getActiveActivity().getDistanceUnit(), 1.0);
                    value = 1.0 / paceFactor * 432.0;
                }
                else {
                    // Split averages and fastest values use splitAvgPaceFor and splitMinPaceFor
                    // with asAverage. The interval versions below take includeIntervals instead.
                    nullable = RunStore.splitAvgPaceFor(activityId, AppUtils.segmentPeriodOf(metricType), bodyWeightKg, segmentSize, asAverage);
                    if (nullable != null) {
                        value = nullable.doubleValue();
                    }
                }
                break;

            case CurrentSplitFastestPace:
            case PreviousSplitFastestPace:
            case TrailingSplitFastestPace:
            case CurrentSplitFastestSpeedPace:
            case PreviousSplitFastestSpeedPace:
            case TrailingSplitFastestSpeedPace:
                if (demoMode) {
                    paceFactor = AppUtils.convertPace(RunModel.getActiveActivity().getDistanceUnit(), 1.0);
                    value = 1.0 / paceFactor * 366.0;
                }
                else {
                    nullable = RunStore.splitMinPaceFor(activityId, AppUtils.segmentPeriodOf(metricType), bodyWeightKg, segmentSize, asAverage);
                    if (nullable != null) {
                        value = nullable.doubleValue();
                    }
                }
                break;

            case CurrentIntervalAveragePace:
            case PreviousIntervalAveragePace:
            case CurrentIntervalAverageSpeedPace:
            case PreviousIntervalAverageSpeedPace:
                if (demoMode) {
                    paceFactor = AppUtils.convertPace(RunModel.getActiveActivity().getDistanceUnit(), 1.0);
                    value = 1.0 / paceFactor * 432.0;
                }
                else {
                    nullable = RunStore.intervalAvgPaceFor(activityId, AppUtils.summaryPeriodOf(metricType), bodyWeightKg, segmentSize, includeIntervals);
                    if (nullable != null) {
                        value = nullable.doubleValue();
                    }
                }
                break;

            case CurrentIntervalFastestPace:
            case PreviousIntervalFastestPace:
            case CurrentIntervalFastestSpeedPace:
            case PreviousIntervalFastestSpeedPace:
                if (demoMode) {
                    paceFactor = AppUtils.convertPace(RunModel.getActiveActivity().getDistanceUnit(), 1.0);
                    value = 1.0 / paceFactor * 366.0;
                }
                else {
                    nullable = RunStore.intervalMinPaceFor(activityId, AppUtils.summaryPeriodOf(metricType), bodyWeightKg, segmentSize, includeIntervals);
                    if (nullable != null) {
                        value = nullable.doubleValue();
                    }
                }
                break;
        }

        // Metrics with no case in the switch above keep -1.0 and reach this gate with that value.
        if (AppUtils.isValidValue(value)) {
            // simpleFormat, passed to formatPace, is true for line-separated targets and for
            // MyFitnessPalMessage.
            final boolean simpleFormat = isLineSeparated() || (messageType == ShareType.FacebookDescription || messageType == ShareType.MyFitnessPalMessage);

            switch (metricType) {
                case Pace:
                case SpeedPace:
                    pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPaceFmt" : "AutoMessageCommaSepPaceFmt");
                    break;

                case AveragePace:
                case AverageSpeedPace:
                    pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepAveragePaceFmt" : "AutoMessageCommaSepAveragePaceFmt");
                    break;

                case FastestPace:
                case FastestSpeedPace:
                    pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepFastestPaceFmt" : "AutoMessageCommaSepFastestPaceFmt");
                    break;

                case CurrentSplitAveragePace:
                case CurrentSplitAverageSpeedPace:
                    pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentSplitAveragePaceFmt" : "AutoMessageCommaSepCurrentSplitAveragePaceFmt");
                    break;

                case PreviousSplitAveragePace:
                case PreviousSplitAverageSpeedPace:
                    pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousSplitAveragePaceFmt" : "AutoMessageCommaSepPreviousSplitAveragePaceFmt");
                    break;

                case TrailingSplitAveragePace:
                case TrailingSplitAverageSpeedPace:
                    pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepTrailingSplitAveragePaceFmt" : "AutoMessageCommaSepTrailingSplitAveragePaceFmt");
                    break;

                case CurrentSplitFastestPace:
                case CurrentSplitFastestSpeedPace:
                    pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentSplitFastestPaceFmt" : "AutoMessageCommaSepCurrentSplitFastestPaceFmt");
                    break;

                case PreviousSplitFastestPace:
                case PreviousSplitFastestSpeedPace:
                    pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousSplitFastestPaceFmt" : "AutoMessageCommaSepPreviousSplitFastestPaceFmt");
                    break;

                case TrailingSplitFastestPace:
                case TrailingSplitFastestSpeedPace:
                    pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepTrailingSplitFastestPaceFmt" : "AutoMessageCommaSepTrailingSplitFastestPaceFmt");
                    break;

                case CurrentIntervalAveragePace:
                case CurrentIntervalAverageSpeedPace:
                    pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentIntervalAveragePaceFmt" : "AutoMessageCommaSepCurrentIntervalAveragePaceFmt");
                    break;

                case PreviousIntervalAveragePace:
                case PreviousIntervalAverageSpeedPace:
                    pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousIntervalAveragePaceFmt" : "AutoMessageCommaSepPreviousIntervalAveragePaceFmt");
                    break;

                case CurrentIntervalFastestPace:
                case CurrentIntervalFastestSpeedPace:
                    pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentIntervalFastestPaceFmt" : "AutoMessageCommaSepCurrentIntervalFastestPaceFmt");
                    break;

                case PreviousIntervalFastestPace:
                case PreviousIntervalFastestSpeedPace:
                    pattern = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousIntervalFastestPaceFmt" : "AutoMessageCommaSepPreviousIntervalFastestPaceFmt");
                    break;

                default:
                    pattern = null;
            }

            if (pattern != null) {
                message = AppUtils.format(pattern, AppUtils.formatPace(RunModel.getActiveActivity().getDistanceUnit(), value, simpleFormat));
            }
            else {
                message = null;
            }
        }
        else {
            message = null;
        }

        return message;
    }

    /**
     * Builder for the live current run.
     */
    static AutoMessageBuilder createDefault(final ShareType messageType, final LapEvent trigger) {
        final AutoMessageBuilder builder = new AutoMessageBuilder();
        builder.setupForActivity(messageType, trigger);
        return builder;
    }

    /**
     * Falls back to an empty label when the review activity has no stored pathname.
     */
    private String getUnitLabel() {
        final String unit = RunStore.getPathname(RunModel.getReviewActivityId());
        return unit != null ? unit : "";
    }

    /**
     * Builder for demo messages with sample values.
     */
    static AutoMessageBuilder createAlternate(final ShareType messageType, final LapEvent trigger) {
        final AutoMessageBuilder builder = new AutoMessageBuilder();
        builder.setupForDraft(messageType, trigger);
        return builder;
    }

    /**
     * Builder for a stored activity; it reads live values when the id is the current run's.
     */
    static AutoMessageBuilder createIndexed(final int activityId, final ShareType messageType, final LapEvent trigger) {
        final AutoMessageBuilder builder = new AutoMessageBuilder();
        builder.setupForActivityId(activityId, messageType, trigger);
        return builder;
    }

  /**
   * Power balance part. balance starts at -1 and changes only when a lookup returns a value.
   * AppUtils.isValidPowerBalance gates the output, and formatPowerBalance renders it; demo mode
   * shows 45.
   */
  private String formatBalanceMessage(final MetricType4 metricType) {
    final Double targetGrdObj = getGrade();
    
    final double targetGrd = (targetGrdObj != null) ? targetGrdObj : -1.0;
    final double targetGrdWindow = resolveDuration();
    
    int balance = -1;
    switch (metricType) {
      case PowerBalance: {
        if (demoMode) {
          balance = 45;
        }
        else {
          // The instant balance is the end field of RunModel.getRunSteps(true), read for any
          // non-demo source. buildPowerMessage reads instant power from the start field of the
          // same call.
          final IndexRange range = RunModel.getRunSteps(true);
          if (range != null) {
            balance = range.end;
          }
        }
        break;
      }
      case AveragePowerBalance: {
        if (demoMode) {
          balance = 45;
        }
        else {
          if (fromLiveSource) {
            // A live average comes from RunModel, and a stored average from the AvgPowerBalance
            // field of activityId's record.
            final Integer balanceObj = RunModel.getAvgPowerBalance();
            if (balanceObj != null) {
              balance = balanceObj;
            }
          }
          else {
            final OptionSet fieldSet = OptionSet.of(RunField.AvgPowerBalance);
            final RunStore runInfo = RunStore.loadRun(activityId, fieldSet);
            if (runInfo != null) {
              balance = runInfo.getAvgPowerBalance();
            }
          }
        }
        break;
      }
      case CurrentSplitAveragePowerBalance:
      case PreviousSplitAveragePowerBalance:
      case TrailingSplitAveragePowerBalance: {
        if (demoMode) {
          balance = 45;
        }
        else {
          // For the three segment variants, AppUtils.segmentPeriodOf(metricType) selects which split
          // is read. asAverage is passed through unchanged.
          final Integer balanceObj = RunStore.splitAvgPowerBalanceFor(activityId, AppUtils.segmentPeriodOf(metricType), targetGrd, targetGrdWindow, asAverage);
          if (balanceObj != null) {
            balance = balanceObj;
          }
        }
        break;
      }
      case CurrentIntervalAveragePowerBalance:
      case PreviousIntervalAveragePowerBalance: {
        if (demoMode) {
          balance = 45;
        }
        else {
          // For the interval variants, AppUtils.summaryPeriodOf(metricType) selects the interval.
          // includeIntervals controls whether the summary is read with intervals included.
          final Integer balanceObj = RunStore.intervalAvgPowerBalanceFor(activityId, AppUtils.summaryPeriodOf(metricType), targetGrd, targetGrdWindow, includeIntervals);
          if (balanceObj != null) {
            balance = balanceObj;
          }
        }
        break;
      }
      default: {
        break;
      }
    }
    if (AppUtils.isValidPowerBalance(balance)) {
      String fmt = null;
      switch (metricType) {
        case PowerBalance: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepPowerBalanceFmt")
          : AppUtils.localize("AutoMessageCommaSepPowerBalanceFmt");
          break;
        }
        case AveragePowerBalance: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepAveragePowerBalanceFmt")
          : AppUtils.localize("AutoMessageCommaSepAveragePowerBalanceFmt");
          break;
        }
        case CurrentSplitAveragePowerBalance: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepCurrentSplitAveragePowerBalanceFmt")
          : AppUtils.localize("AutoMessageCommaSepCurrentSplitAveragePowerBalanceFmt");
          break;
        }
        case PreviousSplitAveragePowerBalance: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepPreviousSplitAveragePowerBalanceFmt")
          : AppUtils.localize("AutoMessageCommaSepPreviousSplitAveragePowerBalanceFmt");
          break;
        }
        case TrailingSplitAveragePowerBalance: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepTrailingSplitAveragePowerBalanceFmt")
          : AppUtils.localize("AutoMessageCommaSepTrailingSplitAveragePowerBalanceFmt");
          break;
        }
        case CurrentIntervalAveragePowerBalance: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepCurrentIntervalAveragePowerBalanceFmt")
          : AppUtils.localize("AutoMessageCommaSepCurrentIntervalAveragePowerBalanceFmt");
          break;
        }
        case PreviousIntervalAveragePowerBalance: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepPreviousIntervalAveragePowerBalanceFmt")
          : AppUtils.localize("AutoMessageCommaSepPreviousIntervalAveragePowerBalanceFmt");
          break;
        }
        default: {
          break;
        }
      }
      if (fmt != null) {
        return AppUtils.format(fmt, AppUtils.formatPowerBalance(balance, true));
      }
    }
    return null;
  }

  /**
   * Log name for the target, used only in postAutoMessage's log line. Targets not listed, such as
   * the Dailymile ones, give an empty string.
   */
  private String messageKey() {
    String ret = "";
    switch (messageType) {
      case Twitter: {
        ret = "twitter";
        break;
      }
      case FacebookTitle: {
        ret = "facebookTitle";
        break;
      }
      case FacebookDescription: {
        ret = "facebookDescription";
        break;
      }
      case Email: {
        ret = "email";
        break;
      }
      case CalendarTitle: {
        ret = "calendarTitle";
        break;
      }
      case CalendarNote: {
        ret = "calendarNote";
        break;
      }
      case Notify: {
        ret = "notify";
        break;
      }
      case MyFitnessPalMessage: {
        ret = "myFitnessPalMessage";
        break;
      }
      default: {
        break;
      }
    }
    return ret;
  }

  /**
   * Power intensity part. The value is a double that starts at -1.0.
   * AppUtils.isValidPowerIntensity gates it, formatPowerIntensity renders it, and demo mode shows
   * 1.047.
   */
  private String formatIntensityMessage(final MetricType4 metricType) {
    final Double targetGrdObj = getGrade();
    
    final double targetGrd = (targetGrdObj != null) ? targetGrdObj : -1.0;
    final double targetGrdWindow = resolveDuration();
    
    double variability = -1.0;
    switch (metricType) {
      case PowerIntensity: {
        if (demoMode) {
          variability = 1.047;
        }
        else {
          if (fromLiveSource) {
            // A live run reads RunModel.getPowerIntensity(). A stored run loads only the
            // PowerIntensity field; a record that fails to load keeps -1.0.
            final Double variabilityObj = RunModel.getPowerIntensity();
            if (variabilityObj != null) {
              variability = variabilityObj;
            }
          }
          else {
            final OptionSet fieldSet = OptionSet.of(RunField.PowerIntensity);
            final RunStore runInfo = RunStore.loadRun(activityId, fieldSet);
            if (runInfo != null) {
              variability = runInfo.getPowerIntensity();
            }
          }
        }
        break;
      }
      case CurrentSplitPowerIntensity:
      case PreviousSplitPowerIntensity:
      case TrailingSplitPowerIntensity: {
        if (demoMode) {
          variability = 1.047;
        }
        else {
          final Double variabilityObj = RunStore.splitPowerIntensityFor(activityId, AppUtils.segmentPeriodOf(metricType), targetGrd, targetGrdWindow, asAverage);
          if (variabilityObj != null) {
            variability = variabilityObj;
          }
        }
        break;
      }
      case CurrentIntervalPowerIntensity:
      case PreviousIntervalPowerIntensity: {
        if (demoMode) {
          variability = 1.047;
        }
        else {
          final Double variabilityObj = RunStore.intervalPowerIntensityFor(activityId, AppUtils.summaryPeriodOf(metricType), targetGrd, targetGrdWindow, includeIntervals);
          if (variabilityObj != null) {
            variability = variabilityObj;
          }
        }
        break;
      }
      default: {
        break;
      }
    }
    if (AppUtils.isValidPowerIntensity(variability)) {
      String fmt = null;
      switch (metricType) {
        case PowerIntensity: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepPowerIntensityFmt")
          : AppUtils.localize("AutoMessageCommaSepPowerIntensityFmt");
          break;
        }
        case CurrentSplitPowerIntensity: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepCurrentSplitPowerIntensityFmt")
          : AppUtils.localize("AutoMessageCommaSepCurrentSplitPowerIntensityFmt");
          break;
        }
        case PreviousSplitPowerIntensity: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepPreviousSplitPowerIntensityFmt")
          : AppUtils.localize("AutoMessageCommaSepPreviousSplitPowerIntensityFmt");
          break;
        }
        case TrailingSplitPowerIntensity: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepTrailingSplitPowerIntensityFmt")
          : AppUtils.localize("AutoMessageCommaSepTrailingSplitPowerIntensityFmt");
          break;
        }
        case CurrentIntervalPowerIntensity: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepCurrentIntervalPowerIntensityFmt")
          : AppUtils.localize("AutoMessageCommaSepCurrentIntervalPowerIntensityFmt");
          break;
        }
        case PreviousIntervalPowerIntensity: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepPreviousIntervalPowerIntensityFmt")
          : AppUtils.localize("AutoMessageCommaSepPreviousIntervalPowerIntensityFmt");
          break;
        }
        default: {
          break;
        }
      }
      if (fmt != null) {
        return AppUtils.format(fmt, AppUtils.formatPowerIntensity(variability));
      }
    }
    return null;
  }

  /**
   * Log name for the trigger, used with messageKey in postAutoMessage; an unlisted trigger gives
   * an empty string.
   */
  private String eventKey() {
    String ret = "";
    switch (trigger) {
      case OnStart: {
        ret = "onStart";
        break;
      }
      case OnStop: {
        ret = "onStop";
        break;
      }
      case OnContinue: {
        ret = "onContinue";
        break;
      }
      case OnDone: {
        ret = "onDone";
        break;
      }
      case AtTimeInterval: {
        ret = "atTimeInterval";
        break;
      }
      case AtDistanceInterval: {
        ret = "atDistanceInterval";
        break;
      }
      case EndSplit: {
        ret = "endSplit";
        break;
      }
      case EndInterval: {
        ret = "endInterval";
        break;
      }
      default: {
        break;
      }
    }
    return ret;
  }

  /**
   * Power output part, gated by AppUtils.isValidPower and rendered by formatPower. Demo mode shows
   * 45.0 for every case.
   */
  private String formatOutputMessage(final MetricType4 metricType) {
    final Double targetGrdObj = getGrade();
    
    final double targetGrd = (targetGrdObj != null) ? targetGrdObj : -1.0;
    final double targetGrdWindow = resolveDuration();
    
    double peakPower = -1.0;
    switch (metricType) {
      case PowerOutput: {
        if (demoMode) {
          peakPower = 45.0;
        }
        else {
          // The instant output comes from RunModel.getPowerOutput() for any non-demo source,
          // stored activities included.
          peakPower = RunModel.getPowerOutput();
        }
        break;
      }
      case CurrentSplitPowerOutput:
      case PreviousSplitPowerOutput:
      case TrailingSplitPowerOutput: {
        if (demoMode) {
          peakPower = 45.0;
        }
        else {
          peakPower = RunStore.splitPowerOutputFor(activityId, AppUtils.segmentPeriodOf(metricType), targetGrd, targetGrdWindow, asAverage);
        }
        break;
      }
      case CurrentIntervalPowerOutput:
      case PreviousIntervalPowerOutput: {
        if (demoMode) {
          peakPower = 45.0;
        }
        else {
          peakPower = RunStore.intervalPowerOutputFor(activityId, AppUtils.summaryPeriodOf(metricType), targetGrd, targetGrdWindow, includeIntervals);
        }
        break;
      }
      default: {
        break;
      }
    }
    if (AppUtils.isValidPower(peakPower)) {
      String fmt = null;
      switch (metricType) {
        case PowerOutput: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepPowerOutputFmt")
          : AppUtils.localize("AutoMessageCommaSepPowerOutputFmt");
          break;
        }
        // Split and interval outputs use the ...AveragePowerOutputFmt keys; the plain output uses
        // PowerOutputFmt.
        case CurrentSplitPowerOutput: {
          fmt = (isLineSeparated()) 
          ? AppUtils.localize("AutoMessageLineSepCurrentSplitAveragePowerOutputFmt") : AppUtils.localize("AutoMessageCommaSepCurrentSplitAveragePowerOutputFmt");
          break;
        }
        case PreviousSplitPowerOutput: {
          fmt = (isLineSeparated()) 
          ? AppUtils.localize("AutoMessageLineSepPreviousSplitAveragePowerOutputFmt") : AppUtils.localize("AutoMessageCommaSepPreviousSplitAveragePowerOutputFmt");
          break;
        }
        case TrailingSplitPowerOutput: {
          fmt = (isLineSeparated()) 
          ? AppUtils.localize("AutoMessageLineSepTrailingSplitAveragePowerOutputFmt") : AppUtils.localize("AutoMessageCommaSepTrailingSplitAveragePowerOutputFmt");
          break;
        }
        case CurrentIntervalPowerOutput: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepCurrentIntervalAveragePowerOutputFmt")
          : AppUtils.localize("AutoMessageCommaSepCurrentIntervalAveragePowerOutputFmt");
          break;
        }
        case PreviousIntervalPowerOutput: {
          fmt = (isLineSeparated()) 
          ? AppUtils.localize("AutoMessageLineSepPreviousIntervalAveragePowerOutputFmt") : AppUtils.localize("AutoMessageCommaSepPreviousIntervalAveragePowerOutputFmt");
          break;
        }
        default: {
          break;
        }
      }
      
      if (fmt != null) {
        return AppUtils.format(fmt, AppUtils.formatPower(peakPower, true));
      }
    }
    return null;
  }

  /**
   * Chooses the time for the header. OnStart uses the run's start time. OnDone uses now for demo
   * and live runs, and the stored start plus run and stopped time otherwise. For example, an 1800
   * s run with 120 s stopped finishes 1920 s after the start. Any other trigger uses now. A stored
   * record that fails to load leaves null.
   */
  private String buildMessage2() {
    TimePoint date = null;
    
    // In demo mode the start time is simply now, since no run exists.
    if (trigger == LapEvent.OnStart) {
      if (demoMode) {
        date = TimePoint.now();
      }
      else {
        if (fromLiveSource) {
          date = RunModel.getRunStartTime();
        }
        else {
          final RunStore.RunInfo runInfo = RunStore.getRunInfo(activityId);
          if (runInfo != null) {
            date = runInfo.getStartTime();
          }
        }        
      }
    }
    else {
      if (trigger == LapEvent.OnDone) {
        if (demoMode) {
          date = TimePoint.now();
        }
        else {
          if (fromLiveSource) {
            date = TimePoint.now();
          }
          else {
            final RunStore.RunInfo runInfo = RunStore.getRunInfo(activityId);
            if (runInfo != null) {
              // The finish time of a stored activity is the start time offset by the sum of the
              // run and stopped times. Only the OnDone path does this; OnStart uses the
              // stored start time unchanged.
              date = AppUtils.toDateTime(runInfo.getStartTime(), runInfo.getRunTime() + runInfo.getStoppedTime());
            }
          }
        }
      }
      else {
        // Stop, continue, interval and split headers always show the current time.
        date = TimePoint.now();
      }
    }
    return formatMessage(date);
  }

  /**
   * Power score part. Split and interval values come from the RunStore threshold-power lookups.
   * Demo mode shows 442, and AppUtils.isValidPowerScore gates the output.
   */
  private String formatScoreMessage(final MetricType4 metricType) {
    final Double targetGrdObj = getGrade();
    
    final double targetGrd = (targetGrdObj != null) ? targetGrdObj : -1.0;
    final double targetGrdWindow = resolveDuration();
    
    int score = -1;
    switch (metricType) {
      case PowerScore: {
        if (demoMode) {
          score = 442;
        }
        else {
          if (fromLiveSource) {
            final Integer scoreObj = RunModel.getPowerScore();
            if (scoreObj != null) {
              score = scoreObj;
            }
          }
          else {
            final OptionSet fieldSet = OptionSet.of(RunField.PowerScore);
            final RunStore runInfo = RunStore.loadRun(activityId, fieldSet);
            if (runInfo != null) {
              score = runInfo.getPowerScore();
            }
          }
        }
        break;
      }
      case CurrentSplitPowerScore:
      case PreviousSplitPowerScore:
      case TrailingSplitPowerScore: {
        if (demoMode) {
          score = 442;
        }
        else {
          final Integer scoreObj = RunStore.splitThresholdPowerFor(activityId, AppUtils.segmentPeriodOf(metricType), targetGrd, targetGrdWindow, asAverage);
          if (scoreObj != null) {
            score = scoreObj;
          }
        }
        break;
      }
      case CurrentIntervalPowerScore:
      case PreviousIntervalPowerScore: {
        if (demoMode) {
          score = 442;
        }
        else {
          final Integer scoreObj = RunStore.intervalThresholdPowerFor(activityId, AppUtils.summaryPeriodOf(metricType), targetGrd, targetGrdWindow, includeIntervals);
          if (scoreObj != null) {
            score = scoreObj;
          }
        }
        break;
      }
      default: {
        break;
      }
    }
    if (AppUtils.isValidPowerScore(score)) {
      String fmt = null;
      switch (metricType) {
        case PowerScore: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepPowerScoreFmt")
          : AppUtils.localize("AutoMessageCommaSepPowerScoreFmt");
          break;
        }
        case CurrentSplitPowerScore: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepCurrentSplitPowerScoreFmt")
          : AppUtils.localize("AutoMessageCommaSepCurrentSplitPowerScoreFmt");
          break;
        }
        case PreviousSplitPowerScore: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepPreviousSplitPowerScoreFmt")
          : AppUtils.localize("AutoMessageCommaSepPreviousSplitPowerScoreFmt");
          break;
        }
        case TrailingSplitPowerScore: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepTrailingSplitPowerScoreFmt")
          : AppUtils.localize("AutoMessageCommaSepTrailingSplitPowerScoreFmt");
          break;
        }
        case CurrentIntervalPowerScore: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepCurrentIntervalPowerScoreFmt")
          : AppUtils.localize("AutoMessageCommaSepCurrentIntervalPowerScoreFmt");
          break;
        }
        case PreviousIntervalPowerScore: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepPreviousIntervalPowerScoreFmt")
          : AppUtils.localize("AutoMessageCommaSepPreviousIntervalPowerScoreFmt");
          break;
        }
        default: {
          break;
        }
      }
      if (fmt != null) {
        return AppUtils.format(fmt, AppUtils.formatPowerScore(score));
      }
    }
    return null;
  }

  /**
   * Header text for the trigger. Email gets the activity name and a medium date-time. Title
   * targets and FacebookDescription get none. DailymileMessage gets the name and a short time,
   * with no OnDone header. Notify gets only the fixed end-split or end-interval text.
   * MyFitnessPalMessage gets the name only. Other targets get the name, the app name and a short
   * time.
   */
  private String formatMessage(final TimePoint date) {
    String ret = null;
    if (messageType == ShareType.Email) {
      String fmt = null;
      switch (trigger) {
        case OnStart: {
          fmt = AppUtils.localize("AutoMessageLineSepStartedFmt");
          break;
        }
        case OnStop: {
          fmt = AppUtils.localize("AutoMessageLineSepStoppedFmt");
          break;
        }
        case OnContinue: {
          fmt = AppUtils.localize("AutoMessageLineSepContinuedFmt");
          break;
        }
        case OnDone: {
          fmt = AppUtils.localize("AutoMessageLineSepFinishedFmt");
          break;
        }
        case AtTimeInterval:
        case AtDistanceInterval: 
        case EndSplit: 
        case EndInterval: {
          fmt = AppUtils.localize("AutoMessageLineSepOnFmt");
          break;
        }
        default: {
          break;
        }
      }
      if (fmt != null) {
        // Uses dateFormat2, so init() must have run. An Email trigger outside the listed cases
        // returns null.
        return AppUtils.format(fmt, getActivity().getFullName(), dateFormat2.format(date));
      }
    }
    else {
      if (  (messageType == ShareType.CalendarTitle) 
        ||  (messageType == ShareType.CalendarNote) 
        ||  (messageType == ShareType.FacebookTitle) 
        ||  (messageType == ShareType.FacebookDescription) 
        ||  (messageType == ShareType.DailymileTitle)) {
        // these message types get no header text
      }
      else {
        // DailymileMessage has no OnDone case, so a done message of this type gets no header.
        if (messageType == ShareType.DailymileMessage) {
          String fmt = null;
          switch (trigger) {
            case OnStart: {
              fmt = AppUtils.localize("DailymileMessageCommaSepStartedFmt");
              break;
            }
            case OnStop: {
              fmt = AppUtils.localize("DailymileMessageCommaSepStoppedFmt");
              break;
            }
            case OnContinue: {
              fmt = AppUtils.localize("DailymileMessageCommaSepContinuedFmt");
              break;
            }
            case AtTimeInterval:
            case AtDistanceInterval: 
            case EndSplit: 
            case EndInterval: {
              fmt = AppUtils.localize("DailymileMessageCommaSepOnFmt");
              break;
            }
            default: {
              break;
            }
          }
          if (fmt != null) {
            return AppUtils.format(fmt, getActivity().getFullName(), dateFormat.format(date));
          }
        }
        else {
          // Notify headers carry no activity name or time, and only the split and interval end
          // triggers produce one.
          if (messageType == ShareType.Notify) {
            switch (trigger) {
              case EndSplit: {
                ret = AppUtils.localize("AutoMessageEndSplit");
                break;
              }
              case EndInterval: {
                ret = AppUtils.localize("AutoMessageEndInterval");
                break;
              }
              default: {
                break;
              }
            }
          }
          else {
            // MyFitnessPalMessage reuses the Facebook*Fmt keys, with the activity name as the only
            // argument.
            if (messageType == ShareType.MyFitnessPalMessage) {
              String fmt = null;
              switch (trigger) {
                case OnStart: {
                  fmt = AppUtils.localize("FacebookStartedFmt");
                  break;
                }
                case OnStop: {
                  fmt = AppUtils.localize("FacebookStoppedFmt");
                  break;
                }
                case OnContinue: {
                  fmt = AppUtils.localize("FacebookContinuedFmt");
                  break;
                }
                case OnDone: {
                  fmt = AppUtils.localize("FacebookFinishedFmt");
                  break;
                }
                case AtTimeInterval:
                case AtDistanceInterval: 
                case EndSplit: 
                case EndInterval: {
                  fmt = AppUtils.localize("FacebookOnFmt");
                  break;
                }
                default: {
                  break;
                }
              }
              if (fmt != null) {
                return AppUtils.format(fmt, getActivity().getFullName());
              }
            }
            else {
              String fmt = null;
              switch (trigger) {
                case OnStart: {
                  fmt = AppUtils.localize("AutoMessageCommaSepStartedFmt");
                  break;
                }
                case OnStop: {
                  fmt = AppUtils.localize("AutoMessageCommaSepStoppedFmt");
                  break;
                }
                case OnContinue: {
                  fmt = AppUtils.localize("AutoMessageCommaSepContinuedFmt");
                  break;
                }
                case OnDone: {
                  fmt = AppUtils.localize("AutoMessageCommaSepFinishedFmt");
                  break;
                }
                case AtTimeInterval:
                case AtDistanceInterval: 
                case EndSplit: 
                case EndInterval: {
                  fmt = AppUtils.localize("AutoMessageCommaSepOnFmt");
                  break;
                }
                default: {
                  break;
                }
              }
              if (fmt != null) {
                // ShareType.Twitter gets the app name lowercased with a leading "#"; other targets
                // get the plain app name.
                final String app = (messageType == ShareType.Twitter) ? AppUtils.format("#%s", AppUtils.getAppName().toLowerCase()) : AppUtils.getAppName();
                return AppUtils.format(fmt, getActivity().getFullName(), app, dateFormat.format(date));
              }
            }
          }
        }
      }
    }
    return ret;
  }

    // Builds the comma- or line-separated power block of an automatic message:
    // current, average, maximum, adjusted, peaks, and per-metric segment/summary values —
    // in demo mode, live mode, or from a saved run.
    private String buildPowerMessage(MetricType4 metric)
    {
        Double grade = getGrade();

        double gradePreferred = (grade != null ? grade : -1.0);
        double distancePreferred = resolveDuration();

        // value1 starts at -1 and changes only when a source supplies a value.
        // AppUtils.isValidValue on it decides whether any format is used.
        int value1 = -1;
        switch(metric)
        {
            default:
                break;
            case Power:
            {
                if(demoMode)
                    value1 = 200;
                else
                {
                    // The instant power is the start field of RunModel.getRunSteps(true), read
                    // outside demo mode whatever the source.
                    IndexRange sample = RunModel.getRunSteps(true);
                    if(sample != null)
                        value1 = sample.start;
                }
                break;
            }
            case AveragePower:
            {
                if(demoMode)
                    value1 = 300;
                else if(fromLiveSource)
                {
                    Integer res = RunModel.getAvgPowerInt();
                    if(res != null)
                        value1 = res;
                }
                else
                {
                    OptionSet set = OptionSet.of(RunField.AvgPower);
                    RunStore run = RunStore.loadRun(activityId, set);
                    if(run != null)
                        value1 = run.getAvgPower();
                }
                break;
            }
            case MaximumPower:
            {
                if(demoMode)
                    value1 = 400;
                else if(fromLiveSource)
                {
                    Integer res = RunModel.getMaxPower();
                    if(res != null)
                        value1 = res;
                }
                else
                {
                    OptionSet set = OptionSet.of(RunField.MaxPower);
                    RunStore run = RunStore.loadRun(activityId, set);
                    if(run != null)
                        value1 = run.getMaxPower();
                }
                break;
            }
            case AdjustedPower:
            {
                if(demoMode)
                    value1 = 360;
                else if(fromLiveSource)
                {
                    Integer res = RunModel.getAdjustedPower();
                    if(res != null)
                        value1 = res;
                }
                else
                {
                    OptionSet set = OptionSet.of(RunField.AdjustedPower);
                    RunStore run = RunStore.loadRun(activityId, set);
                    if(run != null)
                        value1 = run.getAdjustedPower();
                }
                break;
            }
            case PeakPower1Hr:
            {
                if(demoMode)
                    value1 = 200;
                else if(fromLiveSource)
                {
                    // Peak values for a live run come from RunModel.getPeakPowerValue with the
                    // metric itself; a stored run loads the matching PeakPower field.
                    Integer res = RunModel.getPeakPowerValue(MetricType4.PeakPower1Hr);
                    if(res != null)
                        value1 = res;
                }
                else
                {
                    OptionSet set = OptionSet.of(RunField.PeakPower1Hr);
                    RunStore run = RunStore.loadRun(activityId, set);
                    if(run != null)
                        value1 = run.getPeakPower1Hr();
                }
                break;
            }
            case PeakPower20Min:
            {
                if(demoMode)
                    value1 = 300;
                else if(fromLiveSource)
                {
                    Integer res = RunModel.getPeakPowerValue(MetricType4.PeakPower20Min);
                    if(res != null)
                        value1 = res;
                }
                else
                {
                    OptionSet set = OptionSet.of(RunField.PeakPower20Min);
                    RunStore run = RunStore.loadRun(activityId, set);
                    if(run != null)
                        value1 = run.getPeakPower20Min();
                }
                break;
            }
            case PeakPower10Min:
            {
                if(demoMode)
                    value1 = 350;
                else if(fromLiveSource)
                {
                    Integer res = RunModel.getPeakPowerValue(MetricType4.PeakPower10Min);
                    if(res != null)
                        value1 = res;
                }
                else
                {
                    OptionSet set = OptionSet.of(RunField.PeakPower10Min);
                    RunStore run = RunStore.loadRun(activityId, set);
                    if(run != null)
                        value1 = run.getPeakPower10Min();
                }
                break;
            }
            case PeakPower5Min:
            {
                if(demoMode)
                    value1 = 400;
                else if(fromLiveSource)
                {
                    Integer res = RunModel.getPeakPowerValue(MetricType4.PeakPower5Min);
                    if(res != null)
                        value1 = res;
                }
                else
                {
                    OptionSet set = OptionSet.of(RunField.PeakPower5Min);
                    RunStore run = RunStore.loadRun(activityId, set);
                    if(run != null)
                        value1 = run.getPeakPower5Min();
                }
                break;
            }
            case PeakPower1Min:
            {
                if(demoMode)
                    value1 = 500;
                else if(fromLiveSource)
                {
                    Integer res = RunModel.getPeakPowerValue(MetricType4.PeakPower1Min);
                    if(res != null)
                        value1 = res;
                }
                else
                {
                    OptionSet set = OptionSet.of(RunField.PeakPower1Min);
                    RunStore run = RunStore.loadRun(activityId, set);
                    if(run != null)
                        value1 = run.getPeakPower1Min();
                }
                break;
            }
            case PeakPower20Sec:
            {
                if(demoMode)
                    value1 = 600;
                else if(fromLiveSource)
                {
                    Integer res = RunModel.getPeakPowerValue(MetricType4.PeakPower20Sec);
                    if(res != null)
                        value1 = res;
                }
                else
                {
                    OptionSet set = OptionSet.of(RunField.PeakPower20Sec);
                    RunStore run = RunStore.loadRun(activityId, set);
                    if(run != null)
                        value1 = run.getPeakPower20Sec();
                }
                break;
            }
            // The rolling AveragePower cases have no stored-record branch. A stored, non-demo
            // activity keeps -1 for them and gets no part.
            case AveragePower1Hr:
            {
                if(demoMode)
                    value1 = 200;
                else if(fromLiveSource)
                {
                    Integer res = RunModel.getAveragePower(MetricType4.AveragePower1Hr);
                    if(res != null)
                        value1 = res;
                }
                break;
            }
            case AveragePower20Min:
            {
                if(demoMode)
                    value1 = 300;
                else if(fromLiveSource)
                {
                    Integer res = RunModel.getAveragePower(MetricType4.AveragePower20Min);
                    if(res != null)
                        value1 = res;
                }
                break;
            }
            case AveragePower10Min:
            {
                if(demoMode)
                    value1 = 350;
                else if(fromLiveSource)
                {
                    Integer res = RunModel.getAveragePower(MetricType4.AveragePower10Min);
                    if(res != null)
                        value1 = res;
                }
                break;
            }
            case AveragePower5Min:
            {
                if(demoMode)
                    value1 = 400;
                else if(fromLiveSource)
                {
                    Integer res = RunModel.getAveragePower(MetricType4.AveragePower5Min);
                    if(res != null)
                        value1 = res;
                }
                break;
            }
            case AveragePower1Min:
            {
                if(demoMode)
                    value1 = 500;
                else if(fromLiveSource)
                {
                    Integer res = RunModel.getAveragePower(MetricType4.AveragePower1Min);
                    if(res != null)
                        value1 = res;
                }
                break;
            }
            case AveragePower20Sec:
            {
                if(demoMode)
                    value1 = 600;
                else if(fromLiveSource)
                {
                    Integer res = RunModel.getAveragePower(MetricType4.AveragePower20Sec);
                    if(res != null)
                        value1 = res;
                }
                break;
            }
            case AveragePower3Sec:
            {
                if(demoMode)
                    value1 = 600;
                else if(fromLiveSource)
                {
                    Integer res = RunModel.getAveragePower(MetricType4.AveragePower3Sec);
                    if(res != null)
                        value1 = res;
                }
                break;
            }
            case CurrentSplitAveragePower:
            case PreviousSplitAveragePower:
            case TrailingSplitAveragePower:
            {

                if(demoMode)
                    value1 = 300;
                else
                {
                    // segmentPeriodOf maps the Current, Previous or Trailing split metric to the
                    // SplitPeriod that is read.
                    SplitPeriod field = AppUtils.segmentPeriodOf(metric);

                    Integer res = RunStore.splitAvgPowerFor(activityId, field, gradePreferred, distancePreferred, asAverage);
                    if(res != null)
                        value1 = res;
                }
                break;
            }
            case CurrentIntervalAveragePower:
            case PreviousIntervalAveragePower:
            {
                if(demoMode)
                    value1 = 300;
                else
                {
                    // summaryPeriodOf maps the Current or Previous interval metric to the
                    // RecordingPeriod that is read.
                    RecordingPeriod field = AppUtils.summaryPeriodOf(metric);

                    Integer res = RunStore.intervalAvgPowerFor(activityId, field, gradePreferred, distancePreferred, includeIntervals);
                    if(res != null)
                        value1 = res;
                }
                break;
            }
            case CurrentSplitMaximumPower:
            case PreviousSplitMaximumPower:
            case TrailingSplitMaximumPower:
            {
                if(demoMode)
                    value1 = 400;
                else
                {
                    SplitPeriod field = AppUtils.segmentPeriodOf(metric);

                    Integer res = RunStore.splitMaxPowerFor(activityId, field, gradePreferred, distancePreferred, asAverage);
                    if(res != null)
                        value1 = res;
                }
                break;
            }
            case CurrentIntervalMaximumPower:
            case PreviousIntervalMaximumPower:
            {
                if(demoMode)
                    value1 = 400;
                else
                {
                    RecordingPeriod field = AppUtils.summaryPeriodOf(metric);

                    Integer res = RunStore.intervalMaxPowerFor(activityId, field, gradePreferred, distancePreferred, includeIntervals);
                    if(res != null)
                        value1 = res;
                }
                break;
            }
            case CurrentSplitAdjustedPower:
            case PreviousSplitAdjustedPower:
            case TrailingSplitAdjustedPower:
            {
                if(demoMode)
                    value1 = 360;
                else
                {
                    SplitPeriod field = AppUtils.segmentPeriodOf(metric);

                    Integer res = RunStore.splitAdjustedPowerFor(activityId, field, gradePreferred, distancePreferred, asAverage);
                    if(res != null)
                        value1 = res;
                }
                break;
            }
            case CurrentIntervalAdjustedPower:
            case PreviousIntervalAdjustedPower:
            {
                if(demoMode)
                    value1 = 360;
                else
                {
                    RecordingPeriod field = AppUtils.summaryPeriodOf(metric);

                    Integer res = RunStore.intervalAdjustedPowerFor(activityId, field, gradePreferred, distancePreferred, includeIntervals);
                    if(res != null)
                        value1 = res;
                }
                break;
            }
        }

        String result = null;
        // From here on only the metric picks the format string. The value itself is the same for
        // all cases: the value1 found above, formatted by AppUtils.formatPower.
        if(AppUtils.isValidValue(value1))
        {
            // Metrics without a case here leave result null even when value1 was valid.
            switch(metric)
            {
                default:
                    break;
                case Power:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepPowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepPowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatPower(value1, true));
                    break;
                }
                case AveragePower:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepAveragePowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepAveragePowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatPower(value1, true));
                    break;
                }
                case MaximumPower:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepMaximumPowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepMaximumPowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatPower(value1, true));
                    break;
                }
                case AdjustedPower:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepAdjustedPowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepAdjustedPowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatPower(value1, true));
                    break;
                }
                case PeakPower1Hr:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepPeakPower1HrFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepPeakPower1HrFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatPower(value1, true));
                    break;
                }
                case PeakPower20Min:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepPeakPower20MinFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepPeakPower20MinFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatPower(value1, true));
                    break;
                }
                case PeakPower10Min:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepPeakPower10MinFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepPeakPower10MinFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatPower(value1, true));
                    break;
                }
                case PeakPower5Min:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepPeakPower5MinFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepPeakPower5MinFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatPower(value1, true));
                    break;
                }
                case PeakPower1Min:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepPeakPower1MinFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepPeakPower1MinFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatPower(value1, true));
                    break;
                }
                case PeakPower20Sec:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepPeakPower20SecFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepPeakPower20SecFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatPower(value1, true));
                    break;
                }
                case AveragePower1Hr:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepAveragePower1HrFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepAveragePower1HrFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatPower(value1, true));
                    break;
                }
                case AveragePower20Min:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepAveragePower20MinFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepAveragePower20MinFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatPower(value1, true));
                    break;
                }
                case AveragePower10Min:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepAveragePower10MinFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepAveragePower10MinFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatPower(value1, true));
                    break;
                }
                case AveragePower5Min:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepAveragePower5MinFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepAveragePower5MinFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatPower(value1, true));
                    break;
                }
                case AveragePower1Min:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepAveragePower1MinFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepAveragePower1MinFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatPower(value1, true));
                    break;
                }
                case AveragePower20Sec:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepAveragePower20SecFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepAveragePower20SecFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatPower(value1, true));
                    break;
                }
                case AveragePower3Sec:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepAveragePower3SecFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepAveragePower3SecFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatPower(value1, true));
                    break;
                }
                case CurrentSplitAveragePower:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepCurrentSplitAveragePowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepCurrentSplitAveragePowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatPower(value1, true));
                    break;
                }
                case PreviousSplitAveragePower:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepPreviousSplitAveragePowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepPreviousSplitAveragePowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatPower(value1, true));
                    break;
                }
                case TrailingSplitAveragePower:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepTrailingSplitAveragePowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepTrailingSplitAveragePowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatPower(value1, true));
                    break;
                }
                case CurrentIntervalAveragePower:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepCurrentIntervalAveragePowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepCurrentIntervalAveragePowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatPower(value1, true));
                    break;
                }
                case PreviousIntervalAveragePower:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepPreviousIntervalAveragePowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepPreviousIntervalAveragePowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatPower(value1, true));
                    break;
                }
                case CurrentSplitMaximumPower:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepCurrentSplitMaximumPowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepCurrentSplitMaximumPowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatPower(value1, true));
                    break;
                }
                case PreviousSplitMaximumPower:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepPreviousSplitMaximumPowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepPreviousSplitMaximumPowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatPower(value1, true));
                    break;
                }
                case TrailingSplitMaximumPower:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepTrailingSplitMaximumPowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepTrailingSplitMaximumPowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatPower(value1, true));
                    break;
                }
                case CurrentIntervalMaximumPower:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepCurrentIntervalMaximumPowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepCurrentIntervalMaximumPowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatPower(value1, true));
                    break;
                }
                case PreviousIntervalMaximumPower:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepPreviousIntervalMaximumPowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepPreviousIntervalMaximumPowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatPower(value1, true));
                    break;
                }
                case CurrentSplitAdjustedPower:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepCurrentSplitAdjustedPowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepCurrentSplitAdjustedPowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatPower(value1, true));
                    break;
                }
                case PreviousSplitAdjustedPower:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepPreviousSplitAdjustedPowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepPreviousSplitAdjustedPowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatPower(value1, true));
                    break;
                }
                case TrailingSplitAdjustedPower:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepTrailingSplitAdjustedPowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepTrailingSplitAdjustedPowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatPower(value1, true));
                    break;
                }
                case CurrentIntervalAdjustedPower:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepCurrentIntervalAdjustedPowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepCurrentIntervalAdjustedPowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatPower(value1, true));
                    break;
                }
                case PreviousIntervalAdjustedPower:
                {
                    String fmt;
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepPreviousIntervalAdjustedPowerFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepPreviousIntervalAdjustedPowerFmt");

                    if(fmt != null)
                        result = AppUtils.format(fmt, AppUtils.formatPower(value1, true));
                    break;
                }
            }
        }

        return result;
    }

    // Builds the comma- or line-separated bike block (name of the bike used during the run).
    private String buildBikeMessage()
    {
        // The id starts at -2 and is kept when no record loads. BikeStore.isPositiveId decides
        // whether a bike is looked up at all. A live run loads the record of RunModel.getRunId().
        int value = -2;

        if(demoMode)
            value = BikeStore.getSelectedIdOrDefault();
        else if(fromLiveSource)
        {
            int runId = RunModel.getRunId();

            OptionSet set = OptionSet.of(RunField.BikeID);
            RunStore run = RunStore.loadRun(runId, set);
            if(run != null)
                value = run.getBikeId();
        }
        else
        {
            OptionSet set = OptionSet.of(RunField.BikeID);
            RunStore run = RunStore.loadRun(activityId, set);
            if(run != null)
                value = run.getBikeId();
        }

        String result = null;
        // A missing BikeStore entry for an accepted id also gives null.
        if(BikeStore.isPositiveId(value))
        {
            BikeStore b = BikeStore.getBikeById(value);
            if(b != null)
            {
                String fmt;
                if(isLineSeparated())
                    fmt = AppUtils.localize("AutoMessageLineSepBikeFmt");
                else
                    fmt = AppUtils.localize("AutoMessageCommaSepBikeFmt");

                result = AppUtils.format(fmt, b.getName());
            }
        }

        return result;
    }

    // Builds the comma- or line-separated power variability block: whole-run value,
    // the same metric applied to the segment/interval of the message's split, or
    // demo data when demo mode is on.
    private String buildVariabilityMessage(MetricType4 metric)
    {
        // value1 starts at -1.0 and changes only when a lookup returns a value; a null lookup
        // keeps the part out.
        double value1 = -1.0;

        Double grade = getGrade();

        double gradePreferred = (grade != null ? grade : -1.0);
        double distancePreferred = resolveDuration();

        switch(metric)
        {
            default:
                break;
            case PowerVariability:
            {
                if(demoMode)
                    value1 = 1.276;
                else if(fromLiveSource)
                {
                    // The live whole-run value comes from RunModel.getPowerBalance(). A stored one
                    // loads the PowerVariability field.
                    Double res = RunModel.getPowerBalance();
                    if(res != null)
                        value1 = res;
                }
                else
                {
                    OptionSet set = OptionSet.of(RunField.PowerVariability);
                    RunStore run = RunStore.loadRun(activityId, set);
                    if(run != null)
                        value1 = run.getPowerVariability();
                }
                break;
            }
            case CurrentIntervalPowerVariability:
            case PreviousIntervalPowerVariability:
            {
                if(demoMode)
                    value1 = 1.276;
                else
                {
                    RecordingPeriod field = AppUtils.summaryPeriodOf(metric);

                    Double res = RunStore.intervalPowerVariabilityFor(activityId, field, gradePreferred, distancePreferred, includeIntervals);
                    if(res != null)
                        value1 = res;
                }
                break;
            }
            case CurrentSplitPowerVariability:
            case PreviousSplitPowerVariability:
            case TrailingSplitPowerVariability:
            {
                if(demoMode)
                    value1 = 1.276;
                else
                {
                    SplitPeriod field = AppUtils.segmentPeriodOf(metric);

                    Double res = RunStore.splitPowerVariabilityFor(activityId, field, gradePreferred, distancePreferred, asAverage);
                    if(res != null)
                        value1 = res;
                }
                break;
            }
        }

        String result = null;
        // Gated by AppUtils.isValidValue and rendered by formatPowerVariability. Demo mode shows
        // 1.276 in every case.
        if(AppUtils.isValidValue(value1))
        {
            String fmt = null;

            switch(metric)
            {
                default:
                    break;
                case PowerVariability:
                {
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepPowerVariabilityFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepPowerVariabilityFmt");
                    break;
                }
                case CurrentIntervalPowerVariability:
                {
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepCurrentIntervalPowerVariabilityFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepCurrentIntervalPowerVariabilityFmt");
                    break;
                }
                case PreviousIntervalPowerVariability:
                {
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepPreviousIntervalPowerVariabilityFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepPreviousIntervalPowerVariabilityFmt");
                    break;
                }
                case CurrentSplitPowerVariability:
                {
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepCurrentSplitPowerVariabilityFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepCurrentSplitPowerVariabilityFmt");
                    break;
                }
                case PreviousSplitPowerVariability:
                {
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepPreviousSplitPowerVariabilityFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepPreviousSplitPowerVariabilityFmt");
                    break;
                }
                case TrailingSplitPowerVariability:
                {
                    if(isLineSeparated())
                        fmt = AppUtils.localize("AutoMessageLineSepTrailingSplitPowerVariabilityFmt");
                    else
                        fmt = AppUtils.localize("AutoMessageCommaSepTrailingSplitPowerVariabilityFmt");
                    break;
                }

            }

            if(fmt != null)
                result =  AppUtils.format(fmt, AppUtils.formatPowerVariability(value1));
        }

        return result;
    }
// METHODS FOLLOW
private String formatModeDelta(final ComparisonMode rankMode, double distanceDelta)
{
    // Picks Ahead or Behind by the sign of the delta, with zero counting as ahead, and Best,
    // Median or Worst by rankMode. getTypeString fills the key's %s with the activity type. Any
    // other mode gives null. Example: -0.01 with Best uses the Behind Best key and shows 0.01.
    String formatString = null;

    if (rankMode == ComparisonMode.Best) {
        if (distanceDelta >= 0.0) {
            formatString = getActivity().getTypeString(isLineSeparated() ? "AutoMessageLineSepAheadBest%sFmt" : "AutoMessageCommaSepAheadBest%sFmt");
        } else {
            formatString = getActivity().getTypeString(isLineSeparated() ? "AutoMessageLineSepBehindBest%sFmt" : "AutoMessageCommaSepBehindBest%sFmt");
        }
    } else if (rankMode == ComparisonMode.Median) {
        if (distanceDelta >= 0.0) {
            formatString = getActivity().getTypeString(isLineSeparated() ? "AutoMessageLineSepAheadMedian%sFmt" : "AutoMessageCommaSepAheadMedian%sFmt");
        } else {
            formatString = getActivity().getTypeString(isLineSeparated() ? "AutoMessageLineSepBehindMedian%sFmt" : "AutoMessageCommaSepBehindMedian%sFmt");
        }
    } else if (rankMode == ComparisonMode.Worst) {
        if (distanceDelta >= 0.0) {
            formatString = getActivity().getTypeString(isLineSeparated() ? "AutoMessageLineSepAheadWorst%sFmt" : "AutoMessageCommaSepAheadWorst%sFmt");
        } else {
            formatString = getActivity().getTypeString(isLineSeparated() ? "AutoMessageLineSepBehindWorst%sFmt" : "AutoMessageCommaSepBehindWorst%sFmt");
        }
    }

    String value = null;
    // The format always receives the size of the gap; the wording carries the sign.
    double distance2 = (distanceDelta >= 0.0) ? distanceDelta : - distanceDelta;

    if (formatString != null) {
        final String distanceString = AppUtils.formatDistance(RunModel.current().getDistanceUnit(), distance2, false, true, false);
        value = AppUtils.format(formatString, distanceString);
    }

    return value;
}
/**
 * State at the start of a build: empty texts, zero counters and kind -1. Unlike resetState2 it
 * gives non-null strings, which concat and endsWithTerminator need.
 */
private void resetFields()
{
    label = "";
    counter = 0;
    title = "";
    count = 0;
    kind = -1;
}
/**
 * Time version of formatModeDelta. It uses the same key choice by sign and mode, and the size is
 * capped. The demo value -33.6 gives Behind Best with 33.6 seconds.
 */
private String formatModeTimeDelta(final ComparisonMode rankMode, double timeDelta)
{
    String formatString = null;

    if (rankMode == ComparisonMode.Best) {
        if (timeDelta >= 0.0) {
            formatString = getActivity().getTypeString(isLineSeparated() ? "AutoMessageLineSepAheadBest%sFmt" : "AutoMessageCommaSepAheadBest%sFmt");
        } else {
            formatString = getActivity().getTypeString(isLineSeparated() ? "AutoMessageLineSepBehindBest%sFmt" : "AutoMessageCommaSepBehindBest%sFmt");
        }
    } else if (rankMode == ComparisonMode.Median) {
        if (timeDelta >= 0.0) {
            formatString = getActivity().getTypeString(isLineSeparated() ? "AutoMessageLineSepAheadMedian%sFmt" : "AutoMessageCommaSepAheadMedian%sFmt");
        } else {
            formatString = getActivity().getTypeString(isLineSeparated() ? "AutoMessageLineSepBehindMedian%sFmt" : "AutoMessageCommaSepBehindMedian%sFmt");
        }
    } else if (rankMode == ComparisonMode.Worst) {
        if (timeDelta >= 0.0) {
            formatString = getActivity().getTypeString(isLineSeparated() ? "AutoMessageLineSepAheadWorst%sFmt" : "AutoMessageCommaSepAheadWorst%sFmt");
        } else {
            formatString = getActivity().getTypeString(isLineSeparated() ? "AutoMessageLineSepBehindWorst%sFmt" : "AutoMessageCommaSepBehindWorst%sFmt");
        }
    }

    String value = null;

    double time2 = (timeDelta >= 0.0) ? timeDelta : - timeDelta;

    // Example: a gap of 360000 seconds becomes 0, so the text shows a zero duration rather than a
    // larger one.
    if (time2 > 359999.0) {
        time2 = 0.0;
    }

    if (formatString != null) {
        final String timeString = TimeFormat.formatDuration(time2, false);
        value = AppUtils.format(formatString, timeString);
    }

    return value;
}
/**
 * Route of the message: the selected route in demo mode, the live route id, or the stored run's
 * route. buildName treats 0 as a new, unnamed route.
 */
private int getRouteId()
{
    int routeId = 0;

    if (demoMode) {
        routeId = Route.getSelectedRouteId();
    } else if (fromLiveSource) {
        routeId = RunModel.getLiveRouteId();
    } else {
        routeId = RunStore.getRouteIdForRun(activityId);
    }

    return routeId;
}
/**
 * Calorie or energy part. The value starts at 0.0, and metrics not listed keep it and a null key,
 * so they return null. Demo mode shows 436.0.
 */
private String getMetricValue(final MetricType4 metricType)
{
    final Double grade = getGrade();
    final double gradeValue = (grade != null) ? grade : -1.0;
    final double paceValue = resolveDuration();
    double calories = 0.0;

    switch (metricType) {
        case Calories :
            if (demoMode) {
                calories = 436.0;
            } else if (fromLiveSource) {
                calories = RunModel.getLiveCalories();
            } else {
                RunStore.RunInfo runInfo = RunStore.getRunInfo(activityId);
                if (runInfo != null) {
                    calories = runInfo.getCalories();
                }
            }
        break;
        case CurrentSplitCalories :
        case PreviousSplitCalories :
        case TrailingSplitCalories :
            if (demoMode) {
                calories = 436.0;
            } else {
                calories = RunStore.splitCaloriesFor(activityId, AppUtils.segmentPeriodOf(metricType), gradeValue, paceValue, asAverage);
            }
        break;
        case CurrentIntervalCalories :
        case PreviousIntervalCalories :
            if (demoMode) {
                calories = 436.0;
            } else {
                calories = RunStore.intervalCaloriesFor(activityId, AppUtils.summaryPeriodOf(metricType), gradeValue, paceValue, includeIntervals);
            }
        break;
    }

    // This line-separated test covers only Email and CalendarNote, so FacebookDescription takes
    // the CommaSep keys here although isLineSeparated includes it.
    final boolean lineSeparated = (messageType == ShareType.Email) || (messageType == ShareType.CalendarNote);
    String formatKey = null;

    switch (metricType) {
        case Calories :
            if (AppUtils.useCalories) {
                formatKey = AppUtils.localize(lineSeparated ? "AutoMessageLineSepCaloriesFmt" : "AutoMessageCommaSepCaloriesFmt");
            } else {
                formatKey = AppUtils.localize(lineSeparated ? "AutoMessageLineSepEnergyBurnFmt" : "AutoMessageCommaSepEnergyBurnFmt");
            }
        break;
        case CurrentSplitCalories :
            if (AppUtils.useCalories) {
                formatKey = AppUtils.localize(lineSeparated ? "AutoMessageLineSepCurrentSplitCaloriesFmt" : "AutoMessageCommaSepCurrentSplitCaloriesFmt");
            } else {
                formatKey = AppUtils.localize(lineSeparated ? "AutoMessageLineSepCurrentSplitEnergyBurnFmt" : "AutoMessageCommaSepCurrentSplitEnergyBurnFmt");
            }
        break;
        case PreviousSplitCalories :
            if (AppUtils.useCalories) {
                formatKey = AppUtils.localize(lineSeparated ? "AutoMessageLineSepPreviousSplitCaloriesFmt" : "AutoMessageCommaSepPreviousSplitCaloriesFmt");
            } else {
                formatKey = AppUtils.localize(lineSeparated ? "AutoMessageLineSepPreviousSplitEnergyBurnFmt" : "AutoMessageCommaSepPreviousSplitEnergyBurnFmt");
            }
        break;
        case TrailingSplitCalories :
            if (AppUtils.useCalories) {
                formatKey = AppUtils.localize(lineSeparated ? "AutoMessageLineSepTrailingSplitCaloriesFmt" : "AutoMessageCommaSepTrailingSplitCaloriesFmt");
            } else {
                formatKey = AppUtils.localize(lineSeparated ? "AutoMessageLineSepTrailingSplitEnergyBurnFmt" : "AutoMessageCommaSepTrailingSplitEnergyBurnFmt");
            }
        break;
        case CurrentIntervalCalories :
            if (AppUtils.useCalories) {
                formatKey = AppUtils.localize(lineSeparated ? "AutoMessageLineSepCurrentIntervalCaloriesFmt" : "AutoMessageCommaSepCurrentIntervalCaloriesFmt");
            } else {
                formatKey = AppUtils.localize(lineSeparated ? "AutoMessageLineSepCurrentIntervalEnergyBurnFmt" : "AutoMessageCommaSepCurrentIntervalEnergyBurnFmt");
            }
        break;
        case PreviousIntervalCalories :
            if (AppUtils.useCalories) {
                formatKey = AppUtils.localize(lineSeparated ? "AutoMessageLineSepPreviousIntervalCaloriesFmt" : "AutoMessageCommaSepPreviousIntervalCaloriesFmt");
            } else {
                formatKey = AppUtils.localize(lineSeparated ? "AutoMessageLineSepPreviousIntervalEnergyBurnFmt" : "AutoMessageCommaSepPreviousIntervalEnergyBurnFmt");
            }
        break;
    }

    // The threshold is applied to the shown unit. Example: 0.3 kcal shows when
    // AppUtils.useCalories is false, since 0.3 × 4.1868 ≈ 1.26 is at least 1, but not when it is
    // true. formatEnergy receives the opposite of useCalories.
    final boolean useCalories = AppUtils.useCalories;
    String value = null;

    // without calories the threshold is checked in kilojoules
    if ((formatKey != null) && ((useCalories ? calories : 4.1868 * calories) >= 1.0)) {
        final String caloriesString = AppUtils.formatEnergy(calories, !useCalories);
        value = AppUtils.format(formatKey, caloriesString);
    }

    return value;
}
/**
 * True only for demo or live messages when RunModel has a current path, meaning an id other than
 * -1. Stored activities always take buildName's route-based branch.
 */
private boolean hasDisplayValue()
{
    boolean display = false;

    if (demoMode || fromLiveSource) {
        display = RunModel.getCurrentPathId() != -1;
    }

    return display;
}
/**
 * Must run before messages are built. It creates the two date formats that formatMessage and
 * buildArrivalTime need, subscribes the time-change listener and starts the shared timer.
 */
static void init()
{
    AppLog.logMessage("AutoMessage init");
    dateFormat2 = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

    notificationListener = new ValueSink() {
        @Override
        public void put(String name, Object value)
        {
            switch (name)
            {
                case "UIApplicationSignificantTimeChangeNotification" :
                    resetCounters();
                break;
                default :
                break;
            }
        }
    };

    // The listener is kept in a static field so release() can unsubscribe it later.
    NotificationCenter.subscribe("UIApplicationSignificantTimeChangeNotification", notificationListener);
    initTimer();
}
/**
 * Name part. With a current path it shows the review activity's pathname; otherwise it shows the
 * route name, or for route id 0 a new-route text, the stored locality or the activity name.
 */
private String buildName()
{
    String name = null;

    if (hasDisplayValue()) {
        final boolean trimTwitter = messageType == ShareType.Twitter;
        final String nameBuffer = getUnitLabel();

        // For ShareType.Twitter, names longer than 20 pass through AppUtils.truncate with 17 and
        // get "..." added.
        if (trimTwitter && (nameBuffer.length() > 20)) {
            name = AppUtils.truncate(nameBuffer, 17);
            name = AppUtils.format("%s%s", name, "...");
        } else {
            name = nameBuffer;
        }

        // Line-separated targets wrap the name in the pathname format. Comma targets wrap it too
        // except FacebookTitle, FacebookDescription, the Dailymile targets, CalendarTitle and
        // MyFitnessPalMessage, which get the bare name.
        if (isLineSeparated()) {
            final String formatString = AppUtils.localize("AutoMessageLineSepPathnameFmt");
            name = AppUtils.format(formatString, name);
        } else if ((messageType != ShareType.FacebookTitle) && (messageType != ShareType.FacebookDescription)
                && (messageType != ShareType.DailymileTitle) && (messageType != ShareType.DailymileMessage)
                && (messageType != ShareType.CalendarTitle) && (messageType != ShareType.MyFitnessPalMessage)) {
            final String formatString = AppUtils.localize("AutoMessageCommaSepPathnameFmt");
            name = AppUtils.format(formatString, name);
        }
    } else {
        final int routeId = getRouteId();

        if (routeId == 0) {
            if (isLineSeparated()) {
                name = AppUtils.localize("AutoMessageLineSepRouteNewRoute");
            } else {
                // cases are ShareType ordinals
                switch (messageType.ordinal())
                {
                    // Ordinals 1, 2 and 9 use the stored run's locality when activityId is valid
                    // and a locality is set, and the plain new-route text otherwise. A record that
                    // fails to load leaves name null.
                    case 1 :
                    case 2 :
                    case 9 :
                        if (RunStore.isValidRunId(activityId)) {
                            OptionSet fieldSet = OptionSet.of(RunField.Locality);
                            RunStore runObject = RunStore.loadRun(activityId, fieldSet);

                            if (runObject != null) {
                                final String locality = runObject.getLocality();
                                if (AppUtils.isNotEmpty(locality)) {
                                    name = runObject.getLocality();
                                } else {
                                    name = AppUtils.localize("RouteNewRoute");
                                }
                            }
                        } else {
                            name = AppUtils.localize("RouteNewRoute");
                        }
                    break;
                    case 4 :
                        name = AppUtils.localize("RouteNewRoute");
                    break;
                    case 6 :
                        // Ordinal 6 shows the activity's full name in place of a route.
                        name = getActivity().getFullName();
                    break;
                    case 7 :
                        name = AppUtils.localize("RouteNewRoute");
                    break;
                    default :
                        name = AppUtils.localize("AutoMessageCommaSepRouteNewRoute");
                    break;
                }
            }
        } else {
            final boolean trimTwitter = messageType == ShareType.Twitter;
            final String nameBuffer = Route.getRouteName(getRouteId());

            // Route names use the same rule: AppUtils.length over 20 triggers truncation to 17
            // plus "...".
            if (trimTwitter && (AppUtils.length(nameBuffer) > 20)) {
                name = AppUtils.truncate(nameBuffer, 17);
                name = AppUtils.format("%s%s", name, "...");
            } else {
                name = nameBuffer;
            }

            if (isLineSeparated()) {
                final String formatString = AppUtils.localize("AutoMessageLineSepRouteNameFmt");
                name = AppUtils.format(formatString, name);
            } else if ((messageType != ShareType.FacebookTitle) && (messageType != ShareType.FacebookDescription)
                    && (messageType != ShareType.DailymileTitle) && (messageType != ShareType.DailymileMessage)
                    && (messageType != ShareType.CalendarTitle) && (messageType != ShareType.MyFitnessPalMessage)) {
                final String formatString = AppUtils.localize("AutoMessageCommaSepRouteNameFmt");
                name = AppUtils.format(formatString, name);
            }
        }
    }

    return name;
}
/**
 * Undoes init(): it cancels the ticker and the timer and unsubscribes the listener. Each field is
 * cleared so a later init() starts from a clean state.
 */
static void release()
{
    if (ticker != null) {
        ticker.cancel();
        ticker = null;
    }

    if (notificationListener != null) {
        NotificationCenter.unsubscribeAll(notificationListener);
        notificationListener = null;
    }

    releaseSharedHandle();
}
/**
 * Demo map link. It puts RunStore.getSiteDomain(), the activity type name and a minute stamp from
 * the shared dateTimeFormat into the fixed sample path, with no file extension.
 */
private String buildUrl()
{
    if (dateTimeFormat == null) {
        dateTimeFormat = new SimpleDateFormat("yyyyMMdd-HHmm", AppUtils.locale);
    }

    final ActivityTypeInfo activityType = getActivity().getType();
    String urlString = AppUtils.format("https://%s/a72e4afc2007f905/%s-%s", RunStore.getSiteDomain(), activityType.getName(), dateTimeFormat.format(TimePoint.now()));

    return urlString;
}
/**
 * Defaults applied by every setup method. Texts stay null until buildMessageFields runs; kind is
 * -1; distance and distanceOverride are -1.0; the split and interval flags are false; isEnabled is
 * true.
 */
private void resetState2()
{
    label = null;
    counter = 0;
    title = null;
    count = 0;
    kind = -1;
    distance = -1.0;
    distanceOverride = -1.0;
    asAverage = false;
    includeIntervals = false;
    isEnabled = true;
}
/**
 * Run time part. Demo mode shows 1039.8 seconds. RunTime uses getGrade's value or 0.0, and split
 * and interval lookups turn null into 0.0. There is no validity gate, so a metric with a format
 * always produces text.
 */
private String formatRunTime(final MetricType4 metricType)
{
    final Double grade = getGrade();
    final double gradeValue = (grade != null) ? grade : -1.0;
    final double paceValue = resolveDuration();
    double time = 0.0;

    if (demoMode) {
        time = 1039.8;
    } else {
        switch (metricType) {
            case RunTime :
                time = (grade != null) ? grade : 0.0;
            break;
            case CurrentSplitRunTime :
            case PreviousSplitRunTime :
            case TrailingSplitRunTime : {
                final Double timeDouble = RunStore.splitRunTimeFor(activityId, AppUtils.segmentPeriodOf(metricType), gradeValue, paceValue, asAverage);
                time = (timeDouble != null) ? timeDouble : 0.0;
            }
            break;
            case CurrentIntervalRunTime :
            case PreviousIntervalRunTime : {
                final Double timeDouble = RunStore.intervalRunTimeFor(activityId, AppUtils.summaryPeriodOf(metricType), gradeValue, paceValue, includeIntervals);
                time = (timeDouble != null) ? timeDouble : 0.0;
            }
            break;
        }
    }

    // Example: 360000 seconds becomes 0.0 and shows as a zero duration.
    if (time > 359999.0) {
        time = 0.0;
    }

    String value = null;

    if (isLineSeparated()) {
        String formatString = null;

        switch (metricType) {
            case RunTime :
                formatString = AppUtils.localize("AutoMessageLineSepRunTimeFmt");
            break;
            case CurrentSplitRunTime :
                formatString = AppUtils.localize("AutoMessageLineSepCurrentSplitRunTimeFmt");
            break;
            case PreviousSplitRunTime :
                formatString = AppUtils.localize("AutoMessageLineSepPreviousSplitRunTimeFmt");
            break;
            case TrailingSplitRunTime :
                formatString = AppUtils.localize("AutoMessageLineSepTrailingSplitRunTimeFmt");
            break;
            case CurrentIntervalRunTime :
                formatString = AppUtils.localize("AutoMessageLineSepCurrentIntervalRunTimeFmt");
            break;
            case PreviousIntervalRunTime :
                formatString = AppUtils.localize("AutoMessageLineSepPreviousIntervalRunTimeFmt");
            break;
        }

        if (formatString != null) {
            // The line-separated format also takes getTypeString("%sTime") as its first argument,
            // ahead of the duration.
            final String actTypeName = getActivity().getTypeString("%sTime");
            final String timeString = TimeFormat.formatDuration(time, false);
            value = AppUtils.format(formatString, actTypeName, timeString);
        }
    } else {
        String formatString = null;

        switch (metricType) {
            case RunTime :
                formatString = AppUtils.localize("AutoMessageCommaSepRunTimeFmt");
            break;
            case CurrentSplitRunTime :
                formatString = AppUtils.localize("AutoMessageCommaSepCurrentSplitRunTimeFmt");
            break;
            case PreviousSplitRunTime :
                formatString = AppUtils.localize("AutoMessageCommaSepPreviousSplitRunTimeFmt");
            break;
            case TrailingSplitRunTime :
                formatString = AppUtils.localize("AutoMessageCommaSepTrailingSplitRunTimeFmt");
            break;
            case CurrentIntervalRunTime :
                formatString = AppUtils.localize("AutoMessageCommaSepCurrentIntervalRunTimeFmt");
            break;
            case PreviousIntervalRunTime :
                formatString = AppUtils.localize("AutoMessageCommaSepPreviousIntervalRunTimeFmt");
            break;
        }

        if (formatString != null) {
            final String timeString = TimeFormat.formatDuration(time, false);
            value = AppUtils.format(formatString, timeString);
        }
    }

    return value;
}
/**
 * Label for a competitor. Entry type 0 gives the name, 1 the initials, and 2 a numbered format
 * with the position. Any other type, or a missing competitor, gives null.
 */
private String getCompetitorText(final int index)
{
    String text = null;
    final Competitor competitor = Competitor.getById(RunStore.getCompetitorId(index));

    if (competitor != null) {
        switch (competitor.getEntryType())
        {
            case 0 :
                text = competitor.getName();
            break;
            case 1 :
                text = competitor.getInitials();
            break;
            case 2 :
                final String formatString = isLineSeparated() ? AppUtils.localize("AutoMessageLineSepCompetitorNumberFmt") : AppUtils.localize("AutoMessageCommaSepCompetitorNumberFmt");
                text = AppUtils.format(formatString, competitor.getPosition());
            break;
        }
    }

    return text;
}
private String formatCompetitorDelta(final String competitorText, double distanceDelta)
{
    String formatString;

    // Zero or positive deltas take the Ahead wording and negative ones the Behind wording. In demo
    // mode the 0.5-based delta therefore reads as ahead.
    if (distanceDelta >= 0.0) {
        formatString = isLineSeparated() ? AppUtils.localize("AutoMessageLineSepAheadCompetitorFmt") : AppUtils.localize("AutoMessageCommaSepAheadCompetitorFmt");
    } else {
        formatString = isLineSeparated() ? AppUtils.localize("AutoMessageLineSepBehindCompetitorFmt") : AppUtils.localize("AutoMessageCommaSepBehindCompetitorFmt");
    }

    // The format receives the size of the gap, formatted in RunModel.current()'s distance unit.
    double distance2 = (distanceDelta >= 0.0) ? distanceDelta : - distanceDelta;
    String value = AppUtils.format(formatString, competitorText, AppUtils.formatDistance(RunModel.current().getDistanceUnit(), distance2, false, true, false));

    return value;
}
private String formatCompetitorTimeDelta(final String competitorText, double timeDelta)
{
    String formatString;

    if (timeDelta >= 0.0) {
        formatString = isLineSeparated() ? AppUtils.localize("AutoMessageLineSepAheadCompetitorFmt") : AppUtils.localize("AutoMessageCommaSepAheadCompetitorFmt");
    } else {
        formatString = isLineSeparated() ? AppUtils.localize("AutoMessageLineSepBehindCompetitorFmt") : AppUtils.localize("AutoMessageCommaSepBehindCompetitorFmt");
    }

    double time2 = (timeDelta >= 0.0) ? timeDelta : - timeDelta;

    // Example: a gap of 400000 seconds is shown as zero, the same cap used by the other duration
    // parts.
    if (time2 > 359999.0) {
        time2 = 0.0;
    }

    final String timeString = TimeFormat.formatDuration(time2, false);
    final String value = AppUtils.format(formatString, competitorText, timeString);

    return value;
}

// MUTATORS FOLLOW
void setDistance(final double distance)
{
    // Fixes getGrade's value for this builder in place of live or stored lookups, when
    // AppUtils.isValidValue accepts it.
    this.distance = distance;
}

void setExtras(final JSONObject extras)
{
    // Stored as given and passed on only for Notify messages.
    this.extras = extras;
}

// CONTRACTS FOLLOW
int getNumber()
{
    // Every getter rebuilds the whole message, repeating all lookups and any export queueing done
    // by the link parts. This one returns counter, which includes the lengths of dropped parts.
    buildMessageFields();

    return counter;
}
String getText()
{
    // Compact text for the target, as built by this call.
    buildMessageFields();

    return label;
}
int getIndex()
{
    // Metric-list position of the first part that did not fit the target's limit, or -1 when every
    // part fit.
    buildMessageFields();

    return kind;
}
String getTitle()
{
    // Full text. postAutoMessage sends this, and each call rebuilds it.
    buildMessageFields();

    return title;
}
void postAutoMessage()
{
    // Sends the message for Email, Notify and MyFitnessPalMessage; any other target is only
    // logged.
    AppLog.logFormatted("AutoMessage postAutoMessage", "%s, %s", messageKey(), eventKey());

    // Posting suppression and offline-enabled activities stop every target except Notify.
    if ((AppUtils.postingSuppressed || Activity2.isSelectedOfflineEnabled()) && (messageType != ShareType.Notify)) {
        return;
    }

    if (messageType == ShareType.Email) {
        // getTitle() is passed as the first argument of sendEmail and RunStore.buildRunTitle as
        // the second, together with the trigger.
        final String subject = getTitle();
        final String messageText = RunStore.buildRunTitle(activityId, ViewType.Run);
        EmailUpdates.sendEmail(subject, messageText, null, trigger);
    } else if (messageType == ShareType.Notify) {
        // Only the four interval and split triggers produce a notification, each with its own
        // NotificationType and localized heading, and extras passed unchanged.
        if (trigger == LapEvent.AtTimeInterval) {
            AnnouncementNotifier.presentNotification(getTitle(), NotificationType.Time, AppUtils.localize("AutoMessageAtTimeInterval"), extras);
        } else if (trigger == LapEvent.AtDistanceInterval) {
            AnnouncementNotifier.presentNotification(getTitle(), NotificationType.Distance, AppUtils.localize("AutoMessageAtDistanceInterval"), extras);
        } else if (trigger == LapEvent.EndSplit) {
            AnnouncementNotifier.presentNotification(getTitle(), NotificationType.EndSplit, AppUtils.localize("Split"), extras);
        } else if (trigger == LapEvent.EndInterval) {
            AnnouncementNotifier.presentNotification(getTitle(), NotificationType.EndInterval, AppUtils.localize("LapIntervalTitle"), extras);
        }
    } else if (messageType == ShareType.MyFitnessPalMessage) {
        // MyFitnessPalMessage uploads the activity with the full text built by getTitle().
        MyFitnessPalLink.uploadActivity(activityId, getTitle());
    }
}
void setTime(double time)
{
    // Sets the override that resolveDuration prefers when it is positive.
    distanceOverride = time;
}
void setIsInterval(boolean interval)
{
    // Sets the flag passed to every interval lookup.
    includeIntervals = interval;
}
void setIsMedian(boolean median)
{
    // Sets the flag passed to every split lookup.
    asAverage = median;
}

private String getSummary()
{
    return null;
}
}
