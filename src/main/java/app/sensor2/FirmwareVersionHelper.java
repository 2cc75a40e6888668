/*
 * Collects a device's firmware and hardware revisions from info packets, reports the firmware
 * string to listeners, and runs a single firmware check once both are known. processPacket stores
 * each value under the firmwareInfo lock and calls checkFirmware. That method waits until
 * firmware, hardware and product type are all set, then builds one FirmwareChecker and calls
 * check. When the checker reports that an upgrade is needed, the required version is saved and
 * listeners are told. Listeners are called directly on the calling thread, not through handler.
 */
package app.sensor2;

import android.content.Context;

import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

import device.info.FirmwareRevisionPacket;
import device.info.HardwareRevisionPacket;
import app.feature.Telemetry.DataType;
import app.feature.DeviceInfoSource;
import firmware.FirmwareChecker;
import app.logging.Logger;
import sensor.ant.ProductType;

/**
 * Responsible for obtaining the ANY devices firmware version and the firmware update logic.
 */
public class FirmwareVersionHelper extends CharacteristicHelper implements DeviceInfoSource {

	/**
	 * Passed to FirmwareChecker when the check runs.
	 */
	private final Context context;
	/**
	 * Shared lock for all revision data and checker state.
	 */
	private final FirmwareInfo firmwareInfo = new FirmwareInfo();
	private final CopyOnWriteArraySet<DeviceInfoSource.ScanCallback2> listeners = new CopyOnWriteArraySet<>();

	private static class FirmwareInfo {
		/**
		 * Taken from the host's connection state at construction; checkFirmware will not run while
		 * it is null.
		 */
		ProductType productType;

		/**
		 * Null means no firmware packet has arrived yet.
		 */
		String firmwareVersion = null;

		/**
		 * -1 means no hardware packet has arrived yet.
		 */
		int hardwareVersion = -1;

		/**
		 * Non-null once the check has started, which makes it the run-once flag.
		 */
		FirmwareChecker firmwareChecker;

		/**
		 * Set only from the checker's onUpgradeRequired callback.
		 */
		String requiredFirmware;
	}

	public FirmwareVersionHelper(Context context, HostDevice hostDevice) {
		super(hostDevice);
		this.context = context;
		firmwareInfo.productType = hostDevice.getConnectionState();
	}

	// ------------------------------------------------------------------------------------------
	// Firmware checking functionality
	// ------------------------------------------------------------------------------------------

	private void checkFirmware() {
		synchronized (firmwareInfo) {
			// An existing checker ends the method first, so a later firmware or hardware packet
			// never re-runs the check, even with a different value.
			if (firmwareInfo.firmwareChecker != null) {
				return;  // previously checked
			} else if (firmwareInfo.firmwareVersion == null) {
				Logger.debug("FirmwareVersionHelper", "checkFirmware waiting on firmwareVersion");
				return;  // not set yet
			} else if (firmwareInfo.hardwareVersion == -1) {
				Logger.debug("FirmwareVersionHelper", "checkFirmware waiting on hardwareVersion");
				return;  // not set yet
			} else if (firmwareInfo.productType == null) {
				Logger.error("FirmwareVersionHelper", "checkFirmware forgot to set productType");
				return;  // not set yet
			}

			Logger.details("FirmwareVersionHelper", "checkFirmware", firmwareInfo.productType, "fw=" + firmwareInfo.firmwareVersion , "hw=" + firmwareInfo.hardwareVersion);
			Logger.debug("FirmwareVersionHelper", ">> FirmwareChecker2 checkFirmwareUsingDeviceInfo in checkFirmware");
			firmwareInfo.firmwareChecker = new FirmwareChecker(context, firmwareInfo.productType) {

				@Override
				protected void onUpgradeRequired(String deviceName, String requiredFirmware) {
					Logger.warning("FirmwareVersionHelper", "<< FirmwareChecker2 onFirmwareUpdateRequired in checkFirmware", deviceName, requiredFirmware);

					// synchronized is reentrant, so this works whether or not the callback arrives
					// while checkFirmware still holds the lock on this thread.
					synchronized (firmwareInfo) {
						firmwareInfo.requiredFirmware = requiredFirmware;
					}

					notifyFirmwareUpdateRequired(deviceName, requiredFirmware);
				}

			};

			firmwareInfo.firmwareChecker.check(firmwareInfo.firmwareVersion, firmwareInfo.hardwareVersion);
		}
	}

	private void notifyFirmwareUpdateRequired(final String deviceName, final String requiredFirmware) {
		Logger.warning("FirmwareVersionHelper", "notifyFirmwareUpgradeRequired", deviceName, requiredFirmware);
		
		if (listeners.isEmpty()) {
			return;
		}
		
		// Called synchronously; the copy-on-write set lets a listener remove itself during the
		// loop.
		for (final DeviceInfoSource.ScanCallback2 listener : listeners) {
			listener.onFirmwareUpgradeRequired(deviceName, requiredFirmware);
		}
	}

	private void notifyFirmwareVersion(final String firmwareVersion) {
		Logger.info("FirmwareVersionHelper", "notifyFirmwareVersion", firmwareVersion);
		
		if (listeners.isEmpty()) {
			return;
		}
		
		for (final DeviceInfoSource.ScanCallback2 listener : listeners) {
			listener.onFirmwareVersion(firmwareVersion);
		}
	}

	// ------------------------------------------------------------------------------------------
	// CharacteristicHelper impl
	// ------------------------------------------------------------------------------------------

	@Override protected void onConnected() {
		// Only registers the capability; the version itself arrives later in a type-37 packet.
		registerCapability(DataType.FirmwareVersion);
	}

	@Override
	public void processPacket(Packet packet) {
		switch (packet.getType()) 
		{
		// The hardware revision arrives as text and is parsed to int; a non-numeric string makes
		// Integer.parseInt throw NumberFormatException out of processPacket.
		case 38: {
			synchronized (firmwareInfo) {
				String hardwareVersionString = ((HardwareRevisionPacket) packet).getRevision();
				firmwareInfo.hardwareVersion = Integer.parseInt(hardwareVersionString);
				checkFirmware();
			}
			break;
		}
		case 37: {
			synchronized (firmwareInfo) {
				FirmwareRevisionPacket p = (FirmwareRevisionPacket) packet;
				// Every firmware packet is forwarded to listeners, even after the check has run.
				// For example, if 37 arrives before 38, the check starts on the 38.
				firmwareInfo.firmwareVersion = p.getName();
				notifyFirmwareVersion(firmwareInfo.firmwareVersion);
				checkFirmware();
			}
			break;
		}
		}
	}

	// ------------------------------------------------------------------------------------------
	// DeviceInfoSource impl
	// ------------------------------------------------------------------------------------------

	@Override
	public String getFirmwareVersion() {
		// Null until the first firmware packet.
		synchronized (firmwareInfo) {
			return firmwareInfo.firmwareVersion;
		}
	}

	public void addListener(DeviceInfoSource.ScanCallback2 listener) {
		listeners.add(listener);
	}

	public void removeListener(DeviceInfoSource.ScanCallback2 listener) {
		listeners.remove(listener);
	}

	@Override
	protected void clearListeners() {
		listeners.clear();
	}
}
