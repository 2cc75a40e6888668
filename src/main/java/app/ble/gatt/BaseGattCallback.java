/*
 * Relays Android GATT callbacks to subclass hooks on a dedicated handler thread, so subclass code
 * never runs on the thread that delivered the event. Each handler drops the event silently when
 * the gatt object, characteristic, descriptor, UUID or value it needs is null. It maps the
 * characteristic UUID to an integer type, dropping and logging the event when that type is 0, and
 * turns a GATT status of 0 into success. It then posts the matching hook to the shared poster. Two
 * pieces of state are kept across callbacks: the negotiated packet size, and a counter of
 * connection changes used to discard a delayed connect that a later change has overtaken.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import app.ble.BtleCharacteristicType;
import app.ble.GattStatus;
import app.logging.Logger;
import app.threading.HandlerThreadPoster;

/**
 * Every framework override is final, so subclasses only see events through the abstract hooks
 * below. Each hook runs on the poster thread, in the order the events were posted.
 */
abstract class BaseGattCallback extends BluetoothGattCallback {

    private static final String TAG = "BTLEGattCallback";
    /**
     * Starting packet size and also the smallest packet size onMtuChanged will accept.
     */
    private static final int GATT_DEFAULT_PACKET_SIZE = 20;
    /**
     * Subtracted from the MTU to get the payload size, so an MTU of 23 gives 23 - 3 = 20 bytes.
     */
    private static final int GATT_HEADER_SIZE_BYTES = 3;

    // Callbacks are passed on to subclasses on this poster's thread
    private final HandlerThreadPoster poster = new HandlerThreadPoster("BTLEGattCallback").start();

    // Initial value
    private final AtomicInteger maxPacketSize = new AtomicInteger(GATT_DEFAULT_PACKET_SIZE);

    // Counts connection state changes so a stale delayed connect can be recognised
    private final AtomicInteger connectionEvents = new AtomicInteger(0);

    /**
     * Atomic read, so any thread may call it. It stays 20 until onMtuChanged accepts a larger
     * value.
     */
    public int getMaxPacketSize() {
        return maxPacketSize.get();
    }

    /**
     * The poster is final and is started only when the instance is built, so a stopped callback
     * cannot be restarted and needs a new instance.
     */
    public void shutdown() {
        poster.stop();
    }

    /**
     * Delay in ms before a successful connection is reported
     */
    protected abstract int getConnectDelay();

    /**
     * In every hook, a success or status flag is true only when the GATT status was 0.
     * Characteristic type IDs are never 0, because events whose type is 0 are dropped before
     * posting.
     */
    protected abstract void onConnectionChanged(final boolean status, final boolean isConnected);
    protected abstract void onMtuUpdated(final boolean success, final int packetSize);
    protected abstract void onValueChanged(final int charTypeId, final byte[] data);
    protected abstract void onValueRead(final boolean success, final int charTypeId, final byte[] data);
    protected abstract void onValueWritten(final boolean success, final int charTypeId);
    protected abstract void onDescriptorWritten(final boolean success, final int charTypeId, final int descriptorTypeId);
    protected abstract void onServicesReady(final boolean success);
    protected abstract void onRssiRead(final boolean success, final int rssi);

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        final String METHOD = "onCharacteristicChanged";
        if (gatt == null) {
            return;
        }
        if (characteristic == null) {
            return;
        }

        final UUID charUuid = characteristic.getUuid();
        if (charUuid == null) {
            return;
        }

        // A type of 0 is treated as a UUID the app does not handle; such notifications are logged
        // and never reach onValueChanged.
        final int charTypeId = BtleCharacteristicType.getUuidCode(charUuid);
        if (charTypeId == 0) {
            Logger.error(TAG,"<< GATT " + METHOD + " charType UNKNOWN", charUuid);
            return;
        }

        // The array reference is taken here on the callback thread and captured by the runnable,
        // rather than being read again later on the poster thread.
        final byte[] value = characteristic.getValue();
        if (value == null) {
            return;
        }

        poster.post(new Runnable() {
            public void run() {
                onValueChanged(charTypeId, value);
            }
        });
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        final String METHOD = "onCharacteristicRead";

        if (gatt == null) {
            return;
        }
        if (characteristic == null) {
            return;
        }

        final UUID charUuid = characteristic.getUuid();
        if (charUuid == null) {
            return;
        }
        final int charType = BtleCharacteristicType.getUuidCode(charUuid);
        if (charType == 0) {
            Logger.error(TAG,"<< GATT " + METHOD + " charType UNKNOWN", charUuid);
            return;
        }

        // A successful read with no value is dropped. A failed read with no value is still
        // reported, with an empty array: status 5 with a null value gives onValueRead(false, type,
        // new byte[0]).
        final byte[] cached = characteristic.getValue();
        if (cached == null && status == 0) {
            return;
        }
        final byte[] value = cached != null ? cached : new byte[0];

        final boolean success =  status == 0;
        if (!success) {
            Logger.warnStatus(TAG, "<< GATT " + METHOD, GattStatus.describe(status), status);
        }
        poster.post(new Runnable() {
            public void run() {
                onValueRead(success, charType, value);
            }
        });
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        final String METHOD = "onCharacteristicWrite";

        if (gatt == null) {
            return;
        }
        if (characteristic == null) {
            return;
        }

        final UUID charUuid = characteristic.getUuid();
        if (charUuid == null) {
            return;
        }

