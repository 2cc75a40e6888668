/*
 * Lets the user edit one stopwatch page held in ItemRegistry: its name row and its ordered pane
 * list. refreshPaneTable turns page.getPanes() into a two-section table whose row ids (0 for the
 * name, 1 for each pane) drive bindItem, onItemUpdated and canMoveItem, and a pane row's position
 * equals its index in the pane list. Panes are added from the options-menu chooser through
 * addPane, and moved or deleted from the popup in canMoveItem. Each of these paths rebuilds the
 * table before reloading the list view, so row counts and titles match the list. The page itself
 * is resolved in onBeforeCreate from the index carried by StopwatchPageIndexIntent.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

/**
 * Settings screen for one stopwatch page: renames the page and adds, reorders, deletes or opens
 * its panes. Every edit to the pane list runs between ItemRegistry.notifyWillChange and
 * notifyDidChange, with setInstance(..., true) in between.
 */
public final class StopwatchPageSettingsActivity extends AbstractListFragment {
	/**
	 * The page being edited, taken from ItemRegistry's page list; every handler reads and changes
	 * its pane list directly.
	 */
	private StopwatchPage page;
	
	/**
	 * Row model rebuilt by refreshPaneTable; it must be rebuilt after any change to the pane list,
	 * or row counts and titles go stale.
	 */
	private EventLog paneTable;
	
	/**
	 * Pane types offered by the Add chooser, keyed by PageType code and built in onContentReady.
	 */
	private SortedItemList paneTypeOptions;
	
	/**
	 * Creates a pane of the chosen type and appends it to the page unless a pane limit is hit. A
	 * type whose feature is off, and any type not listed, yields null, and then nothing is added
	 * and no message is shown.
	 */
	private void addPane(PageType type) {
		BasePane pane;
		switch (type) {
			case Graph:
				pane = new GraphPane();
				break;
			case Intervals:
				pane = FeatureGate.isAvailable(Feature.Intervals) ? new IntervalsPane() : null;
				break;
			case Map:
				pane = new MapPane();
				break;
			case Music:
				pane = FeatureGate.isEnabled(Feature.MusicPlayer) ? new MusicPane() : null;
				break;
			case Weather:
				pane = FeatureGate.isAvailable(Feature.Weather) ? new WeatherPaneFragment() : null;
				break;
			case Gauge:
				pane = FeatureGate.isAvailable(Feature.Gauges) ? new GaugePane() : null;
				break;
			case Stats:
				pane = new StatisticsPane();
				break;
			case Splits:
				pane = new SplitsPane();
				break;
			case Test:
				pane = new TestPane();
				break;
			case Workout: {
				ActivityType2 workoutActType = AppUtils.getWorkoutType();
				// Same gate as the Workout and Progress entries of the Add chooser: plans
				// available, or the workout type is Run or Run5K.
				pane = (FeatureGate.isAvailable(Feature.Plans) || (workoutActType == ActivityType2.Run) || (workoutActType == ActivityType2.Run5K)) ? new StopwatchWorkoutPage() : null;
			} break;
			case Progress: {
				ActivityType2 workoutActType = AppUtils.getWorkoutType();
				pane = (FeatureGate.isAvailable(Feature.Plans) || (workoutActType == ActivityType2.Run) || (workoutActType == ActivityType2.Run5K)) ? new StopwatchProgressPage() : null;
			} break;
			case Zones:
				pane = FeatureGate.isAvailable(Feature.Zones) ? new ZonesPane() : null;
				break;
			default:
				pane = null;
				break;
		}
		if (pane != null) {
			// max is the current pane count, compared with each pane's getPriority value. The
			// limit is reached when the count already equals or exceeds the new pane's value or
			// any existing pane's value. Example: with 3 panes, a new pane of priority 5 alongside
			// an existing pane of priority 3 gives 3 >= 3, so the alert shows and nothing is
			// added.
			int max = page.getPanes().size();
			boolean limitReached = (max >= pane.getPriority());
			if (!limitReached) {
				for (BasePane item : page.getPanes()) {
					if (max >= item.getPriority()) {
						limitReached = true;
						break;
					}
				}
			}
			if (limitReached) {
				AppAlertDialog dlg = new AppAlertDialog(getActivityContext());
				dlg.setTitle(AppUtils.localize("StopwatchPaneLimitTitle"));
				dlg.setMessage(AppUtils.localize("StopwatchPaneLimitMessage"));
				dlg.setPositiveLabel(AppUtils.localize("OK"));
				dlg.show();
			}
			else {
				// A new pane takes the rounded mean size of the existing panes; sizes 2, 3 and 3
				// give 8 / 3 = 2.67, rounded to 3. On an empty page the division is skipped and
				// the pane keeps the size it was created with.
				if (max > 0) {
					int total = 0;
					for (BasePane item : page.getPanes()) total += item.getPaneSize();
					int mean = (int) Math.round(total / (double)max);
					pane.setPaneSize(mean);
				}
				ItemRegistry.notifyWillChange();
				page.getPanes().add(pane);
				ItemRegistry.setInstance(ItemRegistry.getInstance(), true);
				ItemRegistry.notifyDidChange();
			}
		}
	}

