/*
 * Shows a grouped table of support settings: an upgrade-code entry, the support key,
 * exception-handler and run-id toggles, a friends label, and, on real devices with the sensors
 * feature, device-data logging and a Bluetooth scan. markStarted fills settingsTable, and the
 * table callbacks map each section and row back to an ITEM_ id. An entered code is parsed into a
 * Ticket and is either installed at once or held in pendingTicket until a product-load
 * notification reports success or failure. The Bluetooth scan forces device-data logging on while
 * it runs and restores the earlier setting when its dialog's Done is pressed.
 */
package com.lanteza.meter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;

/** @noinspection unused*/
public final class UtilityActivity extends AbstractListFragment
{
    /**
     * Listens only for the product-load success and failure notifications. It is unsubscribed in
     * onDestroy.
     */
    private ValueSink notificationObserver;
    private EventLog           settingsTable;
    /**
     * A parsed ticket waiting for product data. The success notification installs it, the failure
     * notification drops it, and otherwise it is null.
     */
    private Ticket               pendingTicket;
    /**
     * Device-data logging setting saved by startBluetoothScan and written back by
     * stopBluetoothScan.
     */
    private boolean              wasBluetoothEnabled;

    //region Lifecycle
    @Override
    void onBeforeCreate()
    {
        super.onBeforeCreate();
    }

    @Override
    protected void onDestroy()
    {
        // Unsubscribing before super.onDestroy keeps a late product-load notification from
        // installing a pending ticket through a destroyed activity.
        if (notificationObserver != null)
        {
            NotificationCenter.unsubscribeAll(notificationObserver);
            notificationObserver = null;
        }

        super.onDestroy();
    }

    @Override
    void onContentReady()
    {
        super.onContentReady();

        // region Content
        TableView view = getListView();

        view.setStyle(TableView.TableStyle.Grouped);
        //endregion

        // region Notifications
        notificationObserver = new ValueSink()
        {
            @Override
            public void put(String notification, @Nullable Object data)
            {
                switch (notification)
                {
                    case "ProductLoadProductDataSucceededNotification":
                        installPendingTicket();
                        break;

                    case "ProductLoadProductDataFailedNotification":
                        clearPendingTicket();
                        break;
                }
            }
        };
        NotificationCenter.subscribe("ProductLoadProductDataSucceededNotification", notificationObserver);
        NotificationCenter.subscribe("ProductLoadProductDataFailedNotification", notificationObserver);
        //endregion

        // region Toolbar
        String title = AppUtils.format(AppUtils.localize("TabSupportFmt"), AppUtils.getAppVersion());

        // The title is the localized support format with the app version filled in.
        setTitle(title);
        //endregion
    }
    //endregion

    //region Support
    private void clearPendingTicket()
    {
        // Called on load failure: the held ticket is discarded, so the code has to be entered
        // again.
        if (pendingTicket != null)
        {
            pendingTicket = null;
        }
    }

    private void installPendingTicket()
    {
        // Clearing after installing means a repeated success notification cannot install the same
        // ticket twice.
        if (pendingTicket != null)
        {
            provisionAndInstallTicket(pendingTicket);
            pendingTicket = null;
        }
    }

    private void provisionAndInstallTicket(Ticket ticket)
    {
        ProductId productId = ticket.getItem();

        // Tickets for which Ticket.isVoice is true are neither added nor acted on. Any other
        // ticket is added, and an elite product also restarts the app.
        if (!Ticket.isVoice(productId))
        {
            Ticket.addTicket(ticket);

            if (Ticket.isElite(productId))
            {
                MeterApplication.restartApp(this, "UtilityActivity " +
                    "provisionAndInstallTicket");
            }
        }
    }
    //endregion

    //region Content
    private void refreshTable()
    {
        // Rows must exist before reloadData, since the reload reads settingsTable through the
        // count and bind callbacks.
        populateRows();
        TableView.reloadData(getListView());
    }

