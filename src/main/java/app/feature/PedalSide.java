/*
 * Pedal positions: two left, two right and a center.
 */
package app.feature;

public enum PedalSide
{
  LEFT_1, LEFT_2, RIGHT_1, RIGHT_2, CENTER
}
