/*
 * Estimates energy use from movement or from heart rate. energyForDistance finds a MET value for
 * the activity's speed and climb rate in per-activity tables, interpolating between speed rows,
 * then scales it by weight. caloriesPerMinute instead applies a regression on heart rate, weight,
 * age and, when given, average elevation. The tables are built in static initializers and only
 * read afterwards, and every column index comes from elevationBreakIndex.
 */
package com.lanteza.meter;

import java.util.ArrayList;

final class EnergyTables {

    /**
     * One speed threshold with five MET values, one per climb-rate band from the lowest (index 0)
     * to the highest (index 4). The constructor copies the values, so changing the caller's array
     * later does not alter the row.
     */
    private final static class PaceRow {
        final double[] values;
        final double threshold;

        PaceRow(double threshold, double... values) {
            this.threshold = threshold;
            this.values = new double[values.length];
            System.arraycopy(values, 0, this.values, 0, values.length);
        }
    }

    /**
     * Rows must stay in ascending threshold order, because lookupMet's search and interpolation
     * depend on it. Run, Walk and Hike all share this table.
     */
    private static final ArrayList<PaceRow> runTable;
    static {
        runTable = new ArrayList<PaceRow>();
        runTable.add(new PaceRow(1.0, 3, 3, 3, 3, 3));
        runTable.add(new PaceRow(2.0, 3, 3, 3, 3.75, 5));
        runTable.add(new PaceRow(2.5, 3, 3, 3, 4.5, 6));
        runTable.add(new PaceRow(3.0, 3, 3.14, 3.3, 4.95, 6.6));
        runTable.add(new PaceRow(3.5, 3.42, 3.61, 3.8, 5.7, 7.6));
        runTable.add(new PaceRow(4.0, 4.5, 4.75, 5, 7.5, 10));
        runTable.add(new PaceRow(4.5, 5.67, 5.99, 6.3, 9.45, 12.6));
        runTable.add(new PaceRow(5.0, 7.2, 7.6, 8, 12, 16));
        runTable.add(new PaceRow(5.2, 8.1, 8.55, 9, 13.5, 18));
        runTable.add(new PaceRow(6.0, 9, 9.5, 10, 15, 18));
        runTable.add(new PaceRow(6.7, 9.9, 10.45, 11, 16.5, 18));
        runTable.add(new PaceRow(7.0, 10.35, 10.93, 11.5, 17.25, 18));
        runTable.add(new PaceRow(7.5, 11.25, 11.88, 12.5, 18.75, 18));
        runTable.add(new PaceRow(8.0, 12.15, 12.83, 13.5, 18, 18));
        runTable.add(new PaceRow(8.6, 12.6, 13.3, 14, 18, 18));
        runTable.add(new PaceRow(9.0, 13.5, 14.25, 15, 18, 18));
        runTable.add(new PaceRow(10.0, 14.4, 15.2, 16, 18, 18));
        runTable.add(new PaceRow(10.9, 16.2, 17.1, 18, 18, 18));
    }

    private static final ArrayList<PaceRow> cycleTable;
    static {
        cycleTable = new ArrayList<PaceRow>();
        cycleTable.add(new PaceRow(5.0, 3, 3, 3, 4.5, 8));
        cycleTable.add(new PaceRow(10.0, 3, 3, 6.8, 9, 16));
        cycleTable.add(new PaceRow(12.0, 3, 3, 8, 12, 16));
        cycleTable.add(new PaceRow(14.0, 3, 3, 10, 15, 20));
        cycleTable.add(new PaceRow(16.0, 3, 3, 12, 16, 20));
        cycleTable.add(new PaceRow(20.0, 3, 3, 16, 20, 20));
    }

    private static final ArrayList<PaceRow> mountainCycleTable;
    static {
        mountainCycleTable = new ArrayList<PaceRow>();
        mountainCycleTable.add(new PaceRow(1.0, 3, 3, 3, 6, 10));
        mountainCycleTable.add(new PaceRow(5.0, 3, 3, 3, 9, 15));
        mountainCycleTable.add(new PaceRow(10.0, 3, 3, 6.8, 15, 20));
        mountainCycleTable.add(new PaceRow(12.0, 3, 3, 8, 20, 20));
        mountainCycleTable.add(new PaceRow(14.0, 3, 3, 10, 20, 20));
        mountainCycleTable.add(new PaceRow(16.0, 3, 3, 12, 20, 20));
        mountainCycleTable.add(new PaceRow(20.0, 3, 3, 16, 20, 20));
    }

