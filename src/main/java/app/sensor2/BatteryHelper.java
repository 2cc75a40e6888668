/*
 * Maps battery packets from a connected device to a coarse battery level and, for some sources, a
 * raw percentage, stores the latest of each and notifies two listener sets. processPacket drops
 * every packet when the host's product type is erg-capable, then switches on packet type. Percent
 * packets are graded through one of three threshold tables chosen by product type, a status packet
 * is stored as is, and a gear-battery packet records both percent and level. Product-type checks
 * are computed once and cached in state under its lock. The percent is exposed through the
 * SpeedSample interface, so getLatest returns a battery percent.
 */
package app.sensor2;

import com.ralrevio.connector.packets.Packet;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import app.ble.gatt.BtleGattStateMachine;
import event.BatteryPercentEvent;
import event.BatteryStatusEvent;
import event.GearBatteryEvent;
import event.BatteryLevelPacket;
import feature.BatteryComponent;
import app.feature.BatteryInfo;
import app.feature.SpeedSample;
import app.feature.Telemetry.DataType;
import app.feature.TimedRecord;
import app.logging.Logger;
import sensor.ant.ProductType;
import app.collections.ReadOnlyMap;

public class BatteryHelper extends CharacteristicHelper implements BatteryInfo, SpeedSample {
	
	/**
	 * Null when the one-argument constructor is used.
	 */
	private final BtleGattStateMachine deviceInfo;
	private final CopyOnWriteArraySet<BatteryStatusListener> batteryListeners = new CopyOnWriteArraySet<>();
	private final CopyOnWriteArraySet<SpeedSample.SpeedListener> percentListeners = new CopyOnWriteArraySet<>();
	/**
	 * Single lock for the cached product checks and for the last level and percent records.
	 */
	private final BatteryState state = new BatteryState();

	/**
	 * General table: 51 and up is GOOD, 11–50 LOW, 1–10 CRITICAL. Zero or a negative value is
	 * logged and returns null, so the caller skips the update; for example 50 gives LOW and 51
	 * gives GOOD.
	 */
	private static BatteryLevel levelFromPercent(int percent) {
		if (percent >= 51) {
			return BatteryLevel.GOOD;
		} else if (percent >= 11) {
			return BatteryLevel.LOW;
		} else if (percent >= 1) {
			return BatteryLevel.CRITICAL;
		} else {
			Logger.logInvalid("Batt_Helper", "convertBatteryPercentToLevel invalid percent", percent);
			return null;
		}
	}
	
	/**
	 * Product-specific table with lower cut-offs: 20 and up is GOOD, 6–19 LOW, 1–5 CRITICAL. For
	 * example 8% is LOW here but CRITICAL in the general table.
	 */
	private static BatteryLevel levelFromPercentShimano(int percent) {
		if (percent >= 20) {
			return BatteryLevel.GOOD;
		} else if (percent > 5) {
			return BatteryLevel.LOW;
		} else if (percent > 0) {
			return BatteryLevel.CRITICAL;
		} else {
			Logger.logInvalid("Batt_Helper", "convertBatteryPercentToLevelShimano invalid percent", percent);
			return null;
		}
	}
	
	/**
	 * Another product-specific table: above 15 is GOOD, 6–15 LOW, 1–5 CRITICAL. For example 16% is
	 * GOOD here but LOW in the general table.
	 */
	private static BatteryLevel levelFromPercentStages(int percent) {
		if (percent > 15) {
			return BatteryLevel.GOOD;
		} else if (percent > 5) {
			return BatteryLevel.LOW;
		} else if (percent > 0) {
			return BatteryLevel.CRITICAL;
		} else {
			Logger.logInvalid("Batt_Helper", "convertBatteryPercentToLevelStages invalid percent", percent);
			return null;
		}
	}
	
	/**
	 * Asks the host for its product type once and caches the answer in state; later calls return
	 * the cached Boolean, and nothing in this class resets it.
	 */
	private boolean isTickrFit() {
		synchronized(state) {
			if (state.tickrFitCache == null) {
				ProductType productType = getHost().getConnectionState();
				state.tickrFitCache = (productType == ProductType.WAHOO_TICKR_FIT);
			}
			
			return state.tickrFitCache;
		}
	}
	
