/*
 * Speaks a time of day as the hour, then either the localized o'clock word on the hour or the
 * localized and word followed by the minute, with both numbers spoken in masculine form.
 */
package com.lanteza.meter;

import java.util.Calendar;

final class SpokenTimeAnnouncer extends SpeechAnnouncer {
   @Override
   void speakTimeOfDay(TimePoint timeOfDay) {
      Calendar calendar = AppUtils.newCalendar();
      calendar.setTime(timeOfDay);
      int hour = calendar.get(Calendar.HOUR_OF_DAY);
      if (!AppUtils.use24HourClock()) {
         // In 12-hour mode both 0 and 12 become 12, and 13 becomes 1.
         hour %= 12;
         if (hour == 0) {
            hour = 12;
         }
      }
      int minute = calendar.get(Calendar.MINUTE);
      Gender2 masculine = Gender2.Masculine;
      speakInteger(hour, masculine);
      if (minute == 0) {
         String oClock = AppUtils.localize("AnnouncementWordOClock");
         appendFormat(" %s", oClock);
      }
      else {
         String and = AppUtils.localize("AnnouncementWordAnd");
         appendFormat(" %s ", and);
         speakInteger(minute, masculine);
      }
   }

}
