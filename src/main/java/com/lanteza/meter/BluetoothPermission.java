package com.lanteza.meter;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.ArrayList;

/**
 * Runtime permission request for BLUETOOTH_SCAN and BLUETOOTH_CONNECT,
 * which are needed from Android 12 (API 31) on.
 */
class BluetoothPermission extends PermissionRequester {
	/**
	 * True iff this device is running Android 12 or newer, where these permissions are
	 * requested at runtime.
	 */
	static boolean isAndroid12OrLater() {
		// Build.VERSION_CODES.S is API 31, the first level that needs BLUETOOTH_SCAN and
		// BLUETOOTH_CONNECT at runtime.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S);
	}

	/** Set once the permissions have been granted in {@link #onAllGranted()}. */
	private static boolean granted;
	/** Whether the permissions should be requested; see {@link #setShouldRequest}. */
	private static boolean shouldRequest;

	/**
	 * @return True if the permissions were granted or are not needed on this Android version.
	 */
	static boolean isGrantedOrUnneeded() {
		// Before API 31 these permissions are never requested, so callers can go ahead without
		// waiting for a grant.
		return granted || !isAndroid12OrLater();
	}

	/**
	 * @param shouldRequest True when the permissions should be requested.
	 */
	static void setShouldRequest(boolean shouldRequest) {
		BluetoothPermission.shouldRequest = shouldRequest;
	}

	@Override
	String getMessage() {
		String stringId = "AndroidPermissionBluetoothMessageFmt";
		String stringValue = AppUtils.localize(stringId);
		String stringValue1 = AppUtils.format(stringValue, AppUtils.getAppName());
		return stringValue1;
	}

	@Override
	String getTitle() {
		String stringId = "AndroidPermissionBluetoothTitle";
		String stringValue = AppUtils.localize(stringId);
		return stringValue;
	}

	@Override
	void onAllGranted() {
		super.onAllGranted();
		// granted is static and is never reset here, so a grant holds for the rest of the process.
		granted = true;
		String eventId = "AndroidPermissionBluetooth.GrantedPermissionsNotification";
		NotificationCenter.fire(eventId);
	}

	@Override
	@TargetApi(31)
	ArrayList<String> getPermissions() {
		ArrayList<String> result = new ArrayList<>();
		result.add("android.permission.BLUETOOTH_SCAN");
		result.add("android.permission.BLUETOOTH_CONNECT");
		return result;
	}

	@Override
	boolean isNotRequested() {
		// A request happens only when one was asked for, none has been made yet, and the device is
		// on Android 12 or later.
		return shouldRequest && !isRequested() && isAndroid12OrLater();
	}
}
