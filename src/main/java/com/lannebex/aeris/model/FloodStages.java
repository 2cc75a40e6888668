/*
 * Holds flood stage thresholds as primitive doubles, each level given in both FT and M fields,
 * with unset fields defaulting to 0.
 */
package com.lannebex.aeris.model;

public class FloodStages {
	public double actionFT;
	public double actionM;
	public double floodFT;
	public double floodM;
	public double moderateFT;
	public double moderateM;
	public double majorFT;
	public double majorM;
	public double lowthreshFT;
	public double lowthreshM;
}
