/*
 * Holds three flags, and toString joins the names of the set ones with ", "; for example, wheel
 * and crank data set gives "wheelRevolutionData, crankRevolutionData".
 */
package com.lanteza.meter;

/** Features reported by a cycling speed and cadence sensor. */
final class CscFeatures {
	boolean hasWheelData;
	boolean hasCrankData;
	boolean hasMultipleLocations;

	@Override
	public String toString() {
		String result;
		
		SeparatedTextBuilder builder = SeparatedTextBuilder.createWithSeparator(", ");
		String characteristicNames[] = {
				hasWheelData ? "wheelRevolutionData" : null,
				hasCrankData ? "crankRevolutionData" : null,
				hasMultipleLocations ? "multipleSensorLocations" : null
		};
			
		for (String characteristicName : characteristicNames) {
			if (characteristicName != null) {
				builder.append(characteristicName);
			}
		}
			
		result = builder.build();
		return result;
	}
}
