/*
 * Test helpers for two jobs: walking the view tree to press list rows by the text they show, and
 * writing finished workouts straight into the tables the app reads. The view helpers share one
 * matching rule. texts collects each visible TextView's text as its own line, and a match needs
 * the wanted line framed by newlines, so only whole lines count. The add methods store a run with
 * RunStore.addRun, then its samples through cached insert statements. Every sample row is keyed by
 * run id, sequence number and time offset in seconds, and each run ends with a running state at 0
 * and a stopped state at 600.
 */
package com.lanteza.meter;

/** Stores a finished workout through RunStore and the sample tables, as a recording leaves it. */
final class StoredRun {
    /** The first view of the given type under root, depth first. */
    static <T> T find(android.view.View root, Class<T> type) {
        // The root is tested before its children, so an outer view wins over inner views of the
        // same type; null means none was found.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view of the given type under root whose shown texts hold the given line. */
    static <T extends android.view.View> T find(android.view.View root, Class<T> type, String line) {
        // A candidate's texts include those of all its children, so a container matches when any
        // visible line under it equals the wanted one. The leading newline lets the first line
        // match too.
        if (type.isInstance(root) && ("\n" + texts(root)).contains("\n" + line + "\n")) return type.cast(root);
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, line);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the first row of the first list (a TableView) under root whose texts hold the given line (null: any row). */
    static void tap(android.view.View root, String line) {
        press(root, line, false);
    }

    /** Long-presses the first row of the first list under root whose texts hold the given line, as tap finds it. */
    static void longPress(android.view.View root, String line) {
        press(root, line, true);
    }

    private static void press(android.view.View root, String line, boolean longPress) {
        // Only the first TableView under root is searched, and row throws when none of its rows
        // matches.
        android.widget.ListView list = find(root, TableView.class);
        int i = row(list, line);
        // The row view is built from the adapter, so a row scrolled off screen can be pressed too.
        android.view.View row = list.getAdapter().getView(i, null, list);
        // A long press calls the list's long-click listener directly; a tap goes through
        // performItemClick, which calls the item click listener.
        if (longPress) list.getOnItemLongClickListener().onItemLongClick(list, row, i, list.getAdapter().getItemId(i));
        else list.performItemClick(row, i, list.getAdapter().getItemId(i));
        // One second of looper time lets the screen react, for example by starting the next
        // activity, before the caller follows it.
        StartAppTest.idle(1);
    }

    /** The position of the first row of list whose texts hold the given line (null: the first enabled row). */
    static int row(android.widget.ListView list, String line) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // With null, the first row the adapter reports as enabled is taken; otherwise the
            // row's texts must hold the line whole.
            if (line == null ? list.getAdapter().isEnabled(i) : ("\n" + texts(list.getAdapter().getView(i, null, list))).contains("\n" + line + "\n")) return i;
        }
        throw new AssertionError("no row " + line);
    }

    /** The texts of the visible views under root, one a line. */
    static String texts(android.view.View root) {
        StringBuilder out = new StringBuilder();
        // A view that is INVISIBLE or GONE adds nothing, and neither do any of its children.
        if (root.getVisibility() != android.view.View.VISIBLE) return "";
        // Buttons and edit fields are TextViews too, so their texts are collected in the same way.
        if (root instanceof android.widget.TextView) out.append(((android.widget.TextView) root).getText()).append('\n');
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) out.append(texts(group.getChildAt(i)));
        }
        return out.toString();
    }

    /** A 10-minute, 2 km run that started just before now, with a fix every 5 s, an altitude and a heart rate every minute, running from start to end. */
    static int add() {
        TimePoint start = TimePoint.nowPlusSeconds(-700);
        // The run starts 700 s before now and runs for 600 s, so it ended about 100 s ago; its
        // distance is 2000 m.
        int runID = RunStore.addRun(-1, Activity2.getSelected().getActivityId(), start, 600, 0, 2000, 10, 5, 150, 0,
            true, false, false, false, -1, -1, true);
        // There are 121 fixes, sequence 0 to 120, taken 5 s apart to cover 0 to 600 s. Every fix
        // after the first carries 2000/120 ≈ 16.67 m, so the deltas sum to the stored 2000 m.
        for (int i = 0; i <= 120; i++) {
            SqlStatement stmt = SqlStatement.getCached("INSERT INTO coordinate (runID, sequenceID, timeOffset, latitude, longitude, distanceDelta, speed, longSpeed) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
            stmt.bindInt(runID);
            stmt.bindInt(i);
            stmt.bindDouble(i * 5);
            stmt.bindDouble(47.0 + i * 0.00015);
            stmt.bindDouble(8.0 + i * 0.01 / 120);
            stmt.bindDouble(i == 0 ? 0 : 2000.0 / 120);
            stmt.bindDouble(3.33);
            stmt.bindDouble(3.33);
            stmt.step();
            stmt.resetAndDeactivate();
        }
        // Eleven altitude and heart-rate samples are stored, one a minute from 0 to 600 s.
        // Altitude rises 1 m a minute from 400 to 410, and heart rate from 120 to 130.
        for (int i = 0; i <= 10; i++) {
            SqlStatement stmt = SqlStatement.getCached("INSERT INTO altitude (runID, sequenceID, timeOffset, altitude, distanceDelta, climbSpeed, longAltitude, grade) VALUES (?, ?, ?, ?, 0.0, ?, ?, ?)");
            stmt.bindInt(runID);
            stmt.bindInt(i);
            stmt.bindDouble(i * 60);
            stmt.bindDouble(400 + i);
            stmt.bindDouble(0);
            stmt.bindDouble(400 + i);
            stmt.bindDouble(0.5);
            stmt.step();
            stmt.resetAndDeactivate();
            stmt = SqlStatement.getCached("INSERT INTO heartRateData (runID, sequenceID, timeOffset, heartRate) VALUES (?, ?, ?, ?)");
            stmt.bindInt(runID);
            stmt.bindInt(i);
            stmt.bindDouble(i * 60);
            stmt.bindInt(120 + i);
            stmt.step();
            stmt.resetAndDeactivate();
        }
        for (int i = 0; i < 2; i++) {
            SqlStatement stmt = SqlStatement.getCached("INSERT INTO runState(runID, sequenceID, timeOffset, runState, steps) VALUES(?, ?, ?, ?, 0)");
            stmt.bindInt(runID);
            stmt.bindInt(i);
            stmt.bindDouble(i * 600);
            // Running at offset 0 and Stopped at offset 600 span the whole run.
            stmt.bindInt((i == 0 ? RunState.Running : RunState.Stopped).getCode());
            stmt.step();
            stmt.resetAndDeactivate();
        }
        return runID;
    }

    /**
     * A stored 10-minute ride or run with a fix and a heart rate every 5 s and an altitude every minute.
     * A ride goes 6/8 m/s for 5 minutes, then 9/10 m/s, climbs 400-430 m and drops to 420 m in the first
     * half and to 410 m in the second, with heart rate 135-145, crank cadence 80-90 rpm, power 180-220 W
     * (balance 50%) and temperature 18-22 °C; a run goes 2.5/3, then 3.5/4 m/s, climbs 400-420 m and
     * drops to 410 m in the first half, with heart rate 150-160 and step cadence 160-180 (14 steps each 5 s,
     * 168 a minute). The readings rise and fall around their middle every 20 s.
     */
    static int add(boolean ride) {
        // speeds[0] and speeds[1] alternate in the first half, speeds[2] and speeds[3] after it.
        // The index (i > 61 ? 2 : 0) + i % 2 picks the half and whether the fix is odd or even.
        double[] speeds = ride ? new double[] {6, 8, 9, 10} : new double[] {2.5, 3, 3.5, 4};
        double distance = 0;
        // The distance is summed with the formula the fixes use below, so it equals their
        // distanceDelta total. For a ride: 30×6×5 + 31×8×5 = 2140 m up to fix 61, then 30×9×5 +
        // 29×10×5 = 2800 m, 4940 m in all. For a run: 840 + 1105 = 1945 m.
        for (int i = 1; i <= 120; i++) distance += 5 * speeds[(i > 61 ? 2 : 0) + i % 2];
        double[] altitudes = ride ? new double[] {400, 410, 420, 430, 420, 420, 410} : new double[] {400, 410, 420, 410};
        int runID = RunStore.addRun(-1, Activity2.getSelected().getActivityId(), TimePoint.nowPlusSeconds(-700), 600, 0, distance, ride ? 30 : 20, ride ? 20 : 10, 150, 0,
            true, false, false, false, -1, -1, true);
        double at = 0;
        for (int i = 0; i <= 120; i++) {
            double speed = i == 0 ? 0 : speeds[(i > 61 ? 2 : 0) + i % 2];
            // wave cycles 0, 1, 0, -1 over four fixes (20 s) and moves each reading around its
            // middle, for example ride power 200, 220, 200, 180 W.
            int wave = new int[] {0, 1, 0, -1}[i % 4];
            at += speed * 5;
            // Latitude grows by the distance covered divided by 111000 m, about one degree of
            // latitude; longitude stays fixed.
            insert("coordinate (runID, sequenceID, timeOffset, latitude, longitude, distanceDelta, speed, longSpeed)", runID, i, i * 5, 47.0 + at / 111000, 8.0, speed * 5, speed, speed);
            insert("heartRateData (runID, sequenceID, timeOffset, heartRate)", runID, i, i * 5, (ride ? 140 : 155) + 5 * wave);
            if (ride) {
                insert("sensorData (runID, sequenceID, timeOffset, wheelRPM, accumWheelRevs, crankRPM, power, powerBalance)", runID, i, i * 5, 0, 0, 85 + 5 * wave, 200 + 20 * wave, 50);
                insert("temperatureData (runID, sequenceID, timeOffset, temperature)", runID, i, i * 5, 20.0 + 2 * wave);
            } else {
                // A run adds 14 steps a fix, except the first fix, which has none.
                insert("stepData (runID, sequenceID, timeOffset, steps, stepsPM)", runID, i, i * 5, i == 0 ? 0 : 14, 170 + 10 * wave);
            }
        }
        for (int m = 0; m <= 10; m++) {
            // Minutes past the table's end keep its last altitude: for a run, minutes 3 to 10 all
            // read 410 m.
            double altitude = altitudes[Math.min(m, altitudes.length - 1)];
            insert("altitude (runID, sequenceID, timeOffset, altitude, distanceDelta, climbSpeed, longAltitude, grade)", runID, m, m * 60, altitude, 0.0, 0.0, altitude, 0.0);
        }
        insert("runState (runID, sequenceID, timeOffset, runState, steps)", runID, 0, 0, RunState.Running.getCode(), 0);
        insert("runState (runID, sequenceID, timeOffset, runState, steps)", runID, 1, 600, RunState.Stopped.getCode(), 0);
        return runID;
    }

    /** Inserts one row, binding whole numbers as integers and the rest as doubles. */
    private static void insert(String into, Number... values) {
        // One placeholder is made per value, so three values give (?, ?, ?). At least one value is
        // needed, since String.repeat rejects a negative count.
        SqlStatement stmt = SqlStatement.getCached("INSERT INTO " + into + " VALUES (?" + ", ?".repeat(values.length - 1) + ")");
        for (Number value : values) {
            // Only Integer is bound as an int; Double and every other Number are bound as doubles.
            // So i * 5 goes in as an integer here but as a double in add().
            if (value instanceof Integer) stmt.bindInt((Integer) value);
            else stmt.bindDouble(value.doubleValue());
        }
        stmt.step();
        stmt.resetAndDeactivate();
    }
}
