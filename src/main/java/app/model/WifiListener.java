/*
 * Callbacks for Wi-Fi events: the allowed flag, and the results of connect, hidden-network
 * connect, forget, and scan start or stop requests.
 */
package app.model;

import types.ConnectResult;
import types.ForgetResult;
import types.StartScanResult;
import types.StopScanResult;

public interface WifiListener {

    void onAllowedChanged(boolean allowed);

    /**
     * The request id and SSID tie this result to the hidden-network request it answers.
     */
    void onConnectHiddenWifi(int requestId, String ssid, ConnectResult result);

    void onConnect(WifiNetworkInfo network, ConnectResult result);

    void onForget(WifiNetworkInfo network, ForgetResult result);

    void onStartWifiScan(StartScanResult result);

    void onStopWifiScan(StopScanResult result);

    void onUpdateWifiNetwork(WifiNetworkInfo network);

    void onWifiStatus(WifiStatusInfo status);
}
