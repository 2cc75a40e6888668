/*
 * Shows a grouped list of sharing targets for one run, lets the user switch each target on or off
 * and edit preview messages, then posts the run to the selected targets and closes. Two bit masks
 * drive the screen: availableOptions holds the targets the current settings permit, and
 * selectedOptions holds the part of that set the user keeps switched on. Every toggle rebuilds the
 * EventLog of rows, reloads the list and refreshes the menu. The done flag from the launch intent
 * chooses between the prompt-driven option set used after a workout and the wider set used for a
 * past run, and it decides whether the news or rating prompt follows on exit.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;

public final class ShareActivity extends AbstractListFragment {

    /**
     * Static, so all instances share it; clearPendingTask unsubscribes it from NotificationCenter
     * and nulls it, so a repeated call does nothing.
     */
    private static ValueSink pendingTask;

    // item ids
    private static final int SHARE_FRIENDS_ID = 0;
    private static final int SHARE_FRIENDS_SWITCH_ID = 1;
    private static final int SHARE_EMAIL_SETTINGS_ID = 2;
    private static final int SHARE_EMAIL_SWITCH_ID = 3;
    private static final int SHARE_EMAIL_PREVIEW_ID = 4;
    private static final int SHARE_TWITTER_SWITCH_ID = 6;
    private static final int SHARE_TWITTER_PREVIEW_ID = 7;
    private static final int SHARE_STRAVA_SETTINGS_ID = 10;
    private static final int SHARE_STRAVA_SWITCH_ID = 11;
    private static final int SHARE_MFP_SETTINGS_ID = 12;
    private static final int SHARE_MFP_SWITCH_ID = 13;
    private static final int SHARE_MFP_PREVIEW_ID = 14;

    // option bits
    private static final int HAS_TWITTER = 1 << 0;
    /**
     * Single-bit masks combined into availableOptions and selectedOptions: a service is on when
     * its bit is set, is added with | and is removed with & ~bit.
     */
    private static final int HAS_EMAIL = 1 << 2;
    private static final int HAS_STRAVA = 1 << 4;
    private static final int HAS_MFP = 1 << 5;
    private static final int HAS_FRIENDS = 1 << 6;

    // request codes
    private static final int PREVIEW_TWITTER_MESSAGE = 0;
    /**
     * Passed to launchForResult and matched in onActivityResult to tell which preview editor
     * answered.
     */
    private static final int SHOW_EMAIL_UPDATES_SHARE = 1;
    private static final int PREVIEW_MYFITNESSPAL_MESSAGE = 2;

    /**
     * Set at the end of submitShare; markStopped reads it so that a completed post does not bring
     * a second post-run prompt.
     */
    private boolean finished;

    /**
     * Read from the launch intent. It picks computeAvailableOptions over computeDefaultOptions,
     * getSharedEmails over getEmailRecipients and the friends notification path, and it decides
     * whether leaving shows the post-run prompt.
     */
    private boolean done;

    /**
     * Run being shared, -1 when the intent carries none; passed to the message builders, uploads
     * and exports.
     */
    private int runId;

    // derived state

    private int availableOptions;

    /**
     * Holds only bits that are also in availableOptions once markStarted has run; it sets the
     * checkbox states, whether preview rows appear, whether the Post item exists and what
     * submitShare sends.
     */
    private int selectedOptions;

    /**
     * Preview texts are filled in markStarted from AutoMessageBuilder and replaced by the editors'
     * results in onActivityResult; submitShare sends the email and MyFitnessPal values as they
     * stand.
     */
    private String twitterMessage;

    private String emailRecipients;

    private String emailSubject;

    private String emailBody;

    private String myFitnessPalMessage;

    /**
     * Sections and rows of the list, rebuilt by buildSettingsRows and queried by the adapter
     * overrides further down.
     */
    private EventLog settingsRows;


    /**
     * Builds the launch intent another screen uses to open this one. postAfterRun chooses the
     * option rule and is stored as the done flag. When the option set is empty, no intent is made
     * and the target reports disabled. computeDefaultOptions never returns zero, so only the
     * post-after-run path can come back disabled.
     */
    private static PostTarget buildTarget(boolean postAfterRun, int id) {

        int options;

        if (postAfterRun) {

            options = computeAvailableOptions();

        } else {

            options = computeDefaultOptions();
        }

        boolean enabled;
        ShareIntent intent;

        if (options != 0) {

            intent = new ShareActivity.ShareIntent();
            intent.setDone(postAfterRun);
            intent.setRunId(id);
            intent.setModal(true);

            enabled = true;

        } else {

            enabled = false;
            intent = null;
        }

        return new PostTarget(enabled, intent);
    }

    static PostTarget getPostTarget(int id) {

        return buildTarget(true, id);
    }

    /**
     * Always enabled, because the default option set is never empty.
     */
    static PostTarget getViewTarget(int id) {

        return buildTarget(false, id);
    }

    static void logInit() {

        AppLog.log("ShareActivity init");
    }

    static void clearPendingTask() {

        if (pendingTask != null) {

            NotificationCenter.unsubscribeAll(pendingTask);
            pendingTask = null;
        }
    }

    /**
     * One preview string for the email row: localized "to" label with the tidied recipients, a
     * blank line, then the localized subject label with the subject and the body on the next line.
     */
    private String buildEmailText() {

        return AppUtils.format("%s %s\n\n%s %s\n%s",
                AppUtils.localize("EmailUpdatesToList"), normalizeRecipients(emailRecipients),
                AppUtils.localize("EmailUpdatesSubject"), emailSubject,
                emailBody
        );
    }

    /**
     * Turns newlines into commas, splits, drops empty entries, trims the rest and rejoins them
     * with ", ". For example, "a,,b\nc" splits to ["a","","b","c"]; the empty entry is removed and
     * the result is "a, b, c". String.split already drops trailing empty strings, so only inner
     * empty entries reach the loop.
     */
    private String normalizeRecipients(String str) {

        String[] arr = str.replace("\n", ",").split(",");
        ArrayList<String> valid = new ArrayList<String>();
        Collections.addAll(valid, arr);

        for (int i = 0; i < valid.size(); i++) {

            String s = valid.get(i);

            if (s == null || s.length() == 0) {

                valid.remove(i);
                // Step back so that the element shifted into slot i is checked on the next pass.
                i--;

            } else {

                valid.set(i, AppUtils.trim(s));
            }
        }

        return AppUtils.join(valid, ", ");
    }

    /**
     * Recipients for sharing a past run: the configured email-updates list when it has recipients,
     * merged with the pending address from RegisterActivity. The result stays null when
     * Activity2.isSelectedOfflineEnabled() is true or when neither source supplies an address.
     */
    private static String getEmailRecipients() {

        String emails = null;

        if (!Activity2.isSelectedOfflineEnabled()) {

            if (EmailUpdates.hasRecipients()) {

                emails = EmailUpdates.getToList();
            }

            String pendingEmail = RegisterActivity.getPendingEmail();

            if (pendingEmail != null && pendingEmail.length() > 0) {

                // For example, list "a@x" and pending "b@y" give "a@x,b@y" when rangeOf reports
                // location Integer.MAX_VALUE for "b@y" in "a@x"; any other location leaves the
                // list as it was.
                if (emails == null || emails.length() <= 0) {

                    emails = pendingEmail;

                } else if (AppUtils.rangeOf(emails, pendingEmail).location == Integer.MAX_VALUE) {

                    emails = emails + AppUtils.format(",%s", pendingEmail);
                }
            }
        }

        return emails;
    }

    /**
     * Same merge as getEmailRecipients, but the configured list counts only when email updates are
     * also set to send on done; used when done is true. With send-on-done off, the result is just
     * the pending address or null.
     */
    static String getSharedEmails() {

        String emails = null;

        if (!Activity2.isSelectedOfflineEnabled()) {

            if (EmailUpdates.hasRecipients() && EmailUpdates.getSendOnDone()) {

                emails = EmailUpdates.getToList();
            }

            String pendingEmail = RegisterActivity.getPendingEmail();

            if (pendingEmail != null && pendingEmail.length() > 0) {

                if (emails == null || emails.length() <= 0) {

                    emails = pendingEmail;

                } else if (AppUtils.rangeOf(emails, pendingEmail).location == Integer.MAX_VALUE) {

                    emails = emails + AppUtils.format(",%s", pendingEmail);
                }
            }
        }

        return emails;
    }

    /**
     * Options offered after a workout. The first pass sets a bit only for a service whose policy
     * asks for a prompt. Only if such a bit is set does the second pass add friends and each
     * service set to send without asking. For example, Strava on Always with nothing on Prompt
     * leaves 0, so getPostTarget reports disabled. Adding email with prompt-on-done gives
     * HAS_EMAIL | HAS_STRAVA, plus HAS_FRIENDS when friends are ready.
     */
    private static int computeAvailableOptions() {

        int options = 0;

        if (EmailUpdates.isConfigured() && EmailUpdates.getSendOnDone() && EmailUpdates.getPromptOnDone()) {

            options |= HAS_EMAIL;
        }

        ConsentLevel stravaPolicy = StravaLink.getDoneUpload();

        if (StravaLink.isConnected() && stravaPolicy == ConsentLevel.Prompt) {

            options |= HAS_STRAVA;
        }

        ConsentLevel mfpPolicy = MyFitnessPalLink.getSendState();

        if (MyFitnessPalLink.canUpload() && mfpPolicy == ConsentLevel.Prompt) {

            options |= HAS_MFP;
        }

        if ((options & HAS_TWITTER) != 0 || (options & 2) != 0
                || (options & HAS_EMAIL) != 0 || (options & 8) != 0
                || (options & HAS_STRAVA) != 0 || (options & HAS_MFP) != 0) {

            if (FriendsManager.isFriendsReady()) {

                options |= HAS_FRIENDS;
            }

            // Email that sends on done without a prompt is still included once another service has
            // triggered the screen.
            if (EmailUpdates.isConfigured() && EmailUpdates.getSendOnDone()) {

                options |= HAS_EMAIL;
            }

            if (StravaLink.isConnected() && stravaPolicy == ConsentLevel.Always) {

                options |= HAS_STRAVA;
            }

            if (MyFitnessPalLink.canUpload() && mfpPolicy == ConsentLevel.Always) {

                options |= HAS_MFP;
            }
        }

        return options;
    }

    /**
     * Options for sharing a past run: each service that is connected, ready or has recipients,
     * with no policy checks. The value starts at 2, so the result is never zero.
     */
    private static int computeDefaultOptions() {

        int options = 2;

        if (FriendsManager.isFriendsReady()) {

            options |= HAS_FRIENDS;
        }

        if (AppUtils.isNotEmpty(getEmailRecipients())) {

            options |= HAS_EMAIL;
        }

        if (StravaLink.isConnected()) {

            options |= HAS_STRAVA;
        }

        if (MyFitnessPalLink.canUpload()) {

            options |= HAS_MFP;
        }

        return options;
    }

    /**
     * Rebuilds the row model from scratch, one section per service, each started by startMarker.
     * An available service gets its switch row; otherwise it gets a settings row that opens its
     * configuration. Email and MyFitnessPal add a preview row right after the switch only while
     * selected. The order is friends, email, then MyFitnessPal before Strava for walk apps and
     * Strava first otherwise. The MyFitnessPal section exists only when
     * MyFitnessPalLink.isAllowed().
     */
    private void buildSettingsRows() {

        settingsRows = EventLog.create();
        settingsRows.startMarker();

        if ((availableOptions & HAS_FRIENDS) != 0) {

            // 1 and 0 are SHARE_FRIENDS_SWITCH_ID and SHARE_FRIENDS_ID; 3 and 2 below are the
            // email switch and settings ids.
            settingsRows.addEntry(1, AppUtils.localize("Friends"));

        } else {

            settingsRows.addEntry(0, AppUtils.localize("Friends"));
        }

        settingsRows.startMarker();

        if ((availableOptions & HAS_EMAIL) != 0) {

            settingsRows.addEntry(3, AppUtils.localize("ShareEmailUpdates"));

            if ((selectedOptions & HAS_EMAIL) != 0) {

                // Preview rows go in through addKey and get their text in bindItem from the
                // current message fields.
                settingsRows.addKey(SHARE_EMAIL_PREVIEW_ID);
            }

        } else {

            settingsRows.addEntry(2, AppUtils.localize("ShareEmailUpdates"));
        }

        if (AppUtils.getAppType() == ActivityType2.Walk) {

            if (MyFitnessPalLink.isAllowed()) {

                settingsRows.startMarker();

                if ((availableOptions & HAS_MFP) != 0) {

                    settingsRows.addEntry(SHARE_MFP_SWITCH_ID, AppUtils.localize("TabMyFitnessPal"));

                    if ((selectedOptions & HAS_MFP) != 0) {

                        settingsRows.addKey(SHARE_MFP_PREVIEW_ID);
                    }

                } else {

                    settingsRows.addEntry(SHARE_MFP_SETTINGS_ID, AppUtils.localize("TabMyFitnessPal"));
                }
            }

            settingsRows.startMarker();

            if ((availableOptions & HAS_STRAVA) != 0) {

                settingsRows.addEntry(SHARE_STRAVA_SWITCH_ID, AppUtils.localize("TabStrava"));

            } else {

                settingsRows.addEntry(SHARE_STRAVA_SETTINGS_ID, AppUtils.localize("TabStrava"));
            }

        } else {

            settingsRows.startMarker();

            if ((availableOptions & HAS_STRAVA) != 0) {

                settingsRows.addEntry(SHARE_STRAVA_SWITCH_ID, AppUtils.localize("TabStrava"));

            } else {

                settingsRows.addEntry(SHARE_STRAVA_SETTINGS_ID, AppUtils.localize("TabStrava"));
            }

            if (MyFitnessPalLink.isAllowed()) {

                settingsRows.startMarker();

                if ((availableOptions & HAS_MFP) != 0) {

                    settingsRows.addEntry(SHARE_MFP_SWITCH_ID, AppUtils.localize("TabMyFitnessPal"));

                    if ((selectedOptions & HAS_MFP) != 0) {

                        settingsRows.addKey(SHARE_MFP_PREVIEW_ID);
                    }

                } else {

                    settingsRows.addEntry(SHARE_MFP_SETTINGS_ID, AppUtils.localize("TabMyFitnessPal"));
                }
            }
        }
    }

    /**
     * Switch rows: bindItem gives them a checkbox and onItemUpdated ignores taps on them.
     */
    private boolean isPostRow(int id) {

        return id == SHARE_TWITTER_SWITCH_ID || id == SHARE_EMAIL_SWITCH_ID
                || id == SHARE_STRAVA_SWITCH_ID || id == SHARE_MFP_SWITCH_ID
                || id == SHARE_FRIENDS_SWITCH_ID;
    }

    /**
     * Rows that show their stored title with a disclosure arrow. A row that is neither a switch
     * row nor one of these is treated as a preview row in bindItem.
     */
    private boolean isInfoRow(int id) {

        return id == SHARE_FRIENDS_ID || id == SHARE_EMAIL_SETTINGS_ID
                || id == 5 || id == SHARE_STRAVA_SETTINGS_ID
                || id == SHARE_MFP_SETTINGS_ID;
    }

    /**
     * Makes the platform call onCreateOptionsMenu again, so the Post item follows selectedOptions.
     */
    private void refreshMenu() {

        invalidateOptionsMenu();
    }

    /**
     * Sets up a cell by row kind: switch rows get a checkbox showing the matching bit of
     * selectedOptions, info rows get their stored title, and the rest get the current preview
     * text. A new cell is made only when none is passed in.
     */
    @Override
    TableCell bindItem(int section, int row, TableCell cell) {

        int id = settingsRows.findIdByPair(section, row);

        boolean postRow = isPostRow(id);
        boolean infoRow = isInfoRow(id);

        if (cell == null) {

            cell = new TableCell(getActivityContext());
        }

        if (postRow) {

            cell.setSelectionStyle(TableCell.SelectionStyle.None);

            cell.setText(settingsRows.textAt(section, row));

            switch (id) {

                case SHARE_FRIENDS_SWITCH_ID:

                    cell.createAccessory(((selectedOptions & HAS_FRIENDS) != 0), new ToggleCheckBox.CheckedChangeListener() {

                        @Override
                        boolean onCheckedChange(ToggleCheckBox cell, boolean isChecked) {

                            if (isChecked) {

                                selectedOptions |= HAS_FRIENDS;

                            } else {

                                selectedOptions &= ~HAS_FRIENDS;
                            }

                            // Rebuild before reloading: switching email or MyFitnessPal adds or
                            // removes its preview row, and the old model would give the list wrong
                            // counts. The menu refresh then shows or hides Post.
                            buildSettingsRows();
                            TableView.reloadData(getListView());
                            refreshMenu();

                            return true;
                        }
                    });

                    break;

                case SHARE_EMAIL_SWITCH_ID:

                    cell.createAccessory(((selectedOptions & HAS_EMAIL) != 0), new ToggleCheckBox.CheckedChangeListener() {

                        @Override
                        boolean onCheckedChange(ToggleCheckBox cell, boolean isChecked) {

                            if (isChecked) {

                                selectedOptions |= HAS_EMAIL;

                            } else {

                                selectedOptions &= ~HAS_EMAIL;
                            }

                            buildSettingsRows();
                            TableView.reloadData(getListView());
                            refreshMenu();

                            return true;
                        }
                    });

                    break;

                case SHARE_TWITTER_SWITCH_ID:

                    cell.createAccessory(((selectedOptions & HAS_TWITTER) != 0), new ToggleCheckBox.CheckedChangeListener() {

                        @Override
                        boolean onCheckedChange(ToggleCheckBox cell, boolean isChecked) {

                            if (isChecked) {

                                selectedOptions |= HAS_TWITTER;

                            } else {

                                selectedOptions &= ~HAS_TWITTER;
                            }

                            buildSettingsRows();
                            TableView.reloadData(getListView());
                            refreshMenu();

                            return true;
                        }
                    });

                    break;

                case SHARE_STRAVA_SWITCH_ID:

                    cell.createAccessory(((selectedOptions & HAS_STRAVA) != 0), new ToggleCheckBox.CheckedChangeListener() {

                        @Override
                        boolean onCheckedChange(ToggleCheckBox cell, boolean isChecked) {

                            if (isChecked) {

                                selectedOptions |= HAS_STRAVA;

                            } else {

                                selectedOptions &= ~HAS_STRAVA;
                            }

                            buildSettingsRows();
                            TableView.reloadData(getListView());
                            refreshMenu();

                            return true;
                        }
                    });

                    break;

                case SHARE_MFP_SWITCH_ID:

                    cell.createAccessory(((selectedOptions & HAS_MFP) != 0), new ToggleCheckBox.CheckedChangeListener() {

                        @Override
                        boolean onCheckedChange(ToggleCheckBox cell, boolean isChecked) {

                            if (isChecked) {

                                selectedOptions |= HAS_MFP;

                            } else {

                                selectedOptions &= ~HAS_MFP;
                            }

                            buildSettingsRows();
                            TableView.reloadData(getListView());
                            refreshMenu();

                            return true;
                        }
                    });

                    break;
            }

        } else if (infoRow) {

            cell.setText((String)settingsRows.valueAtPair(section, row));
            cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
            cell.setSelectionStyle(TableCell.SelectionStyle.Blue);

        } else {

            // Preview rows open an editor on tap; their text comes from fields that
            // onActivityResult may have replaced.
            cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
            cell.applyTextColorForState();

            switch (id) {

                case SHARE_EMAIL_PREVIEW_ID:
                    cell.setText(buildEmailText());
                    break;

                case SHARE_TWITTER_PREVIEW_ID:
                    cell.setText(twitterMessage);
                    break;

                case SHARE_MFP_PREVIEW_ID:
                    cell.setText(myFitnessPalMessage);
                    break;
            }
        }

        return cell;
    }

    /**
     * Handles a tap. Switch rows return at once because their checkbox listener already updates
     * the selection. Settings rows open the matching configuration screen modally. Preview rows
     * open an editor for a result with sending turned off, so the editor only hands the edited
     * text back to onActivityResult.
     */
    @Override
    void onItemUpdated(int section, int row, TableCell cell) {

        int id = settingsRows.findIdByPair(section, row);

        if (isPostRow(id)) {

            return;
        }

        switch (id) {

            case SHARE_FRIENDS_ID:

                FriendsTabActivity.FriendsTabRoute intent

                        = new FriendsTabActivity.FriendsTabRoute();

                intent.setModal(true);
                intent.start(getActivityContext());
                break;

            case SHARE_TWITTER_PREVIEW_ID:

                ComposeActivity.ComposeIntent twitter = new ComposeActivity.ComposeIntent();
                twitter.setSendTwitter(false);
                twitter.setTitle2(AppUtils.localize("TabTwitter"));
                twitter.setText2(twitterMessage);
                twitter.setSubmitButtonTitle(AppUtils.localize("OK"));
                twitter.setModal(true);
                twitter.launchForResult(this, PREVIEW_TWITTER_MESSAGE);
                break;

            case SHARE_EMAIL_SETTINGS_ID:

                EmailUpdatesSettingsActivity.SettingsActivityLauncher emailSettings

                        = new EmailUpdatesSettingsActivity.SettingsActivityLauncher();

                emailSettings.setModal(true);
                emailSettings.start(getActivityContext());
                break;

            case SHARE_EMAIL_PREVIEW_ID:

                EmailUpdatesShareActivity.ShareRequest emailUpdates

                        = new EmailUpdatesShareActivity.ShareRequest();

                // With send off, the email editor returns recipients, subject and body instead of
                // sending; submitShare sends them later.
                emailUpdates.setSend(false);
                emailUpdates.setTitle4(AppUtils.localize("TabEmailUpdates"));
                emailUpdates.setRequestToList(emailRecipients);
                emailUpdates.setSubject(emailSubject);
                emailUpdates.setMessage(emailBody);
                emailUpdates.setSubmitButtonTitle(AppUtils.localize("OK"));
                emailUpdates.setModal(true);
                emailUpdates.launchForResult(this, SHOW_EMAIL_UPDATES_SHARE);
                break;

            case SHARE_STRAVA_SETTINGS_ID:

                StravaActivity.StravaActivityKey strava = new StravaActivity.StravaActivityKey();
                strava.setModal(true);
                strava.start(getActivityContext());
                break;

            case SHARE_MFP_PREVIEW_ID:

                ComposeActivity.ComposeIntent mfp = new ComposeActivity.ComposeIntent();
                mfp.setSendMyFitnessPal(false);
                mfp.setTitle2(AppUtils.localize("TabMyFitnessPal"));
                mfp.setText2(myFitnessPalMessage);
                mfp.setSubmitButtonTitle(AppUtils.localize("OK"));
                mfp.setModal(true);
                mfp.launchForResult(this, PREVIEW_MYFITNESSPAL_MESSAGE);
                break;

            case SHARE_MFP_SETTINGS_ID:

                MyFitnessPalActivity.MyFitnessPalActivityLauncher fitnessPal = new MyFitnessPalActivity.MyFitnessPalActivityLauncher();
                fitnessPal.setModal(true);
                fitnessPal.start(getActivityContext());
                break;
        }
    }

    /**
     * Adapter hooks that read the EventLog: total size, rows in one section, section count and the
     * row id at a position.
     */
    @Override
    int getItemCount() {

        return settingsRows.sizeHint();
    }

    @Override
    int getItemType(int section) {

        return settingsRows.countInMarker(section);
    }

    @Override
    int getSpanCount() {

        return settingsRows.markerCount();
    }

    @Override
    int getPosition(int section, int row) {

        return settingsRows.findIdByPair(section, row);
    }

    /**
     * Stores edited text from a preview editor and reloads the list; any result other than
     * RESULT_OK leaves the current messages as they are.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {

            return;
        }

        switch (requestCode) {

            case PREVIEW_TWITTER_MESSAGE:

                ComposeActivity.ComposeResult twitter = new ComposeActivity.ComposeResult(data);
                twitterMessage = twitter.getText();
                TableView.reloadData(getListView());
                break;

            case SHOW_EMAIL_UPDATES_SHARE:

                EmailUpdatesShareActivity.ShareResult emailUpdates

                        = new EmailUpdatesShareActivity.ShareResult(data);

                // All three email fields are replaced together, including any recipients edited in
                // the editor.
                emailRecipients = emailUpdates.getToList();
                emailSubject = emailUpdates.getSubject();
                emailBody = emailUpdates.getMessage();
                TableView.reloadData(getListView());
                break;

            case PREVIEW_MYFITNESSPAL_MESSAGE:

                ComposeActivity.ComposeResult mfp = new ComposeActivity.ComposeResult(data);
                myFitnessPalMessage = mfp.getText();
                TableView.reloadData(getListView());
                break;
        }
    }

    /**
     * Adds Post only while at least one bit is selected; otherwise the menu stays empty and the
     * screen can only be left through back or home.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if ((selectedOptions & HAS_TWITTER) != 0 || (selectedOptions & 2) != 0
                || (selectedOptions & 8) != 0 || (selectedOptions & HAS_EMAIL) != 0
                || (selectedOptions & HAS_STRAVA) != 0 || (selectedOptions & HAS_MFP) != 0
                || (selectedOptions & HAS_FRIENDS) != 0) {

            MenuItem item = menu.add(AppUtils.localize("Post"));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    submitShare();
                    return true;
                }
            });
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        settingsRows = null;
        twitterMessage = null;
        emailRecipients = null;
        emailSubject = null;
        emailBody = null;
        myFitnessPalMessage = null;
    }

    /**
     * Reads the done flag and run id from the launch intent before computing options, since done
     * picks the option rule. Every available service starts selected; markStarted then recomputes
     * both masks.
     */
    @Override
    void onContentReady() {
        super.onContentReady();

        TableView listView = getListView();
        listView.setStyle(TableView.TableStyle.Grouped);

        ShareIntent intent

                = new ShareIntent(getIntent());

        done = intent.isDone();
        runId = intent.getRunId();

        availableOptions = (done ? computeAvailableOptions() : computeDefaultOptions());

        selectedOptions = availableOptions;
        setTitle(AppUtils.localize("Post"));
    }

    /**
     * Follow-up once the flow for a finished workout ends. It refreshes RunModel, then either
     * queues the news screen to open on the next MeterBaseActivity when news is due or, failing
     * that, shows the rating prompt when RateAppPrompt allows it. At most one of the two appears
     * per call.
     */
    private void showPostPrompt() {

        RunModel.refresh(false, false, false);

        NewsActivity.NewsConfig config = new NewsActivity.NewsConfig();

        if (config.isDoneNewsDue()) {

            MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {

                @Override
                void run(MeterBaseActivity activity) {

                    NewsActivity.NewsActivityLauncher newsActivity = new NewsActivity.NewsActivityLauncher();
                    newsActivity.setModal(true);
                    newsActivity.launch(activity);
                }
            });

        } else if (RateAppPrompt.shouldRequestReview()) {

            RateAppPrompt.showRatePrompt();
        }
    }

    /**
     * Posts the run to each selected service, then closes. Email and MyFitnessPal each report
     * which export files their messages link to. The flags are ORed, so each export type is queued
     * once even when both services need it. For example, email wanting GPX and MyFitnessPal
     * wanting GPX and CSV give one GPX and one CSV export.
     */
    private void submitShare() {

        if ((selectedOptions & HAS_FRIENDS) != 0) {

            AppLog.logWithTag("ShareActivity share", "friends");

            if (done) {

                FriendsManager.notifyWorkoutDone();

            } else {

                // For a past run, only this run is passed, in a one-element list; done is always
                // false on this branch.
                ArrayList<Integer> runIds = new ArrayList<Integer>();
                runIds.add(runId);
                FriendsManager.requestNotificationForRuns(runIds, done, true);
            }
        }

        boolean shareMap = false;
        boolean shareGpx = false;
        boolean shareTcx = false;
        boolean shareFit = false;
        boolean shareCsv = false;

        if ((selectedOptions & HAS_EMAIL) != 0) {

            AppLog.logWithTag("ShareActivity share", "emailUpdates");

            // Email and MyFitnessPal both use the OnDone context, for sending and for the link
            // checks.
            LapEvent shareContext = LapEvent.OnDone;

            EmailUpdates.sendEmail(emailBody, emailSubject, emailRecipients, shareContext);
            shareMap = EmailUpdates.hasMapLink(shareContext);
            shareGpx = EmailUpdates.hasGpxLink(shareContext);
            shareTcx = EmailUpdates.hasTcxLink(shareContext);
            shareFit = EmailUpdates.hasFitLink(shareContext);
            shareCsv = EmailUpdates.hasCsvLink(shareContext);
        }

        if ((selectedOptions & HAS_STRAVA) != 0) {

            AppLog.logWithTag("ShareActivity share", "strava");
            StravaLink.uploadActivity(runId);
        }

        if ((selectedOptions & HAS_MFP) != 0) {

            AppLog.logWithTag("ShareActivity share", "myFitnessPal");
            MyFitnessPalLink.uploadActivity(runId, myFitnessPalMessage);

            LapEvent shareContext = LapEvent.OnDone;

            if (MyFitnessPalLink.hasMapLink(shareContext)) {

                shareMap = true;
            }

            if (MyFitnessPalLink.hasGpxLink(shareContext)) {

                shareGpx = true;
            }

            if (MyFitnessPalLink.hasTcxLink(shareContext)) {

                shareTcx = true;
            }

            if (MyFitnessPalLink.hasFitLink(shareContext)) {

                shareFit = true;
            }

            if (MyFitnessPalLink.hasCsvLink(shareContext)) {

                shareCsv = true;
            }
        }

        if (done) {

            showPostPrompt();
        }

        if (shareMap) {

            RunStore.queueKmlExport(runId, LapEvent.OnDone);
        }

        if (shareGpx) {

            RunStore.queueGpxExport(runId);
        }

        if (shareTcx) {

            RunStore.queueTcxExport(runId);
        }

        if (shareFit) {

            RunStore.queueFitExport(runId);
        }

        if (shareCsv) {

            RunStore.queueCsvExport(runId);
        }

        finish();

        // markStopped checks this so it skips its own prompt after a post.
        finished = true;
    }

    /**
     * Shows the post-run prompt when the screen stops without a post, but only for a finished
     * workout and only when the launch intent's activity index is 0 or 1.
     */
    @Override
    void markStopped() {
        super.markStopped();

        int launchMode = new ShareIntent(getIntent()).getActivityIndex();

        if (launchMode >= 0 && launchMode <= 1 && !finished && done) {

            showPostPrompt();
        }
    }

    /**
     * Leaving through home still shows the post-run prompt for a finished workout, before the base
     * class handles the navigation.
     */
    @Override
    void onHomeSelected() {

        if (done) {

            showPostPrompt();
        }

        super.onHomeSelected();
    }

    /**
     * Back follows the same rule as home: the prompt first for a finished workout, then the
     * default back behaviour.
     */
    @Override
    public void onBackPressed() {

        if (done) {

            showPostPrompt();
        }

        super.onBackPressed();
    }

    /**
     * Options are recomputed on every start, for example after returning from a settings screen.
     * Any bit that became available between runs of this method is turned on, so a service that
     * just became available starts selected. A bit that disappeared is cleared from
     * selectedOptions.
     */
    @Override
    void markStarted() {
        super.markStarted();

        int options;

        if (done) {

            options = computeAvailableOptions();

        } else {

            options = computeDefaultOptions();
        }

        // For example, with availableOptions HAS_EMAIL|HAS_STRAVA (20), a selection of only
        // HAS_EMAIL (4) after Strava was switched off, and new options HAS_EMAIL|HAS_MFP (36): 36
        // & ~20 = 32 adds MyFitnessPal, 4 | 32 = 36, and & 36 keeps 36. A Strava switch the user
        // turned off stays off for as long as Strava remains available.
        selectedOptions = (selectedOptions | (options & ~availableOptions)) & options;
        availableOptions = options;

        // Each start rebuilds the default messages, only for the services now available.
        if ((availableOptions & HAS_TWITTER) != 0) {

            twitterMessage = AutoMessageBuilder.createIndexed(runId, ShareType.Twitter, LapEvent.OnDone).getTitle();
        }

        if ((availableOptions & HAS_EMAIL) != 0) {

            AutoMessageBuilder builder = AutoMessageBuilder.createIndexed(runId, ShareType.Email, LapEvent.OnDone);
            // After a workout, recipients follow send-on-done through getSharedEmails; for a past
            // run, any configured or pending address is used.
            emailRecipients = done? getSharedEmails() : getEmailRecipients();
            emailSubject = RunStore.buildRunTitle(runId, ViewType.Run);
            emailBody = builder.getTitle();
        }

        if ((availableOptions & HAS_MFP) != 0) {

            AutoMessageBuilder builder = AutoMessageBuilder.createIndexed(runId, ShareType.MyFitnessPalMessage, LapEvent.OnDone);
            myFitnessPalMessage = builder.getTitle();
        }

        // Rows are rebuilt after both masks are final, so switch states and preview rows match the
        // reconciled selection.
        buildSettingsRows();
        TableView.reloadData(getListView());
        refreshMenu();
    }

    /**
     * Returned by getPostTarget and getViewTarget: target is the ShareIntent to launch, and
     * buildTarget leaves it null exactly when isEnabled is false.
     */
    static final class PostTarget {

        private final boolean hasTarget;
        private final MeterBaseActivity.ActivityIntentExtras target;

        PostTarget(boolean hasTarget, MeterBaseActivity.ActivityIntentExtras target) {

            this.hasTarget = hasTarget;
            this.target = target;
        }

        MeterBaseActivity.ActivityIntentExtras getTarget() {

            return target;
        }

        boolean isEnabled() {

            return hasTarget;
        }
    }

    /**
     * Typed access to this screen's intent extras, stored under keys from prefixedKey; missing
     * extras read as done false and run id -1.
     */
    static final class ShareIntent extends MeterBaseActivity.ActivityIntentExtras {

        ShareIntent() {

            super(ShareActivity.class);
        }

        ShareIntent(Intent intent) {

            super(intent);
        }

        boolean isDone() {

            return getIntent2().getBooleanExtra(prefixedKey("done"), false);
        }

        int getRunId() {

            return getIntent2().getIntExtra(prefixedKey("runID"), -1);
        }

        void setDone(boolean done) {

            getIntent2().putExtra(prefixedKey("done"), done);
        }

        void setRunId(int runId) {

            getIntent2().putExtra(prefixedKey("runID"), runId);
        }
    }
}
