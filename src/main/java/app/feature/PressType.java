package app.feature;

/**
 * Button press kinds, as passed to ControlCallback.onFault.
 */
public enum PressType
{
  DOUBLE, LONG, SINGLE
}
