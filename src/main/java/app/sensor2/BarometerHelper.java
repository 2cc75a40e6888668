/*
 * Turns raw pressure packets into pressure readings with derived elevations and hands them to
 * listeners. processPacket picks out type-144 packets and passes the millibar value to
 * onPressureChanged. That method range-checks the value, converts it to pascals, computes a
 * standard elevation and, when a reference pressure is set, a calibrated one. The newest reading
 * is stored in pressureState under its lock, the capability is registered, and listeners are
 * called later through handler.
 */
package app.sensor2;

import com.ralrevio.connector.packets.Packet;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import app.feature.Telemetry.DataType;
import feature.PressureData;
import feature.PressureListener;
import app.feature.TimedRecord;
import app.logging.Logger;
import pressure.PressurePacket;
import units.BarometricAltitude;
import units.Pressure;
import units.TimeInstant;

public class BarometerHelper extends CharacteristicHelper {
	
	/**
	 * Lock for both the reference pressure and the last reading; every access to them here happens
	 * inside synchronized(pressureState).
	 */
	private final PressureState pressureState = new PressureState();
	/**
	 * A copy-on-write set, so the posted loop in notifyPressureData can iterate while listeners
	 * are added or removed.
	 */
	final Set<PressureListener> listeners = new CopyOnWriteArraySet<>();
	
	public BarometerHelper(HostDevice peripheral) {
		super(peripheral);
	}
	
	private void notifyPressureData(final PressureData data) {
		Logger.info("BaromHelper", "notifyPressureData", data);
		// When nobody listens, the post is skipped so no empty task is queued; the data is still
		// logged first.
		if (listeners.isEmpty()) {
			return;
		}
		
		// Delivery is posted through handler, so listeners run later rather than inside this call,
		// which holds the pressureState lock.
		handler.post(new Runnable() {
			@Override public void run() {
				for (final PressureListener listener : listeners) {
					listener.onPressureData(data);
				}
			}
		});
	}
	
	@Override
	public void processPacket(Packet packet) {
		if (packet.getType() == 144) {
			Double pressureMillibar = ((PressurePacket) packet).getPressure();
			if (pressureMillibar != null) {
				// The packet value is in millibars, which equal hectopascals, and System.nanoTime stands in for the device
				// timestamp.
				onPressureChanged(pressureMillibar.doubleValue(),	System.nanoTime());
			}
		}
	}
	
	/**
	 * 
	 * @param pressureHectopascals pressure in hectopascals
	 * @param deviceTime the nano-second device timestamp
	 */
	public void onPressureChanged(double pressureHectopascals, long deviceTime) {
		// Values outside 466–1128 hPa are logged and dropped, and lastData keeps the previous
		// reading; for example 1013.25 passes and 1200.0 is rejected.
		if (pressureHectopascals > 1128.0 || pressureHectopascals < 466.0) {
			Logger.logInvalid("BaromHelper", "onPressureChanged invalid pressureMillibar", pressureHectopascals);
			return;
		}
		
		// Both elevation formulas take pascals, so 1013.25 hPa becomes 101325 Pa here.
		double pressurePascals = Pressure.hectopascalsToPascals(pressureHectopascals);
		synchronized(pressureState) {
			double stdElevM = BarometricAltitude.fromPressure(pressurePascals);
			// Stays null until a reference pressure has been set, and that null is passed on into
			// the record.
			Double calibElevM = null;
			if (pressureState.referencePressure != null) {
				calibElevM = BarometricAltitude.fromPressureWithReference(pressurePascals, pressureState.referencePressure.doubleValue());
			}
			// Keeps both the current wall-clock millis, as the record time, and the caller's
			// nanosecond device time.
			pressureState.lastData = new PressureCapabilityData(TimeInstant.currentMillis(), pressurePascals, stdElevM, calibElevM, deviceTime);
			
			registerCapability(DataType.PressureCapability);
			
			notifyPressureData(pressureState.lastData);
		}
	}
	
	@Override
	protected void clearListeners() {
		listeners.clear();
	}
	
	private static class PressureState {
		Double referencePressure;
		PressureData lastData;
	}
	
	/**
	 * An immutable reading. The pressure is held in pascals, which is why toString labels it N/m²;
	 * toString leaves out timeNs.
	 */
	static class PressureCapabilityData extends TimedRecord implements PressureData {
		private final double pressure;
		private final double stdElevation;
		private final Double calibElevation;
		private final long timeNs;
		
		public PressureCapabilityData(long time, double pressure, double stdElevation, Double calibElevation, long ns) {
			super(time);
			this.pressure = pressure;
			this.stdElevation = stdElevation;
			this.calibElevation = calibElevation;
			this.timeNs = ns;
		}
		
		@Override
		public String toString() {
			String s = 
				"PressureCapabilityData [pressureNpM2=" + pressure + 
				" stdElevM=" + stdElevation + 
				" calibElevM=" + calibElevation + 
				"]";
			return s;
		}
	}
}
