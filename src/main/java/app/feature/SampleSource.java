/*
 * Provides speed samples tagged with millisecond times, read through getSample or delivered to a
 * SampleListener.
 */
package app.feature;

import units.Speed;
import units.TimeInstant;

public interface SampleSource
{
  interface SampleListener
  {
    void onSample(Sample sample);
  }

  class Sample
  {
    private final long timeMs;
    private final Speed speed;
    private TimeInstant time;

    /**
     * timeMs is stored as given, with no check or unit conversion, so zero or negative values pass
     * through unchanged.
     */
    public Sample(long timeMs, Speed speed)
    {
      this.timeMs = timeMs;
      this.speed = speed;
    }

    public Speed getSpeed()
    {
      return speed;
    }

    public long getTimeMs()
    {
      return timeMs;
    }

    @Override
    public String toString()
    {
      return "Data [time=" + time + ", speed=" + speed + "]";
    }
  }

  Sample getSample();
}
