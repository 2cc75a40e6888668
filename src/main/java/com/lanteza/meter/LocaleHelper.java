/*
 * Resolves the app's language and locale. A user override stored in shared preferences wins, and
 * otherwise a default taken from the system is used. The supported variants narrow results to
 * English, German, French, Italian or Japanese. Overrides are read from preferences lazily, once,
 * and cached in static fields. The setters write to preferences and the cache, then fire
 * LanguageLocaleChangedNotification. Defaults start as Locale.US and follow the system only after
 * refreshLocale runs.
 */
package com.lanteza.meter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

final class LocaleHelper
{
    /**
     * The defaults stay at Locale.US values until refreshLocale replaces them with the system
     * locale.
     */
    private static Locale defaultLocale = Locale.US;
    private static String defaultLocaleString = defaultLocale.toString();
    private static String defaultLanguage = defaultLocale.getLanguage();
    /**
     * The loaded flags make each preference read happen at most once per process.
     */
    private static boolean overrideLocaleLoaded;
    private static boolean overrideLanguageLoaded;
    private static Locale overrideLocale;
    private static String overrideLocaleString;
    private static String overrideLanguage;

    /**
     * Reads the system locale directly and ignores any override.
     */
    static String getIso3Language()
    {
        return getSystemLocale().getISO3Language();
    }

    /**
     * On API 24 and later, takes the first entry of the configuration's locale list. Older
     * versions use the deprecated single locale field.
     */
    @TargetApi(24)
    private static Locale getSystemLocale()
    {
        final Configuration config = MeterApplication.getAppResources().getConfiguration();
        Locale locale;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
        {
            locale = config.getLocales().get(0);
        }
        else
        {
            //noinspection deprecation
            locale = config.locale;
        }
        return locale;
    }

    /**
     * A null or empty override falls back to the default language.
     */
    static String getLanguage()
    {
        String override = getOverrideLanguage();
        if (!AppUtils.isNotEmpty(override))
        {
            override = defaultLanguage;
        }
        return override;
    }

    static Locale getLocale()
    {
        Locale override = getOverrideLocale();
        if (override == null)
        {
            override = defaultLocale;
        }
        return override;
    }

    static String getLocaleString()
    {
        String override = getOverrideLocaleString();
        if (!AppUtils.isNotEmpty(override))
        {
            override = defaultLocaleString;
        }
        return override;
    }

    static String getOverrideLanguage()
    {
        // The flag is set even when preferences are unavailable, so a missing value is never
        // retried and the method returns null.
        if (overrideLanguageLoaded)
        {
            return overrideLanguage;
        }

        final android.content.SharedPreferences pref = AppUtils.getPreferences();
        if (pref != null)
        {
            overrideLanguage = pref.getString("kUserDefaultsOverrideLanguage", null);
        }
        overrideLanguageLoaded = true;
        return overrideLanguage;
    }

    static Locale getOverrideLocale()
    {
        if (!overrideLocaleLoaded)
        {
            loadOverrideLocale();
        }
        return overrideLocale;
    }

    static String getOverrideLocaleString()
    {
        if (!overrideLocaleLoaded)
        {
            loadOverrideLocale();
        }
        return overrideLocaleString;
    }

    /**
     * Any language outside the five listed becomes "en". For example, "es" gives "en".
     */
    static String getSupportedLanguage()
    {
        final String language = getLanguage();
        switch (language)
        {
            case "en":
            case "de":
            case "fr":
            case "it":
            case "ja":
                break;
            default:
                return "en";
        }
        return language;
    }

    /**
     * Maps the raw language, not the supported one, to a three-letter code. Unlisted languages get
     * "eng".
     */
    static String getLanguageIso3()
    {
        switch (getLanguage())
        {
            case "en":
                return "eng";
            case "de":
                return "deu";
            case "fr":
                return "fra";
            case "it":
                return "ita";
            case "ja":
                return "jpn";
        }
        return "eng";
    }