	/**
	 * Removes the pane at from and reinserts it at to, where to indexes the list after removal.
	 * For the one-step moves used here that is a swap: [A, B, C] with from 1 and to 2 becomes [A,
	 * C], then [A, C, B]. Callers must refresh the table afterwards.
	 */
	private void movePane(int from, int to) {
		ItemRegistry.notifyWillChange();
		ArrayList<BasePane> list = page.getPanes();
		BasePane item = list.get(from);
		list.remove(from);
		list.add(to, item);
		ItemRegistry.setInstance(ItemRegistry.getInstance(), true);
		ItemRegistry.notifyDidChange();
	}
	
	/**
	 * Builds section 0 with a single name row (id 0) and section 1, headed Panes, with one row of
	 * id 1 per pane titled by getTitle, in list order, so a pane row's position is its index in
	 * page.getPanes().
	 */
	private void refreshPaneTable() {
		paneTable = EventLog.create();
		paneTable.startValueMarker(AppUtils.localize("CSVHeaderName"));
		paneTable.addKey(0);
		paneTable.startValueMarker(AppUtils.localize("Panes"));
		for (BasePane item : page.getPanes()) {
			paneTable.addEntry(1, item.getTitle());
		}
	}
	
	@Override
	void markStarted() {
		super.markStarted();
		// Rebuilt on each start so titles changed in the pane settings screen opened from
		// onItemUpdated show on return.
		refreshPaneTable();
		TableView.reloadData(getListView());
	}
	
	@Override
	TableCell bindItem(int span, int pos, TableCell cell) {
		// style is the row id set in refreshPaneTable: 0 for the name row, 1 for a pane row.
		int style = paneTable.findIdByPair(span, pos);
		// A new cell is made only when none is passed in; the content set below is applied on
		// every bind, so a passed-in cell is refilled for this row.
		if (cell == null) {
			switch (style) {
				case 1:
					cell = new TableCell(getActivityContext());
					cell.setStyle(TableCell.CellStyle.Subtitle);
					break;
				default:
					cell = new TableCell(getActivityContext());
					break;
			}
		}
		switch (style) {
			case 0: {
				String title = page.getDisplayName();
				// With no display name set, the row shows a label built from the pane names plus "
				// - subtitle" when there is one, in bold; an explicit name uses the default font
				// and the state colour.
				if ((title == null) || (title.length() == 0)) {
					title = page.getPaneNames();
					if (title == null) title = "";
					String subtitle = page.getSubtitle();
					if ((subtitle != null) && (subtitle.length() > 0)) title += AppUtils.format(" - %s", subtitle);
					cell.setText(title);
					cell.applyTextColor();
					cell.applyBoldTextFont();
				}
				else {
					cell.setText(title);
					cell.applyTextColorForState();
					cell.applyTextFontDefault();
				}
			} break;
			case 1: {
				BasePane pane = page.getPanes().get(pos);
				cell.setDetailText(pane.getSubtitle());
				// Only available panes look selectable and show a disclosure arrow, matching
				// onItemUpdated, which ignores taps on the rest.
				if (pane.isAvailable()) {
					cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
					cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
					cell.setEditingAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
				}
				else {
					cell.setSelectionStyle(TableCell.SelectionStyle.None);
					cell.setAccessoryType(TableCell.AccessoryType.None);
					cell.setEditingAccessoryType(TableCell.AccessoryType.None);
				}
				cell.setText(paneTable.textAt(span, pos));
			}
		}
		return cell;
	}
	
