/*
 * Runs a support screen that lists maintenance actions in a grouped table and carries them out.
 * The actions copy the app database to or from a file picked through the system document picker,
 * delete it, queue uploads of the database and logs, create a download task, show or save the app
 * log, edit the support id and switch three settings. buildMenu fills the shared menu object, and
 * bindItem, onItemUpdated and the count overrides all read it, so markStarted builds it before
 * reloading the list. File actions leave through startActivityForResult with the menu id as
 * request code, and onActivityResult routes their results on that same id. Reset, restore and
 * download each ask for confirmation twice, and file copies run inside the progress dialog's
 * onReady callback.
 */
package com.lanteza.meter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The screen is opened through Launcher and calls activity methods such as finishAffinity,
 * startActivityForResult and getContentResolver directly.
 */
public final class SupportModeActivity extends AbstractListFragment {

    /**
     * Holds the menu ids, their texts and groups; it is rebuilt on every start, and the table
     * callbacks look up rows in it, so it must not be null once the list is drawn.
     */
    private EventLog menu;

    /**
     * Set by the Quit row after finishAffinity; markStopped checks it and exits the app once this
     * screen has stopped.
     */
    private boolean quitRequested;

    /**
     * Holds at most one DownloadTask; a new download request cancels the one held here before
     * replacing it.
     */
    private DownloadTask database;

    /**
     * Shared by the restore and save flows; each flow sets it before showing it and releases and
     * nulls it on both success and failure, before showing its result dialog.
     */
    private AppAlertDialog2 progressDialog;

    /**
     * Intent helper that targets this class; the base constructor receives the class to launch.
     */
    static final class Launcher extends MeterBaseActivity.ActivityIntentExtras {

        Launcher() {
            super(SupportModeActivity.class);
        }
    }

