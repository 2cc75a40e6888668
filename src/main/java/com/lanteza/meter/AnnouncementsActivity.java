/*
 * Shows the voice announcement settings as a grouped table and writes each change straight into
 * the static Announcements store. markStarted builds the row model and the option lists, and the
 * table callbacks then read them. getSpanCount, getItemType and getPosition map sections and rows
 * to item ids, bindItem fills a cell for an id, and onItemUpdated handles a tap on it. Checkbox
 * rows save as soon as they are toggled, choice rows open a dialog that saves the pick and reloads
 * only that row, and list rows open the announcement items screen in editable mode.
 */
package com.lanteza.meter;

// Settings screen for voice announcements.
public final class AnnouncementsActivity extends AbstractListFragment {

	/**
	 * Maps each (section, row) pair to an item id and its label. It stays null until markStarted
	 * runs, and the table callbacks below dereference it, so that call must come first.
	 */
	private EventLog settingsModel;
	/**
	 * This field and the next two are label lists keyed by the numeric id of an enum, so a stored
	 * setting can be shown through getTextByKey and a dialog choice can be turned back into the
	 * enum.
	 */
	private SortedItemList targetOptions;
	private SortedItemList startStopOptions;
	private SortedItemList bluetoothAudioOptions;


	/**
	 * Rebuilds the model on every start, then reloads the whole table so every row re-reads the
	 * current Announcements values.
	 */
	@Override
	void markStarted() {
		super.markStarted();

		populateSettings();

		TableView.reloadData(getListView());

	}

	private void populateSettings() {
		// Each startMarker call opens a new group, and the overrides at the end expose groups as
		// table sections and entries as rows in the order they are added, so moving an addEntry
		// line moves its row. Four groups result: intervals and end items, shortening and audio
		// interruption, begin and event items, and the master switch.
		settingsModel = EventLog.create();
		settingsModel.startMarker();
		settingsModel.addEntry(ANNOUNCEMENTS_SETTING_TIME_INTERVAL, AppUtils.localize("AnnouncementsSettingTimeInterval"));
		settingsModel.addEntry(ANNOUNCEMENTS_SETTING_DISTANCE_INTERVAL, AppUtils.localize("AnnouncementsSettingDistanceInterval"));
		settingsModel.addEntry(ANNOUNCEMENTS_SETTING_END_SPLIT, AppUtils.localize("AnnouncementsSettingEndSplit"));
		settingsModel.addEntry(ANNOUNCEMENTS_SETTING_END_INTERVAL, AppUtils.localize("AnnouncementsSettingEndInterval"));
		settingsModel.startMarker();
		settingsModel.addEntry(ANNOUNCEMENTS_SETTING_SHORTEN, AppUtils.localize("AnnouncementsSettingShorten"));
		settingsModel.addEntry(ANNOUNCEMENTS_SETTING_INTERRUPT_AUDIO, AppUtils.localize("AnnouncementsSettingInterruptAudio"));
		settingsModel.startMarker();
		settingsModel.addEntry(ANNOUNCEMENTS_SETTING_BEGIN_SPLIT, AppUtils.localize("AnnouncementsSettingBeginSplit"));
		settingsModel.addEntry(ANNOUNCEMENTS_SETTING_BEGIN_INTERVAL, AppUtils.localize("AnnouncementsSettingBeginInterval"));
		settingsModel.addEntry(ANNOUNCEMENTS_SETTING_PASSING_EVENT, AppUtils.localize("AnnouncementsSettingPassingEvent"));
		settingsModel.addEntry(ANNOUNCEMENTS_SETTING_TARGET, AppUtils.localize("AnnouncementsSettingTarget"));
		settingsModel.addEntry(ANNOUNCEMENTS_SETTING_START_STOP, AppUtils.localize("AnnouncementsSettingStartStop"));
		settingsModel.addEntry(ANNOUNCEMENTS_SETTING_HALF_DISTANCE, AppUtils.localize("AnnouncementsSettingHalfDistance"));
		settingsModel.addEntry(ANNOUNCEMENTS_SETTING_FULL_DISTANCE, AppUtils.localize("AnnouncementsSettingFullDistance"));
		settingsModel.startMarker();
		// The master on/off switch sits alone in the last section and reuses the tab title as its
		// label.
		settingsModel.addEntry(ANNOUNCEMENTS_SETTING_ENABLED, AppUtils.localize("TabAnnouncements"));

		// Keys are the ReminderLength ids, matching what bindItem passes to getTextByKey and what
		// the target dialog hands to ReminderLength.fromId; the next two lists do the same for
		// ControlMode values and TrackingMode codes.
		targetOptions = SortedItemList.create();
		targetOptions.addText(ReminderLength.Off.getId(), AppUtils.localize("AnnouncementsTargetOff"));
		targetOptions.addText(ReminderLength.Short.getId(), AppUtils.localize("AnnouncementsTargetShort"));
		targetOptions.addText(ReminderLength.Long.getId(), AppUtils.localize("AnnouncementsTargetLong"));

		startStopOptions = SortedItemList.create();
		startStopOptions.addText(ControlMode.Off.getValue(), AppUtils.localize("AnnouncementsStartStopOff"));
		startStopOptions.addText(ControlMode.RemoteControl.getValue(), AppUtils.localize("AnnouncementsStartStopRemoteControl"));
		startStopOptions.addText(ControlMode.Always.getValue(), AppUtils.localize("AnnouncementsStartStopAlways"));

		bluetoothAudioOptions = SortedItemList.create();
		bluetoothAudioOptions.addText(TrackingMode.Off.getCode(), AppUtils.localize("Off"));
		bluetoothAudioOptions.addText(TrackingMode.Auto.getCode(), AppUtils.localize("Auto"));
		bluetoothAudioOptions.addText(TrackingMode.On.getCode(), AppUtils.localize("On"));

	}

