/*
 * Lists the runs recorded on one route in a single column, lets the user pick one, and hands the
 * choice back to the hosting activity. onCreate reads the route, the current selection and an
 * optional official-route ID from the arguments. The run list is queried from the run table,
 * ranked so that placed runs get icons, and rebuilt whenever the fragment pauses. Picking a row
 * moves the checkmark, stores the run ID in the result, and can make the run official for a route.
 * A modal host is then finished with RESULT_OK.
 */
package com.lanteza.meter;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

public final class SelectRunFragment extends GridSelectionFragment
{
	/**
	 * When unset, the route ID defaults to -2, the selected run ID to -1 and the official-route ID
	 * to -2.
	 */
	static final class SelectRunArgs extends ObservingFragment.DialogArgs
	{
		/*package*/ SelectRunArgs(
			final Bundle value)
		{
			super(value);
		}

		/*package*/ SelectRunArgs()
		{
		}

		int getSelectRunsFromRouteId()
		{
			return this.bundle.getInt(key("selectRunsFromRouteID"), -2);
		}

		int getSelectedRunId()
		{
			return this.bundle.getInt(key("selectedRunID"), -1);
		}

		int getOfficialForRouteId()
		{
			return this.bundle.getInt(key("setOfficialForRouteID"), -2);
		}

		void setSelectRunsFromRouteId(
			final int routeId)
		{
			this.bundle.putInt(key("selectRunsFromRouteID"), routeId);
		}

		void setSelectedRunId(
			final int runId)
		{
			this.bundle.putInt(key("selectedRunID"), runId);
		}

		void setOfficialForRouteId(
			final int routeId)
		{
			this.bundle.putInt(key("setOfficialForRouteID"), routeId);
		}
	}

	/**
	 * Holds the chosen run ID for the intent returned in finishWithResult.
	 */
	private SelectRunActivity.SelectedRunArgs resultData;

	private ArrayList<RouteBadge> runItems;
	private int selectedRunId;
	private int routeId;
	private int officialRouteId;

	private void reloadRuns()
	{
		// The list is queried again before ranking, because markBestRuns sets icons on the new
		// badge objects.
		this.refreshRunList();
		this.markBestRuns();

		TableView.reloadData(this.getContentView());
	}

	private void bindRunCell(
		final TableCell item,
		final int section,
		final int index)
	{
		final RouteSettingsDialog card = (RouteSettingsDialog)(item);

		final RouteBadge run = runItems.get(index);
		card.setRouteData(run);

		run.ensureText();

		// Cells are reused, so a cell that is not the selected run must have its checkmark reset
		// explicitly.
		if (run.getRun().getRunId() == this.selectedRunId)
		{
			item.setAccessoryType(TableCell.AccessoryType.Checkmark);
		}

		else
		{
			item.setAccessoryType(TableCell.AccessoryType.None);
		}
	}

	private void finishWithResult()
	{
		// A non-modal host is left open and no result is set.
		if (this.isModal())
		{
			final Activity activity = this.getActivity();

			if (activity != null)
			{
				activity.setResult(Activity.RESULT_OK, this.resultData.getIntent3());
				activity.finish();
			}
		}
	}

	/*package*/ static ArrayList<RouteBadge> queryRunsForRoute(
		final int targetRouteId)
	{
		final ArrayList<RouteBadge> runData = new ArrayList<RouteBadge>();

		final int activeRunId = RunModel.getActiveRunId();

		final SqlStatement sql;

		// The run in progress is left out of the list.
		if (RunStore.isValidRunId(activeRunId))
		{
			sql = SqlStatement.getCached("SELECT runID FROM run WHERE routeID=? AND pathOnly=0 AND import=0 AND runID<>? ORDER BY startTime DESC");
			sql.bindInt(targetRouteId);
			sql.bindInt(activeRunId);
		}

		else
		{
			sql = SqlStatement.getCached("SELECT runID FROM run WHERE routeID=? AND pathOnly=0 AND import=0 ORDER BY startTime DESC");
			sql.bindInt(targetRouteId);
		}

		while (sql.step())
		{
			final int runId = sql.getInt();
			// Runs on a real route use Best mode; any other route ID uses AllRuns. The choice
			// depends only on the route, so every row gets the same mode.
			final ViewMode mode = (Route.isRealRouteId(targetRouteId))
				? ViewMode.Best
				: ViewMode.AllRuns;

			runData.add(new RouteBadge(mode, runId));
		}

		// Resets the cached statement so the next query can reuse it.
		sql.resetAndDeactivate();
		return (runData);
	}

	private void markBestRuns()
	{
		// Every run is loaded into the cache before any rank is read back.
		final RankingCache rankings = new RankingCache();

		for (final RouteBadge run: this.runItems)
		{
			rankings.load(run.getRun().getRunId(), run.getRun().getRouteId());
		}

		boolean noPersonal = true;

		for (final RouteBadge run: this.runItems)
		{
			final Rank rank = rankings.get(run.getRun().getRunId());

			if (rank != Rank.None)
			{
				run.setIcon(RouteBadge.rankIcon(rank));
				noPersonal = false;
			}
		}

		// If no run holds a rank, every item is marked selected.
		if (noPersonal)
		{
			for (final RouteBadge item: this.runItems)
			{
				item.setSelected(true);
			}
		}
	}

