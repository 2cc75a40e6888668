package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

/**
 * Screen pages keyed by a stable numeric ID, for lookup from stored values.
 */
enum ScreenPage
{
   /**
    * Nothing displayed.
    */
   None(0),

   Blank(1),

   /**
    * Test layout.
    */
   Test(2),

   /**
    * Shows running statistics.
    */
   MainStats(3),

   /**
    * Shows running statistics and a map.
    */
   MainStatsAndMap(4),

   /**
    * Shows running statistics and an elevation graph.
    */
   ElevationStatsAndGraph(5),

   /**
    * Shows running statistics and a speed graph.
    */
   SpeedPaceStatsAndGraph(6),

   /**
    * Shows running statistics and a heart rate graph.
    */
   HeartRateStatsAndGraph(7),

   /**
    * Shows running statistics and a cycle cadence graph.
    */
   CycleCadenceStatsAndGraph(8),

   /**
    * Shows a map.
    */
   Map(9),

   /**
    * Shows speed and elevation graphs.
    */
   SpeedPaceGraphAndElevationGraph(10),

   /**
    * Shows a speed graph.
    */
   SpeedPaceGraph(11),

   /**
    * Shows a heart rate graph.
    */
   HeartRateGraph(12),

   /**
    * Shows a cycle cadence graph.
    */
   CycleCadenceGraph(13),

   /**
    * Shows splits.
    */
   Splits(14),

   /**
    * Shows intervals.
    */
   Intervals(15),

   /**
    * Shows heart rate zones.
    */
   HeartRateZones(16),

   Odometers(17),

   Workout(18),

   Progress(19),

   Music(20),

   LargeAndSmallStats(21),

   /**
    * Shows running statistics and a power graph.
    */
   PowerStatsAndGraph(22),

   /**
    * Shows a power graph.
    */
   PowerGraph(23),

   /**
    * Shows a power stats.
    */
   PowerStats(24),

   /**
    * Shows running statistics and a step cadence graph.
    */
   StepCadenceStatsAndGraph(25),

   /**
    * Shows a step cadence graph.
    */
   StepCadenceGraph(26),

   WeatherAndRoute(27),

   MainOverview(28),

   /**
    * Represents the upper limit of available views.
    */
   Limit(29);

   private final int id;

   ScreenPage(int value) {
      id = value;
   }

   /**
    * Gets the numeric ID associated with a page.
    *
    * @return The ID value.
    */
   int getId() {
      return id;
   }

   private final static SparseArray<ScreenPage> idLookup = new SparseArray<>();

   static {
      // The first constant for an ID wins, so a duplicate ID cannot replace an earlier entry.
      for (ScreenPage mode : EnumSet.allOf(ScreenPage.class)) {
         if (idLookup.get(mode.getId()) == null) idLookup.put(mode.getId(), mode);
      }
   }

   /**
    * Finds a screen view by its ID.
    * @param id The page ID.
    * @return The page, or null if not found.
    */
   static ScreenPage fromId(int id) {
      return idLookup.get(id);
   }

   /**
    * Returns true if the given screen mode is selectable.
    * @param page The screen mode.
    * @return True if the page is selectable.
    */
   static boolean isSelectable(ScreenPage page) {
      return (page != None && page != Limit);
   }
}
