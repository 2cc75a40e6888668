package com.lanteza.meter;

import java.text.DateFormat;

import org.json.JSONObject;

/**
 * Builds the localized text of one automatic share or notification message from the share type,
 * the triggering activity event and the activity's metrics. Each metric formatter returns null
 * when it has no valid value, so a caller can drop that part of the message.
 */
final class AutoMessageBuilder {
  private static DateFormat dateFormat;
  private static DateFormat dateFormat2;

  private ShareType messageType;

  private ActivityContext trigger;

  private boolean fromLiveSource;

  private int activityId;

  private boolean demoMode;

  private boolean asAverage;

  private boolean includeIntervals;

  private boolean isEnabled;

  private JSONObject extras;

  private String formatBalanceMessage(final MetricType metricType) {
    // A missing grade becomes -1.0 before it is passed to the segment and summary readers. Those
    // readers therefore see -1.0 rather than null.
    final Double targetGrdObj = getGrade();
    
    final double targetGrd = (targetGrdObj != null) ? targetGrdObj : -1.0;
    final double targetGrdWindow = getFallbackValue();
    
    // -1 is the "no value" sentinel. It reaches the formatter only if isValidPowerBalance accepts
    // it; otherwise the method returns null.
    int balance = -1;
    switch (metricType) {
      case RunningLeftRightBalance: {
        // Demo mode always shows the fixed value 45, so no live state or stored run is read.
        if (demoMode) {
          balance = 45;
        }
        else {
          final IndexRange range = RunModel.getRunSteps(true);
          if (range != null) {
            // Running balance takes the end index of the range returned for the run steps. A null
            // range leaves the sentinel in place.
            balance = range.end;
          }
        }
        break;
      }
      case CyclingAverageLeftRightBalance: {
        if (demoMode) {
          balance = 45;
        }
        else {
          if (fromLiveSource) {
            final Integer balanceObj = RunModel.getAvgPowerBalance();
            if (balanceObj != null) {
              balance = balanceObj;
            }
          }
          else {
            final FieldSet fieldSet = FieldSet.of(Field2.AvgPowerBalance);
            final Run runInfo = Run.loadRun(activityId, fieldSet);
            if (runInfo != null) {
              balance = runInfo.getAvgPowerBalance();
            }
          }
        }
        break;
      }
      case CyclingSegmentMyAverageLeftRightBalance:
      case CyclingSegmentPreviousBestLeftRightBalance:
      case CyclingSegmentTrailingLeftRightBalance: {
        if (demoMode) {
          balance = 45;
        }
        else {
          // For the three segment variants, AppUtils.splitTypeFor(metricType) selects which split
          // is read. asAverage is passed through unchanged.
          final Integer balanceObj = Run.readSegmentAvgCrankRpm(activityId, AppUtils.splitTypeFor(metricType), targetGrd, targetGrdWindow, asAverage);
          if (balanceObj != null) {
            balance = balanceObj;
          }
        }
        break;
      }
      case CyclingMyAverageLeftRightBalance:
      case CyclingPreviousBestLeftRightBalance: {
        if (demoMode) {
          balance = 45;
        }
        else {
          // For the interval variants, AppUtils.intervalTypeFor(metricType) selects the interval.
          // includeIntervals controls whether the summary is read with intervals included.
          final Integer balanceObj = Run.readSummaryBikeId2(activityId, AppUtils.intervalTypeFor(metricType), targetGrd, targetGrdWindow, includeIntervals);
          if (balanceObj != null) {
            balance = balanceObj;
          }
        }
        break;
      }
      default: {
        break;
      }
    }
    // The fetch switch and this format switch must list the same metric types. A type handled in
    // only one of them silently yields null.
    if (AppUtils.isValidPowerBalance(balance)) {
      String fmt = null;
      switch (metricType) {
        case RunningLeftRightBalance: {
          // Every format key comes in a line-separated and a comma-separated form.
          // isLineSeparated() chooses between them, so both keys must exist in the localized
          // strings.
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepPowerBalanceFmt")
          : AppUtils.localize("AutoMessageCommaSepPowerBalanceFmt");
          break;
        }
        case CyclingAverageLeftRightBalance: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepAveragePowerBalanceFmt")
          : AppUtils.localize("AutoMessageCommaSepAveragePowerBalanceFmt");
          break;
        }
        case CyclingSegmentMyAverageLeftRightBalance: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepCurrentSplitAveragePowerBalanceFmt")
          : AppUtils.localize("AutoMessageCommaSepCurrentSplitAveragePowerBalanceFmt");
          break;
        }
        case CyclingSegmentPreviousBestLeftRightBalance: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepPreviousSplitAveragePowerBalanceFmt")
          : AppUtils.localize("AutoMessageCommaSepPreviousSplitAveragePowerBalanceFmt");
          break;
        }
        case CyclingSegmentTrailingLeftRightBalance: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepTrailingSplitAveragePowerBalanceFmt")
          : AppUtils.localize("AutoMessageCommaSepTrailingSplitAveragePowerBalanceFmt");
          break;
        }
        case CyclingMyAverageLeftRightBalance: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepCurrentIntervalAveragePowerBalanceFmt")
          : AppUtils.localize("AutoMessageCommaSepCurrentIntervalAveragePowerBalanceFmt");
          break;
        }
        case CyclingPreviousBestLeftRightBalance: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepPreviousIntervalAveragePowerBalanceFmt")
          : AppUtils.localize("AutoMessageCommaSepPreviousIntervalAveragePowerBalanceFmt");
          break;
        }
        default: {
          break;
        }
      }
      if (fmt != null) {
        return AppUtils.format(fmt, AppUtils.formatPowerBalance(balance, true));
      }
    }
    return null;
  }

  /**
   * Maps the share type to the key name used for that type. Types without a case, including the
   * Dailymile ones, map to the empty string.
   */
  private String messageKey() {
    String ret = "";
    switch (messageType) {
      case Twitter: {
        ret = "twitter";
        break;
      }
      case FacebookTitle: {
        ret = "facebookTitle";
        break;
      }
      case FacebookDescription: {
        ret = "facebookDescription";
        break;
      }
      case Email: {
        ret = "email";
        break;
      }
      case CalendarTitle: {
        ret = "calendarTitle";
        break;
      }
      case CalendarNote: {
        ret = "calendarNote";
        break;
      }
      case Notify: {
        ret = "notify";
        break;
      }
      case MyFitnessPalMessage: {
        ret = "myFitnessPalMessage";
        break;
      }
      default: {
        break;
      }
    }
    return ret;
  }

  /**
   * Same structure as formatBalanceMessage, but it uses -1.0 as the sentinel and 1.047 as the demo
   * value. The running case reads the live intensity when fromLiveSource is set and the stored run
   * otherwise.
   */
  private String formatIntensityMessage(final MetricType metricType) {
    final Double targetGrdObj = getGrade();
    
    final double targetGrd = (targetGrdObj != null) ? targetGrdObj : -1.0;
    final double targetGrdWindow = getFallbackValue();
    
    double variability = -1.0;
    switch (metricType) {
      case RunningIntensity: {
        if (demoMode) {
          variability = 1.047;
        }
        else {
          if (fromLiveSource) {
            final Double variabilityObj = RunModel.getPowerIntensity();
            if (variabilityObj != null) {
              variability = variabilityObj;
            }
          }
          else {
            final FieldSet fieldSet = FieldSet.of(Field2.PowerIntensity);
            final Run runInfo = Run.loadRun(activityId, fieldSet);
            if (runInfo != null) {
              variability = runInfo.getPowerIntensity();
            }
          }
        }
        break;
      }
      case CyclingSegmentMyPowerIntensity:
      case CyclingSegmentPreviousBestPowerIntensity:
      case CyclingSegmentTrailingPowerIntensity: {
        if (demoMode) {
          variability = 1.047;
        }
        else {
          final Double variabilityObj = Run.readSegmentPowerVariability2(activityId, AppUtils.splitTypeFor(metricType), targetGrd, targetGrdWindow, asAverage);
          if (variabilityObj != null) {
            variability = variabilityObj;
          }
        }
        break;
      }
      case CyclingMyPowerIntensity:
      case CyclingPreviousBestPowerIntensity: {
        if (demoMode) {
          variability = 1.047;
        }
        else {
          final Double variabilityObj = Run.readSummaryPowerScore(activityId, AppUtils.intervalTypeFor(metricType), targetGrd, targetGrdWindow, includeIntervals);
          if (variabilityObj != null) {
            variability = variabilityObj;
          }
        }
        break;
      }
      default: {
        break;
      }
    }
    if (AppUtils.isValidPowerIntensity(variability)) {
      String fmt = null;
      switch (metricType) {
        case RunningIntensity: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepPowerIntensityFmt")
          : AppUtils.localize("AutoMessageCommaSepPowerIntensityFmt");
          break;
        }
        case CyclingSegmentMyPowerIntensity: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepCurrentSplitPowerIntensityFmt")
          : AppUtils.localize("AutoMessageCommaSepCurrentSplitPowerIntensityFmt");
          break;
        }
        case CyclingSegmentPreviousBestPowerIntensity: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepPreviousSplitPowerIntensityFmt")
          : AppUtils.localize("AutoMessageCommaSepPreviousSplitPowerIntensityFmt");
          break;
        }
        case CyclingSegmentTrailingPowerIntensity: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepTrailingSplitPowerIntensityFmt")
          : AppUtils.localize("AutoMessageCommaSepTrailingSplitPowerIntensityFmt");
          break;
        }
        case CyclingMyPowerIntensity: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepCurrentIntervalPowerIntensityFmt")
          : AppUtils.localize("AutoMessageCommaSepCurrentIntervalPowerIntensityFmt");
          break;
        }
        case CyclingPreviousBestPowerIntensity: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepPreviousIntervalPowerIntensityFmt")
          : AppUtils.localize("AutoMessageCommaSepPreviousIntervalPowerIntensityFmt");
          break;
        }
        default: {
          break;
        }
      }
      if (fmt != null) {
        return AppUtils.format(fmt, AppUtils.formatPowerIntensity(variability));
      }
    }
    return null;
  }

  /**
   * Maps the trigger to its event key name. Triggers without a case map to the empty string.
   */
  private String eventKey() {
    String ret = "";
    switch (trigger) {
      case OnStart: {
        ret = "onStart";
        break;
      }
      case OnStop: {
        ret = "onStop";
        break;
      }
      case OnContinue: {
        ret = "onContinue";
        break;
      }
      case OnDone: {
        ret = "onDone";
        break;
      }
      case AtTimeInterval: {
        ret = "atTimeInterval";
        break;
      }
      case AtDistanceInterval: {
        ret = "atDistanceInterval";
        break;
      }
      case EndSplit: {
        ret = "endSplit";
        break;
      }
      case EndInterval: {
        ret = "endInterval";
        break;
      }
      default: {
        break;
      }
    }
    return ret;
  }

  /**
   * Unlike the other metric formatters, the readers here return the value directly instead of a
   * nullable object. No null check happens before the assignment.
   */
  private String formatOutputMessage(final MetricType metricType) {
    final Double targetGrdObj = getGrade();
    
    final double targetGrd = (targetGrdObj != null) ? targetGrdObj : -1.0;
    final double targetGrdWindow = getFallbackValue();
    
    double peakPower = -1.0;
    switch (metricType) {
      case RunningPowerOutput: {
        if (demoMode) {
          peakPower = 45.0;
        }
        else {
          // The running power output always comes from live state, even when fromLiveSource is
          // false.
          peakPower = RunModel.getPowerOutput();
        }
        break;
      }
      case CyclingSegmentMyAveragePowerOutput:
      case CyclingSegmentPreviousBestAveragePowerOutput:
      case CyclingSegmentTrailingAveragePowerOutput: {
        if (demoMode) {
          peakPower = 45.0;
        }
        else {
          peakPower = Run.readSegmentPeakPower1Min2(activityId, AppUtils.splitTypeFor(metricType), targetGrd, targetGrdWindow, asAverage);
        }
        break;
      }
      case CyclingMyPeakPowerOutput:
      case CyclingPreviousBestPeakPowerOutput: {
        if (demoMode) {
          peakPower = 45.0;
        }
        else {
          peakPower = Run.readSummaryPeakPower1Min(activityId, AppUtils.intervalTypeFor(metricType), targetGrd, targetGrdWindow, includeIntervals);
        }
        break;
      }
      default: {
        break;
      }
    }
    if (AppUtils.isValidPower(peakPower)) {
      String fmt = null;
      switch (metricType) {
        case RunningPowerOutput: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepPowerOutputFmt")
          : AppUtils.localize("AutoMessageCommaSepPowerOutputFmt");
          break;
        }
        case CyclingSegmentMyAveragePowerOutput: {
          fmt = (isLineSeparated()) 
          ? AppUtils.localize("AutoMessageLineSepCurrentSplitAveragePowerOutputFmt") : AppUtils.localize("AutoMessageCommaSepCurrentSplitAveragePowerOutputFmt");
          break;
        }
        case CyclingSegmentPreviousBestAveragePowerOutput: {
          fmt = (isLineSeparated()) 
          ? AppUtils.localize("AutoMessageLineSepPreviousSplitAveragePowerOutputFmt") : AppUtils.localize("AutoMessageCommaSepPreviousSplitAveragePowerOutputFmt");
          break;
        }
        case CyclingSegmentTrailingAveragePowerOutput: {
          fmt = (isLineSeparated()) 
          ? AppUtils.localize("AutoMessageLineSepTrailingSplitAveragePowerOutputFmt") : AppUtils.localize("AutoMessageCommaSepTrailingSplitAveragePowerOutputFmt");
          break;
        }
        case CyclingMyPeakPowerOutput: {
          // Peak-power metric types use the "AveragePowerOutput" interval format keys. A renamed
          // key must be changed in both places.
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepCurrentIntervalAveragePowerOutputFmt")
          : AppUtils.localize("AutoMessageCommaSepCurrentIntervalAveragePowerOutputFmt");
          break;
        }
        case CyclingPreviousBestPeakPowerOutput: {
          fmt = (isLineSeparated()) 
          ? AppUtils.localize("AutoMessageLineSepPreviousIntervalAveragePowerOutputFmt") : AppUtils.localize("AutoMessageCommaSepPreviousIntervalAveragePowerOutputFmt");
          break;
        }
        default: {
          break;
        }
      }
      
      if (fmt != null) {
        return AppUtils.format(fmt, AppUtils.formatPower(peakPower, true));
      }
    }
    return null;
  }

  /**
   * Picks the date shown in the message header. OnStart uses the activity start and OnDone uses
   * the activity end, while every other trigger uses the current time.
   */
  private String buildMessage2() {
    TimePoint date = null;
    
    if (trigger == ActivityContext.OnStart) {
      if (demoMode) {
        date = TimePoint.now();
      }
      else {
        if (fromLiveSource) {
          date = RunModel.getRunStartTime();
        }
        else {
          final Run.Info runInfo = Run.getRunInfo(activityId);
          if (runInfo != null) {
            date = runInfo.getStartTime();
          }
        }        
      }
    }
    else {
      if (trigger == ActivityContext.OnDone) {
        if (demoMode) {
          date = TimePoint.now();
        }
        else {
          if (fromLiveSource) {
            // A live activity that just finished is stamped with the current time instead of a
            // computed end time.
            date = TimePoint.now();
          }
          else {
            final Run.Info runInfo = Run.getRunInfo(activityId);
            if (runInfo != null) {
              // The finish time of a stored activity is the start time offset by the sum of the
              // distance and max-speed values. Only the OnDone path does this; OnStart uses the
              // stored start time unchanged.
              date = AppUtils.offsetTime(runInfo.getStartTime(), runInfo.getDistance() + runInfo.getMaxSpeed());
            }
          }
        }
      }
      else {
        date = TimePoint.now();
      }
    }
    return formatMessage(date);
  }

  /**
   * Same structure as the other metric formatters, with -1 as the sentinel and 442 as the demo
   * value. A score rejected by isValidPowerScore gives a null result.
   */
  private String formatScoreMessage(final MetricType metricType) {
    final Double targetGrdObj = getGrade();
    
    final double targetGrd = (targetGrdObj != null) ? targetGrdObj : -1.0;
    final double targetGrdWindow = getFallbackValue();
    
    int score = -1;
    switch (metricType) {
      case RunningPowerScore: {
        if (demoMode) {
          score = 442;
        }
        else {
          if (fromLiveSource) {
            final Integer scoreObj = RunModel.getPowerScore();
            if (scoreObj != null) {
              score = scoreObj;
            }
          }
          else {
            final FieldSet fieldSet = FieldSet.of(Field2.PowerScore);
            final Run runInfo = Run.loadRun(activityId, fieldSet);
            if (runInfo != null) {
              score = runInfo.getPowerScore();
            }
          }
        }
        break;
      }
      case CyclingSegmentMyPowerScore:
      case CyclingSegmentPreviousBestPowerScore:
      case CyclingSegmentTrailingPowerScore: {
        if (demoMode) {
          score = 442;
        }
        else {
          final Integer scoreObj = Run.readSummaryPowerScore2(activityId, AppUtils.splitTypeFor(metricType), targetGrd, targetGrdWindow, asAverage);
          if (scoreObj != null) {
            score = scoreObj;
          }
        }
        break;
      }
      case CyclingMyPowerScore:
      case CyclingPreviousBestPowerScore: {
        if (demoMode) {
          score = 442;
        }
        else {
          final Integer scoreObj = Run.readSummaryPeakPower10Min(activityId, AppUtils.intervalTypeFor(metricType), targetGrd, targetGrdWindow, includeIntervals);
          if (scoreObj != null) {
            score = scoreObj;
          }
        }
        break;
      }
      default: {
        break;
      }
    }
    if (AppUtils.isValidPowerScore(score)) {
      String fmt = null;
      switch (metricType) {
        case RunningPowerScore: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepPowerScoreFmt")
          : AppUtils.localize("AutoMessageCommaSepPowerScoreFmt");
          break;
        }
        case CyclingSegmentMyPowerScore: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepCurrentSplitPowerScoreFmt")
          : AppUtils.localize("AutoMessageCommaSepCurrentSplitPowerScoreFmt");
          break;
        }
        case CyclingSegmentPreviousBestPowerScore: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepPreviousSplitPowerScoreFmt")
          : AppUtils.localize("AutoMessageCommaSepPreviousSplitPowerScoreFmt");
          break;
        }
        case CyclingSegmentTrailingPowerScore: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepTrailingSplitPowerScoreFmt")
          : AppUtils.localize("AutoMessageCommaSepTrailingSplitPowerScoreFmt");
          break;
        }
        case CyclingMyPowerScore: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepCurrentIntervalPowerScoreFmt")
          : AppUtils.localize("AutoMessageCommaSepCurrentIntervalPowerScoreFmt");
          break;
        }
        case CyclingPreviousBestPowerScore: {
          fmt = (isLineSeparated()) ? AppUtils.localize("AutoMessageLineSepPreviousIntervalPowerScoreFmt")
          : AppUtils.localize("AutoMessageCommaSepPreviousIntervalPowerScoreFmt");
          break;
        }
        default: {
          break;
        }
      }
      if (fmt != null) {
        return AppUtils.format(fmt, AppUtils.formatPowerScore(score));
      }
    }
    return null;
  }

  /**
   * Returns the header text for the current share type and trigger, or null when that combination
   * has no format. Each branch passes its own number of arguments, so every localized format must
   * match the argument count of its branch.
   */
  private String formatMessage(final TimePoint date) {
    String ret = null;
    if (messageType == ShareType.Email) {
      String fmt = null;
      switch (trigger) {
        case OnStart: {
          fmt = AppUtils.localize("AutoMessageLineSepStartedFmt");
          break;
        }
        case OnStop: {
          fmt = AppUtils.localize("AutoMessageLineSepStoppedFmt");
          break;
        }
        case OnContinue: {
          fmt = AppUtils.localize("AutoMessageLineSepContinuedFmt");
          break;
        }
        case OnDone: {
          fmt = AppUtils.localize("AutoMessageLineSepFinishedFmt");
          break;
        }
        case AtTimeInterval:
        case AtDistanceInterval: 
        case EndSplit: 
        case EndInterval: {
          fmt = AppUtils.localize("AutoMessageLineSepOnFmt");
          break;
        }
        default: {
          break;
        }
      }
      if (fmt != null) {
        // Email uses dateFormat2 and the line-separated format; the comma-separated branches below
        // use dateFormat. If date stays null because the run info was missing, the date formatter
        // is handed null here.
        return AppUtils.format(fmt, getActivity().getDisplayName(), dateFormat2.format(date));
      }
    }
    else {
      // These share types return null from this method, because ret is never set on this branch.
      if (  (messageType == ShareType.CalendarTitle) 
        ||  (messageType == ShareType.CalendarNote) 
        ||  (messageType == ShareType.FacebookTitle) 
        ||  (messageType == ShareType.FacebookDescription) 
        ||  (messageType == ShareType.DailymileTitle)) {
        // these message types get no header text
      }
      else {
        // DailymileMessage has no OnDone entry, so a finished activity gives a null message for
        // this type.
        if (messageType == ShareType.DailymileMessage) {
          String fmt = null;
          switch (trigger) {
            case OnStart: {
              fmt = AppUtils.localize("DailymileMessageCommaSepStartedFmt");
              break;
            }
            case OnStop: {
              fmt = AppUtils.localize("DailymileMessageCommaSepStoppedFmt");
              break;
            }
            case OnContinue: {
              fmt = AppUtils.localize("DailymileMessageCommaSepContinuedFmt");
              break;
            }
            case AtTimeInterval:
            case AtDistanceInterval: 
            case EndSplit: 
            case EndInterval: {
              fmt = AppUtils.localize("DailymileMessageCommaSepOnFmt");
              break;
            }
            default: {
              break;
            }
          }
          if (fmt != null) {
            return AppUtils.format(fmt, getActivity().getDisplayName(), dateFormat.format(date));
          }
        }
        else {
          // Notify only yields text at the end of a split or interval. The other triggers leave
          // ret null, and no activity name or date is added.
          if (messageType == ShareType.Notify) {
            switch (trigger) {
              case EndSplit: {
                ret = AppUtils.localize("AutoMessageEndSplit");
                break;
              }
              case EndInterval: {
                ret = AppUtils.localize("AutoMessageEndInterval");
                break;
              }
              default: {
                break;
              }
            }
          }
          else {
            // MyFitnessPalMessage passes only the activity name, so its format strings must take
            // exactly one argument.
            if (messageType == ShareType.MyFitnessPalMessage) {
              String fmt = null;
              switch (trigger) {
                case OnStart: {
                  fmt = AppUtils.localize("FacebookStartedFmt");
                  break;
                }
                case OnStop: {
                  fmt = AppUtils.localize("FacebookStoppedFmt");
                  break;
                }
                case OnContinue: {
                  fmt = AppUtils.localize("FacebookContinuedFmt");
                  break;
                }
                case OnDone: {
                  fmt = AppUtils.localize("FacebookFinishedFmt");
                  break;
                }
                case AtTimeInterval:
                case AtDistanceInterval: 
                case EndSplit: 
                case EndInterval: {
                  fmt = AppUtils.localize("FacebookOnFmt");
                  break;
                }
                default: {
                  break;
                }
              }
              if (fmt != null) {
                return AppUtils.format(fmt, getActivity().getDisplayName());
              }
            }
            else {
              // This fallback covers Twitter, Notify-free social types and every other share type.
              // Its format takes the activity name, an app tag and the date, in that order.
              String fmt = null;
              switch (trigger) {
                case OnStart: {
                  fmt = AppUtils.localize("AutoMessageCommaSepStartedFmt");
                  break;
                }
                case OnStop: {
                  fmt = AppUtils.localize("AutoMessageCommaSepStoppedFmt");
                  break;
                }
                case OnContinue: {
                  fmt = AppUtils.localize("AutoMessageCommaSepContinuedFmt");
                  break;
                }
                case OnDone: {
                  fmt = AppUtils.localize("AutoMessageCommaSepFinishedFmt");
                  break;
                }
                case AtTimeInterval:
                case AtDistanceInterval: 
                case EndSplit: 
                case EndInterval: {
                  fmt = AppUtils.localize("AutoMessageCommaSepOnFmt");
                  break;
                }
                default: {
                  break;
                }
              }
              if (fmt != null) {
                // Twitter gets a hashtag of the lower-cased app name, for example "#name". Every
                // other type gets the app label as it stands.
                final String app = (messageType == ShareType.Twitter) ? AppUtils.format("#%s", AppUtils.getAppName().toLowerCase()) : AppUtils.localize();
                return AppUtils.format(fmt, getActivity().getDisplayName(), app, dateFormat.format(date));
              }
            }
          }
        }
      }
    }
    return ret;
  }
}
