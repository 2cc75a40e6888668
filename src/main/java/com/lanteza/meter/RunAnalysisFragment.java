/*
 * Fragment for a single run. It holds the run's activity and a set of feature flags, and it builds
 * the share or export menu. onCreate reads the run id from the arguments, resolves the activity
 * and computes the flags. A menu choice opens a progress dialog, and the dialog's onReady callback
 * calls shareRunData, emailRunData or openRunData. Each of those first releases the shared
 * progressDialog and then asks loadRun for a CsvWriter. If there is no writer or file, they show a
 * no-data alert.
 */
package com.lanteza.meter;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.io.File;

public class RunAnalysisFragment extends ObservingFragment {
    private int runId;
    private Activity2 runDetails;
    private boolean metricUnits;
    private boolean isEditable;
    private boolean isShared;
    private boolean showCharts;
    private boolean showSplits;
    private boolean hasHeartRate;

    Activity2 getStrings() { return runDetails; }

    /**
     * Shared by every export path. It is replaced on each menu choice and released and nulled when
     * the export work starts.
     */
    private AppAlertDialog2 progressDialog = null;

    /**
     * Returns null in this class. The export methods therefore take their no-data branch unless a
     * subclass returns a writer.
     */
    CsvWriter loadRun(boolean includeColBeforeMin, boolean includeRunningDynamics) { return null; }
    String getFileName(ExportFormat format) { return null; }

    String getSubject() { return null; }

    String getBody() { return null; }

