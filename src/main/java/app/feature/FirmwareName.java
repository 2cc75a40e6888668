package app.feature;

/**
 * The parts of a device whose firmware version is reported by name.
 */
public enum FirmwareName
{
   /**
    * The only member, standing for the whole device.
    */
   DEVICE
}
