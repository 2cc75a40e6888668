/*
 * Gathers device-information values (name, model, manufacturer, revisions, system id, serial
 * number) from incoming packets, stores each in app preferences under its enum name, and posts it
 * to registered DeviceInfoListeners through the inherited handler. processPacket dispatches on the
 * packet's type number, and most values go straight to saveDeviceInfo. The serial number is built
 * by buildSerialNumber from the latest serial and hardware-revision packets, which wait in a
 * locked PendingInfo until the parts the product type needs are present; for one product type a
 * read-id packet supplies it instead. On connect the helper asks the optional BtleDevice to read
 * the hardware revision and serial number. readInfo answers from the stored preferences, not from
 * the device.
 */
package app.sensor2;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.android.AppPrefs;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.sensor.CruxWahooProductTypeDevice;

import app.selftest.ReadIdInfoPacket;
import device.packets.DeviceNamePacket;
import device.packets.ManufacturerIdentificationPacket;
import sensor.ant.ProductType;
import app.ble.gatt.BtleDevice;
import app.logging.Logger;
import app.util.BtleConstants;
import r7.NumberUtils;
import app.feature.DeviceInfoSource2;
import app.feature.DeviceInfoSource2.DeviceInfoListener;
import app.feature.DeviceInfoSource2.DeviceInfoType;
import app.feature.Telemetry;
import device.info.FirmwareRevisionPacket;
import device.info.HardwareRevisionPacket;
import device.info.ManufacturerNamePacket;
import device.info.ModelNumberPacket;
import device.info.SerialNumberPacket;
import device.info.SoftwareRevisionPacket;
import device.info.SystemIdPacket;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Standard Bluetooth Device Information
 */
public class DeviceInfoHelper extends CharacteristicHelper implements DeviceInfoSource2 {

    /**
     * Log tag, built from the same prefix and logTag as the preferences name, so an instance's log
     * lines and stored values share one name.
     */
    private final String tag; //NON-NLS

    /**
     * Without a command interface, isSupported always returns false and onConnected issues no
     * characteristic reads.
     */
    public DeviceInfoHelper(@NonNull Context context,
                            @NonNull String logTag,
                            @NonNull HostDevice host) {
        this(context, logTag, host, null);
    }

    public DeviceInfoHelper(@NonNull Context context,
                            @NonNull String logTag,
                            @NonNull HostDevice host,
                            @Nullable BtleDevice nullableCommands) {
        super(host);
        // The preferences name includes logTag, so stored values are grouped per tag.
        this.prefs = new AppPrefs(context, "DeviceInfo_Helper-" + logTag);
        this.commands = nullableCommands;
        this.tag = "DeviceInfo_Helper-" + logTag; //NON-NLS
    }

    private final AppPrefs prefs;

    /**
     * Used only by isSupported to issue characteristic reads; null when the three-argument
     * constructor was used.
     */
    @Nullable
    private final BtleDevice commands;

    /**
     * Copy-on-write set: the posted notification iterates a snapshot, so listeners added or
     * removed meanwhile cause no ConcurrentModificationException, and a listener is held at most
     * once.
     */
    private final CopyOnWriteArraySet<DeviceInfoListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Latest inputs for the serial-number build, and also the lock guarding both fields, so
     * saveSerialNumberIfReady reads them as a consistent pair; each new packet replaces the
     * earlier one.
     */
    private final PendingInfo pending = new PendingInfo();

    /**
     * Either field stays null until its packet has arrived.
     */
    private static class PendingInfo {
        SerialNumberPacket systemInfo;
        HardwareRevisionPacket hardwareInfo;
    }