    /**
     * English is "en_US" only when the locale string equals en_US, ignoring case. So "en_AU" gives
     * "en_GB", and language "es" with locale "es_ES" also gives "en_GB".
     */
    static String getSupportedLocaleString()
    {
        switch (getSupportedLanguage())
        {
            case "en":
                return getLocaleString().equalsIgnoreCase("en_US") ? "en_US" : "en_GB";
            case "de":
                return "de_DE";
            case "fr":
                return "fr_FR";
            case "it":
                return "it_IT";
            case "ja":
                return "ja_JP";
        }
        return "en_US";
    }

    /**
     * A stored string that is empty or fails to parse leaves the cached fields unchanged. The
     * loaded flag is set in every case.
     */
    private static void loadOverrideLocale()
    {
        final android.content.SharedPreferences pref = AppUtils.getPreferences();
        if (pref != null)
        {
            final String key = pref.getString("kUserDefaultsOverrideLocaleString", null);
            if (AppUtils.isNotEmpty(key))
            {
                final Locale locale = parseLocale(key);
                if (locale != null)
                {
                    overrideLocale = locale;
                    overrideLocaleString = key;
                }
            }
        }
        overrideLocaleLoaded = true;
    }

    /**
     * Splits on "_" into language, country and variant. For example, "de_CH" gives Locale("de",
     * "CH"). Any count other than one to three parts gives null.
     */
    private static Locale parseLocale(String localeCode)
    {
        Locale locale;
        String[] values = AppUtils.split(localeCode, "_");
        switch (values.length)
        {
            case 3:
                locale = new Locale(values[0], values[1], values[2]);
                break;
            case 2:
                locale = new Locale(values[0], values[1]);
                break;
            case 1:
                locale = new Locale(values[0]);
                break;
            default:
                locale = null;
                break;
        }
        return locale;
    }

    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    static void setOverrideLanguage(String lang)
    {
        // The cache is updated even when preferences are unavailable. A null language removes the
        // stored key.
        overrideLanguage = lang;

        final android.content.SharedPreferences pref = AppUtils.getPreferences();
        if (pref != null)
        {
            final SharedPreferences.Editor ed = pref.edit();
            if (overrideLanguage == null)
            {
                ed.remove("kUserDefaultsOverrideLanguage");
            }
            else
            {
                ed.putString("kUserDefaultsOverrideLanguage", overrideLanguage);
            }
            // commit writes synchronously, which is why the lint warnings are suppressed. The
            // notification fires whether or not anything was stored.
            ed.commit();
        }
        NotificationCenter.fire("LanguageLocaleChangedNotification");
    }

    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    static void setOverrideLocale(String key)
    {
        final android.content.SharedPreferences pref = AppUtils.getPreferences();
        if (pref != null)
        {
            final SharedPreferences.Editor ed = pref.edit();
            if (AppUtils.isNotEmpty(key))
            {
                final Locale locale = parseLocale(key);
                if (locale != null)
                {
                    overrideLocale = locale;
                    overrideLocaleString = key;
                    ed.putString("kUserDefaultsOverrideLocaleString", key);
                }
                else
                {
                    overrideLocale = null;
                    overrideLocaleString = null;
                    ed.remove("kUserDefaultsOverrideLocaleString");
                }
            }
            else
            {
                overrideLocale = null;
                overrideLocaleString = null;
                ed.remove("kUserDefaultsOverrideLocaleString");
            }
            ed.commit();
        }
        NotificationCenter.fire("LanguageLocaleChangedNotification");
    }

    /**
     * Re-reads the system locale into the defaults. It fires the notification only when the new
     * locale string differs, ignoring case, from the previous one.
     */
    static void refreshLocale()
    {
        defaultLocale = getSystemLocale();
        String newLocale = defaultLocale.toString();
        final boolean changed = !(newLocale.equalsIgnoreCase(defaultLocaleString));
        defaultLocaleString = newLocale;
        defaultLanguage = defaultLocale.getLanguage();

        if (changed)
            NotificationCenter.fire("LanguageLocaleChangedNotification");
    }
}
