/*
 * Catalogues sensor and display models, each under a persistent integer code and, for many, a list
 * of regular expressions tried against the advertised device name. Lookup by code goes through a
 * map built once when the enum initialises, while lookup by name scans the constants in
 * declaration order. getSensorType and fromSensorType translate between a model and its broader
 * DeviceType category, and the is... helpers group models by family for feature checks.
 */
package sensor.ant;

import android.util.SparseArray;

import app.connection.DeviceType;
import app.logging.Logger;

//***********************
//! Product/device type
//! - detected by code or by advertised name
//***********************
//!INDENT-OFF#
public enum ProductType
{
	// @formatter:off
	// IMPORTANT: NEVER CHANGE EXISTING CODES!
	BEETS_BLU(0, "^Beets BLU HRM1$"),
	CASIO_STB1000(1, "^CASIO STB-1000 $"),
	CATEYE_CSC(2, "^CATEYE_CSC$"),
	CATEYE_HR(3, "^CATEYE_HRM$"),
	CYCLEOPS_POWERCAL(4, "^PowerCal$"),
	CYCLEOPS_POWERTAP(5, "^powertap$"),
	KINETIC_IN_RIDE(6, "^InRide by Wahoo$"),
	MAGELLAN_BOISE(7, "^Boise$"),
	MAGELLAN_ECHO(8, "^Echo$"),
	MI_COACH_HRM(9, "^miCoach HRM$"),
	MIO_GLOBAL_ALPHA(10, "^ALPHA$", "^MIO GLOBAL$"),
	/**
	 * Constants declared with no patterns get an empty array from the varargs constructor, so
	 * fromName can never return them; they are reached by code, by fromSensorType or by direct
	 * reference.
	 */
	NORDIC_DFU_MODE(11),
	PEAR_HRM(12, "^PEAR V1.7$", "^PEAR V3.0$"),
	POLAR_RUN(13, "^Polar RUN [0-9a-fA-F]{8}$"),
	POWER_BEAM_PRO_BT(14, "^powerbeam$"),
	SCOSCHE_HRM(15, "^Scosche HRM"),
	SCOSCHE_SPEED_CADENCE(16, "^Scosche BlueSC"),
	SLEEP_RATE_HR(17, "^SleepRate BLE v1.2$"),
	SMART_EASE_HR(18, "^Smart Ease HR Strap$"),
	SPREE_FITNESS_MONITOR(19, "^Spree$"),
	/**
	 * The first pattern has no regex metacharacters and matches only that literal name; the second
	 * accepts Stages alone or Stages followed by a space and one to five digits or spaces, e.g.
	 * Stages 1234.
	 */
	STAGES_POWER(20, "stages_power_meter", "^Stages( [0-9 ]{1,5})?$"),
	TACX_SATORI(21, "^Tacx Satori"),
	TIMEX_M054(22, "^TIMEX [0-9a-fA-F]{4}$", "^RUNx50 [0-9a-fA-F]{4}$"),
	VIIIIVA_4IIII_HRM(23, "^Viiiiva[0-9a-fA-F]{4}$"),
	WAHOO_BALANCE(24, "^Wahoo Scale.*"),
	WAHOO_BLUEHR(25, "^Wahoo HRM.*"),
	WAHOO_BLUESC(26, "^Wahoo BlueSC.*", "^Wahoo BlueSC [0-9a-fA-F]{4}$"),
	WAHOO_ELEMNT(27, "^ELEMNT [0-9a-fA-F]{4}", "^ELEMNT [0-9a-fA-F]{6}"),
	WAHOO_ELEMNT_MINI(55, "^ELEMNT MINI [0-9a-fA-F]{4}", "^ELEMNT MINI [0-9a-fA-F]{6}"),
	WAHOO_ELEMNT_BOLT(56, "^ELEMNT BOLT [0-9a-fA-F]{4}", "^ELEMNT BOLT [0-9a-fA-F]{6}"),
	WAHOO_ELEMNT_BOLT2(84, "^ELEMNT BOLT2 [0-9a-fA-F]{6}"),
	WAHOO_ELEMNT_RIVAL(60, "^ELEMNT RIVAL [0-9a-fA-F]{6}"),
	// kickr dev_id: 4 or 5 digits
	WAHOO_KICKR(28, "^Wahoo KICKR [0-9a-fA-F]{4,5}$", "^Wahoo KICKR$"),
	WAHOO_KICKR_SNAP(46, "^KICKR SNAP [0-9a-fA-F]{4}$"),
	WAHOO_RFLKT(29, "^RFLKT$"),
	WAHOO_RFLKT_PLUS(30, "^RFLKT\\+$"),
	/**
	 * The CADENCE pattern accepts only uppercase hex suffixes: Wahoo CADENCE 1A2B matches, Wahoo
	 * CADENCE 1a2b does not.
	 */
	WAHOO_RPM(31, "^Wahoo Cadence Pod$", "^Wahoo CADENCE( [0-9A-F]{4,5})?$", "^RPM$", "^RPM [0-9a-fA-F]{4}$"),
	WAHOO_TICKR(32, "^TICKR$", "^TICKR [0-9a-fA-F]{4}$"),
	WAHOO_TICKR_RUN(33, "^TICKR RUN$", "^TICKR RUN [0-9a-fA-F]{4}$"),
	WAHOO_TICKR_X(34, "^TICKR X$", "^TICKR X [0-9a-fA-F]{4}$"),
	WAHOO_TICKR_FIT(63, "^TICKR FIT [0-9a-fA-F]{4}$"),
	GENERIC_BIKE_CADENCE(35),
	GENERIC_BIKE_POWER(36), // no name detection!
	GENERIC_BIKE_SPEED(37),
	GENERIC_BIKE_SPEED_CADENCE(38),
	GENERIC_FOOTPOD(39),
	GENERIC_HEARTRATE(40),
	GENERIC_FITNESS_EQUIPMENT(47),
	GENERIC_GEAR_SELECTION(50),
	GENERIC_MUSCLE_OXYGEN(49),
	GENERIC_TYRE_PRESSURE(68),
	SHIMANO_DI2(48),
	INTERNAL_ACCELEROMETER(41),
	INTERNAL_BAROMETER(42),
	INTERNAL_GPS(43),
	INTERNAL_TEMPERATURE(44),
	ANCS(45),
	WAHOO_RPM_SPEED(51, "^Wahoo SPEED( [0-9A-F]{4,5})?$"),
	POWERTAP_P1_RIGHT(52, "^powertap P1.R$"),
	POWERTAP_P1_LEFT(53, "^powertap P1.L$"),
	POLAR_LOOK_KEO(54, "^Polar PWR [0-9a-fA-F]{8}$"),
	WAHOO_DFU(57),
	_2INPOWER(58, "^2INpower_[0-9]*$"),
	POWER2MAX_NG(59, "^P2M NG [0-9]*$", "^P2M_NG [0-9]*$"),
	POWERTAP_P1S(61, "^powertap P1.S$"),
	VIIIIVA_4IIII_PRECISION_PM(64, "^PRECISION$"),
	WAHOO_KICKR_CLIMB(65, "^KICKR CLIMB [0-9a-fA-F]{4}$"),
	ASSIOMA_PM_UNO(66, "^ASSIOMA([0-9]*)U$"),
	TACX_NEO(67, "^Tacx Neo [0-9]*$"),
	ELITE_DIRETO(69, "^DI$"),
	WAHOO_HEADWIND(70, "^HEADWIND [0-9a-fA-F]{4}$"),
	WAHOO_KICKR_CORE(71, "^KICKR CORE [0-9a-fA-F]{4}$"),
	FITIF_PM(72, "^Fitif Power!?"),
	PIONEER_PM(73),
	WAHOO_KICKR_BIKE(74, "^KICKR BIKE( [0-9A-F]{4,5})?$"),
	WAHOO_ELEMNT_ROAM(75, "^ELEMNT ROAM [0-9a-fA-F]{6}"),
	ASSIOMA_PM_LEFT(76, "^ASSIOMA([0-9]*)L$"),
	ASSIOMA_PM_RIGHT(77, "^ASSIOMA([0-9]*)R$"),
	GARMIN_VECTOR_3(78, "^V3 BLE:([0-9]*)$"),
	GENERIC_BIKE_RADAR(79),
	ANGI(80),
	GENERIC_LEV(81),
	INTERNAL_PPG(82),
	WAHOO_POWER_PEDALS(83, "^POWER PEDALS [0-9a-fA-F]{4}$"),
	;
	// @formatter:on
	//!INDENT+
	