    /**
     * Called after either input packet, so the serial is saved whichever arrives first; if the
     * hardware revision is needed but missing, buildSerialNumber returns null and the next
     * hardware-revision packet retries.
     */
    private void saveSerialNumberIfReady() {
        final SerialNumberPacket systemInfo;
        final HardwareRevisionPacket hardwareInfo;

        // Fields are copied under the lock and the build runs outside it; the serial packet is
        // required, the hardware packet may be null.
        synchronized (pending) {
            systemInfo = pending.systemInfo;
            if (systemInfo == null) return;

            hardwareInfo = pending.hardwareInfo;
        }

        // The connection's product type decides which serial-number rule buildSerialNumber
        // applies.
        final ProductType connectionState = getHost().getConnectionState();
        final String serialNumber = buildSerialNumber(connectionState, systemInfo, hardwareInfo);
        if (serialNumber == null) return;

        Logger.logInfo(tag, "checkSaveSerialNumber", connectionState, systemInfo, hardwareInfo, serialNumber); //NON-NLS
        saveDeviceInfo(DeviceInfoType.SERIAL_NUMBER, serialNumber);
    }

    // GATT characteristic ids of the Device Information values; 0 means not readable
    private static int getCharacteristicId(@NonNull DeviceInfoType info) {
        switch (info) {
            case SYSTEM_ID:
                return 0;
            case DEVICE_NAME:
                return 10752;
            case FIRMWARE_REVISION:
                return 10790;
            case HARDWARE_REVISION:
                return 10791;
            case MANUFACTURER_NAME:
                return 10793;
            case MODEL_NUMBER:
                return 10788;
            case SOFTWARE_REVISION:
                return 10792;
            case SERIAL_NUMBER:
                return 10789;
            // An unmapped type is reported through logAssert and, like SYSTEM_ID, treated as not
            // readable.
            default:
                Logger.logAssert(info);
                return 0;
        }
    }

    /**
     * Prefixes the device's serial with the product device number mapped from the connection state
     * where a rule calls for it; returns null only when a rule needs the hardware revision and
     * none has arrived.
     */
    @Nullable
    private static String buildSerialNumber(@NonNull ProductType connectionState,
                                            @NonNull SerialNumberPacket systemInfo,
                                            @Nullable HardwareRevisionPacket hardwareInfo) {
        final String serialNumber;

        // Null means the connection state maps to no device number, and the raw serial is kept.
        Integer wahooProdDev = CruxWahooProductTypeDevice.fromProductType(connectionState);

        if (wahooProdDev == null) {
            serialNumber = systemInfo.getSerialNumber();
        } else if (wahooProdDev == 1 || wahooProdDev == 16) {

            if (hardwareInfo == null) {
                return null;
            }
            String hrev = hardwareInfo.getRevision();
            // Revisions DX and 1 to 4 keep the raw serial; any other gets the prefix. With serial
            // ABC and revision 5, device number 1 gives 01ABC and 16 gives 16ABC.
            if (hrev.equals("DX") || hrev.equals("1") || hrev.equals("2") || hrev.equals("3") || hrev.equals("4")) {
                serialNumber = systemInfo.getSerialNumber();
            } else {
                // Only device number 1 is padded to two digits.
                String prefix = wahooProdDev == 1 ? "0" : "";
                serialNumber = prefix + wahooProdDev + systemInfo.getSerialNumber();
            }

        } else if (wahooProdDev == 7 || wahooProdDev == 8) {

            if (hardwareInfo == null) {
                return null;
            }
            // A non-numeric revision parses to -1, counts as below 21 and keeps the raw serial.
            // With serial ABC and device number 7, revision 21 gives 07ABC and revision 20 gives
            // ABC.
            int cv = NumberUtils.parseIntOrDefault(hardwareInfo.getRevision(), -1);
            if (cv < 21) {
                serialNumber = systemInfo.getSerialNumber();
            } else {
                serialNumber = "0" + wahooProdDev + systemInfo.getSerialNumber();
            }

        } else if (wahooProdDev < 32) {
            // Any other device number below 32, including 0 and negatives, keeps the raw serial.
            serialNumber = systemInfo.getSerialNumber();

        } else {
            String sn = systemInfo.getSerialNumber();
            // With device number 40, serial 123456789 becomes 40123456789; the ten-character
            // 4012345678 is kept as is, while 1234567890 becomes 401234567890.
            if (sn.length() <= 9) {
                serialNumber = wahooProdDev + sn;
            } else {
                // Longer serial numbers may already carry the product type prefix
                if (sn.startsWith(wahooProdDev.toString())) {
                    serialNumber = sn;
                } else {
                    serialNumber = wahooProdDev + sn;
                }
            }
        }

        return serialNumber;
    }

