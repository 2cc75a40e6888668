/*
 * Builds the "All routes" screen as a grouped table: one section with History and Competitors
 * rows, and a second Share row only when the platform supports export. Tapping a row opens a
 * history screen, an upgrade screen or a popup menu. Every export path does the same steps: a
 * progress dialog is shown, and its onReady callback calls openRouteData, shareRouteData or
 * emailRouteData. Each of those first releases the dialog, collects run ids with queryRunIds and
 * writes them into a RouteCsvFile. selectedId, hasCompetitors and canExport are set once in
 * onContentReady and read later by the row binding and export code.
 */
package com.lanteza.meter;

import android.view.Gravity;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public final class RoutesAllActivity extends AbstractListFragment {
    /**
     * Route id passed to Route.buildUrl; onContentReady sets it to -1 and nothing here changes it
     * afterwards.
     */
    private int selectedId;
    /**
     * Maps each (section, position) pair to a RowType id and a display string; rebuilt in
     * onContentReady and read by every adapter override below.
     */
    private EventLog sectionList;
    /**
     * Whether the Competitors feature is available. When it is false, the Competitors row is
     * recoloured and its tap opens the upgrade screen instead of the history.
     */
    private boolean hasCompetitors;
    private boolean canExport;
    /**
     * The dialog currently shown while a CSV is being generated; set by the menu listeners and
     * released and cleared by whichever export method its onReady callback runs.
     */
    private AppAlertDialog2 progressDialog;

    /**
     * Always yields the same name, the "Route-All" stem with a csv extension, so every export in
     * this screen uses one file name.
     */
    private String getCsvFileName() {
        return AppUtils.format("Route-All.%s", "csv");
    }

    /**
     * Builds email content for the chosen format. A CSVFile export sends the file as an
     * attachment. A CSVURL export uploads the file and puts its URL in the body, so the attachment
     * stays null. Any other format, or a RouteCsvFile whose getFile() is null, ends in the "no
     * route data" alert.
     */
    private void emailRouteData(ExportFormat format) {
        // The progress dialog is released before any CSV work starts, and the field is cleared so
        // a later export does not release the same dialog a second time.
        AppAlertDialog2 d = progressDialog;
        if (d != null) {
            d.safeRelease();
            progressDialog = null;
        }
        File attachment = null;
        String subject = null;
        String text = null;
        boolean hasRouteData = false;
        if (format == ExportFormat.CSVFile) {
            AppLog.logWithTag("RoutesAllActivity emailRouteData", "csvFile");
            RouteCsvFile routeFile = new RouteCsvFile(queryRunIds(), getCsvFileName());
            if (routeFile.getFile() != null) {
                attachment = routeFile.getFile();
                subject = buildRouteTitle();
                text = AppUtils.format("\n%s", AppUtils.getEmailFooter());
                hasRouteData = true;
            }
        } else if (format == ExportFormat.CSVURL) {
            AppLog.logWithTag("RoutesAllActivity emailRouteData", "csvURL");
            RouteCsvFile routeFile = new RouteCsvFile(queryRunIds(), getCsvFileName());
            if (routeFile.getFile() != null) {
                // The bytes are queued under the file's name, then pending uploads are started and
                // resumed, so the URL in the message can point at the uploaded copy.
                UploadFile.sendDataFile(routeFile.getFileName(), routeFile.getBytes());
                UploadFile.uploadPending();
                UploadFile.resumeAll();
                subject = buildRouteTitle();
                // With selectedId still -1 from onContentReady, the URL is built for route -1 with
                // the csv extension.
                String url = Route.buildUrl(selectedId, "csv");
                AppLog.logFormatted("RouteInfoActivity emailRouteData", "%s", url);
                text = AppUtils.format(AppUtils.localize("EmailCSVFileURLFmt"), url).concat(AppUtils.format("\n%s", AppUtils.getEmailFooter()));
                hasRouteData = true;
            }
        }
        if (hasRouteData) {
            // When useDialogs is set, the subject and body are shown in an alert rather than
            // handed to an email client.
            if (AppUtils.useDialogs) {
                AppAlertDialog alert = new AppAlertDialog(getActivityContext());
                alert.setTitle(subject);
                alert.setMessage(text);
                alert.setPositiveLabel(AppUtils.localize("OK"));
                alert.show();
            } else {
                AppUtils.sendEmail(getActivityContext(), null, subject, text, attachment);
            }
        } else {
            AppAlertDialog alert = new AppAlertDialog(getActivityContext());
            alert.setTitle(AppUtils.localize("NoRouteDataTitle"));
            alert.setMessage(AppUtils.localize("NoRouteDataMessage"));
            alert.setPositiveLabel(AppUtils.localize("OK"));
            alert.show();
        }
    }

    /**
     * Joins three parts with single spaces: the app name, the localized "CSVHeaderRoute" label and
     * the localized "All" label.
     */
    private String buildRouteTitle() {
        return AppUtils.format("%s %s %s", AppUtils.getAppName(), AppUtils.localize("CSVHeaderRoute"), AppUtils.localize("All"));
    }

    /**
     * Writes the CSV and hands it to an external viewer as text/csv. Unlike the share and email
     * paths, the file is generated before the progress dialog is released.
     */
    private void openRouteData() {
        AppLog.logWithTag("RouteInfoActivity openRouteData", "csvFile");
        RouteCsvFile routeFile = new RouteCsvFile(queryRunIds(), getCsvFileName());
        AppAlertDialog2 d = progressDialog;
        if (d != null) {
            d.safeRelease();
            progressDialog = null;
        }
        if (routeFile.getFile() != null) {
            // setKeepFile(true) is called before the file is handed to another app, so that app
            // gets the file on disk rather than a temporary copy.
            routeFile.setKeepFile(true);
            AppUtils.openFile(getActivityContext(), routeFile.getFile(), "text/csv");
        } else {
            AppAlertDialog alert = new AppAlertDialog(getActivityContext());
            alert.setTitle(AppUtils.localize("NoRouteDataTitle"));
            alert.setMessage(AppUtils.localize("NoRouteDataMessage"));
            alert.setPositiveLabel(AppUtils.localize("OK"));
            alert.show();
        }
    }

    /**
     * Collects the ids of runs that have competitorID 0 and pathOnly 0 and were not imported. If a
     * valid current run exists and is not in review, that run is left out; for example, while run
     * 7 is in progress, every matching run except 7 is returned.
     */
    private Set<Integer> queryRunIds() {
        Set<Integer> resultIds = new HashSet<>();
        int runId = RunModel.getRunId();
        // During review the current run counts as finished, so runId is reset to -1. The
        // unfiltered query then runs, provided isValidRunId rejects -1.
        if (RunStore.isValidRunId(runId) && RunModel.getRunState() == RunState.Review) {
            runId = -1;
        }
        SqlStatement st;
        if (RunStore.isValidRunId(runId)) {
            st = new SqlStatement("SELECT runID FROM run WHERE competitorID=0 AND pathOnly=0 AND import=0 AND runID<>?");
            // The one placeholder in the filtered query is bound to the run being excluded.
            st.bindInt(runId);
        } else {
            st = new SqlStatement("SELECT runID FROM run WHERE competitorID=0 AND pathOnly=0 AND import=0");
        }
        // Each step adds one runID; the HashSet drops duplicates, and an empty result gives an
        // empty set. The RouteCsvFile built from an empty set is what the callers check for a null
        // file.
        while (st.step()) {
            resultIds.add(st.getInt());
        }
        // The statement is closed only after all rows have been read, because getInt reads from
        // the current row.
        st.close();
        return resultIds;
    }

    /**
     * Builds share content the same way emailRouteData builds email content. A file share sends
     * the CSV file as text/csv. A URL share sends only the uploaded file's URL as text/plain.
     * content stays null for any other format or a missing file, and a null content leads to the
     * "no route data" alert.
     */
    private void shareRouteData(ExportFormat format) {
        AppAlertDialog2 d = progressDialog;
        if (d != null) {
            d.safeRelease();
            progressDialog = null;
        }
        AppUtils.ShareContent content = null;
        if (format == ExportFormat.CSVFile) {
            AppLog.logWithTag("RoutesAllActivity shareRouteData", "csvFile");
            RouteCsvFile routeFile = new RouteCsvFile(queryRunIds(), getCsvFileName());
            if (routeFile.getFile() != null) {
                content = new AppUtils.ShareContent();
                content.file = routeFile.getFile();
                content.mimeType = "text/csv";
                content.subject = buildRouteTitle();
                content.fileName = routeFile.getFileName();
            }
        } else if (format == ExportFormat.CSVURL) {
            AppLog.logWithTag("RoutesAllActivity shareRouteData", "csvURL");
            RouteCsvFile routeFile = new RouteCsvFile(queryRunIds(), getCsvFileName());
            if (routeFile.getFile() != null) {
                UploadFile.sendDataFile(routeFile.getFileName(), routeFile.getBytes());
                UploadFile.uploadPending();
                UploadFile.resumeAll();
                content = new AppUtils.ShareContent();
                content.text = Route.buildUrl(selectedId, "csv");
                content.mimeType = "text/plain";
                content.subject = buildRouteTitle();
                // A URL share has no real file, so the subject is reused as the file name.
                content.fileName = content.subject;
            }
        }
        if (content != null) {
            AppUtils.share(getActivityContext(), content);
        } else {
            AppAlertDialog alert = new AppAlertDialog(getActivityContext());
            alert.setTitle(AppUtils.localize("NoRouteDataTitle"));
            alert.setMessage(AppUtils.localize("NoRouteDataMessage"));
            alert.setPositiveLabel(AppUtils.localize("OK"));
            alert.show();
        }
    }

    @Override
    void markStarted() {
        super.markStarted();
        // Reloads the table when the fragment is marked started, so the run counts drawn in
        // bindItem are fetched again.
        TableView.reloadData(getListView());
    }

    @Override
    TableCell bindItem(int section, int position, TableCell cell) {
        int rowId = sectionList.findIdByPair(section, position);
        if (cell == null) {
            if (rowId == RowType.History || rowId == RowType.Competitors) {
                cell = new ContainerCell(getActivityContext());
            } else {
                cell = new TableCell(getActivityContext());
            }
        }
        String val = (String) sectionList.valueAtPair(section, position);
        cell.setText(val);
        cell.applyTextColorForState();
        // Every row starts with left-aligned text and a disclosure indicator; the switch below
        // changes only what differs for each row type.
        cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
        cell.setTextGravity(Gravity.START);
        switch (rowId) {
            case RowType.History: {
                ContainerCell cellView = (ContainerCell) cell;
                // Route.countRuns is called here with (-1, 0, false) and on the Competitors row
                // with (-1, -2, false); only the second argument differs between the two rows.
                cellView.setTotalCellCount(Route.countRuns(-1, 0, false));
                break;
            }
            case RowType.Competitors: {
                ContainerCell cellView = (ContainerCell) cell;
                cellView.setTotalCellCount(Route.countRuns(-1, -2, false));
                // applyTextColor is called after applyTextColorForState, so it replaces the
                // state-based colour on the Competitors row when the feature is unavailable.
                if (!hasCompetitors) {
                    cell.applyTextColor();
                }
                break;
            }
            // The Share row is centred and has no accessory, and it is recoloured the same way as
            // Competitors when export is unavailable.
            case RowType.ExportHeader:
                cell.setTextGravity(Gravity.CENTER_HORIZONTAL);
                cell.setAccessoryType(TableCell.AccessoryType.None);
                if (!canExport) {
                    cell.applyTextColor();
                }
                break;
            default:
                break;
        }
        return cell;
    }

    /**
     * Dispatches a tap by RowType. History opens the run history modally with route id -1.
     * Competitors opens the competitor history with id -2, or the upgrade screen for
     * Feature.Competitors. Share shows the export menu, or the upgrade screen for Feature.Export.
     */
    @Override
    void onItemUpdated(int section, int row, TableCell cell) {
        int rowId = sectionList.findIdByPair(section, row);
        switch (rowId) {
            case RowType.History: {
                RunHistoryRouteActivity.RouteArgs args = new RunHistoryRouteActivity.RouteArgs();
                args.setRouteID(-1);
                args.setModal(true);
                args.launch(getActivityContext());
                break;
            }
            case RowType.Competitors:
                if (hasCompetitors) {
                    RunHistoryCompetitorActivity.RunHistoryCompetitorIntentBuilder args = new RunHistoryCompetitorActivity.RunHistoryCompetitorIntentBuilder();
                    args.setCompetitorID(-2);
                    args.setModal(true);
                    args.launch(getActivityContext());
                    break;
                } else {
                    UpgradeActivity.UpgradeArgs upgradeArgs = new UpgradeActivity.UpgradeArgs();
                    upgradeArgs.setFeatureId(Feature.Competitors);
                    upgradeArgs.setDismissalKind("back");
                    upgradeArgs.setModal(true);
                    upgradeArgs.launch(getActivityContext());
                }
                break;
            case RowType.ExportHeader:
                if (canExport) {
                    // The popup menu is built only when hasProAccess() returns false; otherwise a
                    // tap on an exportable Share row does nothing.
                    if (!AppUtils.hasProAccess()) {
                        PopupMenuHelper menu = new PopupMenuHelper(getActivityContext(), cell);
                        menu.setListener(new PopupMenuHelper.ItemSelectionListener() {
                            @Override
                            void onItemSelected(PopupMenuHelper menu, int item) {
                                // 1 is the "Open In" option
                                if (item == 1) {
                                    // Choosing "Open In" (item 1) stores a new progress dialog in
                                    // the field, because openRouteData releases the dialog through
                                    // that field once onReady fires.
                                    progressDialog = new AppAlertDialog2(getActivityContext());
                                    progressDialog.setTitle(AppUtils.localize("GeneratingRouteData"));
                                    progressDialog.setCallback(new AppAlertDialog2.ProgressCallback() {
                                        @Override
                                        void onReady() {
                                            openRouteData();
                                        }
                                    });
                                    progressDialog.show();
                                }
                            }
                        });
                        SubMenuWrapper shareMenu = menu.addSubMenu2(AppUtils.localize("Share"));
                        shareMenu.addItem(ExportFormat.CSVFile.getCode(), AppUtils.localize("CSVFileAttachment"));
                        shareMenu.addItem(ExportFormat.CSVURL.getCode(), AppUtils.localize("CSVFileURL"));
                        shareMenu.addOption(ExportFormat.None.getCode(), AppUtils.localize("Cancel"));
                        shareMenu.setListener(new SubMenuWrapper.SubMenuItemListener() {
                            @Override
                            void onItemSelected(SubMenuWrapper sheet, int item) {
                                // Submenu item ids are ExportFormat codes, so fromCode turns the
                                // chosen item back into a format; Cancel was added with the None
                                // code, and None starts no export.
                                ExportFormat format = ExportFormat.fromCode(item);
                                if (format != ExportFormat.None) {
                                    // Each selection replaces progressDialog; the shareRouteData
                                    // call made by onReady releases whatever dialog the field
                                    // holds at that moment.
                                    progressDialog = new AppAlertDialog2(getActivityContext());
                                    progressDialog.setTitle(AppUtils.localize("GeneratingRouteData"));
                                    progressDialog.setCallback(new AppAlertDialog2.ProgressCallback() {
                                        @Override
                                        void onReady() {
                                            shareRouteData(format);
                                        }
                                    });
                                    progressDialog.show();
                                }
                            }
                        });
                        SubMenuWrapper emailMenu = menu.addSubMenu2(AppUtils.localize("Email"));
                        emailMenu.addItem(ExportFormat.CSVFile.getCode(), AppUtils.localize("CSVFileAttachment"));
                        emailMenu.addItem(ExportFormat.CSVURL.getCode(), AppUtils.localize("CSVFileURL"));
                        emailMenu.addOption(ExportFormat.None.getCode(), AppUtils.localize("Cancel"));
                        emailMenu.setListener(new SubMenuWrapper.SubMenuItemListener() {
                            @Override
                            void onItemSelected(SubMenuWrapper sheet, int item) {
                                // The email submenu decodes items in the same way as the share
                                // submenu, and calls emailRouteData instead of shareRouteData.
                                ExportFormat format = ExportFormat.fromCode(item);
                                if (format != ExportFormat.None) {
                                    progressDialog = new AppAlertDialog2(getActivityContext());
                                    progressDialog.setTitle(AppUtils.localize("GeneratingRouteData"));
                                    progressDialog.setCallback(new AppAlertDialog2.ProgressCallback() {
                                        @Override
                                        void onReady() {
                                            emailRouteData(format);
                                        }
                                    });
                                    progressDialog.show();
                                }
                            }
                        });
                        // Ids 1 and 2 are matched by the top-level listener. Only 1 acts, so
                        // choosing Cancel (2) closes the menu without doing anything.
                        menu.addOption(1, AppUtils.localize("OpenIn"));
                        menu.addOption(2, AppUtils.localize("Cancel"));
                        menu.show();
                    }
                } else {
                    UpgradeActivity.UpgradeArgs upgradeArgs = new UpgradeActivity.UpgradeArgs();
                    upgradeArgs.setFeatureId(Feature.Export);
                    upgradeArgs.setDismissalKind("back");
                    upgradeArgs.setModal(true);
                    upgradeArgs.launch(getActivityContext());
                }
                break;
        }
    }

    @Override
    int getItemCount() {
        // The adapter's counts and ids all come from sectionList, so they match the rows added in
        // onContentReady.
        return sectionList.sizeHint();
    }

    @Override
    int getItemType(int position) {
        return sectionList.countInMarker(position);
    }

    @Override
    int getSpanCount() {
        return sectionList.markerCount();
    }

    @Override
    int getPosition(int section, int position) {
        // Returns the RowType id rather than a flat index, and bindItem and onItemUpdated use the
        // same lookup to find the row.
        return sectionList.findIdByPair(section, position);
    }

    /**
     * Rebuilds the row model each time content becomes ready. startMarker begins a new section, so
     * History and Competitors form section 0 and Share, when export is supported on the platform,
     * forms section 1. Feature availability is read here once and is not read again while the
     * screen is open.
     */
    @Override
    void onContentReady() {
        super.onContentReady();
        getListView().setStyle(TableView.TableStyle.Grouped);
        selectedId = -1;
        sectionList = EventLog.create();
        sectionList.startMarker();
        sectionList.addEntry(RowType.History, AppUtils.localize("History"));
        sectionList.addEntry(RowType.Competitors, AppUtils.localize("Competitors"));
        if (FeatureGate.isSupportedOnPlatform(Feature.Export)) {
            sectionList.startMarker();
            sectionList.addEntry(RowType.ExportHeader, AppUtils.localize("Share"));
        }
        // isSupportedOnPlatform decides whether the Share row exists at all; isAvailable only
        // decides how the row looks and what a tap on it does.
        hasCompetitors = FeatureGate.isAvailable(Feature.Competitors);
        canExport = FeatureGate.isAvailable(Feature.Export);
        setTitle(AppUtils.localize("All"));
    }

    /**
     * Row ids stored in sectionList and matched in bindItem and onItemUpdated; they must stay
     * distinct.
     */
    private static class RowType {
        static final int History = 0;
        static final int Competitors = 1;
        static final int ExportHeader = 2;
    }

    /**
     * Intent builder that targets this activity; it takes no extras of its own.
     */
    static final class RoutesAllIntentBuilder extends MeterBaseActivity.ActivityIntentExtras {

        RoutesAllIntentBuilder() {
            super(RoutesAllActivity.class);
        }
    }
}
