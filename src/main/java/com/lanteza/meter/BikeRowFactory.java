/*
 * Cache that creates a temperature series for each run id and treats an entry as expired when its
 * refresh returns true.
 */
package com.lanteza.meter;

final class BikeRowFactory extends ItemCache {

  @Override RunBase createEntry(int id) {
    return TemperatureSeries.forRun(id);
  }

  @Override boolean isExpired(RunBase entry) {
    TemperatureSeries log = (TemperatureSeries) entry;
    return log.refresh();
  }
}
