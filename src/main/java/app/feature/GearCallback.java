package app.feature;

/**
 * Receives gear and level changes. isNatural is passed with each gear.
 */
public interface GearCallback {
  void onGear(int gear, boolean isNatural);
  void onLevel(int level);
  void onGearState(int gear, boolean isNatural);
}
