/*
 * Builds the export menu for run summaries and carries out the chosen export: a CSV file opened in
 * another app, emailed or shared, or the CSV uploaded and its link emailed or shared. A menu
 * choice creates a progress dialog whose onReady callback runs openRunSummaries, emailRunSummaries
 * or shareRunSummaries; each first releases that dialog, then calls buildExport and shows a
 * no-data alert when that yields no writer or file. Subject, link path and CSV content come from
 * getExportSubject, getRunSummaryUrl and buildExport. Without the Export feature the menu holds a
 * single item that opens the upgrade screen.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.io.File;

class RunSummariesFragment extends ObservingFragment {
	/**
	 * Dialog shown while an export is prepared; each menu choice replaces it and the export step
	 * releases and clears it.
	 */
	private AppAlertDialog2 progressDialog;

	RunSummariesFragment() {
	}

	/** Add export menu items. */
	void addExportMenu(Menu optionsMenu) {
		// Returning right after adding the single locked item keeps the share submenus out of the
		// menu.
		if (!FeatureGate.isAvailable(Feature.Export)) {
			MenuItem exportMenu = optionsMenu.add(AppUtils.localize("Export"));
			exportMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			exportMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					showUpgrade(Feature.Export, requireContext());
					return true;
				}
			});
			return;
		}

		SubMenu exportMenu = optionsMenu.addSubMenu(AppUtils.localize("Share"));
		exportMenu.getItem().setIcon(AppUtils.loadIcon("icon_share.png", Colors.whiteColor));
		exportMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		SubMenu shareMenu = exportMenu.addSubMenu(AppUtils.localize("Share"));
		shareMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		shareMenu.add(AppUtils.localize("CSVFileAttachment")).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				generateAndSend(ExportTarget.Share, ExportFormat.CSVFile);
				return true;
			}
		});
		shareMenu.add(AppUtils.localize("CSVFileURL")).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				generateAndSend(ExportTarget.Share, ExportFormat.CSVURL);
				return true;
			}
		});
		// Cancel items get no listener, so selecting one starts no export.
		shareMenu.add(AppUtils.localize("Cancel"));

		SubMenu directEmailMenu = exportMenu.addSubMenu(AppUtils.localize("Email"));
		directEmailMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		directEmailMenu.add(AppUtils.localize("CSVFileAttachment")).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				generateAndSend(ExportTarget.Email, ExportFormat.CSVFile);
				return true;
			}
		});
		directEmailMenu.add(AppUtils.localize("CSVFileURL")).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				generateAndSend(ExportTarget.Email, ExportFormat.CSVURL);
				return true;
			}
		});
		directEmailMenu.add(AppUtils.localize("Cancel"));

		exportMenu.add(AppUtils.localize("OpenIn")).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Follows the same progress-dialog path as generateAndSend, but openRunSummaries
				// always calls buildExport with false as its first argument.
				progressDialog = new AppAlertDialog2(requireContext());
				progressDialog.setTitle(AppUtils.localize("GeneratingRouteData"));
				progressDialog.setCallback(new AppAlertDialog2.ProgressCallback() {
					@Override
					void onReady() {
						openRunSummaries();
					}
				});

				progressDialog.show();
				return true;
			}
		});
		exportMenu.add(AppUtils.localize("Cancel"));
	}

	String getExportSubject() {
		throw null;
	}

	String getRunSummaryUrl() {
		throw null;
	}

	CsvWriter buildExport(boolean hasZones, boolean isFile) {
		throw null;
	}

	/**
	 * The export runs from the dialog's onReady callback rather than from the click itself, so
	 * nothing is built until the dialog reports ready.
	 */
	private void generateAndSend(final ExportTarget target, final ExportFormat format) {
		progressDialog = new AppAlertDialog2(requireContext());
		progressDialog.setTitle(AppUtils.localize("GeneratingRouteData"));
		progressDialog.setCallback(new AppAlertDialog2.ProgressCallback() {
			@Override
			void onReady() {
				if (target == ExportTarget.Email) {
					emailRunSummaries(format);
				} else if (target == ExportTarget.Share) {
					shareRunSummaries(format);
				}
			}
		});

		progressDialog.show();
	}

	private void openRunSummaries() {
		// Dismiss the progress dialog before building; the null check allows a call when none is
		// held.
		if (progressDialog != null) {
			progressDialog.safeRelease();
			progressDialog = null;
		}

		AppLog.logWithTag("RunSummariesFragment openRunSummaries", "csvFile");
		final CsvWriter writer = buildExport(false, true);
		// A null writer and a writer without a file both mean there is nothing to export.
		if ((writer == null) || (writer.getFile() == null)) {
			AppAlertDialog alertDialog = new AppAlertDialog(requireContext());
			alertDialog.setTitle(AppUtils.localize("NoDataTitle"));
			alertDialog.setMessageText(Activity2.getSelectedString("No%sDataMessage"));
			alertDialog.setPositiveLabel(AppUtils.localize("OK"));
			alertDialog.show();
			return;
		}
		// Every path that hands the CSV file itself to another app marks it retained first; the
		// link paths upload the bytes instead.
		writer.setRetainFile(true);

		AppUtils.openFile(requireContext(), writer.getFile(), "text/csv");
	}

	private void emailRunSummaries(ExportFormat format) {
		if (progressDialog != null) {
			progressDialog.safeRelease();
			progressDialog = null;
		}

		// The first buildExport argument is true only for the link format with
		// AppUtils.urlExportOption set; the second is true on every call in this class.
		CsvWriter csvWriter = buildExport((format == ExportFormat.CSVURL) && AppUtils.urlExportOption, true);
		if ((csvWriter == null) || (csvWriter.getFile() == null)) {
			AppAlertDialog alertDialog = new AppAlertDialog(requireContext());
			alertDialog.setTitle(AppUtils.localize("NoDataTitle"));
			alertDialog.setMessageText(Activity2.getSelectedString("No%sDataMessage"));
			alertDialog.setPositiveLabel(AppUtils.localize("OK"));
			alertDialog.show();
			return;
		}

		String body = null;
		File dataAttachment = null;
		// With previewEmails set, the subject and body are shown in a dialog instead: nothing is
		// uploaded and no email is sent.
		if (AppUtils.previewEmails) {
			if (format == ExportFormat.CSVFile) {
				body = AppUtils.format("\n%s", AppUtils.getEmailFooter());
			} else if (format == ExportFormat.CSVURL) {
				// The link is the https server URL and getRunSummaryUrl joined by one slash; the
				// body fills the localized EmailCSVFileURLFmt template with it and appends the
				// footer.
				String url = AppUtils.format("%s/%s", AppUtils.getServerUrl("https"), getRunSummaryUrl());
				body = AppUtils.format(AppUtils.localize("EmailCSVFileURLFmt"), url).concat(AppUtils.format("\n%s", AppUtils.getEmailFooter()));
			}

			AppAlertDialog alertDialog = new AppAlertDialog(requireContext());
			alertDialog.setTitle(getExportSubject());
			alertDialog.setMessageText(body);
			alertDialog.setPositiveLabel(AppUtils.localize("OK"));
			alertDialog.show();
		} else {
			if (format == ExportFormat.CSVFile) {
				AppLog.logWithTag("RunSummariesFragment emailRunSummaries", "csvFileAttachment");
				csvWriter.setRetainFile(true);
				dataAttachment = csvWriter.getFile();
				body = AppUtils.format("\n%s", AppUtils.getEmailFooter());
			} else {
				// The CSV bytes are queued for upload under the writer's file name before the link
				// is built; the email then goes out with no attachment.
				UploadFile.sendDataFile(csvWriter.getFileName(), csvWriter.getBytes());
				UploadFile.uploadPending();
				UploadFile.resumeAll();

				String url = AppUtils.format("%s/%s", AppUtils.getServerUrl("https"), getRunSummaryUrl());
				AppLog.logFormatted("RunSummariesFragment exportRunSummaries", "%s", url);
				body = AppUtils.format(AppUtils.localize("EmailCSVFileURLFmt"), url).concat(AppUtils.format("\n%s", AppUtils.getEmailFooter()));
			}

			// dataAttachment is set only on the file path, so link emails carry only the body.
			AppUtils.sendEmail(requireContext(), null, getExportSubject(), body, dataAttachment);
		}
	}

	private void shareRunSummaries(ExportFormat format) {
		if (progressDialog != null) {
			progressDialog.safeRelease();
			progressDialog = null;
		}

		CsvWriter csvWriter = buildExport((format == ExportFormat.CSVURL) && AppUtils.urlExportOption, true);
		if ((csvWriter == null) || (csvWriter.getFile() == null)) {
			AppAlertDialog alertDialog = new AppAlertDialog(requireContext());
			alertDialog.setTitle(AppUtils.localize("NoDataTitle"));
			alertDialog.setMessageText(Activity2.getSelectedString("No%sDataMessage"));
			alertDialog.setPositiveLabel(AppUtils.localize("OK"));
			alertDialog.show();
			return;
		}

		AppUtils.ShareContent shareContent;
		// File sharing streams the CSV as text/csv with the file name as clip label; link sharing
		// sends the URL as plain text with the subject as both subject and clip label.
		if (format == ExportFormat.CSVFile) {
			shareContent = new AppUtils.ShareContent();
			csvWriter.setRetainFile(true);
			shareContent.stream = csvWriter.getFile();
			shareContent.contentType = "text/csv";
			shareContent.subject = getExportSubject();
			shareContent.clipLabel = csvWriter.getFileName();
		} else {
			// As in email, the bytes are queued for upload before the link is shared.
			UploadFile.sendDataFile(csvWriter.getFileName(), csvWriter.getBytes());
			UploadFile.uploadPending();
			UploadFile.resumeAll();

			shareContent = new AppUtils.ShareContent();
			shareContent.text = AppUtils.format("%s/%s", AppUtils.getServerUrl("https"), getRunSummaryUrl());
			shareContent.contentType = "text/plain";
			shareContent.clipLabel = shareContent.subject = getExportSubject();
		}

		AppUtils.share(requireContext(), shareContent);
	}

	private static void showUpgrade(Feature feature, Context context) {
		// Opens the upgrade screen for the feature as a modal, with dismissal kind back.
		UpgradeActivity.UpgradeArgs builder = new UpgradeActivity.UpgradeArgs();
		builder.setFeatureId(feature);
		builder.setDismissalKind("back");
		builder.setModal(true);
		builder.launch(context);
	}
}
