/*
 * Relays notification traffic from the device. Request responses go straight to NotifListener
 * objects through the inherited handler, while event packets are assembled into blobs and decoded.
 * A decoded event of type 0x01 is passed to the BoltAngiHelper module found through the Host, not
 * to this class's listeners.
 */
package app.elterel;

import android.annotation.SuppressLint;

import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

import app.bolt.NotifListener;
import app.device.FeatureSupport;
import app.feature.Telemetry;
import app.logging.Logger;
import app.sensor2.CharacteristicHelper;
import app.sensor2.ControlPointHelper;

import blob.BlobData;
import blob.StdBlobReceiver;
import blob.StdBlobResult;

import notif.packets.NotifEventCodec;
import notif.packets.NotifReqCodec;

public class NotifHelper extends ControlPointHelper {

    private final CopyOnWriteArraySet<NotifListener> listeners = new CopyOnWriteArraySet<NotifListener>();

    /**
     * Adds a module lookup to the control point host, used here to reach the BoltAngiHelper; the
     * constructor accepts only this wider host, which is why getHost can narrow the cast.
     */
    public interface Host extends ControlPointHost {
        CharacteristicHelper getModule(Class<? extends CharacteristicHelper> cls);
    }

    public NotifHelper(Host controlPointHost) {
        super(controlPointHost, 0xe022);
    }

    @Override
    protected Host getHost() {
        return (Host) super.getHost();
    }

    private BoltAngiHelper getAngiHelper() {
        return (BoltAngiHelper) getHost().getModule(BoltAngiHelper.class);
    }

    /**
     * Collects type 314 parts. handleBlob returns ERROR when the event cannot be decoded and OK
     * otherwise, including for event types that trigger nothing.
     */
    private final StdBlobReceiver blobReceiver = new StdBlobReceiver() {

        @Override
        protected StdBlobResult handleBlob(int notifReqId, int notifRspId, BlobData blob) {
            NotifEventCodec.Req req = NotifEventCodec.decodeRequest(blob);

            if (req == null) {
                Logger.info("BNotifHelper-mNotifEventBlobReceiver", "onBlob decodeReq FAILED");
                return StdBlobResult.ERROR;
            }

            // event type 1 cancels an emergency call
            if (req.getNotifEventType() == (byte)0x01) {
                notifyCancelEmergencyCall();
            }

            return StdBlobResult.OK;
        }

        @Override
        protected String tag() {
            return "BNotifHelper-mNotifEventBlobReceiver";
        }
    };

    private void notifyNotifReqRsp(final int notifRspId, final int notifStatus) {
        // Status 0 logs at debug level; any other status logs as an error.
        Logger.debugOrError("BNotifHelper", notifStatus == 0, "notifyNotifReqRsp", notifRspId, notifStatus);
        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (NotifListener listener : listeners) {
                    listener.onNotifReqRsp(notifRspId, notifStatus);
                }
            }
        });
    }

    /**
     * Runs directly on the caller's thread rather than through the handler, and only logs when the
     * host has no BoltAngiHelper module.
     */
    private void notifyCancelEmergencyCall() {
        Logger.debug("BNotifHelper", "notifyNotifEventCancelEmergencyCall");

        BoltAngiHelper elteRelHelper = getAngiHelper();

        if (elteRelHelper == null) {
            Logger.info("BNotifHelper", "notifyNotifEventCancelEmergencyCall no angiHelper");
            return;
        }

        elteRelHelper.notifyCancelEmergencyCall();
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        // Feature 16 gates capability registration, as it does in the other helpers here.
        if (FeatureSupport.isFeatureEnabled(16)) {
            registerCapability(Telemetry.DataType.BoltNotif);
        } else {
            Logger.info("BNotifHelper", "onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }
    }

    @SuppressLint("SwitchIntDef")
    @Override
    public void processPacket(Packet packet) {
        switch (packet.getType()) {
            case 163:
                NotifReqCodec.Rsp rsp = (NotifReqCodec.Rsp) packet;
                notifyNotifReqRsp(rsp.getNotifReqId(), rsp.getResult());
                break;
            case 314:
                NotifEventCodec.ReqPart request = (NotifEventCodec.ReqPart) packet;
                blobReceiver.addPacket(request);
                break;
        }
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }
}
