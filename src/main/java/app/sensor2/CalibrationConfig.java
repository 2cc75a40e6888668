/*
 * Holds one set of calibration settings and converts them to and from a two-part byte layout.
 * decode reads part 0 as a flags byte followed by fixed-width fields, and reads part 1 only when
 * flag bit 7 is set. getData(0) and getData(1) write the same layout back in the same order. Flag
 * bit 0 encodes exerciseType 1 (clear means 2) and bit 1 encodes asymmetric. Instances are
 * immutable, and equals and hashCode compare every field except tag.
 */
package app.sensor2;

import app.codec.ByteEncoder;
import app.feature.RawDataProvider;
import app.logging.TagLogger;

import com.ralrevio.common.codecs.Decoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/* package */class CalibrationConfig implements RawDataProvider {
	@SuppressWarnings("unused")
	private static final TagLogger		log					= new TagLogger("CalibrationDataXCount");

	/**
	 * Label that only toString shows; decode always sets it to "fromData", and it takes no part in
	 * equals or hashCode.
	 */
	private final String				tag;
	// Part0
	private final int					axis;
	/**
	 * Part 0 only records whether this equals 1 (flag bit 0); part 1 carries the full value as one
	 * byte.
	 */
	private final int					exerciseType;
	private final int					sensorOrientation;
	private final int					filterFrequency;
	/**
	 * The only field encoded as a signed 16-bit value; all other multi-byte fields are unsigned.
	 */
	private final int					cutoff;
	private final int					crossingsPerCount;
	private final boolean				asymmetric;
	private final int					minRepetitionDuration;
	private final int					maxRepetitionDuration;
	private final int					minAccelerationRange;
	private final int					maxAccelerationRange;
	// Part1
	private final int					formatRevision;

	/* package */CalibrationConfig(String tag, int axis, int exerciseType, int sensorOrientation, int filterFrequency, int cutoff,
			int crossingsPerCount, boolean asymmetric, int minRepetitionDuration, int maxRepetitionDuration,
			int minAccelerationRange, int maxAccelerationRange) {
		this.tag = tag;
		this.axis = axis;
		this.exerciseType = exerciseType;
		this.sensorOrientation = sensorOrientation;
		this.filterFrequency = filterFrequency;
		this.cutoff = cutoff;
		this.crossingsPerCount = crossingsPerCount;
		this.asymmetric = asymmetric;
		this.minRepetitionDuration = minRepetitionDuration;
		this.maxRepetitionDuration = maxRepetitionDuration;
		this.minAccelerationRange = minAccelerationRange;
		this.maxAccelerationRange = maxAccelerationRange;
		// Always 1, whatever revision byte decode met in part 1, because decode discards that
		// byte.
		this.formatRevision = 1;
	}

	/**
	 * @param part0 part 0 data
	 * @param part1 part 1 data, only read when part 0 flags it as valid
	 * @return CalibrationDataXCount
	 */
	/* package */static CalibrationConfig decode(byte[] part0, byte[] part1) {
		// Part 0 is read strictly in order: flags, axis, orientation, filter frequency (one byte
		// each), cutoff (two bytes), crossings (one byte), then four unsigned shorts, which is 15
		// bytes in all.
		final Decoder decoder0 = new Decoder(part0);

		final int flags = decoder0.readUnsignedByte();
		final boolean unpacked = (flags & 1) != 0;
		final boolean asymmetric = (flags & 2) != 0;
		final boolean part1Valid = (flags & 128) != 0;
		// Example: flags 0x83 gives unpacked, asymmetric and part1Valid all true, with
		// exerciseType 1 unless part 1 overrides it; flags 0x02 gives exerciseType 2 and part 1 is
		// never read.
		int exerciseType = unpacked ? 1 : 2;
		final int axis = decoder0.readUnsignedByte();
		final int sensorOrientation = decoder0.readUnsignedByte();
		final int filterFrequency = decoder0.readUnsignedByte();
		// The cutoff is the only signed field, read as a signed short so negative values survive;
		// getData writes it back with the signed encoder to match.
		final int cutoff = decoder0.readShort();
		final int crossingsPerCount = decoder0.readUnsignedByte();
		final int minRepetitionDuration = decoder0.readUnsignedShort();
		final int maxRepetitionDuration = decoder0.readUnsignedShort();
		final int minAccelerationRange = decoder0.readUnsignedShort();
		final int maxAccelerationRange = decoder0.readUnsignedShort();

		if (part1Valid) {
			final Decoder decoder1 = new Decoder(part1);

			// The remaining() checks let part 1 be short: if it is empty, the flag-derived type
			// stays; if it has one byte, only the revision is consumed.
			if (decoder1.remaining() > 0) {
				// Format revision, not used
				decoder1.readUnsignedByte();
			}

			if (decoder1.remaining() > 0) {
				// Exercise type overrides the value derived from the flags
				exerciseType = decoder1.readUnsignedByte();
			}
		}

		return new CalibrationConfig("fromData", axis, exerciseType, sensorOrientation, filterFrequency, cutoff,
				crossingsPerCount, asymmetric, minRepetitionDuration, maxRepetitionDuration, minAccelerationRange,
				maxAccelerationRange);
	}

	@Override
	public byte[] getData(int part) {
		// ByteArrayOutputStream.write(byte[]) is declared to throw IOException, so the catch turns
		// that checked exception into an AssertionError.
		try {
			if (part == 0) {
				final ByteArrayOutputStream sb = new ByteArrayOutputStream();

				// Flags
				int flags = 0;
				// Any exerciseType other than 1 clears bit 0, so a value such as 3 reads back as 2
				// from part 0 alone; only part 1 keeps the real value.
				flags |= exerciseType == 1 ? 1 : 0;
				flags |= asymmetric ? 2 : 0; // 0: Symmetric 1: Asymmetric
				// Bit 7 is always set because getData(1) always carries the revision and
				// exercise type.
				flags |= 128; // 0: Part1 is invalid 1: Part1 is valid
				// write(int) keeps only the low 8 bits, so the single-byte fields round-trip only
				// for values 0 to 255.
				sb.write(flags);

				sb.write(axis);
				sb.write(sensorOrientation);
				sb.write(filterFrequency);

				// Must come right after filterFrequency and before crossingsPerCount, because
				// decode reads in exactly this order.
				sb.write(ByteEncoder.toSignedShortBytes(cutoff));
				sb.write(crossingsPerCount);

				// These four fields round-trip through readUnsignedShort for values 0 to 65535.
				sb.write(ByteEncoder.toShortBytes(minRepetitionDuration));
				sb.write(ByteEncoder.toShortBytes(maxRepetitionDuration));
				sb.write(ByteEncoder.toShortBytes(minAccelerationRange));
				sb.write(ByteEncoder.toShortBytes(maxAccelerationRange));

				return sb.toByteArray();
			} else if (part == 1) {
				final ByteArrayOutputStream sb = new ByteArrayOutputStream();

				// Part 1 is two bytes, revision then exerciseType, matching decode's two optional
				// reads.
				sb.write(formatRevision);

				sb.write(exerciseType);

				return sb.toByteArray();
			} else {
				// Only parts 0 and 1 exist.
				throw new AssertionError("Invalid part " + part);
			}
		} catch (IOException e) {
			throw new AssertionError(e.getMessage());
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false; the fields used
		// match those compared in equals, so equal objects share a hash.
		result = prime * result + (asymmetric ? 1231 : 1237);
		result = prime * result + axis;
		result = prime * result + crossingsPerCount;
		result = prime * result + cutoff;
		result = prime * result + exerciseType;
		result = prime * result + filterFrequency;
		result = prime * result + formatRevision;
		result = prime * result + maxAccelerationRange;
		result = prime * result + maxRepetitionDuration;
		result = prime * result + minAccelerationRange;
		result = prime * result + minRepetitionDuration;
		result = prime * result + sensorOrientation;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so an instance of a subclass never equals an instance of this
		// class.
		if (getClass() != obj.getClass())
			return false;
		final CalibrationConfig other = (CalibrationConfig) obj;
		if (asymmetric != other.asymmetric)
			return false;
		if (axis != other.axis)
			return false;
		if (crossingsPerCount != other.crossingsPerCount)
			return false;
		if (cutoff != other.cutoff)
			return false;
		if (exerciseType != other.exerciseType)
			return false;
		if (filterFrequency != other.filterFrequency)
			return false;
		if (formatRevision != other.formatRevision)
			return false;
		if (maxAccelerationRange != other.maxAccelerationRange)
			return false;
		if (maxRepetitionDuration != other.maxRepetitionDuration)
			return false;
		if (minAccelerationRange != other.minAccelerationRange)
			return false;
		if (minRepetitionDuration != other.minRepetitionDuration)
			return false;
		if (sensorOrientation != other.sensorOrientation)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "CalibrationDataXCount [tag=" + tag + ", axis=" + axis + ", exerciseType=" + exerciseType
				+ ", sensorOrientation=" + sensorOrientation + ", filterFrequency=" + filterFrequency + ", cutoff="
				+ cutoff + ", crossingsPerCount=" + crossingsPerCount + ", asymmetric=" + asymmetric
				+ ", minRepetitionDuration=" + minRepetitionDuration + ", maxRepetitionDuration="
				+ maxRepetitionDuration + ", minAccelerationRange=" + minAccelerationRange + ", maxAccelerationRange="
				+ maxAccelerationRange + ", formatRevision=" + formatRevision + "]";
	}

}