        final int charType = BtleCharacteristicType.getUuidCode(charUuid);
        if (charType == 0) {
            Logger.error(TAG,"<< GATT " + METHOD + " charType UNKNOWN", charUuid );
            return;
        }

        // Write results carry no data, so only the status and the characteristic type are
        // forwarded.
        final boolean success = status == 0;
        if (!success) {
            Logger.warnStatus(TAG, "<< GATT " + METHOD, GattStatus.describe(status), status);
        }
        poster.post(new Runnable() {
            public void run() {
                onValueWritten(success, charType);
            }
        });
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        final String METHOD = "onConnectionStateChange";
        if (gatt == null) {
            return;
        }

        // Any state other than STATE_CONNECTED, including the transitional states, is reported as
        // not connected.
        final boolean isConnected = newState == BluetoothProfile.STATE_CONNECTED;
        final boolean success = status == 0;
        if (!success) {
            Logger.debug(TAG, "<< GATT " + METHOD, GattStatus.describe(status), status, "connected=" + isConnected);
        }

        // The subclass decides how long to wait before a successful connection is reported
        int delay = 0;
        // Each state change gets a sequence number. Example: a connect takes event 1 and is
        // delayed 500 ms, then a disconnect 200 ms later takes event 2 and posts at once; at 500
        // ms the connect sees 1 != 2 and returns, so only the disconnect reaches the subclass.
        final int event = connectionEvents.incrementAndGet();
        // Only successful connects are delayed; disconnects and failures post with a delay of 0,
        // and a delayed connect is dropped if a later state change arrived in the meantime.
        if (success && isConnected) {
            delay = getConnectDelay();
            String delayMsg = "<< GATT " + METHOD + " CONNECTED SUCCESS delaying";
            Logger.info(TAG, delayMsg, delay, "ms");
        }

        poster.postDelayed(new Runnable() {
            public void run() {
                // The check also covers failed connects, which post with no delay; they are
                // skipped if another state change arrives before the runnable runs.
                if (isConnected && event != connectionEvents.get()) {
                    return;
                }
                onConnectionChanged(success, isConnected);
            }
        }, delay);
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        final String METHOD = "onDescriptorWrite";
        if (gatt == null) {
            return;
        }
        if (descriptor == null) {
            return;
        }

        // The descriptor is reported under the type of the characteristic that owns it. An unknown
        // owner is logged as a warning and dropped.
        final BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
        if (characteristic == null) {
            return;
        }

        final UUID charUuid = characteristic.getUuid();
        if (charUuid == null) {
            return;
        }

        final int charType = BtleCharacteristicType.getUuidCode(charUuid);
        if (charType == 0) {
            Logger.warn(TAG, "<< GATT " + METHOD + " charType UNKNOWN", charUuid);
            return;
        }

        final UUID descUuid = descriptor.getUuid();
        if (descUuid == null) {
            return;
        }

        // Gives 0x2902 for the client characteristic configuration descriptor and 0 for any other
        // descriptor. Unlike characteristic types, 0 is still forwarded.
        final int descType = DescriptorUuids.descriptorTypeOf(descUuid);

        final boolean success = status == 0;
        if (!success) {
            Logger.warnStatus(TAG, "<< GATT " + METHOD, GattStatus.describe(status), status);
        }
        poster.post(new Runnable() {
            public void run() {
                onDescriptorWritten(success, charType, descType);
            }
        });
    }

    /**
     * Packet size is the MTU less the GATT header.
     */
    @Override
    public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        final String METHOD = "onMtuChanged";
        if (gatt == null) {
            return;
        }
        final boolean success = status == 0;
        if (!success) {
            Logger.warnStatus(TAG, "<< GATT " + METHOD, GattStatus.describe(status), status);
        }

        // MTU 185 gives 182, and MTU 23 gives 20, which is accepted. MTU 22 gives 19, which is
        // rejected, leaving maxPacketSize unchanged and posting no hook.
        final int packetSize = mtu - GATT_HEADER_SIZE_BYTES;
        Logger.info(TAG,"<< GATT " + METHOD + " mtu=", mtu, "maxPacketSize=" + packetSize);

        if (packetSize < GATT_DEFAULT_PACKET_SIZE) {
            Logger.error(TAG,"<< GATT " + METHOD + " too small mtu=" + mtu, "maxPacketSize=" + packetSize);
            return;
        }

        // Increase packet size for future writes
        maxPacketSize.set(packetSize);
        poster.post(new Runnable() {
            public void run() {
                onMtuUpdated(success, packetSize);
            }
        });
    }

    @Override
    public final void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, int status) {
        final String METHOD = "onReadRemoteRssi";

        if (gatt == null) {
            return;
        }

        // The rssi value from the framework is forwarded even when the status shows failure, so
        // the hook should check the success flag before using it.
        final boolean success =  status == 0;
        if (!success) {
            Logger.warnStatus(TAG, "<< GATT " + METHOD, GattStatus.describe(status), status);
        }

        poster.post(new Runnable() {
            public void run() {
                onRssiRead(success, rssi);
            }
        });
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        final String METHOD = "onServicesDiscovered";
        if (gatt == null) {
            return;
        }

        // Only the outcome is forwarded; the hook must get the discovered services from its own
        // gatt reference.
        final boolean success = status == 0;
        if (!success) {
            Logger.warnStatus(TAG, "<< GATT " + METHOD, GattStatus.describe(status), status);
        }
        poster.post(new Runnable() {
            public void run() {
                onServicesReady(success);
            }
        });
    }
}
