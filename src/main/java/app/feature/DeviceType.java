/*
 * Activity kinds of a device, each with an integer code. A code is looked up through a sparse
 * table that the static block fills once, after VALUES is set.
 */
package app.feature;

import android.util.SparseArray;

public enum DeviceType
{
  NONE(0x00), RUNNING(0x01), INDOOR_CYCLING(0x02),
  CYCLING(0x03), SWIMMING(0x04), X_COUNTING(0x05),
  RUNNING_FILTERED(0x06), ELLIPTICAL(0x07);

  private final int code;

  private static final SparseArray<DeviceType> TYPE_MAP = new SparseArray<>();

  public static final DeviceType[] VALUES = values();

  private DeviceType(int code)
  {
    this.code = code;
  }

  /**
   * Returns null for an unmapped code such as 0x08.
   */
  public static DeviceType fromCode(int code)
  {
    return TYPE_MAP.get(code);
  }

  static
  {
    for (DeviceType type : VALUES)
    {
      TYPE_MAP.put(type.getCode(), type);
    }
  }

  public int getCode()
  {
    return code;
  }
}
