/*
 * Handles trainer configuration and non-user feature replies on a control point. At connect it
 * registers the KickrCfg capability only when feature 20 is enabled and the product from
 * getConnectionState passes isKickrWithFlag(true); otherwise it only logs. processPacket keeps the
 * latest enable flag for each feature from set (196) and read (197) replies and passes each to
 * ModeCallback listeners through handler. Brake strength factor (70) and device info (90) replies
 * are kept only on success, and self-test replies (35) are only logged.
 */
package app.sensor2;

import app.device.FeatureSupport;
import app.feature.AntControlMode;
import app.feature.ModeCallback;
import app.feature.ValueProvider;
import app.logging.Logger;
import app.packets.calibration.ReadBrakeStrengthFactorPacket;
import app.packets.calibration.ReadDeviceInfoPacket;
import app.packets.calibration.ReadTrainerFeatureEnabledPacket;
import app.packets.calibration.SetTrainerFeatureEnabledPacket;
import app.selftest.SelfTestCommandPacket;
import sensor.ant.ProductType;

import com.ralrevio.connector.packets.Packet;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Helper class to support KICKR config and non-user features, eg. the brake strength factor.
 */
public class KickrCfgHelper extends ControlPointHelper {

    private class KickrCfgState {

        /**
         * Holds one entry per feature, with the latest reply winning, even when that reply
         * reported failure.
         */
        final Map<AntControlMode, Boolean> featureValues = new HashMap<AntControlMode, Boolean>();
        ValueProvider      lastMode;
        /**
         * Last successful brake strength factor; null until one arrives.
         */
        Double             lastValue;

    }

	private final KickrCfgState            state   = new KickrCfgState();
    private final CopyOnWriteArraySet<ModeCallback> listeners = new CopyOnWriteArraySet<ModeCallback>();

    public KickrCfgHelper(ControlPointHost context) {
        // Same value CalibrationStatusHelper passes to the base class.
        super(context, 57349);

    }

    @Override
    protected void clearListeners() {
        Logger.verbose("KickrCfgHelper", "clearListeners");
        listeners.clear();
    }

    private void notifyGetKickrFeature(final boolean success, final AntControlMode feature, final boolean enabled) {
        Logger.debugWithData("KickrCfgHelper", "notifyGetKickrFeatureRsp", feature, enabled);
        // Nothing is posted when no listener is registered.
        if (listeners.isEmpty()) {
        } else {
            handler.post(new Runnable() {

				@Override
				public void run() {
					for (ModeCallback listener : KickrCfgHelper.this.listeners) {
                        listener.onGetKickrFeature(success, feature, enabled);
					}
				}
            });
        }
    }

    private void notifySetKickrFeature(final boolean success, final AntControlMode feature, final boolean enabled) {
        Logger.debugWithData("KickrCfgHelper", "notifySetKickrFeatureRsp", feature, enabled);
        if (listeners.isEmpty()) {
        } else {
            handler.post(new Runnable() {

				@Override
				public void run() {
					for (ModeCallback listener : KickrCfgHelper.this.listeners) {
                        listener.onSetKickrFeature(success, feature, enabled);
					}
				}
            });
        }
    }

    @Override
	protected void onConnected() {
		super.onConnected();
		if (FeatureSupport.isFeatureEnabled(20)) {
			ProductType product = getHost().getConnectionState();
			if (product.isKickrWithFlag(true)) {
				registerCapability(DataType.KickrCfg);
			} else {
                Logger.errorWithData("KickrCfgHelper", "onDeviceConnected", product, "not a kickr");
			}
		} else {
            Logger.verbose("KickrCfgHelper", "onDeviceConnected feature not enabled");
		}
	}

	@Override
	public void processPacket(Packet packet) {
		switch (packet.getType()) {

		case 196: // 0xC4
			SetTrainerFeatureEnabledPacket setPacket = (SetTrainerFeatureEnabledPacket) packet;
			AntControlMode setFeature = setPacket.getFeature();
			boolean setValue = setPacket.isEnabled();
			synchronized (state) {
                // The value is stored whether or not the set succeeded; listeners receive the
                // success flag separately.
                state.featureValues.put(setFeature, setValue);
                notifySetKickrFeature(setPacket.isSuccess(), setFeature, setValue);
			}
			break;

		case 197: // 0xC5
			ReadTrainerFeatureEnabledPacket readPacket = (ReadTrainerFeatureEnabledPacket) packet;
			AntControlMode readFeature = readPacket.getFeature();
			boolean readValue = readPacket.isEnabled();
			synchronized (state) {
                // Read replies update the same map entry as set replies, so whichever arrives last
                // decides the cached value.
                state.featureValues.put(readFeature, readValue);
                notifyGetKickrFeature(readPacket.isSuccess(), readFeature, readValue);
			}

			break;

		case 70:
			ReadBrakeStrengthFactorPacket bsfPacket = (ReadBrakeStrengthFactorPacket) packet;
			synchronized (state) {
				if (bsfPacket.isSuccess()) {
					// A failed read keeps the previous factor.
					state.lastValue = bsfPacket.getBrakeStrengthFactor();
				}
			}
			break;
        case 90:
            ReadDeviceInfoPacket mdsPacket = (ReadDeviceInfoPacket) packet;
            if (mdsPacket.isSuccess()) {
            	// Only a successful reply replaces lastMode; a failure keeps the earlier one.
            	state.lastMode = mdsPacket;
            }
            break;
        case 35:
			SelfTestCommandPacket selfPacket = (SelfTestCommandPacket) packet;
			boolean success = selfPacket.isSuccessful();
            // The self-test result is only logged; it changes no state and reaches no listener.
            Logger.verbose("KickrCfgHelper", "processPacket: FCPR_SelfTestCommandPacket: " + (success ? "success" : "failure"));
			break;
		}
	}
}
