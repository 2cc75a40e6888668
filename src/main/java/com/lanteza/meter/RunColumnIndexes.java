/*
 * Holds the column positions for pace, elevation, heart rate, speed, cadence, power and distance,
 * each starting at -1 until its setter is called. It only stores and returns these values.
 */
package com.lanteza.meter;

final class RunColumnIndexes
{
	/**
	 * -1 is the initial value of every index and stays until the matching setter runs.
	 */
	private int paceIndex = -1;
	private int elevationIndex = -1;
	private int heartRateIndex = -1;
	private int speedIndex = -1;
	private int cadenceIndex = -1;
	private int powerIndex = -1;
	private int distanceIndex = -1;

	/*package*/ int getPaceIndex()
	{
		return (this.paceIndex);
	}

	/*package*/ int getElevationIndex()
	{
		return (this.elevationIndex);
	}

	/*package*/ int getHeartRateIndex()
	{
		return (this.heartRateIndex);
	}

	/*package*/ int getSpeedIndex()
	{
		return (this.speedIndex);
	}

	/*package*/ int getCadenceIndex()
	{
		return (this.cadenceIndex);
	}

	/*package*/ int getPowerIndex()
	{
		return (this.powerIndex);
	}

	/*package*/ void setPaceIndex(
		final int value)
	{
		this.paceIndex = value;
	}

	/*package*/ void setElevationIndex(
		final int value)
	{
		this.elevationIndex = value;
	}

	/*package*/ void setHeartRateIndex(
		final int value)
	{
		this.heartRateIndex = value;
	}

	/*package*/ void setSpeedIndex(
		final int value)
	{
		this.speedIndex = value;
	}

	/*package*/ void setCadenceIndex(
		final int value)
	{
		this.cadenceIndex = value;
	}

	/*package*/ void setPowerIndex(
		final int value)
	{
		this.powerIndex = value;
	}

	/*package*/ void setDistanceIndex(
		final int value)
	{
		this.distanceIndex = value;
	}

	/*package*/ int getDistanceIndex()
	{
		return (this.distanceIndex);
	}
}
