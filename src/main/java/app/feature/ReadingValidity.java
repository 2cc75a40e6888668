/*
 * Validity of a reading, with too much ambient light as a separate cause.
 */
package app.feature;

public enum ReadingValidity
{
   VALID, AMBIENT_LIGHT_TOO_HIGH, INVALID
}
