package com.lanteza.meter;

/**
 * This class builds the message for an auto-post event.
 */
final class AutoMessageBuilder {

	/**
	 * The shared timer, used by all instances of AutoMessageBuilder.
	 */
	private static RepeatingTimer sharedTimer;

	private ShareType messageType;

	/**
	 * Chooses live model values over recorded ones for metrics that have both sources.
	 */
	private boolean fromLiveSource;

	/**
	 * Identifies the recorded activity used by the RunRecord lookups.
	 */
	private int activityId;

	/**
	 * When set, fixed sample values replace live and recorded data for every metric.
	 */
	private boolean demoMode;

	/**
	 * Passed to every split lookup.
	 */
	private boolean asAverage;

	/**
	 * Passed to every interval lookup.
	 */
	private boolean includeIntervals;

	/**
	 * Formats the message line for a distance metric.
	 *
	 * @return The formatted line, or null when no valid value is available.
	 */
	private String formatDistanceMessage (MetricType4 id) {

		String message = null;
		Double grade = getGrade();
		// -1.0 is the value left when no branch supplies one, including ids outside the distance
		// set and null live results; the isValidDistance check below decides whether such a value
		// still produces a line.
		double value = -1.0;
		// A missing grade is passed to the record lookups as -1.0 rather than null, because they
		// take a primitive double.
		double currentGrade = (grade != null ? grade.doubleValue() : -1.0);
		double distance = getRunDistance();
		switch (id) {
		case CumulativeDistance:
			if (demoMode) {
				// Demo values are fixed amounts divided by the one-unit factor for the current
				// units. For example, a factor of 2.0 gives 1.0 / 2.0 * 3.4 = 1.7.
				double candidate = AppUtils.distanceFactor(RunModel.getInstance().getUnits(), 1.0);
				value = 1.0 / candidate * 3.4;
			} else {
				value = getRunDistance();
			}
			break;
		case CurrentSplitDistance:
		case PreviousSplitDistance:
		case TrailingSplitDistance:
			if (demoMode) {
				double candidate = AppUtils.distanceFactor(RunModel.getInstance().getUnits(), 1.0);
				value = 1.0 / candidate * 3.4;
			} else {
				value = RunRecord.splitDistance(activityId, AppUtils.splitKind(id), currentGrade, distance, asAverage);
			}
			break;
		case CurrentIntervalDistance:
		case PreviousIntervalDistance:
			if (demoMode) {
				double candidate = AppUtils.distanceFactor(RunModel.getInstance().getUnits(), 1.0);
				value = 1.0 / candidate * 3.4;
			} else {
				value = RunRecord.intervalDistance(
					activityId,
					AppUtils.intervalKind(id),
					currentGrade,
					distance,
					includeIntervals
				);
			}
			break;
		// The remaining-distance cases read only live model state. With demoMode and
		// fromLiveSource both false, value stays -1.0, because there is no recorded-activity
		// branch.
		case RemainingDistance:
			if (demoMode) {
				double candidate = AppUtils.distanceFactor(RunModel.getInstance().getUnits(), 1.0);
				value = 1.0 / candidate * 2.8;
			} else if (fromLiveSource) {
				Double d = RunModel.remainingDistance();
				if (d != null) {
					value = d.doubleValue();
				}
			}
			break;
		case CurrentSplitRemainingDistance:
			if (demoMode) {
				double candidate = AppUtils.distanceFactor(RunModel.getInstance().getUnits(), 1.0);
				value = 1.0 / candidate * 2.8;
			} else if (fromLiveSource) {
				Double d = RunModel.currentSplitRemainingDistance();
				if (d != null) {
					value = d.doubleValue();
				}
			}
			break;
		case CurrentIntervalRemainingDistance:
			if (demoMode) {
				double candidate = AppUtils.distanceFactor(RunModel.getInstance().getUnits(), 1.0);
				value = 1.0 / candidate * 2.8;
			} else if (fromLiveSource) {
				Double d = RunModel.currentIntervalRemainingDistance();
				if (d != null) {
					value = d.doubleValue();
				}
			}
			break;
		default:
			break;
		}
		// Prints a line only when both the value passes the check and the id maps to a format key;
		// otherwise it returns null.
		if (AppUtils.isValidDistance(value)) {
			String baseMessage = null;
			switch (id) {
			case CumulativeDistance:
				// Each id has a line-separated key and a comma-separated key, chosen by
				// isLineSeparated() at format time.
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepDistanceFmt" : "AutoMessageCommaSepDistanceFmt");
				break;
			case CurrentSplitDistance:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentSplitDistanceFmt" : "AutoMessageCommaSepCurrentSplitDistanceFmt");
				break;
			case PreviousSplitDistance:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousSplitDistanceFmt" : "AutoMessageCommaSepPreviousSplitDistanceFmt");
				break;
			case TrailingSplitDistance:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepTrailingSplitDistanceFmt" : "AutoMessageCommaSepTrailingSplitDistanceFmt");
				break;
			case CurrentIntervalDistance:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentIntervalDistanceFmt" : "AutoMessageCommaSepCurrentIntervalDistanceFmt");
				break;
			case PreviousIntervalDistance:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousIntervalDistanceFmt" : "AutoMessageCommaSepPreviousIntervalDistanceFmt");
				break;
			case RemainingDistance:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepRemainingDistanceFmt" : "AutoMessageCommaSepRemainingDistanceFmt");
				break;
			case CurrentSplitRemainingDistance:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentSplitRemainingDistanceFmt" : "AutoMessageCommaSepCurrentSplitRemainingDistanceFmt");
				break;
			case CurrentIntervalRemainingDistance:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentIntervalRemainingDistanceFmt" : "AutoMessageCommaSepCurrentIntervalRemainingDistanceFmt");
				break;
			default:
				baseMessage = null;
				break;
			}
			if (baseMessage != null) {
				message = AppUtils.format(baseMessage, AppUtils.formatDistance(RunModel.getInstance().getUnits(), value, false, true, false));
			}
		}
		return message;
	}

