/*
 * Drives firmware identification and upgrade for a connected device over a control point. While
 * connected, a poller keeps requesting the info packets that are still missing. processPacket
 * stores each reply in a shared ConnectionState, creates an upgrade worker once enough is known,
 * forwards every packet to that worker, and then runs a firmware check. The check compares the
 * stored packets through a FirmwareChecker, which reports required upgrades to host3 and to
 * ScanCallback2 listeners on the handler. Every read and write of ConnectionState synchronizes on
 * that object, but checker and worker calls are made after the snapshot is taken.
 */
package app.sensor2;

import android.content.Context;

import com.ralrevio.connector.packets.Packet;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import app.ble.gatt.BtleDevice;
import app.device.FeatureSupport;
import app.dfu.packet.RequestDfuInfoPacket;
import app.dfu.packet.RequestProductInfoPacket;
import app.feature.DeviceInfoSource;
import app.feature.FirmwareName;
import app.feature.FirmwareUpgradeListener;
import app.feature.Telemetry;
import app.feature.Telemetry.DataType;
import app.logging.TagLogger;
import app.threading.RunnablePoller;
import app.selftest.BootloadVersionPacket;
import app.selftest.FcprPacket;
import app.selftest.ReadDeviceInfoPacket;
import app.selftest.ReadIdInfoPacket;
import device.info.FirmwareRevisionPacket;
import firmware.FirmwareChecker;
import sensor.ant.ProductType;
import util.VersionParser;

public class FcpHelperManager extends ControlPointHelper implements DeviceInfoSource {

    private static final TagLogger log20 = new TagLogger("FCP_HelperManager");

    public interface UpgradeListener extends ControlPointHost {
        void onFirmwareUpgradeRequired(String current, String required);
    }

    private final Context context;
    private final UpgradeListener host3;
    private final boolean recoveryMode;

    private final FirmwareChecker firmwareChecker;
    /**
     * Workers reach this set through workerHost.getListeners, so clearListeners also empties the
     * set those workers see.
     */
    private final CopyOnWriteArraySet<FirmwareUpgradeListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Adapter handed to upgrade workers. Most calls go to host3, but getListeners returns this
     * manager's live FirmwareUpgradeListener set, so clearListeners also empties it for workers.
     */
    private final FirmwareControlHelper.FirmwareControlHost workerHost = new FirmwareControlHelper.FirmwareControlHost() {

        @Override
        public boolean isConnected() {
            return host3.isConnected();
        }

        @Override
        public Telemetry findMatch(DataType dataType) {
            return host3.findMatch(dataType);
        }

        @Override
        public ProductType getConnectionState() {
            return host3.getConnectionState();
        }

        @Override
        public Collection<FirmwareUpgradeListener> getListeners() {
            return listeners;
        }

        @Override
        public void notifyCapability(DataType dt) {
            host3.notifyCapability(dt);
        }

        // Writes the message to the BtleDevice's log through logMessage. Nothing else is sent.
        @Override
        public void sendInterrupt(String message) {
            getBtleDevice().logMessage(message);
        }

        @Override
        public BtleDevice getBtleDevice() {
            return host3.getBtleDevice();
        }

        @Override
        public int getId() {
            return host3.getId();
        }
    };

    /**
     * Receives firmware version and upgrade-required events. Each event is posted to the handler,
     * and the set is emptied by clearListeners.
     */
    private final CopyOnWriteArraySet<ScanCallback2> firmwareListeners = new CopyOnWriteArraySet<>();

    private final ConnectionState connectionState = new ConnectionState();

    public FcpHelperManager(Context context, boolean recoveryMode,
            UpgradeListener host3) {
        // The base class gets one of two numbers, chosen by recoveryMode. 57392 is the same value
        // the DFU info and product info requests write to.
        super(host3, recoveryMode ? 57392 : 57346);
        this.context = context;
        this.host3 = host3;
        this.recoveryMode = recoveryMode;
        // The checker's upgrade-required callback posts to host3 on the handler and also notifies
        // firmwareListeners, which is a second post.
        this.firmwareChecker = new FirmwareChecker(context, host3.getConnectionState()) {
            @Override
            protected void onUpgradeRequired(final String current, final String required) {

                FcpHelperManager.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        host3.onFirmwareUpgradeRequired(current, required);
                    }
                });