    private void populateRows()
    {
        // Built fresh on each refresh. Five plain markers hold one entry each; an optional sixth,
        // begun with startValueMarker, carries a header value that getItemSubtitle returns.
        settingsTable = EventLog.create();
        settingsTable.startMarker();
        settingsTable.addEntry(ITEM_UPGRADE_CODE, AppUtils.localize("UpgradeEnterCode"));

        settingsTable.startMarker();
        settingsTable.addEntry(ITEM_SUPPORT_KEY, AppUtils.localize("SettingsSupportKey"));
        settingsTable.startMarker();
        settingsTable.addEntry(ITEM_CATCH_EXCEPTIONS, AppUtils.localize("SupportExceptionHandler"));

        settingsTable.startMarker();
        settingsTable.addEntry(ITEM_FRIENDS, AppUtils.localize("FriendsLabel"));

        settingsTable.startMarker();
        settingsTable.addEntry(ITEM_SHOW_RUN_ID, AppUtils.localize("SupportShowID"));

        // The sensor section is added only when Feature.Sensors is available and the device is not
        // an emulator, so its two item ids may be absent from the table.
        if (FeatureGate.isAvailable(Feature.Sensors) && !DeviceCapabilities.isEmulator())
        {
            settingsTable.startValueMarker(AppUtils.localize("SensorsBluetoothType"));
            settingsTable.addEntry(ITEM_LOG_DEVICE_DATA, AppUtils.localize("SensorsLogDeviceData"));
            settingsTable.addEntry(ITEM_DISCOVER_BLUETOOTH, AppUtils.localize("SupportBluetoothScan"));
        }
    }

    private void startBluetoothScan()
    {
        AppLog.log("UtilityActivity startBluetoothScan");
        // turn on device data logging for the duration of the scan
        wasBluetoothEnabled = AppSettings.isLogDeviceData();
        // The previous value is captured on the line above before logging is forced on. Reversing
        // the two would make stopBluetoothScan always restore true.
        AppSettings.setLogDeviceData(true);
        BluetoothManager2.startDiscoveryScan();
    }

    private void stopBluetoothScan()
    {
        // Restores the pre-scan logging setting, then has BluetoothManager2 fill an empty
        // JSONArray. It logs that array on a new line and then disconnects stale devices.
        AppSettings.setLogDeviceData(wasBluetoothEnabled);

        JSONArray array = new JSONArray();

        BluetoothManager2.saveDevices(array);
        AppLog.logFormatted("UtilityActivity stopBluetoothScan", "\n%s", array.toString());
        BluetoothManager2.disconnectStaleDevices();
    }
    //endregion

    //region UITableView
    @Override
    void markStarted()
    {
        super.markStarted();
        refreshTable();
    }

    @NonNull
    @Override
    TableCell bindItem(int section, int row, @Nullable TableCell cell)
    {
        int item = settingsTable.findIdByPair(section, row);

        // Toggle rows get no highlight or disclosure indicator, since their accessory is a
        // checkbox. The scan, friends and remaining rows are selectable and show a disclosure
        // indicator.
        if (cell == null)
        {
            switch (item)
            {
                case ITEM_LOG_DEVICE_DATA:
                case ITEM_CATCH_EXCEPTIONS:
                case ITEM_SHOW_RUN_ID:
                    cell = new TableCell(getActivityContext());
                    cell.setSelectionStyle(TableCell.SelectionStyle.None);
                    cell.setAccessoryType(TableCell.AccessoryType.None);
                    break;

                case ITEM_DISCOVER_BLUETOOTH:
                    cell = new TableCell(getActivityContext());
                    cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                    break;

                case ITEM_FRIENDS:
                    cell = new TableCell(getActivityContext());
                    cell.setStyle(TableCell.CellStyle.Value1);
                    cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                    break;

                default:
                    cell = new TableCell(getActivityContext());
                    cell.setStyle(TableCell.CellStyle.Value1);
                    cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                    break;
            }
        }

        cell.setText(settingsTable.textAt(section, row));

        // ITEM_UPGRADE_CODE and ITEM_DISCOVER_BLUETOOTH get only their label. The other items add
        // detail text or a checkbox accessory.
        switch (item)
        {
            case ITEM_SUPPORT_KEY:
                cell.setDetailText(AppUtils.getSupportKey());
                break;

            case ITEM_CATCH_EXCEPTIONS:
                // The flag is persisted first, then the handler is installed or removed to match.
                // The listener returns true in both branches.
                cell.createAccessory(AppUtils.isExceptionHandlerEnabled(), new ToggleCheckBox.CheckedChangeListener()
                {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox control, boolean isChecked)
                    {
                        AppUtils.setExceptionHandlerEnabled(isChecked);

                        if (isChecked)
                        {
                            AppUtils.installExceptionHandler();
                        }
                        else
                        {
                            AppUtils.removeExceptionHandler();
                        }

                        return true;
                    }
                });
                break;

            case ITEM_FRIENDS:
                cell.setDetailText(FriendsManager.getLocalLabel());
                break;

            case ITEM_LOG_DEVICE_DATA:
                cell.createAccessory(AppSettings.isLogDeviceData(), new ToggleCheckBox.CheckedChangeListener()
                {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox control, boolean isChecked)
                    {
                        AppSettings.setLogDeviceData(isChecked);
                        return true;
                    }
                });
                break;

