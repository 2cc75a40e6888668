/*
 * Edits and submits the single registration row (key=1 of the register table), shows the support
 * ID, and offers a support upload. markStarted loads the stored row into fields, and refreshRows
 * builds formModel, whose sections and row ids drive every list callback. sendMode switches the
 * screen between viewing and editing. The toolbar's Send button validates the fields, writes them
 * back with status 0, and uploads them as a URL query string together with device and launch-count
 * data. The static helpers read or update the same row for callers elsewhere in the app.
 */
package com.lanteza.meter;

import android.os.Build;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

/** Collects the user's name and email address for registration, shows the
 *  support ID, and offers a support upload. */
public final class RegisterActivity extends AbstractListFragment {

    private String email;
    private String firstName;
    private String lastName;
    private boolean emailEveryRun;
    private boolean receiveNews;

    /**
     * Read once in onBeforeCreate; it decides whether the map-email row is shown and whether a
     * stored emailEveryRun flag survives loading.
     */
    private boolean emailUpdatesEnabled;
    private boolean registered;
    /**
     * Maps section/row pairs to row ids 0-6; it is rebuilt by refreshRows whenever the visible
     * rows may change.
     */
    private EventLog formModel;
    /**
     * When true, fields 0-4 are selectable and toggles clickable, and the menu shows Send instead
     * of Edit.
     */
    private boolean sendMode;
    /**
     * Set only after the support-upload confirmation; markStopped then restarts the app.
     */
    private boolean uploadDone;

    /**
     * Built up by appendParam during sendRegistration; it must be reset to "" before the first
     * append.
     */
    private String queryString;

    static boolean loadEmailEveryRun() {
        var stmt = new SqlStatement("SELECT emailEveryRun FROM register WHERE key=1");
        stmt.step();
        var everyRun = stmt.getBoolean();
        stmt.close();
        return everyRun;
    }

    static String loadEmailAddress() {
        var stmt = new SqlStatement("SELECT emailAddr FROM register WHERE key=1");
        stmt.step();
        var email = stmt.getString();
        stmt.close();
        // Both a null and an empty stored address come back as null, so callers need only a single
        // null check.
        if (email == null || email.length() <= 0)
            return null;
        return email;
    }

    static void markRegistrationSucceeded() {
        AppLog.logWithTag("RegisterVC registrationSucceeded", "success");

        // The currently saved address is copied into regEmailAddr, recording which address the
        // successful registration used; sendRegistration later reports it as reg-email-addr.
        var stmt = new SqlStatement("SELECT emailAddr FROM register WHERE key=1");
        stmt.step();
        var email = stmt.getString();
        stmt.close();

        stmt = new SqlStatement("UPDATE register SET status=1, regEmailAddr=? WHERE key=1");
        stmt.bindString(email);
        stmt.step();
        stmt.close();

        AnalyticsTracker.registerUser();
    }

    static String getPendingEmail() {
        if (!Activity2.isSelectedOfflineEnabled()) {
            SqlStatement stmt;

            stmt = new SqlStatement("SELECT emailEveryRun, status, emailAddr FROM register WHERE key=1");
            stmt.step();
            var emailEveryRun = stmt.getBoolean();
            var created = stmt.getBoolean();
            var emailAddr = stmt.getString();
            stmt.close();
            // An address is returned only when email-every-run is on and status is set. An empty
            // address gives null; a null address also ends up returning null, through the final
            // return.
            if (!emailEveryRun || !created || (emailAddr != null && emailAddr.length() == 0)) {
                return null;
            }
            return emailAddr;
        }

        return null;
    }

    private void loadRegistration() {
        // The getters take no column index, so they consume columns in SELECT order; reordering
        // the SELECT without the assignments would put values in the wrong fields.
        var stmt = new SqlStatement("SELECT status, emailAddr, firstName, lastName, receiveNews, emailEveryRun FROM register WHERE key=1");
        stmt.step();
        registered = stmt.getBoolean();
        email = stmt.getString();
        firstName = stmt.getString();
        lastName = stmt.getString();
        receiveNews = stmt.getBoolean();
        emailEveryRun = stmt.getBoolean();
        stmt.close();

        // When the email-updates feature is off and no address is stored, a saved every-run flag
        // is cleared in memory only. The row stays unchanged until saveRegistration runs. This
        // check assumes email is non-null.
        if (!emailUpdatesEnabled && email.length() == 0 && emailEveryRun) {
            emailEveryRun = false;
        }
    }

