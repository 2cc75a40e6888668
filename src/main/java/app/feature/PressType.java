package app.feature;

/**
 * Button press kinds, as passed to ControlCallback.onButtonPressed.
 */
public enum PressType
{
  DOUBLE, LONG, SINGLE
}
