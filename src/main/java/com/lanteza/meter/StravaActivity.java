/*
 * A settings screen for a Strava link. rebuildRows fills menuModel with two groups of id-keyed
 * rows, which the list callbacks (getSpanCount, getItemType, bindItem, getPosition, getItemTitle)
 * read back. A tap on a row opens a dialog or flips a switch that writes a StravaLink or
 * AppSettings value, then rebuilds the rows and reloads the list. onContentReady fills the two
 * choice lists and subscribes to the login notification, and onDestroy unsubscribes and drops the
 * state. The rows must be built, as markStarted does, before the list asks for them.
 */
package com.lanteza.meter;

public final class StravaActivity extends AbstractListFragment {
	private EventLog menuModel;
	private SortedItemList uploadChoices;
	private SortedItemList formatChoices;
	private StravaLink stravaSettings;
	private ValueSink loginListener;

	private void clearSession() {
		StravaLink.handleOpenUrl();
	}

	// Row ids: 0 connect, 1 disconnect, 3 enable switch, 4 upload policy, 5 upload format, 6 app brand switch
	private void rebuildRows() {
		// A new model is made on each call, so rows from the previous state are dropped rather
		// than merged.
		menuModel = EventLog.create();
		// The first group is keyed 0, which getItemTitle tests to show the connected-as header
		// only over this group.
		menuModel.startKeyedMarker(0);
		// Exactly one of rows 0 and 1 is added, depending on whether a token is held.
		if (StravaLink.hasAccessToken()) {
			menuModel.addEntry(1, AppUtils.localize("StravaDisconnect"));
		} else {
			menuModel.addEntry(0, AppUtils.localize("StravaConnect"));
		}
		menuModel.addEntry(3, AppUtils.localize("TabStrava"));
		menuModel.startMarker();
		menuModel.addEntry(4, AppUtils.localize("Done"));
		menuModel.addEntry(5, AppUtils.localize("StravaUploadFormat"));
		menuModel.addEntry(6, AppUtils.format(AppUtils.localize("StravaIncludeAppBrandFmt"), AppUtils.getAppName()));
	}

	private void refreshAfterLogin() {
		rebuildRows();
		TableView.reloadData(this.getListView());
	}


	@Override
	void onResumeWork() {
		super.onResumeWork();
		// clearSession runs once, after a 0.1 delay, on each resume.
		this.scheduleCallback(0.1D, new DelayedRunner.Callback() {
			@Override
			void invoke(final Object arg) {
				StravaActivity.this.clearSession();
			}
		});
	}


	@Override
	void markStarted() {
		super.markStarted();
		rebuildRows();
		TableView.reloadData(this.getListView());
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the subscription stops login notifications from calling refreshAfterLogin on a
		// destroyed screen.
		if (loginListener != null) { NotificationCenter.unsubscribeAll(loginListener); loginListener = null; }
		menuModel = null;
		uploadChoices = null;
		formatChoices = null;
		if (stravaSettings != null) { stravaSettings.cancel(); stravaSettings = null; }
	}


	@Override
	void onContentReady() {
		super.onContentReady();
		this.getListView().setStyle(TableView.TableStyle.Grouped);
		// The keys are ConsentLevel values, so bindItem and the upload dialog can look up a label
		// from the stored setting.
		uploadChoices = SortedItemList.create();
		uploadChoices.addText(ConsentLevel.Never.getValue(), AppUtils.localize("StravaDoneUploadNever"));
		uploadChoices.addText(ConsentLevel.Prompt.getValue(), AppUtils.localize("StravaDoneUploadPrompt"));
		uploadChoices.addText(ConsentLevel.Always.getValue(), AppUtils.localize("StravaDoneUploadAlways"));
		// The keys are ExportFormat2 codes, matched the same way for the format row.
		formatChoices = SortedItemList.create();
		formatChoices.addText(ExportFormat2.FIT.getCode(), "FIT");
		formatChoices.addText(ExportFormat2.GPX.getCode(), "GPX");
		formatChoices.addText(ExportFormat2.TCX.getCode(), "TCX");
		setTitle(AppUtils.localize("TabStrava"));
		// The listener is kept in a field so that onDestroy can unsubscribe it.
		NotificationCenter.subscribe("StravaLoggedInNotification", loginListener = new ValueSink() {
			@Override public void put(final String notifId, final Object userInfo) {
				switch (notifId) {
					case "StravaLoggedInNotification":
						refreshAfterLogin();
						break;
				}
			}
		});
	}