    /**
     * First of two confirmation steps for the download action; the same title and message appear
     * twice, with a scheduled delay between them, before anything happens.
     */
    private void confirmDatabaseDownload(final String title) {
        final AppAlertDialog dialog = new AppAlertDialog(getActivityContext());

        dialog.setTitle(title);
        dialog.setMessage(AppUtils.localize("SupportDownloadDatabaseLantezaMessage"));
        dialog.setNegativeLabel(AppUtils.localize("No"));
        dialog.setPositiveLabel(AppUtils.localize("Yes"));
        dialog.setListener(new AppAlertDialog.AlertDialogListener() {

            @Override
            void onPositive() {
                // The second prompt is scheduled with a delay of 1.0 passed to scheduleCallback
                // rather than shown straight from the first dialog's button handler.
                scheduleCallback(1.0, new DelayedRunner.Callback() {

                    @Override
                    void invoke(Object sender) {
                        final AppAlertDialog dialog = new AppAlertDialog(getActivityContext());

                        dialog.setTitle(title);
                        dialog.setMessage(AppUtils.localize("SupportDownloadDatabaseLantezaMessage"));
                        dialog.setNegativeLabel(AppUtils.localize("No"));
                        dialog.setPositiveLabel(AppUtils.localize("Yes"));
                        dialog.setListener(new AppAlertDialog.AlertDialogListener() {

                            @Override
                            void onPositive() {
                                // The download is allowed only when the stored support id passes
                                // the validity check; otherwise the user sees the no-support-id
                                // dialog and the held task stays as it is.
                                if (AppUtils.isValidSupportId(AppUtils.supportId)) {
                                    // Cancelling the held task first keeps a second confirmation
                                    // from leaving two tasks running, since the field can only
                                    // point at one.
                                    if (database != null) {
                                        database.cancel();
                                    }
                                    database = new DownloadTask("Meter.db");
                                } else {
                                    final AppAlertDialog dialog = new AppAlertDialog(getActivityContext());

                                    dialog.setTitle(AppUtils.localize("NoSupportIDTitle"));
                                    dialog.setMessage(AppUtils.localize("NoSupportIDMessage"));
                                    dialog.setPositiveLabel(AppUtils.localize("OK"));
                                    dialog.show();
                                }
                            }
                        });
                        dialog.show();
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Lists menu ids by group: startMarker is called before each group, and the later count
     * overrides use markerCount as the section count and countInMarker as the rows per section.
     * With the current calls there are nine groups. For example, section 2, row 1 resolves to id
     * 0x01, the restore row.
     */
    private void buildMenu() {
        menu = EventLog.create();

        menu.startMarker();
        // Ids are the values that bindItem, onItemUpdated and onActivityResult switch on, and they
        // also serve as request codes, so changing one means changing all of those switches
        // together.
        menu.addEntry(0x09, AppUtils.localize("Quit"));

        menu.startMarker();
        menu.addEntry(0x08, AppUtils.localize("SupportID"));

        menu.startMarker();
        menu.addEntry(0x00, AppUtils.localize("SupportSaveDatabaseToStorage"));
        menu.addEntry(0x01, AppUtils.localize("SupportRestoreDatabaseFromStorage"));

        menu.startMarker();
        menu.addEntry(0x02, AppUtils.localize("SupportUploadDatabaseLanteza"));
        menu.addEntry(0x03, AppUtils.localize("SupportDownloadDatabaseLanteza"));
        menu.startMarker();
        menu.addEntry(0x04, AppUtils.localize("SupportResetDatabase"));

        menu.startMarker();
        // Rows 0x05 and 0x06 are added only when hasFeature(2) is true; without it, that group
        // holds just 0x07, so row indexes in it shift and lookups must go through findIdByPair
        // rather than fixed positions.
        if (AppUtils.hasFeature(2)) {
            menu.addEntry(0x05, AppUtils.localize("SupportViewApplogButton"));
            menu.addEntry(0x06, AppUtils.localize("SupportSaveApplogToStorageButton"));
        }
        menu.addEntry(0x07, AppUtils.localize("SupportUploadApplogLantezaButton"));

        menu.startMarker();
        menu.addEntry(0x0a, AppUtils.localize("SensorsSectionTitle"));

        menu.startMarker();
        menu.addEntry(0x0b, AppUtils.localize("RestorePurchases"));

        menu.startMarker();
        menu.addEntry(0x0c, AppUtils.localize("SupportExceptionHandler"));
    }

    /**
     * Same two-step confirmation as the download flow, but the final step deletes the database
     * file outright.
     */
    private void confirmDatabaseReset(String title) {
        final AppAlertDialog dialog = new AppAlertDialog(getActivityContext());

        dialog.setTitle(title);
        dialog.setMessage(AppUtils.localize("SupportResetDatabaseMessage"));
        dialog.setNegativeLabel(AppUtils.localize("No"));
        dialog.setPositiveLabel(AppUtils.localize("Yes"));
        dialog.setListener(new AppAlertDialog.AlertDialogListener() {

            @Override
            void onPositive() {
                scheduleCallback(1.0, new DelayedRunner.Callback() {

                    @Override
                    void invoke(Object sender) {
                        final AppAlertDialog dialog = new AppAlertDialog(getActivityContext());

                        dialog.setTitle(title);
                        dialog.setMessage(AppUtils.localize("SupportResetDatabaseMessage"));
                        dialog.setNegativeLabel(AppUtils.localize("No"));
                        dialog.setPositiveLabel(AppUtils.localize("Yes"));
                        dialog.setListener(new AppAlertDialog.AlertDialogListener() {

                            @Override
                            void onPositive() {
                                // Uses getDatabasePath here, while the restore and save flows use
                                // resolveDatabasePath(false), so a change to either lookup can
                                // make the reset and the copies work on different paths.
                                final String path = SqlStatement.getDatabasePath();
                                final File file = new File(path);

                                // The return value of delete is not checked, so the Done dialog
                                // below appears whether or not a file was removed.
                                file.delete();

                                final AppAlertDialog dialog = new AppAlertDialog(getActivityContext());

                                dialog.setTitle(title);
                                dialog.setPositiveLabel(AppUtils.localize("Done"));
                                dialog.show();
                            }
                        });
                        dialog.show();
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Asks twice before overwriting the database with the chosen document, then copies it inside a
     * progress dialog.
     */
    private void confirmDatabaseRestore(final Uri uri, final String title) {
        final AppAlertDialog dialog = new AppAlertDialog(getActivityContext());

        dialog.setTitle(title);
        dialog.setMessage(AppUtils.localize("SupportRestoreDatabaseFromStorageMessage"));
        dialog.setNegativeLabel(AppUtils.localize("No"));
        dialog.setPositiveLabel(AppUtils.localize("Yes"));
        dialog.setListener(new AppAlertDialog.AlertDialogListener() {

            @Override
            void onPositive() {
                scheduleCallback(1.0, new DelayedRunner.Callback() {

                    @Override
                    void invoke(Object sender) {
                        final AppAlertDialog dialog = new AppAlertDialog(getActivityContext());

                        dialog.setTitle(title);
                        dialog.setMessage(AppUtils.localize("SupportRestoreDatabaseFromStorageMessage"));
                        dialog.setNegativeLabel(AppUtils.localize("No"));
                        dialog.setPositiveLabel(AppUtils.localize("Yes"));
                        dialog.setListener(new AppAlertDialog.AlertDialogListener() {

                            @Override
                            void onPositive() {
                                // The copy starts only once the progress dialog calls onReady, so
                                // the dialog is visible before any bytes are written.
                                progressDialog = new AppAlertDialog2(getActivityContext());
                                progressDialog.setTitle(title);
                                progressDialog.setCallback(new AppAlertDialog2.ProgressCallback() {

                                    @Override
                                    void onReady() {
                                        // Target is the database path from
                                        // resolveDatabasePath(false); the file there is opened by
                                        // FileOutputStream, which replaces its contents.
                                        final String path = SqlStatement.resolveDatabasePath(false);

                                        try {
                                            final ContentResolver cr = getContentResolver();
                                            final InputStream is = cr.openInputStream(uri);
                                            if (is != null) {
                                                final FileOutputStream fos = new FileOutputStream(path);
                                                int nRead;
                                                final byte[] data = new byte[8192];

                                                // Copies in 8192-byte chunks until read returns -1
                                                // at the end of the stream; the >= 0 test means a
                                                // zero-byte read just loops again. For example, a
                                                // 20000-byte file takes reads of 8192, 8192 and
                                                // 3616, then -1.
                                                while ((nRead = is.read(data, 0, data.length)) >= 0) {
                                                    fos.write(data, 0, nRead);
                                                }
                                                is.close();
                                                fos.close();
                                            } else {
                                                // A null stream from the resolver shows the
                                                // cannot-open-file dialog, titled with the restore
                                                // row's text looked up by id 0x01.
                                                final AppAlertDialog dialog = new AppAlertDialog(getActivityContext());

                                                dialog.setTitle((String) menu.valueById(0x01));
                                                dialog.setMessage(AppUtils.localize("SupportErrorCannotOpenFile"));
                                                dialog.setPositiveLabel(AppUtils.localize("OK"));
                                                dialog.show();
                                            }
                                            // Released on the normal path so the progress dialog
                                            // is gone before the result dialog appears; the catch
                                            // block does the same for failures.
                                            if (progressDialog != null) {
                                                progressDialog.safeRelease();
                                                progressDialog = null;
                                            }

                                            final AppAlertDialog dialog = new AppAlertDialog(getActivityContext());

                                            dialog.setTitle(title);
                                            dialog.setPositiveLabel(AppUtils.localize("Done"));
                                            dialog.show();
                                        } catch (Exception e) {
                                            if (progressDialog != null) {
                                                progressDialog.safeRelease();
                                                progressDialog = null;
                                            }

                                            final AppAlertDialog dialog = new AppAlertDialog(getActivityContext());

                                            dialog.setTitle(title);
                                            dialog.setMessage(e.getLocalizedMessage());
                                            dialog.setPositiveLabel(AppUtils.localize("OK"));
                                            dialog.show();
                                        }
                                    }
                                });
                                progressDialog.show();
                            }
                        });
                        dialog.show();
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Writes the app log to the chosen document inside a progress dialog that cannot be cancelled,
     * so the copy is not cut off by a dismissal.
     */
    private void saveApplogToUri(final Uri uri, final String title) {
        progressDialog = new AppAlertDialog2(getActivityContext());
        progressDialog.setTitle(title);
        progressDialog.setAllowCancel(false);
        progressDialog.setCallback(new AppAlertDialog2.ProgressCallback() {

            @Override
            void onReady() {
                try {
                    final ContentResolver cr = getContentResolver();
                    // openOutputStream gives the document's stream, and a null result takes the
                    // cannot-open-file branch, titled with the text of row 0x06.
                    final OutputStream os = cr.openOutputStream(uri);

                    if (os == null) {
                        final AppAlertDialog dialog = new AppAlertDialog(getActivityContext());

                        dialog.setTitle((String) menu.valueById(0x06));
                        dialog.setMessage(AppUtils.localize("SupportErrorCannotOpenFile"));
                        dialog.setPositiveLabel(AppUtils.localize("OK"));
                        dialog.show();
                    } else {
                        // AppLog.copyLogsTo receives the open stream; this method does not close
                        // it itself.
                        AppLog.copyLogsTo(os);
                    }

                    if (progressDialog != null) {
                        progressDialog.safeRelease();
                        progressDialog = null;
                    }

                    final AppAlertDialog dialog = new AppAlertDialog(getActivityContext());

                    dialog.setTitle(title);
                    dialog.setPositiveLabel(AppUtils.localize("Done"));
                    dialog.show();
                } catch (Exception e) {
                    if (progressDialog != null) {
                        progressDialog.safeRelease();
                        progressDialog = null;
                    }

                    final AppAlertDialog dialog = new AppAlertDialog(getActivityContext());

                    dialog.setTitle(title);
                    dialog.setMessage(e.getLocalizedMessage());
                    dialog.setPositiveLabel(AppUtils.localize("OK"));
                    dialog.show();
                }
            }
        });
        progressDialog.show();
    }

    /**
     * Mirror of the restore copy: reads the database file and writes it to the document the user
     * created, with cancelling turned off.
     */
    private void saveDatabaseToUri(final Uri uri, final String title) {
        progressDialog = new AppAlertDialog2(getActivityContext());
        progressDialog.setTitle(title);
        progressDialog.setAllowCancel(false);
        progressDialog.setCallback(new AppAlertDialog2.ProgressCallback() {

            @Override
            void onReady() {
                final String path = SqlStatement.resolveDatabasePath(false);

                try {
                    // The source file is opened before the output stream, so a missing database
                    // file throws here and goes to the catch block without touching the document.
                    final FileInputStream fis = new FileInputStream(path);
                    final ContentResolver cr = getContentResolver();
                    final OutputStream os = cr.openOutputStream(uri);

                    if (os != null) {
                        final byte[] data = new byte[8192];
                        int nRead;

                        // Same 8192-byte chunk loop as the restore copy, ending when read returns
                        // -1.
                        while ((nRead = fis.read(data, 0, data.length)) >= 0) {
                            os.write(data, 0, nRead);
                        }

                        fis.close();
                        os.close();
                    } else {
                        final AppAlertDialog dialog = new AppAlertDialog(getActivityContext());

                        // Title comes from menu row 0x00, matching the request code that started
                        // this save.
                        dialog.setTitle((String) menu.valueById(0x00));
                        dialog.setMessage(AppUtils.localize("SupportErrorCannotOpenFile"));
                        dialog.setPositiveLabel(AppUtils.localize("OK"));
                        dialog.show();
                    }

                    if (progressDialog != null) {
                        progressDialog.safeRelease();
                        progressDialog = null;
                    }

                    final AppAlertDialog dialog = new AppAlertDialog(getActivityContext());

                    dialog.setTitle(title);
                    dialog.setPositiveLabel(AppUtils.localize("Done"));
                    dialog.show();
                } catch (Exception e) {
                    if (progressDialog != null) {
                        progressDialog.safeRelease();
                        progressDialog = null;
                    }

                    final AppAlertDialog dialog = new AppAlertDialog(getActivityContext());

                    dialog.setTitle(title);
                    dialog.setMessage(e.getLocalizedMessage());
                    dialog.setPositiveLabel(AppUtils.localize("OK"));
                    dialog.show();
                }
            }
        });
        progressDialog.show();
    }

    /**
     * Shown when the picker reports success but returns no URI; the title is the text of the row
     * that started the request.
     */
    private void showNoFileSelected(String title) {
        final AppAlertDialog dialog = new AppAlertDialog(getActivityContext());

        dialog.setTitle(title);
        dialog.setMessage(AppUtils.localize("SupportErrorNoFileSelected"));
        dialog.setPositiveLabel(AppUtils.localize("OK"));
        dialog.show();
    }

    /**
     * Both uploads run only with a valid support id. The final argument of each send call equals
     * the number of send calls in the method, and the one before it counts up from 1.
     * uploadPending and resumeAll follow the queuing calls.
     */
    private void uploadApplog() {
        if (AppUtils.isValidSupportId(AppUtils.supportId)) {
            UploadFile.sendAppLog(false, false, 1, 2);
            UploadFile.sendLogcat(false, false, 2, 2);
            UploadFile.uploadPending();
            UploadFile.resumeAll();
        } else {
            final AppAlertDialog dialog = new AppAlertDialog(getActivityContext());

            dialog.setTitle(AppUtils.localize("NoSupportIDTitle"));
            dialog.setMessage(AppUtils.localize("NoSupportIDMessage"));
            dialog.setPositiveLabel(AppUtils.localize("OK"));
            dialog.show();
        }
    }

    /**
     * Queues three items, the app log, logcat and the database file, with the trailing numbers
     * running 1,3 then 2,3 then 3,3, before flushing them the same way as uploadApplog.
     */
    private void uploadDatabase() {
        if (AppUtils.isValidSupportId(AppUtils.supportId)) {
            UploadFile.sendAppLog(false, false, 1, 3);
            UploadFile.sendLogcat(false, false, 2, 3);
            UploadFile.sendMeterDb(false, 3, 3);
            UploadFile.uploadPending();
            UploadFile.resumeAll();
        } else {
            final AppAlertDialog dialog = new AppAlertDialog(getActivityContext());

            dialog.setTitle(AppUtils.localize("NoSupportIDTitle"));
            dialog.setMessage(AppUtils.localize("NoSupportIDMessage"));
            dialog.setPositiveLabel(AppUtils.localize("OK"));
            dialog.show();
        }
    }

    /**
     * Opens the log viewer as a modal screen through its own intent helper.
     */
    private void viewApplog() {
        final MeterBaseActivity.ActivityIntentExtras intent = new ApplogActivity.ApplogIntent();

        intent.setModal(true);
        intent.launch(getActivityContext());
    }

    @Override
    void markStopped() {
        super.markStopped();

        if (quitRequested) {
            AppUtils.exitApp();
        }
    }

    @Override
    void markStarted() {
        super.markStarted();

        buildMenu();
        TableView.reloadData(getListView());
    }

    @Override
    TableCell bindItem(int section, int row, TableCell cell) {
        final int id = menu.findIdByPair(section, row);

        if (null == cell) {
            switch (id) {
                case 0x00: // SupportSaveDatabaseToStorage
                case 0x01: // SupportRestoreDatabaseFromStorage
                case 0x06: // SupportSaveApplogToStorageButton
                    cell = new TableCell(getActivityContext());
                    cell.setStyle(TableCell.CellStyle.Subtitle);
                    cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                    break;

                // Value1 style gives room for the detail text, which shows the current support id
                // below.
                case 0x08: // SupportID
                    cell = new TableCell(getActivityContext());
                    cell.setStyle(TableCell.CellStyle.Value1);
                    cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                    break;

                // Toggle rows have no selection highlight or disclosure arrow, because changing
                // them happens through the accessory switch rather than by tapping the row.
                case 0x0a: // SensorsSectionTitle
                case 0x0b: // RestorePurchases
                case 0x0c: // SupportExceptionHandler
                    cell = new TableCell(getActivityContext());
                    cell.setSelectionStyle(TableCell.SelectionStyle.None);
                    cell.setAccessoryType(TableCell.AccessoryType.None);
                    break;

                default:
                    cell = new TableCell(getActivityContext());
                    cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                    break;
            }
        }
        cell.setText(menu.textAt(section, row));

        switch (id) {
            case 0x08: // SupportID
                cell.setDetailText(AppUtils.supportId);
                break;

            case 0x0a: // SensorsSectionTitle
                // The switch shows the inverse of the stored flag: checked means sensors are
                // shown. Unchecking calls setSensorsHidden(true), and checking calls
                // setSensorsHidden(false).
                cell.createAccessory(!AppUtils.isSensorsHidden(), new ToggleCheckBox.CheckedChangeListener() {

                    @Override
                    boolean onCheckedChange(ToggleCheckBox cell, boolean isChecked) {
                        AppUtils.setSensorsHidden(!isChecked);
                        return true;
                    }
                });
                break;

            case 0x0b: // RestorePurchases
                cell.createAccessory(AppUtils.isRestorePurchasesOn(), new ToggleCheckBox.CheckedChangeListener() {

                    @Override
                    boolean onCheckedChange(ToggleCheckBox cell, boolean isChecked) {
                        AppUtils.setRestorePurchasesOn(isChecked);
                        return true;
                    }
                });
                break;

            case 0x0c: // SupportExceptionHandler
                cell.createAccessory(AppUtils.isExceptionHandlerEnabled(), new ToggleCheckBox.CheckedChangeListener() {

                    @Override
                    boolean onCheckedChange(ToggleCheckBox cell, boolean isChecked) {
                        // The setting is saved before the handler is installed or removed, so both
                        // follow the switch; returning true accepts the change.
                        AppUtils.setExceptionHandlerEnabled(isChecked);

                        if (isChecked) {
                            AppUtils.installExceptionHandler();
                        } else {
                            AppUtils.removeExceptionHandler();
                        }
                        return true;
                    }
                });
                break;
        }
        return cell;
    }

    @Override
    void onItemUpdated(int section, final int row, TableCell cell) {
        final int id = menu.findIdByPair(section, row);
        final String title = (String) menu.valueAtPair(section, row);

        switch (id) {
            case 0x00: { // SupportSaveDatabaseToStorage
                // ACTION_CREATE_DOCUMENT lets the user pick where a new file with the suggested
                // name and SQLite MIME type is created; the menu id doubles as the request code
                // for onActivityResult.
                final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/vnd.sqlite3");
                intent.putExtra(Intent.EXTRA_TITLE, "Meter.db");

                startActivityForResult(intent, id);
            } break;

            case 0x01: { // SupportRestoreDatabaseFromStorage
                final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // The any-type filter lets the user choose a database file even when the document
                // provider reports a different MIME type.
                intent.setType("*/*");
                startActivityForResult(intent, id);
            } break;

            case 0x04: // SupportResetDatabase
                confirmDatabaseReset(title);
                break;

            case 0x06: { // SupportSaveApplogToStorageButton
                final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TITLE, "applog.txt");

                startActivityForResult(intent, id);
            } break;

            case 0x02: // SupportUploadDatabaseLanteza
                uploadDatabase();
                break;

            case 0x03: // SupportDownloadDatabaseLanteza
                confirmDatabaseDownload(title);
                break;

            case 0x05: // SupportViewApplogButton
                viewApplog();
                break;

            case 0x07: // SupportUploadApplogLantezaButton
                uploadApplog();
                break;

            case 0x08: { // SupportID
                // Edits the support id in place. The dialog reads its starting text from getValue,
                // and save runs only when isOkay is true.
                final TextEditDialog dialog = new TextEditDialog(getActivityContext(), InputType.Text);

                dialog.setTitle(menu.textAt(section, row));
                dialog.setListener(new TextEditDialog.EditCallback() {

                    @Override
                    String getValue() {
                        return AppUtils.supportId;
                    }

                    @Override
                    void save(String value, boolean isOkay) {
                        if (isOkay) {
                            // The in-memory id and the saved copy are both updated, then only this
                            // row is reloaded so bindItem redraws the new detail text.
                            AppUtils.supportId = value;
                            AppUtils.saveSupportId(value);

                            TableView.reloadRow(getListView(), section, row);
                        }
                    }

                    @Override
                    boolean canSave(String value) { return true; }
                });
                dialog.show();
            } break;

            case 0x09: // Quit
                // finishAffinity closes the task's activities; the flag set next makes markStopped
                // call exitApp once this screen stops.
                finishAffinity();
                quitRequested = true;
                break;
        }
    }

    @Override
    int getItemCount() {
        return menu.sizeHint();
    }

    @Override
    int getItemType(int index) {
        return menu.countInMarker(index);
    }

    @Override
    int getSpanCount() {
        return menu.markerCount();
    }

    /**
     * Returns the menu id for the pair, not a running index, so positions match the ids used in
     * the switch statements.
     */
    @Override
    int getPosition(int section, int row) {
        return menu.findIdByPair(section, row);
    }

    @Override
    String getItemSubtitle(int section) {
        return (String) menu.markerValue(section);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        if (resultCode == Activity.RESULT_OK && resultData != null) {
            switch (requestCode) {
                case 0x00: { // SupportSaveDatabaseToStorage
                    final String title = (String) menu.valueById(requestCode);
                    final Uri uri = resultData.getData();

                    // A successful result can still carry no URI; that case gets the no-file
                    // dialog instead of starting a copy.
                    if (null == uri) {
                        showNoFileSelected(title);
                    } else {
                        saveDatabaseToUri(uri, title);
                    }
                } break;

                case 0x01: { // SupportRestoreDatabaseFromStorage
                    final String title = (String) menu.valueById(requestCode);
                    final Uri uri = resultData.getData();

                    if (null == uri) {
                        showNoFileSelected(title);
                    } else {
                        // Restoring overwrites the database, so the URI goes through the two-step
                        // confirmation first, while the two save cases start writing at once.
                        confirmDatabaseRestore(uri, title);
                    }
                } break;

                case 0x06: { // SupportSaveApplogToStorageButton
                    final String title = (String) menu.valueById(requestCode);
                    final Uri uri = resultData.getData();

                    if (null == uri) {
                        showNoFileSelected(title);
                    } else {
                        saveApplogToUri(uri, title);
                    }
                } break;
            }
        }
    }

    @Override
    void onContentReady() {
        super.onContentReady();

        // Grouped style draws each menu group as its own block under its header.
        getListView().setStyle(TableView.TableStyle.Grouped);

        // Sets a process-wide flag that is read outside this screen.
        MeterApplication.supportMode = true;

        if (AppUtils.supportId == null) {
            // A missing id is generated and kept in memory; saveSupportId is called only when the
            // user edits the id.
            AppUtils.supportId = AppUtils.generateSupportId();
        }
        // init is followed by clearRestartFlags, so uploads held back for a restart are sent from
        // this screen.
        UploadFile.init();
        UploadFile.clearRestartFlags();

        // Navigation and status bars are hidden, and keep-screen-on is turned off for this screen.
        AppUtils.setNavigationVisible(this, false);
        AppUtils.setStatusBarVisible(this, false);
        AppUtils.setKeepScreenOn(this, false);

        // The title is built from a localized format string filled with the app version.
        setTitle(AppUtils.format(AppUtils.localize("TabSupportFmt"), AppUtils.getAppVersion()));
    }

    @Override
    boolean usesToolbarLayout() { return false; }
}