	/**
	 * Creates the shared timer once; every 60.0 units it calls resetNames().
	 */
	private static void initTimer() {
		// Creates the timer only on the first call; later calls keep the existing one, so every
		// instance shares one 60.0 period and one listener.
		if (sharedTimer == null) {
			sharedTimer = new RepeatingTimer(60.0, new RepeatingTimer.TimerListener() {
				@Override
				void onFire(RepeatingTimer timer) {
					// Runs on every firing, not just once, because the timer repeats.
					resetNames();
				}
			});
		}
	}

	/**
	 * Formats the message line for an elevation, ascent or descent metric.
	 *
	 * @return The formatted line, or null when no valid value is available.
	 */
	private String formatElevationMessage(MetricType4 id) {
		Double grade = getGrade();
		double currentGrade = (grade != null ? grade.doubleValue() : -1.0);
		double distance = getRunDistance();
		// Elevation uses a separate valid flag instead of a sentinel value, because a current
		// elevation of zero or below is still printed.
		double value = 0.0;
		boolean valid = false;
		switch (id) {
		case CumulativeElevation:
			if (demoMode) {
				double candidate = AppUtils.elevationFactor(RunModel.getInstance().getUnits(), 1.0);
				value = 1.0 / candidate * 132.0;
				valid = true;
			} else if (fromLiveSource) {
				Double d = RunModel.currentElevation();
				if (d != null) {
					value = d.doubleValue();
					valid = true;
				}
			} else {
				Double d = RunRecord.elevation(activityId);
				if (d != null) {
					value = d.doubleValue();
					valid = true;
				}
			}
			break;
		case CumulativeAscent:
			if (demoMode) {
				double candidate = AppUtils.elevationFactor(RunModel.getInstance().getUnits(), 1.0);
				value = 1.0 / candidate * 280.0;
				valid = true;
			} else if (fromLiveSource) {
				// Ascent and descent count only when strictly positive, so a flat activity with
				// zero ascent produces no line.
				value = RunModel.totalAscent();
				if (value > 0.0) {
					valid = true;
				}
			} else {
				// If the recorded activity cannot be loaded, value stays 0.0 and valid stays
				// false.
				RunRecord.ActivityLite activityLite = RunRecord.loadActivityLite(activityId);
				if (activityLite != null) {
					value = activityLite.getAscent();
					if (value > 0.0) {
						valid = true;
					}
				}
			}
			break;
		case CumulativeDescent:
			if (demoMode) {
				double candidate = AppUtils.elevationFactor(RunModel.getInstance().getUnits(), 1.0);
				value = 1.0 / candidate * 140.0;
				valid = true;
			} else if (fromLiveSource) {
				value = RunModel.totalDescent();
				if (value > 0.0) {
					valid = true;
				}
			} else {
				value = RunRecord.descent(activityId, true);
				if (value > 0.0) {
					valid = true;
				}
			}
			break;
		case CurrentSplitAscent:
		case PreviousSplitAscent:
		case TrailingSplitAscent:
			if (demoMode) {
				double candidate = AppUtils.elevationFactor(RunModel.getInstance().getUnits(), 1.0);
				value = 1.0 / candidate * 280.0;
			} else {
				value = RunRecord.splitAscent(activityId, AppUtils.splitKind(id), currentGrade, distance, asAverage);
			}
			// The positive check also covers the demo value, so it relies on the elevation factor
			// being positive.
			if (value > 0.0) {
				valid = true;
			}
			break;
		case CurrentSplitDescent:
		case PreviousSplitDescent:
		case TrailingSplitDescent:
			if (demoMode) {
				double candidate = AppUtils.elevationFactor(RunModel.getInstance().getUnits(), 1.0);
				value = 1.0 / candidate * 140.0;
			} else {
				value = RunRecord.splitDescent(activityId, AppUtils.splitKind(id), currentGrade, distance, asAverage);
			}
			if (value > 0.0) {
				valid = true;
			}
			break;
		case CurrentIntervalAscent:
		case PreviousIntervalAscent:
			if (demoMode) {
				double candidate = AppUtils.elevationFactor(RunModel.getInstance().getUnits(), 1.0);
				value = 1.0 / candidate * 280.0;
			} else {
				value = RunRecord.intervalAscent(activityId, AppUtils.intervalKind(id), currentGrade, distance, includeIntervals);
			}
			if (value > 0.0) {
				valid = true;
			}
			break;
		case CurrentIntervalDescent:
		case PreviousIntervalDescent:
			if (demoMode) {
				double candidate = AppUtils.elevationFactor(RunModel.getInstance().getUnits(), 1.0);
				value = 1.0 / candidate * 140.0;
			} else {
				value = RunRecord.intervalDescent(activityId, AppUtils.intervalKind(id), currentGrade, distance, includeIntervals);
			}
			if (value > 0.0) {
				valid = true;
			}
			break;
		default:
			break;
		}
		String message = null;
		if (valid) {
			String baseMessage = null;
			switch (id) {
			case CumulativeElevation:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepElevationFmt" : "AutoMessageCommaSepElevationFmt");
				break;
			case CumulativeAscent:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepAscentFmt" : "AutoMessageCommaSepAscentFmt");
				break;
			case CumulativeDescent:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepDescentFmt" : "AutoMessageCommaSepDescentFmt");
				break;
			case CurrentSplitAscent:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentSplitAscentFmt" : "AutoMessageCommaSepCurrentSplitAscentFmt");
				break;
			case PreviousSplitAscent:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousSplitAscentFmt" : "AutoMessageCommaSepPreviousSplitAscentFmt");
				break;
			case TrailingSplitAscent:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepTrailingSplitAscentFmt" : "AutoMessageCommaSepTrailingSplitAscentFmt");
				break;
			case CurrentSplitDescent:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentSplitDescentFmt" : "AutoMessageCommaSepCurrentSplitDescentFmt");
				break;
			case PreviousSplitDescent:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousSplitDescentFmt" : "AutoMessageCommaSepPreviousSplitDescentFmt");
				break;
			case TrailingSplitDescent:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepTrailingSplitDescentFmt" : "AutoMessageCommaSepTrailingSplitDescentFmt");
				break;
			case CurrentIntervalAscent:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentIntervalAscentFmt" : "AutoMessageCommaSepCurrentIntervalAscentFmt");
				break;
			case PreviousIntervalAscent:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousIntervalAscentFmt" : "AutoMessageCommaSepPreviousIntervalAscentFmt");
				break;
			case CurrentIntervalDescent:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentIntervalDescentFmt" : "AutoMessageCommaSepCurrentIntervalDescentFmt");
				break;
			case PreviousIntervalDescent:
				baseMessage = AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousIntervalDescentFmt" : "AutoMessageCommaSepPreviousIntervalDescentFmt");
				break;
			default:
				baseMessage = null;
				break;
			}
			if (baseMessage != null) {
				message = AppUtils.format(baseMessage, AppUtils.formatElevation(RunModel.getInstance().getUnits(), value, true, false));
			}
		}
		return message;
	}

