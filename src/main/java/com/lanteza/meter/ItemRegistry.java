/*
 * Keeps the ordered list of stopwatch pages as one shared registry. The registry is loaded lazily
 * from the stopwatchPageList column of the settings row with key 1, and it is written back when
 * setInstance is called with save true. createPage builds a page of preset panes and statistic
 * slots for a ScreenPage, or returns null when the type is gated off or unmatched; addDefaultPages
 * calls it to put together the default page order. addPage, insertPage and removePage renumber the
 * pages so that each page's index stays equal to its list position. registerListeners subscribes
 * one listener that calls StopwatchPages().buildPages() on launch and device-added notifications,
 * and shutdown drops both the instance and the subscriptions.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ResponseHandler through handle, which save uses to turn the page list into JSON. The
 * constructor is private, so instances come only from load and reset.
 */
final class ItemRegistry implements ResponseHandler {
    /**
     * Pages in display order. addPage, insertPage and removePage keep each page's index, set with
     * setPageIndex, equal to its position by renumbering after every change. readFromJson replaces
     * the whole list.
     */
    private ArrayList<StopwatchPage> pages;
    /**
     * Cached shared registry. It is null until getInstance loads a stored list, reset builds the
     * defaults, or setInstance assigns one. shutdown sets it back to null, so the next getInstance
     * reads the database again.
     */
    private static ItemRegistry instance = null;
    /**
     * Set outside this class to ask for one round of removeUnsupportedPageKeys. The launch handler
     * runs that cleanup only while this is true and then clears it. Device-added notifications
     * never read it.
     */
    static boolean pendingCleanup = false;

    /**
     * The one listener that registerListeners subscribes, kept so that shutdown can unsubscribe
     * the same object. It is null before registration and after shutdown.
     */
    private static ValueSink listener;

    private ItemRegistry() {
        pages = new ArrayList<>();
    }

    /**
     * The same listener is subscribed under two notification names and tells them apart by the
     * name passed to put. Any other name falls through the switch with no effect.
     */
    static void registerListeners() {
        AppLog.logMessage("StopwatchPageList init");
        listener = new ValueSink() {
            @Override
            public void put(String name, Object value) {
                // The value argument is ignored; only the notification name selects the action.
                switch (name) {
                    case "DeviceAddedNotification":
                        // A newly added device triggers a rebuild through a fresh StopwatchPages
                        // object. The registry instance itself is not touched here.
                        new StopwatchPages().buildPages();

                        break;

                    case "ABApplicationDidFinishLaunchingNotification":
                        // Cleanup runs before buildPages so that the rebuild happens after the
                        // keys are already removed. Clearing the flag afterwards keeps later
                        // launch notifications from repeating the cleanup.
                        if (pendingCleanup) {
                            removeUnsupportedPageKeys();
                            pendingCleanup = false;
                        }

                        new StopwatchPages().buildPages();

                        break;
                }
            }
        };
        NotificationCenter.subscribe("ABApplicationDidFinishLaunchingNotification", listener);
        NotificationCenter.subscribe("DeviceAddedNotification", listener);
    }

    /**
     * Passing null with save false leaves the stored JSON untouched, so a later getInstance
     * reloads the last saved list. The null check means a second shutdown, or one with no earlier
     * registerListeners, skips unsubscribing.
     */
    static void shutdown() {
        // release everything
        setInstance(null, false);
        if (listener != null) {
            // Unsubscribes by listener object rather than by notification name.
            NotificationCenter.unsubscribeAll(listener);
            listener = null;
        }
    }

    /**
     * Reads the stopwatchPageList column of settings row 1 as a JSON object and decodes it into a
     * new registry. It returns null when the column yields no JSON object, and getInstance treats
     * that as nothing stored.
     */
    private static ItemRegistry load() {
        ItemRegistry itemRegistry;

        SqlStatement query = new SqlStatement("SELECT stopwatchPageList FROM settings WHERE key=1");
        // One step reads the row for key=1. The statement is closed right after getJsonObject and
        // before any decoding.
        query.step();
        JSONObject jsonObject = query.getJsonObject();
        query.close();
        if (jsonObject != null) {
            ObjectDecoder scanOperation = new ObjectDecoder(jsonObject);
            itemRegistry = new ItemRegistry();
            // readFromJson replaces the empty list from the constructor with the decoded pages.
            itemRegistry.readFromJson(scanOperation);
        } else {
            itemRegistry = null;
        }

        return itemRegistry;
    }

    /**
     * Reads the same column as text instead of JSON. A SQL null and an empty string both count as
     * empty, so "" returns true, and any non-empty text returns false even if it would not decode
     * as a JSON object.
     */
    static boolean isStoredEmpty() {
        SqlStatement query = new SqlStatement("SELECT stopwatchPageList FROM settings WHERE key=1");
        query.step();
        String string = query.getString();
        query.close();
        return string == null || string.length() == 0;
    }

