/*
 * Keeps the Wi-Fi state a connected device reports and passes it on to registered WifiListener
 * objects. processPacket picks a branch by packet type, updates the shared WifiState while holding
 * its lock, then calls one of the notify methods. Each notify method posts a Runnable to the
 * inherited handler, so listeners run there and not on the thread that delivered the packet. Scan
 * results arrive as separate name and data packets keyed by network id; they are merged into one
 * entry, which is reported once both halves are present. onConnected asks for the current status,
 * and onStateChanging wipes the cached status.
 */
package app.elterel;

import android.annotation.SuppressLint;
import android.util.SparseArray;

import com.ralrevio.connector.packets.Packet;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import app.feature.Telemetry;
import app.device.FeatureSupport;
import app.logging.TagLogger;
import types.ConnectResult;
import types.ForgetResult;
import types.StartScanResult;
import types.StopScanResult;
import app.model.WifiListener;
import app.model.WifiNetworkInfo;
import app.model.WifiStatusInfo;
import app.sensor2.ControlPointHelper;
import blob.ResultCodes;
import blob.StdBlobResponse;
import broadcast.StatusCodes;
import wifi.AllowWifiPacket;
import wifi.ConnectHiddenWifiCodec.ConnectHiddenRsp;
import wifi.ConnectWifiCodec.ConnectWifiRsp;
import wifi.ForgetWifiPacket.ForgetWifiRsp;
import wifi.StartWifiScanPacket.StartWifiScanRsp;
import wifi.StopWifiScanPacket.StopWifiScanRsp;
import wifi.WifiNetworkDataPacket;
import wifi.WifiNetworkDataPacket.WifiNetworkDataRsp;
import wifi.WifiNetworkNamePacket;
import wifi.WifiNetworkNamePacket.WifiNetworkNameRsp;
import wifi.WifiStatusPacket;
import wifi.WifiStatusPacket.WifiStatusRsp;

/**
 * Suppresses the lint hint about the Integer-keyed HashMap in WifiState, which lint would suggest
 * replacing with a SparseArray.
 */
@SuppressLint("UseSparseArrays")
public class WifiHelper extends ControlPointHelper {

    private static final TagLogger logger = new TagLogger("BWifiHelper");

    /**
     * Status of the current connection. It combines the last status response with the ssid, which
     * arrives in a separate name packet with id 255. Either one can arrive first.
     */
    private static class WifiStatusImpl implements WifiStatusInfo {

        String ssid;
        WifiStatusRsp statusPacket;

        /**
         * A status is reported only when a status packet exists. An ssid that arrives first is
         * stored and goes out with the next status response.
         */
        boolean isStatusAvailable() {
            return statusPacket != null;
        }

        @Override
        public String toString() {
            return "WifiStatusImplem [ssid=" + ssid + " " + statusPacket + "]";
        }
    }

    /**
     * One scanned network, built from two packets that share the id. Both packet fields start
     * null, and listeners hear of the network only once both are set.
     */
    private static class WifiNetworkImpl implements WifiNetworkInfo {

        final int id;

        WifiNetworkDataPacket.WifiNetworkDataRsp dataPacket;

        WifiNetworkNamePacket.WifiNetworkNameRsp namePacket;

        public WifiNetworkImpl(int id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return "WifiNetworkImplem [id=" + id + ", dataPacket=" + dataPacket + ", namePacket=" + namePacket
                    + "]";
        }
    }

    /**
     * All mutable Wi-Fi state; every read and write in processPacket and onStateChanging holds
     * this object's monitor.
     */
    private static class WifiState {

        /**
         * Cleared when a stop-scan response arrives or when a status response says the device is
         * not scanning, so ids from an old scan never merge with new packets.
         */
        final Map<Integer, WifiNetworkImpl> networks = new HashMap<Integer, WifiNetworkImpl>();

        final WifiStatusImpl status = new WifiStatusImpl();

        /**
         * Looked up by the request id of a hidden-network connect response. If no ssid is stored
         * for that id, the response is logged and dropped with no callback.
         */
        final SparseArray<String> ssids = new SparseArray<String>();
    }

    private final WifiState state = new WifiState();

    /**
     * Copy-on-write lets the posted runnables iterate while listeners are added or cleared on
     * other threads. Adding the same listener twice keeps only one entry.
     */
    private final CopyOnWriteArraySet<WifiListener> listeners = new CopyOnWriteArraySet<WifiListener>();

    public WifiHelper(ControlPointHost host) {
        super(host, 57368);
    }

