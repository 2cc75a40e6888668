/*
 * Pane whose rows come from a LapTable built for the page type, with each row's previous lap
 * deciding what is shown. getRowAt turns a row's sums and maxima into label/value pairs and
 * chooses between speed and pace. It adds energy, cadence, heart-rate and power lines only when
 * their sums or maxima are positive. bindItem opens that lap's activity modally in the run history
 * screen and returns early while the context or rows are null.
 */
package com.lanteza.meter;

import android.content.Context;

final class RunSummaryProvider2 extends MeterPane {

  /**
   * Page type passed to the LapTable each time loadRows rebuilds the rows.
   */
  private final int pageType;

  RunSummaryProvider2(Context context, int type) {
    super(context);
    pageType = type;
  }

  @Override void bindItem(int index1, int index2, TableCell cell) {
    Context context = getContext();
    if (context == null || rows == null)
      return;

    MeterRowList.MeterRow row = rows.findRow(index1, index2);
    Activity2 e = row.getPreviousLap();
    // A row without a previous lap launches nothing.
    if (e != null ) {
      int id = e.getActivityId();
      RunHistoryActivityActivity.RunHistoryActivityIntentBuilder builder = new RunHistoryActivityActivity.RunHistoryActivityIntentBuilder();
      builder.setActivityID(id);
      builder.setModal(true);
      builder.launch(context);
    }
  }

  @Override String tooltipAt(int index) {
    // The tooltip is the previous lap's name or its default, and null when the row has no lap.
    Activity2 e = rows.getRows().get(index).getPreviousLap();

    return e != null ? e.getNameOrDefault() : null;
  }

