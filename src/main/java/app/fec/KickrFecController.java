/*
 * Watches Fec general-data packets and registers the Kickr capability when one reports trainer
 * equipment; every other packet type is ignored. getPower reads from a snapshot guarded by its own
 * lock.
 */
package app.fec;

import android.annotation.SuppressLint;

import fec.packets.FecGeneralDataPacket;

import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

import app.feature.ResistanceControl;
import app.feature.Telemetry;
import app.sensor2.SensorHelper;

/**
 * KickrFecControl {@link SensorHelper}.
 * 
 */
public class KickrFecController extends SensorHelper implements ResistanceControl {

	private final CopyOnWriteArraySet<ModeListener> listeners = new CopyOnWriteArraySet<>();

	/**
	 * Every field starts at Integer.MIN_VALUE, converted to float for the float fields, so an
	 * unset value can be told apart from a real zero.
	 */
	private static class Snapshot {
		Snapshot() {
			startOffset = Integer.MIN_VALUE;
			endOffset = Integer.MIN_VALUE;
			minPower = Integer.MIN_VALUE;
			maxPower = Integer.MIN_VALUE;
			avgPower = Integer.MIN_VALUE;
			minCadence = Integer.MIN_VALUE;
			maxCadence = Integer.MIN_VALUE;
			avgCadence = Integer.MIN_VALUE;
			speed = Integer.MIN_VALUE;
		}

		int startOffset;
		int endOffset;
		float minPower;
		float maxPower;
		float avgPower;
		float minCadence;
		float maxCadence;
		float avgCadence;
		float speed;
	}

	private final Snapshot state9 = new Snapshot();

	public KickrFecController(ByteWriter writer) {
		super(writer);
	}

	@Override
	@SuppressLint("SwitchIntDef")
	public void processPacket(Packet packet) {
		// Only type 235 is handled; any other type leaves the switch without effect.
		switch (packet.getType()) {
		case 235:
			FecGeneralDataPacket dataPacket = (FecGeneralDataPacket)packet;
			if (dataPacket.getEquipmentType().isTrainer()) {
				// The equipment type reports a trainer
				registerCapability(Telemetry.DataType.Kickr);
			}
			return;
		}

	}

	@Override
	public float getPower() {
		// Returns the snapshot's speed field under the snapshot's lock, which holds
		// Integer.MIN_VALUE as a float until it is set.
		synchronized (state9) {
			return state9.speed;
		}
	}

	@Override
	protected void clearListeners() {
		listeners.clear();
	}

}
