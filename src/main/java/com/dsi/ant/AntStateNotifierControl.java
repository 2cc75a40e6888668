/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package com.dsi.ant;

public class AntStateNotifierControl {
}
