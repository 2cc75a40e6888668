/*
 * Lists runs that friends have shared in a grouped table, rebuilt from FriendsManager into an
 * EventLog whose entries carry a type id: 0 for a run row and 1 for a single placeholder row. One
 * listener, created in onCreate, reloads the table or asks for a refresh when friend notifications
 * arrive, and is removed in onDestroy. Tapping a run opens it modally, a long press on a run in
 * the current group offers to stop sharing it, and a pending run is opened on resume or on a jump
 * notification.
 */
package com.lanteza.meter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public final class FriendsRunsFragment extends GridSelectionFragment {

    /**
     * Created in onCreate and shared by every subscription; onResume and onPause depend on it
     * already existing.
     */
    private ValueSink notificationListener;
    private EventLog friendsTable;

    /**
     * Clearing the pending run after launching keeps a later resume or jump notification from
     * opening it again.
     */
    private void jumpToRun() {
        ServerRun.RunKey runKey = FriendsManager.getPendingRunRef();
        if (runKey != null) {
            ServerRunActivity.ServerRunArgs args = new ServerRunActivity.ServerRunArgs();
            args.setRunKey(runKey);
            args.setModal(true);
            args.launch(getActivityContext());
            FriendsManager.clearPendingRun();
        }
    }

    /**
     * A fresh EventLog replaces the old one on each load. With runs, one marker holds a type 0
     * entry per run; with no runs but friends ready, one marker holds the type 1 placeholder;
     * otherwise there are no markers and the table is empty.
     */
    private void loadFriendRuns() {
        friendsTable = new EventLog();
        ArrayList<ServerRun> runs = FriendsManager.getRuns();
        if (AppUtils.isNotEmpty(runs)) {
            friendsTable.startMarker();
            int count = runs.size();
            for (int i = 0; i < count; i++) {
                ServerRun run = runs.get(i);
                friendsTable.addEntry(0, run);
            }
        } else if (FriendsManager.isFriendsReady()) {
            friendsTable.startMarker();
            friendsTable.addKey(1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        loadFriendRuns();
        // The log is rebuilt before the reload so the table reads the current rows.
        TableView.reloadData(getContentView());
        FriendsManager.refreshFriendsRequest();
        // The jump notification is subscribed only while resumed. The others stay subscribed from
        // onCreate until onDestroy.
        NotificationCenter.subscribe("FriendsJumpToRunNotification", notificationListener);
        // Called after subscribing, so a run made pending before resume is still opened.
        jumpToRun();
    }

    @Override
    public void onPause() {
        super.onPause();
        NotificationCenter.unsubscribe("FriendsJumpToRunNotification", notificationListener);
    }

    @Override
    TableCell getItemAt(int section, int index, TableCell cell) {
        int itemType = friendsTable.findIdByPair(section, index);
        // New cells are built only when none is supplied for reuse; placeholder cells get no
        // selection or accessory, while run cells get an ActivityRowView2 content view.
        if (cell == null) {
            if (itemType != 0) {
                cell = new TableCell(getActivityContext());
                cell.setSelectionStyle(TableCell.SelectionStyle.None);
                cell.setAccessoryType(TableCell.AccessoryType.None);
            } else {
                cell = new TableCell(getActivityContext());
                cell.setContentView(new ActivityRowView2(getActivityContext()));
                cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
            }
        }
        // The switch also rebinds reused cells; a run cell whose value is missing keeps its old
        // content.
        switch (itemType) {
            case 0: {
                ServerRun run = (ServerRun) friendsTable.valueAtPair(section, index);
                if (run == null) {
                    break;
                }
                ActivityRowView2 rowView = (ActivityRowView2) cell.getContentView();
                // The second argument is true when the run has at least one comment.
                rowView.bind(run, run.getCommentCount() > 0);
                break;
            }
            case 1: {
                cell.setText(AppUtils.localize("NoSharedWorkouts"));
                cell.setTextFont(AppUtils.textStyle(16.0F, false));
                break;
            }
        }
        return cell;
    }

    @Override
    void setItemAt(int section, int index, TableCell cell) {
        // Only type 0 rows respond to a tap; the placeholder does nothing.
        if (friendsTable.findIdByPair(section, index) == 0) {
            ServerRun run = (ServerRun) friendsTable.valueAtPair(section, index);
            if (run != null) {
                ServerRunActivity.ServerRunArgs args = new ServerRunActivity.ServerRunArgs();
                args.setRunKey(run.getRunKey());
                args.setModal(true);
                args.launch(getActivityContext());
            }
        }
    }

    @Override
    boolean onItemLongPress(int section, int index, TableCell cell) {
        int itemType = friendsTable.findIdByPair(section, index);
        switch (itemType) {
            case 0: {
                ServerRun run = (ServerRun) friendsTable.valueAtPair(section, index);
                // No menu for a missing run or one outside the current group; breaking out returns
                // false.
                if ((run == null) || !run.isInCurrentGroup()) {
                    break;
                }
                PopupMenuHelper menu = new PopupMenuHelper(getActivityContext(), cell);
                menu.addItem(0, AppUtils.localize("StopSharingWorkout"));
                menu.addOption(1, AppUtils.localize("Cancel"));
                menu.setListener(new PopupMenuHelper.ItemSelectionListener() {
                    @Override
                    void onItemSelected(PopupMenuHelper menuView, int selectedId) {
                        if (selectedId == 0) {
                            // Item 0 calls requestView with the run key and true; the Cancel
                            // option has no handling and just closes the menu.
                            FriendsManager.requestView(run.getRunKey(), true);
                        }
                    }
                });
                menu.show();
                // True reports the long press as handled.
                return true;
            }
        }
        return false;
    }

    @Override
    int getItemCount() {
        return friendsTable.sizeHint();
    }

    @Override
    int getSectionCount(int section) {
        return friendsTable.countInMarker(section);
    }

    @Override
    int getColumnCount() {
        return friendsTable.markerCount();
    }

    /**
     * Uses the same ids that getItemAt switches on, 0 for runs and 1 for the placeholder.
     */
    @Override
    int getItemViewType(int section, int index) {
        return friendsTable.findIdByPair(section, index);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One listener instance serves every notification; it is stored so onResume, onPause and
        // onDestroy subscribe and remove the same object.
        NotificationCenter.subscribe("ABApplicationDidBecomeActiveTwoSecondsLaterNotification", notificationListener = new ValueSink() {
            @Override
            public void put(String eventName, Object eventData) {
                switch (eventName) {
                    case "ABApplicationDidBecomeActiveTwoSecondsLaterNotification":
                        // This refresh is skipped while the fragment is not resumed.
                        if (FriendsRunsFragment.this.isResumed()) {
                            FriendsManager.refreshFriendsRequest();
                        }
                        break;
                    case "FriendsDownloadImageNotification":
                        loadFriendRuns();
                        TableView.reloadData(getContentView());
                        break;
                    case "FriendsListFriendsNotification":
                        loadFriendRuns();
                        TableView.reloadData(getContentView());
                        break;
                    case "FriendsJumpToRunNotification":
                        jumpToRun();
                        break;
                    case "FriendsAddCommentRunNotification":
                    case "FriendsDeleteCommentRunNotification":
                        FriendsManager.refreshFriendsRequest();
                        break;
                }
            }
        });
        NotificationCenter.subscribe("FriendsAddCommentRunNotification", notificationListener);
        NotificationCenter.subscribe("FriendsDeleteCommentRunNotification", notificationListener);
        NotificationCenter.subscribe("FriendsListFriendsNotification", notificationListener);
        NotificationCenter.subscribe("FriendsDownloadImageNotification", notificationListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The grouped style is applied to the content view after the superclass has built it.
        getContentView().setStyle(TableView.TableStyle.Grouped);
        return view;
    }

    @Override
    public void onDestroy() {
        if (notificationListener != null) {
            // unsubscribeAll drops every subscription of this listener at once, including the jump
            // one if still present; nulling it makes a repeat onDestroy skip this block.
            NotificationCenter.unsubscribeAll(notificationListener);
            notificationListener = null;
        }
        super.onDestroy();
    }

    static final class FriendsRunsArgs extends ObservingFragment.DialogArgs {

    }
}