	/**
	 * Formats the message line for a step cadence metric.
	 *
	 * @return The formatted line, or null when no valid value is available.
	 */
	private String formatCadenceMessage (MetricType4 id) {
		Double grade = getGrade();
		double currentGrade = grade != null ? grade.doubleValue() : -1.0;
		double distance = getRunDistance();
		String message = null;
		// -1 is the fallback when a source returns null or no case matches; isValidCadence decides
		// whether it prints.
		int value = -1;
		switch (id) {
		// Current cadence has no fromLiveSource branch: outside demo mode it always reads the live
		// model, even for a recorded activity.
		case Cadence:
			if (demoMode) {
				value = 150;
			} else {
				Integer i = RunModel.stepCadence();
				if (i != null) {
					value = i.intValue();
				}
			}
			break;
		case AverageCadence:
			if (demoMode) {
				value = 120;
			} else if (fromLiveSource) {
				Integer i = RunModel.averageStepCadence();
				if (i != null) {
					value = i.intValue();
				}
			} else {
				// The recorded run is loaded with only the average-cadence field requested, and
				// the matching getter is read from it.
				OptionSet record = OptionSet.of(RunField.AvgStepsPM);
				RunRecord run_ = RunRecord.load(activityId, record);
				// If the load returns null, value stays -1.
				if (run_ != null) value = run_.getAverageStepCadence();
			}
			break;
		case MaximumCadence:
			if (demoMode) {
				value = 180;
			} else if (fromLiveSource) {
				Integer i = RunModel.maximumStepCadence();
				if (i != null) {
					value = i.intValue();
				}
			} else {
				OptionSet record = OptionSet.of(RunField.MaxStepsPM);
				RunRecord run_ = RunRecord.load(activityId, record);
				if (run_ != null) value = run_.getMaximumStepCadence();
			}
			break;
		case CurrentSplitCadence:
		case PreviousSplitCadence:
		case TrailingSplitCadence:
			if (demoMode) {
				value = 120;
			} else {
				Integer i = RunRecord.splitAverageStepCadence(
					activityId,
					AppUtils.splitKind(id),
					currentGrade,
					distance,
					asAverage
				);
				if (i != null) {
					value = i.intValue();
				}
			}
			break;
		case CurrentIntervalCadence:
		case PreviousIntervalCadence:
			if (demoMode) {
				value = 120;
			} else {
				// Unlike the maximum-cadence interval lookup, this call takes an extra trailing
				// false argument.
				Integer i = RunRecord.intervalAverageStepCadence(
					activityId,
					AppUtils.intervalKind(id),
					currentGrade,
					distance,
					includeIntervals,
					false
				);
				if (i != null) {
					value = i.intValue();
				}
			}
			break;
		case CurrentSplitMaximumCadence:
		case PreviousSplitMaximumCadence:
		case TrailingSplitMaximumCadence:
			if (demoMode) {
				value = 180;
			} else {
				Integer i = RunRecord.splitMaximumStepCadence(
					activityId,
					AppUtils.splitKind(id),
					currentGrade,
					distance,
					asAverage
				);
				if (i != null) {
					value = i.intValue();
				}
			}
			break;
		case CurrentIntervalMaximumCadence:
		case PreviousIntervalMaximumCadence:
			if (demoMode) {
				value = 180;
			} else {
				Integer i = RunRecord.intervalMaximumStepCadence(
					activityId,
					AppUtils.intervalKind(id),
					currentGrade,
					distance,
					includeIntervals
				);
				if (i != null) {
					value = i.intValue();
				}
			}
			break;
		default:
			break;
		}
		if (AppUtils.isValidCadence(value)) {
			String baseMessage = null;
			switch (id) {
			case Cadence:
				baseMessage = 
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepStepCadenceFmt" : "AutoMessageCommaSepStepCadenceFmt");
				break;
			case AverageCadence:
				baseMessage = 
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepAverageStepCadenceFmt" : "AutoMessageCommaSepAverageStepCadenceFmt");
				break;
			case MaximumCadence:
				baseMessage = 
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepMaximumStepCadenceFmt" : "AutoMessageCommaSepMaximumStepCadenceFmt");
				break;
			case CurrentSplitCadence:
				baseMessage = 
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentSplitAverageStepCadenceFmt" : "AutoMessageCommaSepCurrentSplitAverageStepCadenceFmt");
				break;
			case PreviousSplitCadence:
				baseMessage = 
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousSplitAverageStepCadenceFmt" : "AutoMessageCommaSepPreviousSplitAverageStepCadenceFmt");
				break;
			case TrailingSplitCadence:
				baseMessage = 
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepTrailingSplitAverageStepCadenceFmt" : "AutoMessageCommaSepTrailingSplitAverageStepCadenceFmt");
				break;
			case CurrentIntervalCadence:
				baseMessage = 
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentIntervalAverageStepCadenceFmt" : "AutoMessageCommaSepCurrentIntervalAverageStepCadenceFmt");
				break;
			case PreviousIntervalCadence:
				baseMessage = 
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousIntervalAverageStepCadenceFmt" : "AutoMessageCommaSepPreviousIntervalAverageStepCadenceFmt");
				break;
			case CurrentSplitMaximumCadence:
				baseMessage = 
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentSplitMaximumStepCadenceFmt" : "AutoMessageCommaSepCurrentSplitMaximumStepCadenceFmt");
				break;
			case PreviousSplitMaximumCadence:
				baseMessage =
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousSplitMaximumStepCadenceFmt" : "AutoMessageCommaSepPreviousSplitMaximumStepCadenceFmt");
				break;
			case TrailingSplitMaximumCadence:
				baseMessage =
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepTrailingSplitMaximumStepCadenceFmt" : "AutoMessageCommaSepTrailingSplitMaximumStepCadenceFmt");
				break;
			case CurrentIntervalMaximumCadence:
				baseMessage =
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentIntervalMaximumStepCadenceFmt" : "AutoMessageCommaSepCurrentIntervalMaximumStepCadenceFmt");
				break;
			case PreviousIntervalMaximumCadence:
				baseMessage =
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousIntervalMaximumStepCadenceFmt" : "AutoMessageCommaSepPreviousIntervalMaximumStepCadenceFmt");
				break;
			default:
				baseMessage = null;
				break;
			}
			if (baseMessage != null) {
				message = AppUtils.format(baseMessage, AppUtils.formatCadence(value, true));
			}
		}
		return message;
	}

