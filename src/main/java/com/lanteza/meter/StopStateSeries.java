/*
 * Time series of a run's stop events, built by create from StepStopData. isStoppedAt reports
 * whether the event that governs a given time is a Stop or an AutoStop.
 */
package com.lanteza.meter;

class StopStateSeries extends ValueSource {
	/**
	 * Null when StepStopData has nothing for the run; size2 then reports 0, so create never
	 * returns such a series.
	 */
	private final StepStopData profile;

	private StopStateSeries(int runId) {
		super(runId);
		this.profile = StepStopData.get(runId);
	}
	@Override int size2() {
		int i = profile != null ? profile.getCount3() : 0;
		return i;
	}
	@Override double timeOffsetAtIndex(int index) {
		double minValue = profile.getEvents()[index].minValue;
		return minValue;
	}
	static StopStateSeries create(int runId) {
		StopStateSeries series = null;
		// Returns null for an invalid run id or for a run without events.
		if (RunStore.isValidRunId(runId)) {
			StopStateSeries candidate = new StopStateSeries(runId);

			int count = candidate.size2();
			boolean empty = count == 0;
			if (empty)
				candidate = null;
			series = candidate;

		}

		return series;
	}

	boolean isStoppedAt(double time) {
	// true when the event at or around the given time is a stop or an auto-stop
		AxisRange[] events = profile.getEvents();
		int count = events.length;
		boolean result = false;
		// With no events the answer is false.
		if (count <= 0)
			return result;
		// At or before the first event, the first event decides; at or after the last event, the
		// last one decides; in between, the bracket's exact index is used, or its lower index when
		// no event matches exactly.
		AxisRange first = events[0];
		if (!(time <= first.minValue)) {
			AxisRange last = events[count - 1];
			if (time >= last.minValue) {
				EventType axis = last.axis;
				boolean stopped = axis == EventType.Stop;
				result = stopped ? true : axis == EventType.AutoStop;
			}
			else {
				ValueSource.Bracket bracket = bracketAtTime(time);
				int index = bracket.index();
				EventType axis = null;
				if (index > -1) {
					axis = events[index].axis;
				}
				else {
					axis = events[bracket.lowerIndex()].axis;
				}
				EventType stop = EventType.Stop;
				boolean equal = axis == stop;
				if (equal) {
					result = true;
				}
				else {
					stop = EventType.AutoStop;
					result = axis == stop;
				}
			}
		}
		else {
			EventType axis = first.axis;
			EventType stop = EventType.Stop;
			boolean equal = axis == stop;
			if (equal) {
				result = true;
			}
			else {
				axis = events[0].axis;
				stop = EventType.AutoStop;
				result = axis == stop;
			}
		}
		return result;
	}
}