    /**
     * The set is read inside run(), not at post time, so a listener added between posting and
     * running still gets the callback. The early return only skips posting when the set is empty
     * at call time.
     */
    private void notifyAllowed(final boolean allowed) {
        logger.verbose("notifyAllowedRsp", allowed);
        if (listeners.isEmpty()) {
            return;
        }
        // handler is inherited from ControlPointHelper; every listener callback in this class is
        // delivered through it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WifiListener listener : listeners) {
                    listener.onAllowedChanged(allowed);
                }
            }
        });
    }

    /**
     * The ssid passed here comes from the ssids table, not from the response packet.
     */
    private void notifyConnectHiddenWifi(final int requestId, final String ssid, final ConnectResult result) {
        logger.verbose("notifyConnectHiddenWifiRsp", requestId, result);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WifiListener listener : listeners) {
                    listener.onConnectHiddenWifi(requestId, ssid, result);
                }
            }
        });
    }

    /**
     * network is the live entry from the networks map, passed by reference, so later packets for
     * the same id change what the listener holds.
     */
    private void notifyConnect(final WifiNetworkInfo network, final ConnectResult result) {
        logger.verbose("notifyConnectRsp", result);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WifiListener listener : listeners) {
                    listener.onConnect(network, result);
                }
            }
        });
    }

    private void notifyForget(final WifiNetworkInfo network, final ForgetResult result) {
        logger.verbose("notifyForgetRsp", result);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WifiListener listener : listeners) {
                    listener.onForget(network, result);
                }
            }
        });
    }

    private void notifyStartWifiScan(final StartScanResult result) {
        logger.verbose("notifyStartWifiScanRsp", result);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WifiListener listener : listeners) {
                    listener.onStartWifiScan(result);
                }
            }
        });
    }

    private void notifyStopWifiScan(final StopScanResult result) {
        logger.verbose("notifyStopWifiScanRsp", result);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WifiListener listener : listeners) {
                    listener.onStopWifiScan(result);
                }
            }
        });
    }

    /**
     * Called only after a network has both its name and data packets. Any later packet for the
     * same id calls it again.
     */
    private void notifyUpdateWifiNetwork(final WifiNetworkInfo network) {
        logger.verbose("notifyUpdateWifiNetwork", network);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WifiListener listener : listeners) {
                    listener.onUpdateWifiNetwork(network);
                }
            }
        });
    }

    /**
     * Passes the shared WifiStatusImpl itself. A listener that keeps it sees fields changed by
     * later packets, or nulled by onStateChanging.
     */
    private void notifyWifiStatus(final WifiStatusInfo status) {
        logger.verbose("notifyWifiStatus", status);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (WifiListener listener : listeners) {
                    listener.onWifiStatus(status);
                }
            }
        });
    }

    /**
     * Calls the superclass first, then registers the capability, then requests status so the first
     * status response fills the cache.
     */
    @Override
    protected void onConnected() {
        logger.info("onDeviceConnected");
        super.onConnected();

        // 16: DEVICE_ELEMNT feature
        if (FeatureSupport.isFeatureEnabled(16)) {
            registerCapability(Telemetry.DataType.BoltWifi);
        } else {
            logger.error("onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }

        sendGetWifiStatus();
    }

    /**
     * Only the status and ssid are reset. Scanned networks and the ssids table are kept until a
     * scan stop or a non-scanning status clears them.
     */
    @Override
    protected void onStateChanging() {
        super.onStateChanging();
        synchronized (state) {
            WifiStatusImpl status = state.status;
            status.statusPacket = null;
            status.ssid = null;
        }
    }

    /**
     * Each type code is paired with one packet class by a cast; a packet whose class does not
     * match its code throws ClassCastException. Types without a case are ignored.
     */
    @Override
    public void processPacket(Packet packet) {
        final int type = packet.getType();
        switch (type) {
            case 155:
                AllowWifiPacket respAllowed = (AllowWifiPacket) packet;
                notifyAllowed(respAllowed.isAllowed());
                break;
            case 219:
                ConnectHiddenRsp bleHiddenWifiRsp = (ConnectHiddenRsp) packet;
                StdBlobResponse blobRsp = bleHiddenWifiRsp.getStdBlobRsp();
                // Only successful hidden-connect results reach listeners; a failure result
                // produces no callback at all.
                if (ResultCodes.isSuccess(blobRsp.getResult())) {
                    synchronized (state) {
                        int requestId = blobRsp.getRequestId();
                        String ssid = state.ssids.get(requestId);
                        ConnectResult connectResult = bleHiddenWifiRsp.getConnectResult();
                        if (ssid == null || connectResult == null) {
                            logger.error("processPacket", type, "bad ssid/connectResult", ssid, connectResult);
                            // This break leaves the switch, and the synchronized block exits with
                            // it.
                            break;
                        }
                        notifyConnectHiddenWifi(requestId, ssid, connectResult);
                    }
                }
                break;
            case 145:
                StartWifiScanRsp bleStartScanRsp = (StartWifiScanRsp) packet;
                notifyStartWifiScan(bleStartScanRsp.getResult());
                break;
            case 146:
                StopWifiScanRsp bleStopScanRsp = (StopWifiScanRsp) packet;
                synchronized (state) {
                    state.networks.clear();
                }
                notifyStopWifiScan(bleStopScanRsp.getResult());
                break;
            case 148:
                WifiStatusRsp bleStatusRsp = (WifiStatusRsp) packet;
                synchronized (state) {
                    state.status.statusPacket = bleStatusRsp;

                    // The ssid is kept only while the connection state is state two, because it is
                    // not repeated in the status packet.
                    if (!StatusCodes.isStateTwo(bleStatusRsp.getConnState())) {
                        // No longer connected - no ssid available
                        state.status.ssid = null;
                    }

                    if (!bleStatusRsp.isScanning()) {
                        state.networks.clear();
                    }

                    // Listeners are notified even when the ssid is still null after this packet.
                    notifyWifiStatus(state.status);

                }
                break;
            case 151:
                WifiNetworkNameRsp bleNetworkNameRsp = (WifiNetworkNameRsp) packet;
                synchronized (state) {
                    final int nwId = bleNetworkNameRsp.getId();
                    // id 255 carries the ssid of the current network
                    if (nwId == 255) {

                        state.status.ssid = bleNetworkNameRsp.getSsid();

                        if (state.status.isStatusAvailable()) {
                            notifyWifiStatus(state.status);
                        }

                    } else {

                        // Example: a name packet for id 3 arrives first and creates the entry with
                        // only namePacket set, so nothing is reported. A later data packet for id
                        // 3 completes it and triggers notifyUpdateWifiNetwork.
                        WifiNetworkImpl publicWifiNetwork = state.networks.get(nwId);
                        if (publicWifiNetwork == null) {
                            publicWifiNetwork = new WifiNetworkImpl(nwId);
                            state.networks.put(nwId, publicWifiNetwork);
                        }
                        publicWifiNetwork.namePacket = bleNetworkNameRsp;

                        if (publicWifiNetwork.dataPacket != null) {
                            notifyUpdateWifiNetwork(publicWifiNetwork);
                        }
                    }
                }
                break;
            case 147:
                WifiNetworkDataRsp bleNetworkDataRsp = (WifiNetworkDataRsp) packet;

                synchronized (state) {
                    final int nwId = bleNetworkDataRsp.getId();

                    // Mirrors the name-packet branch, so the two packets for one id may arrive in
                    // either order.
                    WifiNetworkImpl publicWifiNetwork = state.networks.get(nwId);
                    if (publicWifiNetwork == null) {
                        publicWifiNetwork = new WifiNetworkImpl(nwId);
                        state.networks.put(nwId, publicWifiNetwork);
                    }
                    publicWifiNetwork.dataPacket = bleNetworkDataRsp;

                    if (publicWifiNetwork.namePacket != null) {
                        notifyUpdateWifiNetwork(publicWifiNetwork);
                    }
                }
                break;
            case 149: {
                ConnectWifiRsp bleConnectRsp = (ConnectWifiRsp) packet;

                final int nwId = bleConnectRsp.getWifiId();

                synchronized (state) {
                    // A connect response names a network by id. If the list was cleared in the
                    // meantime, for example by a stopped scan, the response is logged and no
                    // listener hears of it.
                    WifiNetworkImpl publicWifiNetwork = state.networks.get(nwId);
                    if (publicWifiNetwork != null) {
                        notifyConnect(publicWifiNetwork, bleConnectRsp.getResult());
                    } else {
                        logger.error("processPacket BConnectWifiPacket nw not found", nwId);
                    }
                }
                break;
            }
            case 150: {
                ForgetWifiRsp bleConnectRsp = (ForgetWifiRsp) packet;

                final int nwId = bleConnectRsp.getWifiNetworkId();

                synchronized (state) {
                    // Same lookup rule as connect: a forget response for an id missing from the
                    // current list is only logged.
                    WifiNetworkImpl publicWifiNetwork = state.networks.get(nwId);
                    if (publicWifiNetwork != null) {
                        notifyForget(publicWifiNetwork, bleConnectRsp.getResult());
                    } else {
                        logger.error("processPacket BForgetWifiPacket nw not found", nwId);
                    }
                }
                break;
            }
        }
    }

    public boolean sendGetWifiStatus() {
        logger.info("sendGetWifiStatus");
        // The status itself arrives later through processPacket as type 148; the returned boolean
        // only reflects the write command's isCommandOk result.
        return executeWriteByte(WifiStatusPacket.getOpcode(), 148).isCommandOk();
    }

    public void addListener(WifiListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

}
