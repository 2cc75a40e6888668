/*
 * Kinds of split: by interval, per mile or per kilometre.
 */
package com.lanteza.meter;

enum SplitType {
	Interval,
	Mile,
	Kilometer
}