	/**
	 * Same once-only caching as the check above, for the product type that selects the 20/5 table.
	 */
	private boolean isDi2() {
		synchronized(state) {
			if (state.di2Cache == null) {
				if (getHost().getConnectionState() == ProductType.SHIMANO_DI2) {
					state.di2Cache = true;
				} else {
					state.di2Cache = false;
				}
			}
			
			return state.di2Cache;
		}
	}
	
	/**
	 * Same once-only caching, for the product type that selects the 15/5 table.
	 */
	private boolean isStages() {
		synchronized(state) {
			if (state.stagesCache == null) {
				if (getHost().getConnectionState() == ProductType.STAGES_POWER) {
					state.stagesCache = true;
				} else {
					state.stagesCache = false;
				}
			}
			
			return state.stagesCache;
		}
	}
	
	/**
	 * Erg-capable product types have all their battery packets ignored; the answer is cached like
	 * the other checks.
	 */
	private boolean isBatteryIgnored() {
		synchronized(state) {
			if (state.batteryIgnoredCache == null) {
				ProductType productType = getHost().getConnectionState();
				state.batteryIgnoredCache = productType.isErgCapable();
			}
			
			return state.batteryIgnoredCache;
		}
	}
	
	public BatteryHelper(HostDevice host) {
		this(host, null);
	}
	
	public BatteryHelper(HostDevice host, BtleGattStateMachine deviceInfo) {
		super(host);
		this.deviceInfo = deviceInfo;
	}
	
	/**
	 * Posted through handler so listeners run later, not inside the caller's synchronized(state)
	 * block; nothing is posted when no listener is registered.
	 */
	private void notifyBatteryLevelData(final BatteryStatus2 data) {
		Logger.info("Batt_Helper", "notifyBatteryLevelData", data);
		if (batteryListeners.isEmpty()) {
			return;
		}
		
		handler.post(new Runnable() {
			@Override public void run() {
				for (final BatteryStatusListener listener : batteryListeners) {
					listener.onBatteryStatus(data);
				}
			}
		});
	}
	
	private void notifyBatteryPercentData(final SpeedSample.SpeedValue data) {
		Logger.info("Batt_Helper", "notifyBatteryPercentData", data);  
		if (percentListeners.isEmpty()) {
			return;
		}
		
		handler.post(new Runnable() {
			@Override public void run() {
				for (final SpeedSample.SpeedListener listener : percentListeners) {
					listener.onSpeed(data);
				}
			}
		});
	}
	
	/**
	 * Registers the Battery capability before taking the lock, then stores and notifies; each call
	 * replaces the previous status.
	 */
	private void updateBatteryLevel(BatteryStatus2 data) {
		registerCapability(DataType.Battery);
		
		synchronized(state) {
			state.lastBatteryData = data;
	
			notifyBatteryLevelData(data);
		}
	}
	
	/**
	 * Same pattern for the percent: registers BatteryPercent, then replaces the last percent
	 * record and notifies.
	 */
	private void updateBatteryPercent(SpeedSample.SpeedValue data) {
		registerCapability(DataType.BatteryPercent);
		
		synchronized(state) {
			state.lastPercentData = data;
			
			notifyBatteryPercentData(data);
		}
	}
		
	@Override protected void onConnected() {
		super.onConnected();
	}
	
