/*
 * Shows one zone set's stats for a run beneath a centred header, and exports the same stats as
 * CSV. onCreateView builds a vertical container that holds only the header. Each onStart of the
 * base class calls markPaused, which resolves the current zone set and rebuilds the panel through
 * showZoneSet. showZoneSet also records the choice in AppUtils.selectedZoneSetId and in the
 * database. The options menu opens SelectZonesActivity, and onActivityResult passes its pick back
 * to showZoneSet. loadRun writes a header row, then one row per SeriesBuilder point.
 */
package com.lanteza.meter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

public final class LapsFragment extends RunAnalysisFragment
{
    /**
     * Fixed height of the header view, taken from the minimum height of a table cell.
     */
    private static final int controlHeight = TableCell.minimumHeight;

    /**
     * Built in onCreateView. The header is its first child, and showZoneSet appends the panel
     * after it.
     */
    private LinearLayout container;
    private StyledTextView2 headerView;
    /**
     * Null until the first showZoneSet. This fragment drives the panel's onStart, onPause and
     * onStop calls.
     */
    private MeterBaseView zonePanel;
    /**
     * Set in onCreate from RunPreferences.getRunId(). It is passed to every RunSummaryAdapter and
     * is the fallback key for RunStore.getDefaultGraph.
     */
    private int zoneSetId;
    private boolean useAltUnits;

    /**
     * Replaces the panel with one built for the given set. container and headerView are
     * dereferenced, so this must not run before onCreateView.
     */
    private void showZoneSet(ActivityZoneSet workout)
    {
        // The old panel is paused, detached and stopped before the new one is built. Without the
        // removeView call, panels would stack up in the container.
        if (zonePanel != null)
        {
            zonePanel.onPause();
            container.removeView(zonePanel.asView());
            zonePanel.onStop();
            zonePanel = null;
        }

        headerView.setText(workout.getName().getText());
        View zonesView;
        // The adapter receives the fragment's zoneSetId and useAltUnits, not the id of the workout
        // being shown.
        zonePanel = new RunSummaryAdapter(getActivityContext(), workout, this.zoneSetId, this.useAltUnits);
        zonesView = zonePanel.asView();
        zonesView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        TableView.reloadData(this.zonePanel.getView());
        container.addView(zonesView);
        zonePanel.onStart();
        // getActivity() is null while the fragment is detached. Invalidating the menu makes the
        // framework call onCreateOptionsMenu again.
        final Activity activity = getActivity();
        if (activity != null)
            activity.invalidateOptionsMenu();

        // Storing the id makes the next loadCurrentZoneSet call resolve the same set.
        saveZoneSetId(workout.getId());
    }

    /**
     * Updates the in-memory selection and the meter row whose key is 1, then closes the statement.
     */
    private static void saveZoneSetId(int zoneSetId)
    {
        AppUtils.selectedZoneSetId = zoneSetId;

        SqlStatement stmt = new SqlStatement("UPDATE meter SET runSIZVCZoneSetID=? WHERE key=1");
        stmt.bindInt(zoneSetId);
        stmt.stepWithLogging(false);
        stmt.close();
    }

    /**
     * Tries the globally selected id first, then falls back to
     * RunStore.getDefaultGraph(zoneSetId). The result can still be null, and every caller checks
     * for that.
     */
    private ActivityZoneSet loadCurrentZoneSet()
    {
        final int zoneSetId = AppUtils.selectedZoneSetId;
        ActivityZoneSet workout = null;
        if (ActivityZoneSet.getById(zoneSetId) != null)
        {
            workout = ActivityZoneSet.getById(zoneSetId);
        }
        if (workout == null)
        {
            workout = RunStore.getDefaultGraph(this.zoneSetId);
        }

        return workout;
    }

    /**
     * Resuming the fragment starts the panel. This pairs with onPreDestroyView, which pauses it.
     */
    @Override
    void markResumed()
    {
        super.markResumed();
        if (zonePanel != null)
            zonePanel.onStart();
    }

    @Override
    void markStopped()
    {
        super.markStopped();
        if (zonePanel != null)
            zonePanel.onStop();
    }