	public static final ProductType[] VALUES = values();
	
	/**
	 * Codes are unique but sparse and declared out of numeric order (27 is followed by 55), so an
	 * int-keyed SparseArray is used rather than an array indexed by code.
	 */
	private static final SparseArray<ProductType> CODE_MAP = new SparseArray<>();
	
	/**
	 * Static initialisers run in textual order, so every constant and VALUES already exist here; a
	 * repeated code throws AssertionError and fails initialisation of the whole enum instead of
	 * letting put overwrite the earlier entry.
	 */
	static
	{
		for (ProductType value : VALUES)
		{
			if (CODE_MAP.indexOfKey(value.code) >= 0)
			{
				throw new AssertionError("Non unique code " + value);
			}
			CODE_MAP.put(value.code, value);
		}
	}
	
	//-------------------------------------------------------------------------
	
	public static ProductType fromCode(int code)
	{
		// Returns null for a code no constant uses, e.g. 62, so callers restoring a stored code
		// must handle null.
		return CODE_MAP.get(code);
	}
	
	//***** detect device type from name
	private final String[] patterns;
	
	//***** detect device type from code
	private final int code;
	
	ProductType(int code, String... patterns)
	{
		this.code = code;
		this.patterns = patterns;
	}
	
	/**
	 * Tries constants in declaration order and, within each, patterns in listed order, returning
	 * the first match; String.matches requires the pattern to cover the entire name. For example
	 * TICKR X 1A2B fails WAHOO_TICKR's patterns, because X is not a hex digit, and then matches
	 * WAHOO_TICKR_X. Reordering constants can change the winner when patterns overlap.
	 */
	public static ProductType fromName(String name)
	{
		if (name == null)
		{
			return null;
		}
		for (ProductType type : ProductType.VALUES)
		{
			for (String pattern : type.patterns)
			{
				if (name.matches(pattern))
				{
					return type;
				}
			}
		}
		// Unmatched names yield null.
		return null;
	}
	
