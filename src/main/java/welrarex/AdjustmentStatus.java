package welrarex;

/**
 * The manner in which an adjustment can be changed
 */
public enum AdjustmentStatus {
	UNAVAILABLE, VALID, NO_FEATURE;

	/**
	 * Translates an integer to an adjustment status
	 * 
	 * @param nVal The value to translate
	 * @return The translated status
	 */
	public static AdjustmentStatus fromValue(int nVal) {
		// 0 means unavailable, 255 means the feature is absent, and every other value is valid.
		return 0 == nVal ? UNAVAILABLE : 255 == nVal ? NO_FEATURE : VALID;
	}
}
