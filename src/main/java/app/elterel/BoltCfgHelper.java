/*
 * Tracks configuration traffic from a connected device over one control point and passes it on to
 * registered listeners. processPacket switches on the packet type, caches values in the
 * lock-guarded CfgState, reassembles multi-packet blobs through per-id or shared receivers, and
 * reports each event through one notify method. Each notify method posts to handler, so listener
 * callbacks run there rather than on the thread that parsed the packet. On connect the helper may
 * request BOLTAPP_VERSION; the reply arrives as packet type 164 and drives checkAngiSupported,
 * which sets the emergency state of BoltAngiHelper. A state change resets the map sync state to 0.
 */
package app.elterel;

import android.annotation.SuppressLint;
import android.util.LongSparseArray;
import android.util.SparseArray;

import app.bolt.BoltCfgPacket;
import app.bolt.CompCfgPacket;
import app.bolt.CruxBoltPrefsCodec;
import app.bolt.DisplayCfgCodec;
import app.bolt.DisplayCfgResetPacket;
import app.bolt.MapActionCfgPacket;
import app.bolt.MapStatusCfgPacket;
import app.bolt.PartitionInfoCfgPacket;
import app.bolt.PlanIdCodec;
import app.bolt.RouteInfoCodec;
import app.bolt.SensorCfgPacket;
import app.bolt.UpgradeActionPacket;

import app.bolt.common.BoltCfgCode;
import app.cfg.BoltCfgListener;
import cfg.CompCfgType;
import app.cfg.MapSyncState;
import cfg.MapStatus;
import app.cfg.PartitionId;
import cfg.SensorCfgType;

import app.device.FeatureSupport;
import app.feature.Telemetry;
import app.sensor2.CharacteristicHelper;
import app.sensor2.ControlPointHelper;
import app.logging.Logger;
import app.logging.TagLogger;
import app.util.SessionState;
import util.IntParser;

import blob.BlobData;
import blob.PacketAssembler;
import blob.ResultCodes;
import blob.SequencedPacket;
import blob.StdBlobReceiver;
import blob.StdBlobResult;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.plan.CruxPlanId;
import com.ralrevio.crux.plan.CruxPlanManager;
import com.ralrevio.crux.product_specific.bolt.CruxBoltFeature;
import com.ralrevio.crux.product_specific.bolt.CruxBoltPrefs;
import com.ralrevio.crux.product_specific.bolt.CruxBoltType;
import com.ralrevio.crux.route.CruxRouteResultType;

import units.TimeInstant;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

public class BoltCfgHelper extends ControlPointHelper {

    /**
     * Shared by the outer class. Each nested receiver declares its own LOG, which hides this one
     * inside the receiver and gives it a distinct tag.
     */
    private static final TagLogger LOG = new TagLogger("BCfgHelper");

    ///////////////////////////////////////////////////////////////////////////
    //  State
    ///////////////////////////////////////////////////////////////////////////

    private final SessionState sessionState = new SessionState();

    /**
     * Groups every cached value and every in-flight blob receiver, so one monitor can guard them
     * together. Every access to these fields in this class happens inside synchronized (state2).
     */
    private static class CfgState {

        /**
         * Holds the last non-null value seen for each code. A later packet with the same code
         * replaces the earlier value.
         */
        final Map<BoltCfgCode, Object> boltCfgs = new HashMap<>();

        final Map<CompCfgType, Object> compCfgs = new HashMap<>();

        /**
         * Holds in-flight display blob transfers, keyed by blob id. An entry is created only when
         * a part with seq 0 arrives, and the receiver removes it when the transfer finishes or
         * fails.
         */
        final SparseArray<DisplayCfgReceiver> displayBlobs = new SparseArray<>();

        /**
         * Holds in-flight prefs blob transfers, keyed by blob id. Entries are created the same way
         * as displayBlobs.
         */
        final SparseArray<CruxBoltPrefsReceiver> prefsBlobs = new SparseArray<>();

        /**
         * Holds the latest status per map tile pack, keyed by the long id taken from
         * MapStatus.getId(). The case that updates it reads the old entry first, so listeners get
         * both the previous and the new status.
         */
        final LongSparseArray<MapStatus> mapTilePackStatuses = new LongSparseArray<>();

