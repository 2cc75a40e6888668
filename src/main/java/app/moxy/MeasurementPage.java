/*
 * Decodes a muscle oxygen measurement page into a sequence number, time-status and sensor-type
 * sets, and three packed readings, each paired with a validity status. The constructor walks the
 * payload in order: page number (skipped), sequence number, time-status byte and sensor-type byte.
 * Then come four bytes holding one 12-bit and two 10-bit fields, read through ByteUtils.readBits.
 * Values at or just below each field's all-ones value mark ambient light or invalid data.
 */
package app.moxy;

import com.dsi.ant.message.MessageUtils;
import com.ralrevio.common.codecs.Decoder;

import app.codec.ByteUtils;

import java.util.HashSet;
import java.util.Set;

public class MeasurementPage extends MoxyDataPage {

    private final Set<TimeStatus> timeStatuses;
    private final Set<SensorType> sensorTypes;

    private final HemoStatus totalHemoStatus;
    private final double totalHemoConcentration;

    private final HemoStatus secondaryStatus;
    private final double secondaryValue;

    private final HemoStatus currentSatHemoStatus;
    private final double currentSatHemo;

    private final int sequenceNumber;

    public MeasurementPage(byte[] payload) {
        Decoder decoder = new Decoder(payload);
        @SuppressWarnings("unused") int pageNumber = decoder.readUnsignedByte();
        sequenceNumber = decoder.readUnsignedByte();


        // TIME STATUS BITFIELD
        // 	Bit	Name						Value
        // 	0	Time Set					0 - No, 1 - Yes
        // 	1	Time of Day required		0 - No, 1 - Yes
        final int timeStatusFieldRaw = decoder.readUnsignedByte();
        timeStatuses = parseTimeStatuses(timeStatusFieldRaw);

        // SENSOR TYPE BITFIELD
        //  Bit 0      sensor variant
        //  Bits 1-3   measurement interval

        final int sensorTypeFieldRaw = decoder.readUnsignedByte();
        sensorTypes = parseSensorTypes(sensorTypeFieldRaw);

        // Bit offsets 0, 12 and 22 with widths 12, 10 and 10 exactly fill these 32 bits.
        byte[] usedBytes = decoder.readBytes(4);

        final int tot_hemo_bin = (int) ByteUtils.readBits(usedBytes,  0, 12);
        final int secondary    = (int) ByteUtils.readBits(usedBytes, 12, 10);
        final int sat_hemo     = (int) ByteUtils.readBits(usedBytes, 22, 10);

        totalHemoStatus = parseTotalHemoStatus(tot_hemo_bin);
        // Scaled by 0.01: a raw 1250 gives 12.5.
        totalHemoConcentration = tot_hemo_bin * 0.01;

        secondaryStatus = parseSecondaryStatus(secondary);
        secondaryValue = secondary * 0.1;

        // The saturation field is 10 bits like the secondary one, so it shares
        // parseSecondaryStatus; scaled by 0.1, a raw 655 gives 65.5 percent.
        currentSatHemoStatus = parseSecondaryStatus(sat_hemo);
        currentSatHemo = sat_hemo * 0.1;
    }

    @Override
    public PageType getPageType() {
        return PageType.MEASUREMENT;
    }

    /**
     * Returns the Muscle Saturation in Percent(%)
     */
    public double getCurrentSatHemo() {
        return currentSatHemo;
    }

    /**
     * Returns the Validity of {@link #getCurrentSatHemo}
     */
    public HemoStatus getCurrentSatHemoStatus() {
        return currentSatHemoStatus;
    }

    public Set<TimeStatus> getTimeStatuses() {
        return timeStatuses;
    }

    /**
     * Returns the Total Hemo Concentration.
     */
    public double getTotalHemoConcentration() {
        return totalHemoConcentration;
    }

    public HemoStatus getTotalHemoStatus() {
        return totalHemoStatus;
    }

    @Override
    public String toString() {
        return "ANTMoxyMeasurementPage{ totHemoConc=" + totalHemoConcentration + " currentSatHemo=" + currentSatHemo + "}";
    }

