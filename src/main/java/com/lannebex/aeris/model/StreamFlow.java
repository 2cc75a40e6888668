/*
 * Holds stream flow in CFS and CMS and height in FT and M.
 */
package com.lannebex.aeris.model;

public class StreamFlow {
	public Number flowCFS;
	public Number flowCMS;
	public Number heightFT;
	public Number heightM;
}