	@Override
	public void processPacket(Packet packet) {
		// Checked before the type switch, so an erg-capable host never gets a capability or
		// callback from this helper.
		if (isBatteryIgnored()) {
			return;
		} 
		
		switch (packet.getType())
		{
		// Percent-only packet: it is graded with the 15/5 table for that one product type and with
		// the general table otherwise. A null level, from a percent of 0 or less, yields no
		// update.
		case 41: {
			int percent = ((BatteryPercentEvent)packet).getPercent();
			BatteryLevel level = null;
			if (isStages()) {
				level = levelFromPercentStages(percent);
			} else {
				level = levelFromPercent(percent);
			}
			if (level != null) {
				updateBatteryLevel(new BatteryData(packet.getTimeMs(), level));
			}
			break;
		}
		// Ignored for the product type that uses the 15/5 table. Only one other product type
		// publishes the percent, and -1 never does. The level is still computed, but -1 grades to
		// null, so no level update follows.
		case 1: {
			if (!isStages()) {
				BatteryLevelPacket data = (BatteryLevelPacket) packet;
				int percent = data.getPercent();
				if (percent != -1 && isTickrFit()) {
					updateBatteryPercent(new BatteryPercentData(packet.getTimeMs(), percent));
				}
				
				BatteryLevel level = levelFromPercent(percent);
				if (level != null) {
					updateBatteryLevel(new BatteryData(packet.getTimeMs(), level));
				}
			}
			break;
		}
		// This packet already serves as the status record and is stored unchanged.
		case 206: {
			updateBatteryLevel((BatteryStatusEvent) packet);
			break;
		}
		
		// The percent is always published, even 0 or below, before grading. The first matching
		// table wins, in the order 15/5, then 20/5, then general; for example 18% is GOOD, LOW or
		// LOW respectively.
		case 207: {
			int percent = ((GearBatteryEvent)packet).getPercent();
			updateBatteryPercent(new BatteryPercentData(packet.getTimeMs(), percent));
			BatteryLevel level = null;
			if (isStages()) {
				level = levelFromPercentStages(percent);
			} else if (isDi2()) {
				level = levelFromPercentShimano(percent);
			} else {
				level = levelFromPercent(percent);
			}
			if (level != null) {
				updateBatteryLevel(new BatteryData(packet.getTimeMs(), level));
			}
			break;
		}
		}
	}
	
	/**
	 * Holds one level under BatteryComponent.DEFAULT; getLevel falls back to UNKNOWN if that entry
	 * is null.
	 */
	private static class BatteryData extends TimedRecord implements BatteryStatus2 {
		final ReadOnlyMap<BatteryComponent, BatteryLevel> levels;
		
		BatteryData(long timestamp, BatteryLevel level) {
			super(timestamp);
			Map<BatteryComponent, BatteryLevel> map = new HashMap<>();
			map.put(BatteryComponent.DEFAULT, level);
			this.levels = new ReadOnlyMap<>(map);
		}

		@Override
		public BatteryLevel getLevel() {
			BatteryLevel level = levels.get(BatteryComponent.DEFAULT);
			return (level == null) ? BatteryLevel.UNKNOWN : level;
		}
		
		@Override
		public String toString() {
			return "BatteryData [" + levels + "]";
		}
	}
	
	/**
	 * Carries the raw percent through the SpeedValue interface; getValue returns it unchanged.
	 */
	private static class BatteryPercentData extends TimedRecord implements SpeedSample.SpeedValue {
		final int percent;
		
		BatteryPercentData(long timestamp, int percent) {
			super(timestamp);
			this.percent = percent;
		}
		
		@Override
		public int getValue() {
			return percent;
		}
		
		@Override
		public String toString() {
			return "BatteryPercentData [" + percent + "]";
		}
	}
	
	/**
	 * Returns the latest battery percent record, or null before any has arrived.
	 */
	@Override
	public SpeedSample.SpeedValue getLatest() {
		synchronized (state) {
			return state.lastPercentData;
		}
	}

	/**
	 * Null until a level has been recorded.
	 */
	@Override
	public BatteryStatus2 getBatteryStatus() {
		synchronized (state) {
			return state.lastBatteryData;
		}
	}

	/**
	 * The two addListener overloads fill separate sets, and a listener added twice is held once.
	 */
	public void addListener(BatteryStatusListener listener) {
		batteryListeners.add(listener);
	}

	public void removeListener(BatteryStatusListener listener) {
		batteryListeners.remove(listener);
	}

	public void addListener(SpeedSample.SpeedListener listener) {
		percentListeners.add(listener);
	}

	public void removeListener(SpeedSample.SpeedListener listener) {
		percentListeners.remove(listener);
	}

	@Override
	protected void clearListeners() {
		batteryListeners.clear();
		percentListeners.clear();
	}
	
	/**
	 * Each Boolean cache is null until first asked, then keeps the host's answer.
	 */
	private static class BatteryState {
		
		BatteryStatus2 lastBatteryData;
		SpeedSample.SpeedValue lastPercentData;
		
		Boolean tickrFitCache;
		Boolean stagesCache;
		Boolean di2Cache;
		Boolean batteryIgnoredCache;
		
	}
	
}