  @Override StringPairList getRowAt(int index1, int index2) {
    MeterRowList.MeterRow row = rows.findRow(index1, index2);
    // The list is returned empty when the row has no previous lap.
    StringPairList list = new StringPairList();

    Activity2 entry = row.getPreviousLap();
    if (entry != null) {
      // Speed-based activities get average and fastest speed; all others get average pace, with a
      // best pace taken from minSpeed.
      boolean byTime = entry.isSpeedBased();
      DistanceUnit2 u = entry.getDistanceUnit();

      // Average energy divides the total by the activity count sumZ; e.g. sumB 1500 over 3
      // activities gives 500.
      boolean containsCalories = row.sumB > 0d;
      String count = AppUtils.format("%d", row.sumZ);
      list.add(AppUtils.localize("CalendarCount"), count);

      String dist = AppUtils.formatDistance(u, row.sumW, false, true, true);
      list.add(AppUtils.localize("distanceLabel"), dist);

      String time = TimeFormat.formatDuration(row.sumU, true);
      list.add(entry.getTypeString("%sTimeLower"), time);

      String elev = AppUtils.formatElevation(u, row.sumZ2, true, true);
      list.add(AppUtils.localize("ascentLabel"), elev);

      elev = AppUtils.formatElevation(u, row.sumA, true, true);
      list.add(AppUtils.localize("descentLabel"), elev);

      if (containsCalories) {
        String avgcal = AppUtils.formatEnergy(row.sumB / row.sumZ, !AppUtils.useCalories);
        list.add(AppUtils.localize(
            AppUtils.useCalories ? "CalendarAverageCalories" : "CalendarAverageEnergyBurn"), avgcal);
      }

      if (byTime) {
        // Average speed comes from the total distance sumW over the total duration sumU.
        double speed = AppUtils.computeSpeed(row.sumW, row.sumU);
        String spd = AppUtils.formatSpeed(u, speed, true);
        list.add(AppUtils.localize("CalendarAverageSpeed"), spd);

        if (row.maxSpeed > 0) {
          String maxspd = AppUtils.formatSpeed(u, row.maxSpeed, true);
          list.add(AppUtils.localize("fastestSpeedLabel"), maxspd);
        }

      } else {
        double pace = AppUtils.computePace(row.sumW, row.sumU);
        String very = AppUtils.formatPace(u, pace, true);
        list.add(AppUtils.localize("CalendarAveragePace"), very);

        if (row.minSpeed > 0) {
          String bestpace = AppUtils.formatPace(u, row.minSpeed, true);
          list.add(AppUtils.localize("fastestPaceLabel"), bestpace);
        }
      }

      if (row.sumI > 0)
        list.add(AppUtils.localize("stepsLabel"), AppUtils.formatSteps(row.sumI, true));

      if (row.maxJ > 0)
        list.add(AppUtils.localize("maxStepCadenceLabel"), AppUtils.formatCadence(row.maxJ, true));

      // Average step cadence needs both sumI and sumK above zero, and it is listed only when the
      // computed rate is positive.
      if (row.sumI > 0 && row.sumK > 0d) {
        int avg = AppUtils.stepsPerMinute(row.sumI, row.sumK);
        if (avg > 0)
          list.add(AppUtils.localize("avgStepCadenceLabel"), AppUtils.formatCadence(avg, true));
      }

      if (row.sumD > 0 || row.maxE > 0) {
        // Averages truncate toward zero; e.g. sumC 4500 over sumD 30 gives 150, and a row that has
        // only a maximum shows an average of 0.
        int avg = row.sumD > 0 ? (int) (row.sumC / row.sumD) : 0;

        list.add(AppUtils.localize("maxHeartRateLabel"), AppUtils.formatHeartRate(row.maxE, true));
        list.add(AppUtils.localize("avgHeartRateLabel"), AppUtils.formatHeartRate(avg, true));
      }

      if (row.sumG > 0 || row.maxH > 0) {
        // Cycle cadence follows the same pattern: sumF over sumG, or 0 when sumG is zero.
        int avg = row.sumG > 0 ? (int) (row.sumF / row.sumG) : 0;

        list.add(AppUtils.localize("maxCycleCadenceLabel"), AppUtils.formatCadence(row.maxH, true));
        list.add(AppUtils.localize("avgCycleCadenceLabel"), AppUtils.formatCadence(avg, true));
      }

      if (row.sumN > 0 || row.maxR > 0) {
        // Balance, output, adjusted and peak power are listed only inside this branch, which runs
        // when sumN or maxR is positive.
        int avg = row.sumN > 0d ? (int) (row.sumL / row.sumN) : 0;

        list.add(AppUtils.localize("maxPowerLabel"), AppUtils.formatPower(row.maxR, true));
        list.add(AppUtils.localize("avgPowerLabel"), AppUtils.formatPower(avg, true));

        if (row.sumQ > 0) {
          // Balance is sumP over sumQ rounded to the nearest int; e.g. 49.6 becomes 50.
          int left = (int) Math.round(row.sumP / row.sumQ);
          String balance = AppUtils.formatPowerBalance(left, true);
          list.add(AppUtils.localize("avgPowerBalanceLabel"), balance);
        }

        if (row.sumS > 0d) {
          String out = AppUtils.formatPower(row.sumS, true);
          list.add(AppUtils.localize("powerOutputLabel"), out);
        }

        if (row.sumO > 0d) {
          // fourth root of the averaged sum
          int adjusted = (int) Math.round(Math.pow(row.sumM / row.sumO, 0.250));
          list.add(AppUtils.localize("adjustedPowerLabel"),
              AppUtils.formatPower(adjusted, true));

          // Variability compares adjusted power with the truncated average, and it is listed only
          // when AppUtils accepts the ratio.
          double variability = AppUtils.computeRatio(adjusted, avg);
          if (AppUtils.isValidPowerVariability(variability))
            list.add(AppUtils.localize("powerVariabilityLabel"),
                AppUtils.formatPowerVariability(variability));
        }

        // Each peak value is listed only when it is valid; the first carries the label, and the
        // rest get a null label plus a duration suffix.
        if (AppUtils.isValidValue(row.maxT))
          list.add(AppUtils.localize("peakPowerLabel"),
              AppUtils.formatPower(row.maxT, true).concat(" (0:20)"));
        if (AppUtils.isValidValue(row.maxU))
          list.add(null, AppUtils.formatPower(row.maxU, true).concat(" (1:00)"));
        if (AppUtils.isValidValue(row.maxV))
          list.add(null, AppUtils.formatPower(row.maxV, true).concat(" (5:00)"));
        if (AppUtils.isValidValue(row.maxW))
          list.add(null, AppUtils.formatPower(row.maxW, true).concat(" (10:00)"));
        if (AppUtils.isValidValue(row.maxX))
          list.add(null, AppUtils.formatPower(row.maxX, true).concat(" (20:00)"));
        if (AppUtils.isValidValue(row.maxY))
          list.add(null, AppUtils.formatPower(row.maxY, true).concat(" (1:00:00)"));
      }
    }
    return list;
  }

  @Override void loadRows() {
    // Replaces any earlier rows with a new LapTable built for pageType.
    rows = new LapTable(pageType);
  }
}