    /**
     * Builds a new page for one ScreenPage with its panes and statistic slots already set. It
     * returns null for a type whose feature gate is off, for Workout and Progress unless Plans is
     * enabled or the workout type is Run or Run5K, and for any type not matched below. Callers
     * such as addPageOfType must skip a null result.
     */
    static StopwatchPage createPage(ScreenPage screenPage) {
        StopwatchPage stopwatchPage;
        // Read once, so every branch sees the same value. When it is true, most statistics panes
        // get extra slots and several height percentages change.
        boolean isRecorder = MeterApplication.isFeatureEnabled();

        // A Blank page sets neither a type nor any panes, so it keeps whatever a new StopwatchPage
        // starts with.
        if (screenPage == ScreenPage.Blank) {
            stopwatchPage = new StopwatchPage();
        } else if (screenPage == ScreenPage.Test) {
            stopwatchPage = new StopwatchPage();
            stopwatchPage.setPageType(screenPage);

            // Three test panes in red, green and blue, added in that order, with no height
            // percentages set.
            TestPane testPane = new TestPane();
            testPane.setBackgroundColor(ThemeColor.SystemRed);
            stopwatchPage.getPanes().add(testPane);

            testPane = new TestPane();
            testPane.setBackgroundColor(ThemeColor.SystemGreen);
            stopwatchPage.getPanes().add(testPane);

            testPane = new TestPane();
            testPane.setBackgroundColor(ThemeColor.SystemBlue);
            stopwatchPage.getPanes().add(testPane);
        } else if (screenPage == ScreenPage.MainOverview) {
            stopwatchPage = new StopwatchPage();
            stopwatchPage.setPageType(screenPage);

            // With isRecorder the map takes 40 percent and the graph 30; without it both take 20.
            // The statistics pane stays at 40 in either case.
            BasePane mapPane = new MapPane();
            mapPane.setHeightPercent(isRecorder ? 40 : 20);
            stopwatchPage.getPanes().add(mapPane);

            StatisticsPane statisticsPane = new StatisticsPane();
            statisticsPane.setHeightPercent(40);
            // Every slot is filled the same way: getStat(n) returns the slot, setStatsItemId picks
            // its metric, and updateColor is called right after. The same pattern repeats in every
            // branch below.
            StatsItemColor statsItemColor = statisticsPane.getStat(0);
            statsItemColor.setStatsItemId(MetricType4.RunTime);
            statsItemColor.updateColor();
            statsItemColor = statisticsPane.getStat(1);
            statsItemColor.setStatsItemId(MetricType4.Distance);
            statsItemColor.updateColor();
            statsItemColor = statisticsPane.getStat(2);
            statsItemColor.setStatsItemId(MetricType4.SpeedPace);
            statsItemColor.updateColor();
            statsItemColor = statisticsPane.getStat(3);
            // Slot 3 depends on the app type: a Walk app shows Calories and every other type shows
            // AverageSpeedPace.
            statsItemColor.setStatsItemId(AppUtils.getAppType() == ActivityType2.Walk ? MetricType4.Calories : MetricType4.AverageSpeedPace);
            statsItemColor.updateColor();
            stopwatchPage.getPanes().add(statisticsPane);

            GraphPane graphPane = new GraphPane();
            graphPane.setHeightPercent(isRecorder ? 30 : 20);
            graphPane.setDisplayMode(MetricGraphType.SpeedPaceByDistance);
            stopwatchPage.getPanes().add(graphPane);
        } else if (screenPage == ScreenPage.MainStats) {
            stopwatchPage = new StopwatchPage();
            stopwatchPage.setPageType(screenPage);

            // No height percent is set on this pane, which is the page's only pane.
            StatisticsPane statisticsPane = new StatisticsPane();

            StatsItemColor statsItemColor = statisticsPane.getStat(0);
            statsItemColor.setStatsItemId(MetricType4.RunTime);
            statsItemColor.updateColor();

            statsItemColor = statisticsPane.getStat(1);
            statsItemColor.setStatsItemId(MetricType4.Distance);
            statsItemColor.updateColor();

            // With isRecorder all twelve slots, 0 to 11, are filled; otherwise only slots 0 to 7.
            // The order also differs between the two: SpeedPace is slot 4 with isRecorder and slot
            // 2 without.
            if (isRecorder) {
                statsItemColor = statisticsPane.getStat(2);
                statsItemColor.setStatsItemId(MetricType4.FromAnyBMWTime);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(3);
                statsItemColor.setStatsItemId(MetricType4.RemainingDistance);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(4);
                statsItemColor.setStatsItemId(MetricType4.SpeedPace);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(5);
                statsItemColor.setStatsItemId(MetricType4.OdometerAll);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(6);
                statsItemColor.setStatsItemId(MetricType4.AverageSpeedPace);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(7);
                statsItemColor.setStatsItemId(MetricType4.Calories);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(8);
                statsItemColor.setStatsItemId(MetricType4.FastestSpeedPace);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(9);
                statsItemColor.setStatsItemId(MetricType4.Elevation);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(10);
                statsItemColor.setStatsItemId(MetricType4.Ascent);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(11);
                statsItemColor.setStatsItemId(MetricType4.Descent);
                statsItemColor.updateColor();
            } else {
                statsItemColor = statisticsPane.getStat(2);
                statsItemColor.setStatsItemId(MetricType4.SpeedPace);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(3);
                statsItemColor.setStatsItemId(MetricType4.RemainingDistance);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(4);
                statsItemColor.setStatsItemId(MetricType4.AverageSpeedPace);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(5);
                statsItemColor.setStatsItemId(MetricType4.Calories);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(6);
                statsItemColor.setStatsItemId(MetricType4.FastestSpeedPace);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(7);
                statsItemColor.setStatsItemId(MetricType4.FromAnyBMWTime);
                statsItemColor.updateColor();
            }

            stopwatchPage.getPanes().add(statisticsPane);
        } else if (screenPage == ScreenPage.MainStatsAndMap) {
            stopwatchPage = new StopwatchPage();
            stopwatchPage.setPageType(screenPage);

            StatisticsPane statisticsPane = new StatisticsPane();
            // The statistics pane and the map each take 50 percent of the page.
            statisticsPane.setHeightPercent(50);
            StatsItemColor statsItemColor = statisticsPane.getStat(0);
            statsItemColor.setStatsItemId(MetricType4.RunTime);
            statsItemColor.updateColor();
            statsItemColor = statisticsPane.getStat(1);
            statsItemColor.setStatsItemId(MetricType4.Distance);
            statsItemColor.updateColor();
            // Slot 2 is SpeedPace either way. With isRecorder, slot 3 is RemainingDistance and
            // slots 4 and 5 follow. Without it, slot 3 is Calories for a Walk app and
            // AverageSpeedPace otherwise.
            if (isRecorder) {
                statsItemColor = statisticsPane.getStat(2);
                statsItemColor.setStatsItemId(MetricType4.SpeedPace);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(3);
                statsItemColor.setStatsItemId(MetricType4.RemainingDistance);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(4);
                statsItemColor.setStatsItemId(MetricType4.AverageSpeedPace);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(5);
                statsItemColor.setStatsItemId(MetricType4.Calories);
                statsItemColor.updateColor();
            } else {
                statsItemColor = statisticsPane.getStat(2);
                statsItemColor.setStatsItemId(MetricType4.SpeedPace);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(3);
                statsItemColor.setStatsItemId(AppUtils.getAppType() == ActivityType2.Walk ? MetricType4.Calories : MetricType4.AverageSpeedPace);
                statsItemColor.updateColor();
            }
            stopwatchPage.getPanes().add(statisticsPane);

            BasePane mapPane = new MapPane();
            mapPane.setHeightPercent(50);
            stopwatchPage.getPanes().add(mapPane);
        } else if (screenPage == ScreenPage.ElevationStatsAndGraph) {
            stopwatchPage = new StopwatchPage();
            stopwatchPage.setPageType(screenPage);

            StatisticsPane statisticsPane = new StatisticsPane();
            statisticsPane.setHeightPercent(50);
            StatsItemColor statsItemColor = statisticsPane.getStat(0);
            statsItemColor.setStatsItemId(MetricType4.Ascent);
            statsItemColor.updateColor();
            statsItemColor = statisticsPane.getStat(1);
            statsItemColor.setStatsItemId(MetricType4.Descent);
            statsItemColor.updateColor();

            // Without isRecorder only four slots are set, and slot 3 shows Distance where the
            // recorder layout shows Grade.
            if (isRecorder) {
                statsItemColor = statisticsPane.getStat(2);
                statsItemColor.setStatsItemId(MetricType4.Elevation);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(3);
                statsItemColor.setStatsItemId(MetricType4.Grade);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(4);
                statsItemColor.setStatsItemId(MetricType4.PreviousSplitAscent);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(5);
                statsItemColor.setStatsItemId(MetricType4.CurrentSplitAscent);
                statsItemColor.updateColor();
            } else {
                statsItemColor = statisticsPane.getStat(2);
                statsItemColor.setStatsItemId(MetricType4.Elevation);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(3);
                statsItemColor.setStatsItemId(MetricType4.Distance);
                statsItemColor.updateColor();
            }
            stopwatchPage.getPanes().add(statisticsPane);

            GraphPane graphPane = new GraphPane();
            graphPane.setHeightPercent(50);
            graphPane.setDisplayMode(MetricGraphType.AltitudeByDistance);
            stopwatchPage.getPanes().add(graphPane);
        } else if (screenPage == ScreenPage.SpeedPaceStatsAndGraph) {
            stopwatchPage = new StopwatchPage();
            stopwatchPage.setPageType(screenPage);

            StatisticsPane statisticsPane = new StatisticsPane();
            statisticsPane.setHeightPercent(50);
            StatsItemColor statsItemColor = statisticsPane.getStat(0);
            statsItemColor.setStatsItemId(MetricType4.SpeedPace);
            statsItemColor.updateColor();
            statsItemColor = statisticsPane.getStat(1);
            statsItemColor.setStatsItemId(MetricType4.AverageSpeedPace);
            statsItemColor.updateColor();
            statsItemColor = statisticsPane.getStat(2);
            statsItemColor.setStatsItemId(MetricType4.FastestSpeedPace);
            statsItemColor.updateColor();
            statsItemColor = statisticsPane.getStat(3);
            statsItemColor.setStatsItemId(MetricType4.FromAnyBMWTime);
            statsItemColor.updateColor();
            // isRecorder adds two split slots, 4 and 5, after the four shared ones. The heart
            // rate, cycle cadence, step cadence and power-with-graph pages use the same pattern.
            if (isRecorder) {
                statsItemColor = statisticsPane.getStat(4);
                statsItemColor.setStatsItemId(MetricType4.PreviousSplitAverageSpeedPace);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(5);
                statsItemColor.setStatsItemId(MetricType4.CurrentSplitAverageSpeedPace);
                statsItemColor.updateColor();
            }
            stopwatchPage.getPanes().add(statisticsPane);

            GraphPane graphPane = new GraphPane();
            graphPane.setHeightPercent(50);
            graphPane.setDisplayMode(MetricGraphType.SpeedPaceByDistance);
            stopwatchPage.getPanes().add(graphPane);
        } else if (screenPage == ScreenPage.HeartRateStatsAndGraph && FeatureGate.isEnabled(Feature.Sensors)) {
            stopwatchPage = new StopwatchPage();
            stopwatchPage.setPageType(screenPage);

            StatisticsPane statisticsPane = new StatisticsPane();
            statisticsPane.setHeightPercent(50);
            StatsItemColor statsItemColor = statisticsPane.getStat(0);
            statsItemColor.setStatsItemId(MetricType4.HeartRate);
            statsItemColor.updateColor();
            statsItemColor = statisticsPane.getStat(1);
            statsItemColor.setStatsItemId(MetricType4.AverageHeartRate);
            statsItemColor.updateColor();
            statsItemColor = statisticsPane.getStat(2);
            statsItemColor.setStatsItemId(MetricType4.MaximumHeartRate);
            statsItemColor.updateColor();
            statsItemColor = statisticsPane.getStat(3);
            statsItemColor.setStatsItemId(MetricType4.Calories);
            statsItemColor.updateColor();
            if (isRecorder) {
                statsItemColor = statisticsPane.getStat(4);
                statsItemColor.setStatsItemId(MetricType4.PreviousSplitAverageHeartRate);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(5);
                statsItemColor.setStatsItemId(MetricType4.CurrentSplitAverageHeartRate);
                statsItemColor.updateColor();
            }
            stopwatchPage.getPanes().add(statisticsPane);

            GraphPane graphPane = new GraphPane();
            graphPane.setHeightPercent(50);
            graphPane.setDisplayMode(MetricGraphType.HeartRateByDistance);
            stopwatchPage.getPanes().add(graphPane);
        } else if (screenPage == ScreenPage.CycleCadenceStatsAndGraph && FeatureGate.isEnabled(Feature.Sensors)) {
            stopwatchPage = new StopwatchPage();
            stopwatchPage.setPageType(screenPage);

            StatisticsPane statisticsPane = new StatisticsPane();
            statisticsPane.setHeightPercent(50);
            StatsItemColor statsItemColor = statisticsPane.getStat(0);
            statsItemColor.setStatsItemId(MetricType4.CycleCadence);
            statsItemColor.updateColor();
            statsItemColor = statisticsPane.getStat(1);
            statsItemColor.setStatsItemId(MetricType4.AverageCycleCadence);
            statsItemColor.updateColor();
            statsItemColor = statisticsPane.getStat(2);
            statsItemColor.setStatsItemId(MetricType4.WheelRPM);
            statsItemColor.updateColor();
            statsItemColor = statisticsPane.getStat(3);
            statsItemColor.setStatsItemId(MetricType4.MaximumCycleCadence);
            statsItemColor.updateColor();
            if (isRecorder) {
                statsItemColor = statisticsPane.getStat(4);
                statsItemColor.setStatsItemId(MetricType4.PreviousSplitAverageCycleCadence);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(5);
                statsItemColor.setStatsItemId(MetricType4.CurrentSplitAverageCycleCadence);
                statsItemColor.updateColor();
            }
            stopwatchPage.getPanes().add(statisticsPane);

            GraphPane graphPane = new GraphPane();
            graphPane.setHeightPercent(50);
            graphPane.setDisplayMode(MetricGraphType.CycleCadenceByDistance);
            stopwatchPage.getPanes().add(graphPane);
        } else if (screenPage == ScreenPage.StepCadenceStatsAndGraph && FeatureGate.isEnabled(Feature.Pedometer)) {
            stopwatchPage = new StopwatchPage();
            stopwatchPage.setPageType(screenPage);

            StatisticsPane statisticsPane = new StatisticsPane();
            statisticsPane.setHeightPercent(50);
            StatsItemColor statsItemColor = statisticsPane.getStat(0);
            statsItemColor.setStatsItemId(MetricType4.StepCadence);
            statsItemColor.updateColor();
            statsItemColor = statisticsPane.getStat(1);
            statsItemColor.setStatsItemId(MetricType4.MaximumStepCadence);
            statsItemColor.updateColor();
            statsItemColor = statisticsPane.getStat(2);
            statsItemColor.setStatsItemId(MetricType4.Steps);
            statsItemColor.updateColor();
            statsItemColor = statisticsPane.getStat(3);
            statsItemColor.setStatsItemId(MetricType4.AverageStepCadence);
            statsItemColor.updateColor();
            if (isRecorder) {
                statsItemColor = statisticsPane.getStat(4);
                statsItemColor.setStatsItemId(MetricType4.CurrentSplitSteps);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(5);
                statsItemColor.setStatsItemId(MetricType4.CurrentSplitAverageStepCadence);
                statsItemColor.updateColor();
            }
            stopwatchPage.getPanes().add(statisticsPane);

            GraphPane graphPane = new GraphPane();
            graphPane.setHeightPercent(50);
            graphPane.setDisplayMode(MetricGraphType.StepCadenceByDistance);
            stopwatchPage.getPanes().add(graphPane);
        } else if (screenPage == ScreenPage.PowerStats && FeatureGate.isEnabled(Feature.Sensors)) {
            stopwatchPage = new StopwatchPage();
            stopwatchPage.setPageType(screenPage);

            StatisticsPane statisticsPane = new StatisticsPane();
            // No height percent is set, so this statistics pane is the page's only pane.
            // isRecorder gives twelve slots, including the five-minute, variability and average
            // balance metrics. Otherwise there are eight slots, with PowerIntensity, PowerScore,
            // PowerBalance and PowerOutput in slots 4 to 7.
            if (isRecorder) {
                StatsItemColor statsItemColor = statisticsPane.getStat(0);
                statsItemColor.setStatsItemId(MetricType4.Power);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(1);
                statsItemColor.setStatsItemId(MetricType4.AveragePower);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(2);
                statsItemColor.setStatsItemId(MetricType4.AveragePower3Sec);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(3);
                statsItemColor.setStatsItemId(MetricType4.AdjustedPower);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(4);
                statsItemColor.setStatsItemId(MetricType4.AveragePower5Min);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(5);
                statsItemColor.setStatsItemId(MetricType4.PowerOutput);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(6);
                statsItemColor.setStatsItemId(MetricType4.PeakPower5Min);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(7);
                statsItemColor.setStatsItemId(MetricType4.PowerVariability);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(8);
                statsItemColor.setStatsItemId(MetricType4.PowerIntensity);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(9);
                statsItemColor.setStatsItemId(MetricType4.PowerScore);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(10);
                statsItemColor.setStatsItemId(MetricType4.PowerBalance);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(11);
                statsItemColor.setStatsItemId(MetricType4.AveragePowerBalance);
                statsItemColor.updateColor();
            } else {
                StatsItemColor statsItemColor = statisticsPane.getStat(0);
                statsItemColor.setStatsItemId(MetricType4.Power);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(1);
                statsItemColor.setStatsItemId(MetricType4.AveragePower);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(2);
                statsItemColor.setStatsItemId(MetricType4.AveragePower3Sec);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(3);
                statsItemColor.setStatsItemId(MetricType4.AdjustedPower);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(4);
                statsItemColor.setStatsItemId(MetricType4.PowerIntensity);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(5);
                statsItemColor.setStatsItemId(MetricType4.PowerScore);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(6);
                statsItemColor.setStatsItemId(MetricType4.PowerBalance);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(7);
                statsItemColor.setStatsItemId(MetricType4.PowerOutput);
                statsItemColor.updateColor();
            }
            stopwatchPage.getPanes().add(statisticsPane);
        } else if (screenPage == ScreenPage.PowerStatsAndGraph && FeatureGate.isEnabled(Feature.Sensors)) {
            stopwatchPage = new StopwatchPage();
            stopwatchPage.setPageType(screenPage);

            StatisticsPane statisticsPane = new StatisticsPane();
            statisticsPane.setHeightPercent(50);
            StatsItemColor statsItemColor = statisticsPane.getStat(0);
            statsItemColor.setStatsItemId(MetricType4.Power);
            statsItemColor.updateColor();
            statsItemColor = statisticsPane.getStat(1);
            statsItemColor.setStatsItemId(MetricType4.AveragePower);
            statsItemColor.updateColor();
            statsItemColor = statisticsPane.getStat(2);
            statsItemColor.setStatsItemId(MetricType4.AveragePower3Sec);
            statsItemColor.updateColor();
            statsItemColor = statisticsPane.getStat(3);
            statsItemColor.setStatsItemId(MetricType4.CycleCadence);
            statsItemColor.updateColor();
            if (isRecorder) {
                statsItemColor = statisticsPane.getStat(4);
                statsItemColor.setStatsItemId(MetricType4.PreviousSplitAveragePower);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(5);
                statsItemColor.setStatsItemId(MetricType4.CurrentSplitAveragePower);
                statsItemColor.updateColor();
            }
            stopwatchPage.getPanes().add(statisticsPane);

            GraphPane graphPane = new GraphPane();
            graphPane.setHeightPercent(50);
            graphPane.setDisplayMode(MetricGraphType.PowerByDistance);
            stopwatchPage.getPanes().add(graphPane);
        } else if (screenPage == ScreenPage.Map) {
            stopwatchPage = new StopwatchPage();
            stopwatchPage.setPageType(screenPage);

            // A single map pane with neither a height nor a track mode set.
            MapPane mapPane = new MapPane();
            stopwatchPage.getPanes().add(mapPane);
        } else if (screenPage == ScreenPage.SpeedPaceGraphAndElevationGraph) {
            stopwatchPage = new StopwatchPage();
            stopwatchPage.setPageType(screenPage);

            // Two graphs split the page 50/50: speed or pace on top, altitude below.
            GraphPane graphPane = new GraphPane();
            graphPane.setHeightPercent(50);
            graphPane.setDisplayMode(MetricGraphType.SpeedPaceByDistance);
            stopwatchPage.getPanes().add(graphPane);

            graphPane = new GraphPane();
            graphPane.setHeightPercent(50);
            graphPane.setDisplayMode(MetricGraphType.AltitudeByDistance);
            stopwatchPage.getPanes().add(graphPane);
        } else if (screenPage == ScreenPage.SpeedPaceGraph) {
            stopwatchPage = new StopwatchPage();
            stopwatchPage.setPageType(screenPage);

            GraphPane graphPane = new GraphPane();
            graphPane.setDisplayMode(MetricGraphType.SpeedPaceByDistance);
            stopwatchPage.getPanes().add(graphPane);
        } else {
            // Graph-only pages hold one GraphPane with no height set. Each sensor graph is gated
            // the same way as its stats-and-graph page.
            if (screenPage == ScreenPage.HeartRateGraph && FeatureGate.isEnabled(Feature.Sensors)) {
                stopwatchPage = new StopwatchPage();
                stopwatchPage.setPageType(screenPage);

                GraphPane graphPane = new GraphPane();
                graphPane.setDisplayMode(MetricGraphType.HeartRateByDistance);
                stopwatchPage.getPanes().add(graphPane);
            } else if (screenPage == ScreenPage.CycleCadenceGraph && FeatureGate.isEnabled(Feature.Sensors)) {
                stopwatchPage = new StopwatchPage();
                stopwatchPage.setPageType(screenPage);

                GraphPane graphPane = new GraphPane();
                graphPane.setDisplayMode(MetricGraphType.CycleCadenceByDistance);
                stopwatchPage.getPanes().add(graphPane);
            } else if (screenPage == ScreenPage.StepCadenceGraph && FeatureGate.isEnabled(Feature.Pedometer)) {
                stopwatchPage = new StopwatchPage();
                stopwatchPage.setPageType(screenPage);

                GraphPane graphPane = new GraphPane();
                graphPane.setDisplayMode(MetricGraphType.StepCadenceByDistance);
                stopwatchPage.getPanes().add(graphPane);
            } else if (screenPage == ScreenPage.PowerGraph && FeatureGate.isEnabled(Feature.Sensors)) {
                stopwatchPage = new StopwatchPage();
                stopwatchPage.setPageType(screenPage);

                GraphPane graphPane = new GraphPane();
                graphPane.setDisplayMode(MetricGraphType.PowerByDistance);
                stopwatchPage.getPanes().add(graphPane);
            } else if (screenPage == ScreenPage.Odometers) {
                stopwatchPage = new StopwatchPage();
                stopwatchPage.setPageType(screenPage);

                StatisticsPane statisticsPane = new StatisticsPane();
                StatsItemColor statsItemColor = statisticsPane.getStat(0);
                statsItemColor.setStatsItemId(MetricType4.OdometerYesterday);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(1);
                statsItemColor.setStatsItemId(MetricType4.OdometerToday);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(2);
                statsItemColor.setStatsItemId(MetricType4.OdometerLastWeek);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(3);
                statsItemColor.setStatsItemId(MetricType4.OdometerThisWeek);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(4);
                statsItemColor.setStatsItemId(MetricType4.OdometerLastMonth);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(5);
                statsItemColor.setStatsItemId(MetricType4.OdometerThisMonth);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(6);
                statsItemColor.setStatsItemId(MetricType4.OdometerLastYear);
                statsItemColor.updateColor();
                statsItemColor = statisticsPane.getStat(7);
                statsItemColor.setStatsItemId(MetricType4.OdometerThisYear);
                statsItemColor.updateColor();
                // isRecorder adds OdometerAll at slot 11; slots 8 to 10 are not assigned here.
                if (isRecorder) {
                    statsItemColor = statisticsPane.getStat(11);
                    statsItemColor.setStatsItemId(MetricType4.OdometerAll);
                    statsItemColor.updateColor();
                }
                stopwatchPage.getPanes().add(statisticsPane);
            } else if (screenPage == ScreenPage.Splits) {
                stopwatchPage = new StopwatchPage();
                stopwatchPage.setPageType(screenPage);

                SplitsPane splitsPane = new SplitsPane();
                stopwatchPage.getPanes().add(splitsPane);
            } else if (screenPage == ScreenPage.Intervals && FeatureGate.isEnabled(Feature.Intervals)) {
                stopwatchPage = new StopwatchPage();
                stopwatchPage.setPageType(screenPage);

                IntervalsPane intervalsPane = new IntervalsPane();
                stopwatchPage.getPanes().add(intervalsPane);
            } else if (screenPage == ScreenPage.HeartRateZones && FeatureGate.isEnabled(Feature.Zones)) {
                stopwatchPage = new StopwatchPage();
                stopwatchPage.setPageType(screenPage);

                ZonesPane zonesPane = new ZonesPane();
                // The zone set id is copied only when a heart rate zone set exists. When it is
                // null, the ZonesPane keeps the id it starts with.
                ActivityZoneSet activityZoneSet = ActivityZoneSet.getHeartRateZoneSet();
                if (activityZoneSet != null) {
                    zonesPane.setZoneSetId(activityZoneSet.getId());
                }
                stopwatchPage.getPanes().add(zonesPane);
            } else {
                // Workout and Progress return directly instead of reaching the shared return at
                // the end. They give null unless the Plans gate is on or the workout type is Run
                // or Run5K; for example, a Walk workout type with Plans off yields null.
                if (screenPage == ScreenPage.Workout) {
                    ActivityType2 workoutType = AppUtils.getWorkoutType();
                    if (FeatureGate.isEnabled(Feature.Plans) || workoutType == ActivityType2.Run || workoutType == ActivityType2.Run5K) {
                        stopwatchPage = new StopwatchPage();
                        stopwatchPage.setPageType(screenPage);

                        StopwatchWorkoutPage stopwatchWorkoutPage = new StopwatchWorkoutPage();
                        stopwatchPage.getPanes().add(stopwatchWorkoutPage);
                        return stopwatchPage;
                    }

                    return null;
                }

                if (screenPage == ScreenPage.Progress) {
                    ActivityType2 workoutType = AppUtils.getWorkoutType();
                    if (FeatureGate.isEnabled(Feature.Plans) || workoutType == ActivityType2.Run || workoutType == ActivityType2.Run5K) {
                        stopwatchPage = new StopwatchPage();
                        stopwatchPage.setPageType(screenPage);

                        StopwatchProgressPage stopwatchProgressPage = new StopwatchProgressPage();
                        stopwatchPage.getPanes().add(stopwatchProgressPage);
                        return stopwatchPage;
                    }

                    return null;
                }

                // Music is checked with isAvailable rather than isEnabled. Reading the nested
                // negations: Music with the player available goes to the outer else, and
                // LargeAndSmallStats goes to the inner else. WeatherAndRoute with the Weather gate
                // on passes the return; every other type returns null.
                if (screenPage != ScreenPage.Music || !FeatureGate.isAvailable(Feature.MusicPlayer)) {
                    if (screenPage != ScreenPage.LargeAndSmallStats) {
                        if (screenPage != ScreenPage.WeatherAndRoute || !FeatureGate.isEnabled(Feature.Weather)) {
                            return null;
                        }
                        stopwatchPage = new StopwatchPage();
                        stopwatchPage.setPageType(screenPage);

                        BasePane basePane = new WeatherPaneFragment();
                        // The two heights add up to 100 in both modes: 33 plus 67 with isRecorder,
                        // and 50 plus 50 without.
                        basePane.setHeightPercent(isRecorder ? 33 : 50);
                        stopwatchPage.getPanes().add(basePane);

                        MapPane mapPane = new MapPane();
                        // This map is set to TrackRoute mode, unlike the other map panes built
                        // here.
                        mapPane.setTrackMode(TrackingMode2.TrackRoute);
                        mapPane.setHeightPercent(isRecorder ? 67 : 50);
                        stopwatchPage.getPanes().add(mapPane);
                    } else {
                        stopwatchPage = new StopwatchPage();
                        stopwatchPage.setPageType(screenPage);

                        StatisticsPane statisticsPane = new StatisticsPane();
                        statisticsPane.setHeightPercent(50);
                        // The top pane shows only RunTime, at SizeCategory.Large, and the lower
                        // pane holds the remaining metrics.
                        statisticsPane.setTextSize(SizeCategory.Large);
                        StatsItemColor statsItemColor = statisticsPane.getStat(0);
                        statsItemColor.setStatsItemId(MetricType4.RunTime);
                        statsItemColor.updateColor();
                        stopwatchPage.getPanes().add(statisticsPane);

                        statisticsPane = new StatisticsPane();
                        statisticsPane.setHeightPercent(50);
                        // With isRecorder six slots are filled, adding Calories and
                        // FastestSpeedPace. Without it there are four slots, ending with
                        // RemainingDistance.
                        if (isRecorder) {
                            statsItemColor = statisticsPane.getStat(0);
                            statsItemColor.setStatsItemId(MetricType4.SpeedPace);
                            statsItemColor.updateColor();
                            statsItemColor = statisticsPane.getStat(1);
                            statsItemColor.setStatsItemId(MetricType4.Distance);
                            statsItemColor.updateColor();
                            statsItemColor = statisticsPane.getStat(2);
                            statsItemColor.setStatsItemId(MetricType4.AverageSpeedPace);
                            statsItemColor.updateColor();
                            statsItemColor = statisticsPane.getStat(3);
                            statsItemColor.setStatsItemId(MetricType4.Calories);
                            statsItemColor.updateColor();
                            statsItemColor = statisticsPane.getStat(4);
                            statsItemColor.setStatsItemId(MetricType4.FastestSpeedPace);
                            statsItemColor.updateColor();
                            statsItemColor = statisticsPane.getStat(5);
                            statsItemColor.setStatsItemId(MetricType4.RemainingDistance);
                            statsItemColor.updateColor();
                        } else {
                            statsItemColor = statisticsPane.getStat(0);
                            statsItemColor.setStatsItemId(MetricType4.SpeedPace);
                            statsItemColor.updateColor();
                            statsItemColor = statisticsPane.getStat(1);
                            statsItemColor.setStatsItemId(MetricType4.Distance);
                            statsItemColor.updateColor();
                            statsItemColor = statisticsPane.getStat(2);
                            statsItemColor.setStatsItemId(MetricType4.AverageSpeedPace);
                            statsItemColor.updateColor();
                            statsItemColor = statisticsPane.getStat(3);
                            statsItemColor.setStatsItemId(MetricType4.RemainingDistance);
                            statsItemColor.updateColor();
                        }
                        stopwatchPage.getPanes().add(statisticsPane);
                    }
                } else {
                    stopwatchPage = new StopwatchPage();
                    stopwatchPage.setPageType(screenPage);

                    MusicPane musicPane = new MusicPane();
                    stopwatchPage.getPanes().add(musicPane);
                }
            }
        }

        // Reached by every branch that builds a page, except Workout and Progress, which return
        // early.
        return stopwatchPage;
    }

