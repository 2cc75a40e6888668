/*
 * Shows received email-update messages as a plain list headed by one status row, and lets the user
 * compose and send a message. onContentReady subscribes a listener for the mailbox-updated
 * notification and decides whether a setup prompt is due. onResumeWork shows that prompt once, and
 * markStarted loads the message list if none is loaded and then redraws. The updates list is
 * shared by both loaders and by bindItem, which reads row n from entry n-1. A composed text comes
 * back through onActivityResult and is sent with a freshly built subject, and onDestroy
 * unsubscribes and drops the list.
 */
package com.lanteza.meter;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.ArrayList;

public final class EmailUpdatesActivity extends AbstractListFragment {
    /**
     * Cached messages from EmailMailboxStore; null until markStarted or a mailbox notification
     * loads it, and nulled again in onDestroy, a state getItemType counts as zero messages.
     */
    private ArrayList<SplitRecord> updates;
    /**
     * Kept so onDestroy can unsubscribe the same instance that onContentReady registered.
     */
    private ValueSink updateListener;
    /**
     * Set once in onContentReady and cleared by the first resume that sees it, so the settings
     * screen opens at most once per instance.
     */
    private boolean showSetupPrompt;

    /**
     * Replaces the list unconditionally, unlike markStarted, then redraws so the row count matches
     * the new list size.
     */
    private void reloadUpdates() {
        updates = EmailMailboxStore.getMessages();
        TableView.reloadData(getListView());
    }

    /**
     * Does nothing offline or while email updates are inactive; the table changes only if the
     * store's check leads to the mailbox-updated notification handled in onContentReady.
     */
    private void requestMailboxSync() {
        if (AppUtils.appOffline || !EmailUpdates.isActive()) {
            return;
        }
        EmailMailboxStore.notifyIfChanged();
    }

    /**
     * Opens the settings screen modally; used both by the first-resume prompt and by the status
     * cell's setup action.
     */
    private void showSetupDialog() {
        MeterBaseActivity.ActivityIntentExtras launch = new EmailUpdatesSettingsActivity.SettingsActivityLauncher();
        launch.setModal(true);
        launch.launch(getActivityContext());
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        setTitle(AppUtils.localize("TabEmailUpdates"));
        // Notification names other than the mailbox-updated one fall through to default, so a
        // broader subscription would not reload the list.
        updateListener = new ValueSink() {
            @Override
            public void put(String name, Object value) {
                switch (name) {
                    case "EmailUpdatesMailboxUpdatedNotification":
                        reloadUpdates();
                        break;
                    default:
                        break;
                }
            }
        };
        NotificationCenter.subscribe("EmailUpdatesMailboxUpdatedNotification", updateListener);
        // The prompt is wanted only when no recipients are set and the selected item is not
        // offline-enabled; if either holds, no dialog is scheduled.
        showSetupPrompt = !EmailUpdates.hasRecipients() && !Activity2.isSelectedOfflineEnabled();
    }

    @Override
    void onResumeWork() {
        super.onResumeWork();
        if (showSetupPrompt) {
            // Cleared before scheduling so a second resume before the callback runs does not queue
            // another dialog.
            showSetupPrompt = false;
            scheduleCallback(0.1, new DelayedRunner.Callback() {
                @Override
                void invoke(Object arg) {
                    showSetupDialog();
                }
            });
        }
    }

    @Override
    void markStarted() {
        super.markStarted();
        // Loads only once while active; an existing list is kept, and while inactive the list
        // stays null so only the status row shows.
        if (EmailUpdates.isActive() && updates == null) {
            updates = EmailMailboxStore.getMessages();
        }
        getListView().setStyle(TableView.TableStyle.Plain);
        TableView.reloadData(getListView());
    }

    @Override
    int getPosition(int section, int itemIndex) {
        // Two cell kinds: position 0 for the status cell and 1 for every update row, matching
        // getItemCount's count of 2.
        return itemIndex == 0 ? 0 : 1;
    }

    /**
     * Row count for the section: one status row plus one per message, e.g. 3 messages give 4 rows,
     * with rows 1 to 3 reading updates 0 to 2.
     */
    @Override
    int getItemType(int section) {
        int count = updates != null ? updates.size() : 0;
        return count + 1;
    }

    /**
     * One section holds the status row and all message rows.
     */
    @Override
    int getSpanCount() {
        return 1;
    }

    // Number of distinct cell types: the status cell and the update cells.
    @Override
    int getItemCount() {
        return 2;
    }

