package app.feature;

/**
 * Button press kinds, as passed to RflktListener.onButtonPressed.
 */
public enum PressType
{
  DOUBLE, LONG, SINGLE
}
