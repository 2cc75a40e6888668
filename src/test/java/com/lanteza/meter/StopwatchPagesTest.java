package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StopwatchPagesTest {
    /**
     * Workout settings > Stopwatch pages > page > Statistics > stat 0 > Ascent: the open
     * Stopwatch shows the new stat at once, in the elevation unit.
     */
    @Test
    public void changesStopwatchStat() throws Exception {
        Activity stopwatch = StartAppTest.launch();
        ArrayList<BasePane> panes = ItemRegistry.getInstance().getPages().get(0).getPanes();
        int pane = 0;
        while (!(panes.get(pane) instanceof StatisticsPane)) pane++;
        StopwatchSettingsPaneStatsStatActivity.StatLaunchArgs stat = new StopwatchSettingsPaneStatsStatActivity.StatLaunchArgs();
        stat.setPageIndex(0);        // as the Statistics screen launches it for stat 0
        stat.setPaneIndex(pane);
        stat.setStatIndex(0);
        stat.launch(stopwatch);
        Activity top = StartAppTest.follow(stopwatch);
        ((StopwatchSettingsPaneStatsStatActivity) top).onItemUpdated(0, 0, null);
        Field chosen = ChoiceListDialog.class.getDeclaredField("selectionCallback");
        chosen.setAccessible(true);    // the list's Ascent row hands its metric to this callback
        ((ChoiceListDialog.SelectionCallback) chosen.get(org.robolectric.shadows.ShadowDialog.getLatestDialog()))
            .onSelected(MetricType4.Ascent);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 12 && !shown.contains(AppUtils.localize("ascentRunViewLabel")); i++) {
            RecordRunTest.sleep(1000);               // climb stats refresh every 10 s of the wall clock
            StartAppTest.idle(1);
            shown = RecordRunTest.texts(stopwatch.getWindow().getDecorView(), new ArrayList<>());
        }
        int at = shown.indexOf(AppUtils.localize("ascentRunViewLabel"));
        assertTrue(shown.toString(), at >= 0);
        assertEquals("m", shown.get(at + 2));
    }

    /** The stats views that the Stopwatch's panes show now (its Laps and Splits panes). */
    static List<AbstractStatsView> statsViews() throws Exception {
        List<AbstractStatsView> views = new ArrayList<>();
        for (StopwatchPage page : ItemRegistry.getInstance().getPages()) {
            for (BasePane pane : page.getPanes()) {
                for (Field field : pane.getClass().getDeclaredFields()) {
                    field.setAccessible(true);
                    if (field.get(pane) instanceof AbstractStatsView) views.add((AbstractStatsView) field.get(pane));
                }
            }
        }
        return views;
    }

    /**
     * A km run: the Stopwatch opened again from the Email Updates tab shows its stats grid, and
     * the stats views of the first one's panes no longer refresh.
     */
    @Test
    public void showsStatsAfterAnotherTab() throws Exception {
        Activity top = StartAppTest.launch();
        MeterApplication.openTab(Section.Stopwatch, top, false);   // also where the splash found the app running
        Activity first = top = StartAppTest.follow(top);
        assertTrue(StandInServer.await(() -> RecordRunTest.find(first.getWindow().getDecorView(),
            AppUtils.localize("StartButtonRunViewLabel")).isShown()));    // at the first refresh
        RecordRunTest.press(top, "StartButtonRunViewLabel");
        RecordRunTest.fixes(3, 45.0, 3.3f);
        RideSensorsTest.panes(top);                                      // shows each page once
        List<AbstractStatsView> firstViews = statsViews();
        assertTrue(!firstViews.isEmpty());
        StoredRun.find(top.getWindow().getDecorView(), SafeViewPager.class).setCurrentItem(0);
        MeterApplication.openTab(Section.EmailUpdates, top, false);
        top = StartAppTest.follow(top);
        MeterApplication.openTab(Section.Stopwatch, top, false);
        Activity stopwatch = StartAppTest.follow(top);
        String fastest = AppUtils.localize("fastestPaceRunViewLabel");
        assertTrue(StandInServer.await(() -> RecordRunTest.texts(stopwatch.getWindow().getDecorView(),
            new ArrayList<>()).contains(fastest)));
        List<String> shown = RecordRunTest.texts(stopwatch.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(shown.toString(), shown.get(shown.indexOf(fastest) + 1).matches("\\d+:\\d\\d"));
        Field timer = AbstractStatsView.class.getDeclaredField("refreshTimer");
        timer.setAccessible(true);
        for (AbstractStatsView view : firstViews) assertNull(timer.get(view));
    }
}
