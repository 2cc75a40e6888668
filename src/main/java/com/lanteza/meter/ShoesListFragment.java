/*
 * Lists shoes as selectable rows, with a checkmark on the current selection: an optional
 * app-setting row, a None row, the active shoes and, in a separate section, retired shoes. Launch
 * arguments choose between two modes. One writes the selection through Shoes and refreshes the
 * list in place; the other keeps it in a field and returns it to the calling activity.
 * reloadShoesTable rebuilds the EventLog behind every data-source method, and row ids 0, 1 and 2
 * decide how each row is drawn, selected and long-pressed.
 */
package com.lanteza.meter;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Shoes List Screen
 */
public final class ShoesListFragment extends GridSelectionFragment {
	/**
	 * Argument bundle wrapper for the shoes list screen
	 */
	static final class ShoesPreferences extends ObservingFragment.DialogArgs {
		ShoesPreferences() {
			// intentional no-op
		}

		static String title() {
			return AppUtils.localize("ShoesPlu");
		}

		boolean isAllowAppSetting() {
			return bundle.getBoolean(key("allowAppSetting"));
		}

		int getSelectedShoesId() {
			// Returns -2 when the argument was never set, which matches none of the values
			// indexOfItem gives the app-setting, None or shoe rows, so no row starts checked.
			return bundle.getInt(key("selectedShoesID"), -2);
		}

		boolean isSetSelectedShoesId() {
			return bundle.getBoolean(key("setSelectedShoesID"));
		}

		void setAllowAppSetting(boolean value) {
			bundle.putBoolean(key("allowAppSetting"), value);
		}

		void setSelectedShoesId(int value) {
			bundle.putInt(key("selectedShoesID"), value);
		}

		void setSetSelectedShoesId(boolean value) {
			bundle.putBoolean(key("setSelectedShoesID"), value);
		}

		ShoesPreferences(Bundle bundle) {
			super(bundle);
		}
	}

	// State
	private final Activity2 activeRun;
	/**
	 * Null until reloadShoesTable runs; every data-source method reads it, so it must be built
	 * before the list asks for rows.
	 */
	private EventLog shoesTable;
	private boolean usingShoesPlus;
	private boolean allowAppSetting;
	private int selectedShoesId;

	/**
	 * Builds the multi-line detail text for a shoe row: run count, formatted total distance, and
	 * the date only when it is non-null and non-empty.
	 */
	private String formatSummary(Shoes shoes) {
		String text = "";
		text = AppUtils.appendFormat(text, "\n", "%s: %d", AppUtils.localize("CSVHeaderCount"),
				shoes.getRunCount());
		text = AppUtils.appendFormat(
				text,
				"\n",
				"%s: %s",
				AppUtils.localize("SettingsTotalDistance"),
				AppUtils.formatDistance(AppUtils.distanceMeasure, shoes.getTotalDistance(), false, true,
						true));
		String dateStr = shoes.getDateString();
		if (dateStr != null && dateStr.length() > 0) {
			text = AppUtils.appendFormat(text, "\n", "%s: %s", AppUtils.localize("PlanDate"),
					dateStr);
		}
		return text;
	}

	/**
	 * Does nothing unless the fragment is modal (onCreate sets modal to true); it puts
	 * selectedShoesId into the result intent and finishes the host activity when one is attached.
	 */
	private void finishWithResult() {
		if (isModal()) {
			ShoesListActivity.ShoesListWriter writer = new ShoesListActivity.ShoesListWriter();
			writer.setSelectedShoesId(selectedShoesId);
			Activity activity = getActivity();
			if (activity != null) {
				activity.setResult(Activity.RESULT_OK, writer.getIntent3());
				activity.finish();
			}
		}
	}

	/**
	 * Returns the selection in the same encoding indexOfItem produces, taken from Shoes in shared
	 * mode or from the field otherwise.
	 */
	private int getSelectedIndex() {
		if (usingShoesPlus) {
			return Shoes.getEffectiveSelectedId();
		}
		return selectedShoesId;
	}

