/*
 * Shows one friend's page as a grouped, two-section table. The friend is found in FriendsManager's
 * friend list by the user id taken from the launching intent. reloadFriend rebuilds the EventLog
 * adapter and reloads the table. bindItem, onItemUpdated and canMoveItem each read a row id from
 * that adapter to decide how a row is drawn, what a tap does and whether a popup menu appears. A
 * single ValueSink subscribed to six notification keys triggers reloads, list refreshes or opening
 * a pending shared run, and onDestroy unsubscribes it.
 */
package com.lanteza.meter;

import android.content.Intent;

import java.util.ArrayList;

public final class FriendActivity extends AbstractListFragment {
	/**
	 * The one ValueSink registered for every notification key in onContentReady; it is non-null
	 * only while subscribed.
	 */
	private ValueSink listener;
	private String friendUserId;
	/**
	 * Set only when reloadFriend finds a matching user id, so a later reload with no match keeps
	 * the previous value, which may be null.
	 */
	private FriendProfile friend;
	/**
	 * Row model for the table, replaced by each rebuildList call; its markers are table sections
	 * and each entry carries one of the row ids listed above rebuildList.
	 */
	private EventLog adapter;
	
	@Override
	void markStarted() {
		super.markStarted();

		// Reloading on every start makes changes to the shared friend list visible when the screen
		// comes back.
		reloadFriend();
	}
	
	@Override
	TableCell bindItem(int section, int row, TableCell cell) {
		int id = adapter.findIdByPair(section, row); 

		// A null cell has to be built from scratch; a reused cell keeps the content view and
		// styles it was created with, so the second switch only fills in content.
		if (cell == null) {
			switch (id) {
				case 2:
				case 1:
				case 0:
					cell = new TableCell(getActivityContext());
					cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
					cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
					break;
				case 3:
					cell = new TableCell(getActivityContext());
					// Shared-workout rows get an ActivityRowView2, which case 3 below casts back
					// out of the cell.
					cell.setContentView(new ActivityRowView2(this.getActivityContext()));
					cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
					cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
					break;
				default:
					// Reached for id 4 and any other id: a plain row that cannot be selected and
					// has no accessory.
					cell = new TableCell(getActivityContext());
					cell.setSelectionStyle(TableCell.SelectionStyle.None);
					cell.setAccessoryType(TableCell.AccessoryType.None);
					break;
			}
		}
		
		switch (id) {
			case 0:
				cell.setText(adapter.textAt(section, row));
				break;
			case 1:
			case 2:
				cell.setText(adapter.textAt(section, row));
				break;
			case 3:
				// The entry value is a ServerRun only for id 3 rows, so the cast is tied to this
				// case.
				ServerRun run = (ServerRun) adapter.valueAtPair(section, row);
				if (run != null) {
					((ActivityRowView2) cell.getContentView()).bind(run, run.getCommentCount() > 0);
				}
				break;
			case 4:
				cell.setText(AppUtils.localize("NoSharedWorkouts"));
				cell.setTextFont(AppUtils.textStyle(16.0F, false));
				break;
			default:
				break;
		}
		
		return cell;
	}