	/**
	 * Returns the length of the closing text only; when the share type has none, the result is 0.
	 */
	private int messageLength (boolean includingComment) {
		String template = buildMessageTemplate(includingComment);
		return (template != null ? template.length() : 0);
	}

	/**
	 * Formats the message line for a step count metric.
	 *
	 * @return The formatted line, or null when no valid value is available.
	 */
	private String formatStepsMessage (MetricType4 id) {
		Double grade = getGrade();
		double currentGrade = grade != null ? grade.doubleValue() : -1.0;
		double distance = getRunDistance();
		String message = null;
		// -1 is the fallback when no source supplies a count; isValidSteps decides whether it
		// prints.
		int value = -1;
		switch (id) {
		// Total steps read the live model whenever demo mode is off, whatever fromLiveSource is.
		case Steps:
			if (demoMode) {
				value = 100;
			} else {
				Integer i = RunModel.steps();
				if (i != null) value = i.intValue();
			}
			break;
		case CurrentSplitSteps:
		case PreviousSplitSteps:
		case TrailingSplitSteps:
			if (demoMode) {
				value = 100;
			} else {
				Integer i = RunRecord.splitSteps(
					activityId,
					AppUtils.splitKind(id),
					currentGrade,
					distance,
					asAverage
				);
				if (i != null) value = i.intValue();
			}
			break;
		case CurrentIntervalSteps:
		case PreviousIntervalSteps:
			if (demoMode) {
				value = 100;
			} else {
				Integer i = RunRecord.intervalSteps(
					activityId,
					AppUtils.intervalKind(id),
					currentGrade,
					distance,
					includeIntervals
				);
				if (i != null) value = i.intValue();
			}
			break;
		default:
			break;
		}
		if (AppUtils.isValidStepCount(value)) {
			String baseMessage = null;
			switch (id) {
			case Steps:
				baseMessage =
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepStepsFmt" : "AutoMessageCommaSepStepsFmt");
				break;
			case CurrentSplitSteps:
				baseMessage =
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentSplitStepsFmt" : "AutoMessageCommaSepCurrentSplitStepsFmt");
				break;
			case PreviousSplitSteps:
				baseMessage =
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousSplitStepsFmt" : "AutoMessageCommaSepPreviousSplitStepsFmt");
				break;
			case TrailingSplitSteps:
				baseMessage =
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepTrailingSplitStepsFmt" : "AutoMessageCommaSepTrailingSplitStepsFmt");
				break;
			case CurrentIntervalSteps:
				baseMessage =
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepCurrentIntervalStepsFmt" : "AutoMessageCommaSepCurrentIntervalStepsFmt");
				break;
			case PreviousIntervalSteps:
				baseMessage =
					AppUtils.localize(isLineSeparated() ? "AutoMessageLineSepPreviousIntervalStepsFmt" : "AutoMessageCommaSepPreviousIntervalStepsFmt");
				break;
			default:
				baseMessage = null;
				break;
			}
			if (baseMessage != null) {
				message = AppUtils.format(baseMessage, AppUtils.formatSteps(value, true));
			}
		}
		return message;
	}

