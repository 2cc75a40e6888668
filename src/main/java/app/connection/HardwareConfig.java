/*
 * Supplies GATT connection options from a preferences store named HardwareConnectorCfg, reading
 * each value fresh on every call and falling back to a hard-coded default when nothing is stored.
 */
package app.connection;

import android.content.Context;
import android.os.Build;

import app.ble.gatt.GattOptions;
import com.ralrevio.common.android.AppPrefs;
import util.files.FileHelper;

public class HardwareConfig implements GattOptions {

    private final AppPrefs prefs;

    public HardwareConfig(Context context) {
        prefs = new AppPrefs(context, "HardwareConnectorCfg");
    }

    @Override
    public boolean isAutoConnect() {
        return prefs.getBoolean("isBtlePreDiscoveryRequired", true);
    }

    @Override
    public RefreshMode getRefreshMode() {
        RefreshMode defaultRefreshMode = RefreshMode.REFRESH_ON_DFU_IMMINENT_DISCONNECT;

        // The stored int code and this default both go to RefreshMode.fromCodeOrDefault, so a
        // missing preference resolves through the default's own code.
        int refreshModeInt = prefs.getInt("btleGattRefreshMode", defaultRefreshMode.getCode());

        return RefreshMode.fromCodeOrDefault(refreshModeInt, defaultRefreshMode);
    }

    @Override
    public boolean isBondingRequired() {
        return prefs.getBoolean("isBtleToggleOnCharChangeImminent", false);
    }

    @Override
    public int getMtuSize() {
        int configureCharacteristicsDelayDefaultMs;
        // The default depends on Build.MANUFACTURER: 0 for the one listed manufacturer, 2000 for
        // all others; a value stored under the key always takes precedence.
        switch (Build.MANUFACTURER)
        {
            case "ExampleVendor":
                configureCharacteristicsDelayDefaultMs = 0;
                break;
            default:
                configureCharacteristicsDelayDefaultMs = 2000;
                break;
        }
        return prefs.getInt("btleConnectionEventDelayMs", configureCharacteristicsDelayDefaultMs);
    }

    public boolean isLargeMtuSupported() {
        // Because the preference defaults to true, the file check only decides the result once
        // false has been stored explicitly.
        return prefs.getBoolean("isBtleLargeMtuSupported", true) || FileHelper.isSdRootFileExists("cfg_HardwareConnectorCfg_BtleLargeMtuSupported");
    }
}
