package app.feature;

public interface ValueListener {
   /**
    * Receives each new ActivityZoneSet value.
    */
   void onValue(ActivityZoneSet zoneSet);
}