	/**
	 * Builds the text that ends a message, depending on the share type.
	 *
	 * @param includingComment True when the message also carries a user comment.
	 * @return The closing text, or null when the share type has none.
	 */
	private String buildMessageTemplate(boolean includingComment) {
		// Email always gets at least the signature. When comments are included, an extra leading
		// newline separates the signature from the comment text.
		if (messageType == ShareType.Email) {
			// With email updates enabled, the footer heading, body and link follow the signature,
			// each on its own line after a blank line.
			if (EmailUpdates.isEnabled()) {
				return AppUtils.format(
					(includingComment ? "\n\n%s\n\n%s\n%s\n%s\n" : "\n%s\n\n%s\n%s\n%s\n"),
					AppUtils.signature(),
					AppUtils.footerHeading(),
					AppUtils.footerBody(),
					AppUtils.footerLink(true)
				);
			}
			return AppUtils.format(
				(includingComment ? "\n\n%s\n" : "\n%s\n"),
				AppUtils.signature()
			);
		}
		String message = null;
		// Title shares and Facebook descriptions get no closing text, so the result is null for
		// them whether or not there is a comment.
		if (messageType != ShareType.CalendarTitle
				&& messageType != ShareType.DailymileTitle
				&& messageType != ShareType.FacebookTitle
				&& messageType != ShareType.FacebookDescription) {
			if (messageType == ShareType.CalendarNote) {
				// A calendar note gets a single newline when there is a comment, and null
				// otherwise.
				return includingComment ? "\n" : message;
			}
			// All other share types end with "." only when a comment is included; without one, the
			// result is null.
			if (includingComment) message = ".";
		}
		return message;
	}

	static void refresh() {
		releaseSharedHandle();
	}
}