	//-------------------------------------------------------------------------
	
	static ProductType fromSensorType(DeviceType sensorType)
	{
		// A null sensorType throws NullPointerException from the enum switch. For each listed
		// category, getSensorType on the returned constant gives the same DeviceType back, except
		// ANCS and DFU, whose constants map to null.
		switch (sensorType)
		{
			case BIKE_POWER:
				return GENERIC_BIKE_POWER;
			case BIKE_SPEED_CADENCE:
				return GENERIC_BIKE_SPEED_CADENCE;
			case DISPLAY:
				return WAHOO_RFLKT;
			case FOOTPOD:
				return GENERIC_FOOTPOD;
			case HEARTRATE:
				return GENERIC_HEARTRATE;
			case MUSCLE_OXYGEN:
				return GENERIC_MUSCLE_OXYGEN;
			case TYRE_PRESSURE:
				return GENERIC_TYRE_PRESSURE;
			case GEAR_SELECTION:
				return GENERIC_GEAR_SELECTION;
			case BIKE_CADENCE:
				return GENERIC_BIKE_CADENCE;
			case BIKE_SPEED:
				return GENERIC_BIKE_SPEED;
			case ELEMNT:
				return WAHOO_ELEMNT;
			case GPS:
				return INTERNAL_GPS;
			case BAROM:
				return INTERNAL_BAROMETER;
			case TEMP:
				return INTERNAL_TEMPERATURE;
			case ACCEL:
				return INTERNAL_ACCELEROMETER;
			case ANCS:
				return ANCS;
			case FITNESS_EQUIP:
				return GENERIC_FITNESS_EQUIPMENT;
			case DFU:
				return WAHOO_DFU;
			case HEADWIND:
				return WAHOO_HEADWIND;
			case BIKE_RADAR:
				return GENERIC_BIKE_RADAR;
			case LEV:
				return GENERIC_LEV;
			// Unmapped categories are logged as an assertion and fall back to INTERNAL_GPS, so
			// this method never returns null.
			default:
				Logger.logAssert(sensorType);
				return INTERNAL_GPS;
		}
	}
	
