/*
 * Null-tolerant string helpers.
 */
package app.util;

public final class Strings {
	
	public static final boolean areEqual(String lhs, String rhs) {
		
		// Covers both nulls and the same instance; a null lhs with a non-null rhs ends in
		// rhs.equals(null), which is false.
		if (lhs == rhs) {
			return true;
		}
		
		if (lhs != null) {
			return lhs.equals(rhs);
		}
		
		if (rhs != null) {
			return rhs.equals(lhs);
		}
		
		return false;
	}
	
	public static final boolean isEmpty(String x) {
		return x == null || x.length() == 0;
	}
	
	public static final boolean isNotEmpty(String x) {
		return !isEmpty(x);
	}
	
	public static final String safeToString(Object x) {
		return (x != null ? x.toString() : "null");
	}

}
