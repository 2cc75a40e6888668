package app.feature;

public interface ValueListener {
   /**
    * Receives each new GearState value.
    */
   void onValue(GearState zoneSet);
}