	/**
	 * Section 0 holds the optional app-setting row (id 0), the None row (id 1) and one id-2 row
	 * per active shoe; a second section titled with the retired label is added only when retired
	 * shoes exist.
	 */
	private void reloadShoesTable() {
		shoesTable = EventLog.create();
		shoesTable.startKeyedMarker(0);
		if (allowAppSetting) {
			shoesTable.addEntry(0, AppUtils.localize("SAEAppSetting"));
		}
		shoesTable.addEntry(1, AppUtils.localize("StatsItemNone"));
		for (Shoes shoes : Shoes.getActive()) {
			shoesTable.addEntry(2, shoes);
		}
		ArrayList<Shoes> retired = Shoes.getRetired();
		if (retired.size() > 0) {
			shoesTable.startKeyedValueMarker(0, AppUtils.localize("SettingsShoesRetired"));
			for (Shoes shoes : retired) {
				shoesTable.addEntry(2, shoes);
			}
		}
	}

	private void setSelectedShoesId(int shoesId) {
		if (usingShoesPlus) {
			Shoes.setSelectedShoesId(shoesId);
		} else {
			selectedShoesId = shoesId;
		}
	}

	/**
	 * Scans only the first section, so a checked retired shoe in the second section is never
	 * returned and null results instead.
	 */
	private PackedPair findCheckedItem() {
		PackedPair result = null;
		int section = shoesTable.markerOrdinal(0);
		int count = shoesTable.countInMarker(section);
		for (int i = 0; i < count; i++) {
			PackedPair pair = new PackedPair(section, i);
			if (isItemChecked(pair)) {
				result = pair;
				break;
			}
		}
		return result;
	}

	/**
	 * Translates a row into the selection value it represents: the app-setting row gives -1, the
	 * None row gives 0 and a shoe row gives its id. Anything else, including a shoe row with no
	 * value, gives -2.
	 */
	private int indexOfItem(PackedPair pair) {
		int result = -2;
		int kind = shoesTable.findIdByPackedPair(pair);
		if (kind == 0) {
			result = -1;
		} else if (kind == 1) {
			result = 0;
		} else if (kind == 2) {
			Shoes shoes = (Shoes) shoesTable.valueOfPair(pair);
			if (shoes != null) {
				result = shoes.getId();
			}
		}
		return result;
	}

	private boolean isItemChecked(PackedPair pair) {
		int selected = getSelectedIndex();
		int location = indexOfItem(pair);
		return selected == location;
	}

	/**
	 * Rebuilds the table and reloads the list each time markPaused runs, so rows reflect shoes
	 * added, edited or deleted since the last build.
	 */
	@Override
	void markPaused() {
		super.markPaused();
		reloadShoesTable();
		TableView.reloadData(getContentView());
	}

	// Data Source and Delegate
	@Override
	TableCell getItemAt(int section, int row, TableCell view) {
		int kind = shoesTable.findIdByPair(section, row);
		final PackedPair pair = new PackedPair(section, row);
		if (view == null) {
			if (kind == 2) {
				view = new TableCell(getActivityContext());
				view.setStyle(TableCell.CellStyle.Subtitle);
			} else {
				view = new TableCell(getActivityContext());
			}
			view.setSelectionStyle(TableCell.SelectionStyle.Blue);
		}

		if (kind == 0 || kind == 1) {
			view.setText(shoesTable.textAt(section, row));
		} else if (kind == 2) {
			Shoes shoes = (Shoes) shoesTable.valueAtPair(section, row);
			if (shoes != null) {
				view.setText(shoes.getName());
				view.setDetailText(formatSummary(shoes));
				view.setEditingAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
			}
		}

		if (kind == 0 || kind == 1 || kind == 2) {
			view.setAccessoryType((isItemChecked(pair) ? TableCell.AccessoryType.Checkmark
					: TableCell.AccessoryType.None));
			// Only the checked row found in the first section loses its selection highlight; every
			// other row, including a checked retired shoe, keeps the blue style.
			if (pair.equals(findCheckedItem())) {
				view.setSelectionStyle(TableCell.SelectionStyle.None);
			} else {
				view.setSelectionStyle(TableCell.SelectionStyle.Blue);
			}
		}

		return view;
	}