	@Override
	TableCell bindItem(final int groupPos, final int itemPos, TableCell cell) {
		// The position is turned into a row id, so layout and content follow the id, not the
		// position.
		final int id = menuModel.findIdByPair(groupPos, itemPos);

		// Style, selection and accessory are set only when a cell is created; text and detail are
		// set on every bind.
		if (cell == null) {
			switch (id) {
				case 6:
					cell = new TableCell(getActivityContext());
					cell.setSelectionStyle(TableCell.SelectionStyle.None);
					cell.setAccessoryType(TableCell.AccessoryType.None);
					break;
				case 1:
				case 0:
				case 4:
				case 5:
					cell = new TableCell(getActivityContext());
					cell.setStyle(TableCell.CellStyle.Value1);
					cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
					cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
					break;
				default:
					cell = new TableCell(getActivityContext());
					cell.setSelectionStyle(TableCell.SelectionStyle.None);
					cell.setAccessoryType(TableCell.AccessoryType.None);
			}
		}

		// Every row first gets its model text; row 0 then swaps it for the connect image.
		cell.setText(this.menuModel.textAt(groupPos, itemPos));

		switch (id) {
			case 0:
				cell.setText(null);
				cell.setImage(AppUtils.loadIcon("btn_strava_connectwith_orange.png"));
				break;
			case 5:
				// getTextByKey needs formatChoices, so onContentReady must run before rows are
				// bound.
				cell.setDetailText(this.formatChoices.getTextByKey(StravaLink.getUploadFormat().getCode()));
				break;
			case 4:
				cell.setDetailText(this.uploadChoices.getTextByKey(StravaLink.getDoneUpload().getValue()));
				break;
			case 3:
				cell.createAccessory(StravaLink.isStravaEnabled(), new ToggleCheckBox.CheckedChangeListener() {
					@Override
					boolean onCheckedChange(final ToggleCheckBox changedCell, final boolean isOn) {
						// Turning Strava on or off rebuilds and reloads so other rows reflect the
						// new state.
						StravaLink.setStravaEnabled(isOn);
						StravaActivity.this.rebuildRows();
						TableView.reloadData(StravaActivity.this.getListView());
						return true;
					}
				});
				break;
			case 6:
				cell.createAccessory(AppSettings.isStravaIncludeAppBrand(), new ToggleCheckBox.CheckedChangeListener() {
					@Override
					boolean onCheckedChange(final ToggleCheckBox changedCell, final boolean isOn) {
						// Only the stored flag changes; no other row depends on it, so no reload
						// follows.
						AppSettings.setStravaIncludeAppBrand(isOn);
						return true;
					}
				});
				break;
		}

		return cell;
	}

