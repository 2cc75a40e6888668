/*
 * Builds the text and icon shown for one run, or for a plan activity, in a list or chart cell. The
 * run constructor pulls the cached run with its competitor, activity and notes. buildText then
 * formats date, time, duration, distance and speed or pace, and chooses which become the primary,
 * secondary and chart-label strings from the activity's configured stats, overridden by the view
 * mode. ensureText runs buildText lazily, and the static rank icons and date formats are shared by
 * every badge.
 */
package com.lanteza.meter;

import android.graphics.drawable.Drawable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

final class RouteBadge {
    /**
     * Created once by the first buildText and shared by every badge; each use sets the run's own
     * time zone just before formatting.
     */
    private static DateFormat dateFormat;
    private static DateFormat timeFormat;
    private static DateFormat weekdayFormat;
    /**
     * Filled on first lookup with one icon per RankLevel that has an image; None has no entry.
     */
    private static Map<RankLevel, Drawable> iconCache;

    private final ViewMode type;
    /**
     * Null when the run ID is not in RunCache; getRun then returns null too.
     */
    private RunCache.RunCacheEntry run;
    private Competitor competitor;
    private String notes;
    private boolean hasLocation;
    private String routeName;
    private Activity2 activity;
    private String distanceText;
    private String distanceOrPace;
    private String durationText;
    private Drawable icon;
    private String dateText;
    private String timeOfDay;
    private boolean selected;
    private String primaryText;
    private String secondaryText;
    private String chartLabel;
    private Activity2 planSource;

    /**
     * When the run is missing from the cache, competitor, activity and notes stay null and
     * buildText leaves every text null.
     */
    RouteBadge(ViewMode type, int runId) {
        this.run = RunCache.getRun(runId);
        if (this.run != null) {
            this.competitor = Competitor.getById(this.run.getTemperature());
            this.activity = Activity2.getById(this.run.getSexValue());
            this.notes = this.run.getWeatherSummary();
        }

        // The location-record check is loaded only in debug mode, where it feeds the L flag after
        // the run ID.
        if (AppUtils.debugMode) {
            RunStore record = RunStore.loadRun(runId, OptionSet.of(RunField.HasLocationRecords));
            if (record != null) {
                this.hasLocation = record.hasLocationRecords();
            }
        }

        this.type = type;
        this.selected = false;
    }

    /**
     * Plan badges have no run; buildText fills only the primary and secondary texts from the
     * plan's name and totals.
     */
    RouteBadge(Activity2 plan) {
        this.type = ViewMode.PlanActivity;
        this.planSource = plan;
    }

    /**
     * Ranks other than the five listed map to None, which has no cached icon, so the result is
     * null.
     */
    static Drawable rankIcon(Rank rank) {
        RankLevel level = RankLevel.None;
        if (rank == Rank.Best) {
            level = RankLevel.Best;
        } else if (rank == Rank.Better) {
            level = RankLevel.Better;
        } else if (rank == Rank.Median) {
            level = RankLevel.Median;
        } else if (rank == Rank.Worse) {
            level = RankLevel.Worse;
        } else if (rank == Rank.Worst) {
            level = RankLevel.Worst;
        }
        return cachedIcon(level);
    }

    /**
     * The cache is built on the first call and never cleared in this class.
     */
    static Drawable cachedIcon(RankLevel level) {
        if (iconCache == null) {
            loadIcons();
        }
        return iconCache.get(level);
    }

    private static void loadIcons() {
        iconCache = new HashMap<>();
        putIcon("best.png", RankLevel.Best);
        putIcon("better.png", RankLevel.Better);
        putIcon("median.png", RankLevel.Median);
        putIcon("worse.png", RankLevel.Worse);
        putIcon("worst.png", RankLevel.Worst);
        putIcon("official.png", RankLevel.Official);
        putIcon("icon_current.png", RankLevel.Current);
    }

    private static void putIcon(String name, RankLevel level) {
        Drawable drawable = AppUtils.loadIcon(name);
        iconCache.put(level, drawable);
    }

    Competitor getCompetitor() {
        return this.competitor;
    }

    Drawable getIcon() {
        return this.icon;
    }

    boolean isSelected() {
        return this.selected;
    }

