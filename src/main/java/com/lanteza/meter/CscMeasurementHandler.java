/*
 * Parses cycling speed and cadence notifications. updateWithData decodes each received value into
 * the wheel and crank calculators that this handler owns and exposes through getters, and
 * reloadDescriptors turns notifications on for the characteristic after the base reload.
 */
package com.lanteza.meter;

import android.bluetooth.BluetoothGattCharacteristic;

final class CscMeasurementHandler extends BleCharacteristic {
   private final CrankCadenceCalculator cadenceData = new CrankCadenceCalculator();
   private final WheelRevCalculator speedData = new WheelRevCalculator();

   CrankCadenceCalculator getCadenceData() {
      return this.cadenceData;
   }

   WheelRevCalculator getSpeedData() {
      return this.speedData;
   }

   @Override
   void reloadDescriptors() {
      super.reloadDescriptors();
      this.getDevice().enableNotification(this.getCharacteristic());
   }

   CscMeasurementHandler(BluetoothGattCharacteristic characteristic, GattService service) {
      super(characteristic, service);
   }

   // Flags bit 0: wheel revolution data present; bit 1: crank revolution data present
   static void updateWithData(byte[] data, WheelRevCalculator speed, CrankCadenceCalculator cadence) {
      int length = data.length;
      if (1 <= length) {
         byte flags = data[0];
         int offset;
         if((flags & 1) != 0) {
            speed.enabled = true;
            offset = 5;
            if (5 <= length) {
               int wheelRevolutions = RecordBase.readInt(data, 1);
               if (7 <= length) {
                  speed.update(wheelRevolutions, RecordBase.readShort(data, 5), 1024, 64.0D);
                  offset = 7;
               }
            } else {
               offset = 1;
            }

            if (AppSettings.isLogDeviceData()) {
               AppLog.logFormatted("BTCharacteristicCSCMeasurement updateWithData", "cyclingSpeedData, %s", new Object[]{speed.toString()});
            }
         } else {
            speed.enabled = false;
            offset = 1;
         }

         if ((flags & 2) != 0) {
            cadence.hasData = true;
            int timeOffset = offset + 2;
            if (timeOffset <= length) {
               short crankRevolutions = RecordBase.readShort(data, offset);
               if (timeOffset + 2 <= length) {
                  cadence.update(crankRevolutions, RecordBase.readShort(data, timeOffset), 1024, 64.0D);
               }
            }

            if (AppSettings.isLogDeviceData()) {
               AppLog.logFormatted("BTCharacteristicCSCMeasurement updateWithData", "cyclingCadenceData, %s", new Object[]{cadence.toString()});
            }
         } else {
            cadence.hasData = false;
         }
      }

   }

   @Override
   void logValue(BluetoothGattCharacteristic characteristic) {
      super.logValue(characteristic);
      byte[] value = characteristic.getValue();
      if (value != null) {
         updateWithData(value, this.speedData, this.cadenceData);
      }

   }
}
