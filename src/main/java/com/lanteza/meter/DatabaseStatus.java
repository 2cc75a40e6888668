/*
 * Enumerates database check outcomes, from none through conversion, version mismatch, a missing
 * table, corruption, I/O failure and a non-database file, each with a distinct integer code
 * indexed once in a sparse array at class initialization.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum DatabaseStatus {

    None                (0),
    Convert             (1),
    TooNew              (2),
    TooOld              (3),
    NoMeterTable        (4),
    Corrupt             (5),
    IOError             (6),
    NotADatabase        (7);

    private static final SparseArray<DatabaseStatus> byCode = new SparseArray<>();

    static {

        for (DatabaseStatus databaseStatus : EnumSet.allOf(DatabaseStatus.class)) {
            if (byCode.get(databaseStatus.getCode()) == null) {
                byCode.put(databaseStatus.getCode(), databaseStatus);
            }
        }
    }

    private final int code;

    DatabaseStatus(int code) {
        this.code = code;
    }

    /**
     * Private, so a constant's code is read only inside the enum, where the static index uses it.
     */
    private int getCode() {
        return this.code;
    }
}