	@Override
	void setItemAt(int section, int row, TableCell view) {
		int kind = shoesTable.findIdByPair(section, row);
		PackedPair pair = new PackedPair(section, row);

		if (kind == 0 || kind == 1 || kind == 2) {
			// In shared mode, while Activity2 reports a shoes id other than -1, the tap only shows
			// an alert and the stored selection is left unchanged.
			if (usingShoesPlus && Activity2.getSelectedShoesId() != -1) {
				AppAlertDialog alert = new AppAlertDialog(getActivityContext());
				alert.setTitle(AppUtils.localize("ShoesSng"));
				alert.setMessage(AppUtils.localize("SettingsOverrideShoesMessage"));
				alert.setPositiveLabel(AppUtils.localize("OK"));
				alert.show();
			} else {
				setSelectedShoesId(indexOfItem(pair));
				// Shared mode stays on screen and refreshes the checkmarks; the other mode returns
				// the picked value to the caller.
				if (usingShoesPlus) {
					reloadShoesTable();
					TableView.reloadData(getContentView());
				} else {
					finishWithResult();
				}
			}
		}
	}

	@Override
	boolean onItemLongPress(final int section, final int row, TableCell view) {
		int kind = shoesTable.findIdByPair(section, row);
		boolean result = true;

		// Only shoe rows offer the edit/delete sheet; returning false for the other rows leaves
		// the long press unhandled.
		if (kind == 2) {
			// Offer edit and delete actions
			PopupMenuHelper actionSheet = new PopupMenuHelper(getActivityContext(), view);
			actionSheet.addItem(0, AppUtils.localize("Edit"));
			actionSheet.addItem(1, AppUtils.localize("DeleteRunButton"));
			actionSheet.addOption(2, AppUtils.localize("Cancel"));
			actionSheet.setListener(new PopupMenuHelper.ItemSelectionListener() {
				@Override
				void onItemSelected(PopupMenuHelper sheet, int value) {
					if (value == 0) {
						Shoes shoes = (Shoes) shoesTable.valueAtPair(section, row);
						if (shoes != null) {
							ShoesActivity.ShoesIntent intent = new ShoesActivity.ShoesIntent();
							intent.setShoesId(shoes.getId());
							intent.launch(getActivityContext());
						}
					} else if (value == 1) {
						Shoes shoes = (Shoes) shoesTable.valueAtPair(section, row);
						// A row with no shoe value, or a shoe that reports it cannot be deleted,
						// gets an alert and nothing is removed.
						if (shoes == null || !shoes.isDeletable()) {
							AppAlertDialog alert = new AppAlertDialog(getActivityContext());
							alert.setTitle(AppUtils.localize("ShoesSng"));
							alert.setMessage(AppUtils.localize("CannotDeleteShoes"));
							alert.setPositiveLabel(AppUtils.localize("OK"));
							alert.show();
						} else {
							shoes.deleteIfUnused();
							reloadShoesTable();
							TableView.reloadData(getContentView());
						}
					}
				}
			});
			actionSheet.show();
		} else {
			result = false;
		}

		return result;
	}

	@Override
	int getItemCount() {
		return shoesTable.sizeHint();
	}

	@Override
	int getSectionCount(int section) {
		return shoesTable.countInMarker(section);
	}

	@Override
	int getColumnCount() {
		return shoesTable.markerCount();
	}

	@Override
	int getItemViewType(int section, int row) {
		return shoesTable.findIdByPair(section, row);
	}

	@Override
	String getSubtitleAt(int section) {
		return (String) shoesTable.markerValue(section);
	}

	// Construction
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShoesPreferences prefs = new ShoesPreferences(getArguments());
		// These three arguments fix the mode, whether the app-setting row appears, and the
		// starting selection used by the local mode.
		usingShoesPlus = prefs.isSetSelectedShoesId();
		allowAppSetting = prefs.isAllowAppSetting();
		selectedShoesId = prefs.getSelectedShoesId();
		setModal(true);
		setHasOptionsMenu(true);
	}

	// Activity Menu
	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		MenuItem addItem = menu.add(AppUtils.localize("Add"));
		addItem.setIcon(AppUtils.loadIcon("icon_add.png", Colors.whiteColor));
		addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		addItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Creates and stores a new shoe, selects it through the current mode and opens its
				// editor; in the local mode this does not finish the screen.
				Shoes shoes = new Shoes();
				shoes.add();
				setSelectedShoesId(shoes.getId());
				ShoesActivity.ShoesIntent intent = new ShoesActivity.ShoesIntent();
				intent.setShoesId(shoes.getId());
				intent.launch(getActivityContext());
				return true;
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = super.onCreateView(inflater, container, savedInstanceState);
		// Called after super.onCreateView so that the content view it styles has been created.
		getContentView().setStyle(TableView.TableStyle.Grouped);
		return result;
	}

	{
		activeRun = null;
	}
}