    @Override
    TableCell bindItem(int section, int itemIndex, TableCell cell) {
        // New cells are built by row kind, matching getPosition: row 0 gets an action cell wired
        // to sync and setup, any other row a message cell; reused cells keep their listeners and
        // only get their texts reset below.
        if (cell == null) {
            if (itemIndex == 0) {
                ActionCell action = new ActionCell(getActivityContext());
                action.setActionListener(new ActionCell.ActionListener() {
                    @Override
                    void onSyncRequested(ActionCell cell) {
                        requestMailboxSync();
                    }

                    @Override
                    void onSetupRequested(ActionCell cell) {
                        showSetupDialog();
                    }
                });
                cell = action;
            } else {
                cell = new UpdateCellView(getActivityContext());
            }
        }

        if (itemIndex == 0) {
            String actionText;
            // Checks run in priority order, so an active feed shows the store's value even when
            // offline mode or the enabled flag would otherwise pick another message.
            if (EmailUpdates.isActive()) {
                actionText = EmailUpdates.getUnsetValue();
            } else if (Activity2.isSelectedOfflineEnabled()) {
                actionText = AppUtils.localize("InternetAccessOffTitle");
            } else if (!EmailUpdates.isEnabled()) {
                actionText = AppUtils.localize("EmailUpdatesNotEnabledMsg");
            } else {
                actionText = AppUtils.localize("EmailUpdatesNotRegisteredMsg");
            }
            ((ActionCell) cell).setText(actionText);
        } else {
            // Null defaults mean a reused cell has its old texts cleared if no message is read.
            String name = null;
            String desc = null;
            String ago = null;
            // Guards the null-to-empty case but assumes updates is non-null whenever item rows
            // exist, which getItemType ensures by counting 0 for null.
            if (updates.size() > 0) {
                SplitRecord update = updates.get(itemIndex - 1);
                name = update.getName();
                desc = update.getDescription();
                // The sample's seconds are negated before rough formatting, e.g. 90 is passed as
                // -90.
                ago = TimeFormat.formatRoughInterval(-update.getSample().getSeconds());
            }
            UpdateCellView updateCell = (UpdateCellView) cell;
            updateCell.setHeaderText(name);
            updateCell.setTertiaryText(desc);
            updateCell.setSecondaryText(ago);
        }
        return cell;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK, so cancelled composes and results without data send nothing;
        // the request code is not checked, so any OK result with data is sent as a message.
        if (resultCode != -1 || data == null) {
            return;
        }
        ComposeActivity.ComposeResult result = new ComposeActivity.ComposeResult(data);
        String subject = EmailUpdates.buildSubject();
        // Sent with null in the third argument and tagged with LapEvent.Unknown.
        EmailUpdates.sendEmail(result.getText(), subject, null, LapEvent.Unknown);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem compose = menu.add(AppUtils.localize("AutoMessageCompose"));
        compose.setIcon(AppUtils.loadIcon("icon_compose.png", Colors.whiteColor));
        compose.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        compose.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // While offline the tap is ignored but still consumed by returning true.
                if (!AppUtils.appOffline) {
                    ComposeActivity.ComposeIntent intent = new ComposeActivity.ComposeIntent();
                    intent.setTitle2(AppUtils.localize("AutoMessageCompose"));
                    intent.setSubmitButtonTitle(AppUtils.localize("Send"));
                    intent.setModal(true);
                    // Request code 0; the result comes back to onActivityResult, which sends the
                    // text.
                    intent.launchForResult(EmailUpdatesActivity.this, 0);
                }
                return true;
            }
        });
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy without onContentReady having run and stops a second
        // call from unsubscribing twice.
        if (updateListener != null) {
            NotificationCenter.unsubscribeAll(updateListener);
            updateListener = null;
        }
        updates = null;
    }

    /**
     * Launch descriptor bound to this class so other screens can open it.
     */
    static final class EmailUpdatesActivityLauncher extends MeterBaseActivity.ActivityIntentExtras {
        EmailUpdatesActivityLauncher() {
            super(EmailUpdatesActivity.class);
        }
    }

    /**
     * Message row: a title with a blue-tinted detail text beside it and a light gray line below,
     * both inset by the table's horizontal margin.
     */
    private static final class UpdateCellView extends TableCell {
        private StyledTextView2 titleView;
        private StyledTextView2 subtitleView;
        private StyledTextView2 detailView;

        UpdateCellView(Context context) {
            super(context);
            init(context);
        }

        private void init(Context context) {
            LinearLayout container = new LinearLayout(context);
            container.setOrientation(LinearLayout.VERTICAL);
            SideBySideLayout row = new SideBySideLayout(context);

            titleView = new StyledTextView2(context);
            row.setFirstView(titleView);

            detailView = new StyledTextView2(context);
            // Components are in the 0 to 1 range; 100/255 gives a green of about 0.39.
            detailView.setTextColor(Colors.rgba(0.0, 100.0 / 255.0, 1.0, 1.0));
            row.setSecondView(detailView);

            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.setMargins(TableCell.horizontalMargin, 0, TableCell.horizontalMargin, 0);
            container.addView(row, rowParams);

            subtitleView = new StyledTextView2(context);
            subtitleView.setTextColor(Colors.lightGrayColor);
            LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            subParams.setMargins(TableCell.horizontalMargin, 0, TableCell.horizontalMargin, 0);
            container.addView(subtitleView, subParams);

            setStyle(TableCell.CellStyle.Default);
            setContentView(container);
        }

        /**
         * Header, secondary and tertiary text map to the title, the side detail and the lower
         * line; bindItem passes the name, the formatted interval and the description.
         */
        void setHeaderText(String text) {
            titleView.setText(text);
        }

        void setTertiaryText(String text) {
            subtitleView.setText(text);
        }

        void setSecondaryText(String text) {
            detailView.setText(text);
        }
    }
}
