/*
 * Declares an empty public final class with no fields or methods.
 */
package com.lanteza.meter;

public final class Placeholder {}
