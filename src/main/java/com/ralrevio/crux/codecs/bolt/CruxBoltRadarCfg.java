/*
 * Wraps a native radar alert configuration with five switches: alerts overall, alert sounds,
 * on-screen alerts, and alerts on the top and left LEDs. Each switch is read and written directly
 * on the native object. Bytes come in through decode and go out through encode, the class's only
 * way to produce bytes. The native object is created only when CRUX_OK holds, and encode checks
 * the same flag.
 */
package com.ralrevio.crux.codecs.bolt;

import com.ralrevio.crux.CruxObject;

import app.logging.Logger;

public class CruxBoltRadarCfg extends CruxObject
{
    private static final String TAG = "CruxBoltRadarCfg";

    /**
     * When CRUX_OK is false, initCppObj is skipped and no native object is made.
     */
    public CruxBoltRadarCfg()
    {
        if (CRUX_OK)
        {
            initCppObj(create_cpp_obj());
        }
    }

    public boolean decode(byte[] bytes)
    {
        return decode(mCppObj, bytes, bytes.length);
    }

    public byte[] encode()
    {
        // Mirrors the constructor's check: without CRUX_OK there is no object to encode, so null
        // is returned before any native call. Otherwise the bytes come from the array of the first
        // CruxResponse, or null is returned with a log line if either is missing.
        if (!CRUX_OK)
        {
            return null;
        }

        encode(mCppObj);
        CruxResponse response = getCruxResponse(0);
        if (response == null)
        {
            Logger.i(TAG, "encode no CruxResponse");
            return null;
        }

        CruxResponseArray cruxResponseArray = response.getArray("");
        if (cruxResponseArray == null)
        {
            Logger.i(TAG, "encode no CruxResponseArray");
            return null;
        }
        return cruxResponseArray.asByteArray();
    }

    public boolean isAlertsEnabled()
    {
        return is_alerts_enabled(mCppObj);
    }

    /**
     * Writes straight to the native object; encode is needed afterwards to turn the new value into
     * bytes.
     */
    public void setAlertsEnabled(boolean enabled)
    {
        set_alerts_enabled(mCppObj, enabled);
    }

    public boolean isAlertSoundsEnabled()
    {
        return is_alert_sounds_enabled(mCppObj);
    }

    public void setAlertSoundsEnabled(boolean enabled)
    {
        set_alert_sounds_enabled(mCppObj, enabled);
    }

    public boolean isAlertsOnScreenEnabled()
    {
        return is_alerts_on_screen_enabled(mCppObj);
    }

    public void setAlertsOnScreenEnabled(boolean enabled)
    {
        set_alerts_on_screen_enabled(mCppObj, enabled);
    }

    public boolean isAlertsOnTopLedsEnabled()
    {
        return is_alerts_on_top_leds_enabled(mCppObj);
    }

    public void setAlertsOnTopLedsEnabled(boolean enabled)
    {
        set_alerts_on_top_leds_enabled(mCppObj, enabled);
    }

    public boolean isAlertsOnLeftLedsEnabled()
    {
        return is_alerts_on_left_leds_enabled(mCppObj);
    }

    public void setAlertsOnLeftLedsEnabled(boolean enabled)
    {
        set_alerts_on_left_leds_enabled(mCppObj, enabled);
    }

    @Override
    protected String TAG()
    {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cppObj)
    {
        destroy_cpp_obj(cppObj);
    }

    //
    // NATIVE
    //

    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long self);

    private native boolean decode(long self, byte[] bytes, int size);

    private native void encode(long self);

    private native boolean is_alerts_enabled(long self);

    private native void set_alerts_enabled(long self, boolean enabled);

    private native boolean is_alert_sounds_enabled(long self);

    private native void set_alert_sounds_enabled(long self, boolean enabled);

    private native boolean is_alerts_on_screen_enabled(long self);

    private native void set_alerts_on_screen_enabled(long self, boolean enabled);

    private native boolean is_alerts_on_top_leds_enabled(long self);

    private native void set_alerts_on_top_leds_enabled(long self, boolean enabled);

    private native boolean is_alerts_on_left_leds_enabled(long self);

    private native void set_alerts_on_left_leds_enabled(long self, boolean enabled);

    /**
     * Returns fixed text that reads no switch and never calls into native code.
     */
    @Override
    public String toString()
    {
        return "CruxBoltRadarCfg []";
    }
}