	//-------------------------------------------------------------------------
	
	public int getCode()
	{
		return code;
	}
	
	/**
	 * Several models share one category, and trainers are split: KICKR models report BIKE_POWER
	 * while TACX_NEO, ELITE_DIRETO and WAHOO_KICKR_CLIMB report FITNESS_EQUIP.
	 */
	public DeviceType getSensorType()
	{
		switch (this)
		{
			case WAHOO_ELEMNT:
			case WAHOO_ELEMNT_BOLT:
			case WAHOO_ELEMNT_BOLT2:
			case WAHOO_ELEMNT_ROAM:
			case WAHOO_ELEMNT_MINI:
			case WAHOO_ELEMNT_RIVAL:
				return DeviceType.ELEMNT;
			
			case GENERIC_BIKE_CADENCE:
			case WAHOO_RPM:
				return DeviceType.BIKE_CADENCE;
			
			case GENERIC_BIKE_POWER:
			case WAHOO_KICKR:
			case WAHOO_KICKR_SNAP:
			case WAHOO_KICKR_CORE:
			case WAHOO_KICKR_BIKE:
			case TACX_SATORI:
			case CYCLEOPS_POWERCAL:
			case CYCLEOPS_POWERTAP:
			case KINETIC_IN_RIDE:
			case STAGES_POWER:
			case POWERTAP_P1_RIGHT:
			case POWERTAP_P1_LEFT:
			case POLAR_LOOK_KEO:
			case _2INPOWER:
			case POWER2MAX_NG:
			case POWERTAP_P1S:
			case VIIIIVA_4IIII_PRECISION_PM:
			case ASSIOMA_PM_UNO:
			case ASSIOMA_PM_LEFT:
			case ASSIOMA_PM_RIGHT:
			case PIONEER_PM:
			case FITIF_PM:
			case GARMIN_VECTOR_3:
			case WAHOO_POWER_PEDALS:
				return DeviceType.BIKE_POWER;
			
			case GENERIC_BIKE_SPEED:
			case WAHOO_RPM_SPEED:
				return DeviceType.BIKE_SPEED;
			
			case GENERIC_BIKE_SPEED_CADENCE:
			case WAHOO_BLUESC:
			case CATEYE_CSC:
			case SCOSCHE_SPEED_CADENCE:
				return DeviceType.BIKE_SPEED_CADENCE;
			
			case GENERIC_FOOTPOD:
				return DeviceType.FOOTPOD;
			
			case GENERIC_HEARTRATE:
			case WAHOO_TICKR:
			case WAHOO_TICKR_RUN:
			case WAHOO_TICKR_X:
			case WAHOO_TICKR_FIT:
			case WAHOO_BLUEHR:
			case BEETS_BLU:
			case CATEYE_HR:
			case MI_COACH_HRM:
			case MIO_GLOBAL_ALPHA:
			case PEAR_HRM:
			case POLAR_RUN:
			case POWER_BEAM_PRO_BT:
			case SCOSCHE_HRM:
			case SLEEP_RATE_HR:
			case SMART_EASE_HR:
			case SPREE_FITNESS_MONITOR:
			case VIIIIVA_4IIII_HRM:
				return DeviceType.HEARTRATE;
			
			case GENERIC_GEAR_SELECTION:
			case SHIMANO_DI2:
				return DeviceType.GEAR_SELECTION;
			
			case GENERIC_MUSCLE_OXYGEN:
				return DeviceType.MUSCLE_OXYGEN;
			
			case GENERIC_FITNESS_EQUIPMENT:
			case TACX_NEO:
			case ELITE_DIRETO:
			case WAHOO_KICKR_CLIMB:
				return DeviceType.FITNESS_EQUIP;
			
			case GENERIC_TYRE_PRESSURE:
				return DeviceType.TYRE_PRESSURE;
			
			case WAHOO_RFLKT:
			case WAHOO_RFLKT_PLUS:
			case CASIO_STB1000:
			case MAGELLAN_BOISE:
			case MAGELLAN_ECHO:
			case TIMEX_M054:
				return DeviceType.DISPLAY;
			
			case WAHOO_BALANCE:
			case WAHOO_DFU:
			case NORDIC_DFU_MODE:
			case ANCS:
				// These four constants have no DeviceType, so callers must accept null.
				return null;
				
			case WAHOO_HEADWIND:
				return DeviceType.HEADWIND;
			
			case INTERNAL_ACCELEROMETER:
				return DeviceType.ACCEL;
			
			case INTERNAL_BAROMETER:
				return DeviceType.BAROM;
			
			case INTERNAL_GPS:
				return DeviceType.GPS;
			
			case INTERNAL_TEMPERATURE:
				return DeviceType.TEMP;
			
			case GENERIC_BIKE_RADAR:
				return DeviceType.BIKE_RADAR;
			
			case GENERIC_LEV:
				return DeviceType.LEV;
		}
		// Reached by constants with no case above, such as ANGI and INTERNAL_PPG: the gap is
		// logged and null is returned, the same result as the four listed no-category constants.
		Logger.logAssert(this);
		return null;
	}
	