	private void refreshRunList()
	{
		this.runItems = queryRunsForRoute(this.routeId);
	}

	/*package*/ static int countRunsForRoute(
		final int routeId)
	{
		// Counts by running the full query, which builds a badge for each row.
		return queryRunsForRoute(routeId).size();
	}

	private void finishSelection()
	{
		this.finishWithResult();
	}

	@Override
	/*package*/ void markResumed()
	{
		super.markResumed();

		// If the selected run is not in the list, index stays -1 and no scrolling happens.
		int index = -1;

		for (int ii = 0; ii < this.runItems.size(); ++ii)
		{
			final RouteBadge info = this.runItems.get(ii);

			if (info.getRun().getRunId() == this.selectedRunId)
			{
				index = ii;
				break;
			}
		}

		if (index >= 0)
		{
			this.getContentView().scrollToRow(0, index, true);
		}
	}

	@Override
	/*package*/ void markPaused()
	{
		super.markPaused();

		this.reloadRuns();
	}

	@Override
	int getColumnCount()
	{
		return (1);
	}

	@Override
	int getSectionCount(int section)
	{
		return (this.runItems.size());
	}

	@Override
	int getItemViewType(
		final int section,
		final int index)
	{
		return (0);
	}

	@Override
	int getItemCount()
	{
		return (1);
	}

	@Override
	TableCell getItemAt(
		final int section,
		final int item,
		final TableCell cell)
	{
		TableCell card = cell;

		if (card == null)
		{
			card = new RouteSettingsDialog(this.getActivityContext());
			card.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
		}

		this.bindRunCell(card, section, item);
		return (card);
	}

	@Override
	void setItemAt(
		final int section,
		final int item,
		final TableCell cell)
	{
		// The previous run ID is kept so its cell can be rebound without a checkmark. The lookup
		// uses section 0, and the cell may be null if it is not currently shown.
		final int oldRunId = this.selectedRunId;

		this.selectedRunId = this.runItems.get(item).getRun().getRunId();
		this.bindRunCell(cell, section, item);

		for (int ii = 0; ii < this.runItems.size(); ++ii)
		{
			if (this.runItems.get(ii).getRun().getRunId() == oldRunId)
			{
				final TableCell runCell = TableView.cellAt(this.getContentView(), 0, ii);

				if (runCell != null)
				{
					this.bindRunCell(runCell, 0, ii);
				}

				break;
			}
		}

		this.resultData.setSelectedRunID(this.selectedRunId);

		// The pick becomes a route's official run only when a valid official-route ID was passed
		// in.
		if (Route.isValidRouteId(this.officialRouteId))
		{
			Route.setOfficialRunId(this.selectedRunId, this.officialRouteId);
		}

		this.finishSelection();
	}

	@Override
	boolean onItemLongPress(
		final int section,
		final int index,
		final TableCell cell)
	{
		// Row 0 gets no popup, and false leaves the long press unhandled.
		if (index == 0)
		{
			return (false);
		}

		final PopupMenuHelper menu = new PopupMenuHelper(this.getActivityContext(), cell);

		menu.addItem(0, AppUtils.localize("Edit"));
		menu.addItem(1, AppUtils.localize("DeleteRunButton"));

		menu.addOption(2, AppUtils.localize("Cancel"));

		menu.setListener(new PopupMenuHelper.ItemSelectionListener()
		{
			@Override
			void onItemSelected(
				final PopupMenuHelper menu,
				final int itemID)
			{
				if (itemID == 0)
				{
					// The run editor receives every run ID in list order together with the pressed
					// index.
					final ArrayList<Integer> list = new ArrayList<Integer>();

					for (final RouteBadge run: SelectRunFragment.this.runItems)
					{
						list.add(Integer.valueOf(run.getRun().getRunId()));
					}

					final RunInfoActivity.RunIntentBuilder builder = new RunInfoActivity.RunIntentBuilder();
					builder.setRunIndex(index);
					builder.setRunIds(list);
					builder.launch(SelectRunFragment.this.getActivityContext());
				}

				else if (itemID == 1)
				{
					// The run is deleted from storage, then from runItems and the table at the
					// same index, so list positions and rows stay aligned.
					RunStore.deleteRun(
						SelectRunFragment.this.runItems.get(index).getRun().getRunId(),
						"selectRun");

					SelectRunFragment.this.runItems.remove(index);
					SelectRunFragment.this.getContentView().deleteRow(section, index);
				}
			}
		});

		menu.show();
		return (true);
	}

	@Override
	public void onCreate(
		final Bundle savedState)
	{
		super.onCreate(savedState);

		final SelectRunArgs args = new SelectRunArgs(this.getArguments());

		this.selectedRunId = args.getSelectedRunId();
		this.routeId = args.getSelectRunsFromRouteId();
		this.officialRouteId = args.getOfficialForRouteId();

		this.resultData = new SelectRunActivity.SelectedRunArgs();
		this.setHasOptionsMenu(true);
	}
}
