/*
 * Maps each profile type between its int constant and its string key, and tests which release
 * tiers a type belongs to. The int constants are used as plain ints marked with the source-only
 * CruxAppProfileTypeEnum annotation, so nothing limits callers to the five defined values at run
 * time.
 */
package com.ralrevio.crux.data_types;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.logging.Logger;

public class CruxAppProfileType {

	@Retention(RetentionPolicy.SOURCE)
	public @interface CruxAppProfileTypeEnum {}
	
	public static final int STD     = 0;
	public static final int BETA    = 1;
	public static final int ALPHA   = 2;
	public static final int DEV     = 3;
	public static final int FACTORY = 4;
	
	/**
	 * Returns a boxed Integer so that an unrecognized key can give null. A null key throws
	 * NullPointerException, because a String switch cannot take null.
	 */
	public static Integer fromKey(String key) {
		switch (key) {
		case "STD":      return STD;
		case "BETA":     return BETA;
		case "ALPHA":    return ALPHA;
		case "DEV":      return DEV;
		case "FACTORY":  return FACTORY;
		}
		return null;
	}
	
	public static String getKey(@CruxAppProfileTypeEnum int profileType) {
		switch (profileType) {
		case    STD: return "STD";
		case   BETA: return "BETA";
		case  ALPHA: return "ALPHA";
		case    DEV: return "DEV";
		case FACTORY: return "FACTORY";
		default:
		    // An undefined value is logged and rendered from its number, so 7 gives "UNKNOWN_7".
		    Logger.logAssertValue(profileType);
			return "UNKNOWN_" + profileType;
		}
	}
	
	/**
	 * Returns the same strings as getKey for every input, including the logged "UNKNOWN_"
	 * fallback.
	 */
	public static String toString(@CruxAppProfileTypeEnum int profileType) {
		switch (profileType) {
		case    STD: return "STD";
		case   BETA: return "BETA";
		case  ALPHA: return "ALPHA";
		case    DEV: return "DEV";
		case FACTORY: return "FACTORY";
		default:
            Logger.logAssertValue(profileType);
			return "UNKNOWN_" + profileType;
		}
	}
	
	/**
	 * Goes by case rather than by numeric order. FACTORY (4) is above DEV (3) but gives false.
	 */
	public static boolean isAlphaPlus(@CruxAppProfileTypeEnum int profileType) {
		switch (profileType) {
		case    ALPHA: return true;
		case    DEV:   return true;
		default:	   return false;
		}
	}
	
	/**
	 * True for BETA, ALPHA and DEV. STD and FACTORY give false.
	 */
	public static boolean isBetaPlus(@CruxAppProfileTypeEnum int profileType) {
		switch (profileType) {
		case   BETA:  return true;
		case  ALPHA:  return true;
		case    DEV:  return true;
		default: return false;
		}
	}
	
	public static boolean isDev(@CruxAppProfileTypeEnum int profileType) {
		return profileType == DEV;
	}
	
	public static boolean isStd(@CruxAppProfileTypeEnum int profileType) {
		return profileType == STD;
	}
	
}