	//***** helpers
	
	public boolean isElemnt()
	{
		switch (this)
		{
			default:
				return false;
			case WAHOO_ELEMNT:
			case WAHOO_ELEMNT_MINI:
			case WAHOO_ELEMNT_ROAM:
			case WAHOO_ELEMNT_BOLT:
			case WAHOO_ELEMNT_BOLT2:
			case WAHOO_ELEMNT_RIVAL:
				return true;
		}
	}
	
	/**
	 * WAHOO_KICKR_BIKE counts only when the caller passes true; the other three KICKR models count
	 * regardless of the flag, and every other constant returns false.
	 */
	public boolean isKickrWithFlag(boolean is2_0)
	{
		switch (this)
		{
			default:
				return false;
			case WAHOO_KICKR_BIKE:
				return is2_0;
			case WAHOO_KICKR:
			case WAHOO_KICKR_SNAP:
			case WAHOO_KICKR_CORE:
				return true;
		}
	}
	
	public boolean isRflkt()
	{
		switch (this)
		{
			default:
				return false;
			case WAHOO_RFLKT:
			case WAHOO_RFLKT_PLUS:
				return true;
		}
	}
	
	//-------------------------------------------------------------------------
	
	public boolean isTrainer()
	{
		// Covers the KICKR family except KICKR_CLIMB, plus other brands' trainers and the generic
		// fitness-equipment type.
		switch (this)
		{
			case WAHOO_KICKR:
			case WAHOO_KICKR_SNAP:
			case WAHOO_KICKR_CORE:
			case WAHOO_KICKR_BIKE:
			case TACX_SATORI:
			case TACX_NEO:
			case ELITE_DIRETO:
			case GENERIC_FITNESS_EQUIPMENT:
				return true;
			default:
				return false;
		}
	}
	
	/**
	 * Narrower than isTrainer: passing true admits all four KICKR models including KICKR_BIKE,
	 * plus KICKR_CLIMB, while trainers such as TACX_NEO report false.
	 */
	public boolean isErgCapable()
	{
		return (this == WAHOO_KICKR_CLIMB) || isKickrWithFlag(true);
	}
	//!INDENT-OFF#
}
//!INDENT+
//*eof*
