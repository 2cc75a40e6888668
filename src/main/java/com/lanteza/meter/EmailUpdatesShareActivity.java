/*
 * Lets the user review and edit an email's recipients, subject and message before it is either
 * sent or handed back to the caller. onContentReady copies the three values from the launching
 * intent, read through ShareRequest, into fields and into a ShareResult. It also builds a
 * three-row table whose ids 0, 1 and 2 map to recipients, subject and message. The table callbacks
 * and the submit menu item read shareTable and shareResult, so onContentReady must run before
 * them. The submit item either emails the values and queues run exports (send mode) or returns the
 * edited values as the activity result.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

public final class EmailUpdatesShareActivity extends AbstractListFragment {

	// Model

	private ShareResult shareResult;
	private EventLog shareTable;

	private String toListAddress;
	private String subjectText;
	private String messageText;

	// Content

	@Override
	void markStarted() {
		super.markStarted();
		TableView.reloadData(getListView());
	}

	// Model/view coordination

	@Override
	TableCell bindItem(int span, int item, TableCell convertCell) {
		int cellId = shareTable.findIdByPair(span, item);

		TableCell cell;
		if (convertCell != null) {
			cell = convertCell;
		}
		else if (cellId != 0 && cellId != 1) {
			cell = new TableCell(getActivityContext());
		}
		else {
			cell = new TableCell(getActivityContext());
			cell.setStyle(TableCell.CellStyle.Value3);
		}

		switch (cellId) {
			case 0: {
				String dv = toListAddress;
				cell.setText(AppUtils.localize("EmailUpdatesToList"));
				cell.setDetailText(dv);
				break;
			}
			case 1: {
				String dv = subjectText;
				cell.setText(AppUtils.localize("EmailUpdatesSubject"));
				cell.setDetailText(dv);
				break;
			}
			case 2: {
				String dv = messageText;
				cell.setText(dv);
				break;
			}
		}

		return cell;
	}

	@Override
	void onItemUpdated(int section, int row, TableCell cell) {
		final int cellId = shareTable.findIdByPair(section, row);

		switch (cellId) {
			case 0: {
				TextEditDialog d;

				// Each dialog reads the current field through getText. Only on a committed save
				// does it store the new text and reload just that row. The recipients and subject
				// dialogs reject empty text, while the message dialog accepts any text, including
				// empty text.
				d = new TextEditDialog(getActivityContext(), InputType.EmailAddress);
				d.setTitle(AppUtils.localize("EmailUpdatesToList"));
				d.setListener(new TextEditDialog.TextEditListener() {
					@Override
					boolean isValid(String text) {
						return AppUtils.isNotEmpty(text);
					}

					@Override
					String getText() {
						return toListAddress;
					}

					@Override
					void saveText(String text, boolean committed) {
						if (committed) {
							toListAddress = text;
							TableView.reloadRow(getListView(), section, row);
						}
					}
				});
				d.show();
				break;
			}
			case 1: {
				TextEditDialog d;

				d = new TextEditDialog(getActivityContext(), InputType.EmailSubject);
				d.setTitle(AppUtils.localize("EmailUpdatesSubject"));
				d.setListener(new TextEditDialog.TextEditListener() {
					@Override
					boolean isValid(String text) {
						return AppUtils.isNotEmpty(text);
					}

					@Override
					String getText() {
						return subjectText;
					}

					@Override
					void saveText(String text, boolean committed) {
						if (committed) {
							subjectText = text;
							TableView.reloadRow(getListView(), section, row);
						}
					}
				});
				d.show();
				break;
			}
			case 2: {
				TextEditDialog d;

				d = new TextEditDialog(getActivityContext(), InputType.LongMessage);
				d.setTitle(AppUtils.localize("FacebookMessage"));
				d.setListener(new TextEditDialog.TextEditListener() {
					@Override
					String getText() {
						return messageText;
					}

					@Override
					void saveText(String text, boolean committed) {
						if (committed) {
							messageText = text;
							TableView.reloadRow(getListView(), section, row);
						}
					}

					@Override
					boolean isValid(String text) {
						return true;
					}
				});
				d.show();
				break;
			}
		}
	}

	@Override
	int getItemCount() {
		return shareTable.sizeHint();
	}

	@Override
	int getItemType(int section) {
		return shareTable.countInMarker(section);
	}

	@Override
	int getSpanCount() {
		return shareTable.markerCount();
	}

	@Override
	int getPosition(int section, int row) {
		return shareTable.findIdByPair(section, row);
	}

	// Events

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// In send mode, leaving without submitting sends nothing, but it still finishes the run
		// when the done flag is set. Otherwise the result is shareResult. That object holds the
		// values copied in onContentReady, because edits reach it only through the submit item.
		// The activity finishes itself only when it is modal.
		ShareRequest r = new ShareRequest(getIntent());
		if (r.isSend()) {
			if (r.isDone()) {
				RunModel.finishRun(false, false, false);
			}
		}
		else {
			setResult(RESULT_OK, shareResult.getIntent3());
			if (isModal()) {
				finish();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ShareRequest r = new ShareRequest(getIntent());

		// The button title comes from the caller's submitButtonTitle extra.
		MenuItem item = menu.add(r.getSubmitButtonTitle());
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		item.setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem sender) {
				ShareRequest r = new ShareRequest(getIntent());

				// In send mode the current fields are emailed with the OnDone context, and the run
				// is finished when the done flag is set. Exports are then queued for the request's
				// run id, which is -1 when that extra is absent.
				if (r.isSend()) {
					AppLog.log("EmailUpdatesShareActivity share");
					String message = messageText;
					String subject = subjectText;
					String toList = toListAddress;
					LapEvent activityContext = LapEvent.OnDone;
					EmailUpdates.sendEmail(message, subject, toList, activityContext);
					if (r.isDone()) {
						RunModel.finishRun(false, false, false);
					}

					// Queue exports.
					int rowId = r.getRunId();
					// Each export type is queued only when the email settings for the OnDone
					// context include that kind of link; only the KML export also receives the
					// context.
					if (EmailUpdates.hasMapLink(activityContext)) {
						RunStore.queueKmlExport(rowId, activityContext);
					}
					if (EmailUpdates.hasGpxLink(activityContext)) {
						RunStore.queueGpxExport(rowId);
					}
					if (EmailUpdates.hasTcxLink(activityContext)) {
						RunStore.queueTcxExport(rowId);
					}
					if (EmailUpdates.hasFitLink(activityContext)) {
						RunStore.queueFitExport(rowId);
					}
					if (EmailUpdates.hasCsvLink(activityContext)) {
						RunStore.queueCsvExport(rowId);
					}
				}
				else {
					// Without send mode, the edited fields are copied into shareResult here, so
					// only this path returns the user's edits.
					shareResult.setToList(toListAddress);
					shareResult.setSubject(subjectText);
					shareResult.setMessage(messageText);

					setResult(RESULT_OK, shareResult.getIntent3());
				}

				if (isModal()) {
					finish();
				}
				return true;
			}
		});

		return true;
	}

	// Navigation

	@Override
	void onContentReady() {
		super.onContentReady();

		ShareRequest r = new ShareRequest(getIntent());
		toListAddress = r.getToList();
		subjectText = r.getSubject();
		messageText = r.getMessage();

		shareResult = new ShareResult();
		shareResult.setToList(toListAddress);
		shareResult.setSubject(subjectText);
		shareResult.setMessage(messageText);

		// Keys 0, 1 and 2 are the ids that bindItem and onItemUpdated switch on.
		shareTable = EventLog.create();
		shareTable.addKey(0);
		shareTable.addKey(1);
		shareTable.addKey(2);

		setTitle(r.getTitle());
	}

	@Override
	void onHomeSelected() {
		super.onHomeSelected();

		// Same handling as onBackPressed.
		ShareRequest r = new ShareRequest(getIntent());
		if (r.isSend()) {
			if (r.isDone()) {
				RunModel.finishRun(false, false, false);
			}
		}
		else {
			setResult(RESULT_OK, shareResult.getIntent3());
			if (isModal()) {
				finish();
			}
		}
	}

	// Table launchers

	static final class ShareRequest extends MeterBaseActivity.ActivityIntentExtras {
		/**
		 * This constructor targets this activity for a launch, and the setters fill its extras.
		 * The Intent constructor wraps a received intent for reading.
		 */
		ShareRequest() {
			super(EmailUpdatesShareActivity.class);
		}

		String getMessage() {
			return getIntent2().getStringExtra(prefixedKey("message"));
		}

		int getRunId() {
			// Defaults to -1 when the caller set no run id.
			return getIntent2().getIntExtra(prefixedKey("runID"), -1);
		}

		String getSubject() {
			return getIntent2().getStringExtra(prefixedKey("subject"));
		}

		String getSubmitButtonTitle() {
			return getIntent2().getStringExtra(prefixedKey("submitButtonTitle"));
		}

		String getTitle() {
			return getIntent2().getStringExtra(prefixedKey("title"));
		}

		String getToList() {
			return getIntent2().getStringExtra(prefixedKey("toList"));
		}

		boolean isDone() {
			// Both flags default to false, so a request that sets neither returns the values
			// instead of sending them.
			return getIntent2().getBooleanExtra(prefixedKey("done"), false);
		}

		boolean isSend() {
			return getIntent2().getBooleanExtra(prefixedKey("send"), false);
		}

		void setMessage(String value) {
			getIntent2().putExtra(prefixedKey("message"), value);
		}

		void setRequestToList(String value) {
			getIntent2().putExtra(prefixedKey("toList"), value);
		}

		void setSend(boolean value) {
			getIntent2().putExtra(prefixedKey("send"), value);
		}

		void setSubject(String value) {
			getIntent2().putExtra(prefixedKey("subject"), value);
		}

		void setSubmitButtonTitle(String value) {
			getIntent2().putExtra(prefixedKey("submitButtonTitle"), value);
		}

		void setTitle4(String value) {
			getIntent2().putExtra(prefixedKey("title"), value);
		}

		ShareRequest(Intent intent) {
			super(intent);
		}
	}

	/**
	 * Carries the recipients, subject and message back to the caller as result extras, under the
	 * key names toList, subject and message.
	 */
	static final class ShareResult extends MeterBaseActivity.AppIntentHelper {
		String getMessage() {
			return getIntent3().getStringExtra(prefixedKey("message"));
		}

		String getSubject() {
			return getIntent3().getStringExtra(prefixedKey("subject"));
		}

		String getToList() {
			return getIntent3().getStringExtra(prefixedKey("toList"));
		}

		void setMessage(String value) {
			getIntent3().putExtra(prefixedKey("message"), value);
		}

		void setSubject(String value) {
			getIntent3().putExtra(prefixedKey("subject"), value);
		}

		void setToList(String value) {
			getIntent3().putExtra(prefixedKey("toList"), value);
		}

		ShareResult() {
		}

		ShareResult(Intent i) {
			super(i);
		}
	}

}