    /**
     * Lazy loader for the shared registry. When nothing is stored the instance stays null, so each
     * later call queries the database again until reset or setInstance supplies one.
     */
    static ItemRegistry getInstance() {
        if (instance == null) {
            ItemRegistry itemRegistry = load();
            if (itemRegistry != null) {
                // Empty pages are pruned before the registry is shared. Because save is false, the
                // pruned list is not written back, so the stored JSON keeps those pages until the
                // next save.
                itemRegistry.removeEmptyPages();

                setInstance(itemRegistry, false);
            }
        }

        return instance;
    }

    /**
     * These two helpers only fire notifications; neither one saves nor replaces the instance.
     */
    static void notifyDidChange() {
        NotificationCenter.fire("StopwatchPageListDidChangeNotification");
    }

    static void notifyWillChange() {
        NotificationCenter.fire("StopwatchPageListWillChangeNotification");
    }

    /**
     * Walks the pages by index and touches only pages where anyPaneReady is true. Their finished
     * panes are removed, and a page left with no panes is dropped through removePage. i does not
     * advance after a removal because the next page has shifted into slot i. Example: with pages
     * A, B, C and B emptied, B goes, C moves to index 1 and is renumbered, and the loop checks it
     * next at i=1.
     */
    private void removeEmptyPages() {
        int i = 0;
        while (i < this.pages.size()) {
            StopwatchPage stopwatchPage = this.pages.get(i);
            if (stopwatchPage.anyPaneReady()) {
                stopwatchPage.removeFinishedPanes();
                if (stopwatchPage.getPanes().size() == 0) {
                    removePage(i);
                } else {
                    i++;
                }
            } else {
                i++;
            }
        }
    }

