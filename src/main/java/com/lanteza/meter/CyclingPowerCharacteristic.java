/*
 * Decodes cycling power measurement notifications into three shared result objects: instant power
 * with pedal balance, wheel revolution data, and crank revolution data. logValue passes each new
 * characteristic value to parseMeasurement. parseMeasurement walks the byte array with a running
 * index and fills each object only when its flag bit is set and enough bytes remain. Callers read
 * the results through the three getters, which return the same instances on every call.
 */
package com.lanteza.meter;

import android.bluetooth.BluetoothGattCharacteristic;

final class CyclingPowerCharacteristic extends BleCharacteristic {

    CyclingPowerCharacteristic(final BluetoothGattCharacteristic c, final GattService serve) {
        super(c, serve);
    }

    private final WheelRevCalculator speedData = new WheelRevCalculator();
    private final CrankCadenceCalculator cadenceData = new CrankCadenceCalculator();
    private final PowerReading powerData = new PowerReading();

    WheelRevCalculator getSpeedData() {
        return speedData;
    }
    CrankCadenceCalculator getCadenceData() {
        return cadenceData;
    }
    PowerReading getPowerData() {
        return powerData;
    }

    @Override
    void logValue(final BluetoothGattCharacteristic c) {
        super.logValue(c);
        final byte[] data = c.getValue();
        if (data != null) {
            parseMeasurement(data, speedData, cadenceData, powerData);
        }
    }

    /**
     * Data shorter than two bytes leaves all three objects untouched; with fewer than four bytes
     * only the flags are read, so nothing changes either.
     */
    static void parseMeasurement(final byte[] data, final WheelRevCalculator speed, final CrankCadenceCalculator cadence, final PowerReading power) {
        final int dataSize = data.length;
        if (2 <= dataSize) {
            int idx = 0;
            short flags = (short)RecordBase.readShort(data, idx);
            idx += 2;
            // If any of the top three flag bits are set, the two flag bytes are swapped, so 0x2000
            // becomes 0x0020.
            if ((flags & 0xE000) != 0) {
                // bigEndian
                flags = (short)(((flags << 8) & 0xFF00) | ((flags >> 8) & 0xFF));
            }
            if (4 <= dataSize) {
                // Power is read as a signed 16-bit value and stamped with the current time.
                power.instantPower = (short)RecordBase.readShort(data, idx);
                power.updateTime = TimePoint.nowSeconds();
                idx += 2;

                if ((flags & 0x01) != 0) {
                    if (5 <= dataSize) {
                        // The byte is read unsigned, so it ranges from 0 to 255. Values up to 200
                        // are halved, so 150 gives 75.0. Larger values, and a missing byte, store
                        // -1.0 with balanceLeft false.
                        short balance = (short)(data[idx] & 0xFF);
                        idx += 1;
                        if (balance <= 200) {
                            power.powerBalance = balance / 2.0;
                            power.balanceLeft = (flags & 0x02) != 0;
                        }
                        else {
                            power.powerBalance = -1.0;
                            power.balanceLeft = false;
                        }
                    }
                    else {
                        power.powerBalance = -1.0;
                        power.balanceLeft = false;
                    }
                }
                else {
                    power.powerBalance = -1.0;
                    power.balanceLeft = false;
                }
                if ((flags & 0x04) != 0) {
                    if (idx + 2 <= dataSize) {
                        // skip accumulated torque
                        idx += 2;
                    }
                }
                if (AppSettings.isLogDeviceData()) {
                    AppLog.logFormatted("BTCharacteristicCyclingPowerMeasurement updateWithData", "cyclingPowerData, %s", power.toString());
                }

                // The wheel block is a 4-byte revolution count followed by a 2-byte time. update
                // runs only when both fit, but enabled is set from the flag alone.
                if ((flags & 0x10) != 0) {
                    speed.enabled = true;
                    if (idx + 4 <= dataSize) {
                        final int revs = RecordBase.readInt(data, idx);
                        idx += 4;
                        if (idx + 2 <= dataSize) {
                            final int revTime = RecordBase.readShort(data, idx);
                            idx += 2;
                            speed.update(revs, (short) revTime, 2048, 32.0);
                        }
                    }
                    if (AppSettings.isLogDeviceData()) {
                        AppLog.logFormatted("BTCharacteristicCyclingPowerMeasurement updateWithData", "cyclingSpeedData, %s", speed.toString());
                    }
                }
                else {
                    speed.enabled = false;
                }

                // The crank block uses a 2-byte count and a 2-byte time, each cast to short, and
                // update likewise runs only when both fit.
                if ((flags & 0x20) != 0) {
                    cadence.hasData = true;
                    if (idx + 2 <= dataSize) {
                        final int revs = RecordBase.readShort(data, idx);
                        idx += 2;
                        if (idx + 2 <= dataSize) {
                            final int revTime = RecordBase.readShort(data, idx);
                            idx += 2;
                            cadence.update((short) revs, (short) revTime, 1024, 64.0);
                        }
                    }
                    if (AppSettings.isLogDeviceData()) {
                        AppLog.logFormatted("BTCharacteristicCyclingPowerMeasurement updateWithData", "cyclingCadenceData, %s", cadence.toString());
                    }
                }
                else {
                    cadence.hasData = false;
                }
            }
        }
    }

    @Override
    void reloadDescriptors() {
        super.reloadDescriptors();
        // After the descriptors are reloaded, the current characteristic value is requested from
        // the device.
        getDevice().readCharacteristic(getCharacteristic());
    }

}
