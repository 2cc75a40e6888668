package com.lanteza.meter;

/**
 * Static utility functions for stopwatch settings.
 */
final class StopwatchSettings {
    /**
     * Gets the background color type applied to the stopwatch screen.
     *
     * @return The background; {@link ThemeMode#White} is reported as {@link ThemeMode#System}.
     */
    static ThemeMode getStopwatchBackground() {
        // White and System read back the same, so callers never see White.
        return AppUtils.stopwatchBackground == ThemeMode.White ? ThemeMode.System : AppUtils.stopwatchBackground;
    }

    /**
     * Sets the background color type applied to the stopwatch screen.
     *
     * @param stopwatchBackground
     *            See {@link #isBlackBackground()}.
     */
    static void setStopwatchBackground(ThemeMode stopwatchBackground) {
        // The in-memory value changes first, so listeners fired below already see the new value.
        AppUtils.stopwatchBackground = stopwatchBackground;

        SqlStatement stopwatchBackgroundSql = new SqlStatement(
            "UPDATE settings SET stopwatchBackground=? WHERE key=1");
        stopwatchBackgroundSql.bindInt(stopwatchBackground.getValue());
        stopwatchBackgroundSql.step();
        stopwatchBackgroundSql.close();

        NotificationCenter.fire("StopwatchSettingsStopwatchBackgroundChangedNotification");
    }

    /**
     * Sets the text style for stopwatch stats.
     * <p>
     * Fires "StopwatchSettingsStopwatchStatsTextStyleChangedNotification".
     *
     * @param stopwatchStatsTextStyle
     *            The weight.
     */
    static void setStopwatchStatsTextStyle(TextWeight stopwatchStatsTextStyle) {
        // Same order as the background setter: memory first, then the settings row where key=1,
        // then the notification.
        AppUtils.stopwatchStatsTextStyle = stopwatchStatsTextStyle;

        SqlStatement stopwatchStatsTextStyleSql = new SqlStatement(
            "UPDATE settings SET stopwatchStatsTextStyle=? WHERE key=1");
        stopwatchStatsTextStyleSql.bindInt(stopwatchStatsTextStyle.getValue());
        stopwatchStatsTextStyleSql.step();
        stopwatchStatsTextStyleSql.close();

        NotificationCenter.fire("StopwatchSettingsStopwatchStatsTextStyleChangedNotification");
    }

    /**
     * Checks to see whether or not the stopwatch view has a black background.
     *
     * @return <code>true</code> if the background is black, i.e. {@link AppUtils#stopwatchBackground} =
     *         {@link ThemeMode#Black}.
     */
    static boolean isBlackBackground() {
        // Only Black counts here. System and White are treated as not black.
        return AppUtils.stopwatchBackground == ThemeMode.Black;
    }
}