    /**
     * Builds a fresh registry with the default pages and installs it. With save true it is also
     * written to settings; with false it lives only in memory until something saves it.
     */
    static void reset(boolean save) {
        ItemRegistry itemRegistry = new ItemRegistry();
        itemRegistry.addDefaultPages();
        setInstance(itemRegistry, save);
    }

    /**
     * Serializes through handle into a JsonEncoder and writes the result to the stopwatchPageList
     * column. UPDATE only changes an existing row with key 1; it does not create one.
     */
    private static void save(ItemRegistry itemRegistry) {
        JsonEncoder baseHelper = new JsonEncoder();
        itemRegistry.handle(baseHelper);

        SqlStatement exec = new SqlStatement("UPDATE settings SET stopwatchPageList=? WHERE key=1");
        exec.bindJsonObject(baseHelper.getJson());
        exec.step();
        exec.close();
    }

    /**
     * Removes Analytics keys named after stopwatch page types. Each condition is checked on its
     * own, so several can apply at once, and the same key, such as the heart rate one, may be
     * removed by more than one branch. The launch handler calls this while pendingCleanup is set.
     */
    static void removeUnsupportedPageKeys() {
        if (Ticket.isRestricted()) {
            Analytics.removeKey("stopwatchPageCycleCadenceStatsAndGraph");
            Analytics.removeKey("stopwatchPageHeartRateStatsAndGraph");
            Analytics.removeKey("stopwatchPageIntervals");
            Analytics.removeKey("stopwatchPageMusic");
            Analytics.removeKey("stopwatchPagePowerStatsAndGraph");
            Analytics.removeKey("stopwatchPageProgress");
            Analytics.removeKey("stopwatchPageWorkout");
        }
        if (DeviceCapabilities.hasHeartRate()) {
            Analytics.removeKey("stopwatchPageHeartRateStatsAndGraph");
        }
        if (DeviceCapabilities.hasCycleCadence()) {
            Analytics.removeKey("stopwatchPageCycleCadenceStatsAndGraph");
        }
        if (DeviceCapabilities.hasPower()) {
            Analytics.removeKey("stopwatchPagePowerStatsAndGraph");
        }
        if (Ticket.canUseNow()) {
            Analytics.removeKey("stopwatchPageIntervals");
            Analytics.removeKey("stopwatchPageMusic");
            Analytics.removeKey("stopwatchPageProgress");
            Analytics.removeKey("stopwatchPageStepCadenceStatsAndGraph");
            Analytics.removeKey("stopwatchPageWeatherAndRoute");
            Analytics.removeKey("stopwatchPageWorkout");
        }
    }

