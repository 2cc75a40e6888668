/*
 * Callback contract for a display device's control events: configuration load progress, completion
 * and failure, page, backlight and colour changes, button presses, and the date, time and
 * watchface options read back from it.
 */
package app.feature;

import dcpr.packets.DateDisplayOptionsPacket;

public interface RflktListener
{
    /**
     * Control callbacks. onButtonPressed pairs the button id with the PressType.
     */
    void onNotificationDisplay(boolean enabled);
    void onLoadFailure(ResultStatus status);
    void onColorInverted(boolean inverted);
    void onPageIndex(int page);
    void onBacklightPercent(int percent);
    void onButtonPressed(int buttonId, PressType pressType);
    /**
     * The configuration versions arrive together as one int array.
     */
    void onConfigVersions(int[] versions);
    void onLoadProgress(int percent);
    void onLoadComplete();
    void onAutoPageScroll();
    /**
     * Passes the date, time, weekday and watchface display options together.
     */
    void onDisplayOptions(DateDisplayOptionsPacket.DateFormat2 format2, DateDisplayOptionsPacket.TimeFormat timeFormat, DateDisplayOptionsPacket.DayOfWeek dayOfWeek, DateDisplayOptionsPacket.WatchfaceStyle face);
}
