/*
 * Mutable holder of three strings, with no behaviour.
 */
package com.lanteza.meter;

final class TripleStrings {
	String first;
	String second;
	String third;
}