    /**
     * The only method that replaces the shared instance. With save true the given registry is
     * written through handle, so it must not be null; shutdown passes null together with save
     * false.
     */
    static void setInstance(ItemRegistry itemRegistry, boolean save) {
        instance = itemRegistry;
        if (save) {
            save(itemRegistry);
        }
    }

    /**
     * Returns the position of the first page where anyPaneVisible is true, or -1 when no page
     * qualifies or the list is empty.
     */
    int indexOfCurrentPage() {
        Iterator<StopwatchPage> it = this.pages.iterator();
        int i = 0;
        while (it.hasNext()) {
            if (it.next().anyPaneVisible()) {
                return i;
            }
            i++;
        }
        return -1;
    }

    @Override
    public void handle(JsonEncoder baseHelper) {
        baseHelper.encodeArrayList(this.pages, "kPageArray");
    }

    /**
     * Appends the page and sets its index to the new last position; for example, with three pages
     * already present the new page gets index 3.
     */
    void addPage(StopwatchPage stopwatchPage) {
        this.pages.add(stopwatchPage);
        stopwatchPage.setPageIndex(this.pages.size() - 1);
    }

    /**
     * When createPage returns null for a gated or unmatched type, nothing is added, so callers can
     * request pages without checking gates first.
     */
    void addPageOfType(ScreenPage screenPage) {
        StopwatchPage createPage = createPage(screenPage);
        if (createPage != null) {
            addPage(createPage);
        }
    }

