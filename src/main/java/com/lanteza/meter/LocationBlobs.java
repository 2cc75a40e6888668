/*
 * Counts the locationBlob rows stored for a run using a one-off statement that is closed after
 * reading.
 */
package com.lanteza.meter;

final class LocationBlobs {
  static int countForRun(int runId) {
    SqlStatement statement = new SqlStatement("SELECT COUNT(*) FROM locationBlob WHERE runID=?");
    statement.bindInt(runId);
    statement.step();
    int result = statement.getInt();
    statement.close();
    return result;
  }
}
