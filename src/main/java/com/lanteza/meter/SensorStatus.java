package com.lanteza.meter;

/**
 * The latest readings of one BLE device found by a discovery scan, as the add-device list shows
 * them before the device is registered. Each getter gives null while the device has no fresh value
 * of that kind; the freshness windows are those SensorRegistry uses for registered sensors.
 */
final class SensorStatus {
    private final BleDevice device;

    SensorStatus(BleDevice device) {
        this.device = device;
    }

    /**
     * The measurement types the device offers, in the order and wording of Sensor2.describeSensors.
     */
    String getSensorTypeNames() {
        SeparatedTextBuilder sensors = SeparatedTextBuilder.createWithSeparator(", ");
        // The order of these checks fixes the order of the names in the text. A flag that is not
        // set adds nothing, so no separator is doubled.
        if (device.hasSensorError())
            sensors.append(AppUtils.localize("SensorsHeartRateType"));
        if (device.hasSensorAlarm())
            sensors.append(AppUtils.localize("SensorsBikeSpeedType"));
        if (device.hasSensorReading())
            sensors.append(AppUtils.localize("SensorsBikeCadenceType"));
        if (device.hasSensorWarning())
            sensors.append(AppUtils.localize("SensorsBikePowerType"));
        return sensors.build();
    }

    /**
     * Heart rate in bpm, fresh for 10 seconds.
     */
    Integer getHeartRateReading() {
        Sample2 sample = device.getDataService();
        // sample.amount is compared with the clock as an update time, and 0 means no reading yet.
        // The window is strict: amount 100.0 is fresh at 109.9 and gives null at 110.0.
        if (sample != null && sample.amount > 0.0D && TimePoint.nowSeconds() - sample.amount < 10.0D) {
            return sample.index;
        }
        return null;
    }

    /**
     * Wheel rpm in count and the accumulated wheel revolutions in timestamp, fresh for 5 seconds.
     */
    TimedValue getPowerReading() {
        WheelRevCalculator reading = device.getLatestReading();
        // Same rule with a 5-second window, so an update at 50.0 is used until just before 55.0.
        if (reading != null && reading.getUpdateTime() > 0.0D && TimePoint.nowSeconds() - reading.getUpdateTime() < 5.0D) {
            return new TimedValue(reading.getWheelRpm(), reading.getAccumWheelRevs());
        }
        return null;
    }

    /**
     * Crank cadence in index and the crank revolutions in timestamp, fresh for 2 seconds.
     */
    TimedIndex getSpeedReading() {
        CrankCadenceCalculator reading = device.getWeightReading();
        if (reading != null && reading.getLastUpdateTime() > 0.0D && TimePoint.nowSeconds() - reading.getLastUpdateTime() < 2.0D) {
            return new TimedIndex(reading.getCadence(), reading.getCrankRevs());
        }
        return null;
    }

    /**
     * Power in start and balance in end, fresh for 2 seconds. A new sensor measures the total, so a
     * one-sided meter's figure is doubled as SensorRegistry does, and inclusive marks the doubling.
     */
    IndexRange getCadenceReading() {
        CyclingPowerService service = device.getSecondaryService();
        PowerReading reading = service != null ? service.getSensorInfo() : null;
        if (reading != null && reading.updateTime > 0.0D && TimePoint.nowSeconds() - reading.updateTime < 2.0D) {
            int power = reading.instantPower;
            // Only a valid power is doubled, and only when the service reports itself usable. For
            // example, 120 W from one side becomes 240.
            boolean doubled = AppUtils.isValidPower(power) && service.isSensorUsable();
            if (doubled) {
                power *= 2;
            }
            // Balance is rounded to whole units, so 49.6 gives 50. The third argument tells the
            // caller whether the figure was doubled.
            return new IndexRange(power, (int) Math.round(reading.powerBalance), doubled);
        }
        return null;
    }

    /**
     * Signal strength in percent, from the last RSSI read.
     */
    Double getTotalDistance() {
        Double rssi = device.getRssi();
        // The RSSI is rounded before the conversion, so -67.4 is read as -67.
        return rssi != null ? Double.valueOf(AppUtils.signalPercent((int) Math.round(rssi))) : null;
    }

    /**
     * Battery level in percent.
     */
    Integer getStrokeCount() {
        IntegerHolder info = device.getDeviceInfo();
        return info != null ? info.value : null;
    }

    /**
     * Firmware revision from the device information service.
     */
    String getDeviceName() {
        TripleStrings info = device.getMeasurementService();
        return info != null ? info.third : null;
    }

    /**
     * The device was connected only for the scan, so it is disconnected unless it has been
     * registered meanwhile.
     */
    void clearStaleData() {
        // Only a connection still in progress is dropped. A device registered in the meantime
        // keeps its connection.
        if (device.isConnecting() && SensorRegistry.findByIdentifier(device.getIdentifier()) == null) {
            device.disconnect();
        }
    }
}
