/*
 * Static checks used before BLE work: address format, a three-way BLE readiness state, and whether
 * a location provider is on. getBtleState first asks the package manager for the BLE system
 * feature and then asks the factory's adapter whether it is enabled. Any exception during those
 * steps is reported as not supported. isLocationServiceOk returns true as soon as one provider
 * reports enabled. Each provider is checked in its own try block, so a failure on the GPS check
 * still lets the network check run.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import app.btle.BtleAdapterState;
import app.logging.Logger;

public class BluetoothAdapterUtils {

	private static final String TAG = "BluetoothAdapterUtils";

	public static boolean isValidAddress(String address) {
		return BluetoothAdapter.checkBluetoothAddress(address);
	}

	public static BtleAdapterState getBtleState(Context context) {

		try {
			PackageManager pm = context.getPackageManager();
			if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				return BtleAdapterState.BTLE_NOT_SUPPORTED;
			}

			if (!isBluetoothEnabled()) {
				return BtleAdapterState.BTLE_NOT_ENABLED;
			}

			return BtleAdapterState.BTLE_ENABLED;

		} catch (Exception e) {
			// carry on because it means it's not supported
		}

		return BtleAdapterState.BTLE_NOT_SUPPORTED;
	}

	public static boolean isBluetoothEnabled() {
		// On a device without an adapter, the factory's no-op adapter answers false.
		return BluetoothAdapterFactory.getAdapter().isEnabled();
	}

	public static boolean isLocationServiceOk(Context context) {

		LocationManager locationService =
				(LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		if (locationService == null) {
			Logger.warn(TAG, "isLocationServiceForBtleOk no LocationManager");
			return false;
		}

		// either the GPS or the network provider is enough
		boolean gps;
		try {

			gps = locationService.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (gps) {
				return true;
			}

		} catch (Exception e) {
			Logger.error(TAG, "isLocationServiceForBtleOk Exception (GPS)", e);
			e.printStackTrace();
		}

		try {

			boolean network = locationService.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (network) {
				return true;
			}

		} catch (Exception e) {
			Logger.error(TAG, "isLocationServiceForBtleOk Exception (NETWORK)", e);
			e.printStackTrace();
		}

		return false;
	}

}
