package com.lanteza.meter;

/** Stores a finished workout through RunStore and the sample tables, as a recording leaves it. */
final class StoredRun {
    /** The first view of the given type under root, depth first. */
    static <T> T find(android.view.View root, Class<T> type) {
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
        android.widget.ListView list = find(root, TableView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (line == null ? list.getAdapter().isEnabled(i) : ("\n" + texts(row)).contains("\n" + line + "\n")) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                StartAppTest.idle(1);
                return;
            }
        }
        throw new AssertionError("no row " + line);
    }

    /** The texts of the visible views under root, one a line. */
    static String texts(android.view.View root) {
        StringBuilder out = new StringBuilder();
        if (root.getVisibility() != android.view.View.VISIBLE) return "";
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
        int runID = RunStore.addRun(-1, Activity2.getSelected().getActivityId(), start, 600, 0, 2000, 10, 5, 150, 0,
            true, false, false, false, -1, -1, true);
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
            stmt.bindInt((i == 0 ? RunState.Running : RunState.Stopped).getCode());
            stmt.step();
            stmt.resetAndDeactivate();
        }
        return runID;
    }
}