	@Override
	void onItemUpdated(final int span, final int pos, TableCell cell) {
		int style = paneTable.findIdByPair(span, pos);
		switch (style) {
			case 0: {
				// Rename dialog: empty input fails validate, the field is prefilled with the
				// current display name, and the page name is written only when save reports saved.
				// Only this row is reloaded because the row count does not change.
				TextEditDialog dlg = new TextEditDialog(getActivityContext(), InputType.Title);
				dlg.setTitle(paneTable.textAt(span, pos));
				dlg.setListener(new TextEditDialog.EditCallback() {
					@Override
					boolean validate(String value) {
						return (value.length() > 0);
					}
					
					@Override
					boolean canSave(String value) {
						return true;
					}
					
					@Override
					String getValue() {
						return page.getDisplayName();
					}
	
					@Override
					void save(String value, boolean saved) {
						if (saved) {
							ItemRegistry.notifyWillChange();
							page.setPageName(value);
							ItemRegistry.setInstance(ItemRegistry.getInstance(), true);
							ItemRegistry.notifyDidChange();
							TableView.reloadRow(getListView(), span, pos);
						}
					}
				});
				dlg.show();
			} break;
			case 1: {
				BasePane pane = page.getPanes().get(pos);
				if (pane.isAvailable()) {
					// The pane's launch arguments are given the page index and this pane's
					// position in the list before launching.
					StopwatchSettingsPaneActivity.PaneArgs args = pane.getAnimation();
					args.setPageIndex(page.getPageIndex());
					args.setPaneIndex(pos);
					args.launch(getActivityContext());
				}
			} break;
		}
	}
	
	@Override
	boolean canMoveItem(final int span, final int pos, TableCell cell) {
		int style = paneTable.findIdByPair(span, pos);
		switch (style) {
			case 1: {
				// The menu is offered only for pane rows and only when the page has more than one
				// pane, so the last pane cannot be deleted here. Returning true means a menu was
				// shown; the name row and single-pane pages return false.
				int count = page.getPanes().size();
				if (count > 1) {
					PopupMenuHelper helper = new PopupMenuHelper(getActivityContext(), cell);
					// Move up is left out for the first row and move down for the last, so
					// movePane's target index stays inside the list.
					if (pos > 0) helper.addItem(0, AppUtils.localize("MoveUp"));
					if (pos < (count - 1)) {
						helper.addItem(1, AppUtils.localize("MoveDown"));
					}
					helper.addItem(2, AppUtils.localize("Delete"));
					// Cancel (id 3) has no case in the listener and so changes nothing.
					helper.addOption(3, AppUtils.localize("Cancel"));
					helper.setListener(new PopupMenuHelper.ItemSelectionListener() {
						@Override
						void onItemSelected(PopupMenuHelper helper, int id) {
							switch (id) {
								case 0:
									movePane(pos, pos - 1);
									refreshPaneTable();
									// A move changes only the two swapped rows, so just those are
									// reloaded after the table is rebuilt.
									TableView.reloadRow(getListView(), span, pos);
									TableView.reloadRow(getListView(), span, pos - 1);
									break;
								case 1:
									movePane(pos, pos + 1);
									refreshPaneTable();
									TableView.reloadRow(getListView(), span, pos);
									TableView.reloadRow(getListView(), span, pos + 1);
									break;
								case 2:
									ItemRegistry.notifyWillChange();
									page.getPanes().remove(pos);
									ItemRegistry.setInstance(ItemRegistry.getInstance(), true);
									ItemRegistry.notifyDidChange();
									refreshPaneTable();
									// A delete shrinks the row count, so the whole list reloads
									// rather than single rows.
									TableView.reloadData(getListView());
									break;
							}
						}
					});
					helper.show();
					return true;
				}
			} break;
		}
		return false;
	}
	
	@Override
	int getItemCount() {
		// Counts, section sizes and row ids all come from paneTable, so they agree with what
		// bindItem draws.
		return paneTable.sizeHint();
	}

	@Override
	int getItemType(int span) {
		return paneTable.countInMarker(span);
	}
	
	@Override
	int getSpanCount() {
		return paneTable.markerCount();
	}
	
	@Override
	int getPosition(int span, int pos) {
		return paneTable.findIdByPair(span, pos);
	}
	