    /**
     * Each nested submenu ends with a Cancel item that has no listener. Choosing it only closes
     * the menu.
     */
    void addShareMenu(Menu menu) {
        // Without the Export feature, the menu gets a single Export item that opens the upgrade
        // screen instead.
        if (FeatureGate.isAvailable(Feature.Export)) {
            SubMenu shareMenu = menu.addSubMenu(AppUtils.localize("Share"));
            shareMenu.getItem().setIcon(AppUtils.loadIcon("icon_share.png", Colors.whiteColor));
            shareMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            SubMenu shareFileMenu = shareMenu.addSubMenu(AppUtils.localize("Share"));
            shareFileMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            MenuItem shareFileItem = shareFileMenu.add(AppUtils.localize("CSVFileAttachment"));
            shareFileItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    generateAndSend(ExportTarget.Share, ExportFormat.File);
                    return true;
                }
            });

            MenuItem shareUrlItem = shareFileMenu.add(AppUtils.localize("CSVFileURL"));
            shareUrlItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    generateAndSend(ExportTarget.Share, ExportFormat.URL);
                    return true;
                }
            });

            shareFileMenu.add(AppUtils.localize("Cancel"));

            SubMenu emailMenu = shareMenu.addSubMenu(AppUtils.localize("Email"));
            emailMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            MenuItem emailFileItem = emailMenu.add(AppUtils.localize("CSVFileAttachment"));
            emailFileItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    generateAndSend(ExportTarget.Email, ExportFormat.File);
                    return true;
                }
            });

            MenuItem emailUrlItem = emailMenu.add(AppUtils.localize("CSVFileURL"));
            emailUrlItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    generateAndSend(ExportTarget.Email, ExportFormat.URL);
                    return true;
                }
            });

            emailMenu.add(AppUtils.localize("Cancel"));

            MenuItem openInItem = shareMenu.add(AppUtils.localize("OpenIn"));
            openInItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Open In builds its own dialog instead of calling generateAndSend, because
                    // that method only sends to Email or Share.
                    progressDialog = new AppAlertDialog2(getActivityContext());
                    progressDialog.setTitle(getStrings().getTypeString("Generating%sData"));
                    progressDialog.setCallback(new AppAlertDialog2.ProgressCallback() {
                        @Override
                        void onReady() {
                            openRunData();
                        }
                    });
                    progressDialog.show();
                    return true;
                }
            });

            shareMenu.add(AppUtils.localize("Cancel"));
        } else {
            MenuItem exportItem = menu.add(AppUtils.localize("Export"));
            exportItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            exportItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    openUpgrade(Feature.Export, getActivityContext());
                    return true;
                }
            });
        }
    }

    /**
     * The export waits until the progress dialog reports that it is ready. Targets other than
     * Email and Share do nothing in onReady.
     */
    private void generateAndSend(final ExportTarget target, final ExportFormat format) {
        progressDialog = new AppAlertDialog2(getActivityContext());
        progressDialog.setTitle(getStrings().getTypeString("Generating%sData"));
        progressDialog.setCallback(new AppAlertDialog2.ProgressCallback() {
            @Override
            void onReady() {
                if (target == ExportTarget.Email)
                    emailRunData(format);
                else if (target == ExportTarget.Share)
                    shareRunData(format);
            }
        });
        progressDialog.show();
    }

    private void shareRunData(ExportFormat format) {
        if (progressDialog != null) {
            progressDialog.safeRelease();
            progressDialog = null;
        }
        boolean useCsvFile = format == ExportFormat.File;
        // A URL is requested only for the URL format and only when exportUrlEnabled is set. The
        // result is passed as loadRun's first argument.
        boolean generateUrl = !useCsvFile && AppUtils.exportUrlEnabled;
        CsvWriter csvFileUrl = loadRun(generateUrl, true);
        // Both the writer and its file must exist. Otherwise the user sees the no-data alert.
        if (csvFileUrl != null && csvFileUrl.getFile() != null) {
            AppUtils.ShareContent shareContent;
            // The file format shares the CSV file itself. The URL format queues an upload of the
            // CSV bytes and shares the text body instead.
            if (useCsvFile) {
                shareContent = new AppUtils.ShareContent();
                shareContent.file = csvFileUrl.getFile();
                shareContent.mimeType = "text/csv";
                shareContent.subject = getSubject();
                shareContent.title = csvFileUrl.getFileName();
            } else {
                UploadFile.sendDataFile(csvFileUrl.getFileName(), csvFileUrl.getBytes());
                // Queues the data file, then starts pending uploads and resumes any paused ones,
                // in that order.
                UploadFile.uploadPending();
                UploadFile.resumeAll();

                shareContent = new AppUtils.ShareContent();
                shareContent.text = getBody();
                shareContent.mimeType = "text/plain";
                // The share title and the subject are both set to the same value from getSubject.
                shareContent.title = shareContent.subject = getSubject();
            }
            AppUtils.share(getActivityContext(), shareContent);
        } else {
            AppAlertDialog dialog = new AppAlertDialog(getActivityContext());
            dialog.setTitle(AppUtils.localize("NoDataTitle"));
            Activity2 currentActivity = getStrings();
            // The message template is formatted with the run's activity type.
            dialog.setMessage(currentActivity.getType().localizeFormat("No%sDataMessage"));
            dialog.setPositiveLabel(AppUtils.localize("OK"));
            dialog.show();
        }
    }

    private void openRunData() {
        if (progressDialog != null) {
            progressDialog.safeRelease();
            progressDialog = null;
        }
        AppLog.logWithTag("RunAnalysisFragment openRunData", "csvFile");
        final CsvWriter csvFile = loadRun(false, true);
        if (csvFile != null && csvFile.getFile() != null) {
            // The file is marked as retained before another app is asked to open it.
            csvFile.setRetainFile(true);
            AppUtils.openFile(getActivityContext(), csvFile.getFile(), "text/csv");
        } else {
            AppAlertDialog dialog = new AppAlertDialog(getActivityContext());
            dialog.setTitle(AppUtils.localize("NoDataTitle"));
            // Unlike the share and email paths, this message uses the statically selected type
            // string and not this run's type.
            dialog.setMessage(Activity2.getSelectedString("No%sDataMessage"));
            dialog.setPositiveLabel(AppUtils.localize("OK"));
            dialog.show();
        }
    }

    private void emailRunData(ExportFormat format) {
        if (progressDialog != null) {
            progressDialog.safeRelease();
            progressDialog = null;
        }
        boolean useCsvFile = format == ExportFormat.File;
        boolean generateUrl = !useCsvFile && AppUtils.exportUrlEnabled;
        CsvWriter csvFileUrl = loadRun(generateUrl, true);
        if (csvFileUrl != null && csvFileUrl.getFile() != null) {
            // When showEmailPreview is set, a dialog shows the subject and the file name, and no
            // email is sent.
            if (AppUtils.showEmailPreview) {
                AppAlertDialog dialog = new AppAlertDialog(getActivityContext());
                dialog.setTitle(getSubject());
                dialog.setMessage(getFileName(format));
                dialog.setPositiveLabel(AppUtils.localize("OK"));
                dialog.show();
            } else {
                // The file stays null for the URL format, so that email is sent with no
                // attachment.
                File file = null;
                if (useCsvFile) {
                    AppLog.logWithTag("RunAnalysisFragment emailRunData", "csvFile");
                    file = csvFileUrl.getFile();
                } else {
                    AppLog.logWithTag("RunAnalysisFragment emailRunData", "csvFileURL");
                    UploadFile.sendDataFile(csvFileUrl.getFileName(), csvFileUrl.getBytes());
                    UploadFile.uploadPending();
                    UploadFile.resumeAll();
                }
                AppUtils.sendEmail(getActivityContext(), null, getSubject(), getFileName(format), file);
            }
        } else {
            AppAlertDialog noDataDialog = new AppAlertDialog(getActivityContext());
            noDataDialog.setTitle(AppUtils.localize("NoDataTitle"));
            Activity2 currentActivity = getStrings();
            noDataDialog.setMessage(currentActivity.getType().localizeFormat("No%sDataMessage"));
            noDataDialog.setPositiveLabel(AppUtils.localize("OK"));
            noDataDialog.show();
        }
    }

    int getRunId() { return runId; }

    boolean isEditable() { return isEditable; }
    boolean isMetricUnits() { return metricUnits; }
    boolean isShared() { return isShared; }
    boolean isShowingCharts() { return showCharts; }
    boolean isShowingSplits() { return showSplits; }
    boolean hasHeartRate() { return hasHeartRate; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the arguments hold no run id, getRunId returns -1.
        RunPreferences prefs = new RunPreferences(getArguments());
        runId = prefs.getRunId();
        // An invalid id falls back to the currently active activity. The lines that follow assume
        // that runDetails is not null.
        if (RunStore.isValidRunId(runId))
            runDetails = RunStore.getActivity(runId);
        else
            runDetails = RunModel.getActiveActivity();

        // Each flag combines the run's type with checks on its stored data. For example,
        // isEditable is true when the type has stride or when step data exists.
        metricUnits = RunStore.hasCalorieData(runId);
        isEditable = runDetails.typeHasStride() || StepRunData.hasStepsAbove(runId);
        isShared = runDetails.typeHasCoolDown() || HeartRateDataSet.hasHeartRate(runId);
        showCharts = runDetails.typeHasWorkout();
        showSplits = runDetails.typeHasSpeed();
        hasHeartRate = TemperatureSeries.hasTemperature(runId);
    }

    /**
     * The upgrade screen opens for the given feature, with the dismissal kind set to back.
     */
    private static void openUpgrade(Feature feature, Context context) {
        UpgradeActivity.UpgradeArgs args = new UpgradeActivity.UpgradeArgs();
        args.setFeatureId(feature);
        args.setDismissalKind("back");
        args.launch(context);
    }

    /**
     * Typed accessors over the fragment's argument bundle. Every key goes through key().
     */
    static final class RunPreferences extends ObservingFragment.DialogArgs {
        int getRunId() { return bundle.getInt(key("runID"), -1); }
        void setRunId(int value) { bundle.putInt(key("runID"), value); }

        /**
         * getBoolean returns false when the key is absent.
         */
        boolean isTableBlack() { return bundle.getBoolean(key("tableBlack")); }

        RunPreferences() {
            super();
        }

        RunPreferences(Bundle state) {
            super(state);
        }
    }
}
