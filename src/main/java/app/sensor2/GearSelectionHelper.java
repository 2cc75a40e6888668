/*
 * Turns gear packets into front and rear gear selection records, keeps the latest one and posts it
 * to listeners through handler. processPacket accepts only type 208 and reads the values at
 * indices 0 and 1. updateGearSelection registers the capability before storing and notifying under
 * the state lock.
 */
package app.sensor2;

import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

import app.feature.Telemetry.DataType;
import app.feature.GearSelectionListener;
import app.feature.TimedGearSelection;
import app.feature.ParameterValue;
import app.feature.TimedRecord;
import gear.GearData;
import app.logging.Logger;

public class GearSelectionHelper extends CharacteristicHelper {
	
	/**
	 * A copy-on-write set, so the posted loop can iterate while listeners are added or removed.
	 */
	private final CopyOnWriteArraySet<GearSelectionListener> listeners = new CopyOnWriteArraySet<>();
	private final GearSelectionState state = new GearSelectionState();
	
	public GearSelectionHelper(HostDevice peripheral) {
		super(peripheral);
	}
	
	private void notifyGearSelectionData(final TimedGearSelection data) {
		Logger.info("GearSelectionHelper", "notifyGearSelectionData", data);
		if (listeners.isEmpty()) {
			return;
		}
		
		handler.post(new Runnable() {
			@Override public void run() {
				for (final GearSelectionListener listener : listeners) {
					listener.onGearSelection(data);
				}
			}
		});
	}
	
	/**
	 * Each packet replaces the previous selection without comparing them, so identical repeated
	 * gears are still posted.
	 */
	private void updateGearSelection(TimedGearSelection data) {
		registerCapability(DataType.GearSelection);
		
		synchronized(state) {
			state.gearSelection = data;
			notifyGearSelectionData(data);
		}
	}
	
	@Override
	public void processPacket(Packet packet) {
		// is(208) checks the packet type.
		if (packet.is(208)) {
			GearData gearPacket = (GearData) packet;
			// Index 0 is taken as the front gear and index 1 as the rear.
			ParameterValue frontGear = gearPacket.getValue(0);
			ParameterValue rearGear = gearPacket.getValue(1);
			long timestamp = packet.getTimeMs();
			updateGearSelection(new GearSelectionData(timestamp, frontGear, rearGear));
		}
	}
	
	@Override
	protected void clearListeners() {
		listeners.clear();
	}
	
	private static class GearSelectionState {
		TimedGearSelection gearSelection;
	}
	
	/**
	 * Immutable pair of gear values stamped with the packet time.
	 */
	private static class GearSelectionData extends TimedRecord implements TimedGearSelection {
		private final ParameterValue frontGear;
		private final ParameterValue rearGear;
		
		public GearSelectionData(long timestamp, ParameterValue frontGear, ParameterValue rearGear) {
			super(timestamp);
			this.frontGear = frontGear;
			this.rearGear = rearGear;
		}
		
		@Override
		public String toString() {
			return "GearSelectionData [front=" + frontGear + ", rear=" + rearGear + "]";
		}
	}

}
