/*
 * Converts a span of seconds into localized rough text or clock-style text, and parses clock-style
 * text back into seconds.
 */
package com.lanteza.meter;

final class TimeFormat {

    static String formatRoughInterval(double seconds) {
        // Each unit is rounded before its plural form is chosen. For example, 43200 s is 0.5 days,
        // which rounds to 1, so it reads as one day; 43199 s rounds to 0 days and then to 12
        // hours.
        long days = Math.round(seconds / 86400);
        if (days == 1)
            return AppUtils.format(AppUtils.localize("TimeIntervalRoughDayFmt"), days);
        else if (days > 1)
            return AppUtils.format(AppUtils.localize("TimeIntervalRoughDaysFmt"), days);

        long hours = Math.round(seconds / 3600);
        if (hours == 1)
            return AppUtils.format(AppUtils.localize("TimeIntervalRoughHourFmt"), hours);
        else if (hours > 1)
            return AppUtils.format(AppUtils.localize("TimeIntervalRoughHoursFmt"), hours);

        long minutes = Math.round(seconds / 60);
        if (minutes == 1)
            return AppUtils.format(AppUtils.localize("TimeIntervalRoughMinuteFmt"), minutes);
        else if (minutes > 1)
            return AppUtils.format(AppUtils.localize("TimeIntervalRoughMinutesFmt"), minutes);

        // Zero, negative and sub-second inputs all fall through to the plural seconds format.
        long secs = Math.round(seconds);
        if (secs == 1)
            return AppUtils.format(AppUtils.localize("TimeIntervalRoughSecondFmt"), secs);
        else
            return AppUtils.format(AppUtils.localize("TimeIntervalRoughSecondsFmt"), secs);
    }

    static String formatDuration(double seconds, boolean exceeding) {
        // 3725.4 s rounds to 3725, giving 1 hour, 2 minutes and 5 seconds, shown as "1:02:05";
        // under a minute gives "0:ss".
        long s = Math.round(seconds);
        long hours = s / 3600;
        // Without the flag, durations past 99:59:59 are shown as zero.
        if (!exceeding && seconds > 99 * 3600 + 59 * 60 + 59) {
            s = 0;
            hours = 0;
        }
        long minutes = (s % 3600) / 60;
        long secs = ((s % 3600) % 60);
        if (hours > 0)
            return AppUtils.format("%d:%02d:%02d", hours, minutes, secs);
        else if (minutes > 0)
            return AppUtils.format("%d:%02d", minutes, secs);
        else
            return AppUtils.format("0:%02d", secs);
    }

    /**
     * Reads the parts from the right as seconds, minutes, hours and days, and uses at most four of
     * them. "1:02:05" gives 5 + 2*60 + 3600 = 3725. A part that does not parse stops the sum, so
     * only the parts to its right count.
     */
    static double parseDuration(String duration) {
        double[] multiplier = {1, 60, 3600, 24 * 3600};
        double result = 0;
        String[] parts = duration.split(":");
        for (int i = 0; i < parts.length && i < multiplier.length; i++) {
            int n = parts.length - i - 1;
            if (n < 0) break;
            Integer v = AppUtils.parseInteger(parts[n]);
            if (v == null) break;
            result += v * multiplier[i];
        }
        return result;
    }
}
