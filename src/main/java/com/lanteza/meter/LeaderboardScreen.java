/*
 * Builds and shows a dialog listing the runs on the current route, with icons marking the active
 * run, three record runs and competitors. buildLeaderboardModel builds a fresh EventLog on each
 * call from RunModel and Route state. show stores one in the model field before installing a table
 * data source that reads it. clearState releases the table and drops the model. hasEntries builds
 * a whole model just to test whether a section was added.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

final class LeaderboardScreen extends AppAlertDialog
{
    private TableView listView;
    /**
     * Set by reloadModel in show and cleared in clearState. The data source reads it, so it must
     * be set before the table loads.
     */
    private EventLog model;

    private static EventLog buildLeaderboardModel()
    {
        EventLog model = EventLog.create();
        int routeId = RunModel.getRouteId();
        // Without a real route id or a stored route, an empty model with no sections is returned.
        if (!Route.isRealRouteId(routeId))
        {
            return model;
        }

        Route route = Route.getById(routeId);
        if (route == null)
        {
            return model;
        }

        Activity2 activity = RunModel.getActiveActivity();
        // Record run ids are looked up only when the route enables them; otherwise a default
        // RunColumnIndexes is used.
        RunColumnIndexes records = route.isBmwEnabled() ? Route.getRecords(routeId, activity.isSpeedBased(), true) : new RunColumnIndexes();
        int activeRunId = RunModel.getRunId();

        ArrayList<Integer> filteredRunIds = Route.getFilteredRunIds(routeId, activity.isSpeedBased(),
                records.getCadenceIndex(), records.getPowerIndex(), records.getDistanceIndex(),
                activeRunId, route.isCompetitorsEnabled());

        ArrayList<RouteBadge> rows = new ArrayList<>();
        if (filteredRunIds != null)
        {
            for (int runId : filteredRunIds)
            {
                RouteBadge displayInfo = new RouteBadge(ViewMode.Leaderboard, runId);
                // Runs whose entry cannot be loaded are left out.
                if (displayInfo.getRun() != null)
                {

                    if (displayInfo.getRun().getTemperature() == 0)
                    {
                        // The active run's icon takes precedence over any record icon. The
                        // cadence, power and distance index values are compared as run ids for
                        // Best, Median and Worst.
                        if (runId == activeRunId)
                        {
                            displayInfo.setIcon(RouteBadge.cachedIcon(RankLevel.Current));
                        }
                        else if (runId == records.getCadenceIndex())
                        {
                            displayInfo.setIcon(RouteBadge.cachedIcon(RankLevel.Best));
                        }
                        else if (runId == records.getPowerIndex())
                        {
                            displayInfo.setIcon(RouteBadge.cachedIcon(RankLevel.Median));
                        }
                        else if (runId == records.getDistanceIndex())
                        {
                            displayInfo.setIcon(RouteBadge.cachedIcon(RankLevel.Worst));
                        }
                    }

                    else
                    {
                        // Runs with a nonzero temperature take their icon from their competitor,
                        // if they have one.
                        Competitor competitor = displayInfo.getCompetitor();
                        if (competitor != null)
                        {
                            displayInfo.setIcon(competitor.getLabelDrawable());
                        }
                    }

                    displayInfo.buildText();
                    rows.add(displayInfo);
                }
            }
        }

        // At most one section is added, and only when the route enables records or competitors and
        // at least one row exists. Every row goes in with kind 0.
        if ((route.isBmwEnabled() || route.isCompetitorsEnabled()) && rows.size() > 0)
        {
            model.startMarker();
            for (int iRow = 0; iRow < rows.size(); ++iRow)
            {
                model.addEntry(0, rows.get(iRow));
            }
        }

        return model;
    }

    private void reloadModel()
    {
        model = buildLeaderboardModel();
    }

    static boolean hasEntries()
    {
        // Rebuilds the full model on each call.
        return buildLeaderboardModel().markerCount() > 0;
    }

    LeaderboardScreen(Context context)
    {
        super(context);
    }

    @Override
    public void show()
    {
        Context context = getOwnerContext();
        // Nothing is shown when the owner context is gone.
        if (context == null) { return; }

        setTitle(AppUtils.localize("Leaderboard"));

        reloadModel();

        listView = new TableView(context);
        listView.setDataSource(new TableView.TableDataSource()
        {
            @Override
            TableCell bindItem(int section, int row, TableCell reusableCell)
            {
                // Kind 0 is the only kind the model is given. A reused cell is taken as it is, and
                // a new cell is made only for kind 0.
                int kind = model.findIdByPair(section, row);
                TableCell cell;
                if (reusableCell != null)
                {
                    cell = reusableCell;
                }
                else if (kind == 0)
                {
                    Context context = getOwnerContext();
                    if (context != null)
                    {
                        cell = new RouteSettingsDialog(context);
                        cell.setSelectionStyle(TableCell.SelectionStyle.None);
                        cell.setAccessoryType(TableCell.AccessoryType.None);
                    }
                    else
                    {
                        cell = null;
                    }
                }
                else
                {
                    cell = null;
                }

                // Route data is bound only to kind 0 cells; any other kind with no reusable cell
                // returns null.
                if (cell != null && kind == 0)
                {
                    RouteBadge runDisplayInfo = (RouteBadge)model.valueAtPair(section, row);
                    if (runDisplayInfo != null)
                    {
                        ((RouteSettingsDialog)cell).setRouteData(runDisplayInfo);
                    }
                }
                return cell;
            }

            @Override
            int getSpanCount()
            {
                // The remaining callbacks map span count, per-section counts and section count
                // straight onto the model.
                return model.sizeHint();
            }

            @Override
            int getItemType(int iSection)
            {
                return model.countInMarker(iSection);
            }

            @Override
            int getItemCount()
            {
                return model.markerCount();
            }

            @Override
            int getPosition(int iSection, int iRow)
            {
                return model.findIdByPair(iSection, iRow);
            }
        });
        TableView.reloadData(listView);

        ViewGroup.MarginLayoutParams margins = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int gap = AppUtils.dialogSideMargin;
        margins.setMargins(gap, 0, gap, AppUtils.dialogBottomMargin);

        SafeFrameLayout frame = new SafeFrameLayout(context);
        frame.addView(listView, margins);

        setView(frame);
        setNegativeLabel(AppUtils.localize("Cancel"));
        setPositiveLabel(AppUtils.localize("Done"));
        setListener(new AlertDialogListener()
        {
            @Override
            void onPositive()
            {
                // Done opens the post-run screens; Cancel gets no action of its own here.
                RunModel.showPostRunScreens();
            }
        });
        super.show();
    }

    @Override
    void clearState()
    {
        // Releases the table and drops the model before the base class clears its own state.
        if (listView != null)
        {
            listView.release();
            listView = null;
        }
        model = null;
        super.clearState();
    }
}
