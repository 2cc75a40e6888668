/*
 * Builds the email-updates settings screen as a grouped table with three rows: an on/off toggle, a
 * row that opens the message settings screen, and a recipients row that opens an address-list
 * editor. markStarted fills settingsTable through populateSettings. Every list callback then turns
 * a section and row into a row id with findIdByPair and acts on ids 0, 1 and 2. The recipients
 * editor is started for result with request code 2, and onActivityResult stores the returned list
 * and reloads the table.
 */
package com.lanteza.meter;

import android.content.Intent;

public final class EmailUpdatesSettingsActivity extends AbstractListFragment {

	// Model

	private EventLog settingsTable;

	// Population

	private void populateSettings() {
		// The addEntry ids 0, 1 and 2 are what bindItem and onItemUpdated switch on, so any change
		// here must be matched there. The third section carries the recipients label as its marker
		// value, and getItemSubtitle returns that value.
		settingsTable = EventLog.create();

		settingsTable.startKeyedMarker(0);
		settingsTable.addEntry(0, AppUtils.localize("EmailUpdatesOn"));

		settingsTable.startMarker();
		settingsTable.addEntry(1, AppUtils.localize("EmailUpdatesSendSettings"));

		settingsTable.startValueMarker(AppUtils.localize("EmailUpdatesRecipients"));
		settingsTable.addEntry(2, AppUtils.localize("EmailUpdatesNoRecipients"));
	}

	// Content

	@Override
	void markStarted() {

		super.markStarted();
		// The table must be filled before reloadData, because the counts and cell callbacks read
		// settingsTable.
		populateSettings();
		TableView.reloadData(getListView());
	}

	// Model/view coordination

	@Override
	TableCell bindItem(int span, int item, TableCell convertCell) {
		int cellId = settingsTable.findIdByPair(span, item);

		TableCell cell;
		// A reused cell keeps the style it was built with; only the text and the per-id content
		// below are applied again.
		if (convertCell != null) {
			cell = convertCell;
		}
		else if (cellId == 1 || cellId == 2) {
			cell = new TableCell(getActivityContext());
			cell.setStyle(TableCell.CellStyle.Value1);
			cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
			cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
		}
		else {
			cell = new TableCell(getActivityContext());
			cell.setSelectionStyle(TableCell.SelectionStyle.None);
			cell.setAccessoryType(TableCell.AccessoryType.None);
		}

		cell.setText(settingsTable.textAt(span, item));

		switch (cellId) {
			case 0:
				// Switching on calls notifyIfChanged; switching off also clears emailEveryRun in
				// the register row with key 1.
				cell.createAccessory(EmailUpdates.isEnabled(), new ToggleCheckBox.CheckedChangeListener() {
					@Override
					boolean onCheckedChange(ToggleCheckBox sender, boolean isOn) {
						EmailUpdates.setEnabled(isOn);
						if (isOn) {
							EmailMailboxStore.notifyIfChanged();
						}
						else {
							SqlStatement.executeRawSql("UPDATE register SET emailEveryRun=0 WHERE key=1");
						}
						return true;
					}
				});
				break;
			case 2: {
				// The stored recipient list replaces the text set above; when it is empty, the
				// localized no-recipients text is shown in bold instead.
				String dv = EmailUpdates.getToList();
				if (AppUtils.isNotEmpty(dv)) {
					cell.applyTextFontDefault();
				}
				else {
					dv = AppUtils.localize("EmailUpdatesNoRecipients");
					cell.applyBoldTextFont();
				}
				cell.setText(dv);
				break;
			}
		}

		return cell;
	}

	@Override
	void onItemUpdated(int span, int item, TableCell cell) {
		int cellId = settingsTable.findIdByPair(span, item);

		switch (cellId) {
			case 1: {
				MeterBaseActivity.ActivityIntentExtras l = new EmailUpdatesMessageActivity.EmailUpdatesMessageActivityLauncher();
				l.setModal(true);
				l.launch(getActivityContext());
				break;
			}
			case 2: {
				EmailAddressListEditActivity.EditIntent i = new EmailAddressListEditActivity.EditIntent();
				i.setAddressList(EmailUpdates.getToList());
				i.setName(null);
				i.setModal(true);
				i.launchForResult(this, 2);
				break;
			}
		}
	}

	@Override
	int getItemCount() {
		return settingsTable.sizeHint();
	}

	@Override
	int getItemType(int spanIndex) {
		return settingsTable.countInMarker(spanIndex);
	}

	@Override
	int getSpanCount() {
		return settingsTable.markerCount();
	}

	@Override
	int getPosition(int span, int item) {
		return settingsTable.findIdByPair(span, item);
	}

	@Override
	String getItemTitle(int span) {
		String text = null;
		// Only the section with marker id 0 gets a title, and only while updates are active and
		// getUnsetValue returns an address; every other case returns null.
		if (settingsTable.markerIdAt(span) == 0) {
			if (EmailUpdates.isActive()) {
				String email = EmailUpdates.getUnsetValue();
				if (email != null) {
					text = AppUtils.format(AppUtils.localize("EmailUpdatesRegisteredAsFmt"), email);
				}
			}
		}
		return text;
	}

	@Override
	String getItemSubtitle(int span) {
		return (String)settingsTable.markerValue(span);
	}

	// UI events

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode != RESULT_OK || requestCode != 2) {
			return;
		}

		EmailAddressListEditActivity.EditResult e = new EmailAddressListEditActivity.EditResult(data);
		String toList = e.getAddressList();
		// A null list from the editor is stored as an empty string, and any other list is
		// normalized first. The list is saved and the table reloaded only when the result differs
		// from the current list; for example, a stored empty list and a null result change
		// nothing.
		if (toList != null) {
			toList = EmailUpdates.normalizeRecipients(toList);
		}
		else {
			toList = "";
		}

		if (!toList.equals(EmailUpdates.getToList())) {
			EmailUpdates.setToList(toList);
			TableView.reloadData(getListView());
		}
	}

	// Lifecycle

	@Override
	protected void onDestroy() {
		super.onDestroy();
		settingsTable = null;
	}

	// Navigation

	@Override
	void onContentReady() {
		super.onContentReady();

		getListView().setStyle(TableView.TableStyle.Grouped);
		setTitle(AppUtils.localize("EmailUpdatesSettings"));
	}

	// Table launcher

	static final class SettingsActivityLauncher extends MeterBaseActivity.ActivityIntentExtras {
		SettingsActivityLauncher() {
			super(EmailUpdatesSettingsActivity.class);
		}
	}

}
