/*
 * Wraps a SQLite cursor from rawQuery and tracks each open wrapper in a static set, so
 * getOpenQueries can list their SQL joined with semicolons. open returns null when the database or
 * the cursor is null; close removes the wrapper from the set.
 */
package com.lanteza.meter;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

final class Query {
    private static final Set<Query> openQueries = new HashSet<Query>();

    private Cursor cursor;
    private String sql;

    static String getOpenQueries() {
        String result = "";
        for (Query query : openQueries) {
            result = AppUtils.join(result, "; ", query.sql);
        }
        return result;
    }

    static Query open(SQLiteDatabase database, String sql, String[] params) {
        Query result = null;
        if (database != null) {
            Cursor cursor = database.rawQuery(sql, params);
            if (cursor != null) {
                result = new Query();
                result.cursor = cursor;
                result.sql = sql;
                openQueries.add(result);
            }
        }
        return result;
    }

    /**
     * Calling close more than once is harmless, since only the first call closes the cursor. After
     * that, the read and move methods have no cursor to use.
     */
    void close() {
        if (this.cursor != null) {
            this.cursor.close();
            this.cursor = null;
            openQueries.remove(this);
        }
    }

    /**
     * The read methods return values from the cursor's current row, so moveFirst or moveNext must
     * have positioned it first.
     */
    byte[] readBlob(int columnIndex) {
        return this.cursor.getBlob(columnIndex);
    }

    double readDouble(int columnIndex) {
        return this.cursor.getDouble(columnIndex);
    }

    float readFloat(int columnIndex) {
        return this.cursor.getFloat(columnIndex);
    }

    int readInt(int columnIndex) {
        return this.cursor.getInt(columnIndex);
    }

    String readString(int columnIndex) {
        return this.cursor.getString(columnIndex);
    }

    boolean isAtEnd() {
        return this.cursor.isAfterLast();
    }

    boolean moveFirst() {
        return this.cursor.moveToFirst();
    }

    boolean moveNext() {
        return this.cursor.moveToNext();
    }
}
