/*
 * Bundles a distance, short flags and a RunState, with no behavior.
 */
package com.lanteza.meter;

final class Sample {
	float distance;
	short flags;
	RunState lap;
}
