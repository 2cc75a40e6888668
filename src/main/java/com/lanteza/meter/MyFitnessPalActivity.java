/*
 * Builds a grouped settings list for the MyFitnessPal link, with a first section holding either a
 * connect or a disconnect row plus a send switch, and a second section holding the done send mode,
 * the done items screen and a reset action. refreshMenu rebuilds the EventLog that maps each
 * (section, position) pair to a fixed entry id. bindItem, onItemUpdated and the count methods all
 * read that map, so most handlers that change link state call refreshMenu and then reload the
 * list. onContentReady fills doneSendOptions, which bindItem needs for the send-mode row, and
 * registers a notification listener that onDestroy later unsubscribes.
 */
package com.lanteza.meter;

import android.content.Intent;

// MyFitnessPal settings screen
final public class MyFitnessPalActivity extends AbstractListFragment
{
    /**
     * Launcher handed to the base class's intent helper so other screens can open this one by
     * class; it adds no extras of its own.
     */
    static final class MyFitnessPalActivityLauncher extends MeterBaseActivity.ActivityIntentExtras
    {
        MyFitnessPalActivityLauncher() {
            super(MyFitnessPalActivity.class);
        }
    }

    /**
     * Created and registered with NotificationCenter in onContentReady and kept so onDestroy can
     * unsubscribe it; it is null before registration and after teardown.
     */
    private ValueSink notificationListener;
    /**
     * Current section and row layout, replaced as a whole by refreshMenu rather than edited in
     * place.
     */
    private EventLog menu;
    /**
     * Display labels for each ConsentLevel, keyed by its int value; the send-mode row looks up its
     * detail text here and the picker lists these entries.
     */
    private SortedItemList doneSendOptions;

    /**
     * Rebuilding the menu lets the connect row turn into a disconnect row once hasCredentials
     * reports stored credentials.
     */
    private void onConnected()
    {
        refreshMenu();
        TableView.reloadData(getListView());
    }

    /**
     * Mirror of onConnected: after the rebuild, the connect row comes back if hasCredentials
     * reports none.
     */
    private void onDisconnected()
    {
        refreshMenu();
        TableView.reloadData(getListView());
    }

    // Entry ids: 0 connect, 1 disconnect, 3 send switch, 4 done send mode, 5 done items, 6 reset
    private void refreshMenu()
    {
        // A fresh EventLog on every call, so no row from an earlier credential state survives the
        // rebuild.
        menu = EventLog.create();

        // Section 0 is keyed 0 so getItemTitle can recognise it through markerIdAt and attach the
        // connected caption.
        menu.startKeyedMarker(0);

        // Exactly one of connect (0) or disconnect (1) is added, so section 0 holds two rows: that
        // one and the send switch.
        if (MyFitnessPalLink.hasCredentials()) {
            menu.addEntry(1, AppUtils.localize("MyFitnessPalDisconnect"));
        } else {
            menu.addEntry(0, AppUtils.localize("MyFitnessPalConnect"));
        }

        menu.addEntry(3, AppUtils.localize("TabMyFitnessPal"));

        // The second section holds the three done-related rows: position 0 is send mode, 1 is done
        // items and 2 is reset.
        menu.startMarker();

        menu.addEntry(4, AppUtils.localize("Done"));
        menu.addEntry(5, AppUtils.localize("MyFitnessPalDoneMessage"));
        menu.addEntry(6, AppUtils.localize("FacebookResetAutoPostSettings"));
    }

    /**
     * Rebuilds the layout each time the screen is marked started, so link state that changed while
     * it was away is reflected.
     */
    @Override
    void markStarted()
    {
        super.markStarted();

        refreshMenu();
        // Update view
        TableView.reloadData(getListView());
    }

    /**
     * Builds a new cell only when none is passed in, styled by entry id, and then sets the text
     * and the per-id content on every call, so a reused cell gets fresh content.
     */
    @Override
    TableCell bindItem(int section, int position, TableCell cell)
    {
        int id = menu.findIdByPair(section, position);

        if (cell == null) {
            // Rows that open a sheet or screen (1, 4, 5) get a blue highlight, a disclosure arrow
            // and the Value1 style that row 4 uses for its detail text; reset gets the highlight
            // without an arrow, and connect and the send switch get neither.
            switch (id) {
                case 1: // disconnect
                case 5: // done items
                case 4: // done send mode
                    cell = new TableCell(getActivityContext());
                    cell.setStyle(TableCell.CellStyle.Value1);
                    cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                    break;
                case 6: // reset
                    cell = new TableCell(getActivityContext());
                    cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableCell.AccessoryType.None);
                    break;
                default:
                    cell = new TableCell(getActivityContext());
                    cell.setSelectionStyle(TableCell.SelectionStyle.None);
                    cell.setAccessoryType(TableCell.AccessoryType.None);
                    break;
            }
        }