	/**
	 * Fills a row for the item id found at (section, row). A new cell is built only when none is
	 * passed in, and its kind depends on the id; text, detail and checkbox are set on every call,
	 * whether the cell is new or reused.
	 */
	@Override
	TableCell bindItem(int section, int row, TableCell cell) {
		int itemId = settingsModel.findIdByPair(section, row);
		// Rows whose value is a checkbox accessory get no selection highlight. Every other id,
		// including any id not listed, gets a value-style cell with a disclosure arrow.
		if (cell == null)
			switch (itemId) {
				case ANNOUNCEMENTS_SETTING_BEGIN_SPLIT:
				case 10:
				case ANNOUNCEMENTS_SETTING_PASSING_EVENT:
				case ANNOUNCEMENTS_SETTING_SHORTEN:
				case ANNOUNCEMENTS_SETTING_FULL_DISTANCE:
				case ANNOUNCEMENTS_SETTING_HALF_DISTANCE:
				case ANNOUNCEMENTS_SETTING_ENABLED:
				case ANNOUNCEMENTS_SETTING_INTERRUPT_AUDIO:
					cell = new TableCell(getActivityContext());
					cell.setSelectionStyle(TableCell.SelectionStyle.None);
					break;
				default:
					cell = new TableCell(getActivityContext());
					cell.setStyle(TableCell.CellStyle.Value1);
					cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
					break;
			}

		cell.setText(settingsModel.textAt(section, row));

		switch (itemId) {
			case ANNOUNCEMENTS_SETTING_TIME_INTERVAL:
				cell.setDetailText(AppUtils.formatDuration(Announcements.getTimeInterval()));
				break;
			case ANNOUNCEMENTS_SETTING_DISTANCE_INTERVAL:
				cell.setDetailText(AppUtils.formatDistance(Announcements.getDistanceInterval(), AppUtils.distanceMeasure));
				break;
			case ANNOUNCEMENTS_SETTING_ON_DEMAND:
				cell.setDetailText(Announcements.getOnDemandText(Announcements.getOnDemand()));
				break;
			case ANNOUNCEMENTS_SETTING_BEGIN_SPLIT:
				// The checkbox starts from the stored flag, and its listener writes every toggle
				// straight to Announcements without reloading the row; the other checkbox cases
				// below follow the same pattern.
				cell.createAccessory(Announcements.isBeginSplit(), new ToggleCheckBox.CheckedChangeListener() {
					@Override
					boolean onCheckedChange(ToggleCheckBox cell, boolean isChecked) {
						Announcements.setBeginSplit(isChecked);
						return true;
					}
				});
				break;
			case ANNOUNCEMENTS_SETTING_END_SPLIT:
				cell.setDetailText(AppUtils.localize(Announcements.isEndSplit() ? "On" : "Off"));
				break;
			case ANNOUNCEMENTS_SETTING_END_INTERVAL:
				cell.setDetailText(AppUtils.localize(Announcements.isEndInterval() ? "On" : "Off"));
				break;
			case ANNOUNCEMENTS_SETTING_BEGIN_INTERVAL:
				// Shows On when any of the three begin-interval flags is set; for example, name
				// off, number on and repetition off still reads On.
				cell.setDetailText(AppUtils.localize(Announcements.isBeginInterval() || Announcements.isBeginIntervalNumber() || Announcements.isBeginIntervalRepetition() ? "On" : "Off"));
				break;
			case ANNOUNCEMENTS_SETTING_PASSING_EVENT:
				cell.createAccessory(Announcements.isOnPassingEvent(), new ToggleCheckBox.CheckedChangeListener() {
					@Override
					boolean onCheckedChange(ToggleCheckBox cell, boolean isChecked) {
						Announcements.setOnPassingEvent(isChecked);
						return true;
					}
				});
				break;
			case ANNOUNCEMENTS_SETTING_TARGET:
				// getTextByKey turns the stored enum's id back into its label from the list built
				// in populateSettings.
				cell.setDetailText(targetOptions.getTextByKey(Announcements.getTarget().getId()));
				break;
			case ANNOUNCEMENTS_SETTING_START_STOP:
				cell.setDetailText(startStopOptions.getTextByKey(Announcements.getStartStop().getValue()));
				break;
			case ANNOUNCEMENTS_SETTING_HALF_DISTANCE:
				cell.createAccessory(Announcements.isHalfDistance(), new ToggleCheckBox.CheckedChangeListener() {
					@Override
					boolean onCheckedChange(ToggleCheckBox cell, boolean isChecked) {
						Announcements.setHalfDistance(isChecked);
						return true;
					}
				});
				break;
			case ANNOUNCEMENTS_SETTING_FULL_DISTANCE:
				cell.createAccessory(Announcements.isFullDistance(), new ToggleCheckBox.CheckedChangeListener() {
					@Override
					boolean onCheckedChange(ToggleCheckBox cell, boolean isChecked) {
						Announcements.setFullDistance(isChecked);
						return true;
					}
				});
				break;
			case ANNOUNCEMENTS_SETTING_SHORTEN:
				cell.createAccessory(Announcements.isShorten(), new ToggleCheckBox.CheckedChangeListener() {
					@Override
					boolean onCheckedChange(ToggleCheckBox cell, boolean isChecked) {
						Announcements.setShorten(isChecked);
						return true;
					}
				});
				break;
			case ANNOUNCEMENTS_SETTING_ENABLED:
				cell.createAccessory(Announcements.isEnabled(), new ToggleCheckBox.CheckedChangeListener() {
					@Override boolean onCheckedChange(ToggleCheckBox cell, boolean isChecked) {
						Announcements.setEnabled(isChecked);
						return true;
					}
				});
				break;
			case ANNOUNCEMENTS_SETTING_INTERRUPT_AUDIO:
				// The checkbox is the inverse of audio ducking. With ducking on, the box shows
				// unchecked, and checking it stores ducking as false.
				cell.createAccessory(!Announcements.isAudioDucking(), new ToggleCheckBox.CheckedChangeListener() {
					@Override
					boolean onCheckedChange(ToggleCheckBox cell, boolean isChecked) {
						Announcements.setAudioDucking(!isChecked);
						return true;
					}
				});
				break;
			case ANNOUNCEMENTS_SETTING_AWAKEN_BLUETOOTH_AUDIO:
				cell.setDetailText(bluetoothAudioOptions.getTextByKey(Announcements.getAwakenBluetoothAudio().getCode()));
				break;
		}

		return cell;
	}

