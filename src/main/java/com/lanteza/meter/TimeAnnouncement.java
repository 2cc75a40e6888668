/*
 * Speaks a time of day as the hour, the localized o'clock word, then the minute, using 12-hour
 * form when the 24-hour clock is off.
 */
package com.lanteza.meter;

import java.util.Calendar;

final class TimeAnnouncement extends SpeechAnnouncer {

	// Methods ////////////////////////////////////////////////////////////////

	@Override
	void speakTimeOfDay(TimePoint date) {
		Calendar c = AppUtils.newCalendar();
		c.setTime(date);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		if (!AppUtils.use24HourClock()) {
			// 0 becomes 12 and 13 becomes 1, so 00:05 is spoken as 12 then 5.
			hour %= 12;
			if (hour == 0)
				hour = 12;
		}
		int minute = c.get(Calendar.MINUTE);

		speakInteger(hour, Gender2.Feminine);
		appendFormat(" %s ", AppUtils.localize("AnnouncementWordOClock"));
		speakInteger(minute, Gender2.Masculine);
	}

}