            case ITEM_SHOW_RUN_ID:
                // Updates the in-memory AppUtils.showRunId. It also writes the value to the
                // showRunID column of the support row whose key is 1, with the boolean bound as
                // the only parameter.
                cell.createAccessory(AppUtils.showRunId, new ToggleCheckBox.CheckedChangeListener()
                {
                    @Override
                    boolean onCheckedChange(ToggleCheckBox control, boolean isChecked)
                    {
                        AppUtils.showRunId = isChecked;

                        SqlStatement statement = new SqlStatement("UPDATE support SET showRunID=? WHERE key=1");

                        statement.bindBoolean(isChecked);
                        statement.step();
                        statement.close();

                        return true;
                    }
                });
                break;
        }

        return cell;
    }

    @Override
    void onItemUpdated(final int section, final int row, TableCell cell)
    {
        final int      item;
        TextEditDialog dialog;

        // Dispatches a tap by item id. The three toggle rows and any unknown id fall to the
        // default and do nothing.
        item = settingsTable.findIdByPair(section, row);

        switch (item)
        {
            case ITEM_UPGRADE_CODE:
                TextInputDialog dlgUpgrade = new TextInputDialog(
                    getActivityContext(),
                    InputType.ShortMessage);
                dlgUpgrade.setTitle(settingsTable.textAt(section, row));
                dlgUpgrade.setListener(new TextInputDialog.TextInputListener()
                {
                    @Override
                    String getText()
                    {
                        // No current value is supplied, so the code field has nothing to show.
                        return null;
                    }

                    @Override
                    void saveText(String input, boolean isDirty)
                    {
                        // An unchanged or empty entry is ignored before any parsing.
                        if (!isDirty)
                        {
                            return;
                        }
                        if (input.length() == 0)
                        {
                            return;
                        }

                        String message = null;

                        // Without billing, only the unavailable notice is shown. With billing, a
                        // failed parse gives the failed message, isExpiringSoon the expired one
                        // and isDuplicate the duplicate one; expiry is checked first, so a ticket
                        // that is both shows only the expired message.
                        if (AppUtils.isBillingAvailable())
                        {
                            Ticket ticket = Ticket.parse(input);

                            if (ticket != null)
                            {
                                if (ticket.isExpiringSoon())
                                {
                                    message = AppUtils.localize("UpgradeEnterCodeExpired");
                                }
                                else if (ticket.isDuplicate())
                                {
                                    message = AppUtils.localize("UpgradeEnterCodeDuplicate");
                                }
                            }
                            else
                            {
                                message = AppUtils.localize("UpgradeEnterCodeFailed");
                            }

                            if (message != null)
                            {
                                AppAlertDialog dialog = new AppAlertDialog(getActivityContext());

                                dialog.setTitle(AppUtils.localize("UpgradeEnterCode"));
                                dialog.setMessage(message);
                                dialog.setPositiveLabel(AppUtils.localize("OK"));
                                dialog.show();
                            }
                            else if (!Product.isLoaded() || ticket == null)
                            {
                                // Example: a valid code entered before products load is stored
                                // here and a load begins.
                                // ProductLoadProductDataSucceededNotification then runs
                                // installPendingTicket, which provisions the ticket and sets
                                // pendingTicket back to null.
                                pendingTicket = ticket;
                                Product.loadProducts(false);
                            }
                            else
                            {
                                // Products are already loaded, so the ticket is provisioned
                                // immediately.
                                provisionAndInstallTicket(ticket);
                            }
                        }
                        else
                        {
                            AppUtils.showBillingUnavailable(getActivityContext());
                        }
                    }

                    @Override
                    boolean canSave(String input)
                    {
                        return true;
                    }
                });
                dlgUpgrade.show();
                break;

            case ITEM_SUPPORT_KEY:
                dialog = new TextEditDialog(getActivityContext(), InputType.Text);
                dialog.setTitle(settingsTable.textAt(section, row));
                dialog.setListener(new TextEditDialog.EditCallback()
                {
                    @Override
                    String getValue()
                    {
                        return AppUtils.getSupportKey();
                    }

                    @Override
                    void save(String input, boolean isDirty)
                    {
                        if (isDirty)
                        {
                            AppUtils.setSupportKey(input);
                        }
                    }

                    @Override
                    boolean canSave(String input)
                    {
                        return true;
                    }
                });
                dialog.show();
                break;

            case ITEM_FRIENDS:
                dialog = new TextEditDialog(getActivityContext(), InputType.Title);
                dialog.setTitle(AppUtils.localize("FriendsLabel"));
                // Input transformation is turned off for this dialog only; the other edit dialogs
                // keep the default.
                dialog.setTransformInput(false);
                dialog.setListener(new TextEditDialog.EditCallback()
                {
                    @Override
                    String getValue()
                    {
                        return FriendsManager.getLocalLabel();
                    }

                    @Override
                    void save(String input, boolean isDirty)
                    {
                        if (isDirty)
                        {
                            FriendsManager.setLocalLabel(input);
                            // Only this row is reloaded after a change, so bindItem shows the new
                            // FriendsManager.getLocalLabel value.
                            TableView.reloadRow(getListView(), section, row);
                        }
                    }

                    @Override
                    boolean canSave(String input)
                    {
                        return true;
                    }
                });
                dialog.show();
                break;

            case ITEM_DISCOVER_BLUETOOTH:
                // The Done dialog is shown before the scan starts. Pressing Done is what stops the
                // scan and restores the logging setting.
                AppAlertDialog dialog2 = new AppAlertDialog(getActivityContext());
                dialog2.setTitle(AppUtils.localize("SupportBluetoothScan"));
                dialog2.setPositiveLabel(AppUtils.localize("Done"));
                dialog2.setListener(new AppAlertDialog.AlertDialogListener()
                {
                    @Override
                    void onPositive()
                    {
                        stopBluetoothScan();
                    }
                });
                dialog2.show();

                startBluetoothScan();
                break;

            default:
                break;
        }
    }

    @Override
    int getItemCount()
    {
        return settingsTable.sizeHint();
    }

    @Override
    int getItemType(int section)
    {
        return settingsTable.countInMarker(section);
    }

    @Override
    int getSpanCount()
    {
        return settingsTable.markerCount();
    }

    @Override
    int getPosition(int section, int row)
    {
        return settingsTable.findIdByPair(section, row);
    }

    @Override
    String getItemSubtitle(int section)
    {
        // Casts the marker's stored value to String. In populateRows, only the sensor section is
        // given a value.
        return (String) settingsTable.markerValue(section);
    }
    //endregion

    //region Constants
    private static final int ITEM_UPGRADE_CODE      = 0;
    /**
     * The ITEM_ ids run from 0 to 6 and must stay distinct, because bindItem and onItemUpdated
     * switch on the id that findIdByPair returns.
     */
    private static final int ITEM_FRIENDS           = 3;
    private static final int ITEM_SUPPORT_KEY       = 1;
    private static final int ITEM_CATCH_EXCEPTIONS  = 2;
    private static final int ITEM_SHOW_RUN_ID       = 4;
    private static final int ITEM_DISCOVER_BLUETOOTH= 6;
    private static final int ITEM_LOG_DEVICE_DATA   = 5;
    //endregion

    //region Factory
    static final class UtilityIntent extends ActivityIntentExtras
    {
        UtilityIntent()
        {
            super(UtilityActivity.class);
        }
    }
    //endregion
}