	@Override
	String getItemSubtitle(int index) {
		return (String)paneTable.markerValue(index);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem btn = menu.add(AppUtils.localize("Add"));
		btn.setIcon(AppUtils.loadIcon("icon_add.png", Colors.whiteColor));
		btn.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		btn.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The chooser is blocked outright at six panes; below that, addPane still applies
				// the per-pane priority check and may show the same alert.
				if (page.getPanes().size() >= 6) {
					AppAlertDialog dlg = new AppAlertDialog(getActivityContext());
					dlg.setTitle(AppUtils.localize("StopwatchPaneLimitTitle"));
					dlg.setMessage(AppUtils.localize("StopwatchPaneLimitMessage"));
					dlg.setPositiveLabel(AppUtils.localize("OK"));
					dlg.show();
				}
				else {
					ChoiceDialog2 dlg = new ChoiceDialog2(getActivityContext());
					dlg.setTitle(AppUtils.localize("SettingsAddPane"));
					dlg.addItems(paneTypeOptions);
					dlg.setListener(new ChoiceDialog2.ChoiceDialogListener() {
						@Override
						Integer getSelectedChoice() {
							// null leaves no entry preselected, since adding has no current value.
							return null;
						}

						@Override
						void onChoiceSelected(int id) {
							// The chosen code maps back to a PageType; the table is rebuilt and
							// fully reloaded because a pane row may have been added.
							PageType type = PageType.fromCode(id);
							addPane(type);
							refreshPaneTable();
							TableView.reloadData(getListView());
						}
	        		});
					dlg.show();
				}
				return true;
			}
		});
		return true;
	}
	
	@Override
	void onContentReady() {
		super.onContentReady();
		getListView().setStyle(TableView.TableStyle.Grouped);
		// Workout, Progress, Music and Weather are listed under the same checks addPane applies;
		// Intervals and Zones are always listed, and addPane adds nothing when their feature is
		// unavailable. The Test entry appears only with debug flag 1 or 2, and sort() runs once
		// every entry is in.
		paneTypeOptions = SortedItemList.create();
		paneTypeOptions.addText(PageType.Stats.getCode(), AppUtils.localize("SettingsStatistics"));
		paneTypeOptions.addText(PageType.Map.getCode(), AppUtils.localize("TabMap"));
		paneTypeOptions.addText(PageType.Graph.getCode(), AppUtils.localize("Graph"));
		paneTypeOptions.addText(PageType.Splits.getCode(), AppUtils.localize("SplitsTitle"));
		paneTypeOptions.addText(PageType.Intervals.getCode(), AppUtils.localize("LapsIntervalsTitle"));
		paneTypeOptions.addText(PageType.Zones.getCode(), AppUtils.localize("ZonesTitle"));
		ActivityType2 workoutActType = AppUtils.getWorkoutType();
		if (FeatureGate.isAvailable(Feature.Plans) || (workoutActType == ActivityType2.Run) || (workoutActType == ActivityType2.Run5K)) {
			paneTypeOptions.addText(PageType.Workout.getCode(), AppUtils.localize("StopwatchPageNameWorkout"));
			paneTypeOptions.addText(PageType.Progress.getCode(), AppUtils.localize("StopwatchPageNameProgress"));
		}
		if (FeatureGate.isEnabled(Feature.MusicPlayer)) paneTypeOptions.addText(PageType.Music.getCode(), AppUtils.localize("Music"));
		if (FeatureGate.isAvailable(Feature.Weather)) paneTypeOptions.addText(PageType.Weather.getCode(), AppUtils.localize("Weather"));
		if (AppUtils.hasDebugFlag(1) || AppUtils.hasDebugFlag(2)) paneTypeOptions.addText(PageType.Test.getCode(), "Test");
		paneTypeOptions.sort();
		setTitle(AppUtils.localize("Page"));
	}
	
	@Override
	void onBeforeCreate() {
		super.onBeforeCreate();
		StopwatchPageIndexIntent intent = new StopwatchPageIndexIntent(getIntent());
		int pageIndex = intent.getPageIndex();
		// getPageIndex returns -1 when the extra is absent, so a launcher must set the index
		// before starting this screen.
		page = ItemRegistry.getInstance().getPages().get(pageIndex);
	}
	
	static final class StopwatchPageIndexIntent extends ActivityIntentExtras {
		/**
		 * Launchers use this constructor to build an intent aimed at this screen; the Intent
		 * constructor wraps a received intent for reading.
		 */
		StopwatchPageIndexIntent() {
			super(StopwatchPageSettingsActivity.class);
		}
		
		StopwatchPageIndexIntent(Intent intent) {
			super(intent);
		}
		
		int getPageIndex() {
			return getIntent2().getIntExtra(prefixedKey("stopwatchPageIndex"), -1);
		}
		
		void setPageIndex(int pageIndex) {
			getIntent2().putExtra(prefixedKey("stopwatchPageIndex"), pageIndex);
		}

		/** Without animation the page settings open without the screen transition. */
		void setAnimated(boolean animated) {
			// Clearing the flag when animated is true undoes an earlier setAnimated(false) on the
			// same intent.
			if (animated) {
				getIntent2().removeFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			} else {
				getIntent2().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			}
		}
	}
}
