/*
 * Classifies Wahoo apps and ELEMNT head units by int code and converts between forms. An app token
 * string or a CruxBoltType value becomes a code, and a code becomes a code name, a display name, a
 * device product code, a log-file prefix or a cloud flag. fromAppToken searches for the names from
 * getAppCodeName, so renaming one changes token matching. Every method that takes a code reports
 * codes outside its cases through Logger.logAssert before falling back to "", APPLICATION or
 * false.
 */
package com.ralrevio.crux.sensor;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.ralrevio.crux.product_specific.bolt.CruxBoltType;

import app.logging.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxWahooProductTypeApp {

    @Retention(RetentionPolicy.SOURCE)
    // @formatter:off
    @IntDef({
            ELEMNT,
            ELEMNT_BOLT,
            ELEMNT_MINI,
            ELEMNT_RIVAL,
            ELEMNT_ROAM,
            BACA,
            BICA,
			UBERDROID,
			UBER,
			RUNFITDROID,
			RUNFIT,
			SMWDROID,
			SMW,
			UTILDROID,
			UNKNOWN,
            ELEMNT_BOLT2
    })
    // @formatter:on
    public @interface CruxWahooProductTypeAppEnum {
    }

	public static final int ELEMNT = 0;
	public static final int ELEMNT_BOLT = 1;
	public static final int ELEMNT_MINI = 2;
	public static final int ELEMNT_RIVAL = 3;
	public static final int ELEMNT_ROAM = 4;
	public static final int ELEMNT_BOLT2 = 15;
	public static final int BACA = 5;
	public static final int BICA = 6;
	public static final int UBERDROID = 7;
	public static final int UBER = 8; // aka FITNESS
	public static final int RUNFITDROID = 9;
	public static final int RUNFIT = 10;
	public static final int SMWDROID = 11;
	public static final int SMW = 12;
	public static final int UTILDROID = 13; // aka UTILITY App
	public static final int UNKNOWN = 14;

	/**
	 * Checks run in a fixed order and the first code name found anywhere in the token wins,
	 * matched case-sensitively. Longer names that contain a shorter one are tested first: "ELEMNT
	 * MINI" before "ELEMNT", "UBERDROID" before "UBER", "RUNFITDROID" before "RUNFIT" and
	 * "7MWDROID" before "7MW". For example, "7MWDROID 1.2" gives SMWDROID, not SMW. A token that
	 * matches nothing, including the empty string, gives UNKNOWN.
	 */
	@CruxWahooProductTypeAppEnum
	public static int fromAppToken(@NonNull String appToken) {

		if (appToken.contains(getAppCodeName(ELEMNT_BOLT)))
			return ELEMNT_BOLT;

		if (appToken.contains(getAppCodeName(ELEMNT_BOLT2)))
			return ELEMNT_BOLT2;

		if (appToken.contains(getAppCodeName(ELEMNT_MINI)))
			return ELEMNT_MINI;

		if (appToken.contains(getAppCodeName(ELEMNT_RIVAL)))
			return ELEMNT_RIVAL;

		if (appToken.contains(getAppCodeName(ELEMNT_ROAM)))
			return ELEMNT_ROAM;

		// This check must come before ELEMNT because the alternate text "ELEMNT APP", the display
		// name of BICA and BACA, also contains "ELEMNT".
		if (appToken.contains(getAppCodeName(BICA)) || appToken.contains("ELEMNT APP"))
			return BICA;

		if (appToken.contains(getAppCodeName(ELEMNT)))
			return ELEMNT;

		if (appToken.contains(getAppCodeName(BACA)))
			return BACA;

		if (appToken.contains(getAppCodeName(UBERDROID)))
			return UBERDROID;

		// "FITNESS", the display name getAppNiceName gives, is also accepted; tokens containing
		// "UBERDROID" were already caught above.
		if (appToken.contains(getAppCodeName(UBER)) || appToken.contains("FITNESS"))
			return UBER;

		if (appToken.contains(getAppCodeName(RUNFITDROID)))
			return RUNFITDROID;

		if (appToken.contains(getAppCodeName(RUNFIT)))
			return RUNFIT;

		if (appToken.contains(getAppCodeName(SMWDROID)))
			return SMWDROID;

		if (appToken.contains(getAppCodeName(SMW)))
			return SMW;

		if (appToken.contains(getAppCodeName(UTILDROID)))
			return UTILDROID;

		return UNKNOWN;
	}

	/**
	 * Gives the text that fromAppToken searches for; SMWDROID and SMW use "7MWDROID" and "7MW". A
	 * code with no case falls out of the switch, is logged and yields "".
	 */
	@NonNull
	public static String getAppCodeName(@CruxWahooProductTypeAppEnum int app) {
	    switch (app) {
	        case ELEMNT: return "ELEMNT";
			case ELEMNT_BOLT: return "ELEMNT BOLT";
			case ELEMNT_MINI: return "ELEMNT MINI";
			case ELEMNT_RIVAL: return "ELEMNT RIVAL";
			case ELEMNT_ROAM: return "ELEMNT ROAM";
            case BACA: return "BACA";
            case BICA: return "BICA";
			case UBERDROID: return "UBERDROID";
			case UBER: return "UBER";
			case RUNFITDROID: return "RUNFITDROID";
			case RUNFIT: return "RUNFIT";
			case SMWDROID: return "7MWDROID";
			case SMW: return "7MW";
			case UTILDROID: return "UTILDROID";
			case UNKNOWN: return "UNKNOWN";
            case ELEMNT_BOLT2: return "ELEMNT BOLT2";
        }
        Logger.logAssert(app);
        return "";
    }

	/**
	 * Paired codes share one display name, so BICA and BACA both give "ELEMNT APP", and the name
	 * cannot be mapped back to a single code.
	 */
	@NonNull
	public static String getAppNiceName(@CruxWahooProductTypeAppEnum int app) {
        switch (app) {
            case ELEMNT: return "ELEMNT";
			case ELEMNT_BOLT: return "ELEMNT BOLT";
			case ELEMNT_MINI: return "ELEMNT MINI";
			case ELEMNT_RIVAL: return "ELEMNT RIVAL";
			case ELEMNT_ROAM: return "ELEMNT ROAM";
            case BICA:
            case BACA: return "ELEMNT APP";
			case UBERDROID:
			case UBER: return "FITNESS";
			case RUNFITDROID:
			case RUNFIT: return "RUNFIT";
			case SMWDROID:
			case SMW: return "7MW";
			case UTILDROID: return "UTILITY";
			case UNKNOWN: return "UNKNOWN";
            case ELEMNT_BOLT2: return "ELEMNT BOLT2";
        }
        Logger.logAssert(app);
        return "";
    }

	/**
	 * Get the CruxWahooProductType value that is the DEVICE equivalent
	 * (i.e. use our SW code for an app to determine the line item number for the device)
	 */
	public static int getCruxWahooProductTypeDevice(@CruxWahooProductTypeAppEnum int app) {
		// Head-unit codes map to their device numbers; for example ELEMNT_ROAM (4) gives
		// CruxWahooProductTypeDevice.ELEMNT_ROAM (37). Every app-only code gets APPLICATION (0),
		// and unlisted codes are logged first.
		switch (app) {
			case ELEMNT:      return CruxWahooProductTypeDevice.ELEMNT;
			case ELEMNT_BOLT: return CruxWahooProductTypeDevice.ELEMNT_BOLT;
			case ELEMNT_MINI: return CruxWahooProductTypeDevice.ELEMNT_MINI;
			case ELEMNT_RIVAL: return CruxWahooProductTypeDevice.ELEMNT_RIVAL;
			case ELEMNT_ROAM:return CruxWahooProductTypeDevice.ELEMNT_ROAM;
            case ELEMNT_BOLT2: return CruxWahooProductTypeDevice.ELEMNT_BOLT2;
            case BICA:
            case BACA:
			case UBERDROID:
			case UBER:
			case RUNFITDROID:
			case RUNFIT:
			case SMWDROID:
			case SMW:
			case UTILDROID:
			case UNKNOWN: break;
			default: Logger.logAssert(app);
		}
		return CruxWahooProductTypeDevice.APPLICATION;
	}

	/**
	 * ELEMNT, ELEMNT_BOLT, ELEMNT_ROAM and ELEMNT_BOLT2 share "BoltApp"; every unlisted code,
	 * ELEMNT_MINI and ELEMNT_RIVAL among them, is logged and gets "".
	 */
	@NonNull
    public static String getLogFileNamePrefix(@CruxWahooProductTypeAppEnum int app) {
        switch (app) {
            case BACA: return "BACA";
			case ELEMNT:
			case ELEMNT_BOLT:
			case ELEMNT_ROAM:
			case ELEMNT_BOLT2: return "BoltApp";
			case UBERDROID: return "RalreVio";
			case RUNFITDROID: return "RunFit";
			case UTILDROID: return "WahooUtility";
			default: Logger.logAssert(app);
		}
		return "";
	}

	/**
	 * Cloud apps (UBER, BACA, etc.) report true; device apps and all others report false.
	 */
	public static boolean isCloudApp(@CruxWahooProductTypeAppEnum int app) {
		// The RUNFIT, SMW and UTILDROID codes and UNKNOWN return false silently, while codes
		// outside every case are logged before the same false.
		switch (app) {
			case ELEMNT:
			case ELEMNT_BOLT:
			case ELEMNT_MINI:
			case ELEMNT_RIVAL:
			case ELEMNT_ROAM:
			case ELEMNT_BOLT2: return false;
            case BICA:
            case BACA:
			case UBERDROID:
			case UBER: return true;
			case RUNFITDROID:
			case RUNFIT:
			case SMWDROID:
			case SMW:
			case UTILDROID:
			case UNKNOWN: break;
			default: Logger.logAssert(app);
		}
		return false;
	}

	/**
	 * The parameter has no IntDef; any value other than the six listed CruxBoltType constants
	 * gives UNKNOWN without logging.
	 */
	public static @CruxWahooProductTypeAppEnum int fromCruxBoltType(int boltType) {
		switch (boltType) {
			case CruxBoltType.ELEMNT: return CruxWahooProductTypeApp.ELEMNT;
			case CruxBoltType.BOLT: return CruxWahooProductTypeApp.ELEMNT_BOLT;
			case CruxBoltType.MINI: return CruxWahooProductTypeApp.ELEMNT_MINI;
			case CruxBoltType.RIVAL: return CruxWahooProductTypeApp.ELEMNT_RIVAL;
			case CruxBoltType.ROAM: return CruxWahooProductTypeApp.ELEMNT_ROAM;
			case CruxBoltType.BOLT2: return CruxWahooProductTypeApp.ELEMNT_BOLT2;
			default: return UNKNOWN;
		}
	}
}
