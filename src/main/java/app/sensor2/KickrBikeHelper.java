/*
 * Manages bike configuration and shifter health data over a control point. At connect, and only
 * when feature 22 is enabled, it registers the KickrBike capability and sends five read requests.
 * Replies come back through processPacket as type 307 (configuration), 311 (health read) or 312
 * (health event). Each reply updates BikeState under its lock and is passed to every GearListener2
 * through a Runnable posted to handler. Other packet types are ignored.
 */
package app.sensor2;

import android.annotation.SuppressLint;

import app.device.FeatureSupport;
import app.feature.ShifterHealthData;
import app.feature.GearListener2;
import app.bike.control.BikeConfigResponsePacket;
import app.bike.control.GetHealthDataResponsePacket;
import app.bike.control.HealthDataEventPacket;
import app.logging.Logger;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.data_types.CruxBikeGearCfg;

import java.util.concurrent.CopyOnWriteArraySet;

public class KickrBikeHelper extends ControlPointHelper {

    private class BikeState {

        /**
         * 0xff means no value; a configuration reply carrying 0xff leaves the stored value
         * unchanged.
         */
        int                  brakeLocation     = 0xff;          // None
        int                  shiftingType      = 0xff;          // None
        /**
         * Both gear configurations stay null until a reply supplies them, and a later null in a
         * reply does not clear them.
         */
        CruxBikeGearCfg      frontGearCfg;
        CruxBikeGearCfg      rearGearCfg;
        ShifterHealthData	 healthData;

    }

    private final BikeState      			      state    = new BikeState();

    private final CopyOnWriteArraySet<GearListener2> listeners = new CopyOnWriteArraySet<GearListener2>();

    public KickrBikeHelper(ControlPointHost context) {
        // Value passed to the base class; KickrCfgHelper and CalibrationStatusHelper pass 57349
        // instead.
        super(context, 57401);

    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    private void notifyBikeConfig(final int eventType, final int brakeLocation, final int shiftType,
            final CruxBikeGearCfg frontGearCfg, final CruxBikeGearCfg rearGearCfg) {

        Logger.infoWithData("KickrBike_Helper", "notifyBikeConfigDataResponse", brakeLocation, shiftType, frontGearCfg, rearGearCfg);
        // Nothing is posted when no listener is registered.
        if (listeners.isEmpty()) {
        } else {
            handler.post(new Runnable() {

				@Override
				public void run() {
					// The copy-on-write set allows iteration on the handler thread while listeners
					// change elsewhere.
					for (GearListener2 listener : KickrBikeHelper.this.listeners) {
                        listener.onGearConfig(eventType, brakeLocation, shiftType, frontGearCfg, rearGearCfg);
                    }					
				}

            });
        }
    }

    private void notifyHealthData(final int operation, final ShifterHealthData dataPoint) {
        Logger.warnWithData("KickrBike_Helper", "notifyGetHealthData", operation, dataPoint);
        if (listeners.isEmpty()) {
        } else {
            handler.post(new Runnable() {

				@Override
				public void run() {
					for (GearListener2 listener : KickrBikeHelper.this.listeners) {
                        listener.onGearChange(operation, dataPoint);
                    }					
				}

            });
        }
    }

    @Override
    protected void onConnected() {
        super.onConnected();

        // The KickrBike capability is only registered if the feature is enabled.
        // On startup the following data is queried.

        if (FeatureSupport.isFeatureEnabled(22)) {
            registerCapability(DataType.KickrBike);

            // Requests go out in this order: brake, shifting, front gear, rear gear, health.
            requestBrakeLocation();
            requestShiftingCfgType();
            requestGearCfgFront();
            requestGearCfgRear();
            requestHealthData();
        }
    }

    @SuppressLint("SwitchIntDef")
    @Override
    public void processPacket(Packet packet) {
        switch (packet.getType()) {
            case 307:
                BikeConfigResponsePacket cmdRsp = (BikeConfigResponsePacket) packet;
                synchronized (state) {
                    int brakeLocation = cmdRsp.getBrakeLocation();
                    // Each reply may carry only some fields, so each stored field is replaced only
                    // when the reply has a value for it.
                    if (brakeLocation != 0xff) {
                        state.brakeLocation = brakeLocation;
					}
                    int shiftingType = cmdRsp.getShiftType();
                    if (shiftingType != 0xff) {
                        state.shiftingType = shiftingType;
					}
                    CruxBikeGearCfg frontGearCfg = cmdRsp.getFrontGear();
                    if (frontGearCfg != null) {
						state.frontGearCfg = frontGearCfg;
					}
                    CruxBikeGearCfg rearGearCfg = cmdRsp.getRearGear();
                    if (rearGearCfg != null) {
						state.rearGearCfg = rearGearCfg;
					}
					// Listeners get the raw values from this reply, including 0xff or null for
					// absent fields, not the merged values kept in state.
					notifyBikeConfig(cmdRsp.getEventType(), brakeLocation, shiftingType, frontGearCfg, rearGearCfg);
				}
            	break;

            case 311:
            	GetHealthDataResponsePacket rspPacket = (GetHealthDataResponsePacket) packet;
                // A value of 0xFFFF at index 1 marks a failed read: listeners get operation 4 with
                // null, and the stored health data stays unchanged; otherwise they get operation
                // 3.
                if (rspPacket.getValue(1) != 0xFFFF) {
                    synchronized (state) {
                        state.healthData = rspPacket;
						notifyHealthData(3, rspPacket);
					}
                } else {
					notifyHealthData(4, null);
				}
                break;
            
            case 312:
            	HealthDataEventPacket eventPacket = (HealthDataEventPacket) packet;
				synchronized (state) {
					// Events always replace the stored health data and reach listeners as
					// operation 0, with no validity check.
					state.healthData = eventPacket;
					notifyHealthData(0, eventPacket);
				}
            	break;
        }
    }

    public void requestBrakeLocation() {
        Logger.debug("KickrBike_Helper", "sendGetBrakeLocation");
        // All four configuration requests share reply type 307; the third argument (1 to 4) tells
        // them apart.
        executeWriteBytesIndexed(BikeConfigResponsePacket.encodeSubType0Request(), 307, 1);

    }

    public void requestGearCfgFront() {
        Logger.debug("KickrBike_Helper", "sendGetGearCfgFront");
        executeWriteBytesIndexed(BikeConfigResponsePacket.encodeSubType2Request(), 307, 3);

    }

    public void requestGearCfgRear() {
        Logger.debug("KickrBike_Helper", "sendGetGearCfgRear");
        executeWriteBytesIndexed(BikeConfigResponsePacket.encodeSubType4Request(), 307, 4);

    }

    public void requestHealthData() {
        Logger.debug("KickrBike_Helper", "sendGetHealthData");
        // The health request is a single opcode byte, answered by packet type 311.
        executeWriteByte(GetHealthDataResponsePacket.getOpCode(), 311);

    }

    public void requestShiftingCfgType() {
        Logger.debug("KickrBike_Helper", "sendGetShiftingCfgType");
        executeWriteBytesIndexed(BikeConfigResponsePacket.encodeSubType1Request(), 307, 2);

    }

}