	/**
	 * Handles a tap on a row, and ids with no case here, such as the checkbox rows, do nothing.
	 * section and row are final so the dialog listeners can capture them and reload only the
	 * tapped row.
	 */
	@Override
	void onItemUpdated(final int section, final int row, TableCell cell) {

		switch (settingsModel.findIdByPair(section, row)) {
			case ANNOUNCEMENTS_SETTING_TIME_INTERVAL:
				// Each list row opens the items screen for one split type in editable mode, and
				// the next four cases differ only in that type.
				AnnouncementsItemsActivity.AnnouncementsItemsIntent timeIntent = new AnnouncementsItemsActivity.AnnouncementsItemsIntent();
				timeIntent.setItemsType(SplitType2.Time);
				timeIntent.setEditable(true);
				timeIntent.launch(getActivityContext());
				break;
			case ANNOUNCEMENTS_SETTING_DISTANCE_INTERVAL:
				AnnouncementsItemsActivity.AnnouncementsItemsIntent distanceIntent = new AnnouncementsItemsActivity.AnnouncementsItemsIntent();
				distanceIntent.setItemsType(SplitType2.Distance);
				distanceIntent.setEditable(true);
				distanceIntent.launch(getActivityContext());
				break;
			case ANNOUNCEMENTS_SETTING_ON_DEMAND:
				AnnouncementsItemsActivity.AnnouncementsItemsIntent onDemandIntent = new AnnouncementsItemsActivity.AnnouncementsItemsIntent();
				onDemandIntent.setItemsType(SplitType2.OnDemand);
				onDemandIntent.setEditable(true);
				onDemandIntent.launch(getActivityContext());
				break;
			case ANNOUNCEMENTS_SETTING_END_SPLIT:
				AnnouncementsItemsActivity.AnnouncementsItemsIntent splitEndIntent = new AnnouncementsItemsActivity.AnnouncementsItemsIntent();
				splitEndIntent.setItemsType(SplitType2.EndSplit);
				splitEndIntent.setEditable(true);
				splitEndIntent.launch(getActivityContext());
				break;
			case ANNOUNCEMENTS_SETTING_END_INTERVAL:
				AnnouncementsItemsActivity.AnnouncementsItemsIntent intervalEndIntent = new AnnouncementsItemsActivity.AnnouncementsItemsIntent();
				intervalEndIntent.setItemsType(SplitType2.EndInterval);
				intervalEndIntent.setEditable(true);
				intervalEndIntent.launch(getActivityContext());
				break;
			case ANNOUNCEMENTS_SETTING_TARGET:
				// The dialog asks getSelectedChoice for the id to mark as current.
				// onChoiceSelected converts the picked id back into a ReminderLength, saves it and
				// reloads only this row so its detail text updates; the start/stop and Bluetooth
				// pickers work the same way.
				final ChoiceDialog2 targetPicker = new ChoiceDialog2(getActivityContext());
				targetPicker.setTitle(AppUtils.localize("AnnouncementsSettingTarget"));
				targetPicker.addItems(targetOptions);
				targetPicker.setListener(new ChoiceDialog2.ChoiceDialogListener() {
					@Override
					void onChoiceSelected(int choice) {
						Announcements.setTarget(ReminderLength.fromId(choice));
						TableView.reloadRow(getListView(), section, row);
					}

					@Override
					Integer getSelectedChoice() {
						return Announcements.getTarget().getId();
					}
				});
				targetPicker.show();
				break;
			case ANNOUNCEMENTS_SETTING_START_STOP:
				final ChoiceDialog2 startStopPicker = new ChoiceDialog2(getActivityContext());
				startStopPicker.setTitle(AppUtils.localize("AnnouncementsSettingStartStop"));
				startStopPicker.addItems(startStopOptions);
				startStopPicker.setListener(new ChoiceDialog2.ChoiceDialogListener() {
					@Override
					void onChoiceSelected(int choice) {
						Announcements.setStartStop(ControlMode.fromValue(choice));
						TableView.reloadRow(getListView(), section, row);
					}

					@Override
					Integer getSelectedChoice() {
						return Announcements.getStartStop().getValue();
					}
				});
				startStopPicker.show();
				break;
			case ANNOUNCEMENTS_SETTING_BEGIN_INTERVAL:
				// Unlike the single-choice dialogs, this one toggles three independent flags.
				// Items are added in the display order name, repetition, number, but it is their
				// ids 0, 1 and 2 that onItemChanged and isItemChecked map to flags, so reordering
				// the addItem lines doesn't change which flag a row controls.
				final ItemPickerDialog picker = new ItemPickerDialog(getActivityContext());
				picker.setTitle(AppUtils.localize("AnnouncementsSettingBeginInterval"));
				picker.addItem(0, AppUtils.localize("AnnouncementsIntervalName"));
				picker.addItem(2, AppUtils.localize("AnnouncementsIntervalRepetition"));
				picker.addItem(1, AppUtils.localize("AnnouncementsIntervalNumber"));
				picker.setListener(new ItemPickerDialog.PickerListener() {
					@Override
					void onConfirm() {
						// Reloads the row so its On/Off summary is recomputed from the three
						// flags, then refreshes the picker.
						TableView.reloadRow(getListView(), section, row);
						picker.refresh();
					}

					@Override
					void onItemChanged(int item) {
						// Flips the flag for the tapped id at once, so the change is stored before
						// confirm; an id other than 0, 1 or 2 changes nothing.
						if (item == 0)
							Announcements.setBeginInterval(!Announcements.isBeginInterval());
						else if (item == 1)
							Announcements.setBeginIntervalNumber(!Announcements.isBeginIntervalNumber());
						else if (item == 2)
							Announcements.setBeginIntervalRepetition(!Announcements.isBeginIntervalRepetition());
					}

					@Override
					boolean isItemChecked(int item) {
						if (item == 0)
							return Announcements.isBeginInterval();
						else if (item == 1)
							return Announcements.isBeginIntervalNumber();
						else if (item == 2)
							return Announcements.isBeginIntervalRepetition();
						// Any other id reads as unchecked.
						return false;
					}
				});
				picker.show();
				break;
			case ANNOUNCEMENTS_SETTING_AWAKEN_BLUETOOTH_AUDIO:
				final ChoiceDialog2 bluetoothAudioPicker = new ChoiceDialog2(getActivityContext());
				bluetoothAudioPicker.setTitle(AppUtils.localize("SettingsAwakenBluetoothAudio"));
				bluetoothAudioPicker.addItems(bluetoothAudioOptions);
				bluetoothAudioPicker.setListener(new ChoiceDialog2.ChoiceDialogListener() {
					@Override
					void onChoiceSelected(int choice) {
						Announcements.setAwakenBluetoothAudio(TrackingMode.fromCode(choice));
						TableView.reloadRow(getListView(), section, row);
					}
					@Override
					Integer getSelectedChoice() {
						return Announcements.getAwakenBluetoothAudio().getCode();
					}
				});
				bluetoothAudioPicker.show();
				break;
		}
	}

