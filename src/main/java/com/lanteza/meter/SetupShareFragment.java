/*
 * Builds a grouped settings table for sharing options: email update recipients, Strava and
 * MyFitnessPal connections, calendar sync and, in test builds, a health toggle. buildRows fills an
 * EventLog with keyed sections and rows, and every table callback maps a (section, row) pair back
 * to a row id through it. A tap stores the row id in selectedType and then opens a connect or
 * disconnect dialog or the address editor; onActivityResult and the resume callback use that id to
 * finish the flow. Resume, pause, dialog choices and two subscribed notifications all rebuild the
 * rows and reload the table.
 */
package com.lanteza.meter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class SetupShareFragment extends GridSelectionFragment
{
    static final class SetupShareStub extends ObservingFragment.DialogArgs
    {
    }

    @Override
    void markResumed()
    {
        super.markResumed();
        final SetupShareFragment ro = this;
        // After resuming, the callback finishes a Strava connect started from this screen
        // (selectedType 3), then rebuilds the rows.
        showDialog(0.1, new DelayedRunner.Callback()
        {
            @Override
            void invoke(Object t)
            {
                if (ro.selectedType == 3)
                {
                    StravaLink.handleOpenUrl();
                }
                ro.reloadRows();
            }
        });
    }

    @Override
    void markPaused()
    {
        super.markPaused();
        reloadRows();
    }

    /**
     * Rebuilt from scratch by buildRows and set to null in onDestroy; every table callback reads
     * it.
     */
    private EventLog rows;

    private String getEmailSummary()
    {
        String list = EmailUpdates.getToList();
        // A blank recipient list is shown as a localized prompt, so the email row always has text.
        if (AppUtils.isBlank(list))
        {
            list = AppUtils.localize("EmailUpdatesEnterRecipients");
        }
        return list;
    }

    private void reloadRows()
    {
        // The rows must be rebuilt before the reload, because the table callbacks read this.rows.
        buildRows();

        TableView.reloadData(this.getContentView());
    }

    private void buildRows()
    {
        final SetupShareFragment ro = this;
        // A fresh log on each build keeps entries from piling up across reloads.
        this.rows = EventLog.create();

        // Section keys 0 to 3 match SectionId, and entry ids match MarkerId.
        this.rows.startKeyedMarker(0);
        this.rows.addEntry(0, getEmailSummary());

        this.rows.startKeyedMarker(1);
        // Walk workouts list MyFitnessPal before Strava; other types list Strava first.
        if (AppUtils.getWorkoutType() == ActivityType2.Walk)
        {
            if (MyFitnessPalLink.isAllowed())
            {
                // The row id follows connection state: MyFitnessPal uses 2 with credentials and 1
                // without, and Strava uses 3 without a token and 4 with one.
                ro.rows.addEntry(MyFitnessPalLink.hasCredentials() ? 2 : 1, AppUtils.localize("TabMyFitnessPal"));
            }
            ro.rows.addEntry(!StravaLink.hasAccessToken() ? 3 : 4, AppUtils.localize("TabStrava"));
        }
        else
        {
            ro.rows.addEntry(!StravaLink.hasAccessToken() ? 3 : 4, AppUtils.localize("TabStrava"));
            if (MyFitnessPalLink.isAllowed())
            {
                ro.rows.addEntry(MyFitnessPalLink.hasCredentials() ? 2 : 1, AppUtils.localize("TabMyFitnessPal"));
            }
        }


        // The calendar and health sections are optional, so the table has two to four sections.
        if (FeatureGate.isSupportedOnPlatform(Feature.CalendarSync))
        {
            this.rows.startKeyedMarker(2);
            this.rows.addEntry(9, AppUtils.localize("CalendarSettingsSyncOnDone"));
        }

        if (FeatureFlags.isTestBuild())
        {
            this.rows.startKeyedMarker(3);
            this.rows.addEntry(10, AppUtils.localize("SettingsHealthSaveOnDone"));
        }
    }

    @Override
    TableCell getItemAt(int section, int row, TableCell reusableCell)
    {
        // The id found here chooses both the style of a new cell and its content.
        int id = this.rows.findIdByPair(section, row);
        // A new cell is built only when none is reused; since getItemViewType returns the same id,
        // a reused cell already has the matching style.
        if (reusableCell == null)
        {
            switch (id)
            {
                default:
                {
                    reusableCell = new TableCell(this.requireContext());
                    reusableCell.setSelectionStyle(TableCell.SelectionStyle.None);
                    reusableCell.setAccessoryType(TableCell.AccessoryType.None);
                    break;
                }
                // The email and connect rows get a blue selection and a disclosure indicator; the
                // calendar (9) and health (10) rows fall to the default case with no selection,
                // since their toggles handle input.
                case MarkerId.EMAIL_UPDATES:
                case MarkerId.MFP_CONNECT:
                case MarkerId.STRAVA_CONNECT:
                case 7:
                {
                    reusableCell = new TableCell(this.requireContext());
                    reusableCell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    reusableCell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                    break;
                }
                // The disconnect rows use the Value1 style so they can show the detail text set
                // below.
                case MarkerId.MFP_DISCONNECT:
                case MarkerId.STRAVA_DISCONNECT:
                case 8:
                {
                    reusableCell = new TableCell(this.requireContext());
                    reusableCell.setStyle(TableCell.CellStyle.Value1);
                    reusableCell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    reusableCell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                    break;
                }
            }
        }

        reusableCell.setText(this.rows.textAt(section, row));
        // The image is cleared before the switch so a reused cell does not keep a previous row's
        // icon.
        reusableCell.setImage(null);

        switch (id)
        {
            case MarkerId.EMAIL_UPDATES:
            {
                reusableCell.setImage(AppUtils.loadIcon("tab_email_updates.png"));
                break;
            }
            case MarkerId.MFP_CONNECT:
            {
                reusableCell.setImage(AppUtils.loadIcon("tab_my_fitness_pal.png"));
                break;
            }
            case MarkerId.STRAVA_CONNECT:
            {
                reusableCell.setImage(AppUtils.loadIcon("tab_strava.png"));
                break;
            }
            case MarkerId.STRAVA_DISCONNECT:
            {
                reusableCell.setImage(AppUtils.loadIcon("tab_strava.png"));
                reusableCell.setDetailText(StravaLink.getUsername());
                break;
            }
            case MarkerId.MFP_DISCONNECT:
            {
                reusableCell.setImage(AppUtils.loadIcon("tab_my_fitness_pal.png"));
                reusableCell.setDetailText(AppUtils.localize("MyFitnessPalConnectedShort"));
                break;
            }
            case MarkerId.CALENDAR_SYNC:
            {
                reusableCell.setImage(AppUtils.loadIcon("tab_calendar.png"));
                // The toggle starts from the stored sync setting and writes each change back
                // through CalendarSettings.
                reusableCell.createAccessory(CalendarSettings.isSyncEnabled(), new ToggleCheckBox.CheckedChangeListener()
                {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox control, boolean checked)
                    {
                        CalendarSettings.setSyncEnabled(checked);

                        if (checked)
                        {
                            CalendarSettings.isFeatureEnabled(false);
                        }

                        return true;
                    }
                });

                break;
            }
            case MarkerId.HEALTH_SAVE:
            {
                reusableCell.setImage(AppUtils.loadIcon("tab_health.png"));
                // The health toggle starts from FeatureFlags.isDebugBuild() and each change is
                // passed to setDemoMode.
                reusableCell.createAccessory(FeatureFlags.isDebugBuild(),
                        new ToggleCheckBox.CheckedChangeListener()
                        {
                            @Override
                            boolean onCheckedChange(ToggleCheckBox control, boolean checked)
                            {
                                FeatureFlags.setDemoMode(checked);

                                return true;
                            }
                        });
                break;
            }
        }

        return reusableCell;
    }

    private int selectedType;

    @Override
    void setItemAt(int section, int row, TableCell cell)
    {
        int id = this.rows.findIdByPair(section, row);
        // Stored for every tap so that onActivityResult and the resume callback know which row
        // started the flow.
        this.selectedType = id;
        switch (id)
        {
            case MarkerId.EMAIL_UPDATES:
            {
                EmailAddressListEditActivity.EditIntent intent = new EmailAddressListEditActivity.EditIntent();
                intent.setAddressList(EmailUpdates.getToList());
                intent.setName(null);
                intent.setEditing(true);
                // Request code 0 is not checked later; the result is routed by selectedType
                // instead.
                intent.launchFromFragment(this, 0);

                break;
            }
            case MarkerId.MFP_CONNECT:
            {
                ChoiceDialog alert = new ChoiceDialog(this.requireContext());
                alert.addItem(1, AppUtils.localize("MyFitnessPalConnect"));
                alert.addItemWithValue(11, AppUtils.localize("Cancel"));

                alert.setListener(new ChoiceDialog.ChoiceListener()
                {
                    @Override
                    void onItemSelected(int itemIndex)
                    {
                        // Only the choice added with 1 acts; Cancel, added with 11, closes the
                        // dialog with no effect.
                        if (itemIndex == 1)
                        {
                            MyFitnessPalLink.connect(SetupShareFragment.this.getActivity());
                            // Rows are rebuilt at once; the MyFitnessPalConnectedNotification
                            // subscription rebuilds them again when the connection completes.
                            reloadRows();

                            Analytics.logEvent("ab_setup_share_mfp");
                            Analytics.logEvent("setupDidMyFitnessPal");
                        }
                    }
                });

                alert.show();

                break;
            }
            case MarkerId.STRAVA_CONNECT:
            {
                ChoiceDialog alert = new ChoiceDialog(this.requireContext());
                alert.addItem(3, AppUtils.localize("StravaConnect"));
                alert.addItemWithValue(11, AppUtils.localize("Cancel"));

                alert.setListener(new ChoiceDialog.ChoiceListener()
                {
                    @Override
                    void onItemSelected(int itemIndex)
                    {
                        if (itemIndex == 3)
                        {
                            // Authorization continues outside this screen;
                            // StravaLoggedInNotification and the resume callback refresh the rows
                            // afterwards.
                            StravaLink.startAuthorization(SetupShareFragment.this.requireContext());
                            reloadRows();

                            Analytics.logEvent("ab_setup_share_strava");
                            Analytics.logEvent("setupDidStrava");
                        }
                    }
                });

                alert.show();

                break;
            }
            case MarkerId.STRAVA_DISCONNECT:
            {
                ChoiceDialog alert = new ChoiceDialog(this.requireContext());
                alert.addItem(4, AppUtils.localize("StravaDisconnect"));
                alert.addItemWithValue(11, AppUtils.localize("Cancel"));

                alert.setListener(new ChoiceDialog.ChoiceListener()
                {
                    @Override
                    void onItemSelected(int itemIndex)
                    {
                        if (itemIndex == 4)
                        {
                            // After the tokens are cleared, the rebuild turns this row back into
                            // the connect row, id 3.
                            StravaLink.clearTokens();
                            reloadRows();
                        }

                    }
                });

                alert.show();

                break;
            }
            case MarkerId.MFP_DISCONNECT:
            {
                ChoiceDialog alert = new ChoiceDialog(this.requireContext());
                alert.addItem(2, AppUtils.localize("MyFitnessPalDisconnect"));
                alert.addItemWithValue(11, AppUtils.localize("Cancel"));

                alert.setListener(new ChoiceDialog.ChoiceListener()
                {
                    @Override
                    void onItemSelected(int itemIndex)
                    {
                        if (itemIndex == 2)
                        {
                            MyFitnessPalLink.disconnect();
                            reloadRows();
                        }
                    }
                });

                alert.show();

                break;
            }
        }
    }

    @Override
    int getItemCount()
    {
        // The size callbacks all read this.rows, so buildRows must have run before the table asks
        // for them.
        return this.rows.sizeHint();
    }

    @Override
    int getSectionCount(int section)
    {
        return this.rows.countInMarker(section);
    }

    @Override
    int getColumnCount()
    {
        return this.rows.markerCount();
    }

    @Override
    int getItemViewType(int section, int row)
    {
        // Returning the row id as the view type keeps cell reuse limited to cells built for the
        // same id.
        return this.rows.findIdByPair(section, row);
    }

    /**
     * Returns footer text per section key, or null for any other key.
     */
    @Override
    String getTitleAt(int section)
    {
        switch (this.rows.markerIdAt(section))
        {
            case SectionId.EMAIL_UPDATES:
            {
                return AppUtils.localize("SetupShareFooterEmailUpdates");
            }
            case SectionId.SHARE:
            {
                return AppUtils.localize("SetupShareFooterShare");
            }
            case SectionId.CALENDAR:
            {
                return AppUtils.localize("SetupShareFooterCalendar");
            }
            case SectionId.HEALTH:
            {
                return AppUtils.localize("SetupShareFooterHealth");
            }
        }
        return null;
    }

    /**
     * Returns the header names for the same section keys.
     */
    @Override
    String getSubtitleAt(int section)
    {
        switch (this.rows.markerIdAt(section))
        {
            case SectionId.EMAIL_UPDATES:
            {
                return AppUtils.localize("TabEmailUpdates");
            }
            case SectionId.SHARE:
            {
                return AppUtils.localize("Share");
            }
            case SectionId.CALENDAR:
            {
                return AppUtils.localize("TabCalendar");
            }
            case SectionId.HEALTH:
            {
                return AppUtils.localize("SettingsHealth");
            }
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored.
        if (resultCode == Activity.RESULT_OK)
        {
            switch (this.selectedType)
            {
                case MarkerId.EMAIL_UPDATES:
                {
                    EmailAddressListEditActivity.EditResult result = (new EmailAddressListEditActivity.EditResult(data));

                    // A null address list becomes an empty string, which clears the recipients;
                    // otherwise the list is normalized before comparison.
                    String list = "";
                    String list2 = result.getAddressList();
                    if (list2 != null)
                        list = EmailUpdates.normalizeRecipients(list2);

                    // The list is saved, logged and reloaded only when it differs from the stored
                    // one.
                    if (!list.equals(EmailUpdates.getToList()))
                    {
                        EmailUpdates.setToList(list);

                        Analytics.logEvent("ab_setup_share_email");
                        Analytics.logEvent("setupDidEmailUpdates");

                        reloadRows();
                    }

                    break;
                }
                case MarkerId.MFP_CONNECT:
                {
                    // The MyFitnessPal result is passed on to MyFitnessPalLink.
                    MyFitnessPalLink.onActivityResult(requestCode, resultCode, data);

                    break;
                }
            }
        }
    }

    private ValueSink notificationListener;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final SetupShareFragment ro = this;
        // One listener is subscribed to both notifications and chooses its action by key; either
        // key rebuilds the rows.
        NotificationCenter.subscribe("StravaLoggedInNotification", this.notificationListener = new ValueSink()
        {
            @Override
            public void put(String key, Object info)
            {
                switch (key)
                {
                    case "StravaLoggedInNotification":
                    case "MyFitnessPalConnectedNotification":
                    {
                        ro.reloadRows();

                        break;
                    }
                }
            }
        });
        NotificationCenter.subscribe("MyFitnessPalConnectedNotification", this.notificationListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The grouped style is set after the base class has created the content view.
        this.getContentView().setStyle(TableView.TableStyle.Grouped);
        return view;
    }

    @Override
    public void onDestroy()
    {
        // Removes every subscription held by the listener and clears the field, so the cleanup
        // runs once.
        ValueSink l = this.notificationListener;
        if (l != null)
        {
            NotificationCenter.unsubscribeAll(l);
            this.notificationListener = null;
        }

        this.rows = null;
        super.onDestroy();
    }

    /**
     * Row ids stored in the EventLog; ids 7 and 8 appear in getItemAt but no named constant is
     * declared for them.
     */
    private static final class MarkerId
    {
        private static final int EMAIL_UPDATES = 0;

        private static final int MFP_CONNECT = 1;

        private static final int MFP_DISCONNECT = 2;

        private static final int STRAVA_CONNECT = 3;

        private static final int STRAVA_DISCONNECT = 4;

        private static final int CALENDAR_SYNC = 9;

        private static final int HEALTH_SAVE = 10;

        private MarkerId()
        {

        }
    }

    /**
     * Section keys passed to startKeyedMarker in buildRows.
     */
    private static final class SectionId
    {
        private static final int EMAIL_UPDATES = 0;

        private static final int SHARE = 1;

        private static final int CALENDAR = 2;

        private static final int HEALTH = 3;

        private SectionId()
        {

        }
    }
}