	@Override
	void onItemUpdated(final int groupPos, final int itemPos, final TableCell cell) {
		switch (menuModel.findIdByPair(groupPos, itemPos)) {
			case 1:
				// Taps on connect or disconnect are ignored while the app is busy.
				if (!AppUtils.isBusy()) {
					// While Strava is disabled, an alert is shown instead of the choice sheet.
					if (StravaLink.isStravaEnabled()) {
						final ChoiceDialog as = new ChoiceDialog(StravaActivity.this.getActivityContext());
						as.addItem(1, AppUtils.localize("StravaDisconnect"));
						as.addItemWithValue(2, AppUtils.localize("Cancel"));
						as.setListener(new ChoiceDialog.ChoiceListener() {
							@Override
							void onItemSelected(final int itemIdx) {
								// Only item 1 clears the tokens; choosing Cancel (2) still
								// rebuilds and reloads, which leaves the rows unchanged.
								if (itemIdx == 1) {
									StravaLink.clearTokens();
								}
								rebuildRows();
								TableView.reloadData(StravaActivity.this.getListView());
							}
						});
						as.show();
					} else {
						final AppAlertDialog a = new AppAlertDialog(StravaActivity.this.getActivityContext());
						a.setTitle(AppUtils.localize("StravaNotEnabledMsg"));
						a.setPositiveLabel(AppUtils.localize("OK"));
						a.show();
					}
				}
				break;
			case 0:
				if (!AppUtils.isBusy()) {
					if (StravaLink.isStravaEnabled()) {
						final ChoiceDialog as = new ChoiceDialog(StravaActivity.this.getActivityContext());
						as.addItem(0, AppUtils.localize("StravaConnect"));
						as.addItemWithValue(2, AppUtils.localize("Cancel"));
						as.setListener(new ChoiceDialog.ChoiceListener() {
							@Override
							void onItemSelected(final int itemIdx) {
								// Only item 0 starts authorization; once login completes, the
								// notification handled in onContentReady refreshes the rows.
								if (itemIdx == 0) {
									StravaLink.startAuthorization(StravaActivity.this.getActivityContext());
								}
								rebuildRows();
								TableView.reloadData(StravaActivity.this.getListView());
							}
						});
						as.show();
					} else {
						final AppAlertDialog a = new AppAlertDialog(StravaActivity.this.getActivityContext());
						a.setTitle(AppUtils.localize("StravaNotEnabledMsg"));
						a.setPositiveLabel(AppUtils.localize("OK"));
						a.show();
					}
				}
				break;
			case 4:
				final ChoiceDialog2 cp = new ChoiceDialog2(StravaActivity.this.getActivityContext());
				cp.setTitle(AppUtils.localize("Done"));
				cp.addItems(uploadChoices);
				cp.setListener(new ChoiceDialog2.ChoiceDialogListener() {
					@Override
					void onChoiceSelected(final int choice) {
						// The chosen key is a ConsentLevel value, as keyed in uploadChoices, so
						// fromValue maps it back; for example, choosing the Always label stores
						// ConsentLevel.Always.
						StravaLink.setDoneUpload(ConsentLevel.fromValue(choice));
						rebuildRows();
						TableView.reloadData(StravaActivity.this.getListView());
					}

					@Override
					Integer getSelectedChoice() {
						// The current setting marks which choice is shown as selected.
						return StravaLink.getDoneUpload().getValue();
					}
				});
				cp.show();
				break;
			case 5:
				final ChoiceDialog2 cp2 = new ChoiceDialog2(StravaActivity.this.getActivityContext());
				cp2.setTitle(AppUtils.localize("Done"));
				cp2.addItems(formatChoices);
				cp2.setListener(new ChoiceDialog2.ChoiceDialogListener() {
					@Override
					void onChoiceSelected(final int choice) {
						// The chosen key is an ExportFormat2 code from formatChoices and is mapped
						// back with fromCode.
						StravaLink.setUploadFormat(ExportFormat2.fromCode(choice));
						rebuildRows();
						TableView.reloadData(StravaActivity.this.getListView());
					}

					@Override
					Integer getSelectedChoice() {
						return StravaLink.getUploadFormat().getCode();
					}
				});
				cp2.show();
				break;
		}
	}

	@Override
	int getItemCount() {
		return menuModel.sizeHint();
	}

	@Override
	int getItemType(final int type) {
		return menuModel.countInMarker(type);
	}

	@Override
	int getSpanCount() {
		return menuModel.markerCount();
	}

	@Override
	int getPosition(final int groupPos, final int itemPos) {
		return menuModel.findIdByPair(groupPos, itemPos);
	}

	@Override
	String getItemTitle(final int type) {
		// The header appears only over the group keyed 0 and only while connected; other groups
		// get null and no title.
		return menuModel.markerIdAt(type) == 0 && StravaLink.isConnected() ? AppUtils.format(AppUtils.localize("StravaConnectedAsFmt"), StravaLink.getUsername()) : null;
	}



	/**
	 * Binds this key type to StravaActivity through the ActivityIntentExtras constructor.
	 */
	static final class StravaActivityKey extends ActivityIntentExtras {
		StravaActivityKey() { super(StravaActivity.class); }
	}

}