    private void refreshRows() {
        formModel = EventLog.create();
        formModel.startMarker();

        // Ids 0-2 always form the first section, with id 3 added when the feature is on or the
        // flag is already set. For example, with the feature off, the flag clear and an empty
        // email, there are two sections: [0,1,2] and [6].
        formModel.addEntry(0, AppUtils.localize("RegisterEmail"));
        formModel.addEntry(1, AppUtils.localize("RegisterFirstName"));
        formModel.addEntry(2, AppUtils.localize("RegisterLastName"));
        if (emailUpdatesEnabled || emailEveryRun)
            formModel.addEntry(3, AppUtils.localize("RegisterReceiveMap"));

        // The upload row gets its own section and appears only once an address exists.
        if (email.length() > 0) {
            formModel.startMarker();
            formModel.addEntry(5, AppUtils.localize("RegisterUploadButton"));
        }

        formModel.startMarker();
        formModel.addEntry(6, AppUtils.localize("SupportIDShort"));
    }

    private void setSendMode(boolean flag) {
        sendMode = flag;
        // The menu is rebuilt so the Send/Edit button matches the new mode, and the rows are
        // rebuilt because row visibility depends on current field values.
        invalidateOptionsMenu();
        refreshRows();
        TableView.reloadData(getListView());
    }

    private void enterViewMode() {
        setSendMode(false);
    }

    private void enterEditMode() {
        if (AppUtils.isBusy())
            return;

        setSendMode(true);
    }

    private void saveRegistration() {
        // Saving resets status to 0, so the row counts as unregistered until
        // markRegistrationSucceeded sets it to 1.
        var stmt = new SqlStatement("UPDATE register SET status=0, emailAddr=?, firstName=?, lastName=?, receiveNews=?, emailEveryRun=? WHERE key=1");
        stmt.bindString(email);
        stmt.bindString(firstName);
        stmt.bindString(lastName);
        stmt.bindBoolean(receiveNews);
        stmt.bindBoolean(emailEveryRun);
        stmt.step();
        stmt.close();

        Competitor.resetState();
    }

    private void appendParam(String prefix, String param) {
        var encParam = AppUtils.urlEncode(param);
        if (param != null) {
            var amp = "";
            if (queryString.length() > 0) {
                amp = "&";
            }
            queryString += AppUtils.format("%s%s=%s", amp, prefix, encParam);
        }
    }

