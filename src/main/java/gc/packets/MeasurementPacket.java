/*
 * Decodes a measurement packet whose leading flag bytes say which optional fields follow. Each
 * field present is stored as a value with units in an unmodifiable EnumMap keyed by DataField. The
 * first flag byte also says which of four further flag bytes are present and carries the paused
 * and stopped states. A second constructor merges a prior measurement with a current one, so
 * fields missing from the newer packet keep their last known value; getValue reads from that map.
 */
package gc.packets;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import app.fitness.machine.DataField;
import app.fitness.machine.Measurement;

import units.Angle;
import units.Distance;
import units.Energy;
import units.Kilocalorie;
import units.Power;
import units.Rate;
import units.Speed;
import units.TimePeriod;
import units.Torque;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Data packet containing the data fields flagged in its leading bitfield bytes
 */
public class MeasurementPacket extends Packet implements Measurement {
   private final boolean paused;
   private final boolean stopped;
   /**
    * Holds only the fields present in the decoded packet, or in either merged packet; getValue
    * returns null for any other field.
    */
   private final Map<DataField, Object> values;

   /**
    * Values from currentMeasurement overwrite those from priorMeasurement for the same field,
    * while paused and stopped come from the current packet alone; priorMeasurement may be null,
    * but currentMeasurement may not.
    */
   public MeasurementPacket(MeasurementPacket priorMeasurement, MeasurementPacket currentMeasurement) {
      super(173);
      Map<DataField, Object> bldr = new EnumMap<>(DataField.class);
      if (priorMeasurement != null) {
         bldr.putAll(priorMeasurement.values);
      }
      bldr.putAll(currentMeasurement.values);
      // Wrapping makes the map read-only, so the packet cannot change after construction.
      values = Collections.unmodifiableMap(bldr);

      this.paused = currentMeasurement.isPaused();
      this.stopped = currentMeasurement.isStopped();
   }

   @Override
   public Object getValue(DataField field) {
      return values.get(field);
   }

   public boolean isStopped() {
      return this.stopped;
   }

   public boolean isPaused() {
      return this.paused;
   }

