/*
 * Lists the friends of one friend, fetched by a FriendsRequest listFriends call for the user id
 * from the launching intent. The title comes from the caller's own FriendsManager friend list,
 * while the rows come from the FriendsSnapshot built in friendsApiCallback. Each response and each
 * image-download notification rebuilds the single-section EventLog adapter and reloads the table.
 * onDestroy unsubscribes the listener and resets and drops the request.
 */
package com.lanteza.meter;

import android.content.Intent;

import java.util.ArrayList;

import org.json.JSONObject;

public final class FriendsFriendActivity extends AbstractListFragment {
	private ValueSink listener;
	private String friendUserId;
	private FriendsRequest friendsApi;
	/**
	 * Stays null until a listFriends response with a data object arrives; before then rebuildList
	 * produces an empty table.
	 */
	private FriendsManager.FriendsSnapshot friendList;
	private EventLog adapter;
	
	@Override
	void markStarted() {
		super.markStarted();

		reloadFriends();
	}
	
	@Override
	TableCell bindItem(int section, int row, TableCell cell) {
		int id = adapter.findIdByPair(section, row); 

		if (cell == null) {
			switch (id) {
				case 0:
					cell = new TableCell(getActivityContext());
					// Friend rows get a LabeledIconView, which the second switch casts back out of
					// the cell to bind the profile.
					cell.setContentView(new LabeledIconView(this.getActivityContext()));
					cell.setSelectionStyle(TableCell.SelectionStyle.None);
					cell.setAccessoryType(TableCell.AccessoryType.None);
					break;
				default:
					cell = new TableCell(getActivityContext());
					cell.setSelectionStyle(TableCell.SelectionStyle.None);
					cell.setAccessoryType(TableCell.AccessoryType.None);
					break;
			}
		}

		switch (id) {
			case 0:
				FriendProfile friend = (FriendProfile) adapter.valueAtPair(section, row);
				if (friend != null) {
					((LabeledIconView) cell.getContentView()).bind(friend);
				}
				break;
			default:
				break;
		}
		
		return cell;
	}

	@Override
	int getItemCount() {
		return adapter.sizeHint();
	}

	@Override
	int getItemType(int section) {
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
			NotificationCenter.unsubscribeAll(listener);
			listener = null;
		}
		
		friendUserId = null;
		adapter = null;
		if (friendsApi != null) {
			friendsApi.reset();
			friendsApi = null;
		}
		friendList = null;
		
		super.onDestroy();
	}

	@Override
	void onContentReady() {
		super.onContentReady();

		TableView list = getListView();
		list.setStyle(TableView.TableStyle.Grouped);
		friendUserId = new FriendsFriendExtras(getIntent()).getUserId();
		ArrayList<FriendProfile> friends = FriendsManager.getFriendLists();
		// The title is looked up in the local friend list only; when the id is not found there,
		// the title is null.
		FriendProfile friend = null;
		if (AppUtils.isNotEmpty(friends)) {
			for (FriendProfile current : friends) {
				if (current.getUserId().equals(friendUserId)) {
					friend = current;
					break;
				}
			}
		}
		setTitle(friend != null ? friend.getDisplayName() : null);

		friendsApi = new FriendsRequest();
		// The listener is attached before listFriends is called, so the response reaches
		// friendsApiCallback.
		friendsApi.setListener(friendsApiCallback);
		// Requests the friend list of the selected friend.
		friendsApi.listFriends(friendUserId);
		
		NotificationCenter.subscribe("FriendsDownloadImageNotification", listener = new ValueSink() {
			@Override
			public void put(String key, Object value) {
				switch (key) {
					case "FriendsDownloadImageNotification":
						reloadFriends();
						break;
				}
			}
		});
	}
	
	private void reloadFriends() {
		rebuildList();
		TableView.reloadData(getListView());
	}
	
	private void rebuildList() {
		adapter = EventLog.create();
		
		if (friendList != null) {
			ArrayList<FriendProfile> friends = friendList.getFriendsList();
			
			if (AppUtils.isNotEmpty(friends)) {
				// A section is added only when the fetched list is non-empty, and the viewed
				// friend's own id is skipped. Example: a list holding only that friend gives one
				// empty section.
				adapter.startMarker();
				
				for (FriendProfile friend : friends) {
					if (!friend.getUserId().equals(friendUserId)) {
						adapter.addEntry(0, friend);
					}
				}
			}
		}
	}
	
	private final FriendsRequest.FriendsListener friendsApiCallback = new FriendsRequest.FriendsListener() {
		@Override
		void onJsonResponse(FriendsRequest source, JSONObject data) {
			// Only listFriends responses are handled; optJSONObject returns null when "data" is
			// missing, which leaves friendList and the table unchanged.
			if (source.getCommand().equals("listFriends")) {
				JSONObject friendsData = data.optJSONObject("data");
				
				if (friendsData != null) {
					friendList = new FriendsManager.FriendsSnapshot(friendsData);
					reloadFriends();
				}
			}
		}

		@Override
		void onResponse(FriendsRequest source, FriendsRequest.FriendsResponse result) {
			// Failure responses are only logged under this tag; the table keeps whatever it showed
			// before.
			result.logError("FriendsFriendActivity.friendsApiFailed");
		}
	};

	/**
	 * Same pattern as FriendActivity's extras: the no-argument form targets FriendsFriendActivity,
	 * and the Intent form reads the prefixed user id key.
	 */
	static final class FriendsFriendExtras extends MeterBaseActivity.ActivityIntentExtras {
		FriendsFriendExtras() {
			super(FriendsFriendActivity.class);
		}

		FriendsFriendExtras(Intent intent) {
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