    private void sendRegistration() {
        queryString = "";

        appendParam("email-addr", email);
        appendParam("first-name", firstName);
        appendParam("last-name", lastName);
        appendParam("receive-news", receiveNews ? "1" : "0");

        // This stays empty when no row is returned, producing "reg-email-addr=". If a row exists
        // but the stored value is null, appendParam drops the pair.
        String regEmailAddress = "";

        var stmt = new SqlStatement("SELECT regEmailAddr FROM register WHERE key=1");
        if (stmt.step()) {
            regEmailAddress = stmt.getString();
        }
        stmt.close();

        appendParam("reg-email-addr", regEmailAddress);

        String machine = AppUtils.getDeviceModel();
        // The same device model is sent under both the model and machine keys.
        appendParam("model", machine);
        appendParam("machine", machine);
        appendParam("systemName", AppUtils.getSystemName());
        appendParam("systemVersion", AppUtils.format("%d", Build.VERSION.SDK_INT));
        appendParam("lang", LocaleHelper.getSupportedLanguage());
        appendParam("locale", LocaleHelper.getLocaleString());
        appendParam("product", AppUtils.getProductName());
        appendParam("appVersion", AppUtils.getAppVersion());
        appendParam("appBuildNumber", AppUtils.getBuildNumber());

        // Each launch counter is read with its own statement and sent as a decimal string.
        stmt = new SqlStatement("SELECT appLaunchCount FROM meter WHERE key=1");
        stmt.step();
        var launchCount = stmt.getInt();
        stmt.close();
        appendParam("appLaunchCount", AppUtils.format("%d", launchCount));

        stmt = new SqlStatement("SELECT iPhoneAppLaunchCount FROM meter WHERE key=1");
        stmt.step();
        var appLaunchCount = stmt.getInt();
        stmt.close();
        appendParam("iPhoneAppLaunchCount", AppUtils.format("%d", appLaunchCount));

        stmt = new SqlStatement("SELECT iPadAppLaunchCount FROM meter WHERE key=1");
        stmt.step();
        appLaunchCount = stmt.getInt();
        stmt.close();
        appendParam("iPadAppLaunchCount", AppUtils.format("%d", appLaunchCount));

        // The query is handed to the uploader and queued uploads are resumed; the dialog that
        // follows only reports the support code and does not wait for the upload result.
        UploadFile.sendRegister(queryString);
        UploadFile.resumeAll();

        var message = AppUtils.format(AppUtils.localize("RegisterSendMessageFmt"), AppUtils.getSupportCode());

        var dialog = new AppAlertDialog(getActivityContext());
        dialog.setTitle(AppUtils.localize("RegisterSendTitle"));
        dialog.setMessage(message);
        dialog.setPositiveLabel(AppUtils.localize("OK"));
        dialog.show();

        // Rebuilding after a send lets the upload row appear now that an address is stored.
        refreshRows();
        TableView.reloadData(getListView());
    }

    private void submitForm() {
        if (AppUtils.isBusy()) {
            return;
        }

        String title = null;
        String message = null;

        // All three text fields must be non-empty, and these length calls assume none is null.
        if (email.length() == 0 || firstName.length() == 0 || lastName.length() == 0) {
            title = AppUtils.localize("RegisterEmptyFieldTitle");
            message = AppUtils.localize("RegisterEmptyFieldMessage");
        } else {
            int atChar = email.indexOf("@");
            int dotChar = email.lastIndexOf(".");
            if (atChar < 0 || dotChar < 0 || dotChar <= atChar) {
                title = AppUtils.localize("RegisterBadEmailTitle");
                message = AppUtils.localize("RegisterBadEmailMessage");
            }
        }

        if (title == null && message == null) {
            // The fields are saved before sending so that sendRegistration's database reads see
            // the new values. enterViewMode already rebuilds and reloads the list, and the calls
            // after sendRegistration repeat that work.
            saveRegistration();
            enterViewMode();
            sendRegistration();

            refreshRows();
            TableView.reloadData(getListView());
        } else {
            var dialog = new AppAlertDialog(getActivityContext());
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setPositiveLabel(AppUtils.localize("OK"));
            dialog.show();
        }
    }

    @Override
    void markStarted() {
        super.markStarted();

        // Fields are loaded before refreshRows, because row visibility reads email and
        // emailEveryRun.
        loadRegistration();
        refreshRows();
        // With no stored address, the screen opens straight into edit mode so a first-time user
        // can type right away.
        setSendMode(email.length() == 0);
        TableView.reloadData(getListView());
        invalidateOptionsMenu();
    }

    @Override
    void markStopped() {
        super.markStopped();

        // uploadDone is set only from the support-upload confirmation, so ordinary navigation away
        // does not restart the app.
        if (uploadDone) {
            MeterApplication.restartApp(this, "register");
        }
    }

    @Override
    int getItemCount() {
        // These list callbacks all delegate to formModel, so they reflect whichever rows the last
        // refreshRows built.
        return formModel.sizeHint();
    }

    @Override
    int getItemType(int row) {
        return formModel.countInMarker(row);
    }

    @Override
    int getSpanCount() {
        return formModel.markerCount();
    }

    @Override
    int getPosition(int section, int row) {
        return formModel.findIdByPair(section, row);
    }

    @Override
    boolean canSelectItem(int section, int row) {
        // Ids 0-4 are form fields and are selectable only while editing; the upload and support-ID
        // rows (5 and 6) stay selectable in both modes.
        var key = formModel.findIdByPair(section, row);
        switch (key) {
            case 0, 1, 2, 3, 4 -> {
                return sendMode;
            }
        }
        return true;
    }

