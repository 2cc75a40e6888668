/*
 * Shows the activity zone sets as a sectioned list, one section per marker of the table that
 * ActivityZoneSet builds, and opens the zone set screen for a tapped row or for a new set of a
 * type picked from Add. Each start rebuilds the table before the list reloads, so the binding and
 * counting methods below read the same zoneSets snapshot that the list was sized from.
 */
package com.lanteza.meter;

import android.view.Menu;
import android.view.MenuItem;

/**
 * The Zone sets tab: lists zone sets grouped by type; a tap opens the set, Add asks for a type and
 * opens a new set of it.
 */
public final class ZoneSetsActivity extends AbstractListFragment {

	/**
	 * Sectioned table of zone sets; it stays null until the first markStarted, so the list
	 * callbacks rely on that start having run.
	 */
	private EventLog zoneSets;

	@Override
	void markStarted(){
		super.markStarted();
		// Reloaded on each start, so sets added or renamed on the set screen show on return.
		zoneSets = ActivityZoneSet.buildTable();
		TableView.reloadData(getListView());
	}

	@Override
	TableCell bindItem(int section, int row, TableCell cell){
		if(cell == null){
			cell = new TableCell(getActivityContext());
			cell.setStyle(TableCell.CellStyle.Subtitle);
			cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
		}
		// A null entry leaves the cell unchanged, showing a recycled cell's old text or a new
		// cell's empty text, rather than failing.
		ActivityZoneSet zone = (ActivityZoneSet)zoneSets.valueAtPair(section, row);
		if(zone!=null){
			cell.setText(zone.getName().getName());
			cell.setDetailText(zone.getSummaryText());
		}
		return cell;
	}

	@Override
	void onItemUpdated(int section, int row, TableCell cell){
		ActivityZoneSet zone = (ActivityZoneSet)zoneSets.valueAtPair(section, row);
		if(zone!=null){
			ZoneSetActivity.ZoneSetIntent intent = new ZoneSetActivity.ZoneSetIntent();
			intent.putZoneSetId(zone.getId());
			intent.launch(getActivityContext());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuItem addItem = menu.add(AppUtils.localize("Add"));
		addItem.setIcon(AppUtils.loadIcon("icon_add.png", Colors.whiteColor));
		addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		addItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item){
				ChoiceDialog2 picker = new ChoiceDialog2(getActivityContext());
				picker.setTitle(AppUtils.localize("ZonesAddZones"));
				for(MetricType2 type : ActivityZoneSet.getSortedTypes()){
					// Each type's code serves as the choice id, so the listener can turn the
					// picked id back into its type with fromCode.
					picker.addItem(type.getCode(), ActivityZoneSet.getTypeName(type));
				}
				picker.setListener(new ChoiceDialog2.ChoiceDialogListener() {
					@Override
					void onChoiceSelected(int choice){
						ZoneSetActivity.ZoneSetIntent intent = new ZoneSetActivity.ZoneSetIntent();
						intent.putZoneSetType(MetricType2.fromCode(choice));
						intent.launch(getActivityContext());
					}

					@Override
					Integer getSelectedChoice(){
						return null;
					}
				});
				picker.show();
				return true;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	int getItemType(int section){
		// A section's rows are the entries under that section's marker; the section count is the
		// marker count, and each marker's value is its header text.
		return zoneSets.countInMarker(section);
	}

	@Override
	int getSpanCount(){
		return zoneSets.markerCount();
	}

	@Override
	String getItemSubtitle(int section){
		return (String)zoneSets.markerValue(section);
	}

	@Override
	void onContentReady(){
		super.onContentReady();
		setTitle(AppUtils.localize("TabZoneSets"));
	}

	@Override
	int getPosition(int section, int row){
		return 0;
	}

	@Override
	int getItemCount() { return 1; }

	static final class ZoneSetsIntent extends MeterBaseActivity.ActivityIntentExtras {
		ZoneSetsIntent() {
			super(ZoneSetsActivity.class);
		}
	}
}