	@Override
	void onItemUpdated(int section, int row, TableCell cell) {
		int id = adapter.findIdByPair(section, row); 

		switch (id) {
			case 1:
				final AppAlertDialog removeFriendDialog = new AppAlertDialog(getActivityContext());
				removeFriendDialog.setTitle(AppUtils.localize("RemoveFriendship"));
				removeFriendDialog.setMessage(AppUtils.localize("AreYouSureSentence"));
				removeFriendDialog.setNegativeLabel(AppUtils.localize("Cancel"));
				removeFriendDialog.setPositiveLabel(AppUtils.localize("OK"));
				removeFriendDialog.setListener(new AppAlertDialog.AlertDialogListener() {
					@Override
					void onPositive() {
						// Sends the request for this friend's user id and closes the screen at
						// once, without waiting for a reply.
						FriendsManager.requestShare(friend.getUserId(), true);
						FriendActivity.this.finish();
					}
				});
				removeFriendDialog.show();
				break;
			case 2:
				final AppAlertDialog removeAllRunsDialog = new AppAlertDialog(getActivityContext());
				removeAllRunsDialog.setTitle(AppUtils.localize("StopSharingAllWorkouts"));
				removeAllRunsDialog.setMessage(AppUtils.localize("AreYouSureSentence"));
				removeAllRunsDialog.setNegativeLabel(AppUtils.localize("Cancel"));
				removeAllRunsDialog.setPositiveLabel(AppUtils.localize("OK"));
				removeAllRunsDialog.setListener(new AppAlertDialog.AlertDialogListener() {
					@Override
					void onPositive() {
						// After the summary request, a fresh friends list is requested as well.
						FriendsManager.requestSummary(true);
						FriendsManager.refreshFriendsRequest();
					}
				});
				removeAllRunsDialog.show();
				break;
			case 3:
				ServerRun run = (ServerRun) adapter.valueAtPair(section, row);
				if (run != null) {
					ServerRunActivity.ServerRunArgs extras = new ServerRunActivity.ServerRunArgs();
					extras.setRunKey(run.getRunKey());
					extras.setModal(true);
					extras.launch(getActivityContext());
				}
				break;
			case 0:
				FriendsFriendActivity.FriendsFriendExtras friendExtras = new FriendsFriendActivity.FriendsFriendExtras();
				friendExtras.setUserId(friendUserId);
				friendExtras.setModal(true);
				friendExtras.launch(getActivityContext());
				break;
			default:
				break;
		}
	}

	@Override
	boolean canMoveItem(int section, int row, final TableCell cell) {
		int id = adapter.findIdByPair(section, row); 

		switch (id) {
			case 3:
				final ServerRun run = (ServerRun) adapter.valueAtPair(section, row);
				if (run != null && run.isInCurrentGroup()) {
					PopupMenuHelper sheet = new PopupMenuHelper(getActivityContext(), cell);
					sheet.addItem(0, AppUtils.localize("StopSharingWorkout"));
					sheet.addOption(1, AppUtils.localize("Cancel"));
					sheet.setListener(new PopupMenuHelper.ItemSelectionListener() {
						@Override
						void onItemSelected(PopupMenuHelper source, int index) {
							switch (index) {
								case 0:
									// Index 0 is the stop-sharing item; the Cancel option (1) and
									// any other index do nothing.
									FriendsManager.requestView(run.getRunKey(), true);
									break;
								default:
									break;
							}
						}
					});
					sheet.show();
					return true;
				}
			// Case 3 falls through to here when the run is null or not in the current group, so
			// those rows return false.
			default:
				return false;
		}
	}
	
	@Override
	int getItemCount() {
		return adapter.sizeHint();
	}

	@Override
	int getItemType(int section) {
		// Returns the number of entries under the marker at this section index, that is, the row
		// count of that section.
		return adapter.countInMarker(section);
	}
	
	@Override
	int getSpanCount() {
		return adapter.markerCount();
	}

	@Override
	int getPosition(int section, int row) {
		return adapter.findIdByPair(section, row);
	}
	
	@Override
	protected void onDestroy() {
		if (listener != null) {
			// Drops all six subscriptions made in onContentReady with a single call.
			NotificationCenter.unsubscribeAll(listener);
			listener = null;
		}
		
		friendUserId = null;
		friend = null;
		adapter = null;
		
		super.onDestroy();
	}

