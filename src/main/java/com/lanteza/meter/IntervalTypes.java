/*
 * Builds the list of sensor types offered for intervals, sorted by localized label. The list
 * covers every id from the default heart rate value to the default step cadence value. Sorting
 * compares the labels from intervalTypeLabel with the app collator.
 */
package com.lanteza.meter;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

final class IntervalTypes {
	private IntervalTypes() {
	}
	
	static ArrayList<SensorType> sortedIntervalTypes() {
		ArrayList<SensorType> types = new ArrayList<SensorType>();
		// Takes each id in the range, both ends included, so the ids between them must map to
		// valid sensor types.
		for (int typeId = SensorType.getDefaultHeartRate().getValue(); typeId <= SensorType.getDefaultStepCadence().getValue(); ++typeId) {
			types.add(SensorType.fromValue(typeId));
		}
		// A new comparator fetches the collator before sorting, so the current app collator
		// applies on every call.
		Collections.sort(types, new NameComparator());
		return types;
	}
	
	private static final class NameComparator implements Comparator<SensorType> {
		/**
		 * Static, so each new comparator replaces the collator shared by every instance.
		 */
		private static Collator collator;
		
		NameComparator() {
			collator = AppUtils.getCollator();
		}

		@Override
		public int compare(SensorType type1, SensorType type2) {
			String title1 = intervalTypeLabel(type1);
			String title2 = intervalTypeLabel(type2);
			return collator.compare(title1, title2);
		}
	}
	
	/**
	 * Maps a type to its localized interval label; it returns null for any type not listed in the
	 * switch.
	 */
	static String intervalTypeLabel(SensorType type) {
		String title = null;
		switch (type) {
		case HeartRate:
			title = AppUtils.localize("IntervalHeartRate");
			break;
		case StepCadence:
			title = AppUtils.localize("IntervalStepCadence");
			break;
		case CycleCadence:
			title = AppUtils.localize("IntervalCycleCadence");
			break;
		case Power:
			title = AppUtils.localize("IntervalPower");
			break;
		case Speed:
			title = AppUtils.localize("IntervalSpeed");
			break;
		case Pace:
			title = AppUtils.localize("IntervalPace");
			break;
		default:
			break;
		}
		return title;
	}
}
