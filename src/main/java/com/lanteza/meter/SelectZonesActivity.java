/*
 * Shows every activity zone set as a sectioned list with a checkmark on the chosen one, and
 * returns the user's pick to the caller as a result. onContentReady reads the preselected id from
 * ZoneArgs and creates an empty ResultArgs. markStarted builds the table into zoneSets, reloads
 * the list and highlights the checked row. The list callbacks read sections, row counts and
 * headers from zoneSets, and a tap on a row rebinds the old and new rows, stores the id in the
 * result intent and finishes. selectedZoneId is the state that all of these steps share.
 */
package com.lanteza.meter;

import android.app.Activity;
import android.content.Intent;

public final class SelectZonesActivity extends AbstractListFragment {

	private ResultArgs resultArgs;
	/**
	 * Each marker is one list section, whose header comes from markerValue. The rows of a section
	 * are the zone sets at valueAtPair(section, row).
	 */
	private EventLog zoneSets;
	/**
	 * Decides which row gets the checkmark. It is separate from a zone's own isSelected flag,
	 * which only controls the star marker.
	 */
	private int selectedZoneId;

	private void bindZoneRow(final TableCell cell, final ActivityZoneSet zone){
		// Counts how many zone sets share this zone's type. The star appears only when there is a
		// choice within that type. For example, a selected set whose type has 3 sets shows as
		// "Name ✱", while a type with only 1 set never gets the star.
		int type = ActivityZoneSet.countOfType(zone.getType());
		// The preferred set of a type that has more than one set gets a marker after its label.
		if(zone.isSelected() && type > 1){
			cell.setText(AppUtils.format("%s %s", zone.getName().getName(), "✱"));
		}else{
			cell.setText(zone.getName().getName());
		}
		cell.setDetailText(zone.getSummaryText());
		// A checkmark is decided on every bind, so rebinding a row that is no longer chosen
		// removes its mark.
		cell.setAccessoryType(zone.getId() == selectedZoneId?TableCell.AccessoryType.Checkmark:TableCell.AccessoryType.None);
	}

	private PackedPair findSelectedZoneIndex(){
		// Scans every section and row without stopping early, so if an id appears more than once
		// the last match wins. Returns null when nothing matches selectedZoneId.
		PackedPair p = null;
		for(int i = 0;i < zoneSets.markerCount();i++){
			for(int j = 0;j < zoneSets.countInMarker(i);j++){
				ActivityZoneSet zone = (ActivityZoneSet)zoneSets.valueAtPair(i, j);
				if(zone!=null && zone.getId() == selectedZoneId){
					p = new PackedPair(i,j);
				}
			}
		}
		return p;
	}

	@Override
	void markStarted(){
		super.markStarted();
		// zoneSets must be rebuilt before reloadData, because the list calls bindItem and the
		// count methods, and these all read this table.
		zoneSets = ActivityZoneSet.buildTable();
		TableView.reloadData(getListView());
		PackedPair p = findSelectedZoneIndex();
		// Nothing is highlighted when selectedZoneId matches no zone set, for example when the
		// launch intent gave the default of 0 and no set has that id.
		if(p!=null){
			getListView().selectRow(p.getSection(), p.getRow(), true);
		}
	}

	@Override
	TableCell bindItem(int section, int row, TableCell cell){
		// A null cell means there is none to reuse, so a Subtitle cell is created to show both the
		// label and the summary text.
		if(cell == null){
			cell = new TableCell(getActivityContext());
			cell.setStyle(TableCell.CellStyle.Subtitle);
		}
		ActivityZoneSet zone = (ActivityZoneSet)zoneSets.valueAtPair(section, row);
		// A null entry leaves the cell as it came in and does not bind it.
		if(zone!=null){
			bindZoneRow(cell, zone);
		}
		return cell;
	}

	@Override
	void onItemUpdated(int section, int row, TableCell cell){
		// This must be looked up before selectedZoneId changes, because it finds the previously
		// checked row by the old id.
		PackedPair p = findSelectedZoneIndex();
		ActivityZoneSet zone = (ActivityZoneSet)zoneSets.valueAtPair(section, row);
		if(zone!=null){
			selectedZoneId = zone.getId();
			if(p!=null){
				// cellAt may return null, for example when the old row is not currently shown. In
				// that case only the tapped row is rebound.
				TableCell cell1 = TableView.cellAt(getListView(), p.getSection(), p.getRow());
				if(cell1!=null){
					ActivityZoneSet zone1 = (ActivityZoneSet)zoneSets.valueAtPair(p.getSection(), p.getRow());
					if(zone1!=null){
						bindZoneRow(cell1, zone1);
					}
				}
			}
			bindZoneRow(cell, zone);
			resultArgs.setSelectedZoneSetID(zone.getId());
			// The pick goes back on the result intent under a prefixed selectedZoneSetID key, and
			// finish closes the screen right after it.
			setResult(Activity.RESULT_OK, resultArgs.getIntent3());
			finish();
		}
	}

	@Override
	int getItemType(int section){
		// Returns the row count of the given section.
		return zoneSets.countInMarker(section);
	}

	@Override
	int getSpanCount(){
		// Returns the number of sections, one for each marker in zoneSets.
		return zoneSets.markerCount();
	}

	@Override
	String getItemSubtitle(int section){
		// The section header is cast to String, so markerValue must hold a string for every
		// section.
		return (String)zoneSets.markerValue(section);
	}
	@Override
	void onContentReady(){
		super.onContentReady();
		ZoneArgs args = new ZoneArgs(getIntent());
		// Gives 0 when the launch intent did not carry a preselected id.
		selectedZoneId = args.getSelectedZoneSetID();
		// Built with no source intent. Its getIntent3 intent carries the chosen id when the list
		// sets the result.
		resultArgs = new ResultArgs();
		setTitle(AppUtils.localize("SelectZonesTitle"));
	}

	@Override
	int getPosition(int section, int row){
		return 0;
	}
	@Override
	int getItemCount() { return 1; }

	final static class ZoneArgs extends MeterBaseActivity.ActivityIntentExtras {

		ZoneArgs() {
			super(SelectZonesActivity.class);
		}

		int getSelectedZoneSetID(){
			// 0 is returned when the extra is absent.
			return getIntent2().getIntExtra(prefixedKey("selectedZoneSetID"), 0);
		}

		void setSelectedZoneSetID(int zoneSetID){
			getIntent2().putExtra(prefixedKey("selectedZoneSetID"), zoneSetID);
		}

		// Whether the chooser may offer a new zone set besides the existing ones.
		void setAllowNew(boolean allowNew){
			getIntent2().putExtra(prefixedKey("allowNew"), allowNew);
		}

		ZoneArgs(Intent intent) {
			super(intent);
		}
	}
	/**
	 * Wraps the intent sent back with setResult. A caller can read it through the Intent
	 * constructor and get the chosen id, which is 0 if none was set.
	 */
	final static class ResultArgs extends MeterBaseActivity.AppIntentHelper {

		ResultArgs() {}

		int getSelectedZoneSetID(){
			return getIntent3().getIntExtra(prefixedKey("selectedZoneSetID"), 0);
		}

		void setSelectedZoneSetID(int zoneSetID){
			getIntent3().putExtra(prefixedKey("selectedZoneSetID"), zoneSetID);
		}

		ResultArgs(Intent intent) {
			super(intent);
		}
	}
}