    /**
     * The order of calls becomes the page order. For a Run5K app, Workout and Progress come first;
     * for any other app, Progress and then Workout come last. Pages whose gates are off are
     * dropped by addPageOfType; for example, Intervals is always requested but is added only when
     * the Intervals feature is enabled. Sensor pages need both the device capability checked here
     * and the Sensors gate inside createPage.
     */
    void addDefaultPages() {
        if (AppUtils.getAppType() == ActivityType2.Run5K) {
            addPageOfType(ScreenPage.Workout);
            addPageOfType(ScreenPage.Progress);
        }
        addPageOfType(ScreenPage.MainOverview);
        addPageOfType(ScreenPage.SpeedPaceStatsAndGraph);
        if (FeatureGate.isEnabled(Feature.Pedometer)) {
            addPageOfType(ScreenPage.StepCadenceStatsAndGraph);
        }
        addPageOfType(ScreenPage.ElevationStatsAndGraph);
        if (DeviceCapabilities.hasHeartRate()) {
            addPageOfType(ScreenPage.HeartRateStatsAndGraph);
        }
        if (DeviceCapabilities.hasCycleCadence()) {
            addPageOfType(ScreenPage.CycleCadenceStatsAndGraph);
        }
        if (DeviceCapabilities.hasPower()) {
            addPageOfType(ScreenPage.PowerStatsAndGraph);
        }
        if (FeatureGate.isEnabled(Feature.Weather)) {
            addPageOfType(ScreenPage.WeatherAndRoute);
        }
        if (FeatureGate.isAvailable(Feature.MusicPlayer)) {
            addPageOfType(ScreenPage.Music);
        }
        addPageOfType(ScreenPage.Odometers);
        addPageOfType(ScreenPage.Splits);
        addPageOfType(ScreenPage.Intervals);
        if (AppUtils.getAppType() != ActivityType2.Run5K) {
            addPageOfType(ScreenPage.Progress);
            addPageOfType(ScreenPage.Workout);
        }
    }