    private static final ArrayList<PaceRow> skateTable;
    static {
        skateTable = new ArrayList<PaceRow>();
        skateTable.add(new PaceRow(5.0, 7, 7, 7, 7, 7));
        skateTable.add(new PaceRow(10.0, 12, 12, 12, 12, 12));
    }

    private static final ArrayList<PaceRow> swimTable;
    static {
        swimTable = new ArrayList<PaceRow>();
        swimTable.add(new PaceRow(1.7, 8, 8, 8, 8, 8));
        swimTable.add(new PaceRow(2.56, 11, 11, 11, 11, 11));
    }

    private static final ArrayList<PaceRow> downhillSkiTable;
    static {
        downhillSkiTable = new ArrayList<PaceRow>();
        downhillSkiTable.add(new PaceRow(2.0, 5, 5, 5, 5, 5));
        downhillSkiTable.add(new PaceRow(5.0, 6, 6, 6, 6, 6));
        downhillSkiTable.add(new PaceRow(10.0, 8, 8, 8, 8, 8));
    }

    private static final ArrayList<PaceRow> crossCountrySkiTable;
    static {
        crossCountrySkiTable = new ArrayList<PaceRow>();
        crossCountrySkiTable.add(new PaceRow(2.5, 7, 7, 7, 7, 7));
        crossCountrySkiTable.add(new PaceRow(4.5, 8, 8, 8, 8, 8));
        crossCountrySkiTable.add(new PaceRow(6.5, 9, 9, 9, 9, 9));
        crossCountrySkiTable.add(new PaceRow(8.0, 14, 14, 14, 14, 14));
    }

    private static final ArrayList<PaceRow> nordicWalkTable;
    static {
        nordicWalkTable = new ArrayList<PaceRow>();
        nordicWalkTable.add(new PaceRow(3.5, 4.8, 4.8, 4.8, 5.8, 6.8));
        nordicWalkTable.add(new PaceRow(5.0, 9.5, 9.5, 9.5, 9.5, 9.5));
    }

    private static final ArrayList<PaceRow> rowTable;
    static {
        rowTable = new ArrayList<PaceRow>();
        rowTable.add(new PaceRow(2.0, 3, 3, 3, 3, 3));
        rowTable.add(new PaceRow(4.0, 7, 7, 7, 7, 7));
        rowTable.add(new PaceRow(6.0, 12, 12, 12, 12, 12));
    }

    /**
     * Ascending band edges in feet per hour; they split the converted rate into five bands.
     */
    private static final double[] elevationBreaks = new double[]{ -50.0, -25.0, 25.0, 50.0 };
    // Returns -2..2; adding 2 gives the column in a PaceRow's values.
    static int elevationBreakIndex(double feetPerHour) {
        // The input is divided by 0.3048 and multiplied by 60. So 0.1 gives about 19.7, which lies
        // between -25 and 25 and returns 0, the middle column; 10 gives about 1968.5 and returns
        // 2.
        feetPerHour = (feetPerHour / 0.3048) * 60.0;  // in Feet per hour
        int low = 0;
        int high = elevationBreaks.length;
        if (feetPerHour <= elevationBreaks[0])
            return low - 2;
        if (feetPerHour >= elevationBreaks[high - 1])
            return high - 2;
        // Scans down from the second-highest edge, and the first edge not above the value decides
        // the band: 30 returns 1, 0 returns 0, -40 returns -1.
        for (int i = high - 2; i >= 0; i--)
            if (feetPerHour >= elevationBreaks[i])
                return i - 1;
        return low - 1;
    }

