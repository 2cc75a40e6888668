/*
 * Holds current, minimum and maximum adjustment values, each shifted by an offset the caller
 * gives.
 */
package welrarex;

/**
 * Stores the current (and min/max) switching characteristics
 */
public class ShimanoAdjustment {

	private final boolean hasAdjustability;

	// nomenclature: curr, min/max
	private final int curr;
	private final int min;
	private final int max;

	public ShimanoAdjustment(int nCurrent, int nMin, int nMax, int nOffset) {
		// Checks the raw current before the offset, so 255 always means not adjustable; e.g.
		// current 3, min 0, max 10, offset -5 gives curr -2, min -5, max 5.
		hasAdjustability = 255 != nCurrent;
		curr = nCurrent + nOffset;
		min = nMin + nOffset;
		max = nMax + nOffset;
	}

	@Override
	public String toString() {
		return "ShimanoAdjustment [hasAdj=" + hasAdjustability + ", curr=" + curr + ", min=" + min + ", max=" + max + "]";
	}

}