	/**
	 * This override and the three below all read the model built by populateSettings, so they must
	 * not run before markStarted.
	 */
	@Override
	int getItemCount() { return settingsModel.sizeHint(); }

	/**
	 * Returns the number of entries in the given group, which is that section's row count.
	 */
	@Override
	int getItemType(int section) { return settingsModel.countInMarker(section); }

	@Override
	int getSpanCount() { return settingsModel.markerCount(); }

	/**
	 * Returns the item id, not a flat index: section 0, row 1 gives
	 * ANNOUNCEMENTS_SETTING_DISTANCE_INTERVAL, whose value is 1.
	 */
	@Override
	int getPosition(int section, int row) { return settingsModel.findIdByPair(section, row); }

	@Override
	void onContentReady() {
		// Sets the grouped style and the title after the base content setup has run.
		super.onContentReady();

		getListView().setStyle(TableView.TableStyle.Grouped);
		setTitle(AppUtils.localize("TabAnnouncements"));
	}

	// Launcher for this screen.
	static final class AnnouncementsActivityLink extends MeterBaseActivity.ActivityIntentExtras {
		/**
		 * Passes this screen's class to the base extras so that launching opens
		 * AnnouncementsActivity.
		 */
		AnnouncementsActivityLink() {
			super(AnnouncementsActivity.class);
		}
	}