                notifyFirmwareUpgradeRequired(current, required);
            }
        };
    }

    /**
     * Does nothing when the product type has checks disabled or a worker is busy upgrading. The
     * packets are read under the lock, and the checker is then called outside it.
     */
    private void checkFirmware() {
        ProductType productType = getHost().getConnectionState();
        if (!FeatureSupport.isFirmwareCheckEnabled(productType)) {
            log20.verbose("checkFirmware check not enabled", productType);
            return;
        }
        if (isFirmwareInProgress()) {
            log20.warn("checkFirmware firmware in progress, cannot check");
            return;
        }

        FirmwareRevisionPacket firmwarePkt;
        ReadDeviceInfoPacket devicePkt;
        RequestProductInfoPacket productPkt;

        synchronized (connectionState) {
            firmwarePkt = connectionState.firmwareRevisionPacket;
            devicePkt = connectionState.deviceInfoPacket;
            productPkt = connectionState.productInfoPacket;
        }

        // Recovery mode needs only the product info packet. Normal mode needs both the revision
        // packet and the device info packet. The device info path is used only when that packet
        // reports success, and the revision name alone is used otherwise.
        if (recoveryMode) {
            if (productPkt != null) {
                log20.info("checkFirmware dfu recovery mode - packets received - using device info");
                firmwareChecker.checkWithProductInfo(productPkt);
            } else {
                log20.info("checkFirmware still waiting ProductInfoPacket");
            }
        } else if (firmwarePkt != null && devicePkt != null) {
            String firmwareVersion = firmwarePkt.getName();
            if (devicePkt.isSuccessful()) {
                log20.info("checkFirmware required packets received - using device info");
                firmwareChecker.checkWithDeviceInfo(devicePkt, firmwareVersion);
            } else {
                log20.info("checkFirmware required packets received - using device name");
                firmwareChecker.checkWithDeviceName(firmwareVersion);
            }
        } else {
            log20.info("checkFirmware still waiting firmwareRevisionPacket",
                    firmwarePkt != null ? "rcvd" : "wait",
                    "deviceInfoPacket",
                    devicePkt != null ? "rcvd" : "wait");
        }
    }

    /**
     * Each request returns only whether the write succeeded. The reply arrives later through
     * processPacket. The final argument matches the getType() value of the expected reply, for example
     * 14, 0x22 (which is 34) and 0x0F (which is 15).
     */
    private boolean sendDfuInfoRequest() {
        log20.info("sendDFUInfoRequest");

        return executeWriteBytes(57392, RequestDfuInfoPacket.createRequest(), 14).isCommandOk();
    }

    private boolean sendDeviceInfoRequest() {
        log20.info("sendDeviceInfoRequest");

        return executeWriteBytesToHandle(ReadDeviceInfoPacket.getRequest(), 0x22).isCommandOk();
    }

    private boolean sendIdInfoRequest() {
        log20.info("sendIdInfoRequest");

        // The expected reply type is 0x134, which is 308.
        return executeWriteByte(ReadIdInfoPacket.getOpCode(), 0x134).isCommandOk();
    }

    private boolean sendProductInfoRequest() {
        log20.info("sendProductInfoRequest");

        return executeWriteBytes(57392, RequestProductInfoPacket.createRequest(), 0x0F).isCommandOk();
    }

    private static final int DEVICE_INFO_POLL_RATE = 5000;

    /**
     * Each tick reads which packets are still missing under the lock, then sends requests only
     * while connected. In recovery mode it keeps polling, even while disconnected, until both the
     * DFU and product info packets are stored. In normal mode it stops as soon as device info is
     * present or the link is down, and onConnected starts it again.
     */
    private final RunnablePoller deviceInfoPoller = RunnablePoller.create(DEVICE_INFO_POLL_RATE,
            "FCP_HelperManager.DeviceInfo", new Runnable() {
                @Override
                public void run() {
                    final boolean reqDfuInfoPkt;
                    final boolean reqProductInfoPkt;
                    final boolean reqDeviceInfoPkt;

                    synchronized (connectionState) {
                        reqDfuInfoPkt = connectionState.dfuInfoPacket == null;
                        reqProductInfoPkt = connectionState.productInfoPacket == null;
                        reqDeviceInfoPkt = connectionState.deviceInfoPacket == null;
                    }

                    boolean connected = getHost().isConnected();

                    if (recoveryMode) {

                        // During DFU two packets are required - DfuInfoPacket and ProductInfoPacket
                        if (reqDfuInfoPkt && connected) {
                            sendDfuInfoRequest();
                        }
                        if (reqProductInfoPkt && connected) {
                            sendProductInfoRequest();
                        }
                        if (!(reqDfuInfoPkt || reqProductInfoPkt)) {
                            deviceInfoPoller.stopPolling();
                        }
                    } else {

                        // During normal operation , only DeviceInfoPacket required
                        if (reqDeviceInfoPkt && connected) {
                            sendDeviceInfoRequest();
                            sendIdInfoRequest();
                        } else {
                            deviceInfoPoller.stopPolling();
                        }
                    }
                }
            });

    /**
     * Parses the version string into a numeric code and compares it with a per-product threshold.
     * For example, a parsed code of 1003025 on WAHOO_KICKR gives true, while 1003026 gives false.
     * An unparseable version logs an error and gives false. KINETIC_IN_RIDE is always legacy, and
     * any other product type is not.
     */
    private static boolean isCpmmLegacy(ProductType productType, String version) {
        switch (productType) {
            case WAHOO_KICKR:
                Integer ver1 = VersionParser.parseVersionCode(version);
                if (ver1 != null) {
                    return ver1 < 1003026;
                }
                log20.error("isCpmmLegacyDevice failed to determine CPMM legacy for", productType, "from", version);
                return false;
            case STAGES_POWER:
                Integer ver2 = VersionParser.parseVersionCode(version);
                if (ver2 != null) {
                    return ver2 < 2000022;
                }
                log20.error("isCpmmLegacyDevice failed to determine CPMM legacy for", productType, "from", version);
                return false;
            case KINETIC_IN_RIDE:
                return true;
        }
        return false;
    }

    /**
     * Does nothing if no worker has been created yet.
     */
    public void cancelFirmwareUpgrade() {
        log20.info("cancelFirmwareUpgrade");
        FirmwareControlHelper worker = getWorker();
        if (worker != null) {
            worker.cancelFirmwareUpgrade();
        }
    }

    public boolean isFirmwareInProgress() {
        FirmwareControlHelper worker = getWorker();
        return worker != null && worker.isBusy();
    }

    public boolean isLegacyCpmmDevice() {
        synchronized (connectionState) {
            return connectionState.legacyCpmm;
        }
    }

    /**
     * The worker is only assigned inside processPacket, and it is never reset to null here.
     */
    private FirmwareControlHelper getWorker() {
        synchronized (connectionState) {
            return connectionState.worker;
        }
    }

    /**
     * Only the revision is cleared. The device info, DFU info and product info packets survive a
     * state change. In normal mode a reconnect with device info already stored therefore stops the
     * poller at its first tick.
     */
    private void clearFirmwareRevision() {
        synchronized (connectionState) {
            connectionState.firmwareRevisionPacket = null;
        }
    }

    /**
     * Skips posting when the set is empty. Otherwise each listener is called on the handler
     * thread.
     */
    private void notifyFirmwareUpgradeRequired(final String current,
            final String required) {

        log20.verbose("notifyFirmwareUpgradeRequired", current, required);

        if (firmwareListeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ScanCallback2 scanCallback2 : firmwareListeners) {
                    scanCallback2.onFirmwareUpgradeRequired(current, required);
                }
            }
        });
    }

    private void notifyFirmwareVersion(final String firmwareName) {

        log20.verbose("notifyFirmwareVersion", firmwareName);

        if (firmwareListeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ScanCallback2 scanCallback2 : firmwareListeners) {
                    scanCallback2.onFirmwareVersion(firmwareName);
                }
            }
        });
    }

    /**
     * Calls the superclass first, then starts polling for info packets, forwards the event to any
     * existing worker and registers the FirmwareVersion capability.
     */
    @Override
    protected void onConnected() {
        log20.info("onDeviceConnected");
        super.onConnected();
        deviceInfoPoller.start();

        FirmwareControlHelper worker = getWorker();
        if (worker != null) {
            worker.onConnected();
        }

        registerCapability(DataType.FirmwareVersion);
    }

    /**
     * After this, getFirmwareVersion returns null, or "0.0.0" in recovery mode, until a new
     * revision packet arrives.
     */
    @Override
    protected void onStateChanging() {
        log20.info("onDeviceNotConnected");
        clearFirmwareRevision();

        FirmwareControlHelper worker = getWorker();
        if (worker != null) {
            worker.onStateChanging();
        }
    }

    /**
     * Types 34, 15 and 37 set checkRequired. Type 14 is only stored, and type 26 is only logged.
     * The cast in each case relies on the packet type matching its class.
     */
    @Override
    public void processPacket(Packet packet) {
        boolean checkRequired = false;
        synchronized (connectionState) {
            final ProductType productType = getHost().getConnectionState();

            switch (packet.getType()) {
                case 34:
                    connectionState.deviceInfoPacket = (ReadDeviceInfoPacket) packet;
                    checkRequired = true;
                    break;
                case 14:
                    RequestDfuInfoPacket infoPacket = (RequestDfuInfoPacket) packet;
                    log20.info("processPacket", infoPacket);
                    connectionState.dfuInfoPacket = infoPacket;
                    break;
                case 15:
                    RequestProductInfoPacket productInfoPkt = (RequestProductInfoPacket) packet;
                    log20.info("processPacket", productInfoPkt);
                    connectionState.productInfoPacket = productInfoPkt;
                    checkRequired = true;
                    break;
                case 26:
                    FcprPacket pkt = (BootloadVersionPacket) packet;
                    if (pkt.isSuccessful()) {
                        log20.info("processPacket", pkt);
                    } else {
                        log20.error("processPacket", pkt);
                    }
                    break;
                // Computes the legacy flag from the product type and revision name and records the
                // name under FirmwareName.DEVICE. notifyFirmwareVersion only posts, so calling it
                // while holding the lock does not run listeners here.
                case 37:
                    FirmwareRevisionPacket firmwareRevisionPacket = (FirmwareRevisionPacket) packet;
                    connectionState.firmwareRevisionPacket = firmwareRevisionPacket;
                    final String firmwareId = firmwareRevisionPacket.getName();
                    connectionState.legacyCpmm = isCpmmLegacy(productType, firmwareId);
                    log20.info("processPacket", productType, firmwareId, "isLegacyCpmmDevice=", connectionState.legacyCpmm);
                    connectionState.firmwareNames.put(FirmwareName.DEVICE, firmwareId);
                    notifyFirmwareVersion(firmwareId);
                    checkRequired = true;
                    break;
            }

            if (checkRequired) {
                ReadDeviceInfoPacket deviceInfo = connectionState.deviceInfoPacket;
                FirmwareRevisionPacket revision = connectionState.firmwareRevisionPacket;

                // A worker is created at most once, and only for product types with upgrade
                // enabled. If the revision is still missing, Gen2 selection is skipped and a later
                // packet retries it. For example, device info for platform 2 arriving first leaves
                // no worker, and the following type 37 packet then creates the Gen2 worker.
                if (connectionState.worker == null) {
                    if (FeatureSupport.isUpgradeEnabled(productType)) {
                        if (recoveryMode) {
                            /*
                             Recovery mode doesn't support device info or revision packet - create worker as
                             this isn't created unless Info or Revision available when checking for
                             gen 3 or gen 4.
                             */
                            FirmwareUpgrader2 gen4 = new FirmwareUpgrader2(context, true, workerHost);
                            connectionState.worker = gen4;
                            registerCapability(DataType.FirmwareUpgrade);
                            // The recovery worker is marked as having its DFU characteristics as
                            // soon as it is created. The Gen4 entry point below also calls
                            // setDfuCharacteristicsReceived.
                            gen4.setDfuCharacteristicsReceived();
                        } else if (deviceInfo != null) {
                            if (deviceInfo.isSuccessful()) {
                                byte platform = deviceInfo.getWahooBluePlatform();
                                if (platform == 3) {
                                    log20.info("processPacket WahooBluePlatform 3 using Gen3 worker");
                                    connectionState.worker = new FirmwareUpgrader(context, workerHost);
                                    registerCapability(DataType.FirmwareUpgrade);
                                } else if (platform == 4) {
                                    log20.info("processPacket WahooBluePlatform", (int) platform, "using Gen4 worker");
                                    connectionState.worker = new FirmwareUpgrader2(context, false, workerHost);
                                    registerCapability(DataType.FirmwareUpgrade);
                                } else {
                                    if (revision != null) {
                                        log20.info("processPacket WahooBluePlatform", (int) platform, "using Gen2 worker");
                                        connectionState.worker = new FirmwareUpgradeHelper(context, workerHost, deviceInfo, revision);
                                        registerCapability(DataType.FirmwareUpgrade);
                                    }
                                }
                            } else {
                                if (revision != null) {
                                    log20.info("processPacket FCPR_ReadDeviceInfoPacket failed, using Gen2 worker");
                                    connectionState.worker = new FirmwareUpgradeHelper(context, workerHost, deviceInfo, revision);
                                    registerCapability(DataType.FirmwareUpgrade);
                                }
                            }
                        } else {
                            log20.verbose("processPacket no deviceInfoPacket yet");
                        }
                    } else {
                        log20.info("processPacket upgrade not enabled");
                    }
                }
            }
        }

        // Runs outside the lock, so every packet reaches the worker, including the packet that
        // just caused the worker to be created.
        FirmwareControlHelper worker = getWorker();
        if (worker != null) {
            worker.processPacket(packet);
        }

        // Runs after the lock is released, and checkFirmware takes it again for its own snapshot.
        if (checkRequired) {
            checkFirmware();
        }
    }

    /**
     * Returns the stored revision name first. Recovery mode falls back to "0.0.0", and otherwise
     * the result is null.
     */
    @Override
    public String getFirmwareVersion() {
        synchronized (connectionState) {
            FirmwareRevisionPacket rev = connectionState.firmwareRevisionPacket;
            if (rev != null) {
                return rev.getName();
            } else if (recoveryMode) {
                return "0.0.0";
            }
            return null;
        }
    }

    /**
     * Clears both listener sets, including the one workers read through workerHost.
     */
    @Override
    protected void clearListeners() {
        listeners.clear();
        firmwareListeners.clear();
    }

    /**
     * Forwards only when the current worker is a FirmwareUpgrader. A missing or different worker
     * is logged as an error and ignored.
     */
    public void setDfuCharacteristicsRcvdGen3() {
        FirmwareControlHelper helper = getWorker();
        if (helper == null) {
            log20.error("setDfuCharacteristicsRcvdGen3 no worker");
            return;
        }
        if (!(helper instanceof FirmwareUpgrader)) {
            log20.error("setDfuCharacteristicsRcvdGen3 unexpected worker", helper);
            return;
        }

        log20.info("setDfuCharacteristicsRcvdGen3");
        FirmwareUpgrader worker = (FirmwareUpgrader) helper;
        worker.setDfuCharacteristicsReceived();
    }

    /**
     * Forwards only when the current worker is a FirmwareUpgrader2. A missing or different worker
     * is logged as an error and ignored.
     */
    public void setDfuCharacteristicsRcvdGen4() {
        FirmwareControlHelper helper = getWorker();
        if (helper == null) {
            log20.error("setDfuCharacteristicsRcvdGen4 no worker");
            return;
        }
        if (!(helper instanceof FirmwareUpgrader2)) {
            log20.error("setDfuCharacteristicsRcvdGen4 unexpected worker", helper);
            return;
        }

        log20.info("setDfuCharacteristicsRcvdGen4");
        FirmwareUpgrader2 worker = (FirmwareUpgrader2) helper;
        worker.setDfuCharacteristicsReceived();
    }

    /**
     * Every field is read and written while holding this object's monitor. In this code
     * firmwareNames is only written under FirmwareName.DEVICE.
     */
    private static class ConnectionState {
        final Map<FirmwareName, String> firmwareNames = new HashMap<>();
        boolean legacyCpmm = false;
        ReadDeviceInfoPacket deviceInfoPacket;
        RequestDfuInfoPacket dfuInfoPacket;
        RequestProductInfoPacket productInfoPacket;
        FirmwareRevisionPacket firmwareRevisionPacket;
        FirmwareControlHelper worker;
    }
}
