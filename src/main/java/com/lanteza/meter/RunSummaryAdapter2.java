/*
 * Supplies a meter pane with its rows of summary data, taken from an ActivityRowList built for the
 * list mode given at construction. For one grouped row, getRowAt turns the totals into localized
 * label and value pairs: totals, per-item averages, speed or pace, steps and cadence, heart rate,
 * cycle cadence and power. bindItem opens a modal detail screen for the chosen row. tooltipAt
 * shows the name of the first item in a group.
 */
package com.lanteza.meter;

import android.content.Context;

final class RunSummaryAdapter2 extends MeterPane {
   /**
    * Passed unchanged to ActivityRowList each time loadRows rebuilds the rows.
    */
   private final int listMode;

   RunSummaryAdapter2(Context context, int mode) {
      super(context);
      this.listMode = mode;
   }

   @Override
   void bindItem(int groupIndex, int itemIndex, TableCell cell) {
      Context context = this.getContext();
      // Nothing opens when the pane has no context or no rows have been loaded yet.
      if (context != null) {
         if (this.rows != null) {
            MeterRowList.MeterRow row = this.rows.findRow(groupIndex, itemIndex);
            // The row code picks the screen. A code of zero opens the run history route screen,
            // and any other code opens route info for that id. Both screens open modal.
            if (row.code == 0) {
               RunHistoryRouteActivity.RouteArgs intent = new RunHistoryRouteActivity.RouteArgs();
               intent.setRouteID(row.code);
               intent.setModal(true);
               intent.launch(context);
            } else {
               RouteInfoActivity.RouteInfoIntent intent = new RouteInfoActivity.RouteInfoIntent();
               intent.setRouteId(row.code);
               intent.setModal(true);
               intent.launch(context);
            }

         }
      }
   }

   @Override
   String tooltipAt(int index) {
      // Uses item 0 of the group, so the tooltip is the name of the group's first row.
      return this.rows.findRow(index, 0).name;
   }

