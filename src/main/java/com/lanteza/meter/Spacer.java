/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.lanteza.meter;

class Spacer
{
}