   public MeasurementPacket(Decoder decoder) {
      super(173);

      Map<DataField, Object> bldr = new EnumMap<>(DataField.class);

      final int c = 5;
      // Flag bytes not signalled in byte 0 stay zero, since Java zero-fills new arrays, so every
      // flag they would carry reads as false.
      byte bitsDWIR[] = new byte[c];
      bitsDWIR[0] = (byte) decoder.readUnsignedByte();

      // Bits 0x01 to 0x08 of the first byte each say whether flag bytes 1 to 4 follow, and those
      // bytes are read in that order.
      if ((bitsDWIR[0] & 0x01) > 0) {
         bitsDWIR[1] = (byte) decoder.readUnsignedByte();
      }
      if ((bitsDWIR[0] & 0x02) > 0) {
         bitsDWIR[2] = (byte) decoder.readUnsignedByte();
      }
      if ((bitsDWIR[0] & 0x04) > 0) {
         bitsDWIR[3] = (byte) decoder.readUnsignedByte();
      }
      if ((bitsDWIR[0] & 0x08) > 0) {
         bitsDWIR[4] = (byte) decoder.readUnsignedByte();
      }

      // Process the bitfield bytes
      this.paused = (bitsDWIR[0] & 0x10) == 0x10;
      // Bits 0x10 and 0x20 of the first byte are state flags rather than field flags.
      this.stopped = (bitsDWIR[0] & 0x20) == 0x20;

      // The field flags are taken from the unpacked bit array at indices 6 to 26.
      final boolean[] bits = Decoder.unpackBits(bitsDWIR);
      final boolean elapsedtime = bits[6];
      final boolean remaintime = bits[7];
      final boolean heartrate = bits[8];
      final boolean levelintensity = bits[9];
      final boolean resistance = bits[10];
      final boolean speed = bits[11];
      final boolean cadence = bits[12];
      final boolean movements = bits[13];
      final boolean horizDistance = bits[14];
      final boolean verticalDistance = bits[15];
      final boolean vertDistanceNeg = bits[16];
      final boolean energy = bits[17];
      final boolean energyRate = bits[18];
      final boolean mets = bits[19];
      final boolean power = bits[20];
      final boolean torque = bits[21];
      final boolean gear = bits[22];
      final boolean grade = bits[23];
      final boolean angle = bits[24];
      final boolean floorRate = bits[25];
      final boolean floors = bits[26];

      // The blocks below must stay in this order: each reads from the decoder only when its flag
      // is set, and the next field begins where the previous one ended.
      if (elapsedtime) {
         TimePeriod elapedTime = TimePeriod.fromSeconds(decoder.readUnsignedShort());
         bldr.put(DataField.ELAPSED_WORKOUT_TIME, elapedTime);
      }
      if (remaintime) {
         TimePeriod remainTime = TimePeriod.fromSeconds(decoder.readUnsignedShort());
         bldr.put(DataField.REMAINING_WORKOUT_TIME, remainTime);
      }
      if (heartrate) {
         final int heartrateBMP = decoder.readUnsignedByte();
         bldr.put(DataField.HEARTRATE_BPM, heartrateBMP);
      }
      if (levelintensity) {
         final int levelIntensity = decoder.readUnsignedByte();
         bldr.put(DataField.LEVEL_INTENSITY, levelIntensity);
      }
      if (resistance) {
         // Raw values are scaled by fixed divisors; for example, a raw 235 here gives 23.5.
         final double resistancePercent = decoder.readUnsignedShort() / 10.0;
         bldr.put(DataField.RESISTANCE, resistancePercent);
      }
      if (speed) {
         // For example, a raw 1250 becomes 12.5 km/h.
         final Speed kmPerHour = Speed.fromKmh(decoder.readUnsignedShort() / 100.0);
         bldr.put(DataField.SPEED, kmPerHour);
      }
      if (cadence) {
         Rate rpm = Rate.fromPerMinute(decoder.readUnsignedShort() / 10.0);
         bldr.put(DataField.CADENCE, rpm);
      }
      if (movements) {
         final int movement = decoder.readUnsignedShort();
         bldr.put(DataField.MOVEMENTS, movement);
      }
      if (horizDistance) {
         // Read as a 24-bit value and used as whole meters, unlike the vertical distances below,
         // which are scaled by 10.
         final Distance horizMeters = Distance.ofMeters(decoder.readInt24());
         bldr.put(DataField.HORIZONTAL_DISTANCE, horizMeters);
      }
      if (verticalDistance) {
         final Distance verticalMeters = Distance.ofMeters(decoder.readUnsignedShort() / 10.0);
         bldr.put(DataField.VERTICAL_DISTANCE, verticalMeters);
      }
      if (vertDistanceNeg) {
         final Distance vertNeg = Distance.ofMeters(decoder.readUnsignedShort() / 10.0);
         bldr.put(DataField.VERTICAL_DISTANCE_NEGATIVE, vertNeg);
      }
      if (energy) {
         // Read as whole kilocalories and converted to joules before being stored.
         Energy joules = Energy.fromJoules(Kilocalorie.kilocaloriesToJoules(decoder.readUnsignedShort()));
         bldr.put(DataField.ENERGY, joules);
      }
      if (energyRate) {
         Rate wph = Rate.fromPerHour(decoder.readUnsignedShort());
         bldr.put(DataField.ENERGY_RATE, wph);
      }
      if (mets) {
         final double metsNum = decoder.readUnsignedByte() / 10.0;
         bldr.put(DataField.METS, metsNum);
      }
      if (power) {
         Power powWatts = Power.fromWatts(decoder.readUnsignedShort());
         bldr.put(DataField.POWER, powWatts);
      }
      if (torque) {
         Torque torq = Torque.fromNm(decoder.readUnsignedShort() / 10.0);
         bldr.put(DataField.TORQUE, torq);
      }
      if (gear) {
         final int gearNum = decoder.readUnsignedByte();
         bldr.put(DataField.GEAR, gearNum);
      }
      if (grade) {
         Angle percentGrade = Angle.fromPercentGrade(decoder.readUnsignedShort() / 10.0);
         bldr.put(DataField.GRADE, percentGrade);
      }
      if (angle) {
         Angle rad = Angle.fromRadians(decoder.readUnsignedShort() / 100.0);
         bldr.put(DataField.ANGLE, rad);
      }
      if (floorRate) {
         Rate fpm = Rate.fromPerMinute(decoder.readUnsignedShort() / 100.0);
         bldr.put(DataField.FLOOR_RATE, fpm);
      }
      if (floors) {
         final double numFloors = decoder.readUnsignedShort() / 100.0;
         bldr.put(DataField.FLOORS, numFloors);
      }
      values = Collections.unmodifiableMap(bldr);

   }

   /**
    * Returns a fixed string that does not include the decoded values.
    */
   @Override
   public String toString() {
      return "GCMeasurementPacket []";
   }


}