    /**
     * Called by the base onStart, so every start rebuilds the panel from the current selection. If
     * no set resolves, the existing panel stays and is only reloaded.
     */
    @Override
    void markPaused()
    {
        super.markPaused();
        final ActivityZoneSet zoneSet = loadCurrentZoneSet();
        if (zoneSet != null)
            showZoneSet(zoneSet);

        if (zonePanel != null)
            TableView.reloadData(zonePanel.getView());
    }

    /**
     * Runs from the base onPause before super.onPause.
     */
    @Override
    void onPreDestroyView()
    {
        super.onPreDestroyView();
        if (zonePanel != null)
            zonePanel.onPause();
    }

    /**
     * Returns null only when no zone set resolves. Otherwise it returns the writer even when
     * getFile() is null, and in that case nothing is written. forEmail turns on gzip at close, and
     * overwriteFile goes to the writer's constructor.
     */
    @Override
    CsvWriter loadRun(boolean forEmail, boolean overwriteFile)
    {
        final ActivityZoneSet zoneSet = loadCurrentZoneSet();
        if (zoneSet == null)
            return null;

        MeterApplication.hookBeforeLaunch();
        int uuid = getRunId();
        String fileName = RunStore.buildFileName(uuid, "csv", ViewType.Zones);
        CsvWriter writer = new CsvWriter(fileName, overwriteFile);
        writer.setGzipOnClose(forEmail);
        if (writer.getFile() != null)
        {
            // Every unit label follows the run's distance unit, so a header's units always match
            // the row values, which are formatted with that same unit.
            final Activity2 lpv = getStrings();
            final String totalDurationStr = lpv.getType().formatLabel("%sTime");
            final String distanceStr = AppUtils.distanceUnitLabel(lpv.getDistanceUnit());
            final String altitudeStr = AppUtils.elevationUnitLabel(lpv.getDistanceUnit());
            final String speedStr = AppUtils.speedUnitLabel(lpv.getDistanceUnit());

            // These fifteen header columns are always written. Each one pairs, in order, with one
            // writeField in the row loop.
            writer.writeLocalized("CSVHeaderName");
            writer.writeLocalized("CSVHeaderRange");
            writer.writeField(totalDurationStr);
            writer.writeFormatted("CSVHeaderSecsFmt", totalDurationStr);

            writer.writeLocalized("CSVHeaderStoppedTime");
            writer.writeLocalized("CSVHeaderStoppedTimeSecs");
            writer.writeFormatted("CSVHeaderDistanceFmt", distanceStr);
            writer.writeFormatted("CSVHeaderAverageSpeedFmt", speedStr);
            writer.writeLocalized("CSVHeaderAveragePace");
            writer.writeLocalized("CSVHeaderAveragePaceSecs");
            writer.writeFormatted("CSVHeaderFastestSpeedFmt", speedStr);
            writer.writeLocalized("CSVHeaderFastestPace");
            writer.writeLocalized("CSVHeaderFastestPaceSecs");
            writer.writeFormatted("CSVHeaderAscentFmt", altitudeStr);
            writer.writeFormatted("CSVHeaderDescentFmt", altitudeStr);

            // Each optional group here pairs with a row block gated by the same predicate, in the
            // same order. Changing one without the other shifts every later column. For example,
            // with only isMetricUnits() true, a row has 16 fields.
            if (isMetricUnits())
            {
                // Only the column title depends on AppUtils.useCalories. The row always writes
                // formatEnergy.
                writer.writeLocalized(AppUtils.useCalories ? "CSVHeaderCalories" : "CSVHeaderEnergyBurn");
            }

            if (isEditable())
            {
                writer.writeLocalized("CSVHeaderSteps");
                writer.writeLocalized("CSVHeaderMaximumStepCadence");
                writer.writeLocalized("CSVHeaderAverageStepCadence");
            }

            if (isShared())
            {
                writer.writeLocalized("CSVHeaderMaximumHeartRate");
                writer.writeLocalized("CSVHeaderAverageHeartRate");
            }
            if (isShowingCharts())
            {
                writer.writeLocalized("CSVHeaderMaximumCycleCadence");
                writer.writeLocalized("CSVHeaderAverageCycleCadence");
            }
            if (isShowingSplits())
            {
                writer.writeLocalized("CSVHeaderMaximumPower");
                writer.writeLocalized("CSVHeaderAveragePower");
                writer.writeLocalized("CSVHeaderAdjustedPower");
                writer.writeLocalized("CSVHeaderAveragePowerBalance");
                writer.writeLocalized("CSVHeaderPowerOutput");
                writer.writeLocalized("CSVHeaderPowerVariability");
                writer.writeLocalized("CSVHeaderPowerIntensity");
                writer.writeLocalized("CSVHeaderPowerScore");
            }
            if (hasHeartRate())
            {
                writer.writeLocalized("CSVHeaderMinimumTemperature");
                writer.writeLocalized("CSVHeaderAverageTemperature");
                writer.writeLocalized("CSVHeaderMaximumTemperature");
            }

            writer.writeNewline();

            // If getPoints() returns null, the file gets the header row only.
            SeriesBuilder splits = SeriesBuilder.create(zoneSet, getRunId());
            ArrayList<ActivityStats> points = splits.getPoints();
            if (points != null)
            {
                int pointCount = points.size();
                for (int i = 0; i < pointCount; i++)
                {
                    ActivityStats split = splits.getPoints().get(i);
                    // Paces beyond 99:59:59 are written as zero
                    double fastestPace = AppUtils.convertToSeconds(lpv.getDistanceUnit(), split.getAverageSpeed());
                    if (fastestPace > 359999.0)
                    {
                        fastestPace = 0;
                    }
                    double slowestPace = AppUtils.convertToSeconds(lpv.getDistanceUnit(), split.getMaxSpeed());
                    if (slowestPace > 359999.0)
                    {
                        slowestPace = 0;
                    }
                    // A null or empty label is written as an empty field.
                    String note = split.getLabel();
                    if (note == null || note.length() <= 0)
                    {
                        note = "";
                    }
                    writer.writeField(note);
                    writer.writeField(split.getNote());
                    // Each duration is written twice, as formatted time and as seconds, to match
                    // the header's paired columns.
                    writer.writeField(AppUtils.formatTime(split.getPowerSum()));
                    writer.writeField(AppUtils.formatSeconds(split.getPowerSum()));
                    writer.writeField(AppUtils.formatTime(split.getCadenceSum()));
                    writer.writeField(AppUtils.formatSeconds(split.getCadenceSum()));
                    writer.writeField(AppUtils.formatDistance(lpv.getDistanceUnit(), split.getSpeedSum(), false, false, false));
                    writer.writeField(AppUtils.formatSpeed(lpv.getDistanceUnit(), split.getAverageSpeed(), false));
                    writer.writeField(AppUtils.formatTime(fastestPace));
                    writer.writeField(AppUtils.formatSeconds(fastestPace));
                    writer.writeField(AppUtils.formatSpeed(lpv.getDistanceUnit(), split.getMaxSpeed(), false));
                    writer.writeField(AppUtils.formatTime(slowestPace));
                    writer.writeField(AppUtils.formatSeconds(slowestPace));
                    writer.writeField(AppUtils.formatElevation(lpv.getDistanceUnit(), split.getRestDistance(), false, false));
                    writer.writeField(AppUtils.formatElevation(lpv.getDistanceUnit(), split.getRestTime(), false, false));
                    if (isMetricUnits())
                    {
                        writer.writeField(AppUtils.formatEnergy(split.getAltitudeSum(), false));
                    }
                    if (isEditable())
                    {
                        // A reading that fails its validity check is written as "0" instead of
                        // being formatted.
                        writer.writeField(AppUtils.isValidValue(split.getTickCount()) ? AppUtils.formatCadence(split.getTickCount(), false) : "0");
                        writer.writeField(AppUtils.isValidStepCadence(split.getMaxStepRate()) ? AppUtils.formatSteps(split.getMaxStepRate(), false) : "0");
                        writer.writeField(AppUtils.isValidStepCadence(split.getAverageStepRate()) ? AppUtils.formatSteps(split.getAverageStepRate(), false) : "0");
                    }
                    if (isShared())
                    {
                        writer.writeField(AppUtils.isValidHeartRate(split.getMaxHeartRate()) ? AppUtils.formatHeartRate(split.getMaxHeartRate(), false) : "0");
                        writer.writeField(AppUtils.isValidHeartRate(split.getAverageHeartRate()) ? AppUtils.formatHeartRate(split.getAverageHeartRate(), false) : "0");
                    }
                    if (isShowingCharts())
                    {
                        writer.writeField(AppUtils.isValidCadence(split.getMaxCadence()) ? AppUtils.formatCadence(split.getMaxCadence(), false) : "0");
                        writer.writeField(AppUtils.isValidCadence(split.getAverageCadence()) ? AppUtils.formatCadence(split.getAverageCadence(), false) : "0");
                    }
                    if (isShowingSplits())
                    {
                        writer.writeField(AppUtils.formatPower(split.getPower(), false));
                        writer.writeField(AppUtils.formatPower(split.getMeanPower(), false));
                        writer.writeField(AppUtils.formatPower(split.getNormalizedPower(), false));
                        writer.writeField(AppUtils.formatPowerBalance(split.getLapCount(), false));
                        writer.writeField(AppUtils.formatPower(split.getPowerOutput(), false));
                        writer.writeField(AppUtils.formatPowerVariability(split.powerVariability()));
                        writer.writeField(AppUtils.formatPowerIntensity(split.powerIntensity()));
                        writer.writeField(AppUtils.formatPowerScore(split.powerScore()));
                    }
                    if (hasHeartRate())
                    {
                        writer.writeField(AppUtils.formatTemperature(split.getMinTemperature(), 1, false));
                        writer.writeField(AppUtils.formatTemperature(split.avgTemperature(), 1, false));
                        writer.writeField(AppUtils.formatTemperature(split.getMaxTemperature(), 1, false));
                    }
                    writer.writeNewline();
                }
                writer.close();
            }
        }
        // Reached on both paths, so it always pairs with hookBeforeLaunch once a zone set exists.
        MeterApplication.hookAfterLaunch();
        return writer;
    }

