/*
 * Shows the friend lists from FriendsManager as table rows, rebuilt each time into an EventLog
 * whose entries back the table callbacks. One ValueSink created in onCreate handles every
 * notification. Friends-list and image notifications rebuild the rows and reload the table, and
 * the become-active notification requests a friends refresh while the fragment is resumed. The
 * jump-to-run notification opens a pending run. markPaused subscribes to jump-to-run and
 * onPreDestroyView unsubscribes it, while onDestroy drops every subscription.
 */
package com.lanteza.meter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public final class FriendsListFragment extends GridSelectionFragment {
   private ValueSink notificationObserver;
   private EventLog friendList;

   /**
    * Launches the pending run modally and then clears it, so a later call does not open the same
    * run again.
    */
   private void openPendingRun() {
      ServerRun.RunKey pendingRun = FriendsManager.getPendingRunRef();
      if (pendingRun != null) {
         ServerRunActivity.ServerRunArgs args = new ServerRunActivity.ServerRunArgs();
         args.setRunKey(pendingRun);
         args.setModal(true);
         args.launch(this.getActivityContext());
         FriendsManager.clearPendingRun();
      }

   }

   private void reloadFriends() {
      // A fresh log is made each time, so rows never pile up. When friends are not ready or the
      // list is empty, the log stays empty and every count reads from an empty log.
      this.friendList = new EventLog();
      if (FriendsManager.isFriendsReady()) {
         ArrayList<FriendProfile> friends = FriendsManager.getFriendLists();
         if (AppUtils.isNotEmpty(friends)) {
            this.friendList.startMarker();
            for (FriendProfile friend : friends) {
               // Every friend is added with id 0, the id the table callbacks treat as a friend
               // row.
               this.friendList.addEntry(0, friend);
            }
         }
      }

   }

   @Override
   void markPaused() {
      super.markPaused();
      // Rebuilds from the manager's current list and reloads the table, then asks for a refresh
      // and checks for a run waiting to be opened.
      this.reloadFriends();
      TableView.reloadData(this.getContentView());
      FriendsManager.refreshFriendsRequest();
      NotificationCenter.subscribe("FriendsJumpToRunNotification", this.notificationObserver);
      this.openPendingRun();
   }

   @Override
   void onPreDestroyView() {
      super.onPreDestroyView();
      NotificationCenter.unsubscribe("FriendsJumpToRunNotification", this.notificationObserver);
   }

   @Override
   TableCell getItemAt(int section, int row, TableCell recyclableCell) {
      TableCell cell;
      int type = this.friendList.findIdByPair(section, row);
      // A new cell is built only when none is recycled. Id 0 gets a LabeledIconView, a disclosure
      // indicator and blue selection; other ids get a plain cell with no selection.
      if (recyclableCell == null) {
         if (type != 0) {
            cell = new TableCell(this.getActivityContext());
            cell.setSelectionStyle(TableCell.SelectionStyle.None);
            cell.setAccessoryType(TableCell.AccessoryType.None);
         } else {
            cell = new TableCell(this.getActivityContext());
            LabeledIconView labeledIcon = new LabeledIconView(this.getActivityContext());
            cell.setContentView(labeledIcon);
            cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
            cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
         }
      } else {
         // A recycled cell is reused as is. The cast below relies on it having been built for the
         // same view type.
         cell = recyclableCell;
      }

      String label = this.friendList.textAt(section, row);
      cell.setText(label);
      if (type == 0) {
         FriendProfile item = (FriendProfile) this.friendList.valueAtPair(section, row);
         if (item != null) {
            LabeledIconView labeledIcon = (LabeledIconView) cell.getContentView();
            labeledIcon.bind(item);
         }
      }

      return cell;
   }

   /**
    * Handles a row selection: a friend row opens that friend's screen modally by user id, and
    * other rows do nothing.
    */
   @Override
   void setItemAt(int section, int row, TableCell cell) {
      int cellType = this.friendList.findIdByPair(section, row);
      if (cellType == 0) {
         FriendProfile item = (FriendProfile) this.friendList.valueAtPair(section, row);
         if (item != null) {
            FriendActivity.FriendExtras friendArgs = new FriendActivity.FriendExtras();
            friendArgs.setUserId(item.getUserId());
            friendArgs.setModal(true);
            friendArgs.launch(this.getActivityContext());
         }
      }

   }

   @Override
   int getItemCount() {
      return this.friendList.sizeHint();
   }

   @Override
   int getSectionCount(int markerIndex) {
      return this.friendList.countInMarker(markerIndex);
   }

   @Override
   int getColumnCount() {
      return this.friendList.markerCount();
   }

   @Override
   int getItemViewType(int section, int row) {
      return this.friendList.findIdByPair(section, row);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The observer is assigned inside this first subscribe call. It is reused for the two
      // subscriptions after it and for the jump-to-run subscription in markPaused.
      NotificationCenter.subscribe(
              "ABApplicationDidBecomeActiveTwoSecondsLaterNotification",
              this.notificationObserver = new ValueSink() {
         @Override
         public void put(String type, Object args) {
            switch (type) {
            case "ABApplicationDidBecomeActiveTwoSecondsLaterNotification":
               // Refreshes only while the fragment is resumed.
               if (FriendsListFragment.this.isResumed()) {
                  FriendsManager.refreshFriendsRequest();
               }
               break;
            case "FriendsJumpToRunNotification":
               FriendsListFragment.this.openPendingRun();
               break;
            case "FriendsListFriendsNotification":
            case "FriendsDownloadImageNotification":
               FriendsListFragment.this.reloadFriends();
               TableView.reloadData(FriendsListFragment.this.getContentView());
            }

         }
      });
      NotificationCenter.subscribe("FriendsListFriendsNotification", this.notificationObserver);
      NotificationCenter.subscribe("FriendsDownloadImageNotification", this.notificationObserver);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = super.onCreateView(inflater, container, savedInstanceState);
      // Styles the content table as grouped once the base class has created the view.
      this.getContentView().setStyle(TableView.TableStyle.Grouped);
      return view;
   }

   @Override
   public void onDestroy() {
      // The field is null after the first call, so unsubscribing happens only once.
      if (this.notificationObserver != null) {
         NotificationCenter.unsubscribeAll(this.notificationObserver);
         this.notificationObserver = null;
      }

      super.onDestroy();
   }

   static final class PlaceholderCell extends DialogArgs {
   }
}