    /**
     * True when any page has this type; relies on the first match from indexOfPageType.
     */
    boolean hasPage(ScreenPage screenPage) {
        return indexOfPageType(screenPage) >= 0;
    }

    /**
     * Replaces the list with pages decoded from kPageArray. Entries that are not JSON objects are
     * skipped, but each kept page still gets its array position as its index. So entries object,
     * number, object produce a list of two pages with indexes 0 and 2.
     */
    public void readFromJson(ObjectDecoder scanOperation) {
        this.pages = new ArrayList<>();
        JSONArray jsonArray = scanOperation.getJsonArray("kPageArray");
        int length = jsonArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject optJSONObject = jsonArray.optJSONObject(i);
            if (optJSONObject != null) {
                ObjectDecoder scanOperation2 = new ObjectDecoder(optJSONObject);
                StopwatchPage stopwatchPage = new StopwatchPage();
                stopwatchPage.readFrom(scanOperation2);
                stopwatchPage.setPageIndex(i);
                this.pages.add(stopwatchPage);
            }
        }
    }

    /**
     * Inserts at position i and renumbers from i to the end, because every later page shifted up
     * by one. Example: with four pages and an insert at 1, the pages now at 1 to 4 get indexes 1
     * to 4. i may equal the size to append; any value outside 0 to size throws from ArrayList.add.
     */
    void insertPage(StopwatchPage stopwatchPage, int i) {
        this.pages.add(i, stopwatchPage);
        int size = this.pages.size();
        while (i < size) {
            this.pages.get(i).setPageIndex(i);
            i++;
        }
    }

    /**
     * Returns the live list, not a copy. Edits made through it skip the renumbering that addPage,
     * insertPage and removePage do.
     */
    ArrayList<StopwatchPage> getPages() {
        return this.pages;
    }

    /**
     * Linear search that returns the position of the first page of the given type, or -1. If
     * several pages share a type, only the first is ever found here.
     */
    int indexOfPageType(ScreenPage screenPage) {
        Iterator<StopwatchPage> it = this.pages.iterator();
        int i = 0;
        while (it.hasNext()) {
            if (it.next().getPageType() == screenPage) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Returns the position of a page whose panes include this exact object, compared by reference,
     * or -1. The inner break ends only the pane scan and the outer loop keeps going, so a pane
     * found in several pages reports the last of them.
     */
    int indexOfItem(BasePane basePane) {
        Iterator<StopwatchPage> it = this.pages.iterator();
        int index = -1;
        int pageIndex = 0;
        while (it.hasNext()) {
            Iterator<BasePane> it2 = it.next().getPanes().iterator();
            while (true) {
                if (it2.hasNext()) {
                    if (it2.next() == basePane) {
                        index = pageIndex;
                        break;
                    }
                } else {
                    break;
                }
            }
            pageIndex++;
        }
        return index;
    }

    /**
     * Same reference search as indexOfItem, but returns the page itself, or null when no page
     * holds the pane. After a match the scan still visits the remaining pages, so the last match
     * is the one returned.
     */
    StopwatchPage pageContaining(BasePane basePane) {
        StopwatchPage stopwatchPage = null;
        for (StopwatchPage stopwatchPage2 : this.pages) {
            Iterator<BasePane> it = stopwatchPage2.getPanes().iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                } else if (it.next() == basePane) {
                    stopwatchPage = stopwatchPage2;
                    break;
                }
            }
        }
        return stopwatchPage;
    }

    /**
     * Returns the position of the first page where anyPaneBusy is true, or -1. It differs from
     * indexOfCurrentPage only in testing anyPaneBusy instead of anyPaneVisible.
     */
    int indexOfDefaultPage() {
        Iterator<StopwatchPage> it = this.pages.iterator();
        int i = 0;
        while (it.hasNext()) {
            if (it.next().anyPaneBusy()) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Removes the page at i and renumbers the pages that shifted down. Example: removing index 1
     * of four pages leaves three, and the former pages 2 and 3 become 1 and 2. An index outside 0
     * to size-1 throws from ArrayList.remove.
     */
    void removePage(int i) {
        this.pages.remove(i);
        int size = this.pages.size();
        while (i < size) {
            this.pages.get(i).setPageIndex(i);
            i++;
        }
    }
}
