/*
 * Friends status tab, marked experimental only when the friends UI is enabled, friends are ready
 * and live workout sharing is on.
 */
package com.lanteza.meter;

final class FriendsTab extends SensorBase {
	FriendsTab() {
		super();
	}

	@Override
	boolean isExperimental() {
		return FriendsManager.isUIEnabled() && FriendsManager.isFriendsReady() && FriendsManager.isShareLiveWorkouts();
	}

	@Override
	String getName() {
		return "status_icon_friends";
	}

	@Override
	String getDescription() {
		return AppUtils.localize("Friends");
	}
}
