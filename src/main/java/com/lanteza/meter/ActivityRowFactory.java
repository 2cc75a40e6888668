/*
 * Cache that creates an interval log for each run position and treats an entry as expired when its
 * refresh returns true.
 */
package com.lanteza.meter;

final class ActivityRowFactory extends ItemCache {

  @Override RunBase createEntry(int position) {
    return RunIntervalLog.forRun(position);
  }

  @Override boolean isExpired(RunBase items) {
    RunIntervalLog lap = (RunIntervalLog) items;
    return lap.refresh();
  }
}
