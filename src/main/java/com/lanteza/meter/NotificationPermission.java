package com.lanteza.meter;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.ArrayList;

/**
 * Runtime permission request for POST_NOTIFICATIONS, which push and workout notifications need
 * from Android 13 (API 33) on.
 */
class NotificationPermission extends PermissionRequester {
	/**
	 * True iff this device is running Android 13 or newer, where this permission is requested at
	 * runtime.
	 */
	static boolean isAndroid13OrLater() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU);
	}

	@Override
	String getMessage() {
		return AppUtils.format(AppUtils.localize("AndroidPermissionNotificationMessageFmt"), AppUtils.getAppName());
	}

	@Override
	String getTitle() {
		return AppUtils.localize("AndroidPermissionNotificationTitle");
	}

	@Override
	@TargetApi(33)
	ArrayList<String> getPermissions() {
		ArrayList<String> result = new ArrayList<>();
		result.add("android.permission.POST_NOTIFICATIONS");
		return result;
	}

	@Override
	boolean isNotRequested() {
		// Below Android 13 the permission needs no runtime request, so it never counts as still to
		// be requested.
		return !isRequested() && isAndroid13OrLater();
	}
}
