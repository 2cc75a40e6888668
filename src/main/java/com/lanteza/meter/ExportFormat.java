package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

/**
 * Enumeration for all file export formats
 */
enum ExportFormat {
	/**
	 * Codes run 0 to 25 in declaration order and are all distinct, so fromCode returns each value
	 * for its own code.
	 */
	None			(0),
	File			(1),
	URL				(2),
	RunURL			(3),
	GPXFile			(4),
	GPXURL			(5),
	KMLFile			(6),
	KMLURL			(7),
	CSVFile			(8),
	CSVURL			(9),
	TCXFile			(10),
	TCXURL			(11),
	FITFile			(12),
	FITURL			(13),
	SplitsCSVFile	(14),
	SplitsCSVURL	(15),
	IntervalsCSVFile(16),
	IntervalsCSVURL	(17),
	ZonesCSVFile	(18),
	ZonesCSVURL		(19),
	LocationsCSVFile(20),
	LocationsCSVURL	(21),
	LocationsGPXFile(22),
	LocationsGPXURL	(23),
	MotionFile	    (24),
	MotionURL		(25);

	/** @param code Enumeration code */
	ExportFormat(int code) {
		mCode = code;
	}

	/** @return Enumeration code */
	int getCode() {
		return mCode;
	}

	/* Private implementation */

	/** Mapping between integer codes and enumeration values */
	private static final SparseArray<ExportFormat> mFormatsByCode = new SparseArray<>();

	/* Enumeration code */
	private final int mCode;

	/* Adds an enumeration value to the code mapping as appropriate */
	private static void registerFormatCode(ExportFormat format) {
		// A code already in the map is kept, so if two values ever shared a code, the first one
		// registered would win.
		if (mFormatsByCode.get(format.getCode()) == null)
			mFormatsByCode.put(format.getCode(), format);
	}

	/* Add enumeration values to code mapping */
	static {
		// EnumSet iterates in declaration order. The map field is declared above this block, so it
		// already exists when the block runs.
		EnumSet<ExportFormat> formatEnumSet = EnumSet.allOf(ExportFormat.class);
		for (ExportFormat outputFormat : formatEnumSet)
			registerFormatCode(outputFormat);
	}

	/**
	 * Gets an enumeration value from an integer code.
	 * @param code Integer code of the enumeration
	 * @return Enumeration or null if the code is invalid
	 */
	static ExportFormat fromCode(int code) {
		// Codes with no registered value, such as negatives or 26 and up, return null.
		return mFormatsByCode.get(code);
	}
}
