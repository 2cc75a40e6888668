/*
 * Implements BluetoothGattApi on top of one Android BluetoothGatt, logging each outgoing request
 * and turning most platform exceptions into false or a failure status. Methods that return a
 * boolean report only whether the platform accepted the request; the results arrive later through
 * the platform's BluetoothGattCallback. populateCharacteristics fills a caller-owned map, keyed by
 * characteristic id, with wrappers of the type the other methods expect. Those read, write and
 * notification calls accept only AndroidCharacteristic instances, because they need the wrapped
 * platform object.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import app.ble.gatt.DescriptorUuids;
import app.device.CommandQueue.CommandStatus;
import app.logging.Logger;
import app.logging.StringFormats;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

class BluetoothGattConnection implements BluetoothGattApi {

    private final String tag;

    private final BluetoothGatt gatt;

    public BluetoothGattConnection(BluetoothGatt gatt,
                                   String tag) {
        this.gatt = gatt;
        this.tag = tag;
    }

    @Override
    public void disconnect() {
        Logger.debug(tag, ">> GATT disconnect");
        try {
            // Exceptions are logged and swallowed, so a platform failure here does not reach the
            // caller.
            gatt.disconnect();
        } catch (Exception ex) {
            Logger.error(tag, ">> GATT disconnect Exception", ex);
            ex.printStackTrace();
        }
    }

    @Override
    public boolean discoverServices() {
        try {
            final boolean success = gatt.discoverServices();
            Logger.debugResult(tag, success, ">> GATT discoverServices", StringFormats.okOrFailed(success));
            return success;
        } catch (Exception ex) {
            Logger.error(tag, ">> GATT discoverServices Exception", ex);
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public void setPreferredPhy1M() {
        Logger.debug(tag, ">> GATT setPreferredPhy1M");
        try {
            // Requests the LE 1M PHY for both transmit and receive. No result is returned, and
            // only exceptions are logged.
            gatt.setPreferredPhy(BluetoothDevice.PHY_LE_1M_MASK,
                    BluetoothDevice.PHY_LE_1M_MASK,
                    BluetoothDevice.PHY_OPTION_NO_PREFERRED);
        } catch (Exception ex) {
            Logger.error(tag, ">> GATT setPreferredPhy1M Exception", ex);
            ex.printStackTrace();
        }
    }

    @Override
    public void close() {
        Logger.debug(tag, ">> GATT close");
        try {
            gatt.close();
        } catch (Exception ex) {
            Logger.error(tag, ">> GATT close Exception", ex);
            ex.printStackTrace();
        }
    }

    @Override
    public boolean readRemoteRssi() {
        try {
            final boolean success = gatt.readRemoteRssi();
            Logger.debugResult(tag, success, ">> GATT readRemoteRssi", StringFormats.okOrFailed(success));
            return success;
        } catch (Exception ex) {
            Logger.error(tag, ">> GATT readRemoteRssi Exception", ex);
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean refresh() {
        boolean refreshed = false;
        try {
            // hidden BluetoothGatt API, looked up by reflection
            final Method method = gatt.getClass().getMethod("refresh");
            if (method != null) {
                refreshed = (Boolean) method.invoke(gatt);
            }
            Logger.debugResult(tag, refreshed, ">> GATT refresh", StringFormats.okOrFailed(refreshed));
        } catch (Exception ex) {
            Logger.error(tag, ">> GATT refresh Exception", ex);
            ex.printStackTrace();
        }
        return refreshed;
    }

    @Override
    public boolean writeCharacteristic(int characteristicId,
                                       BleCharacteristic bleChar) {
        // characteristicId plays no part in the write. Only the wrapped platform characteristic is
        // sent, with whatever value and write type were set on it beforehand.
        if (bleChar instanceof AndroidCharacteristic) {
            final AndroidCharacteristic androidChar = (AndroidCharacteristic) bleChar;
            try {
                final BluetoothGattCharacteristic rawChar = androidChar.getCharacteristic();
                return gatt.writeCharacteristic(rawChar);
            } catch (Exception ex) {
                Logger.error(tag, ">> GATT writeCharacteristic Exception", ex);
                ex.printStackTrace();
                return false;
            }
        } else {
            // Any other BleCharacteristic implementation is rejected: the assert is logged and the
            // write is reported as failed.
            Logger.logAssert();
            return false;
        }
    }

    @Override
    public boolean readCharacteristic(int characteristicId,
                                      BleCharacteristic bleChar) {
        if (bleChar instanceof AndroidCharacteristic) {
            final AndroidCharacteristic androidChar = (AndroidCharacteristic) bleChar;
            final BluetoothGattCharacteristic rawChar = androidChar.getCharacteristic();
            // Unlike the other requests, this call has no try/catch, so a platform exception
            // propagates to the caller.
            final boolean readCharacteristic = gatt.readCharacteristic(rawChar);
            Logger.debugResultWithDetail(tag, readCharacteristic,
                    ">> GATT readCharacteristic",
                    BtleCharacteristicType.getUuidName(characteristicId),
                    StringFormats.okOrFailed(readCharacteristic));
            return readCharacteristic;
        } else {
            Logger.logAssert();
            return false;
        }
    }

    @SuppressWarnings("MagicNumber")
    @Override
    public void populateCharacteristics(Map<Integer, BleCharacteristic> socCharacteristics) {
        Logger.debug(tag, "populateCharacteristics");

        // The map is cleared first, so when the service list is null it is left empty rather than
        // holding entries from an earlier discovery.
        socCharacteristics.clear();

        final List<BluetoothGattService> rawServices = gatt.getServices();

        if (rawServices == null) {
            Logger.info(tag, "populateCharacteristics no rawServices");
            return;
        }

        for (BluetoothGattService rawService : rawServices) {

            final List<BluetoothGattCharacteristic> rawChars = rawService.getCharacteristics();

            if (rawChars == null) {
                continue;
            }

            for (BluetoothGattCharacteristic rawChar : rawChars) {
                final BleCharacteristic bleChar = AndroidCharacteristic.create(rawChar);
                if (bleChar != null) {
                    Logger.debugObject("populateCharacteristics", bleChar,
                            PropertyNames.nameOf(bleChar.getProperties()));
                    // Keyed by id, so if two services expose characteristics with the same id, the
                    // one seen later replaces the earlier one.
                    socCharacteristics.put(bleChar.getCharacteristicId(), bleChar);
                } else {
                    Logger.debug("populateCharacteristics unsupported characteristic", rawChar.getUuid());
                }
            }
        }

        // BOLT_FILE (57398) replaces BOLT_FIT (57383)
        if (socCharacteristics.containsKey(57398)) {
            // Done after the whole scan, so the result does not depend on which service is listed
            // first.
            socCharacteristics.remove(Integer.valueOf(57383));
            Logger.debug(tag, "populateCharacteristics BOLT_FILE found, ignoring BOLT_FIT");
        }
    }

    @Override
    public boolean requestMtu(int mtu) {
        try {
            // Only starts the MTU exchange. The negotiated size is reported later through the
            // platform callback.
            final boolean success = gatt.requestMtu(mtu);
            Logger.debugResultWithDetail(tag, success, ">> GATT requestMtu", mtu,
                    StringFormats.okOrFailed(success));
            return success;
        } catch (Exception ex) {
            Logger.error(tag, ">> GATT requestMtu Exception", ex);
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public CommandStatus setupNotification(int characteristicId,
                                           BleCharacteristic bleChar,
                                           int writeType) {
        Logger.debugWithDetails(tag, ">> GATT setupNotification",
                BtleCharacteristicType.getUuidName(characteristicId), WriteTypeNames.nameOf(writeType));

        if (bleChar instanceof AndroidCharacteristic) {
            final AndroidCharacteristic androidChar = (AndroidCharacteristic) bleChar;
            final BluetoothGattCharacteristic rawChar = androidChar.getCharacteristic();

            final boolean enable;
            final byte[] value;
            // 0x2902: Client Characteristic Configuration Descriptor
            final BluetoothGattDescriptor descriptor =
                    rawChar.getDescriptor(DescriptorUuids.fromShortUuid(10498));

            // Returns SEND_FAIL_DONE here and SEND_FAIL for the platform refusals below, so
            // callers can tell a missing descriptor apart from a rejected request.
            if (descriptor == null) {
                Logger.info(tag, "setupNotification CCCD not found");
                return CommandStatus.SEND_FAIL_DONE;
            }

            // writeType here selects a notification mode, not a GATT write type: 0 selects
            // indication, 1 selects notification, and any other value turns both off. Example: 2
            // writes the disable value and calls setCharacteristicNotification with false.
            switch (writeType) {
                case 0:
                    value = DescriptorValues.ENABLE_INDICATION;
                    enable = true;
                    break;
                case 1:
                    value = DescriptorValues.ENABLE_NOTIFICATION;
                    enable = true;
                    break;
                default:
                    value = DescriptorValues.DISABLE_NOTIFICATION;
                    enable = false;
                    break;
            }

            // Enables delivery of updates on the local side first; the descriptor write below is
            // what tells the remote device to start or stop sending them.
            if (!gatt.setCharacteristicNotification(rawChar, enable)) {
                Logger.warn(tag, ">> GATT setCharacteristicNotification FAILED");
                return CommandStatus.SEND_FAIL;
            }

            if (!descriptor.setValue(value)) {
                Logger.warn(tag, ">> GATT descriptor.setValue() FAILED");
                return CommandStatus.SEND_FAIL;
            }

            // Saves the characteristic's write type and restores it after the descriptor write, so
            // a write type the caller set for data writes is kept.
            final int currentWriteType = rawChar.getWriteType();
            rawChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT); // must be ack
            final boolean writeDescriptor = gatt.writeDescriptor(descriptor);
            rawChar.setWriteType(currentWriteType);

            if (!writeDescriptor) {
                Logger.warn(tag, ">> GATT writeDescriptor FAILED");
                return CommandStatus.SEND_FAIL;
            }

            // SENT_OK means only that the platform accepted the descriptor write; its outcome
            // arrives later through the platform callback.
            return CommandStatus.SENT_OK;
        } else {
            Logger.logAssert();
            return CommandStatus.SEND_FAIL_DONE;
        }
    }
}