        cell.setText(menu.textAt(section, position));

        switch (id) {
            case 4: // done send mode
                // The detail text is the label stored for the current send state; for example, if
                // getSendState().getValue() equals ConsentLevel.Prompt's value, the row shows the
                // MyFitnessPalDoneSendPrompt string.
                cell.setDetailText(
                        doneSendOptions.getTextByKey(MyFitnessPalLink.getSendState().getValue())
                );

                break;
            case 3: // send switch
                // The toggle starts from isEnabled. Flipping it saves the new value and rebuilds,
                // so the connect and disconnect rows, which check isEnabled when tapped, act on
                // the new setting.
                cell.createAccessory(MyFitnessPalLink.isEnabled(), new ToggleCheckBox.CheckedChangeListener() {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox cell, boolean isChecked)
                    {
                        MyFitnessPalLink.saveEnabled(isChecked);
                        refreshMenu();
                        TableView.reloadData(getListView());
                        return true;
                    }
                });
                break;
            case 6: // reset
                cell.setTextGravity(1);
                break;
        }

        return cell;
    }

    /**
     * Dispatches a tap by entry id; id 3 has no case because its toggle listener from bindItem
     * does the work.
     */
    @Override
    void onItemUpdated(int section, int position, TableCell cell)
    {
        switch (menu.findIdByPair(section, position)) {
            case 0: { // connect
                // Connect needs the app not to be busy and the send switch to be on; with the
                // switch off, an alert is shown instead of the choice sheet.
                if (AppUtils.isBusy()) {
                    return;
                }

                if (!MyFitnessPalLink.isEnabled()) {
                    AppAlertDialog dialog = new AppAlertDialog(getActivityContext());
                    dialog.setTitle(AppUtils.localize("MyFitnessPalNotEnabledMsg"));
                    dialog.setPositiveLabel(AppUtils.localize("OK"));
                    dialog.show();
                    return;
                }

                // The sheet offers connect (0) and cancel (2), and the listener rebuilds on either
                // choice. connect receives this activity, whose onActivityResult forwards the
                // result back to MyFitnessPalLink.
                ChoiceDialog sheet = new ChoiceDialog(getActivityContext());
                sheet.addItem(0, AppUtils.localize("MyFitnessPalConnect"));
                sheet.addItemWithValue(2, AppUtils.localize("Cancel"));
                sheet.setListener(
                        new ChoiceDialog.ChoiceListener() {
                            @Override
                            void onItemSelected(int index)
                            {
                                if (index == 0) {
                                    // Connect to MFP
                                    MyFitnessPalLink.connect(MyFitnessPalActivity.this);
                                }

                                refreshMenu();
                                TableView.reloadData(getListView());
                            }
                        }
                );
                sheet.show();
                break;
            }
            case 1: { // disconnect
                // Same busy and enabled guards as connect, so with the switch off the user cannot
                // reach the disconnect sheet either.
                if (AppUtils.isBusy()) {
                    return;
                }

                if (!MyFitnessPalLink.isEnabled()) {
                    AppAlertDialog dialog = new AppAlertDialog(getActivityContext());
                    dialog.setTitle(AppUtils.localize("MyFitnessPalNotEnabledMsg"));
                    dialog.setPositiveLabel(AppUtils.localize("OK"));
                    dialog.show();
                    return;
                }

                // Index 1 disconnects, while cancel (2) only rebuilds and reloads.
                ChoiceDialog sheet = new ChoiceDialog(getActivityContext());
                sheet.addItem(1, AppUtils.localize("MyFitnessPalDisconnect"));
                sheet.addItemWithValue(2, AppUtils.localize("Cancel"));
                sheet.setListener(
                        new ChoiceDialog.ChoiceListener() {
                            @Override
                            void onItemSelected(int index)
                            {
                                if (index == 1) {
                                    // Disconnect from MFP
                                    MyFitnessPalLink.disconnect();
                                }

                                refreshMenu();
                                TableView.reloadData(getListView());
                            }
                        }
                );
                sheet.show();
                break;
            }
            case 4: { // done send mode
                // The picker marks the option whose value matches getSelectedChoice and reports
                // the chosen int, which ConsentLevel.fromValue turns back into a level before it
                // is saved.
                ChoiceDialog2 picker = new ChoiceDialog2(getActivityContext());
                picker.setTitle(AppUtils.localize("Done"));
                picker.addItems(doneSendOptions);
                picker.setListener(
                        new ChoiceDialog2.ChoiceDialogListener() {
                            @Override
                            void onChoiceSelected(int value)
                            {
                                MyFitnessPalLink.saveSendState(ConsentLevel.fromValue(value));
                                refreshMenu();
                                // Update view
                                TableView.reloadData(getListView());
                            }

                            @Override
                            Integer getSelectedChoice()
                            {
                                return MyFitnessPalLink.getSendState().getValue();
                            }
                        }
                );
                picker.show();
                break;
            }
            case 5: { // done items
                // Opens the done items editor as a modal screen; its edits are stored there
                // through MyFitnessPalLink.saveDoneItems.
                MeterBaseActivity.ActivityIntentExtras launcher = new MyFitnessPalDoneItemsActivity.MyFitnessPalDoneItemsLauncher();
                launcher.setModal(true);
                launcher.start(getActivityContext());
                break;
            }
            case 6: { // reset
                // Reset asks for confirmation first; only onPositive is overridden, so Yes calls
                // resetSync and reloads without rebuilding the menu.
                AppAlertDialog dialog = new AppAlertDialog(getActivityContext());
                dialog.setTitle(AppUtils.localize("AreYouSureTitle"));
                dialog.setNegativeLabel(AppUtils.localize("No"));
                dialog.setPositiveLabel(AppUtils.localize("Yes"));
                dialog.setListener(
                        new AppAlertDialog.AlertDialogListener() {
                            @Override
                            void onPositive()
                            {
                                MyFitnessPalLink.resetSync();
                                TableView.reloadData(getListView());
                            }
                        }
                );
                dialog.show();
                break;
            }
        }
    }

    @Override
    int getItemCount()
    {
        return menu.sizeHint();
    }

    /**
     * getSpanCount is the number of sections and this returns the row count of one section, for
     * example 2 for section 0 and 3 for section 1 here.
     */
    @Override
    int getItemType(int section)
    {
        return menu.countInMarker(section);
    }

    @Override
    int getSpanCount()
    {
        return menu.markerCount();
    }

    /**
     * Maps a row to its entry id, the same lookup that bindItem and onItemUpdated switch on.
     */
    @Override
    int getPosition(int section, int position)
    {
        return menu.findIdByPair(section, position);
    }

    @Override
    String getItemTitle(int section)
    {
        // Only the section keyed 0 can get a caption, shown while canUpload is true; null leaves a
        // section without one.
        switch (menu.markerIdAt(section)) {
            case 0: {
                return MyFitnessPalLink.canUpload()
                        ? AppUtils.localize("MyFitnessPalConnectedLong")
                        : null;
            }
            default:
                break;
        }

        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The result is passed on so the connect flow started by MyFitnessPalLink.connect can finish.
        MyFitnessPalLink.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Unsubscribes before dropping the reference, so NotificationCenter keeps no listener that
        // points at this destroyed screen; the null check covers a destroy that happens before
        // onContentReady ran.
        if (notificationListener != null) {
            NotificationCenter.unsubscribeAll(notificationListener);
            notificationListener = null;
        }

        menu = null;
        doneSendOptions = null;
    }

    @Override
    void onContentReady()
    {
        super.onContentReady();

        getListView().setStyle(TableView.TableStyle.Grouped);

        // Options are added in the order Never, Prompt, Always; the picker lists them from this
        // set, and bindItem reads a label by its state value.
        doneSendOptions = SortedItemList.create();
        doneSendOptions.addText(ConsentLevel.Never.getValue(), AppUtils.localize("MyFitnessPalDoneSendNever"));
        doneSendOptions.addText(ConsentLevel.Prompt.getValue(), AppUtils.localize("MyFitnessPalDoneSendPrompt"));
        doneSendOptions.addText(ConsentLevel.Always.getValue(), AppUtils.localize("MyFitnessPalDoneSendAlways"));

        setTitle(AppUtils.localize("TabMyFitnessPal"));

        // Dispatches on the notification key, and any other key is ignored.
        notificationListener = new ValueSink() {
            @Override
            public void put(String key, Object param)
            {
                switch (key) {
                    case "MyFitnessPalConnectedNotification": {
                        onConnected();
                        break;
                    }
                    case "MyFitnessPalDisconnectedNotification": {
                        onDisconnected();
                        break;
                    }
                }
            }
        };
        NotificationCenter.subscribe("StravaLoggedInNotification", notificationListener);
    }
}