    /**
     * Logs every value, then posts one runnable that calls each listener's onInfo on the handler's
     * thread; with no listeners at that moment nothing is posted.
     */
    private void notifyListeners(@NonNull final DeviceInfoType type, @NonNull final String value) {
        Logger.logDebug(tag, "notifyDeviceInfoData", type, value); //NON-NLS

        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DeviceInfoListener listener : listeners) {
                    listener.onInfo(type, value);
                }
            }
        });
    }

    /**
     * Stores under the enum constant's name, then notifies; a null type or value is dropped. A
     * later value replaces an earlier one, which matters for HARDWARE_REVISION, MODEL_NUMBER and
     * MANUFACTURER_NAME, each supplied by two packet types.
     */
    private void saveDeviceInfo(@Nullable DeviceInfoType deviceInfo, @Nullable String value) {
        if (deviceInfo == null || value == null) {
            return;
        }

        final String key = deviceInfo.name();
        prefs.putString2(key, value);
        notifyListeners(deviceInfo, value);
    }

    //
    // CharacteristicHelper
    //

    @Override
    protected void onConnected() {
        super.onConnected();

        registerCapability(Telemetry.DataType.DeviceInfo);

        // Called for the read it issues; the result is ignored. These two reads cover the values
        // buildSerialNumber combines.
        isSupported(DeviceInfoType.HARDWARE_REVISION);
        isSupported(DeviceInfoType.SERIAL_NUMBER);
    }

    @SuppressLint("SwitchIntDef")
    @Override
    public void processPacket(@NonNull Packet packet) {
        // Each case casts to the class it expects for that type number, so a mismatched packet
        // throws ClassCastException; unlisted types are ignored.
        switch (packet.getType()) {
            case 5:
                DeviceNamePacket deviceNamePacket = (DeviceNamePacket) packet;
                saveDeviceInfo(DeviceInfoType.DEVICE_NAME, deviceNamePacket.getDeviceName());
                break;

            case 234:
                // This hardware version is only stored, not parked in pending, so it does not feed
                // buildSerialNumber.
                ManufacturerIdentificationPacket manufacturerIdPacket = (ManufacturerIdentificationPacket) packet;
                saveDeviceInfo(DeviceInfoType.MODEL_NUMBER, "" + manufacturerIdPacket.getModelNumber());
                saveDeviceInfo(DeviceInfoType.HARDWARE_REVISION, "" + manufacturerIdPacket.getHardwareVersion());
                saveDeviceInfo(DeviceInfoType.MANUFACTURER_NAME, manufacturerIdPacket.getManufacturer().getDisplayName());
                break;

            case 308:
                HostDevice host = getHost();
                final ProductType connectionState = host.getConnectionState();

                // Only this product type builds its serial from the packet; other connection
                // states ignore it, and a null serial saves nothing.
                if (connectionState == ProductType.WAHOO_ELEMNT_MINI) {
                    ReadIdInfoPacket readIdInfoPacket = (ReadIdInfoPacket) packet;
                    Long serialLong = readIdInfoPacket.getSerial();
                    if (serialLong != null) {
                        Integer panelIdInteger = readIdInfoPacket.getPanelId();

                        final String serial;
                        if (panelIdInteger != null) {
                            // Splits off the last five digits so the panel id can be placed
                            // between them and the rest. For serial 1234567 with panel id 8:
                            // prefix 12, suffix 34567, result "30120834567". The suffix is zero
                            // padded, so it always comes out with five digits.
                            final long serialSuffixLong = 100000;

                            // A serial below 100000 gives prefix 0: serial 4567 with panel id 12
                            // becomes 3001204567.
                            long prefix = serialLong / serialSuffixLong;
                            long suffix = serialLong - (prefix * serialSuffixLong);
                            serial = String.format(BtleConstants.LOCALE, "30%d%02d%05d", prefix, panelIdInteger, suffix); //NON-NLS
                        } else {
                            // Without a panel id there is no padding: serial 4567 gives 304567.
                            serial = "30" + serialLong;
                        }
                        saveDeviceInfo(DeviceInfoType.SERIAL_NUMBER, serial);
                    }
                }
                break;

            case 47:
                SystemIdPacket systemIdPacket = (SystemIdPacket) packet;
                saveDeviceInfo(DeviceInfoType.SYSTEM_ID, new String(systemIdPacket.getSystemId()));
                break;

            case 45:
                SerialNumberPacket serialNumberPacket = (SerialNumberPacket) packet;
                // Parked under the lock before the build attempt, so the attempt sees this packet.
                synchronized (pending) {
                    pending.systemInfo = serialNumberPacket;
                }
                saveSerialNumberIfReady();
                break;

            case 46:
                SoftwareRevisionPacket softwareRevision = (SoftwareRevisionPacket) packet;
                saveDeviceInfo(DeviceInfoType.SOFTWARE_REVISION, softwareRevision.getSoftwareRevision());
                break;

            case 37:
                FirmwareRevisionPacket firmwareRevisionPacket = (FirmwareRevisionPacket) packet;
                saveDeviceInfo(DeviceInfoType.FIRMWARE_REVISION, firmwareRevisionPacket.getName());
                break;

            case 38:
                HardwareRevisionPacket hardwareInfo = (HardwareRevisionPacket) packet;
                // Saved right away as its own value, and also parked for a serial-number build
                // that may have been waiting for it.
                saveDeviceInfo(DeviceInfoType.HARDWARE_REVISION, hardwareInfo.getRevision());
                synchronized (pending) {
                    pending.hardwareInfo = hardwareInfo;
                }
                saveSerialNumberIfReady();
                break;

            case 42:
                ManufacturerNamePacket manufacturerNamePacket = (ManufacturerNamePacket) packet;
                saveDeviceInfo(DeviceInfoType.MANUFACTURER_NAME, manufacturerNamePacket.getManufacturerName());
                break;

            case 43:
                ModelNumberPacket modelNumberPacket = (ModelNumberPacket) packet;
                saveDeviceInfo(DeviceInfoType.MODEL_NUMBER, modelNumberPacket.getModelNumber());
                break;

        }
    }

    //
    // DeviceInfoSource2
    //

    /**
     * Read the supported info from the device where possible.
     */
    public boolean isSupported(@NonNull DeviceInfoType info) {
        // Without a command interface, or for a type with no characteristic id (SYSTEM_ID or
        // unmapped), returns false without reading; otherwise issues the read and returns its
        // command status.
        if (commands == null) {
            return false;
        }
        int characteristicId = getCharacteristicId(info);
        if (characteristicId == 0) {
            return false;
        }
        return commands.readCharacteristic(characteristicId).isCommandOk();
    }

    /**
     * Reads only the stored preferences, keyed by enum name as saveDeviceInfo writes them.
     */
    @Nullable
    @Override
    public String readInfo(@NonNull DeviceInfoType info) {
        final String key = info.name();
        return prefs.getString(key);
    }

    //
    // CharacteristicHelper
    //

    @Override
    protected void clearListeners() {
        // A notification already posted but not yet run then finds the set empty and calls nobody.
        listeners.clear();
    }

    //
    // Object
    //

    @Override
    public String toString() {
        return "DeviceInfo_Helper []"; //NON-NLS
    }
}