	// Item ids for the in-screen row model (populateSettings).
	private static final int ANNOUNCEMENTS_SETTING_TIME_INTERVAL = 0;
	/**
	 * Ids are the keys stored in settingsModel and switched on in bindItem and onItemUpdated, so
	 * each must stay unique. They are not row positions, which come from the order of the addEntry
	 * calls.
	 */
	private static final int ANNOUNCEMENTS_SETTING_DISTANCE_INTERVAL = 1;
	private static final int ANNOUNCEMENTS_SETTING_ON_DEMAND = 2;
	private static final int ANNOUNCEMENTS_SETTING_BEGIN_SPLIT = 3;
	private static final int ANNOUNCEMENTS_SETTING_END_SPLIT = 4;
	private static final int ANNOUNCEMENTS_SETTING_END_INTERVAL = 5;
	private static final int ANNOUNCEMENTS_SETTING_SHORTEN = 7;
	private static final int ANNOUNCEMENTS_SETTING_INTERRUPT_AUDIO = 8;
	private static final int ANNOUNCEMENTS_SETTING_AWAKEN_BLUETOOTH_AUDIO = 9;
	private static final int ANNOUNCEMENTS_SETTING_BEGIN_INTERVAL = 11;
	private static final int ANNOUNCEMENTS_SETTING_PASSING_EVENT = 12;
	private static final int ANNOUNCEMENTS_SETTING_TARGET = 13;
	private static final int ANNOUNCEMENTS_SETTING_START_STOP = 14;
	private static final int ANNOUNCEMENTS_SETTING_HALF_DISTANCE = 15;
	private static final int ANNOUNCEMENTS_SETTING_FULL_DISTANCE = 16;
	private static final int ANNOUNCEMENTS_SETTING_ENABLED = 17;
}