    private static Set<SensorType> parseSensorTypes(int tst) {
        final HashSet<SensorType> result = new HashSet<>();
        final int variant = tst & 0x01;
        // Both parts are masked in place, so the interval keeps its shifted value: raw 0x05 gives
        // ANTFS (0x01) and 2 Hz (0x04), while interval codes 0x0A to 0x0E map to UNKNOWN. A raw 0
        // gives an empty set.
        final int strict_interval = tst & 0x0E;

        if (variant > 0) {
            result.add(SensorType.fromCode(variant));
        }

        if (strict_interval > 0) {
            result.add(SensorType.fromCode(strict_interval));
        }

        return result;
    }

    private static Set<TimeStatus> parseTimeStatuses(int tst) {
        final Set<TimeStatus> result = new HashSet<>();

        // Each set bit adds one status: bit 0 gives UTC_TIME_SET, bit 1 gives UTC_TIME_REQUIRED
        // and any higher bit gives UNKNOWN, which the set holds only once. Raw 0x05 gives
        // UTC_TIME_SET and UNKNOWN.
        for (int i = 0; i <= 8; i++) {
            final int mask = 1 << i;

            if ((mask & tst) > 0) {
                final TimeStatus status = TimeStatus.fromCode(i);
                result.add(status);
            }
        }

        return result;
    }

    private final static HemoStatus parseSecondaryStatus(int status) {
        // For the 10-bit fields, 1022 means ambient light too high and 1023 means invalid; any
        // other value is invalid when MessageUtils.d with 0 and 1000 returns false.
        if (status == 0b1111111110) {
            return HemoStatus.AMBIENT_LIGHT_TOO_HIGH;
        } else if (status == 0b1111111111 || !MessageUtils.d(status, 0, 1000)) {
            return HemoStatus.INVALID;
        } else {
            return HemoStatus.VALID;
        }
    }

    private static final HemoStatus parseTotalHemoStatus(int tot_hemo_bin) {
        // Same rule for the 12-bit field: 4094 is ambient light, 4095 is invalid, and the
        // MessageUtils.d call uses 0 and 4000.
        if (tot_hemo_bin == 0b111111111110) {
            return HemoStatus.AMBIENT_LIGHT_TOO_HIGH;
        } else if (tot_hemo_bin == 0b111111111111 || !MessageUtils.d(tot_hemo_bin, 0, 4000)) {
            return HemoStatus.INVALID;
        } else {
            return HemoStatus.VALID;
        }
    }

    public enum HemoStatus {
        VALID,
        AMBIENT_LIGHT_TOO_HIGH,
        INVALID,
    }

    public enum TimeStatus {
//      Bit	Name						Value
//      0	Time Set					0 - No, 1 - Yes
//      1	Time of Day required		0 - No, 1 - Yes
        UTC_TIME_SET                (0),
        UTC_TIME_REQUIRED           (1),
        UNKNOWN                    (0xffff);

        private static final TimeStatus[] all = TimeStatus.values();
        private final int code;

        TimeStatus(int code) {
            this.code = code;
        }

        /**
         * Linear search over the cached values array; unmatched codes give UNKNOWN, never null.
         */
        public static TimeStatus fromCode(int tst) {
            for (TimeStatus ts : all) {
                if (ts.code == tst) {
                    return ts;
                }
            }
            return UNKNOWN;
        }
    }

    public enum SensorType {
//      Codes are the masked bit values: bit 0 variant, bits 1-3 measurement interval
        ANTFS                    (0x01),
        MEASUREMENT_INTERVAL_4HZ (0x02),
        MEASUREMENT_INTERVAL_2HZ (0x04),
        MEASUREMENT_INTERVAL_1HZ (0x06),
        MEASUREMENT_INTERVAL_HALF_HZ (0x08),
        UNKNOWN                  (0xffff);

        private static final SensorType[] all = SensorType.values();
        private final int code;

        SensorType(int code) {
            this.code = code;
        }

        /**
         * Linear search like TimeStatus.fromCode; a code with no constant gives UNKNOWN.
         */
        public static SensorType fromCode(int tst) {
            for (SensorType ts : all) {
                if (ts.code == tst) {
                    return ts;
                }
            }
            return UNKNOWN;
        }
    }
}