    @Override
    TableCell bindItem(int section, int row, TableCell cell) {
        var id = formModel.findIdByPair(section, row);
        // The style is set only when a new cell is made: Value1 for text rows and the support ID,
        // Subtitle for toggles, and the default for the upload button.
        if (cell == null) {
            switch (id) {
                case 0, 1, 2 -> {
                    cell = new TableCell(getActivityContext());
                    cell.setStyle(TableCell.CellStyle.Value1);
                }
                case 3, 4 -> {
                    cell = new TableCell(getActivityContext());
                    cell.setStyle(TableCell.CellStyle.Subtitle);
                }
                case 6 -> {
                    cell = new TableCell(getActivityContext());
                    cell.setStyle(TableCell.CellStyle.Value1);
                }
                default -> {
                    cell = new TableCell(getActivityContext());
                }
            }
        }
        cell.setText(formModel.textAt(section, row));
        // Selection highlighting is turned off for every row, and the upload row turns it back on
        // below.
        cell.setSelectionStyle(TableCell.SelectionStyle.None);
        switch (id) {
            case 0 -> {
                cell.setDetailText(email);
            }
            case 1 -> {
                cell.setDetailText(firstName);
            }
            case 2 -> {
                cell.setDetailText(lastName);
            }
            case 3 -> {
                // The toggle writes the field directly. The change is stored only when Send saves
                // it, and it can be flipped only in send mode.
                cell.createAccessory(emailEveryRun, new ToggleCheckBox.CheckedChangeListener() {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox c, boolean flag) {
                        emailEveryRun = flag;
                        return true;
                    }
                }).setClickable(sendMode);
                // The detail text is localized for the current activity type.
                var info = ActivityTypeInfo.find(ActivityTypeInfo.getCurrentType());
                cell.setDetailText(info.localizeFormat("RegisterReceiveMapEvery%s"));
            }
            case 4 -> {
                cell.createAccessory(receiveNews, new ToggleCheckBox.CheckedChangeListener() {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox c, boolean flag) {
                        receiveNews = flag;
                        return true;
                    }
                }).setClickable(sendMode);
            }
            case 5 -> {
                cell.setTextGravity(Gravity.CENTER_HORIZONTAL);
                cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
            }
            case 6 -> {
                cell.setDetailText(AppUtils.supportId);
            }
        }
        return cell;
    }

    @Override
    void onItemUpdated(int section, int row, TableCell cell) {
        switch (formModel.findIdByPair(section, row)) {
            case 0 -> {
                TextEditDialog e;
                e = new TextEditDialog(getActivityContext(), InputType.EmailAddress);
                e.setTitle(formModel.textAt(section, row));
                e.setListener(new TextEditDialog.EditCallback() {
                    @Override
                    String getValue() {
                        return email;
                    }

                    @Override
                    void save(String s, boolean flag) {
                        // A false flag means the edit was cancelled, so the field is left alone.
                        // Otherwise only the edited row is reloaded.
                        if (!flag)
                            return;

                        email = s;

                        TableView.reloadRow(getListView(), section, row);
                    }

                    @Override
                    boolean canSave(String s) {
                        return true;
                    }
                });
                e.show();
            }
            case 1 -> {
                TextEditDialog e;
                e = new TextEditDialog(getActivityContext(), InputType.PersonName);
                e.setTitle(formModel.textAt(section, row));
                e.setListener(new TextEditDialog.EditCallback() {
                    @Override
                    String getValue() {
                        return firstName;
                    }

                    @Override
                    void save(String s, boolean flag) {
                        if (!flag)
                            return;

                        firstName = s;

                        TableView.reloadRow(getListView(), section, row);
                    }

                    @Override
                    boolean canSave(String s) {
                        return true;
                    }
                });
                e.show();
            }
            case 2 -> {
                TextEditDialog e;
                e = new TextEditDialog(getActivityContext(), InputType.PersonName);
                e.setTitle(formModel.textAt(section, row));
                e.setListener(new TextEditDialog.EditCallback() {
                    @Override
                    String getValue() {
                        return lastName;
                    }

                    @Override
                    void save(String s, boolean flag) {
                        if (!flag)
                            return;

                        lastName = s;

                        TableView.reloadRow(getListView(), section, row);
                    }

                    @Override
                    boolean canSave(String s) {
                        return true;
                    }
                });
                e.show();
            }
            case 5 -> {
                // While the app is busy, the tap is ignored and no dialog opens.
                if (AppUtils.isBusy())
                    return;

                var message = AppUtils.localize("RegisterUploadAlertMessage");

                var dialog = new AppAlertDialog(getActivityContext());
                dialog.setTitle(AppUtils.localize("RegisterUploadButton"));
                dialog.setMessage(message);
                dialog.setNegativeLabel(AppUtils.localize("Cancel"));
                dialog.setPositiveLabel(AppUtils.localize("OK"));
                dialog.setListener(new AppAlertDialog.AlertDialogListener() {
                    @Override
                    void onPositive() {
                        // Support upload in three steps.
                        UploadFile.startSupportUpload(true, false, 1, 3);
                        UploadFile.continueSupportUpload(true, false, 2, 3);
                        UploadFile.finishSupportUpload(true, 3, 3);

                        var message = AppUtils.format(AppUtils.localize("SupportUploadMessageFmt"), AppUtils.getSupportCode());

                        var confirmDialog = new AppAlertDialog(getActivityContext());
                        confirmDialog.setTitle(AppUtils.localize("RegisterUploadButton"));
                        confirmDialog.setMessage(message);
                        confirmDialog.setPositiveLabel(AppUtils.localize("OK"));
                        confirmDialog.setListener(new AppAlertDialog.AlertDialogListener() {
                            @Override
                            void onPositive() {
                                // All activities in the task are finished and uploadDone is set,
                                // so the following markStopped restarts the app.
                                finishAffinity();
                                uploadDone = true;
                            }
                        });
                        confirmDialog.show();
                    }
                });
                dialog.show();
            }
            case 6 -> {
                var e = new TextEditDialog(getActivityContext(), InputType.Text);
                e.setTitle(formModel.textAt(section, row));
                e.setListener(new TextEditDialog.EditCallback() {
                    @Override
                    String getValue() {
                        // The dialog shows the current support ID for copying. Nothing is ever
                        // saved; any edited value only triggers an explanatory alert.
                        return AppUtils.supportId;
                    }

                    @Override
                    void save(String s, boolean flag) {
                        if (!flag)
                            return;
                        if (!s.equals(AppUtils.supportId)) {
                            var alertDialog = new AppAlertDialog(getActivityContext());
                            alertDialog.setTitle(AppUtils.localize("CannotChangeSupportIDTitle"));
                            alertDialog.setMessage(AppUtils.localize("CannotChangeSupportIDMessage"));
                            alertDialog.setPositiveLabel(AppUtils.localize("OK"));
                            alertDialog.show();
                        }
                    }

                    @Override
                    boolean canSave(String s) {
                        return true;
                    }
                });
                e.show();
            }
        }
    }

    /** Adds a Send button while editing or an Edit button while viewing the
     *  registration details. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // setSendMode calls invalidateOptionsMenu, so this menu is rebuilt on every mode change.
        if (sendMode) {
            var item = menu.add(AppUtils.localize("Send"));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    submitForm();
                    return true;
                }
            });
        } else {
            var item = menu.add(AppUtils.localize("Edit"));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    enterEditMode();
                    return true;
                }
            });
        }
        return true;
    }

    @Override
    void onBeforeCreate() {
        super.onBeforeCreate();

        // The feature check is read here, before markStarted runs loadRegistration and
        // refreshRows, both of which depend on it.
        emailUpdatesEnabled = FeatureGate.isAvailable(Feature.EmailUpdates);
    }

    @Override
    void onContentReady() {
        super.onContentReady();

        // The grouped style shows each formModel marker as a separate section block.
        getListView().setStyle(TableView.TableStyle.Grouped);

        setTitle(AppUtils.localize("RegisterRegister"));
    }
}