        final SparseArray<PartitionInfoCfgPacket> partitionInfos = new SparseArray<>();

        /**
         * Is null both before any plan id blob arrives and after a blob made of a single zero
         * byte.
         */
        CruxPlanId planId;

        Integer mapPackVersion;

        /**
         * Only processPacket and onStateChanging write this field. It holds 0, 1 or 2.
         */
        int mapSyncState = 0;

    }

    /**
     * Serves both as the container for cached state and as the lock for it.
     */
    private final CfgState state2 = new CfgState();


    ///////////////////////////////////////////////////////////////////////////
    //  Listeners
    ///////////////////////////////////////////////////////////////////////////

    private final CopyOnWriteArraySet<BoltCfgListener> listeners = new CopyOnWriteArraySet<>();


    ///////////////////////////////////////////////////////////////////////////
    //  Base
    ///////////////////////////////////////////////////////////////////////////

    public interface BoltCfgHost extends ControlPointHelper.ControlPointHost {

        /**
         * Returns null when the host has no module of that class. checkAngiSupported handles that
         * case by returning early.
         */
        CharacteristicHelper getModule(Class<? extends CharacteristicHelper> clazz);

    }

    public BoltCfgHelper(BoltCfgHost host) {
        // Passes the host and a fixed number on to ControlPointHelper. Every later call to getHost
        // depends on this host being a BoltCfgHost.
        super(host, 57369);
    }

    /**
     * Decides the emergency state from the device product type and the version code parsed from
     * boltAppVerStr. If the host has no BoltAngiHelper, the method leaves everything unchanged. An
     * unrecognised product type forces the state to false. Otherwise CruxBoltFeature decides,
     * using the version code, which falls back to 0 when the string cannot be parsed.
     */
    private void checkAngiSupported(String boltAppVerStr) {
        BoltAngiHelper elteRelHelper = (BoltAngiHelper) getHost().getModule(BoltAngiHelper.class);
        if (elteRelHelper == null) {
            Logger.logInfo("BCfgHelper", "checkSetAngiSupported no ElteRelHelper");
            return;
        }

        Integer cruxBoltType = CruxBoltType.fromProductType(getHost().getConnectionState());
        if (cruxBoltType == null) {
            Logger.logInfo("BCfgHelper", "checkSetAngiSupported not an ELEMNT");
            elteRelHelper.setEmergencyState(false);
            return;
        }

        // With "1.4.10-20" this yields 20. With "1.4.10-x" it yields the default, 0. See
        // parseBoltAppVersionCode.
        int boltAppVC = parseBoltAppVersionCode(boltAppVerStr, 0);

        boolean angiFeatureSupported = CruxBoltFeature.isSupported(32, cruxBoltType, boltAppVC);
        Logger.logInfoWith("BCfgHelper", "checkSetAngiSupported angiSupported=" + angiFeatureSupported, boltAppVerStr);
        elteRelHelper.setEmergencyState(angiFeatureSupported);
    }

    ///////////////////////////////////////////////////////////////////////////
    //  Notify Listeners
    ///////////////////////////////////////////////////////////////////////////