    /**
     * Zero or negative speed, or an activity type with no table, yields 0.
     */
    private static double lookupMet(double metersPerSecond, double feetPerHour, ActivityType activityType) {
        if (metersPerSecond <= 0.0)
            return 0.0;
        ArrayList<PaceRow> table;
        switch (activityType) {
            case Run:
            case Walk:
            case Hike:
                table = runTable;
                break;
            case Cycle:
                table = cycleTable;
                break;
            case MountainCycle:
                table = mountainCycleTable;
                break;
            case Skate:
                table = skateTable;
                break;
            case Swim:
                table = swimTable;
                break;
            case DownhillSki:
                table = downhillSkiTable;
                break;
            case CrossCountrySki:
                table = crossCountrySkiTable;
                break;
            case NordicWalk:
                table = nordicWalkTable;
                break;
            case Row:
                table = rowTable;
                break;
            default:
                table = null;
                break;
        }
        if (table == null) {
            return 0.0;
        }
        // Speed is converted with DistanceUnit2.Miles before it is compared with the row
        // thresholds.
        double milesPerHour = AppUtils.convertSpeed(DistanceUnit2.Miles, metersPerSecond);
        int colIndex = EnergyTables.elevationBreakIndex(feetPerHour);

        int count = table.size();
        // Speeds beyond either end take that end row's value unchanged; nothing is extrapolated.
        if (milesPerHour <= table.get(0).threshold) {
            return table.get(0).values[colIndex + 2];
        }
        else if (milesPerHour >= table.get(count - 1).threshold) {
            return table.get(count - 1).values[colIndex + 2];
        }
        else {
            // Walks down from the next-to-last row to the highest threshold not above the speed,
            // then interpolates toward the next row. In the run table's middle column, 3.25 lies
            // between 3.0 (3.3) and 3.5 (3.8), so the fraction is 0.5 and the result is 3.55.
            for (int i = count - 2; i >= 0; i--) {
                // The i == 0 guard makes the first row the fallback; the branches above already
                // place the speed past it.
                if (milesPerHour >= table.get(i).threshold || i == 0) {
                    double fraction = milesPerHour - table.get(i).threshold;
                    fraction /= table.get(i + 1).threshold - table.get(i).threshold;
                    return fraction == 0.0 ? table.get(i).values[colIndex + 2] :
                            table.get(i).values[colIndex + 2] + fraction * (table.get(i + 1).values[colIndex + 2] - table.get(i).values[colIndex + 2]);
                }
            }
        }
        return 0.0;
    }

    /**
     * Non-zero only for a positive weight, an activity whose type info reports isAssignShoes, and
     * a positive MET. elevationGain is passed to lookupMet as its climb rate. Example: MET 3.55 at
     * 70 kg gives 248.5 × metFactor / 3600.
     */
    static double energyForDistance(double metersPerSecond, double weightInKg, ActivityType activityType, double elevationGain) {
        double energyInKC = 0.0;
        ActivityTypeInfo typeInfo = ActivityTypeInfo.find(activityType);
        if (weightInKg > 0.0 && typeInfo.isAssignShoes()) {
            double MET = lookupMet(metersPerSecond, elevationGain, activityType);
            if (MET > 0.0) {
                energyInKC = (MET * weightInKg * AppUtils.metFactor) / 3600.0; // 3600.0 seconds per hour
            }
        }
        return energyInKC;
    }

    /**
     * Returns 0 unless weight and age are positive and heartRate passes AppUtils.isValidHeartRate.
     * Each sum is divided by 4.1868, the kilojoules in a kilocalorie, and then by 60 to give a
     * per-minute rate. Unset sex uses the male coefficients.
     */
    static double caloriesPerMinute(double weightInKg, int ageInYears, Gender sex, double averageElevation, int heartRate) {
        double KCperMinute = 0;
        if (weightInKg > 0.0 && ageInYears > 0 && AppUtils.isValidHeartRate(heartRate)) {
            //  Without averageElevation:
            //  Male:   KC/min = [-55.0969 + (0.6309 x HR) + (0.1988 x W) + (0.2017 x A)] / 4.1868 / 60
            //  Female: KC/min = [-20.4022 + (0.4472 x HR) - (0.1263 x W) + (0.074 x A)] / 4.1868 / 60
            if (averageElevation > 0.0) {
                // A positive averageElevation selects these longer formulas, which add it as an
                // extra term.
                KCperMinute =  sex.isMaleOrUnset() ? (-95.7735 + (0.394 * weightInKg) + (0.271 * ageInYears) + (0.404 * averageElevation) + (0.634 * heartRate)) / 4.1868 / 60
                                : (-59.3954 + (0.103 * weightInKg) + (0.274 * ageInYears) + (0.380 * averageElevation) + (0.450 * heartRate)) / 4.1868 / 60;
            } else {
                // Example: male, 70 kg, 30 years, heart rate 150 gives -55.0969 + 13.916 + 6.051 +
                // 94.635 = 59.5051; dividing by 4.1868 gives about 14.213, and dividing by 60
                // gives about 0.237 kcal per minute.
                KCperMinute =  sex.isMaleOrUnset() ? (-55.0969 + (0.1988 * weightInKg) + (0.2017 * ageInYears) + (0.6309 * heartRate)) / 4.1868 / 60
                                : (-20.4022 - (0.1263 * weightInKg) + (0.074 * ageInYears) + (0.4472 * heartRate)) / 4.1868 / 60;
            }
        }
        return KCperMinute;
    }
}