    @Override
    String getSubject()
    {
        // The export title for this run in the Zones view.
        return RunStore.buildRunTitle(getRunId(), ViewType.Zones);
    }

    @Override
    String getBody()
    {
        // A URL for the run's CSV file in the Zones view, built with the https scheme.
        return RunStore.buildRunFileUrl(getRunId(), "https", "csv", ViewType.Zones);
    }

    @Override
    String getFileName(ExportFormat protocol)
    {
        // Returns whatever RunStore.buildEmailBody produces for this run and the given export
        // format.
        return RunStore.buildEmailBody(getRunId(), protocol);
    }

    /**
     * Any OK result loads and shows the chosen set. An id that no longer maps to a set is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK)
        {
            // requestCode is not checked, so any OK result is read as SelectZonesActivity result
            // args.
            SelectZonesActivity.ResultArgs args = new SelectZonesActivity.ResultArgs(data);
            int selectedZoneSetId = args.getSelectedZoneSetID();
            ActivityZoneSet workout = ActivityZoneSet.getById(selectedZoneSetId);
            if (workout != null)
                showZoneSet(workout);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The fields are read from the fragment's arguments. setHasOptionsMenu(true) is required
        // for the framework to call onCreateOptionsMenu.
        RunPreferences args = new RunPreferences(getArguments());
        zoneSetId = args.getRunId();
        useAltUnits = args.isTableBlack();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        addShareMenu(menu);

        // Clicking this item opens the picker with the current global selection preselected and
        // new sets allowed. It uses request code 0, and the pick returns through onActivityResult.
        MenuItem changeZs = menu.add(AppUtils.localize("TabZoneSets"));
        changeZs.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        changeZs.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                SelectZonesActivity.ZoneArgs args = new SelectZonesActivity.ZoneArgs();
                args.setSelectedZoneSetID(AppUtils.selectedZoneSetId);
                args.setAllowNew(true);
                args.launchFromFragment(LapsFragment.this, 0);
                return true;
            }
        });
    }

    /**
     * Returns a container that holds only the header. The panel is added later, when onStart leads
     * to showZoneSet. The container parameter shadows the field, so the field is set through this.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.container = new LinearLayout(getActivityContext());
        this.container.setOrientation(LinearLayout.VERTICAL);
        headerView = new StyledTextView2(getActivityContext());
        headerView.setGravity(Gravity.CENTER);
        headerView.setBackgroundColor(Colors.whiteColor);
        headerView.setStyle(TableCell.textFontForStyle(TableCell.CellStyle.Default));
        LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, controlHeight);
        headerView.setLayoutParams(dateParams);
        this.container.addView(headerView);
        return this.container;
    }
}
