/*
 * Names button events, including long, continued long and double presses.
 */
package app.feature;

public enum ButtonEvent
{
  PRESS, DOWN, UP, LONG_PRESS, LONG_PRESS_CONTINUE,
  DOUBLE_PRESS
}
