/*
 * Int codes for Wahoo and related devices, with a source-only IntDef and a converter from the
 * sensor.ant ProductType enum. CruxWahooProductTypeApp.getCruxWahooProductTypeDevice maps
 * head-unit apps onto the ELEMNT codes here and every other app onto APPLICATION.
 */
package com.ralrevio.crux.sensor;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import sensor.ant.ProductType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxWahooProductTypeDevice {

    @Retention(RetentionPolicy.SOURCE)
    // @formatter:off
    @IntDef({
            APPLICATION,
            KICKR,
			STAGES_POWER,
			RFLKT,
			RPM_CADENCE,
			RPM_SPEED,
			TICKR,
			TICKR_X,
			RFLKT_PLUS,
			TICKR_RUN,
			BLUE_SC,
			CAPSTONE,
			MAGELLAN_ECHO,
			MAGELLAN_BOISE,
			KICKR_SNAP,
            KICKR_BIKE,
			KICKR_CLIMB,
			TICKR_FIT,
			WAHOO_HEADWIND,
			KICKR_CORE,
			ELEMNT,
			ELEMNT_BOLT,
			ELEMNT_MINI,
			ELEMNT_RIVAL,
            ELEMNT_ROAM,
            ELEMNT_BOLT2,
			SPINR_SC,
            GEM_CSAFE_DIAGNOSTIC,
            GEM_ASSAULT_AIR_BIKE,
			COREHF_GYM_CONNECT,
			GYM_ID,
			GEMSAFE_GEMSETST,
			GEMSAFE,
			GEMNFC_GEMSAFE,
			MINI_GPS
    })
    // @formatter:on
    public @interface CruxWahooProductTypeDeviceEnum {
    }

	/**
	 * Codes are assigned by hand and are not contiguous: 4, 5, 12, 20, 21, 24, 25, 41 and 42 are
	 * unused, and the declaration order differs from numeric order, so a new code must be checked
	 * against the whole list.
	 */
	public static final int APPLICATION = 0;
	public static final int KICKR = 1;
	public static final int STAGES_POWER = 2;
	public static final int RFLKT = 3;
    public static final int RPM_CADENCE = 6;
	public static final int RPM_SPEED = 26;
	public static final int TICKR = 7;
	public static final int TICKR_X = 8;
	public static final int RFLKT_PLUS = 9;
	public static final int TICKR_RUN = 10;
	public static final int BLUE_SC = 11;
	public static final int CAPSTONE = 13;
	public static final int MAGELLAN_ECHO = 14;
	public static final int MAGELLAN_BOISE = 15;
	public static final int KICKR_SNAP = 16;
	public static final int ELEMNT = 28;
	public static final int ELEMNT_BOLT = 31;
	public static final int KICKR_BIKE = 32;
	public static final int ELEMNT_RIVAL = 33;
	public static final int KICKR_CLIMB = 34;
	public static final int TICKR_FIT = 35;
	public static final int WAHOO_HEADWIND = 39;

	public static final int ELEMNT_MINI = 30;
	public static final int ELEMNT_BOLT2 =  43;
	public static final int ELEMNT_ROAM =  37;
	public static final int KICKR_CORE =  40;

	public static final int SPINR_SC = 19;

	public static final int MINI_GPS = 38;

	public static final int GEM_CSAFE_DIAGNOSTIC = 27;
	public static final int GEM_ASSAULT_AIR_BIKE = 29;

	public static final int COREHF_GYM_CONNECT = 17;
	public static final int GYM_ID = 18;
	public static final int GEMSAFE_GEMSETST = 22;
	public static final int GEMSAFE = 23;
	public static final int GEMNFC_GEMSAFE = 36;

	/**
	 * Returns a boxed Integer so that ProductType values with no case here yield null, and callers
	 * must check for null before unboxing. APPLICATION, STAGES_POWER, CAPSTONE, SPINR_SC,
	 * MINI_GPS, GYM_ID and the GEM and COREHF codes are never returned by this method.
	 */
	public static @Nullable Integer fromProductType(@NonNull ProductType productType) {
		switch (productType) {
			// Most cases keep the ProductType name minus its WAHOO_ prefix, but WAHOO_RPM gives
			// RPM_CADENCE and WAHOO_BLUESC gives BLUE_SC.
			case WAHOO_KICKR:         return KICKR;
			case WAHOO_RFLKT:         return RFLKT;
			case WAHOO_RPM:           return RPM_CADENCE;
			case WAHOO_RPM_SPEED:     return RPM_SPEED;
			case WAHOO_TICKR:         return TICKR;
			case WAHOO_TICKR_X:       return TICKR_X;
			case WAHOO_RFLKT_PLUS:    return RFLKT_PLUS;
			case WAHOO_TICKR_RUN:     return TICKR_RUN;
			case WAHOO_BLUESC:        return BLUE_SC;
			case MAGELLAN_ECHO:       return MAGELLAN_ECHO;
			case MAGELLAN_BOISE:      return MAGELLAN_BOISE;
			case WAHOO_KICKR_SNAP:    return KICKR_SNAP;
			case WAHOO_ELEMNT:        return ELEMNT;
			case WAHOO_ELEMNT_BOLT:   return ELEMNT_BOLT;
			case WAHOO_ELEMNT_BOLT2:  return ELEMNT_BOLT2;
			case WAHOO_ELEMNT_ROAM:  return ELEMNT_ROAM;
			case WAHOO_ELEMNT_MINI:   return ELEMNT_MINI;
			case WAHOO_ELEMNT_RIVAL:  return ELEMNT_RIVAL;
			case WAHOO_KICKR_CLIMB:   return KICKR_CLIMB;
			case WAHOO_TICKR_FIT:     return TICKR_FIT;
			case WAHOO_HEADWIND:      return WAHOO_HEADWIND;
			case WAHOO_KICKR_CORE: 	return KICKR_CORE;
			case WAHOO_KICKR_BIKE: return KICKR_BIKE;
	        default: return null;
        }
    }


}
