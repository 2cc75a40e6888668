/*
 * Telemetry source of battery status, which is a BatteryLevel with a millisecond time. The status
 * is pushed to a BatteryStatusListener or read through getBatteryStatus.
 */
package app.feature;

import android.util.SparseArray;
import app.logging.Logger;

public interface BatteryInfo extends Telemetry
{
  enum BatteryLevel
  {
    CRITICAL(0x00), LOW(0x01), GOOD(0x02), UNKNOWN(0xFF);

    private final int code;

    public static final BatteryLevel[] VALUES = values();

    private static SparseArray<BatteryLevel> CODE_MAP = new SparseArray<>();

    static
    {
      for (BatteryLevel level : VALUES)
      {
        // If Logger.logAssert returns, the put below replaces the earlier level with the later
        // one.
        if (CODE_MAP.indexOfKey(level.code) >= 0)
        {
          Logger.logAssert("Non unique code " + level.code);
        }
        CODE_MAP.put(level.code, level);
      }
    }

    private BatteryLevel(int code)
    {
      this.code = code;
    }

    public static BatteryLevel fromCode(int code)
    {
      return CODE_MAP.get(code);
    }

    /**
     * True when this level ranks above the argument in the order CRITICAL, LOW, GOOD. For example,
     * GOOD with LOW gives true and LOW with GOOD gives false. UNKNOWN gives true for any argument,
     * and CRITICAL gives false.
     */
    public boolean isWorseThan(BatteryLevel level)
    {
      switch (this)
      {
      case CRITICAL:
        break;
      case LOW:
        if (level == BatteryLevel.CRITICAL)
          return true;
        break;
      case GOOD:
        switch (level)
        {
        case CRITICAL:
        case LOW:
          return true;
        }
        break;
      case UNKNOWN:
        return true;
      }
      return false;
    }
  }

  interface BatteryStatus2 extends Timestamped
  {
    BatteryLevel getLevel();
  }

  interface BatteryStatusListener
  {
    void onBatteryStatus(BatteryStatus2 status);
  }

  BatteryStatus2 getBatteryStatus();
}