	@Override
	void onContentReady() {
		super.onContentReady();

		TableView list = getListView();
		list.setStyle(TableView.TableStyle.Grouped);
		// reloadFriend compares each friend's id against this value.
		friendUserId = new FriendExtras(getIntent()).getUserId();
		
		// One listener serves six notification keys; the key passed to put picks the action.
		NotificationCenter.subscribe("ABApplicationDidBecomeActiveTwoSecondsLaterNotification", listener = new ValueSink() {
			@Override
			public void put(String key, Object value) {
				switch (key) {
					case "FriendsListFriendsNotification":
						reloadFriend();
						break;
					case "ABApplicationDidBecomeActiveTwoSecondsLaterNotification":
						// The refresh is requested only while the screen is resumed, so an
						// instance in the background stays quiet.
						if (isResumed()) {
							FriendsManager.refreshFriendsRequest();
						}
						break;
					case "FriendsJumpToRunNotification":
						openSharedRun();
						break;
					case "FriendsDownloadImageNotification":
						reloadFriend();
						break;
					case "FriendsAddCommentRunNotification":
					case "FriendsDeleteCommentRunNotification":
						FriendsManager.refreshFriendsRequest();
						break;
				}
			}
		});
		NotificationCenter.subscribe("FriendsAddCommentRunNotification", listener);
		NotificationCenter.subscribe("FriendsDeleteCommentRunNotification", listener);
		NotificationCenter.subscribe("FriendsListFriendsNotification", listener);
		NotificationCenter.subscribe("FriendsDownloadImageNotification", listener);
		NotificationCenter.subscribe("FriendsJumpToRunNotification", listener);
	}
	
	private void openSharedRun() {
		// Nothing happens when no run is pending; the pending reference is cleared only after the
		// launch.
		ServerRun.RunKey runKey = FriendsManager.getPendingRunRef();
		if (runKey != null) {
			ServerRunActivity.ServerRunArgs args = new ServerRunActivity.ServerRunArgs();
			args.setRunKey(runKey);
			args.setModal(true);
			args.launch(getActivityContext());
			FriendsManager.clearPendingRun();
		}
	}

	private void reloadFriend() {
		ArrayList<FriendProfile> friends = FriendsManager.getFriendLists();
		// If the list is empty or has no match, friend keeps its previous value, and a null friend
		// gives a null title.
		if (AppUtils.isNotEmpty(friends)) {
			for (FriendProfile friend : friends) {
				if (friend.getUserId().equals(this.friendUserId)) {
					this.friend = friend;
					break;
				}
			}
		}
		
		setTitle(friend != null ? friend.getDisplayName() : null);

		// The adapter is rebuilt before reloadData so the table reads the new rows.
		rebuildList();
		TableView.reloadData(getListView());
	}
	
	// Row ids: 0 friends list, 1 remove friendship, 2 stop sharing all, 3 shared workout, 4 no workouts.
	private void rebuildList() {
		// With no friend this leaves an adapter with no markers, so the table shows nothing.
		adapter = EventLog.create();
		if (this.friend != null) {
			ArrayList<ServerRun> friendRuns = this.friend.getRuns();
			int runCount = friendRuns != null ? friendRuns.size() : 0;

			adapter.startMarker();
			adapter.addEntry(0, AppUtils.localize("Friends"));
				
			// Example: a competitor with 0 runs gets only the Friends row in section one, a
			// competitor with runs also gets the stop-sharing-all row, and a non-competitor gets
			// the remove-friendship row.
			if (this.friend.isCompetitor()) {
				if (runCount > 0) {
					adapter.addEntry(2, AppUtils.localize("StopSharingAllWorkouts"));
				}
			} else {
				adapter.addEntry(1, AppUtils.localize("RemoveFriendship"));
			}
			
			adapter.startMarker();
				
			// Section two has one id-3 row per run in list order, or a single id-4 placeholder
			// added with addKey when there are no runs.
			if (runCount > 0) {
				for (int i = 0; i < runCount; i++) {
					ServerRun run = friendRuns.get(i);
					adapter.addEntry(3, run);
				}
			} else {
				adapter.addKey(4);
			}
		}
	}

	/**
	 * Wraps the intent: the no-argument form targets FriendActivity for launching, the Intent form
	 * reads an incoming intent, and both access the user id under the same prefixed key.
	 */
	static final class FriendExtras extends MeterBaseActivity.ActivityIntentExtras {
		FriendExtras() {
			super(FriendActivity.class);
		}

		FriendExtras(Intent intent) {
			super(intent);
		}

		String getUserId() {
			return getIntent2().getStringExtra(prefixedKey("userID"));
		}

		void setUserId(String value) {
			getIntent2().putExtra(prefixedKey("userID"), value);
		}
	}
}
