/*
 * Tracks front and rear gear count and index from instant packets and forwards the combined
 * selection to listeners. processPacket hands packets of type 283 to onGearPacket, which updates
 * one field of the shared GearSelectionData under the state lock. On the first gear packet it
 * registers the GearSelection capability, then stamps the packet time and, once the data has
 * passed the validity check, posts it to every listener through the inherited handler. The
 * capability is also registered on each connect.
 */
package sensor.crux.helper;

import android.annotation.SuppressLint;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.sensor.CruxSensor;

import java.util.concurrent.CopyOnWriteArraySet;

import app.feature.GearSelectionListener;
import app.feature.ParameterValue;
import app.feature.Telemetry.DataType;
import app.feature.TimedGearSelection;
import crux.CruxInstantPacket;

/**
 * Converts CruxInstantPacket of gear data into {@link app.feature.Telemetry.DataType#GearSelection}.
 */
public class GearSelectionHelper extends CruxSensorHelper {

	/**
	 * Data needed to process front and rear gear values.
	 */
	private static class GearSelectionState {
		// GearSelectionData is the processed data
		GearSelectionData data = new GearSelectionData();
		/**
		 * Set by the first gear packet, so packet handling registers the capability only once.
		 */
		boolean started        = false;
		/**
		 * Latches to true: once isGearDataValid accepts the data, it is never checked again.
		 */
		boolean valid          = false;
	}

	/**
	 * Processed Gear selection data.
	 */
	private static class GearSelectionData implements TimedGearSelection {

		long timestamp = 0;

		@Override
		public long getTimeMs() {
			return timestamp;
		}

		/**
		 * Front starts with index 7 and count 0, and rear with index 31 and count 0.
		 * isGearDataValid rejects these initial values, so nothing is reported until both counts
		 * and both indices have arrived.
		 */
		private ParameterValue frontGear = new ParameterValue(0, 7, 0);
		private ParameterValue rearGear = new ParameterValue(1, 31, 0);

		/**
		 * Create new GearSelectionData object with default values to be updated later.
		 */
		public GearSelectionData() { }

		/**
		 * ParameterValue is rebuilt rather than changed, keeping the other half (the index here,
		 * the count in setGearIndex). Ids other than 0 and 1 are ignored.
		 */
		private void setGearCount(int id, int count) {
			// Re-create ParameterValue with new gear count
			switch(id)
			{
			case 0:
				if(frontGear != null)
				{
					frontGear = new ParameterValue(id, frontGear.getIndex(), count);
				}
				break;
			case 1:
				if(rearGear != null)
				{
					rearGear = new ParameterValue(id, rearGear.getIndex(), count);
				}
				break;
			}
		}

		private void setGearIndex(int id, int index) {
			// Re-create ParameterValue with new gear index
			switch(id)
			{
			case 0:
				if(frontGear != null)
				{
					frontGear = new ParameterValue(id, index, frontGear.getCount());
				}
				break;
			case 1:
				if(rearGear != null)
				{
					rearGear = new ParameterValue(id, index, rearGear.getCount());
				}
				break;
			}
		}

		private void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}

		@Override
		public String toString() {
			return "MyGearSelectionData [front="
					+ frontGear + ", rear=" + rearGear + "]";
		}
	}

	private final GearSelectionState	          state   = new GearSelectionState();
	private final CopyOnWriteArraySet<GearSelectionListener> listeners = new CopyOnWriteArraySet<>();

	@SuppressWarnings("ConstantConditions")
	public GearSelectionHelper(CruxSensor sensor, HostDevice host) {
		super(sensor, host);
	}

	private boolean isGearDataValid(GearSelectionData data) {
		synchronized (state) {
			if (!state.valid) {
				// Requires a timestamp, and for both gears a nonzero count and an index that
				// differs from its initial value. For example, front count 2 and index 1 with rear
				// count 11 and index 31 still fails until the rear index changes.
				state.valid = (data.timestamp > 0) &&
						(data.frontGear != null && data.frontGear.getCount() != 0 && data.frontGear.getIndex() != 7) &&
						(data.rearGear != null && data.rearGear.getCount() != 0 && data.rearGear.getIndex() != 31);
			}

			return state.valid;
		}
	}

	private void notifyGearSelection(final GearSelectionData data) {
		if (listeners.isEmpty()) {
			return;
		}
		// The runnable holds the same GearSelectionData instance that later packets keep updating.
		// The copy-on-write set lets the loop run over a snapshot while listeners are added or
		// removed.
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (GearSelectionListener listener : listeners) {
					listener.onGearSelection(data);
				}
			}
		});
	}

	private void onGearPacket(CruxInstantPacket packet) {
		synchronized (state) {
			switch (packet.getDataType2()) {
			case GEAR_COUNT_FRONT:
				state.data.setGearCount(0,(int) packet.getNumber2());
				break;
			case GEAR_COUNT_REAR:
				state.data.setGearCount(1, (int)packet.getNumber2());
				break;
			case GEAR_INDEX_FRONT:
				state.data.setGearIndex(0, (int)packet.getNumber2());
				break;
			case GEAR_INDEX_REAR:
				state.data.setGearIndex(1, (int)packet.getNumber2());
				break;
			default:
				// Other data types leave the timestamp, the capability and the listeners
				// untouched.
				return;
			}

			if (!state.started) {
				registerCapability(DataType.GearSelection);
				state.started = true;
			}

			state.data.setTimestamp(packet.getTimeMs());

			if (isGearDataValid(state.data)) {
				notifyGearSelection(state.data);
			}
		}
	}

	@Override
	protected void onConnected() {
		super.onConnected();
		registerCapability(DataType.GearSelection);
	}

	@SuppressLint("SwitchIntDef")
	@Override
	public void processPacket(Packet packet) {
		if (packet.getType() == 283) {
			onGearPacket((CruxInstantPacket) packet);
		}
	}

	@Override
	protected void clearListeners() {
		listeners.clear();
	}
}