    private void notifyBoltCfg(final BoltCfgCode code, final Object value) {
        // Every notify method follows the same pattern. It logs, returns early when no listener is
        // registered, and otherwise posts a Runnable that loops over the listeners later, on
        // handler's thread.
        LOG.verbose("notifyBoltCfg", code, value);

        // Skips allocating and posting a Runnable when nobody would receive it. A listener added
        // after this check misses this event.
        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The set is iterated when the Runnable runs, not when it is posted. Listeners
                // added or removed in between are seen, and after clearListeners a pending post
                // reaches nobody. CopyOnWriteArraySet lets a callback add or remove listeners
                // during the loop without a ConcurrentModificationException.
                for (BoltCfgListener cl : listeners) {
                    cl.onBoltCfg(code, value);
                }
            }
        });
    }

    /**
     * Carries the timestamp that case 152 takes from getExtra, alongside the code and value.
     */
    private void notifyCompCfg(final CompCfgType code, final Object value, final TimeInstant timestamp) {
        LOG.verbose("notifyCompCfg", code, value);
        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltCfgListener cl : listeners) {
                    cl.onCompCfg(code, value, timestamp);
                }
            }
        });
    }

    /**
     * reqId is captured from the enclosing method. It is effectively final, so the Runnable can
     * read it without the final modifier.
     */
    private void notifyCruxBoltPrefs(int reqId, final CruxBoltPrefs prefs) {
        LOG.verbose("notifyCruxBoltPrefs", reqId);

        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltCfgListener cl : listeners) {
                    cl.onCruxBoltPrefs(reqId, prefs);
                }
            }
        });
    }

    /**
     * result is one of the blob codes 0, 2 or 3 that case 167 passes through.
     */
    private void notifyCruxBoltPrefsRsp(final int reqId, final int result) {
        LOG.verbose("notifyCruxBoltPrefsRsp", reqId, ResultCodes.describe(result));

        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltCfgListener cl : listeners) {
                    cl.onCruxBoltPrefsRsp(reqId, result);
                }
            }
        });
    }

    /**
     * Receives the raw reassembled bytes. This class does not decode them, so listeners must parse
     * them.
     */
    private void notifyDisplayCfg(final int blobId, final byte[] bytes) {
        LOG.verbose("notifyDisplayCfg", blobId, bytes.length);

        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltCfgListener cl : listeners) {
                    cl.onDisplayCfg(blobId, bytes);
                }
            }
        });
    }

    private void notifyDisplayCfgReset(final int resetId) {
        LOG.verbose("notifyDisplayCfgReset", ResultCodes.describe(resetId));

        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltCfgListener cl : listeners) {
                    cl.onDisplayCfgReset(resetId);
                }
            }
        });
    }

    /**
     * Called only for map action 5 when its value is an Integer.
     */
    private void notifyMapPackVersion(final int version) {
        LOG.verbose("notifyMapPackVersion", version);

        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltCfgListener cl : listeners) {
                    cl.onMapPackVersion(version);
                }
            }
        });
    }

    /**
     * Called from case 212 with 1 or 2 and from onStateChanging with 0, while state2 is held. The
     * listener loop itself runs later on handler's thread, outside that lock.
     */
    private void notifyMapSyncStateChanged(final int state) {
        LOG.verbose("notifyMapSyncStateChanged", MapSyncState.describe(state));

        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltCfgListener cl : listeners) {
                    cl.onMapSyncStateChanged(state);
                }
            }
        });
    }

    /**
     * previous is null the first time a status arrives for a given tile pack id.
     */
    private void notifyMapTilePackStatusRsp(final MapStatus previous, final MapStatus current) {
        LOG.verbose("notifyMapTilePackStatusRsp", current);

        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltCfgListener cl : listeners) {
                    cl.onMapTilePackStatusRsp(previous, current);
                }
            }
        });
    }

    private void notifyPartitionInfoRsp(final int partitionId, final long freeBytes, final long totalBytes) {
        LOG.verbose("notifyPartitionInfoRsp", PartitionId.describe(partitionId), freeBytes, totalBytes);

        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltCfgListener cl : listeners) {
                    cl.onPartitionInfoRsp(partitionId, freeBytes, totalBytes);
                }
            }
        });
    }

    private void notifyPlanId(final int permissionGrantId, final CruxPlanId planId) {
        LOG.verbose("notifyPlanId", permissionGrantId, planId);

        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltCfgListener cl : listeners) {
                    cl.onPlanId(permissionGrantId, planId);
                }
            }
        });
    }

    /**
     * Receives the route blob undecoded, as RouteInfoReceiver delivered it.
     */
    private void notifyRouteInfo(final int permissionGrantId, final byte[] routeBytes) {
        LOG.verbose("notifyRouteInfo", permissionGrantId, routeBytes.length);

        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltCfgListener cl : listeners) {
                    cl.onRouteInfo(permissionGrantId, routeBytes);
                }
            }
        });
    }

    /**
     * The order of arguments changes here: this method takes sensorId before key, but the listener
     * receives key before sensorId.
     */
    private void notifySensorCfg(final int sensorId, final SensorCfgType key, final Object value) {
        LOG.verbose("notifySensorCfg", key, value);

        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltCfgListener cl : listeners) {
                    cl.onSensorCfg(key, sensorId, value);
                }
            }
        });
    }

    /**
     * result is one of the blob codes 0, 2 or 3 that case 166 passes through.
     */
    private void notifySetDisplayCfgRsp(final int reqId, final int result) {
        LOG.verbose("notifySetDisplayCfgRsp", reqId, ResultCodes.describe(result));

        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltCfgListener cl : listeners) {
                    cl.onSetDisplayCfgRsp(reqId, result);
                }
            }
        });
    }

    private void notifySetPlanIdRsp(final int sequence, final CruxPlanManager.CruxPlanManagerSelectPlanResult result) {
        LOG.verbose("notifySetPlanIdRsp", sequence, result);

        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltCfgListener cl : listeners) {
                    cl.onSetPlanIdRsp(sequence, result);
                }
            }
        });
    }

    /**
     * result is either the result type from the response or 7, which case 229 substitutes for
     * request ids 2 and 3.
     */
    private void notifySetRouteInfoRsp(final int sequence, final int result) {
        LOG.verbose("notifySetRouteInfoRsp", sequence, CruxRouteResultType.toString(result));

        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltCfgListener cl : listeners) {
                    cl.onSetRouteInfoRsp(sequence, result);
                }
            }
        });
    }

    private void notifyUpgradeActionRsp(final int reqId, final boolean success) {
        LOG.verbose("notifyUpgradeActionRsp", reqId, success);

        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltCfgListener cl : listeners) {
                    cl.onUpgradeActionRsp(reqId, success);
                }
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////
    //  ControlPointHelper Impl.
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onConnected() {
        // Lets the base class finish its connection handling before this helper issues any
        // request.
        super.onConnected();

        // Registration of the telemetry capability depends on feature flag 16.
        if (FeatureSupport.isFeatureEnabled(16)) {
            registerCapability(Telemetry.DataType.BoltCfg);
        } else {
            LOG.verbose("onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }

        // The version request depends on feature flag 24. If the flag is off, checkAngiSupported
        // never runs on this connection, because only the reply to this request triggers it.
        if (FeatureSupport.isFeatureEnabled(24)) {
            sendGetBoltCfg(BoltCfgCode.BOLTAPP_VERSION);
        } else {
            Logger.logDebug("BCfgHelper", "onDeviceConnected Feature BOLT_SPECIALIZED_ANGI not enabled");
        }
    }

    @Override
    protected void onStateChanging() {
        super.onStateChanging();
        // Resets the map sync state on any state change, so a map sync left at 1 or 2 does not
        // carry over, and tells listeners the state is now 0.
        synchronized (state2) {
            state2.mapSyncState = 0;
            notifyMapSyncStateChanged(0);
        }
    }

    @SuppressLint("SwitchIntDef")
    @Override
    public void processPacket(Packet packet) {
        // Each case casts the packet to the class that its type number carries. A type not listed
        // falls to default and is ignored.
        final int type = packet.getType();

        switch (type) {

            case 152: {
                final CompCfgPacket p = (CompCfgPacket) packet;
                final CompCfgType code = p.getType2();
                final Object value = p.getValue();
                // A null value is logged and dropped. It is neither cached nor sent to listeners.
                if (value == null) {
                    LOG.error("processPacket unexpected null value", code);
                } else {
                    synchronized (state2) {
                        state2.compCfgs.put(code, value);
                    }
                    notifyCompCfg(code, value, p.getExtra());
                }
                return;
            }

            case 164: {
                final BoltCfgPacket p = (BoltCfgPacket) packet;
                final BoltCfgCode code = p.getCode();
                final Object value = p.getValue();
                if (value == null) {
                    LOG.error("processPacket unexpected null value", code);
                } else {
                    synchronized (state2) {
                        state2.boltCfgs.put(code, value);
                        // checkAngiSupported runs while state2 is held, and it runs before
                        // listeners are notified of the version.
                        if (BoltCfgCode.BOLTAPP_VERSION == code) {
                            // The cast assumes BOLTAPP_VERSION values are Strings. Any other type
                            // would throw ClassCastException here.
                            String boltAppVerStr = (String) value;
                            checkAngiSupported(boltAppVerStr);
                        }
                    }
                    notifyBoltCfg(code, value);
                }
                return;
            }

            case 165: {
                final SensorCfgPacket p = (SensorCfgPacket) packet;
                final SensorCfgType key = p.getKey();
                final int sensorId = p.getSensorId();
                final Object value = p.getValue();
                // Sensor values are only forwarded, never cached in CfgState.
                if (value == null) {
                    LOG.error("processPacket unexpected null value", key);
                } else {
                    notifySensorCfg(sensorId, key, value);
                }
                return;
            }

            case 166: {
                // Type 166 carries either a blob part or a blob response, so the concrete class
                // decides which branch runs.
                if (packet instanceof DisplayCfgCodec.SendPacketReq) {
                    DisplayCfgCodec.SendPacketReq p =
                            (DisplayCfgCodec.SendPacketReq) packet;
                    synchronized (state2) {
                        final Integer key = p.getId();
                        if (key == null) {
                            LOG.error("processPacket", type, "missing blob ID");
                            // This break leaves the outer switch, not just the synchronized block.
                            // Nothing follows the switch, so the part is simply dropped.
                            break;
                        }
                        DisplayCfgReceiver receiver = state2.displayBlobs.get(key);
                        if (receiver != null) {
                            receiver.addPacket(p);
                        } else {
                            // A part for an unknown id can only start a transfer if its seq is 0.
                            // For example, id 7 with seq 0 creates and stores a receiver. Id 9
                            // with seq 3 and no receiver is logged and discarded.
                            int seq = p.getSeq();
                            if (seq == 0) {
                                receiver = new DisplayCfgReceiver(key);
                                state2.displayBlobs.put(key, receiver);
                                receiver.addPacket(p);
                            } else {
                                LOG.error("processPacket", type, "new blob transfers must start with seq 0", seq);
                            }
                        }
                    }

                } else if (packet instanceof DisplayCfgCodec.StdBlobRsp) {
                    DisplayCfgCodec.StdBlobRsp p =
                            (DisplayCfgCodec.StdBlobRsp) packet;
                    int blobError = p.getBlob();
                    // Only blob codes 0, 2 and 3 reach listeners. Any other code is ignored
                    // without a log entry.
                    switch (blobError) {
                        case 0:
                        case 2:
                        case 3:
                            notifySetDisplayCfgRsp(p.getReqId(), blobError);
                            break;
                    }
                }
                return;
            }

            case 198: {
                UpgradeActionPacket.Rsp p = (UpgradeActionPacket.Rsp) packet;
                notifyUpgradeActionRsp(p.getAction(), p.isSuccess());
                return;
            }

            case 188: {
                final DisplayCfgResetPacket p = (DisplayCfgResetPacket) packet;
                notifyDisplayCfgReset(p.getResetId());
                return;
            }

            case 212: {
                MapActionCfgPacket.Rsp p = (MapActionCfgPacket.Rsp) packet;
                int action = p.getAction();
                // value is read for every action but is used only by action 5.
                Object value = p.getValue();
                // actions 0 and 1 move the map sync state to 1 and 2
                switch (action) {
                    case 0:
                        synchronized (state2) {
                            state2.mapSyncState = 1;
                            notifyMapSyncStateChanged(1);
                        }
                        break;
                    case 1:
                        synchronized (state2) {
                            state2.mapSyncState = 2;
                            notifyMapSyncStateChanged(2);
                        }
                        break;
                    case 5:
                        // Any other type of value, including null, leaves mapPackVersion unchanged
                        // and sends no notification.
                        if (value instanceof Integer) {
                            synchronized (state2) {
                                state2.mapPackVersion = (Integer) value;
                                notifyMapPackVersion(state2.mapPackVersion);
                            }
                        } else {
                            LOG.error("processPacket bad data in MAP_PACK_VERSION");
                        }
                        // Actions other than 0, 1 and 5 fall through the switch with no effect.
                        break;
                }
                return;
            }

            case 213: {
                MapStatusCfgPacket p = (MapStatusCfgPacket) packet;
                final MapStatus newStatus = p.getStatus();
                final MapStatus previousStatus;
                synchronized (state2) {
                    // newStatus must not be null, because getId is called on it directly. The old
                    // entry is read before the put, so the two statuses can be compared.
                    long id = newStatus.getId();
                    previousStatus = state2.mapTilePackStatuses.get(id);
                    state2.mapTilePackStatuses.put(id, newStatus);
                }
                notifyMapTilePackStatusRsp(previousStatus, newStatus);
                return;
            }

            case 211: {
                PartitionInfoCfgPacket p = (PartitionInfoCfgPacket) packet;
                final int partitionId = p.getPartitionId();
                synchronized (state2) {
                    // Stores the whole packet, not only the two byte counts, so the latest info
                    // per partition id replaces the earlier one.
                    state2.partitionInfos.put(partitionId, p);
                }
                notifyPartitionInfoRsp(partitionId, p.getFreeBytes(), p.getTotalBytes());
                return;
            }

            case 167: {
                // Handled the same way as type 166, but through CruxBoltPrefsReceiver and the
                // prefsBlobs map.
                if (packet instanceof CruxBoltPrefsCodec.BlobPart) {
                    CruxBoltPrefsCodec.BlobPart p = (CruxBoltPrefsCodec.BlobPart) packet;
                    synchronized (state2) {
                        Integer key = p.getId();
                        if (key == null) {
                            LOG.error("processPacket", type, "missing blob ID");
                            break;
                        }
                        CruxBoltPrefsReceiver receiver = state2.prefsBlobs.get(key);
                        if (receiver != null) {
                            receiver.addPacket(p);
                        } else {
                            int seq = p.getSeq();
                            if (seq == 0) {
                                receiver = new CruxBoltPrefsReceiver(key);
                                state2.prefsBlobs.put(key, receiver);
                                receiver.addPacket(p);
                            } else {
                                LOG.error("processPacket", type, "new blob transfers must start with seq 0", seq);
                            }
                        }
                    }
                } else if (packet instanceof CruxBoltPrefsCodec.BlobRsp) {
                    CruxBoltPrefsCodec.BlobRsp p = (CruxBoltPrefsCodec.BlobRsp) packet;
                    int blobError = p.getBlob();
                    switch (blobError) {
                        case 0:
                        case 2:
                        case 3:
                            notifyCruxBoltPrefsRsp(p.getReqId(), blobError);
                            break;
                    }
                }
                return;
            }

            case 241: {
                PlanIdCodec.ReqPart p = (PlanIdCodec.ReqPart) packet;
                // Every plan id part goes to one shared receiver rather than a receiver per id, as
                // it does for the display and prefs blobs.
                planIdReceiver.addPacket(p);
                return;
            }

            case 242: {
                PlanIdCodec.Rsp p = (PlanIdCodec.Rsp) packet;
                final int reqId = p.getReqId();
                // Request ids other than 0, 2 and 3 produce no notification.
                switch (reqId) {
                    case 0:
                        CruxPlanManager.CruxPlanManagerSelectPlanResult result = p.getResult();
                        // A missing result on id 0 is still reported as FAILED, so listeners
                        // always receive an answer for that request.
                        if (result != null) {
                            notifySetPlanIdRsp(p.getSeq(), result);
                        } else {
                            LOG.error("processPacket", type, "unexpected missing result");
                            notifySetPlanIdRsp(p.getSeq(),
                                    CruxPlanManager.CruxPlanManagerSelectPlanResult.FAILED);
                        }
                        break;
                    case 2:
                    case 3:
                        notifySetPlanIdRsp(p.getSeq(),
                                CruxPlanManager.CruxPlanManagerSelectPlanResult.FAILED);
                        break;
                }
                return;
            }

            case 228: {
                RouteInfoCodec.ReqPart p = (RouteInfoCodec.ReqPart) packet;
                // Route info parts also go to one shared receiver, in the same way as plan id
                // parts.
                routeInfoReceiver.addPacket(p);
                return;
            }

            case 229: {
                RouteInfoCodec.Rsp p = (RouteInfoCodec.Rsp) packet;
                final int reqId = p.getReqId();
                switch (reqId) {
                    case 0:
                        // Only request id 0 passes on the result type carried by the packet.
                        notifySetRouteInfoRsp(p.getSeq(), p.getResultType());
                        break;
                    case 2:
                    case 3:
                        // failures are reported as route result type 7
                        notifySetRouteInfoRsp(p.getSeq(), 7);
                        break;
                }
                return;
            }

            default:
        }
    }

    @Override
    protected BoltCfgHost getHost() {
        // The cast cannot fail, because the constructor accepts only a BoltCfgHost.
        return (BoltCfgHost) super.getHost();
    }

    @Override
    protected void clearListeners() {
        // Removes every listener. Runnables already posted then find an empty set when they run.
        listeners.clear();
    }

    /**
     * A get is encoded as a code with a null value. The reply arrives later as packet type 164 in
     * processPacket, not in the return value. The boolean reports only whether the write command
     * was accepted.
     */
    public boolean sendGetBoltCfg(BoltCfgCode code) {
        LOG.info("sendGetBoltCfg_V1", code);

        final byte[] payload = BoltCfgPacket.encode(code, null);
        // Sends the payload on channel 164, indexed by the code's id. This lets replies for
        // different codes be told apart.
        return executeWriteBytesIndexed(payload, 164, code.getId()).isCommandOk();
    }

    ///////////////////////////////////////////////////////////////////////////
    //  DisplayCfg blob receiver
    ///////////////////////////////////////////////////////////////////////////

    private class DisplayCfgReceiver extends PacketAssembler {

        private final TagLogger LOG = new TagLogger("BCfgHelper-DisplayCfgReceiver");

        /**
         * Key of this receiver in displayBlobs. removeSelf uses it to delete the entry.
         */
        final int blobId;

        public DisplayCfgReceiver(int blobId) {
            this.blobId = blobId;
        }

        @Override
        protected String tag() {
            return LOG.getTag();
        }

        /**
         * Removes itself after delivery, so a later transfer with the same blob id must again
         * start with seq 0.
         */
        @Override
        protected void onBlob(BlobData blob) {
            final byte[] bytes = blob.getData();
            notifyDisplayCfg(blobId, bytes);
            removeSelf();
        }

        /**
         * Removing the receiver on failure stops a broken transfer from capturing the following
         * parts with the same id.
         */
        @Override
        protected void onDecodeFailed() {
            LOG.error("onBlobDecodeFailed", blobId);
            removeSelf();
        }

        /**
         * An out-of-order part ends the whole transfer. The sender must restart from seq 0 for the
         * id to be accepted again.
         */
        @Override
        protected void onOutOfSequence(SequencedPacket packet, int seq) {
            LOG.error("onOutOfSequence", blobId);
            removeSelf();
        }

        ///////////////////////////////////////////////////////////////////////

        void removeSelf() {
            // Java monitors are reentrant. If addPacket ends the transfer and calls back here
            // while processPacket still holds state2, this lock does not deadlock.
            synchronized (state2) {
                state2.displayBlobs.remove(blobId);
            }
        }

    }

    ///////////////////////////////////////////////////////////////////////////
    //  CruxBoltPrefs blob receiver
    ///////////////////////////////////////////////////////////////////////////


    private class CruxBoltPrefsReceiver extends StdBlobReceiver {

        private final TagLogger LOG = new TagLogger("BCfgHelper-CruxBoltPrefsReceiverV2");

        final int blobId;

        public CruxBoltPrefsReceiver(int blobId) {
            this.blobId = blobId;
        }

        @Override
        protected String tag() {
            return LOG.getTag();
        }

        /**
         * Decodes the assembled bytes into a new CruxBoltPrefs. Listeners are notified only when
         * decoding succeeds. ERROR reports a failure to the base class and skips notification,
         * while OK reports success after notification.
         */
        @Override
        protected StdBlobResult handleBlob(final int reqId, final int seq, BlobData blob) {
            final byte[] bytes = blob.getData();
            CruxBoltPrefs prefs = new CruxBoltPrefs();
            if (prefs.decode(bytes)) {
                notifyCruxBoltPrefs(reqId, prefs);
            } else {
                LOG.error("onBlob decode FAILED");
                return StdBlobResult.ERROR;
            }
            return StdBlobResult.OK;
        }

        @Override
        protected void completeRequest(int reqId, int seq, StdBlobResult result) {
            super.completeRequest(reqId, seq, result);
            synchronized (state2) {
                state2.prefsBlobs.remove(reqId);
            }
        }

    }

    /**
     * Returns the number after the dash when the string splits on "-" into exactly two parts.
     * Otherwise it passes the whole string to IntParser.parseIntOrNull. Both paths log and return
     * defaultVerCode when they cannot parse. For example, "1.4.10-20" gives 20, while "1-2-3"
     * splits into three parts and takes the second path. boltAppVerStr must not be null, because
     * split is called on it.
     */
    public static int parseBoltAppVersionCode(String boltAppVerStr, int defaultVerCode) {
        // support: '1.4.10-20' as "v1.4.10 VC 20"
        String[] tokens = boltAppVerStr.split("-");
        if (tokens.length == 2) {
            try {
                // A non-numeric suffix such as "1.4.10-rc" makes parseInt throw, and the caller
                // gets defaultVerCode.
                return Integer.parseInt(tokens[1]);
            } catch (NumberFormatException e) {
                LOG.error("parseBoltAppVersionCode unrecognized version", boltAppVerStr);
                return defaultVerCode;
            }
        } else {
            Integer bvc = IntParser.parseIntOrNull(boltAppVerStr);
            if (bvc != null) {
                return bvc;
            } else {
                LOG.error("parseBoltAppVersionCode unrecognized version", boltAppVerStr);
                return defaultVerCode;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //  PlanId blob receiver
    ///////////////////////////////////////////////////////////////////////////

    private class PlanIdReceiver extends StdBlobReceiver {

        private final TagLogger LOG = new TagLogger("BCfgHelper-PlanIdReceiver");

        @Override
        protected String tag() {
            return LOG.getTag();
        }

        /**
         * Turns the assembled bytes into a plan id, stores it in CfgState and reports it with
         * reqId. A blob that fails to decode changes neither the stored plan id nor notifies
         * anyone.
         */
        @Override
        protected StdBlobResult handleBlob(final int reqId, int sequence, BlobData blob) {
            final byte[] bytes = blob.getData();

            CruxPlanId planId;
            // Only a blob of exactly one byte equal to 0 clears the plan id. Bytes {0, 0} would
            // still be passed to CruxPlanId.decode.
            if ((bytes.length == 1) && (bytes[0] == 0)) {
                // a single zero byte means no plan id
                planId = null;
            } else {
                planId = CruxPlanId.decode(new Decoder(bytes));
                if (planId == null) {
                    LOG.error("onBlob CruxPlanId.decode FAILED");
                    return StdBlobResult.ERROR;
                }
            }

            synchronized (state2) {
                state2.planId = planId;
            }
            // The id is already stored before listeners run, so a listener reading cached state
            // sees the new id.
            notifyPlanId(reqId, planId);

            return StdBlobResult.OK;
        }

    }

    /**
     * One instance serves every plan id transfer handled by this helper.
     */
    private final PlanIdReceiver planIdReceiver = new PlanIdReceiver();

    ///////////////////////////////////////////////////////////////////////////
    //  RouteInfo blob receiver
    ///////////////////////////////////////////////////////////////////////////

    private class RouteInfoReceiver extends StdBlobReceiver {

        private final TagLogger LOG = new TagLogger("BCfgHelper-RouteInfoReceiver");

        @Override
        protected String tag() {
            return LOG.getTag();
        }

        /**
         * Forwards the bytes without decoding them, so this receiver always returns OK.
         */
        @Override
        protected StdBlobResult handleBlob(final int reqId, int sequence, BlobData blob) {
            final byte[] bytes = blob.getData();
            notifyRouteInfo(reqId, bytes);
            return StdBlobResult.OK;
        }

    }

    /**
     * One instance serves every route info transfer handled by this helper.
     */
    private final RouteInfoReceiver routeInfoReceiver = new RouteInfoReceiver();

    private final AtomicInteger requestCounter = new AtomicInteger(0);

}