   @Override
   StringPairList getRowAt(int groupIndex, int itemIndex) {
      MeterRowList.MeterRow item = this.rows.findRow(groupIndex, itemIndex);
      StringPairList rows = new StringPairList();
      Activity2 activity = item.getPreviousLap();
      // When the row has no previous lap, this returns an empty list, because every unit and label
      // below depends on that activity.
      if (activity != null) {
         boolean speedBased = activity.isSpeedBased();
         DistanceUnit2 units = activity.getDistanceUnit();
         // Energy rows, both the total and the average, appear only when the energy total is
         // positive.
         boolean hasEnergy = item.sumB > 0.0D;
         String summary;
         // sumZ is the item count shown in this first row. It is also the divisor for every
         // average below.
         String test = AppUtils.format("%d", item.sumZ);
         rows.add(AppUtils.localize("CalendarCount"), test);
         summary = AppUtils.formatDistance(units, item.sumW, false, true, true);
         rows.add(AppUtils.localize("distanceLabel"), summary);
         summary = TimeFormat.formatDuration(item.sumU, true);
         rows.add(activity.getTypeString("%sTimeLower"), summary);
         summary = AppUtils.formatElevation(units, item.sumZ2, true, true);
         rows.add(AppUtils.localize("ascentLabel"), summary);
         summary = AppUtils.formatElevation(units, item.sumA, true, true);
         rows.add(AppUtils.localize("descentLabel"), summary);
         if (hasEnergy) {
            summary = AppUtils.formatEnergy(item.sumB, !AppUtils.useCalories);
            rows.add(AppUtils.localize(AppUtils.useCalories ? "caloriesLabel" : "energyBurnLabel"), summary);
         }

         // Each total is divided by the count. For example, sumW 10000 over sumZ 4 gives 2500 to
         // format as the average distance.
         summary = AppUtils.formatDistance(units, item.sumW / item.sumZ, false, true, false);
         rows.add(AppUtils.localize("CalendarAverageDistance"), summary);
         summary = TimeFormat.formatDuration(item.sumU / item.sumZ, true);
         rows.add(activity.getTypeString("Average%sTimeLower"), summary);
         summary = AppUtils.formatElevation(units, item.sumZ2 / item.sumZ, true, false);
         rows.add(AppUtils.localize("CalendarAverageAscent"), summary);
         summary = AppUtils.formatElevation(units, item.sumA / item.sumZ, true, false);
         rows.add(AppUtils.localize("CalendarAverageDescent"), summary);
         if (hasEnergy) {
            summary = AppUtils.formatEnergy(item.sumB / item.sumZ, !AppUtils.useCalories);
            rows.add(AppUtils.localize(AppUtils.useCalories ? "CalendarAverageCalories" : "CalendarAverageEnergyBurn"), summary);
         }

         // Speed-based activities show average speed and fastest speed. The others show pace and
         // fastest pace, using minSpeed as the fastest pace value.
         if (speedBased) {
            summary = AppUtils.formatSpeed(units, AppUtils.computeSpeed(item.sumW, item.sumU), true);
            rows.add(AppUtils.localize("CalendarAverageSpeed"), summary);
            if (item.maxSpeed > 0.0D) {
               summary = AppUtils.formatSpeed(units, item.maxSpeed, true);
               rows.add(AppUtils.localize("fastestSpeedLabel"), summary);
            }
         } else {
            summary = AppUtils.formatPace(units, AppUtils.computePace(item.sumW, item.sumU), true);
            rows.add(AppUtils.localize("CalendarAveragePace"), summary);
            if (item.minSpeed > 0.0D) {
               summary = AppUtils.formatPace(units, item.minSpeed, true);
               rows.add(AppUtils.localize("fastestPaceLabel"), summary);
            }
         }

         if (item.sumI > 0) {
            summary = AppUtils.formatSteps(item.sumI, true);
            rows.add(AppUtils.localize("stepsLabel"), summary);
         }

         if (item.maxJ > 0) {
            summary = AppUtils.formatCadence(item.maxJ, true);
            rows.add(AppUtils.localize("maxStepCadenceLabel"), summary);
         }

         // Average step cadence needs both a step total and a positive sumK. A computed cadence of
         // zero or less is left out.
         if (item.sumI > 0 && item.sumK > 0.0D) {
            int cadence = AppUtils.stepsPerMinute(item.sumI, item.sumK);
            if (cadence > 0) {
               summary = AppUtils.formatCadence(cadence, true);
               rows.add(AppUtils.localize("avgStepCadenceLabel"), summary);
            }
         }

         int avgHremartRate = 0;
         // Both heart rate rows appear when either the sum or the maximum is positive. The average
         // is 0 when sumD is zero. Otherwise it is truncated, so 1505 over 10 gives 150.
         if (item.sumD > 0.0D || item.maxE > 0) {
            if (item.sumD > 0.0D) {
               avgHremartRate = (int)(item.sumC / item.sumD);
            }

            summary = AppUtils.formatHeartRate(item.maxE, true);
            rows.add(AppUtils.localize("maxHeartRateLabel"), summary);
            summary = AppUtils.formatHeartRate(avgHremartRate, true);
            rows.add(AppUtils.localize("avgHeartRateLabel"), summary);
         }

         if (item.sumG > 0.0D || item.maxH > 0) {
            // The same local variable is reused for the cycle cadence average, so it is reset
            // first and the heart rate value does not carry over.
            avgHremartRate = 0;
            if (item.sumG > 0.0D) {
               avgHremartRate = (int)(item.sumF / item.sumG);
            }

            summary = AppUtils.formatCadence(item.maxH, true);
            rows.add(AppUtils.localize("maxCycleCadenceLabel"), summary);
            summary = AppUtils.formatCadence(avgHremartRate, true);
            rows.add(AppUtils.localize("avgCycleCadenceLabel"), summary);
         }

         // From here the variable holds average power. The variability ratio further down also
         // reads it.
         avgHremartRate = 0;
         if (item.sumN > 0.0D || item.maxR > 0) {
            if (item.sumN > 0.0D) {
               avgHremartRate = (int)(item.sumL / item.sumN);
            }

            summary = AppUtils.formatPower(item.maxR, true);
            rows.add(AppUtils.localize("maxPowerLabel"), summary);
            summary = AppUtils.formatPower(avgHremartRate, true);
            rows.add(AppUtils.localize("avgPowerLabel"), summary);
            if (item.sumQ > 0.0D) {
               // Balance is rounded rather than truncated, so 49.6 becomes 50.
               int balance = (int)Math.round(item.sumP / item.sumQ);
               summary = AppUtils.formatPowerBalance(balance, true);
               rows.add(AppUtils.localize("avgPowerBalanceLabel"), summary);
            }

            double power;
            if (item.sumS > 0.0D) {
               summary = AppUtils.formatPower(item.sumS, true);
               rows.add(AppUtils.localize("powerOutputLabel"), summary);
            }

            if (item.sumO > 0.0D) {
               // Adjusted power is the fourth root of the ratio. For example, sumM over sumO of
               // 1.6e9 gives 200.
               power = Math.pow(item.sumM / item.sumO, 0.25D);
               int adjustedPower = (int)Math.round(power);
               summary = AppUtils.formatPower(adjustedPower, true);
               rows.add(AppUtils.localize("adjustedPowerLabel"), summary);
               // The ratio of adjusted power to average power is shown only when AppUtils accepts
               // it as valid. With an average of 0 the result depends on computeRatio.
               double variability = AppUtils.computeRatio(adjustedPower, avgHremartRate);
               if (AppUtils.isValidPowerVariability(variability)) {
                  summary = AppUtils.formatPowerVariability(variability);
                  rows.add(AppUtils.localize("powerVariabilityLabel"), summary);
               }
            }

            if (AppUtils.isPositive(item.maxT)) {
               summary = AppUtils.formatPower(item.maxT, true);
               // Only the first peak power row carries a label. The rows after it pass a null
               // label and are told apart by the duration text added to each value.
               rows.add(AppUtils.localize("peakPowerLabel"), summary + " (0:20)");
            }

            if (AppUtils.isPositive(item.maxU)) {
               summary = AppUtils.formatPower(item.maxU, true);
               rows.add(null, summary + " (1:00)");
            }

            if (AppUtils.isPositive(item.maxV)) {
               summary = AppUtils.formatPower(item.maxV, true);
               rows.add(null, summary + " (5:00)");
            }

            if (AppUtils.isPositive(item.maxW)) {
               summary = AppUtils.formatPower(item.maxW, true);
               rows.add(null, summary + " (10:00)");
            }

            if (AppUtils.isPositive(item.maxX)) {
               summary = AppUtils.formatPower(item.maxX, true);
               rows.add(null, summary + " (20:00)");
            }

            if (AppUtils.isPositive(item.maxY)) {
               summary = AppUtils.formatPower(item.maxY, true);
               rows.add(null, summary + " (1:00:00)");
            }
         }
      }

      return rows;
   }

   @Override
   void loadRows() {
      // Replaces the whole row list. Rows for both bindItem and getRowAt come from this object.
      this.rows = new ActivityRowList(this.listMode);
   }
}