    /**
     * Overwrites the text fields on each call; ensureText avoids repeating the work once a date
     * exists.
     */
    void buildText() {
        if (weekdayFormat == null) {
            weekdayFormat = new SimpleDateFormat("EEE", LocaleHelper.getLocale());
            // 2 and 3 are DateFormat.MEDIUM and DateFormat.SHORT, giving a medium date and a short
            // time.
            dateFormat = DateFormat.getDateInstance(2);
            timeFormat = DateFormat.getTimeInstance(3);
        }

        if (this.type == ViewMode.PlanActivity) {
            this.primaryText = this.planSource.getNameOrDefault();
            this.secondaryText = this.planSource.getTotalsText();
        } else if (this.run != null) {
            TimePoint startTime = this.run.getStartTime();
            if (startTime != null) {
                TimeZone timeZone = this.run.getTimeZone();
                this.dateText = AppUtils.formatCachedDate(startTime, timeZone);
                // When no cached string exists, the date is built as the short weekday name, a
                // comma and the medium date, all in the run's time zone.
                if (this.dateText == null) {
                    weekdayFormat.setTimeZone(timeZone);
                    String weekday = weekdayFormat.format(startTime);
                    dateFormat.setTimeZone(timeZone);
                    this.dateText = AppUtils.format("%s, %s", weekday, dateFormat.format(startTime));
                }
                // Time of day is always formatted fresh in the run's time zone, even when the date
                // came from the cache.
                timeFormat.setTimeZone(timeZone);
                this.timeOfDay = timeFormat.format(startTime);
            }
            this.routeName = Route.getRouteName(this.run.getAge());
            double duration = this.run.getWeight();
            // distanceText receives the formatted duration and durationText the formatted
            // distance; the switches below map RunTime to distanceText and Distance to
            // durationText to match.
            this.distanceText = TimeFormat.formatDuration(duration, false);
            // Assumes activity was found in the constructor; a null activity throws here.
            DistanceUnit2 distanceUnit = this.activity.getDistanceUnit();
            double distance = this.run.getDescent();
            this.durationText = AppUtils.formatDistance(distanceUnit, distance, false, true, false);
            String stepsText = AppUtils.formatValue(distanceUnit, this.run.getSteps(), true, false);
            String heartRateText = AppUtils.formatValue(distanceUnit, this.run.getAvgHeartRate(), true, false);
            boolean speedBased = this.activity.isSpeedBased();
            double speed = AppUtils.computeSpeed(distance, duration);
            double pace = AppUtils.computePace(distance, duration);
            String speedText = AppUtils.formatSpeed(distanceUnit, speed, true);
            String paceText = AppUtils.formatPace(distanceUnit, pace, true);
            // distanceOrPace holds speed for speed-based activities and pace otherwise.
            if (speedBased) {
                this.distanceOrPace = speedText;
            } else {
                this.distanceOrPace = paceText;
            }

            // Unset stats fall back to run time on top and, below, distance for speed-based
            // activities or speed/pace otherwise.
            MetricType4 topLeftStat = this.activity.getTopLeftStat();
            if (topLeftStat == MetricType4.None) {
                topLeftStat = MetricType4.RunTime;
            }
            MetricType4 bottomLeftStat = this.activity.getBottomLeftStat();
            if (bottomLeftStat == MetricType4.None) {
                bottomLeftStat = speedBased ? MetricType4.Distance : MetricType4.SpeedPace;
            }

            // Path views ignore the configured stats: a run with positive duration shows time over
            // distance, and one without shows distance over ascent.
            if (this.type == ViewMode.Path || this.type == ViewMode.AllPaths) {
                if (duration > 0.0d) {
                    bottomLeftStat = MetricType4.Distance;
                    topLeftStat = MetricType4.RunTime;
                } else {
                    bottomLeftStat = MetricType4.Ascent;
                    topLeftStat = MetricType4.Distance;
                }
            } else if (this.type == ViewMode.Calendar) {
                // The chart label shows whichever of time, distance and speed/pace is not already displayed
                boolean hasTime = topLeftStat == MetricType4.RunTime || bottomLeftStat == MetricType4.RunTime;
                boolean hasDistance = topLeftStat == MetricType4.Distance || bottomLeftStat == MetricType4.Distance;
                boolean hasSpeedPace = topLeftStat == MetricType4.SpeedPace || bottomLeftStat == MetricType4.SpeedPace || topLeftStat == MetricType4.Speed || bottomLeftStat == MetricType4.Speed || topLeftStat == MetricType4.Pace || bottomLeftStat == MetricType4.Pace;
                // E.g. a non-speed activity with no stats set shows RunTime and SpeedPace, so the
                // label becomes durationText, the formatted distance; no match leaves it null.
                if (hasTime && hasDistance) {
                    this.chartLabel = this.distanceOrPace;
                } else if (hasTime && hasSpeedPace) {
                    this.chartLabel = this.durationText;
                } else if (hasDistance && hasSpeedPace) {
                    this.chartLabel = this.distanceText;
                }
            } else if (this.type == ViewMode.Leaderboard) {
                // Leaderboards take their stats from the global split mode: fastest average shows
                // speed/pace over time, greatest distance shows distance over time, and any other
                // mode shows time over distance.
                if (AppUtils.splitMode == RunModel.SplitMode.FastestAverage) {
                    topLeftStat = MetricType4.SpeedPace;
                    bottomLeftStat = MetricType4.RunTime;
                    this.chartLabel = this.durationText;
                } else if (AppUtils.splitMode == RunModel.SplitMode.GreatestDistance) {
                    topLeftStat = MetricType4.Distance;
                    bottomLeftStat = MetricType4.RunTime;
                    this.chartLabel = this.distanceOrPace;
                } else {
                    topLeftStat = MetricType4.RunTime;
                    bottomLeftStat = MetricType4.Distance;
                    this.chartLabel = this.distanceOrPace;
                }
            }

            // Ascent shows the formatted steps value and Descent the heart-rate value; any stat
            // not listed leaves the primary text null.
            switch (topLeftStat) {
                case RunTime:
                    this.primaryText = this.distanceText;
                    break;
                case Distance:
                    this.primaryText = this.durationText;
                    break;
                case SpeedPace:
                    this.primaryText = this.distanceOrPace;
                    break;
                case Speed:
                    this.primaryText = speedText;
                    break;
                case Pace:
                    this.primaryText = paceText;
                    break;
                case Ascent:
                    this.primaryText = stepsText;
                    break;
                case Descent:
                    this.primaryText = heartRateText;
                    break;
                default:
                    this.primaryText = null;
                    break;
            }

            // In debug mode the run ID and an L, when location records exist, are appended; e.g.
            // run 42 with locations gets " (42L)".
            if (AppUtils.debugMode && this.primaryText != null) {
                String locationFlag = this.hasLocation ? "L" : "";
                this.primaryText = this.primaryText.concat(AppUtils.format(" (%d%s)", this.run.getRunId(), locationFlag));
            }

            // Same mapping as the primary text, applied to the bottom stat.
            switch (bottomLeftStat) {
                case RunTime:
                    this.secondaryText = this.distanceText;
                    break;
                case Distance:
                    this.secondaryText = this.durationText;
                    break;
                case SpeedPace:
                    this.secondaryText = this.distanceOrPace;
                    break;
                case Speed:
                    this.secondaryText = speedText;
                    break;
                case Pace:
                    this.secondaryText = paceText;
                    break;
                case Ascent:
                    this.secondaryText = stepsText;
                    break;
                case Descent:
                    this.secondaryText = heartRateText;
                    break;
                default:
                    this.secondaryText = null;
                    break;
            }
        }
    }

    /**
     * Rebuilds only while dateText is null or empty; plan badges and runs without a start time
     * never set it, so they rebuild on every call.
     */
    void ensureText() {
        if (this.dateText == null || this.dateText.length() == 0) {
            buildText();
        }
    }

    RunCache.RunCacheEntry getRun() {
        return this.run;
    }

    ViewMode getType() {
        return this.type;
    }

    void setIcon(Drawable drawable) {
        this.icon = drawable;
    }

    void setSelected(boolean selected) {
        this.selected = selected;
    }

    String getSecondaryText() {
        return this.secondaryText;
    }

    String getChartLabel() {
        return this.chartLabel;
    }

    String getRouteName() {
        return this.routeName;
    }

    String getDateText() {
        return this.dateText;
    }

    String getTimeOfDay() {
        return this.timeOfDay;
    }

    String getPrimaryText() {
        return this.primaryText;
    }

    String getNotes() {
        return this.notes;
    }
}
