/*
 * Base for helpers that issue reads and writes to a Bluetooth LE device reached through the host,
 * with a default characteristic handle fixed at construction. Every write variant funnels into
 * executeWriteCommand. Each variant either wraps a single command byte in a one-element array, or
 * fills in the default handle and a zero final argument. Both the read and write paths check
 * isEnabled first and return QUEUE_DISABLED without touching the device when the helper is off.
 * Otherwise they return the device's own queue result. Feature queries forward straight to the
 * device.
 */
package app.sensor2;

import app.ble.gatt.BtleDevice;
import app.ble.gatt.QueueResult;
import app.logging.TagLogger;

public abstract class ControlPointHelper extends CharacteristicHelper {

    private static final TagLogger log = new TagLogger("ControlPointHelper");

    /**
     * This is the default characteristic handle used by the write variants that take no handle
     * argument.
     */
    private final int handle;

    public interface ControlPointHost extends HostDevice {

        int getId();

        BtleDevice getBtleDevice();
    }

    public ControlPointHelper(ControlPointHost host, int handle) {
        super(host);
        this.handle = handle;
    }

    /**
     * The cast depends on getHost returning the host given to the constructor, which always takes
     * a ControlPointHost.
     */
    protected ControlPointHost getControlPointHost() {
        return (ControlPointHost) getHost();
    }

    protected int getHostId() {
        return getControlPointHost().getId();
    }

    /**
     * The parameter shadows the handle field, so the device is asked about the given handle, not
     * the default one.
     */
    protected boolean isFeatureEnabled(int handle) {
        BtleDevice btleDevice = getControlPointHost().getBtleDevice();
        return btleDevice.isNotifyEnabled(handle);
    }

    protected boolean isNamedFeatureEnabled(String feature) {
        BtleDevice btleDevice = getControlPointHost().getBtleDevice();
        return btleDevice.releaseExclusiveMode(feature);
    }

    protected boolean isNamedFeatureEnabledWithArgs(String feature, Integer... args) {
        BtleDevice btleDevice = getControlPointHost().getBtleDevice();
        return btleDevice.requestExclusiveMode(feature, args);
    }

    protected QueueResult executeReadCommand(int handle) {
        if (isEnabled()) {
            BtleDevice btleDevice = getControlPointHost().getBtleDevice();
            return btleDevice.readCharacteristic(handle);
        } else {
            log.info("executeReadCommand cannot send, helper is disabled");
            return QueueResult.QUEUE_DISABLED;
        }
    }

    /**
     * Writes to the default handle with 0 as the final argument.
     */
    protected QueueResult executeWriteByte(byte command, int length) {
        return executeWriteByteAt(handle, command, length, 0);
    }

    protected QueueResult executeWriteByteWithIndex(byte command, int length, int level) {
        return executeWriteByteAt(handle, command, length, level);
    }

    protected QueueResult executeWriteByteAtHandle(int handle, byte command, int length) {
        return executeWriteByteAt(handle, command, length, 0);
    }

    /**
     * A command byte such as 0x01 becomes the array {0x01}; length and level pass through
     * unchanged.
     */
    protected QueueResult executeWriteByteAt(int handle, byte command, int length, int level) {
        byte[] data = new byte[1];
        data[0] = command;
        return executeWriteCommand(handle, data, length, level);
    }

    protected QueueResult executeWriteBytes(int handle, byte[] data, int timeout) {
        return executeWriteCommand(handle, data, timeout, 0);
    }

    protected QueueResult executeWriteBytesToHandle(byte[] data, int timeout) {
        return executeWriteBytes(handle, data, timeout);
    }

    /**
     * The index becomes the level argument of executeWriteCommand, with the default handle.
     */
    protected QueueResult executeWriteBytesIndexed(byte[] data, int timeout, int index) {
        return executeWriteCommand(handle, data, timeout, index);
    }

    /**
     * The enabled check happens at send time, so a helper disabled after construction returns
     * QUEUE_DISABLED rather than reaching the device.
     */
    protected QueueResult executeWriteCommand(int handle, byte[] data, int length, int level) {
        if (isEnabled()) {
            BtleDevice btleDevice = getControlPointHost().getBtleDevice();
            return btleDevice.writeCharacteristic(handle, data, length, level);
        } else {
            log.info("executeWriteCommand cannot send, helper is disabled");
            return QueueResult.QUEUE_DISABLED;
        }
    }
}
