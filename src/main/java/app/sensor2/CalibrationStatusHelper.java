/*
 * Tracks the trainer's calibration status over a control point. On connect it registers the
 * CalibrationStatus capability and then sends a read request. processPacket handles the type-57
 * reply: a success is stored and passed to listeners through a Runnable posted to handler, while a
 * failure passes null and leaves the stored status unchanged.
 */
package app.sensor2;

import android.annotation.SuppressLint;

import app.feature.CalibrationStatus;
import app.feature.TrainerEventListener;
import app.logging.Logger;
import app.packets.calibration.ReadTrainerCalibrationCapabilitiesPacket;

import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

public class CalibrationStatusHelper extends ControlPointHelper {
	
	private final CalibrationState  state = new CalibrationState();
	
	CopyOnWriteArraySet<TrainerEventListener> listeners = new CopyOnWriteArraySet<TrainerEventListener>();

    private static class CalibrationState {
        CalibrationStatus  status;
    }

	public CalibrationStatusHelper(ControlPointHost context) {
        // Same value KickrCfgHelper passes to the base class.
        super(context, 57349);

	}

    @Override
    protected void clearListeners() {
        Logger.verbose("CalibrationStatusHelper", "clearListeners");
        listeners.clear();
    }

	private void notifyCalibrationStatus(final CalibrationStatus status) {
        Logger.info("CalibrationStatusHelper", "notifyReadCalibrationStatus", status);
		// With no listeners, nothing is posted.
		if (listeners.isEmpty()) {
		} else {
            handler.post(new Runnable() {

                @Override
                public void run() {
					// The copy-on-write set lets this loop run on the handler thread while other
					// threads add or remove listeners.
					for (TrainerEventListener listener : listeners) {
                        listener.onEvent(status);
					}
				}

			});
		}
	}
	
    @Override
	protected void onConnected() {
		super.onConnected();
		
		// This device type is always registered. On startup the calibration status is queried.
		registerCapability(DataType.CalibrationStatus);
		requestCalibrationStatus();
	}

	@SuppressLint("SwitchIntDef")
	@Override
	public void processPacket(Packet packet) {
		switch (packet.getType()) {
		case 57:
			ReadTrainerCalibrationCapabilitiesPacket rspPacket = (ReadTrainerCalibrationCapabilitiesPacket) packet;
	        if (rspPacket.isSuccess()) {
				synchronized (state) {
	                state.status = rspPacket;
	                notifyCalibrationStatus(rspPacket);
				}
			} else {
				// Listeners receive null to signal a failed read.
				notifyCalibrationStatus(null); 
			}
	        break;
	    default:
	        break;
	}
	}

	public boolean requestCalibrationStatus() {
        Logger.verbose("CalibrationStatusHelper", "sendGetCalibrationStatus");
		// Returns only whether the write was accepted; the status itself arrives later through
		// processPacket as packet type 57.
		return executeWriteBytesToHandle(ReadTrainerCalibrationCapabilitiesPacket.encodeRequest(), 57).isCommandOk();
	}
}
