/*
 * Answers questions about one run's recorded samples, keyed by time offset, distance offset or
 * count. A point lookup returns 0 or null for an empty source and clamps the key to the first or
 * last sample. Otherwise it finds the key's position with bracketAtTime, bracketAtDistance or
 * bracketAtCount and returns the exact sample or a linear blend of its two neighbours; nullable
 * lookups also filter readings through the AppUtils validity checks. Range methods turn a start
 * and end key into an inclusive index range, scan it for maxima, minima or count-weighted
 * averages, and wrap the results in the nested holder classes. The binary searches need each key
 * column in ascending order, which isTimeSorted, isDistanceSorted and isCountSorted can confirm.
 * The constructors fix the run id and distance unit once.
 */
package com.lanteza.meter;

import com.google.android.gms.maps.model.LatLng;

/**
 * No method here is final, and every lookup reads the samples only through size2 and the AtIndex
 * accessors. Overriding those accessors therefore changes what all of the lookups, searches and
 * summaries return.
 */
class ValueSource {

    /**
     * Holds the run id passed to the constructor, or -1 from the no-argument constructor. getRunId
     * returns it, and the one-argument constructor uses it to find the activity that decides the
     * distance unit.
     */
    private final int runId;
    /**
     * Distance unit fixed at construction: the application default, the activity's own unit, or a
     * choice based on the locale.
     */
    private final DistanceUnit2 units;
    /**
     * Final and set to false by both constructors, so isFlagged reports false for every instance
     * of this class.
     */
    private final boolean flagged;

    /**
     * A source built without a run id carries -1 as its run id and the application's default
     * distance unit.
     */
    ValueSource() {

        runId = -1;
        flagged = false;

        // Copied from the static AppUtils.distanceMeasure when the object is built, so a later
        // reassignment of that static field does not change this source's unit.
        units = AppUtils.distanceMeasure;
    }

    /**
     * Power at a time offset. Before the first sample or after the last, the endpoint power is
     * used, and an exact time match uses that sample. Between two samples, with _isInterp true and
     * both powers valid, the result is a truncated linear blend; otherwise the earlier sample's
     * power is held. Whenever the chosen reading fails AppUtils.isValidPower, the result is null.
     */
    private Integer powerAtTimeInterp(final double _time,
                                      final boolean _isInterp) {
        // An empty source has no value to return. This guard also keeps the index 0 and _size - 1
        // reads below inside the sample range.
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        Integer _power = null;

        // Times at or before the first sample are clamped to it rather than extrapolated. Together
        // with the next branch, this ensures bracketAtTime is only called for times strictly
        // inside the sampled span.
        if (_time <= timeOffsetAtIndex(0)) {
            final int _thisPower = powerAtIndex(0);
            if (AppUtils.isValidPower(_thisPower)) {
                _power = _thisPower;
            }

        } else if (_time >= timeOffsetAtIndex(_size - 1)) {
            final int _thisPower = powerAtIndex(_size - 1);
            if (AppUtils.isValidPower(_thisPower)) {
                _power = _thisPower;
            }

        } else {
            // The time is now strictly between the first and last offsets, so a search without an
            // exact match yields two real indices, one just below the time and one just above it.
            final Bracket _timeBracket =
                    bracketAtTime(_time);
            final int _exactMatchIndex = _timeBracket.index();
            // An exact key match returns that sample's own value with no blending, even when
            // _isInterp is true.
            if (_exactMatchIndex > -1) {
                final int _thisPower = powerAtIndex(_exactMatchIndex);
                if (AppUtils.isValidPower(_thisPower)) {
                    _power = _thisPower;
                }

            } else {
                final int _lowerIndex = _timeBracket.lowerIndex();
                final int _upperIndex = _timeBracket.upperIndex();

                final int _lowerPower = powerAtIndex(_lowerIndex);
                final int _upperPower = powerAtIndex(_upperIndex);

                // If _isInterp is false, or either neighbour lacks a valid power, the earlier
                // sample is held. A valid upper power on its own is never used, so an invalid
                // lower power gives null.
                if (_isInterp &&
                        AppUtils.isValidPower(_lowerPower) &&
                        AppUtils.isValidPower(_upperPower)) {
                    final double _lowerTime =
                            timeOffsetAtIndex(_lowerIndex);
                    final double _upperTime =
                            timeOffsetAtIndex(_upperIndex);
                    // Fraction of the way from the lower sample to the upper one. It lies strictly
                    // between 0 and 1, because the time is strictly between the two offsets.
                    final double _timeFrac =
                            (_time - _lowerTime) / (_upperTime - _lowerTime);

                    // The (int) cast truncates toward zero. Example: powers 200 at time 10 and 250
                    // at time 20, queried at 13, give fraction 0.3, a step of 15 and a result of
                    // 215. Falling from 250 to 200 at fraction 0.31, the step of -15.5 truncates
                    // to -15, giving 235.
                    _power =
                            _lowerPower + (int)((_upperPower - _lowerPower) * _timeFrac);

                } else {
                    if (AppUtils.isValidPower(_lowerPower)) {
                        _power = _lowerPower;
                    }
                }
            }
        }

        return _power;
    }

    /**
     * Temperature at a time offset, with the same clamping, exact-match and hold rules as
     * powerAtTimeInterp. Readings are checked with AppUtils.isValidTemperature. The blend stays a
     * double, so nothing is truncated.
     */
    private Double temperatureAtTimeInterp(final double _time,
                                           final boolean _isInterp) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        Double _temperature = null;

        if (_time <= timeOffsetAtIndex(0)) {
            final double _thisTemperature = temperatureAtIndex(0);
            if (AppUtils.isValidTemperature(_thisTemperature)) {
                _temperature = _thisTemperature;
            }

        } else if (_time >= timeOffsetAtIndex(_size - 1)) {
            final double _thisTemperature = temperatureAtIndex(_size - 1);
            if (AppUtils.isValidTemperature(_thisTemperature)) {
                _temperature = _thisTemperature;
            }

        } else {
            final Bracket _timeBracket =
                    bracketAtTime(_time);

            final int _exactMatchIndex = _timeBracket.index();
            if (_exactMatchIndex > -1) {
                final double _thisTemperature = temperatureAtIndex(_exactMatchIndex);
                if (AppUtils.isValidTemperature(_thisTemperature)) {
                    _temperature = _thisTemperature;
                }

            } else {
                final int _lowerIndex = _timeBracket.lowerIndex();
                final int _upperIndex = _timeBracket.upperIndex();

                final double _lowerTemperature = temperatureAtIndex(_lowerIndex);
                final double _upperTemperature = temperatureAtIndex(_upperIndex);

                // Blending also needs both neighbours to pass AppUtils.isValidTemperature. A gap
                // next to one bad reading falls back to the lower reading, or to null when the
                // lower reading is the bad one.
                if (_isInterp &&
                        AppUtils.isValidTemperature(_lowerTemperature) &&
                        AppUtils.isValidTemperature(_upperTemperature)) {
                    final double _lowerTime = timeOffsetAtIndex(_lowerIndex);
                    final double _upperTime = timeOffsetAtIndex(_upperIndex);
                    final double _timeFrac = (_time - _lowerTime) / (_upperTime - _lowerTime);

                    // Example: 18.0 at time 0 and 21.0 at time 60, queried at 20, give fraction
                    // 1/3 and a result of 19.0.
                    _temperature =
                            _lowerTemperature +
                                    (_upperTemperature - _lowerTemperature) *
                                            _timeFrac;

                } else {
                    if (AppUtils.isValidTemperature(_lowerTemperature)) {
                        _temperature = _lowerTemperature;
                    }
                }
            }
        }

        return _temperature;
    }

    /**
     * Wheel RPM at a time offset, validated with AppUtils.isValidCadence. It has the same
     * structure as powerAtTimeInterp, including the truncated integer blend and holding the
     * earlier sample when _isInterp is false.
     */
    private Integer wheelRPMAtTimeInterp(final double _time,
                                         final boolean _isInterp) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        Integer _wheelRPM = null;

        if (_time <= timeOffsetAtIndex(0)) {
            final int _thisWheelRPM = wheelRPMAtIndex(0);
            if (AppUtils.isValidCadence(_thisWheelRPM)) {
                _wheelRPM = _thisWheelRPM;
            }

        } else if (_time >= timeOffsetAtIndex(_size - 1)) {
            final int _thisWheelRPM = wheelRPMAtIndex(_size - 1);
            if (AppUtils.isValidCadence(_thisWheelRPM)) {
                _wheelRPM = _thisWheelRPM;
            }

        } else {
            final Bracket _timeBracket =
                    bracketAtTime(_time);

            final int _exactMatchIndex = _timeBracket.index();
            if (_exactMatchIndex > -1) {
                final int _thisWheelRPM = wheelRPMAtIndex(_exactMatchIndex);
                if (AppUtils.isValidCadence(_thisWheelRPM)) {
                    _wheelRPM = _thisWheelRPM;
                }

            } else {
                final int _lowerIndex = _timeBracket.lowerIndex();
                final int _upperIndex = _timeBracket.upperIndex();

                final int _lowerWheelRPM = wheelRPMAtIndex(_lowerIndex);
                final int _upperWheelRPM = wheelRPMAtIndex(_upperIndex);

                // The blend needs the _isInterp switch and two valid RPM neighbours. Otherwise
                // only the lower sample is considered.
                if (_isInterp &&
                        AppUtils.isValidCadence(_lowerWheelRPM) &&
                        AppUtils.isValidCadence(_upperWheelRPM)) {
                    final double _lowerTime = timeOffsetAtIndex(_lowerIndex);
                    final double _upperTime = timeOffsetAtIndex(_upperIndex);
                    final double _timeFrac = (_time - _lowerTime) / (_upperTime - _lowerTime);

                    // Example: wheel RPM 90 at time 4 and 96 at time 8, queried at 7, give
                    // fraction 0.75 and a step of 4.5, truncated to 4, so the result is 94.
                    _wheelRPM =
                            _lowerWheelRPM +
                                    (int)((_upperWheelRPM - _lowerWheelRPM) * _timeFrac);

                } else {
                    if (AppUtils.isValidCadence(_lowerWheelRPM)) {
                        _wheelRPM = _lowerWheelRPM;
                    }
                }
            }
        }

        return _wheelRPM;
    }

    /**
     * Ascent offset at a count. Unlike the nullable lookups, it applies no validity test:
     * endpoints are clamped, exact matches are returned, and any other count is blended linearly
     * between its neighbours. An empty source yields 0.
     */
    double ascentOffsetAtCount(final double _count) {
        final int _size = size2();
        if (_size <= 0) {
            return 0;
        }

        // Counts at or before the first sample return that sample's ascent offset. Nothing is
        // extrapolated before the first sample or past the last one.
        if (_count <= countAtIndex(0)) {
            return ascentOffsetAtIndex(0);
        }

        if (_count >= countAtIndex(_size - 1)) {
            return ascentOffsetAtIndex(_size - 1);
        }

        final Bracket _bracket =
                bracketAtCount(_count);

        final int _index =
                _bracket.index();
        if (_index > -1) {
            return ascentOffsetAtIndex(_index);
        }

        final int _lowerIndex = _bracket.lowerIndex();
        final int _upperIndex = _bracket.upperIndex();

        final double _lowerCount = countAtIndex(_lowerIndex);
        final double _upperCount = countAtIndex(_upperIndex);
        // Example: counts 10 and 14 with ascent offsets 5.0 and 7.0, queried at 11, give a slope
        // of 0.25 and a result of 5.5.
        final double _slopeCount = (_count - _lowerCount) / (_upperCount - _lowerCount);

        final double _lowerVal = ascentOffsetAtIndex(_lowerIndex);
        return
                _lowerVal +
                        (ascentOffsetAtIndex(_upperIndex) - _lowerVal) *
                                _slopeCount;
    }

    /**
     * Returns power together with power balance, packed as an IndexRange, at a distance offset.
     * Distance lookups have no _isInterp switch, so two valid neighbour powers are blended
     * whenever the distance falls between them. An empty source, or an invalid chosen power,
     * yields null.
     */
    IndexRange powerSampleAtDistance(final double _distance) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        IndexRange _indexRange = null;

        if (_distance <= distanceOffsetAtIndex(0)) {
            final int _thisPower = powerAtIndex(0);
            if (AppUtils.isValidPower(_thisPower)) {
                // At an endpoint the stored balance is passed through without a validity check,
                // next to a power that did pass AppUtils.isValidPower.
                _indexRange =
                        new IndexRange(_thisPower,
                                powerBalanceAtIndex(0));
            }

        } else if (_distance >= distanceOffsetAtIndex(_size - 1)) {
            final int _thisPower = powerAtIndex(_size - 1);
            if (AppUtils.isValidPower(_thisPower)) {
                _indexRange =
                        new IndexRange(_thisPower,
                                powerBalanceAtIndex(_size - 1));
            }

        } else {
            final Bracket _distanceBracket =
                    bracketAtDistance(_distance);

            final int _exactMatchIndex = _distanceBracket.index();
            if (_exactMatchIndex > -1) {
                final int _thisPower = powerAtIndex(_exactMatchIndex);
                if (AppUtils.isValidPower(_thisPower)) {
                    _indexRange =
                            new IndexRange(_thisPower,
                                    powerBalanceAtIndex(_exactMatchIndex));
                }

            } else {
                final int _lowerIndex = _distanceBracket.lowerIndex();
                final int _upperIndex = _distanceBracket.upperIndex();

                final int _lowerPower = powerAtIndex(_lowerIndex);
                final int _upperPower = powerAtIndex(_upperIndex);

                // Both neighbour powers must be valid before blending. Balance validity is checked
                // separately below and never blocks the power blend.
                if (AppUtils.isValidPower(_lowerPower) &&
                        AppUtils.isValidPower(_upperPower)) {
                    final double _lowerDist =
                            distanceOffsetAtIndex(_lowerIndex);
                    final double _upperDist =
                            distanceOffsetAtIndex(_upperIndex);
                    final double _distFrac =
                            (_distance - _lowerDist) / (_upperDist - _lowerDist);

                    final int _inPower =
                            _lowerPower + (int)((_upperPower - _lowerPower) * _distFrac);

                    final int _lowerBalance = powerBalanceAtIndex(_lowerIndex);
                    final int _upperBalance = powerBalanceAtIndex(_upperIndex);

                    // The balance uses the same distance fraction as the power. Example: balances
                    // 48 and 52 at fraction 0.5 give 50. If either balance fails
                    // AppUtils.isValidPowerBalance, the range carries -1 while the blended power
                    // is still returned.
                    final int _inBalance =
                            (AppUtils.isValidPowerBalance(_lowerBalance) &&
                                    AppUtils.isValidPowerBalance(_upperBalance)) ?
                                    _lowerBalance +
                                            (int)((_upperBalance - _lowerBalance) * _distFrac) :
                                    -1;

                    _indexRange =
                            new IndexRange(_inPower, _inBalance);

                } else {
                    // The fallback keeps the lower sample's own balance, unvalidated, alongside
                    // its power.
                    if (AppUtils.isValidPower(_lowerPower)) {
                        _indexRange =
                                new IndexRange(_lowerPower,
                                        powerBalanceAtIndex(_lowerIndex));
                    }
                }
            }
        }

        return _indexRange;
    }

    /**
     * Checks that the time offsets never decrease from one sample to the next; equal neighbours
     * are accepted. The bracketAtTime search behind every time-keyed lookup relies on this order.
     * An empty source reports true.
     */
    boolean isTimeSorted() {
        boolean _isTimeValid = true;
        // The first sample passes whenever its offset is at least -1000; for example, a first
        // offset of 0 is not less than -1000. A first offset below -1000 would be reported as
        // unsorted.
        double _prevTime = -1000;
        final int _size = size2();

        for (int i = 0; i < _size; ++i) {
            final double _thisTime = timeOffsetAtIndex(i);
            // Stops at the first drop: offsets 0, 5, 4 fail at index 2 without reading any further
            // samples.
            if (_thisTime < _prevTime) {
                _isTimeValid = false;
                break;
            }
            _prevTime = _thisTime;
        }

        return _isTimeValid;
    }

    /**
     * Time-keyed twin of ascentOffsetAtCount. It clamps to the first or last sample, returns an
     * exact match directly, and otherwise blends the two neighbouring ascent offsets linearly in
     * time.
     */
    double ascentOffsetAtTime(final double _time) {
        final int _size = size2();
        if (_size <= 0) {
            return 0;
        }

        if (_time <= timeOffsetAtIndex(0)) {
            return ascentOffsetAtIndex(0);
        }

        if (_time >= timeOffsetAtIndex(_size - 1)) {
            return ascentOffsetAtIndex(_size - 1);
        }

        final Bracket _bracket =
                bracketAtTime(_time);

        final int _index =
                _bracket.index();
        if (_index > -1) {
            return ascentOffsetAtIndex(_index);
        }

        final int _lowerIndex = _bracket.lowerIndex();
        final int _upperIndex = _bracket.upperIndex();

        final double _lowerTime = timeOffsetAtIndex(_lowerIndex);
        final double _upperTime = timeOffsetAtIndex(_upperIndex);
        // Example: times 60 and 90 with ascent offsets 12.0 and 15.0, queried at 70, give a slope
        // of 1/3 and a result of 13.0.
        final double _slopeTime = (_time - _lowerTime) / (_upperTime - _lowerTime);

        final double _lowerVal = ascentOffsetAtIndex(_lowerIndex);
        return
                _lowerVal +
                        (ascentOffsetAtIndex(_upperIndex) - _lowerVal) *
                                _slopeTime;
    }

    /**
     * Count-keyed version of powerSampleAtDistance. It uses the same validity checks, balance rule
     * and lower-sample fallback, with the blend fraction taken from the two neighbouring counts.
     */
    IndexRange powerSampleAtCount(final double _count) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        IndexRange _indexRange = null;

        if (_count <= countAtIndex(0)) {
            final int _thisPower = powerAtIndex(0);
            if (AppUtils.isValidPower(_thisPower)) {
                _indexRange =
                        new IndexRange(_thisPower,
                                powerBalanceAtIndex(0));
            }

        } else if (_count >= countAtIndex(_size - 1)) {
            final int _thisPower = powerAtIndex(_size - 1);
            if (AppUtils.isValidPower(_thisPower)) {
                _indexRange =
                        new IndexRange(_thisPower,
                                powerBalanceAtIndex(_size - 1));
            }

        } else {
            final Bracket _countBracket =
                    bracketAtCount(_count);

            final int _exactMatchIndex = _countBracket.index();
            if (_exactMatchIndex > -1) {
                final int _thisPower = powerAtIndex(_exactMatchIndex);
                if (AppUtils.isValidPower(_thisPower)) {
                    _indexRange =
                            new IndexRange(_thisPower,
                                    powerBalanceAtIndex(_exactMatchIndex));
                }
            } else {
                final int _lowerIndex = _countBracket.lowerIndex();
                final int _upperIndex = _countBracket.upperIndex();

                final int _lowerPower = powerAtIndex(_lowerIndex);
                final int _upperPower = powerAtIndex(_upperIndex);

                if (AppUtils.isValidPower(_lowerPower) &&
                        AppUtils.isValidPower(_upperPower)) {
                    final double _lowerCount =
                            countAtIndex(_lowerIndex);
                    final double _upperCount =
                            countAtIndex(_upperIndex);
                    // Example: counts 100 and 104 queried at 101 give fraction 0.25, which is then
                    // applied to power and balance alike.
                    final double _countFrac =
                            (_count - _lowerCount) / (_upperCount - _lowerCount);

                    // With powers 180 and 220 at that fraction of 0.25, the step is 10 and the
                    // blended power is 190.
                    final int _inPower =
                            _lowerPower + (int)((_upperPower - _lowerPower) * _countFrac);

                    final int _lowerBalance = powerBalanceAtIndex(_lowerIndex);
                    final int _upperBalance = powerBalanceAtIndex(_upperIndex);

                    final int _inBalance =
                            (AppUtils.isValidPowerBalance(_lowerBalance) &&
                                    AppUtils.isValidPowerBalance(_upperBalance)) ?
                                    _lowerBalance +
                                            (int)((_upperBalance - _lowerBalance) * _countFrac) :
                                    -1;

                    _indexRange =
                            new IndexRange(_inPower, _inBalance);
                } else {
                    if (AppUtils.isValidPower(_lowerPower)) {
                        _indexRange =
                                new IndexRange(_lowerPower,
                                        powerBalanceAtIndex(_lowerIndex));
                    }
                }
            }
        }

        return _indexRange;
    }

    int wheelRPMAtIndex(final int _index) {
        throw new FrameLayoutException("RunDataPoints wheelRPMAtIndex");
    }

    /**
     * Blending is always on here. A caller that wants the held lower sample instead passes false
     * to powerSampleAtTimeInterp.
     */
    IndexRange powerSampleAtTime(final double _time) {
        return powerSampleAtTimeInterp(_time, true);
    }

    /**
     * Time-keyed power and balance sample. With _isInterp false, or either neighbour power
     * invalid, the lower sample's power and its raw balance are returned. With both powers valid,
     * power and balance are blended by one time fraction, and the balance becomes -1 if either
     * neighbour balance is invalid.
     */
    IndexRange powerSampleAtTimeInterp(final double _time,
                                       final boolean _isInterp) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        IndexRange _indexRange = null;

        if (_time <= timeOffsetAtIndex(0)) {
            final int _thisPower = powerAtIndex(0);
            if (AppUtils.isValidPower(_thisPower)) {
                _indexRange =
                        new IndexRange(_thisPower,
                                powerBalanceAtIndex(0));
            }

        } else if (_time >= timeOffsetAtIndex(_size - 1)) {
            final int _thisPower = powerAtIndex(_size - 1);
            if (AppUtils.isValidPower(_thisPower)) {
                _indexRange =
                        new IndexRange(_thisPower,
                                powerBalanceAtIndex(_size - 1));
            }

        } else {
            final Bracket _timeBracket =
                    bracketAtTime(_time);
            final int _exactMatchIndex = _timeBracket.index();
            if (_exactMatchIndex > -1) {
                final int _thisPower = powerAtIndex(_exactMatchIndex);
                if (AppUtils.isValidPower(_thisPower)) {
                    _indexRange =
                            new IndexRange(_thisPower,
                                    powerBalanceAtIndex(_exactMatchIndex));
                }

            } else {
                final int _lowerIndex = _timeBracket.lowerIndex();
                final int _upperIndex = _timeBracket.upperIndex();

                final int _lowerPower = powerAtIndex(_lowerIndex);
                final int _upperPower = powerAtIndex(_upperIndex);

                // _isInterp is checked first, so with blending off the neighbours' validity only
                // matters through the lower-sample fallback.
                if (_isInterp &&
                        AppUtils.isValidPower(_lowerPower) &&
                        AppUtils.isValidPower(_upperPower)) {
                    final double _lowerTime =
                            timeOffsetAtIndex(_lowerIndex);
                    final double _upperTime =
                            timeOffsetAtIndex(_upperIndex);
                    final double _timeFrac =
                            (_time - _lowerTime) / (_upperTime - _lowerTime);

                    final int _inPower =
                            _lowerPower + (int)((_upperPower - _lowerPower) * _timeFrac);

                    final int _lowerBalance = powerBalanceAtIndex(_lowerIndex);
                    final int _upperBalance = powerBalanceAtIndex(_upperIndex);

                    // The balance is truncated toward zero like the power. Example: balances 50
                    // and 47 at fraction 0.5 give a step of -1.5, cast to -1, so 49.
                    final int _inBalance =
                            (AppUtils.isValidPowerBalance(_lowerBalance) &&
                                    AppUtils.isValidPowerBalance(_upperBalance)) ?
                                    _lowerBalance +
                                            (int)((_upperBalance - _lowerBalance) * _timeFrac) :
                                    -1;

                    _indexRange =
                            new IndexRange(_inPower, _inBalance);

                } else {
                    if (AppUtils.isValidPower(_lowerPower)) {
                        _indexRange =
                                new IndexRange(_lowerPower,
                                        powerBalanceAtIndex(_lowerIndex));
                    }
                }
            }
        }

        return _indexRange;
    }

    /**
     * Rounds the average speed at a distance with AppUtils.roundSpeed. When averageSpeedAtDistance
     * finds nothing valid, 0 is returned instead of null.
     */
    Double averageSpeedAtDistanceOrZero(final double _distance) {
        final Double _avgSpeed =
                averageSpeedAtDistance(_distance);

        // The conditional expression has a primitive double type, so the boxed result is never
        // null even on the fallback branch.
        return (_avgSpeed != null) ?
                AppUtils.roundSpeed(_avgSpeed) :
                0;
    }

    /**
     * Average speed at a distance, read from averageSpeedAtIndex. It follows the nullable lookup
     * pattern with AppUtils.isValidSpeed, and its blend is a double, so nothing is truncated.
     */
    Double averageSpeedAtDistance(final double _distance) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        Double _avgSpeed = null;

        if (_distance <= distanceOffsetAtIndex(0)) {
            final double _thisAvgSpeed = averageSpeedAtIndex(0);
            if (AppUtils.isValidSpeed(_thisAvgSpeed)) {
                _avgSpeed = _thisAvgSpeed;
            }

        } else if (_distance >= distanceOffsetAtIndex(_size - 1)) {
            final double _thisAvgSpeed = averageSpeedAtIndex(_size - 1);
            if (AppUtils.isValidSpeed(_thisAvgSpeed)) {
                _avgSpeed = _thisAvgSpeed;
            }

        } else {
            final Bracket _distanceBracket =
                    bracketAtDistance(_distance);

            final int _exactMatchIndex = _distanceBracket.index();
            if (_exactMatchIndex > -1) {
                final double _thisAvgSpeed = averageSpeedAtIndex(_exactMatchIndex);
                if (AppUtils.isValidSpeed(_thisAvgSpeed)) {
                    _avgSpeed = _thisAvgSpeed;
                }

            } else {
                final int _lowerIndex = _distanceBracket.lowerIndex();
                final int _upperIndex = _distanceBracket.upperIndex();

                final double _lowerAvgSpeed = averageSpeedAtIndex(_lowerIndex);
                final double _upperAvgSpeed = averageSpeedAtIndex(_upperIndex);

                // Blending requires both neighbouring average speeds to be valid. Otherwise the
                // lower speed alone is used if valid, and the result is null otherwise.
                if (AppUtils.isValidSpeed(_lowerAvgSpeed) &&
                        AppUtils.isValidSpeed(_upperAvgSpeed)) {
                    final double _lowerDist =
                            distanceOffsetAtIndex(_lowerIndex);
                    final double _upperDist =
                            distanceOffsetAtIndex(_upperIndex);
                    final double _distFrac =
                            (_distance - _lowerDist) / (_upperDist - _lowerDist);

                    // Example: speeds 3.0 and 4.0 at distances 100 and 200, queried at 150, give
                    // 3.5.
                    _avgSpeed =
                            _lowerAvgSpeed +
                                    (_upperAvgSpeed - _lowerAvgSpeed) * _distFrac;

                } else {
                    if (AppUtils.isValidSpeed(_lowerAvgSpeed)) {
                        _avgSpeed = _lowerAvgSpeed;
                    }
                }
            }
        }

        return _avgSpeed;
    }

    /**
     * Step cadence at a time, built from cadenceAtIndex, which derives each sample's value from
     * its step count and count. Validity is tested with AppUtils.isValidStepCadence. There is no
     * switch to disable blending for this lookup.
     */
    Integer cadenceAtTime(final double _time) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        Integer _cadence = null;

        if (_time <= timeOffsetAtIndex(0)) {
            final int _thisCadence = cadenceAtIndex(0);
            if (AppUtils.isValidStepCadence(_thisCadence)) {
                _cadence = _thisCadence;
            }

        } else if (_time >= timeOffsetAtIndex(_size - 1)) {
            final int _thisCadence = cadenceAtIndex(_size - 1);
            if (AppUtils.isValidStepCadence(_thisCadence)) {
                _cadence = _thisCadence;
            }

        } else {
            final Bracket _timeBracket =
                    bracketAtTime(_time);

            final int _exactMatchIndex = _timeBracket.index();
            if (_exactMatchIndex > -1) {
                final int _thisCadence = cadenceAtIndex(_exactMatchIndex);
                if (AppUtils.isValidStepCadence(_thisCadence)) {
                    _cadence = _thisCadence;
                }
            } else {
                final int _lowerIndex = _timeBracket.lowerIndex();
                final int _upperIndex = _timeBracket.upperIndex();

                final int _lowerCadence = cadenceAtIndex(_lowerIndex);
                final int _upperCadence = cadenceAtIndex(_upperIndex);

                // Both derived cadences must pass AppUtils.isValidStepCadence before they are
                // blended.
                if (AppUtils.isValidStepCadence(_lowerCadence) &&
                        AppUtils.isValidStepCadence(_upperCadence)) {
                    final double _lowerTime =
                            timeOffsetAtIndex(_lowerIndex);
                    final double _upperTime =
                            timeOffsetAtIndex(_upperIndex);
                    final double _timeFrac =
                            (_time - _lowerTime) / (_upperTime - _lowerTime);

                    // Example: cadences 160 and 170 at times 30 and 35, queried at 32, give
                    // fraction 0.4, a step of 4 and a result of 164.
                    _cadence =
                            _lowerCadence +
                                    (int)((_upperCadence - _lowerCadence) * _timeFrac);

                } else {
                    if (AppUtils.isValidStepCadence(_lowerCadence)) {
                        _cadence = _lowerCadence;
                    }
                }
            }
        }

        return _cadence;
    }

    /**
     * Distance-keyed power. It clamps to the endpoints, uses an exact match when there is one, and
     * otherwise returns a truncated linear blend of two valid neighbour powers or the lower one
     * alone. Unlike powerAtTimeInterp, it has no switch to turn blending off.
     */
    Integer powerAtDistance(final double _distance) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        Integer _power = null;

        if (_distance <= distanceOffsetAtIndex(0)) {
            final int _thisPower = powerAtIndex(0);
            if (AppUtils.isValidPower(_thisPower)) {
                _power = _thisPower;
            }

        } else if (_distance >= distanceOffsetAtIndex(_size - 1)) {
            final int _thisPower = powerAtIndex(_size - 1);
            if (AppUtils.isValidPower(_thisPower)) {
                _power = _thisPower;
            }

        } else {
            final Bracket _distanceBracket =
                    bracketAtDistance(_distance);

            final int _exactMatchIndex = _distanceBracket.index();
            if (_exactMatchIndex > -1) {
                final int _thisPower = powerAtIndex(_exactMatchIndex);
                if (AppUtils.isValidPower(_thisPower)) {
                    _power = _thisPower;
                }

            } else {
                final int _lowerIndex = _distanceBracket.lowerIndex();
                final int _upperIndex = _distanceBracket.upperIndex();

                final int _lowerPower = powerAtIndex(_lowerIndex);
                final int _upperPower = powerAtIndex(_upperIndex);

                if (AppUtils.isValidPower(_lowerPower) &&
                        AppUtils.isValidPower(_upperPower)) {
                    final double _lowerDist =
                            distanceOffsetAtIndex(_lowerIndex);
                    final double _upperDist =
                            distanceOffsetAtIndex(_upperIndex);
                    final double _distFrac =
                            (_distance - _lowerDist) / (_upperDist - _lowerDist);

                    // Example: powers 300 and 200 at distances 1000 and 1100, queried at 1025,
                    // give fraction 0.25, a step of -25 and a result of 275.
                    _power =
                            _lowerPower + (int)((_upperPower - _lowerPower) * _distFrac);

                } else {
                    if (AppUtils.isValidPower(_lowerPower)) {
                        _power = _lowerPower;
                    }
                }
            }
        }

        return _power;
    }

    /**
     * Count-keyed counterpart of powerAtDistance, with the same validity rules and integer
     * truncation of the blended step.
     */
    Integer powerAtCount(final double _count) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        Integer _power = null;

        if (_count <= countAtIndex(0)) {
            final int _thisPower = powerAtIndex(0);
            if (AppUtils.isValidPower(_thisPower)) {
                _power = _thisPower;
            }

        } else if (_count >= countAtIndex(_size - 1)) {
            final int _thisPower = powerAtIndex(_size - 1);
            if (AppUtils.isValidPower(_thisPower)) {
                _power = _thisPower;
            }

        } else {
            final Bracket _countBracket =
                    bracketAtCount(_count);

            final int _exactMatchIndex = _countBracket.index();
            if (_exactMatchIndex > -1) {
                final int _thisPower = powerAtIndex(_exactMatchIndex);
                if (AppUtils.isValidPower(_thisPower)) {
                    _power = _thisPower;
                }

            } else {
                final int _lowerIndex = _countBracket.lowerIndex();
                final int _upperIndex = _countBracket.upperIndex();

                final int _lowerPower = powerAtIndex(_lowerIndex);
                final int _upperPower = powerAtIndex(_upperIndex);

                // The fallback to the lower power only happens when at least one neighbour power
                // is invalid. A valid upper power next to an invalid lower one gives null.
                if (AppUtils.isValidPower(_lowerPower) &&
                        AppUtils.isValidPower(_upperPower)) {
                    final double _lowerCount =
                            countAtIndex(_lowerIndex);
                    final double _upperCount =
                            countAtIndex(_upperIndex);
                    final double _countFrac =
                            (_count - _lowerCount) / (_upperCount - _lowerCount);

                    _power =
                            _lowerPower + (int)((_upperPower - _lowerPower) * _countFrac);

                } else {
                    if (AppUtils.isValidPower(_lowerPower)) {
                        _power = _lowerPower;
                    }
                }
            }
        }

        return _power;
    }

    /**
     * Calories offset at a distance. It applies no validity filter; an empty source gives 0, and
     * values between samples are blended linearly in distance.
     */
    double caloriesOffsetAtDistance(final double _distance) {
        final int _size = size2();
        if (_size <= 0) {
            return 0;
        }

        if (_distance <= distanceOffsetAtIndex(0)) {
            return caloriesOffsetAtIndex(0);
        }

        if (_distance >= distanceOffsetAtIndex(_size - 1)) {
            return caloriesOffsetAtIndex(_size - 1);
        }

        final Bracket _bracket =
                bracketAtDistance(_distance);

        final int _index =
                _bracket.index();
        if (_index > -1) {
            return caloriesOffsetAtIndex(_index);
        }

        final int _lowerIndex = _bracket.lowerIndex();
        final int _upperIndex = _bracket.upperIndex();

        final double _lowerDist = distanceOffsetAtIndex(_lowerIndex);
        final double _upperDist = distanceOffsetAtIndex(_upperIndex);
        // The denominator is positive because the distance lies strictly between two ascending
        // neighbours. Example: neighbours at 400 and 600 queried at 450 give 0.25.
        final double _slopeDist = (_distance - _lowerDist) / (_upperDist - _lowerDist);

        final double _lowerVal = caloriesOffsetAtIndex(_lowerIndex);
        return
                _lowerVal +
                        (caloriesOffsetAtIndex(_upperIndex) - _lowerVal) *
                                _slopeDist;
    }

    /**
     * Count-keyed calories offset, clamped to the endpoints and blended linearly between the
     * neighbouring counts.
     */
    double caloriesOffsetAtCount(final double _count) {
        final int _size = size2();
        if (_size <= 0) {
            return 0;
        }

        if (_count <= countAtIndex(0)) {
            return caloriesOffsetAtIndex(0);
        }

        if (_count >= countAtIndex(_size - 1)) {
            return caloriesOffsetAtIndex(_size - 1);
        }

        final Bracket _bracket =
                bracketAtCount(_count);

        final int _index =
                _bracket.index();
        if (_index > -1) {
            return caloriesOffsetAtIndex(_index);
        }

        final int _lowerIndex = _bracket.lowerIndex();
        final int _upperIndex = _bracket.upperIndex();

        final double _lowerCount = countAtIndex(_lowerIndex);
        final double _upperCount = countAtIndex(_upperIndex);
        // Example: counts 20 and 30 with calorie offsets 100 and 115, queried at 26, give a slope
        // of 0.6 and a result of 109.
        final double _slopeCount = (_count - _lowerCount) / (_upperCount - _lowerCount);

        final double _lowerVal = caloriesOffsetAtIndex(_lowerIndex);
        return
                _lowerVal +
                        (caloriesOffsetAtIndex(_upperIndex) - _lowerVal) *
                                _slopeCount;
    }

    /**
     * Blending is on by default. powerSummaryBetween calls this form to include the power at its
     * range start in the maximum.
     */
    Integer powerAtTime(final double _time) {
        return powerAtTimeInterp(_time, true);
    }

    /**
     * Time-keyed calories offset, using the same clamp, exact-match and linear-blend steps as the
     * distance and count forms.
     */
    double caloriesOffsetAtTime(final double _time) {
        final int _size = size2();
        if (_size <= 0) {
            return 0;
        }

        if (_time <= timeOffsetAtIndex(0)) {
            return caloriesOffsetAtIndex(0);
        }

        if (_time >= timeOffsetAtIndex(_size - 1)) {
            return caloriesOffsetAtIndex(_size - 1);
        }

        final Bracket _bracket =
                bracketAtTime(_time);

        final int _index =
                _bracket.index();
        if (_index > -1) {
            return caloriesOffsetAtIndex(_index);
        }

        final int _lowerIndex = _bracket.lowerIndex();
        final int _upperIndex = _bracket.upperIndex();

        final double _lowerTime = timeOffsetAtIndex(_lowerIndex);
        final double _upperTime = timeOffsetAtIndex(_upperIndex);
        // Example: times 0 and 60 with offsets 0 and 12, queried at 45, give a slope of 0.75 and a
        // result of 9.
        final double _slopeTime = (_time - _lowerTime) / (_upperTime - _lowerTime);

        final double _lowerVal = caloriesOffsetAtIndex(_lowerIndex);
        return
                _lowerVal +
                        (caloriesOffsetAtIndex(_upperIndex) - _lowerVal) *
                                _slopeTime;
    }

    /**
     * Calories rate at a distance. It is clamped at the ends and blended linearly between samples,
     * with no validity checks, and gives 0 for an empty source.
     */
    double caloriesRateAtDistance(final double _distance) {
        final int _size = size2();
        if (_size <= 0) {
            return 0;
        }

        if (_distance <= distanceOffsetAtIndex(0)) {
            return caloriesRateAtIndex(0);
        }

        if (_distance >= distanceOffsetAtIndex(_size - 1)) {
            return caloriesRateAtIndex(_size - 1);
        }

        final Bracket _bracket =
                bracketAtDistance(_distance);

        final int _index =
                _bracket.index();
        if (_index > -1) {
            return caloriesRateAtIndex(_index);
        }

        final int _lowerIndex = _bracket.lowerIndex();
        final int _upperIndex = _bracket.upperIndex();

        final double _lowerDist = distanceOffsetAtIndex(_lowerIndex);
        final double _upperDist = distanceOffsetAtIndex(_upperIndex);
        // The rate is blended the same way as the cumulative offsets. Example: rates 6 and 10 at
        // fraction 0.25 give 7.
        final double _slopeDist = (_distance - _lowerDist) / (_upperDist - _lowerDist);

        final double _lowerVal = caloriesRateAtIndex(_lowerIndex);
        return
                _lowerVal +
                        (caloriesRateAtIndex(_upperIndex) - _lowerVal) *
                                _slopeDist;
    }

    /**
     * Power output at a distance, as a double. Endpoints and exact matches return the stored
     * value. Between samples, the step from the lower value is cut to a whole number before being
     * added, so the result differs from the lower value by an integer.
     */
    double powerOutputAtDistance(final double _distance) {
        final int _size = size2();
        if (_size <= 0) {
            return 0;
        }

        if (_distance <= distanceOffsetAtIndex(0)) {
            return powerOutputAtIndex(0);
        }

        if (_distance >= distanceOffsetAtIndex(_size - 1)) {
            return powerOutputAtIndex(_size - 1);
        }

        final Bracket _bracket =
                bracketAtDistance(_distance);

        final int _index =
                _bracket.index();
        if (_index > -1) {
            return powerOutputAtIndex(_index);
        }

        final int _lowerIndex = _bracket.lowerIndex();
        final int _upperIndex = _bracket.upperIndex();

        final double _lowerVal = powerOutputAtIndex(_lowerIndex);
        final double _upperVal = powerOutputAtIndex(_upperIndex);

        final double _lowerDist = distanceOffsetAtIndex(_lowerIndex);
        // Example: lower value 150.5 and upper 160.5 at fraction 0.55 give a step of 5.5,
        // truncated to 5, so the result is 155.5.
        final double _slopeDist = (_distance - _lowerDist) / (distanceOffsetAtIndex(_upperIndex) - _lowerDist);

        // The interpolated step is truncated to a whole number.
        return
                (int)((_upperVal - _lowerVal) * _slopeDist) +
                        _lowerVal;
    }

    /**
     * Count-keyed calories rate, clamped to the endpoints, otherwise taken from an exact match or
     * a linear blend of the two neighbouring rates.
     */
    double caloriesRateAtCount(final double _count) {
        final int _size = size2();
        if (_size <= 0) {
            return 0;
        }

        if (_count <= countAtIndex(0)) {
            return caloriesRateAtIndex(0);
        }

        if (_count >= countAtIndex(_size - 1)) {
            return caloriesRateAtIndex(_size - 1);
        }

        final Bracket _bracket =
                bracketAtCount(_count);

        final int _index =
                _bracket.index();
        if (_index > -1) {
            return caloriesRateAtIndex(_index);
        }

        final int _lowerIndex = _bracket.lowerIndex();
        final int _upperIndex = _bracket.upperIndex();

        final double _lowerCount = countAtIndex(_lowerIndex);
        final double _upperCount = countAtIndex(_upperIndex);
        final double _slopeCount = (_count - _lowerCount) / (_upperCount - _lowerCount);

        final double _lowerVal = caloriesRateAtIndex(_lowerIndex);
        return
                _lowerVal +
                        (caloriesRateAtIndex(_upperIndex) - _lowerVal) *
                                _slopeCount;
    }

    /**
     * Count-keyed power output. It mirrors powerOutputAtDistance, including the whole-number step
     * added to the lower value.
     */
    double powerOutputAtCount(final double _count) {
        final int _size = size2();
        if (_size <= 0) {
            return 0;
        }

        if (_count <= countAtIndex(0)) {
            return powerOutputAtIndex(0);
        }

        if (_count >= countAtIndex(_size - 1)) {
            return powerOutputAtIndex(_size - 1);
        }

        final Bracket _bracket =
                bracketAtCount(_count);

        final int _index =
                _bracket.index();
        if (_index > -1) {
            return powerOutputAtIndex(_index);
        }

        final int _lowerIndex = _bracket.lowerIndex();
        final int _upperIndex = _bracket.upperIndex();

        final double _lowerVal = powerOutputAtIndex(_lowerIndex);
        final double _upperVal = powerOutputAtIndex(_upperIndex);

        final double _lowerCount = countAtIndex(_lowerIndex);
        // The fraction uses the neighbour counts. Example: counts 40 and 50 queried at 47 give
        // 0.7; values 100 and 103 then give a step of 2.1, truncated to 2, so 102.
        final double _slopeCount = (_count - _lowerCount) / (countAtIndex(_upperIndex) - _lowerCount);

        // The interpolated step is truncated to a whole number.
        return
                (int)((_upperVal - _lowerVal) * _slopeCount) +
                        _lowerVal;
    }

    /**
     * Time-keyed calories rate, clamped at the ends and linearly blended by time between the
     * neighbouring samples.
     */
    double caloriesRateAtTime(final double _time) {
        final int _size = size2();
        if (_size <= 0) {
            return 0;
        }

        if (_time <= timeOffsetAtIndex(0)) {
            return caloriesRateAtIndex(0);
        }

        if (_time >= timeOffsetAtIndex(_size - 1)) {
            return caloriesRateAtIndex(_size - 1);
        }

        final Bracket _bracket =
                bracketAtTime(_time);

        final int _index =
                _bracket.index();
        if (_index > -1) {
            return caloriesRateAtIndex(_index);
        }

        final int _lowerIndex = _bracket.lowerIndex();
        final int _upperIndex = _bracket.upperIndex();

        final double _lowerTime = timeOffsetAtIndex(_lowerIndex);
        final double _upperTime = timeOffsetAtIndex(_upperIndex);
        final double _slopeTime = (_time - _lowerTime) / (_upperTime - _lowerTime);

        final double _lowerVal = caloriesRateAtIndex(_lowerIndex);
        return
                _lowerVal +
                        (caloriesRateAtIndex(_upperIndex) - _lowerVal) *
                                _slopeTime;
    }

    /**
     * Time-keyed power output. Here the blended step is not truncated, so lower 150.5 and upper
     * 160.5 at fraction 0.55 give 156.0, where the distance and count versions give 155.5.
     */
    double powerOutputAtTime(final double _time) {
        final int _size = size2();
        if (_size <= 0) {
            return 0;
        }

        if (_time <= timeOffsetAtIndex(0)) {
            return powerOutputAtIndex(0);
        }

        if (_time >= timeOffsetAtIndex(_size - 1)) {
            return powerOutputAtIndex(_size - 1);
        }

        final Bracket _bracket =
                bracketAtTime(_time);

        final int _index =
                _bracket.index();
        if (_index > -1) {
            return powerOutputAtIndex(_index);
        }

        final int _lowerIndex = _bracket.lowerIndex();
        final int _upperIndex = _bracket.upperIndex();

        final double _lowerVal = powerOutputAtIndex(_lowerIndex);
        final double _upperVal = powerOutputAtIndex(_upperIndex);

        final double _lowerTime = timeOffsetAtIndex(_lowerIndex);
        final double _slopeTime = (_time - _lowerTime) / (timeOffsetAtIndex(_upperIndex) - _lowerTime);

        return
                _lowerVal +
                        (_upperVal - _lowerVal) *
                                _slopeTime;
    }

    /**
     * Climb speed at a count. Unlike the other offset lookups, a count at or before the first
     * sample returns 0 rather than the first climb speed, and beyond the last sample the last
     * value is held only over a short stretch.
     */
    double climbSpeedAtCount(final double _count) {
        final int _size = size2();
        if (_size <= 0) {
            return 0;
        }

        // Includes an exact match on the first count, so the first sample's own climb speed is
        // never returned by this lookup.
        if (_count <= countAtIndex(0)) {
            return 0;
        }

        // Past the final sample, the last climb speed holds while the count is less than 30 beyond
        // it. Example: with a last count of 500, a query at 529.9 gives the last value and a query
        // at 530 gives 0.
        if (_count >= countAtIndex(_size - 1)) {
            return
                    ((_count - countAtIndex(_size - 1)) < 30) ?
                            climbSpeedAtIndex(_size - 1) :
                            0;
        }

        final Bracket _bracket =
                bracketAtCount(_count);

        final int _index =
                _bracket.index();
        if (_index > -1) {
            return climbSpeedAtIndex(_index);
        }

        final int _lowerIndex = _bracket.lowerIndex();
        final int _upperIndex = _bracket.upperIndex();

        final double _lowerCount = countAtIndex(_lowerIndex);
        final double _upperCount = countAtIndex(_upperIndex);
        // Example: counts 100 and 110 with climb speeds 0.2 and 0.4, queried at 105, give a slope
        // of 0.5 and a result of 0.3.
        final double _slopeCount = (_count - _lowerCount) / (_upperCount - _lowerCount);

        final double _lowerClimb = climbSpeedAtIndex(_lowerIndex);
        return
                _lowerClimb +
                        (climbSpeedAtIndex(_upperIndex) - _lowerClimb) *
                                _slopeCount;
    }

    /**
     * Returns the count difference and distance difference between the samples bounding
     * [_distStart, _distEnd]. The start rounds up to the first sample at or after it, and the end
     * rounds down to the last sample at or before it, so only recorded samples bound the span and
     * nothing is interpolated.
     */
    Span spanBetweenDistances(final double _distStart,
                              final double _distEnd) {

        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        // A range ending at or before the first sample contains no samples, so null is returned
        // rather than a zero span.
        if (_distEnd <= distanceOffsetAtIndex(0)) {
            return null;
        }

        final int _fromIndex;
        if (_distStart <= distanceOffsetAtIndex(0)) {
            _fromIndex = 0;
        } else if (_distStart >= distanceOffsetAtIndex(_size - 1)) {
            _fromIndex = _size - 1;
        } else {
            final Bracket _bracket = bracketAtDistance(_distStart);
            // A start between two samples moves to the upper neighbour, so the span never begins
            // before _distStart. A start past the last sample pins to the last index.
            _fromIndex =
                    (_bracket.index() > -1) ?
                            _bracket.index() :
                            _bracket.upperIndex();
        }

        final int _toIndex;
        if (_distEnd <= distanceOffsetAtIndex(0)) {
            _toIndex = 0;
        } else if (_distEnd >= distanceOffsetAtIndex(_size - 1)) {
            _toIndex = _size - 1;
        } else {
            final Bracket _bracket = bracketAtDistance(_distEnd);
            // An end between two samples moves to the lower neighbour, so the span never reaches
            // past _distEnd.
            _toIndex =
                    (_bracket.index() > -1) ?
                            _bracket.index() :
                            _bracket.lowerIndex();
        }

        if (_fromIndex < 0 ||
            _toIndex < 0) {
            return null;
        }

        final Span _span = new Span();
        // elapsed is measured in count units from countAtIndex, not in time offsets, even though
        // samples here are chosen by distance.
        _span.elapsed = countAtIndex(_toIndex) - countAtIndex(_fromIndex);
        _span.distance = distanceOffsetAtIndex(_toIndex) - distanceOffsetAtIndex(_fromIndex);

        return _span;
    }

    /**
     * Returns the maximum and count-weighted average crank RPM over the samples inside
     * [_timeStart, _timeEnd], chosen with the same round-inward index rules as the span methods.
     * The maximum also considers the crank RPM interpolated exactly at _timeStart, which can fall
     * between samples before the first included one.
     */
    CrankRPMSummary crankRPMSummaryBetween(final double _timeStart,
                                           final double _timeEnd) {

        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        // A range ending at or before the first sample returns null instead of a summary.
        if (_timeEnd <= timeOffsetAtIndex(0)) {
            return null;
        }

        final int _fromIndex;
        if (_timeStart <= timeOffsetAtIndex(0)) {
            _fromIndex = 0;
        } else if (_timeStart >= timeOffsetAtIndex(_size - 1)) {
            _fromIndex = _size - 1;
        } else {
            final Bracket _bracket = bracketAtTime(_timeStart);
            _fromIndex =
                    (_bracket.index() > -1) ?
                            _bracket.index() :
                            _bracket.upperIndex();
        }

        final int _toIndex;
        if (_timeEnd <= timeOffsetAtIndex(0)) {
            _toIndex = 0;
        } else if (_timeEnd >= timeOffsetAtIndex(_size - 1)) {
            _toIndex = _size - 1;
        } else {
            final Bracket _bracket = bracketAtTime(_timeEnd);
            _toIndex =
                    (_bracket.index() > -1) ?
                            _bracket.index() :
                            _bracket.lowerIndex();
        }

        // -1 remains the maximum when the range has no valid reading and no value can be
        // interpolated at the start.
        int _thisMaxCrankRPM = -1;
        double _sumTimeInterval = 0;
        double _sumCadence = 0;
        boolean _isFirst = true;

        {
            int _index = _fromIndex;

            while (_index <= _toIndex) {
                // Each sample is weighted by the count gap back to its predecessor, which includes
                // the gap before the first included sample. Index 0 has no predecessor and carries
                // weight 0.
                final double _timeInterval =
                        (_index > 0 ?
                                (countAtIndex(_index) - countAtIndex(_index - 1)) :
                                0);
                // The gap is added even when this sample's crank RPM is invalid, so such samples
                // enlarge the divisor without adding to the weighted sum.
                _sumTimeInterval += _timeInterval;

                final int _thisCrankRPM = crankRPMAtIndex(_index);
                if (AppUtils.isValidCadence(_thisCrankRPM)) {
                    if (_index > 0) {
                        // Zero or negative gaps add nothing to the weighted sum, although they
                        // were already added to the divisor above.
                        if (_timeInterval > 0) {
                            _sumCadence += _thisCrankRPM * _timeInterval;
                        }
                    }

                    // The first valid reading seeds the maximum, so the leftover -1 cannot win.
                    // Later readings replace it only when strictly larger.
                    if (_isFirst) {
                        _thisMaxCrankRPM = _thisCrankRPM;
                        _isFirst = false;

                    } else {
                        if (_thisCrankRPM > _thisMaxCrankRPM) {
                            _thisMaxCrankRPM = _thisCrankRPM;
                        }
                    }
                }

                ++_index;
            }
        }

        {
            // The crank RPM interpolated at the range start joins the maximum. If the scan found
            // nothing valid, it becomes the maximum on its own.
            final Integer _latestCadence = crankRPMAtTime(_timeStart);
            if (_latestCadence != null) {
                if (!_isFirst) {
                    if (_latestCadence > _thisMaxCrankRPM) {
                        _thisMaxCrankRPM = _latestCadence;
                    }
                } else {
                    _thisMaxCrankRPM = _latestCadence;
                }
            }
        }

        // The weighted mean is truncated to an int. Example: 80 rpm over a gap of 2 and 90 over a
        // gap of 1 give 250 / 3, truncated to 83. If no gap was summed, 0.0 / 0.0 is NaN and the
        // cast gives 0.
        final int _avgCadence = (int)(_sumCadence / _sumTimeInterval);

        final CrankRPMSummary _crankRPMSummary = new CrankRPMSummary(_thisMaxCrankRPM, _avgCadence);
        return _crankRPMSummary;
    }

    /**
     * Time-keyed twin of spanBetweenDistances. Samples are selected by time offset, but elapsed
     * and distance are still differences in count and distance offset between the two chosen end
     * samples.
     */
    Span spanBetweenTimes(final double _timeStart,
                          final double _timeEnd) {

        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        if (_timeEnd <= timeOffsetAtIndex(0)) {
            return null;
        }

        final int _fromIndex;
        if (_timeStart <= timeOffsetAtIndex(0)) {
            _fromIndex = 0;
        } else if (_timeStart >= timeOffsetAtIndex(_size - 1)) {
            _fromIndex = _size - 1;
        } else {
            final Bracket _bracket = bracketAtTime(_timeStart);
            // Example: with time offsets 0, 10, 20, 30 and a range of 5 to 25, the start rounds up
            // to index 1 and the end rounds down to index 2, so the span runs from the sample at
            // 10 to the sample at 20.
            _fromIndex =
                    (_bracket.index() > -1) ?
                            _bracket.index() :
                            _bracket.upperIndex();
        }

        final int _toIndex;
        if (_timeEnd <= timeOffsetAtIndex(0)) {
            _toIndex = 0;
        } else if (_timeEnd >= timeOffsetAtIndex(_size - 1)) {
            _toIndex = _size - 1;
        } else {
            final Bracket _bracket = bracketAtTime(_timeEnd);
            _toIndex =
                    (_bracket.index() > -1) ?
                            _bracket.index() :
                            _bracket.lowerIndex();
        }

        if (_fromIndex < 0 ||
            _toIndex < 0) {
            return null;
        }

        final Span _span = new Span();
        // The reported elapsed value comes from the counts of those samples, so it is not the
        // difference between their time offsets.
        _span.elapsed = countAtIndex(_toIndex) - countAtIndex(_fromIndex);
        _span.distance = distanceOffsetAtIndex(_toIndex) - distanceOffsetAtIndex(_fromIndex);

        return _span;
    }

    /**
     * Crank RPM at a distance. It clamps to the endpoints, takes an exact match as is, and
     * otherwise returns a truncated blend of two valid neighbours or the valid lower one; without
     * a valid choice, the result is null.
     */
    Integer crankRPMAtDistance(final double _distance) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        Integer _crankRPM = null;

        if (_distance <= distanceOffsetAtIndex(0)) {
            final int _thisCrankRPM = crankRPMAtIndex(0);
            if (AppUtils.isValidCadence(_thisCrankRPM)) {
                _crankRPM = _thisCrankRPM;
            }

        } else if (_distance >= distanceOffsetAtIndex(_size - 1)) {
            final int _thisCrankRPM = crankRPMAtIndex(_size - 1);
            if (AppUtils.isValidCadence(_thisCrankRPM)) {
                _crankRPM = _thisCrankRPM;
            }

        } else {
            final Bracket _distanceBracket =
                    bracketAtDistance(_distance);

            final int _exactMatchIndex = _distanceBracket.index();
            if (_exactMatchIndex > -1) {
                final int _thisCrankRPM = crankRPMAtIndex(_exactMatchIndex);
                if (AppUtils.isValidCadence(_thisCrankRPM)) {
                    _crankRPM = _thisCrankRPM;
                }

            } else {
                final int _lowerIndex = _distanceBracket.lowerIndex();
                final int _upperIndex = _distanceBracket.upperIndex();

                final int _lowerCrankRPM = crankRPMAtIndex(_lowerIndex);
                final int _upperCrankRPM = crankRPMAtIndex(_upperIndex);

                // Both neighbouring crank RPMs must pass AppUtils.isValidCadence before they are
                // blended by distance.
                if (AppUtils.isValidCadence(_lowerCrankRPM) && AppUtils.isValidCadence(_upperCrankRPM)) {
                    final double _lowerDist =
                            distanceOffsetAtIndex(_lowerIndex);
                    final double _upperDist =
                            distanceOffsetAtIndex(_upperIndex);
                    final double _distFrac =
                            (_distance - _lowerDist) / (_upperDist - _lowerDist);

                    _crankRPM =
                            _lowerCrankRPM +
                                    (int)((_upperCrankRPM - _lowerCrankRPM) * _distFrac);
                } else {
                    if (AppUtils.isValidCadence(_lowerCrankRPM)) {
                        _crankRPM = _lowerCrankRPM;
                    }
                }
            }
        }

        return _crankRPM;
    }

    /**
     * Count at a distance offset, clamped to the ends and blended linearly. It gives 0 for an
     * empty source and checks no validity.
     */
    double countAtDistance(final double _distance) {
        final int _size = size2();
        if (_size <= 0) {
            return 0;
        }

        if (_distance <= distanceOffsetAtIndex(0)) {
            return countAtIndex(0);
        }

        if (_distance >= distanceOffsetAtIndex(_size - 1)) {
            return countAtIndex(_size - 1);
        }

        final Bracket _bracket =
                bracketAtDistance(_distance);

        final int _index =
                _bracket.index();
        if (_index > -1) {
            return countAtIndex(_index);
        }

        final int _lowerIndex = _bracket.lowerIndex();
        final int _upperIndex = _bracket.upperIndex();

        final double _lowerDist = distanceOffsetAtIndex(_lowerIndex);
        final double _upperDist = distanceOffsetAtIndex(_upperIndex);
        // Example: distances 0 and 50 queried at 20 give 0.4; counts 10 and 20 then give 14.
        final double _slopeDist = (_distance - _lowerDist) / (_upperDist - _lowerDist);

        final double _lowerVal = countAtIndex(_lowerIndex);
        return
                _lowerVal +
                        (countAtIndex(_upperIndex) - _lowerVal) * _slopeDist;
    }

    /**
     * Count-keyed crank RPM, using the same endpoint, exact-match, truncated-blend and
     * lower-fallback rules as crankRPMAtDistance.
     */
    Integer crankRPMAtCount(final double _count) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        Integer _crankRPM = null;

        if (_count <= countAtIndex(0)) {
            final int _thisCrankRPM = crankRPMAtIndex(0);
            if (AppUtils.isValidCadence(_thisCrankRPM)) {
                _crankRPM = _thisCrankRPM;
            }

        } else if (_count >= countAtIndex(_size - 1)) {
            final int _thisCrankRPM = crankRPMAtIndex(_size - 1);
            if (AppUtils.isValidCadence(_thisCrankRPM)) {
                _crankRPM = _thisCrankRPM;
            }

        } else {
            final Bracket _countBracket =
                    bracketAtCount(_count);

            final int _exactMatchIndex = _countBracket.index();
            if (_exactMatchIndex > -1) {
                final int _thisCrankRPM = crankRPMAtIndex(_exactMatchIndex);
                if (AppUtils.isValidCadence(_thisCrankRPM)) {
                    _crankRPM = _thisCrankRPM;
                }

            } else {
                final int _lowerIndex = _countBracket.lowerIndex();
                final int _upperIndex = _countBracket.upperIndex();

                final int _lowerCrankRPM = crankRPMAtIndex(_lowerIndex);
                final int _upperCrankRPM = crankRPMAtIndex(_upperIndex);

                if (AppUtils.isValidCadence(_lowerCrankRPM) && AppUtils.isValidCadence(_upperCrankRPM)) {
                    final double _lowerCount =
                            countAtIndex(_lowerIndex);
                    final double _upperCount =
                            countAtIndex(_upperIndex);
                    final double _countFrac =
                            (_count - _lowerCount) / (_upperCount - _lowerCount);

                    _crankRPM =
                            _lowerCrankRPM +
                                    (int)((_upperCrankRPM - _lowerCrankRPM) * _countFrac);

                } else {
                    if (AppUtils.isValidCadence(_lowerCrankRPM)) {
                        _crankRPM = _lowerCrankRPM;
                    }
                }
            }
        }

        return _crankRPM;
    }

    /**
     * Count at a time offset. This is how a time position converts to count units, with clamping
     * at both ends and linear blending between samples.
     */
    double countAtTime(final double _time) {
        final int _size = size2();
        if (_size <= 0) {
            return 0;
        }

        if (_time <= timeOffsetAtIndex(0)) {
            return countAtIndex(0);
        }

        if (_time >= timeOffsetAtIndex(_size - 1)) {
            return countAtIndex(_size - 1);
        }

        final Bracket _bracket =
                bracketAtTime(_time);

        final int _index =
                _bracket.index();
        if (_index > -1) {
            return countAtIndex(_index);
        }

        final int _lowerIndex = _bracket.lowerIndex();
        final int _upperIndex = _bracket.upperIndex();

        final double _lowerTime = timeOffsetAtIndex(_lowerIndex);
        final double _upperTime = timeOffsetAtIndex(_upperIndex);
        // Example: times 10 and 20 with counts 7 and 9, queried at 15, give a slope of 0.5 and a
        // count of 8.
        final double _slopeTime = (_time - _lowerTime) / (_upperTime - _lowerTime);

        final double _lowerVal = countAtIndex(_lowerIndex);
        return
                _lowerVal +
                        (countAtIndex(_upperIndex) - _lowerVal) * _slopeTime;
    }

    /**
     * Blending is on. crankRPMSummaryBetween calls this to include the value at its range start in
     * the maximum.
     */
    Integer crankRPMAtTime(final double _time) {
        return crankRPMAtTimeInterp(_time, true);
    }

    /**
     * Speed at a distance, read from speedAtIndex and blended in distance as a double between
     * valid neighbours. roundedSpeedAtDistance and the distance-keyed max and min speed scans
     * build on it.
     */
    Double speedAtDistance(final double _distance) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        Double _speed = null;

        if (_distance <= distanceOffsetAtIndex(0)) {
            final double _thisSpeed = speedAtIndex(0);
            if (_thisSpeed >= 0.0) {
                _speed = _thisSpeed;
            }

        } else if (_distance >= distanceOffsetAtIndex(_size - 1)) {
            final double _thisSpeed = speedAtIndex(_size - 1);
            if (AppUtils.isValidSpeed(_thisSpeed)) {
                _speed = _thisSpeed;
            }

        } else {
            final Bracket _distanceBracket =
                    bracketAtDistance(_distance);

            final int _exactMatchIndex = _distanceBracket.index();
            if (_exactMatchIndex > -1) {
                final double _thisSpeed = speedAtIndex(_exactMatchIndex);
                if (AppUtils.isValidSpeed(_thisSpeed)) {
                    _speed = _thisSpeed;
                }

            } else {
                final int _lowerIndex = _distanceBracket.lowerIndex();
                final int _upperIndex = _distanceBracket.upperIndex();

                final double _lowerSpeed = speedAtIndex(_lowerIndex);
                final double _upperSpeed = speedAtIndex(_upperIndex);

                if (AppUtils.isValidSpeed(_lowerSpeed) &&
                        AppUtils.isValidSpeed(_upperSpeed)) {
                    final double _lowerDist =
                            distanceOffsetAtIndex(_lowerIndex);
                    final double _upperDist =
                            distanceOffsetAtIndex(_upperIndex);
                    final double _distFrac =
                            (_distance - _lowerDist) / (_upperDist - _lowerDist);

                    _speed =
                            _lowerSpeed +
                                    (_upperSpeed - _lowerSpeed) * _distFrac;

                } else {
                    if (AppUtils.isValidSpeed(_lowerSpeed)) {
                        _speed = _lowerSpeed;
                    }
                }
            }
        }

        return _speed;
    }

    /**
     * Time-keyed crank RPM with switchable blending. With _isInterp false, a time between samples
     * returns the earlier sample's crank RPM if valid, otherwise null.
     */
    Integer crankRPMAtTimeInterp(final double _time,
                                 final boolean _isInterp) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        Integer _crankRPM = null;

        if (_time <= timeOffsetAtIndex(0)) {
            final int _thisCrankRPM = crankRPMAtIndex(0);
            if (AppUtils.isValidCadence(_thisCrankRPM)) {
                _crankRPM = _thisCrankRPM;
            }

        } else if (_time >= timeOffsetAtIndex(_size - 1)) {
            final int _thisCrankRPM = crankRPMAtIndex(_size - 1);
            if (AppUtils.isValidCadence(_thisCrankRPM)) {
                _crankRPM = _thisCrankRPM;
            }

        } else {
            final Bracket _timeBracket =
                    bracketAtTime(_time);

            final int _exactMatchIndex = _timeBracket.index();
            if (_exactMatchIndex > -1) {
                final int _thisCrankRPM = crankRPMAtIndex(_exactMatchIndex);
                if (AppUtils.isValidCadence(_thisCrankRPM)) {
                    _crankRPM = _thisCrankRPM;
                }

            } else {
                final int _lowerIndex = _timeBracket.lowerIndex();
                final int _upperIndex = _timeBracket.upperIndex();

                final int _lowerCrankRPM = crankRPMAtIndex(_lowerIndex);
                final int _upperCrankRPM = crankRPMAtIndex(_upperIndex);

                // _isInterp is checked first, so with blending off neither neighbour is examined
                // for the blend.
                if (_isInterp &&
                        AppUtils.isValidCadence(_lowerCrankRPM) &&
                        AppUtils.isValidCadence(_upperCrankRPM)) {
                    final double _lowerTime =
                            timeOffsetAtIndex(_lowerIndex);
                    final double _upperTime =
                            timeOffsetAtIndex(_upperIndex);
                    final double _timeFrac =
                            (_time - _lowerTime) / (_upperTime - _lowerTime);

                    _crankRPM =
                            _lowerCrankRPM +
                                    (int)((_upperCrankRPM - _lowerCrankRPM) * _timeFrac);

                } else {
                    if (AppUtils.isValidCadence(_lowerCrankRPM)) {
                        _crankRPM = _lowerCrankRPM;
                    }
                }
            }
        }

        return _crankRPM;
    }

    /**
     * Count-keyed speed from speedAtIndex. Endpoints are validated with AppUtils.isValidSpeed, and
     * the blend between valid neighbours stays a double.
     */
    Double speedAtCount(final double _count) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        Double _speed = null;

        if (_count <= countAtIndex(0)) {
            final double _thisSpeed = speedAtIndex(0);
            if (AppUtils.isValidSpeed(_thisSpeed)) {
                _speed = _thisSpeed;
            }

        } else if (_count >= countAtIndex(_size - 1)) {
            final double _thisSpeed = speedAtIndex(_size - 1);
            if (AppUtils.isValidSpeed(_thisSpeed)) {
                _speed = _thisSpeed;
            }

        } else {
            final Bracket _countBracket =
                    bracketAtCount(_count);

            final int _exactMatchIndex = _countBracket.index();
            if (_exactMatchIndex > -1) {
                final double _thisSpeed = speedAtIndex(_exactMatchIndex);
                if (AppUtils.isValidSpeed(_thisSpeed)) {
                    _speed = _thisSpeed;
                }

            } else {
                final int _lowerIndex = _countBracket.lowerIndex();
                final int _upperIndex = _countBracket.upperIndex();

                final double _lowerSpeed = speedAtIndex(_lowerIndex);
                final double _upperSpeed = speedAtIndex(_upperIndex);

                if (AppUtils.isValidSpeed(_lowerSpeed) &&
                        AppUtils.isValidSpeed(_upperSpeed)) {
                    final double _lowerCount =
                            countAtIndex(_lowerIndex);
                    final double _upperCount =
                            countAtIndex(_upperIndex);
                    final double _countFrac =
                            (_count - _lowerCount) / (_upperCount - _lowerCount);

                    _speed =
                            _lowerSpeed +
                                    (_upperSpeed - _lowerSpeed) * _countFrac;

                } else {
                    if (AppUtils.isValidSpeed(_lowerSpeed)) {
                        _speed = _lowerSpeed;
                    }
                }
            }
        }

        return _speed;
    }

    /**
     * Time-keyed speed with the nullable lookup rules. It is used by roundedSpeedAtTime and by
     * maxSpeedBetweenTimes for the value at the range start.
     */
    Double speedAtTime(final double _time) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        Double _speed = null;

        if (_time <= timeOffsetAtIndex(0)) {
            final double _thisSpeed = speedAtIndex(0);
            if (AppUtils.isValidSpeed(_thisSpeed)) {
                _speed = _thisSpeed;
            }

        } else if (_time >= timeOffsetAtIndex(_size - 1)) {
            final double _thisSpeed = speedAtIndex(_size - 1);
            if (AppUtils.isValidSpeed(_thisSpeed)) {
                _speed = _thisSpeed;
            }

        } else {
            final Bracket _timeBracket =
                    bracketAtTime(_time);

            final int _exactMatchIndex = _timeBracket.index();
            if (_exactMatchIndex > -1) {
                final double _thisSpeed = speedAtIndex(_exactMatchIndex);
                if (AppUtils.isValidSpeed(_thisSpeed)) {
                    _speed = _thisSpeed;
                }

            } else {
                final int _lowerIndex = _timeBracket.lowerIndex();
                final int _upperIndex = _timeBracket.upperIndex();

                final double _lowerSpeed = speedAtIndex(_lowerIndex);
                final double _upperSpeed = speedAtIndex(_upperIndex);

                if (AppUtils.isValidSpeed(_lowerSpeed) &&
                        AppUtils.isValidSpeed(_upperSpeed)) {
                    final double _lowerTime =
                            timeOffsetAtIndex(_lowerIndex);
                    final double _upperTime =
                            timeOffsetAtIndex(_upperIndex);
                    // Example: speeds 2.0 and 5.0 at times 0 and 30, queried at 10, give fraction
                    // 1/3 and a speed of 3.0.
                    final double _timeFrac =
                            (_time - _lowerTime) / (_upperTime - _lowerTime);

                    _speed =
                            _lowerSpeed +
                                    (_upperSpeed - _lowerSpeed) * _timeFrac;

                } else {
                    if (AppUtils.isValidSpeed(_lowerSpeed)) {
                        _speed = _lowerSpeed;
                    }
                }
            }
        }

        return _speed;
    }

    /**
     * Descent offset at a distance. It is clamped at both ends and blended linearly with no
     * validity test, and gives 0 for an empty source.
     */
    double descentOffsetAtDistance(final double _distance) {
        final int _size = size2();
        if (_size <= 0) {
            return 0;
        }

        if (_distance <= distanceOffsetAtIndex(0)) {
            return descentOffsetAtIndex(0);
        }

        if (_distance >= distanceOffsetAtIndex(_size - 1)) {
            return descentOffsetAtIndex(_size - 1);
        }

        final Bracket _bracket =
                bracketAtDistance(_distance);

        final int _index =
                _bracket.index();
        if (_index > -1) {
            return descentOffsetAtIndex(_index);
        }

        final int _lowerIndex = _bracket.lowerIndex();
        final int _upperIndex = _bracket.upperIndex();

        final double _lowerDist = distanceOffsetAtIndex(_lowerIndex);
        final double _upperDist = distanceOffsetAtIndex(_upperIndex);
        final double _slopeDist = (_distance - _lowerDist) / (_upperDist - _lowerDist);

        final double _lowerVal = descentOffsetAtIndex(_lowerIndex);
        return
                _lowerVal +
                        (descentOffsetAtIndex(_upperIndex) - _lowerVal) *
                                _slopeDist;
    }

    /**
     * Count-keyed descent offset, clamped at both ends and blended linearly between the
     * neighbouring counts.
     */
    double descentOffsetAtCount(final double _count) {
        final int _size = size2();
        if (_size <= 0) {
            return 0;
        }

        if (_count <= countAtIndex(0)) {
            return descentOffsetAtIndex(0);
        }

        if (_count >= countAtIndex(_size - 1)) {
            return descentOffsetAtIndex(_size - 1);
        }

        final Bracket _bracket =
                bracketAtCount(_count);

        final int _index =
                _bracket.index();
        if (_index > -1) {
            return descentOffsetAtIndex(_index);
        }

        final int _lowerIndex = _bracket.lowerIndex();
        final int _upperIndex = _bracket.upperIndex();

        final double _lowerCount = countAtIndex(_lowerIndex);
        final double _upperCount = countAtIndex(_upperIndex);
        final double _slopeCount = (_count - _lowerCount) / (_upperCount - _lowerCount);

        final double _lowerVal = descentOffsetAtIndex(_lowerIndex);
        return
                _lowerVal +
                        (descentOffsetAtIndex(_upperIndex) - _lowerVal) *
                                _slopeCount;
    }

    /**
     * Step count at a distance. Readings are validated with AppUtils.isValidStepCount; two valid
     * neighbours are blended and the step is truncated to an int.
     */
    Integer stepCountAtDistance(final double _distance) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        Integer _stepCount = null;

        if (_distance <= distanceOffsetAtIndex(0)) {
            final int _thisStepCount = stepCountAtIndex(0);
            if (AppUtils.isValidStepCount(_thisStepCount)) {
                _stepCount = _thisStepCount;
            }

        } else if (_distance >= distanceOffsetAtIndex(_size - 1)) {
            final int _thisStepCount = stepCountAtIndex(_size - 1);
            if (AppUtils.isValidStepCount(_thisStepCount)) {
                _stepCount = _thisStepCount;
            }

        } else {
            final Bracket _distanceBracket =
                    bracketAtDistance(_distance);

            final int _exactMatchIndex = _distanceBracket.index();
            if (_exactMatchIndex > -1) {
                final int _thisStepCount = stepCountAtIndex(_exactMatchIndex);
                if (AppUtils.isValidStepCount(_thisStepCount)) {
                    _stepCount = _thisStepCount;
                }

            } else {
                final int _lowerIndex = _distanceBracket.lowerIndex();
                final int _upperIndex = _distanceBracket.upperIndex();

                final int _lowerStepCount = stepCountAtIndex(_lowerIndex);
                final int _upperStepCount = stepCountAtIndex(_upperIndex);

                // If either neighbour's step count is invalid, the lower count is returned alone
                // when valid, otherwise null.
                if (AppUtils.isValidStepCount(_lowerStepCount) &&
                        AppUtils.isValidStepCount(_upperStepCount)) {
                    final double _lowerDist =
                            distanceOffsetAtIndex(_lowerIndex);
                    final double _upperDist =
                            distanceOffsetAtIndex(_upperIndex);
                    final double _distFrac =
                            (_distance - _lowerDist) / (_upperDist - _lowerDist);

                    // Example: step counts 1200 and 1230 at distances 500 and 600, queried at 510,
                    // give fraction 0.1, a step of 3 and a result of 1203.
                    _stepCount =
                            _lowerStepCount +
                                    (int)((_upperStepCount - _lowerStepCount) * _distFrac);
                } else {
                    if (AppUtils.isValidStepCount(_lowerStepCount)) {
                        _stepCount = _lowerStepCount;
                    }
                }
            }
        }

        return _stepCount;
    }

    /**
     * Time-keyed descent offset. It mirrors ascentOffsetAtTime but reads descentOffsetAtIndex.
     */
    double descentOffsetAtTime(final double _time) {
        final int _size = size2();
        if (_size <= 0) {
            return 0;
        }

        if (_time <= timeOffsetAtIndex(0)) {
            return descentOffsetAtIndex(0);
        }

        if (_time >= timeOffsetAtIndex(_size - 1)) {
            return descentOffsetAtIndex(_size - 1);
        }

        final Bracket _bracket =
                bracketAtTime(_time);

        final int _index =
                _bracket.index();
        if (_index > -1) {
            return descentOffsetAtIndex(_index);
        }

        final int _lowerIndex = _bracket.lowerIndex();
        final int _upperIndex = _bracket.upperIndex();

        final double _lowerTime = timeOffsetAtIndex(_lowerIndex);
        final double _upperTime = timeOffsetAtIndex(_upperIndex);
        final double _slopeTime = (_time - _lowerTime) / (_upperTime - _lowerTime);

        final double _lowerVal = descentOffsetAtIndex(_lowerIndex);
        return
                _lowerVal +
                        (descentOffsetAtIndex(_upperIndex) - _lowerVal) *
                                _slopeTime;
    }

    /**
     * Count-keyed step count, following the same validity, truncation and fallback rules as
     * stepCountAtDistance.
     */
    Integer stepCountAtCount(final double _count) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        Integer _stepCount = null;

        if (_count <= countAtIndex(0)) {
            final int _thisStepCount = stepCountAtIndex(0);
            if (AppUtils.isValidStepCount(_thisStepCount)) {
                _stepCount = _thisStepCount;
            }

        } else if (_count >= countAtIndex(_size - 1)) {
            final int _thisStepCount = stepCountAtIndex(_size - 1);
            if (AppUtils.isValidStepCount(_thisStepCount)) {
                _stepCount = _thisStepCount;
            }

        } else {
            final Bracket _countBracket =
                    bracketAtCount(_count);

            final int _exactMatchIndex = _countBracket.index();
            if (_exactMatchIndex > -1) {
                final int _thisStepCount = stepCountAtIndex(_exactMatchIndex);
                if (AppUtils.isValidStepCount(_thisStepCount)) {
                    _stepCount = _thisStepCount;
                }

            } else {
                final int _lowerIndex = _countBracket.lowerIndex();
                final int _upperIndex = _countBracket.upperIndex();

                final int _lowerStepCount = stepCountAtIndex(_lowerIndex);
                final int _upperStepCount = stepCountAtIndex(_upperIndex);

                if (AppUtils.isValidStepCount(_lowerStepCount) &&
                        AppUtils.isValidStepCount(_upperStepCount)) {
                    final double _lowerCount =
                            countAtIndex(_lowerIndex);
                    final double _upperCount =
                            countAtIndex(_upperIndex);
                    final double _countFrac =
                            (_count - _lowerCount) / (_upperCount - _lowerCount);

                    _stepCount =
                            _lowerStepCount +
                                    (int)((_upperStepCount - _lowerStepCount) * _countFrac);

                } else {
                    if (AppUtils.isValidStepCount(_lowerStepCount)) {
                        _stepCount = _lowerStepCount;
                    }
                }
            }
        }

        return _stepCount;
    }

    /**
     * Distance offset at a count, clamped at the ends and blended linearly. It is the inverse
     * direction of countAtDistance.
     */
    double distanceOffsetAtCount(final double _count) {
        final int _size = size2();
        if (_size <= 0) {
            return 0;
        }

        if (_count <= countAtIndex(0)) {
            return distanceOffsetAtIndex(0);
        }

        if (_count >= countAtIndex(_size - 1)) {
            return distanceOffsetAtIndex(_size - 1);
        }

        final Bracket _bracket =
                bracketAtCount(_count);

        final int _index =
                _bracket.index();
        if (_index > -1) {
            return distanceOffsetAtIndex(_index);
        }

        final int _lowerIndex = _bracket.lowerIndex();
        final int _upperIndex = _bracket.upperIndex();

        final double _lowerCount = countAtIndex(_lowerIndex);
        final double _upperCount = countAtIndex(_upperIndex);
        // Example: counts 0 and 8 with distance offsets 0 and 40, queried at 3, give a slope of
        // 0.375 and a distance of 15.
        final double _slopeCount = (_count - _lowerCount) / (_upperCount - _lowerCount);

        final double _lowerVal = distanceOffsetAtIndex(_lowerIndex);
        return
                _lowerVal +
                        (distanceOffsetAtIndex(_upperIndex) - _lowerVal) *
                                _slopeCount;
    }

    /**
     * Time-keyed step count that always blends two valid neighbours. stepCountAtTimeInterp offers
     * the same lookup with blending switchable.
     */
    Integer stepCountAtTime(final double _time) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        Integer _stepCount = null;

        if (_time <= timeOffsetAtIndex(0)) {
            final int _thisStepCount = stepCountAtIndex(0);
            if (AppUtils.isValidStepCount(_thisStepCount)) {
                _stepCount = _thisStepCount;
            }

        } else if (_time >= timeOffsetAtIndex(_size - 1)) {
            final int _thisStepCount = stepCountAtIndex(_size - 1);
            if (AppUtils.isValidStepCount(_thisStepCount)) {
                _stepCount = _thisStepCount;
            }

        } else {
            final Bracket _timeBracket =
                    bracketAtTime(_time);

            final int _exactMatchIndex = _timeBracket.index();
            if (_exactMatchIndex > -1) {
                final int _thisStepCount = stepCountAtIndex(_exactMatchIndex);
                if (AppUtils.isValidStepCount(_thisStepCount)) {
                    _stepCount = _thisStepCount;
                }

            } else {
                final int _lowerIndex = _timeBracket.lowerIndex();
                final int _upperIndex = _timeBracket.upperIndex();

                final int _lowerStepCount = stepCountAtIndex(_lowerIndex);
                final int _upperStepCount = stepCountAtIndex(_upperIndex);

                if (AppUtils.isValidStepCount(_lowerStepCount) &&
                        AppUtils.isValidStepCount(_upperStepCount)) {
                    final double _lowerTime =
                            timeOffsetAtIndex(_lowerIndex);
                    final double _upperTime =
                            timeOffsetAtIndex(_upperIndex);
                    final double _timeFrac =
                            (_time - _lowerTime) / (_upperTime - _lowerTime);

                    _stepCount =
                            _lowerStepCount +
                                    (int)((_upperStepCount - _lowerStepCount) * _timeFrac);

                } else {
                    if (AppUtils.isValidStepCount(_lowerStepCount)) {
                        _stepCount = _lowerStepCount;
                    }
                }
            }
        }

        return _stepCount;
    }

    /**
     * Distance offset at a time offset, clamped to the ends and linearly blended between the
     * neighbouring samples.
     */
    double distanceOffsetAtTime(final double _time) {
        final int _size = size2();
        if (_size <= 0) {
            return 0;
        }

        if (_time <= timeOffsetAtIndex(0)) {
            return distanceOffsetAtIndex(0);
        }

        if (_time >= timeOffsetAtIndex(_size - 1)) {
            return distanceOffsetAtIndex(_size - 1);
        }

        final Bracket _bracket =
                bracketAtTime(_time);

        final int _index =
                _bracket.index();
        if (_index > -1) {
            return distanceOffsetAtIndex(_index);
        }

        final int _lowerIndex = _bracket.lowerIndex();
        final int _upperIndex = _bracket.upperIndex();

        final double _lowerTime = timeOffsetAtIndex(_lowerIndex);
        final double _upperTime = timeOffsetAtIndex(_upperIndex);
        // Example: times 100 and 110 with distances 250 and 290, queried at 104, give a slope of
        // 0.4 and a distance of 266.
        final double _slopeTime = (_time - _lowerTime) / (_upperTime - _lowerTime);

        final double _lowerVal = distanceOffsetAtIndex(_lowerIndex);
        return
                _lowerVal +
                        (distanceOffsetAtIndex(_upperIndex) - _lowerVal) *
                                _slopeTime;
    }

    /**
     * Step count at a time with switchable blending. With _isInterp false, a time between samples
     * holds the earlier sample's step count when it is valid.
     */
    Integer stepCountAtTimeInterp(final double _time,
                                  final boolean _isInterp) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        Integer _stepCount = null;

        if (_time <= timeOffsetAtIndex(0)) {
            final int _thisStepCount = stepCountAtIndex(0);
            if (AppUtils.isValidStepCount(_thisStepCount)) {
                _stepCount = _thisStepCount;
            }

        } else if (_time >= timeOffsetAtIndex(_size - 1)) {
            final int _thisStepCount = stepCountAtIndex(_size - 1);
            if (AppUtils.isValidStepCount(_thisStepCount)) {
                _stepCount = _thisStepCount;
            }

        } else {
            final Bracket _timeBracket =
                    bracketAtTime(_time);

            final int _exactMatchIndex = _timeBracket.index();
            if (_exactMatchIndex > -1) {
                final int _thisStepCount = stepCountAtIndex(_exactMatchIndex);
                if (AppUtils.isValidStepCount(_thisStepCount)) {
                    _stepCount = _thisStepCount;
                }

            } else {
                final int _lowerIndex = _timeBracket.lowerIndex();
                final int _upperIndex = _timeBracket.upperIndex();

                final int _lowerStepCount = stepCountAtIndex(_lowerIndex);
                final int _upperStepCount = stepCountAtIndex(_upperIndex);

                // Blending happens only when the switch is on and both neighbouring step counts
                // pass AppUtils.isValidStepCount.
                if (_isInterp &&
                        AppUtils.isValidStepCount(_lowerStepCount) &&
                        AppUtils.isValidStepCount(_upperStepCount)) {
                    final double _lowerTime =
                            timeOffsetAtIndex(_lowerIndex);
                    final double _upperTime =
                            timeOffsetAtIndex(_upperIndex);
                    final double _timeFrac =
                            (_time - _lowerTime) / (_upperTime - _lowerTime);

                    _stepCount =
                            _lowerStepCount +
                                    (int)((_upperStepCount - _lowerStepCount) * _timeFrac);

                } else {
                    if (AppUtils.isValidStepCount(_lowerStepCount)) {
                        _stepCount = _lowerStepCount;
                    }
                }
            }
        }

        return _stepCount;
    }

    /**
     * Grade at a distance. It is clamped to the end samples and blended linearly, with no validity
     * checks, and gives 0 for an empty source.
     */
    double gradeAtDistance(final double _distance) {
        final int _size = size2();
        if (_size <= 0) {
            return 0;
        }

        if (_distance <= distanceOffsetAtIndex(0)) {
            return gradeAtIndex(0);
        }

        if (_distance >= distanceOffsetAtIndex(_size - 1)) {
            return gradeAtIndex(_size - 1);
        }

        final Bracket _bracket =
                bracketAtDistance(_distance);

        final int _index =
                _bracket.index();
        if (_index > -1) {
            return gradeAtIndex(_index);
        }

        final int _lowerIndex = _bracket.lowerIndex();
        final int _upperIndex = _bracket.upperIndex();

        final double _lowerDist = distanceOffsetAtIndex(_lowerIndex);
        final double _upperDist = distanceOffsetAtIndex(_upperIndex);
        // Example: grades 2.0 and 5.0 at distances 1000 and 1200, queried at 1100, give a slope of
        // 0.5 and a grade of 3.5.
        final double _slopeDist = (_distance - _lowerDist) / (_upperDist - _lowerDist);

        final double _lowerVal = gradeAtIndex(_lowerIndex);
        return
                _lowerVal +
                        (gradeAtIndex(_upperIndex) - _lowerVal) *
                                _slopeDist;
    }

    /**
     * Steps per minute at a distance, read directly from stepsPMAtIndex rather than derived like
     * cadenceAtIndex. Readings are validated with AppUtils.isValidStepCadence, and the blend is
     * truncated.
     */
    Integer stepsPMAtDistance(final double _distance) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        Integer _stepsPM = null;

        if (_distance <= distanceOffsetAtIndex(0)) {
            final int _thisStepsPM = stepsPMAtIndex(0);
            if (AppUtils.isValidStepCadence(_thisStepsPM)) {
                _stepsPM = _thisStepsPM;
            }

        } else if (_distance >= distanceOffsetAtIndex(_size - 1)) {
            final int _thisStepsPM = stepsPMAtIndex(_size - 1);
            if (AppUtils.isValidStepCadence(_thisStepsPM)) {
                _stepsPM = _thisStepsPM;
            }

        } else {
            final Bracket _distanceBracket =
                    bracketAtDistance(_distance);

            final int _exactMatchIndex = _distanceBracket.index();
            if (_exactMatchIndex > -1) {
                final int _thisStepsPM = stepsPMAtIndex(_exactMatchIndex);
                if (AppUtils.isValidStepCadence(_thisStepsPM)) {
                    _stepsPM = _thisStepsPM;
                }

            } else {
                final int _lowerIndex = _distanceBracket.lowerIndex();
                final int _upperIndex = _distanceBracket.upperIndex();

                final int _lowerStepsPM = stepsPMAtIndex(_lowerIndex);
                final int _upperStepsPM = stepsPMAtIndex(_upperIndex);

                if (AppUtils.isValidStepCadence(_lowerStepsPM) &&
                        AppUtils.isValidStepCadence(_upperStepsPM)) {
                    final double _lowerDist =
                            distanceOffsetAtIndex(_lowerIndex);
                    final double _upperDist =
                            distanceOffsetAtIndex(_upperIndex);
                    final double _distFrac =
                            (_distance - _lowerDist) / (_upperDist - _lowerDist);

                    _stepsPM =
                            _lowerStepsPM +
                                    (int)((_upperStepsPM - _lowerStepsPM) * _distFrac);
                } else {
                    if (AppUtils.isValidStepCadence(_lowerStepsPM)) {
                        _stepsPM = _lowerStepsPM;
                    }
                }
            }
        }

        return _stepsPM;
    }

    /**
     * Count-keyed grade, clamped at both ends and blended linearly between the neighbouring
     * counts.
     */
    double gradeAtCount(final double _count) {
        final int _size = size2();
        if (_size <= 0) {
            return 0;
        }

        if (_count <= countAtIndex(0)) {
            return gradeAtIndex(0);
        }

        if (_count >= countAtIndex(_size - 1)) {
            return gradeAtIndex(_size - 1);
        }

        final Bracket _bracket =
                bracketAtCount(_count);

        final int _index =
                _bracket.index();
        if (_index > -1) {
            return gradeAtIndex(_index);
        }

        final int _lowerIndex = _bracket.lowerIndex();
        final int _upperIndex = _bracket.upperIndex();

        final double _lowerCount = countAtIndex(_lowerIndex);
        final double _upperCount = countAtIndex(_upperIndex);
        final double _slopeCount = (_count - _lowerCount) / (_upperCount - _lowerCount);

        final double _lowerVal = gradeAtIndex(_lowerIndex);
        return
                _lowerVal +
                        (gradeAtIndex(_upperIndex) - _lowerVal) *
                                _slopeCount;
    }

    /**
     * Count-keyed steps per minute, with the same validity, truncation and lower-fallback rules as
     * stepsPMAtDistance.
     */
    Integer stepsPMAtCount(final double _count) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        Integer _stepsPM = null;

        if (_count <= countAtIndex(0)) {
            final int _thisStepsPM = stepsPMAtIndex(0);
            if (AppUtils.isValidStepCadence(_thisStepsPM)) {
                _stepsPM = _thisStepsPM;
            }

        } else if (_count >= countAtIndex(_size - 1)) {
            final int _thisStepsPM = stepsPMAtIndex(_size - 1);
            if (AppUtils.isValidStepCadence(_thisStepsPM)) {
                _stepsPM = _thisStepsPM;
            }

        } else {
            final Bracket _countBracket =
                    bracketAtCount(_count);

            final int _exactMatchIndex = _countBracket.index();
            if (_exactMatchIndex > -1) {
                final int _thisStepsPM = stepsPMAtIndex(_exactMatchIndex);
                if (AppUtils.isValidStepCadence(_thisStepsPM)) {
                    _stepsPM = _thisStepsPM;
                }

            } else {
                final int _lowerIndex = _countBracket.lowerIndex();
                final int _upperIndex = _countBracket.upperIndex();

                final int _lowerStepsPM = stepsPMAtIndex(_lowerIndex);
                final int _upperStepsPM = stepsPMAtIndex(_upperIndex);

                if (AppUtils.isValidStepCadence(_lowerStepsPM) &&
                        AppUtils.isValidStepCadence(_upperStepsPM)) {
                    final double _lowerCount =
                            countAtIndex(_lowerIndex);
                    final double _upperCount =
                            countAtIndex(_upperIndex);
                    final double _countFrac =
                            (_count - _lowerCount) / (_upperCount - _lowerCount);

                    _stepsPM =
                            _lowerStepsPM +
                                    (int)((_upperStepsPM - _lowerStepsPM) * _countFrac);

                } else {
                    if (AppUtils.isValidStepCadence(_lowerStepsPM)) {
                        _stepsPM = _lowerStepsPM;
                    }
                }
            }
        }

        return _stepsPM;
    }

    /**
     * Time-keyed grade, clamped at the ends and linearly blended by time.
     */
    double gradeAtTime(final double _time) {
        final int _size = size2();
        if (_size <= 0) {
            return 0;
        }

        if (_time <= timeOffsetAtIndex(0)) {
            return gradeAtIndex(0);
        }

        if (_time >= timeOffsetAtIndex(_size - 1)) {
            return gradeAtIndex(_size - 1);
        }

        final Bracket _bracket =
                bracketAtTime(_time);

        final int _index =
                _bracket.index();
        if (_index > -1) {
            return gradeAtIndex(_index);
        }

        final int _lowerIndex = _bracket.lowerIndex();
        final int _upperIndex = _bracket.upperIndex();

        final double _lowerTime = timeOffsetAtIndex(_lowerIndex);
        final double _upperTime = timeOffsetAtIndex(_upperIndex);
        final double _slopeTime = (_time - _lowerTime) / (_upperTime - _lowerTime);

        final double _lowerVal = gradeAtIndex(_lowerIndex);
        return
                _lowerVal +
                        (gradeAtIndex(_upperIndex) - _lowerVal) *
                                _slopeTime;
    }

    /**
     * Time-keyed steps per minute. maxStepsPMBetweenTimes calls it for the value at its range
     * start.
     */
    Integer stepsPMAtTime(final double _time) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        Integer _stepsPM = null;

        if (_time <= timeOffsetAtIndex(0)) {
            final int _thisStepsPM = stepsPMAtIndex(0);
            if (AppUtils.isValidStepCadence(_thisStepsPM)) {
                _stepsPM = _thisStepsPM;
            }

        } else if (_time >= timeOffsetAtIndex(_size - 1)) {
            final int _thisStepsPM = stepsPMAtIndex(_size - 1);
            if (AppUtils.isValidStepCadence(_thisStepsPM)) {
                _stepsPM = _thisStepsPM;
            }

        } else {
            final Bracket _timeBracket =
                    bracketAtTime(_time);

            final int _exactMatchIndex = _timeBracket.index();
            if (_exactMatchIndex > -1) {
                final int _thisStepsPM = stepsPMAtIndex(_exactMatchIndex);
                if (AppUtils.isValidStepCadence(_thisStepsPM)) {
                    _stepsPM = _thisStepsPM;
                }

            } else {
                final int _lowerIndex = _timeBracket.lowerIndex();
                final int _upperIndex = _timeBracket.upperIndex();

                final int _lowerStepsPM = stepsPMAtIndex(_lowerIndex);
                final int _upperStepsPM = stepsPMAtIndex(_upperIndex);

                if (AppUtils.isValidStepCadence(_lowerStepsPM) &&
                        AppUtils.isValidStepCadence(_upperStepsPM)) {
                    final double _lowerTime =
                            timeOffsetAtIndex(_lowerIndex);
                    final double _upperTime =
                            timeOffsetAtIndex(_upperIndex);
                    final double _timeFrac =
                            (_time - _lowerTime) / (_upperTime - _lowerTime);

                    _stepsPM =
                            _lowerStepsPM +
                                    (int)((_upperStepsPM - _lowerStepsPM) * _timeFrac);

                } else {
                    if (AppUtils.isValidStepCadence(_lowerStepsPM)) {
                        _stepsPM = _lowerStepsPM;
                    }
                }
            }
        }

        return _stepsPM;
    }

    /**
     * Returns the maximum and count-weighted average heart rate over the index range, chosen the
     * same way as in the other time range methods. Unlike the crank summary, the average is
     * guarded by a flag: it is 0 when no valid rate sits on a positive gap, and the maximum starts
     * at 0 rather than -1.
     */
    HeartRateSummary heartRateSummaryBetween(final double _timeStart,
                                             final double _timeEnd) {

        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        if (_timeEnd <= timeOffsetAtIndex(0)) {
            return null;
        }

        final int _fromIndex;
        if (_timeStart <= timeOffsetAtIndex(0)) {
            _fromIndex = 0;
        } else if (_timeStart >= timeOffsetAtIndex(_size - 1)) {
            _fromIndex = _size - 1;
        } else {
            final Bracket _bracket = bracketAtTime(_timeStart);
            _fromIndex =
                    (_bracket.index() > -1) ?
                            _bracket.index() :
                            _bracket.upperIndex();
        }

        final int _toIndex;
        if (_timeEnd <= timeOffsetAtIndex(0)) {
            _toIndex = 0;
        } else if (_timeEnd >= timeOffsetAtIndex(_size - 1)) {
            _toIndex = _size - 1;
        } else {
            final Bracket _bracket = bracketAtTime(_timeEnd);
            _toIndex =
                    (_bracket.index() > -1) ?
                            _bracket.index() :
                            _bracket.lowerIndex();
        }

        // 0 remains the maximum when neither the scan nor the start-time value provides a valid
        // heart rate.
        int _thisMaxHeartRate = 0;
        double _sumTimeInterval = 0;
        double _sumHeartRate = 0;
        // Set only when a valid rate lands on a positive gap, so the division below never runs on
        // an empty weighted sum.
        boolean _isFoundAverage = false;
        boolean _isFirst = true;

        {
            int _index = _fromIndex;

            while (_index <= _toIndex) {
                final double _timeInterval =
                        (_index > 0 ?
                                (countAtIndex(_index) - countAtIndex(_index - 1)) :
                                0);
                // Every gap in the range enters the divisor, whether or not its sample's heart
                // rate is valid.
                _sumTimeInterval += _timeInterval;

                final int _thisHeartRate = heartRateAtIndex(_index);
                if (AppUtils.isValidHeartRate(_thisHeartRate)) {
                    if (_index > 0) {
                        // A non-positive gap adds no weight, and by itself does not allow the
                        // average to be reported.
                        if (_timeInterval > 0) {
                            _sumHeartRate += _thisHeartRate * _timeInterval;
                            _isFoundAverage = true;
                        }
                    }

                    if (_isFirst) {
                        _thisMaxHeartRate = _thisHeartRate;
                        _isFirst = false;

                    } else {
                        if (_thisHeartRate > _thisMaxHeartRate) {
                            _thisMaxHeartRate = _thisHeartRate;
                        }
                    }
                }

                ++_index;
            }
        }

        {
            // heartRateAtTime blends at the exact start time, so a rate between the previous
            // sample and the first included one can raise the maximum.
            final Integer _latestHeartRate = heartRateAtTime(_timeStart);
            if (_latestHeartRate != null) {
                if (!_isFirst) {
                    if (_latestHeartRate > _thisMaxHeartRate) {
                        _thisMaxHeartRate = _latestHeartRate;
                    }
                } else {
                    _thisMaxHeartRate = _latestHeartRate;
                }
            }
        }

        // The average is truncated. Example: 120 over a gap of 1, an invalid sample over a gap of
        // 1, and 140 over a gap of 2 give 400 / 4 = 100, because the invalid sample's gap stays in
        // the divisor.
        final int _avgHeartRate =
                _isFoundAverage ?
                        (int)(_sumHeartRate / _sumTimeInterval) :
                        0;

        final HeartRateSummary _heartRateSummary = new HeartRateSummary(_thisMaxHeartRate, _avgHeartRate);
        return _heartRateSummary;
    }

    /**
     * Returns the minimum, count-weighted average and maximum temperature over the selected index
     * range. The extremes track valid readings in range plus the temperature interpolated at
     * _timeStart. With neither available, all three results are -200.
     */
    TemperatureStats temperatureStatsBetween(final double _timeStart,
                                             final double _timeEnd) {

        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        if (_timeEnd <= timeOffsetAtIndex(0)) {
            return null;
        }

        final int _fromIndex;
        if (_timeStart <= timeOffsetAtIndex(0)) {
            _fromIndex = 0;
        } else if (_timeStart >= timeOffsetAtIndex(_size - 1)) {
            _fromIndex = _size - 1;
        } else {
            final Bracket _bracket = bracketAtTime(_timeStart);
            _fromIndex =
                    (_bracket.index() > -1) ?
                            _bracket.index() :
                            _bracket.upperIndex();
        }

        final int _toIndex;
        if (_timeEnd <= timeOffsetAtIndex(0)) {
            _toIndex = 0;
        } else if (_timeEnd >= timeOffsetAtIndex(_size - 1)) {
            _toIndex = _size - 1;
        } else {
            final Bracket _bracket = bracketAtTime(_timeEnd);
            _toIndex =
                    (_bracket.index() > -1) ?
                            _bracket.index() :
                            _bracket.lowerIndex();
        }

        // Minimum and maximum share one starting value, and the first valid reading replaces both
        // together.
        double _minTemperature = -200;
        double _maxTemperature = -200;
        double _sumTimeInterval = 0;
        double _sumTemperature = 0;
        boolean _isFoundAverage = false;
        boolean _isFirst = true;

        {
            int _index = _fromIndex;

            while (_index <= _toIndex) {
                final double _timeInterval =
                        (_index > 0 ?
                                (countAtIndex(_index) - countAtIndex(_index - 1)) :
                                0);
                // As in the other summaries, the gap is added before the reading is validated, so
                // every sample's gap enlarges the divisor.
                _sumTimeInterval += _timeInterval;

                final double _thisTemperature = temperatureAtIndex(_index);
                if (AppUtils.isValidTemperature(_thisTemperature)) {
                    if (_index > 0) {
                        if (_timeInterval > 0) {
                            // The weighted sum grows only for valid readings after a positive gap,
                            // and only then is the average flagged as found.
                            _sumTemperature += _timeInterval * _thisTemperature;
                            _isFoundAverage = true;
                        }
                    }

                    // The first valid reading sets both extremes, so the starting value never
                    // competes with real temperatures in the range.
                    if (_isFirst) {
                        _minTemperature = _thisTemperature;
                        _maxTemperature = _minTemperature;
                        _isFirst = false;

                    } else {
                        if (_thisTemperature < _minTemperature) {
                            _minTemperature = _thisTemperature;
                        }
                        if (_thisTemperature > _maxTemperature) {
                            _maxTemperature = _thisTemperature;
                        }
                    }
                }

                ++_index;
            }
        }

        {
            // The temperature interpolated at the range start can widen the extremes, or supply
            // both of them when the scan found nothing valid.
            final Double _latestTemperature = temperatureAtTime(_timeStart);
            if (_latestTemperature != null) {
                if (!_isFirst) {
                    if (_latestTemperature < _minTemperature) {
                        _minTemperature = _latestTemperature;
                    }
                    if (_latestTemperature > _maxTemperature) {
                        _maxTemperature = _latestTemperature;
                    }
                } else {
                    _minTemperature = _latestTemperature;
                    _maxTemperature = _latestTemperature;
                }
            }
        }

        // The average divides the weighted temperature sum by the total count span, which includes
        // samples with an invalid temperature. With no weighted temperature the average is -200,
        // the same starting value the extremes use.
        return new TemperatureStats(_minTemperature,
                _isFoundAverage ? _sumTemperature / _sumTimeInterval : -200,
                _maxTemperature);
    }

    /**
     * Heart rate at a distance. It clamps to the endpoints and otherwise returns a truncated blend
     * of two valid neighbours, or the lower one alone when only it is valid.
     */
    Integer heartRateAtDistance(final double _distance) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        Integer _heartRate = null;

        if (_distance <= distanceOffsetAtIndex(0)) {
            final int _thisHeartRate = heartRateAtIndex(0);
            if (AppUtils.isValidHeartRate(_thisHeartRate)) {
                _heartRate = _thisHeartRate;
            }

        } else if (_distance >= distanceOffsetAtIndex(_size - 1)) {
            final int _thisHeartRate = heartRateAtIndex(_size - 1);
            if (AppUtils.isValidHeartRate(_thisHeartRate)) {
                _heartRate = _thisHeartRate;
            }

        } else {
            final Bracket _distanceBracket =
                    bracketAtDistance(_distance);

            final int _exactMatchIndex = _distanceBracket.index();
            if (_exactMatchIndex > -1) {
                final int _thisHeartRate = heartRateAtIndex(_exactMatchIndex);
                if (AppUtils.isValidHeartRate(_thisHeartRate)) {
                    _heartRate = _thisHeartRate;
                }

            } else {
                final int _lowerIndex = _distanceBracket.lowerIndex();
                final int _upperIndex = _distanceBracket.upperIndex();

                final int _lowerHeartRate = heartRateAtIndex(_lowerIndex);
                final int _upperHeartRate = heartRateAtIndex(_upperIndex);

                // Both neighbouring rates must pass AppUtils.isValidHeartRate before they are
                // blended.
                if (AppUtils.isValidHeartRate(_lowerHeartRate) &&
                        AppUtils.isValidHeartRate(_upperHeartRate)) {
                    final double _lowerDist =
                            distanceOffsetAtIndex(_lowerIndex);
                    final double _upperDist =
                            distanceOffsetAtIndex(_upperIndex);
                    final double _distFrac =
                            (_distance - _lowerDist) / (_upperDist - _lowerDist);

                    // Example: rates 140 and 150 at distances 2000 and 2100, queried at 2075, give
                    // fraction 0.75 and a step of 7.5, truncated to 7, so 147.
                    _heartRate =
                            _lowerHeartRate +
                                    (int)((_upperHeartRate - _lowerHeartRate) * _distFrac);

                } else {
                    if (AppUtils.isValidHeartRate(_lowerHeartRate)) {
                        _heartRate = _lowerHeartRate;
                    }
                }
            }
        }

        return _heartRate;
    }

    /**
     * Temperature at a distance, validated with AppUtils.isValidTemperature. The blend between
     * valid neighbours stays a double.
     */
    Double temperatureAtDistance(final double _distance) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        Double _temperature = null;

        if (_distance <= distanceOffsetAtIndex(0)) {
            final double _thisTemperature = temperatureAtIndex(0);
            if (AppUtils.isValidTemperature(_thisTemperature)) {
                _temperature = _thisTemperature;
            }

        } else if (_distance >= distanceOffsetAtIndex(_size - 1)) {
            final double _thisTemperature = temperatureAtIndex(_size - 1);
            if (AppUtils.isValidTemperature(_thisTemperature)) {
                _temperature = _thisTemperature;
            }

        } else {
            final Bracket _distanceBracket =
                    bracketAtDistance(_distance);

            final int _exactMatchIndex = _distanceBracket.index();
            if (_exactMatchIndex > -1) {
                final double _thisTemperature = temperatureAtIndex(_exactMatchIndex);
                if (AppUtils.isValidTemperature(_thisTemperature)) {
                    _temperature = _thisTemperature;
                }

            } else {
                final int _lowerIndex = _distanceBracket.lowerIndex();
                final int _upperIndex = _distanceBracket.upperIndex();

                final double _lowerTemperature = temperatureAtIndex(_lowerIndex);
                final double _upperTemperature = temperatureAtIndex(_upperIndex);

                if (AppUtils.isValidTemperature(_lowerTemperature) &&
                        AppUtils.isValidTemperature(_upperTemperature)) {
                    final double _lowerDist =
                            distanceOffsetAtIndex(_lowerIndex);
                    final double _upperDist =
                            distanceOffsetAtIndex(_upperIndex);
                    final double _distFrac =
                            (_distance - _lowerDist) / (_upperDist - _lowerDist);

                    _temperature =
                            _lowerTemperature +
                                    (_upperTemperature - _lowerTemperature) * _distFrac;

                } else {
                    if (AppUtils.isValidTemperature(_lowerTemperature)) {
                        _temperature = _lowerTemperature;
                    }
                }
            }
        }

        return _temperature;
    }

    /**
     * Count-keyed heart rate, with the same rules as heartRateAtDistance and the blend fraction
     * taken from the neighbouring counts.
     */
    Integer heartRateAtCount(final double _count) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        Integer _heartRate = null;

        if (_count <= countAtIndex(0)) {
            final int _thisHeartRate = heartRateAtIndex(0);
            if (AppUtils.isValidHeartRate(_thisHeartRate)) {
                _heartRate = _thisHeartRate;
            }

        } else if (_count >= countAtIndex(_size - 1)) {
            final int _thisHeartRate = heartRateAtIndex(_size - 1);
            if (AppUtils.isValidHeartRate(_thisHeartRate)) {
                _heartRate = _thisHeartRate;
            }

        } else {
            final Bracket _countBracket =
                    bracketAtCount(_count);

            final int _exactMatchIndex = _countBracket.index();
            if (_exactMatchIndex > -1) {
                final int _thisHeartRate = heartRateAtIndex(_exactMatchIndex);
                if (AppUtils.isValidHeartRate(_thisHeartRate)) {
                    _heartRate = _thisHeartRate;
                }

            } else {
                final int _lowerIndex = _countBracket.lowerIndex();
                final int _upperIndex = _countBracket.upperIndex();

                final int _lowerHeartRate = heartRateAtIndex(_lowerIndex);
                final int _upperHeartRate = heartRateAtIndex(_upperIndex);

                if (AppUtils.isValidHeartRate(_lowerHeartRate) &&
                        AppUtils.isValidHeartRate(_upperHeartRate)) {
                    final double _lowerCount =
                            countAtIndex(_lowerIndex);
                    final double _upperCount =
                            countAtIndex(_upperIndex);
                    final double _countFrac =
                            (_count - _lowerCount) / (_upperCount - _lowerCount);

                    _heartRate =
                            _lowerHeartRate +
                                    (int)((_upperHeartRate - _lowerHeartRate) * _countFrac);

                } else {
                    if (AppUtils.isValidHeartRate(_lowerHeartRate)) {
                        _heartRate = _lowerHeartRate;
                    }
                }
            }
        }

        return _heartRate;
    }

    /**
     * Count-keyed temperature. It uses a double blend between two valid neighbours and otherwise
     * falls back to the valid lower reading.
     */
    Double temperatureAtCount(final double _count) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        Double _temperature = null;

        if (_count <= countAtIndex(0)) {
            final double _thisTemperature = temperatureAtIndex(0);
            if (AppUtils.isValidTemperature(_thisTemperature)) {
                _temperature = _thisTemperature;
            }

        } else if (_count >= countAtIndex(_size - 1)) {
            final double _thisTemperature = temperatureAtIndex(_size - 1);
            if (AppUtils.isValidTemperature(_thisTemperature)) {
                _temperature = _thisTemperature;
            }

        } else {
            final Bracket _countBracket =
                    bracketAtCount(_count);

            final int _exactMatchIndex = _countBracket.index();
            if (_exactMatchIndex > -1) {
                final double _thisTemperature = temperatureAtIndex(_exactMatchIndex);
                if (AppUtils.isValidTemperature(_thisTemperature)) {
                    _temperature = _thisTemperature;
                }

            } else {
                final int _lowerIndex = _countBracket.lowerIndex();
                final int _upperIndex = _countBracket.upperIndex();

                final double _lowerTemperature = temperatureAtIndex(_lowerIndex);
                final double _upperTemperature = temperatureAtIndex(_upperIndex);

                if (AppUtils.isValidTemperature(_lowerTemperature) &&
                        AppUtils.isValidTemperature(_upperTemperature)) {
                    final double _lowerCount =
                            countAtIndex(_lowerIndex);
                    final double _upperCount =
                            countAtIndex(_upperIndex);
                    final double _countFrac =
                            (_count - _lowerCount) / (_upperCount - _lowerCount);

                    _temperature =
                            _lowerTemperature +
                                    (_upperTemperature - _lowerTemperature) * _countFrac;

                } else {
                    if (AppUtils.isValidTemperature(_lowerTemperature)) {
                        _temperature = _lowerTemperature;
                    }
                }
            }
        }

        return _temperature;
    }

    double ascentOffsetAtIndex(final int _index) {
        throw new FrameLayoutException("RunDataPoints ascentOffsetAtIndex");
    }

    /**
     * Blending is on. heartRateSummaryBetween calls this for the rate at its range start.
     */
    Integer heartRateAtTime(final double _time) {
        return heartRateAtTimeInterp(_time, true);
    }

    /**
     * Blending is on. temperatureStatsBetween calls this for the reading at its range start.
     */
    Double temperatureAtTime(final double _time) {
        return temperatureAtTimeInterp(_time, true);
    }

    double averageSpeedAtIndex(final int _index) {
        throw new FrameLayoutException("RunDataPoints averageSpeedAtIndex");
    }

    /**
     * Time-keyed heart rate with switchable blending. With _isInterp false, a time between samples
     * returns the earlier valid rate, or null when that rate is invalid.
     */
    Integer heartRateAtTimeInterp(final double _time,
                                  final boolean _isInterp) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        Integer _heartRate = null;

        if (_time <= timeOffsetAtIndex(0)) {
            final int _thisHeartRate = heartRateAtIndex(0);
            if (AppUtils.isValidHeartRate(_thisHeartRate)) {
                _heartRate = _thisHeartRate;
            }

        } else if (_time >= timeOffsetAtIndex(_size - 1)) {
            final int _thisHeartRate = heartRateAtIndex(_size - 1);
            if (AppUtils.isValidHeartRate(_thisHeartRate)) {
                _heartRate = _thisHeartRate;
            }

        } else {
            final Bracket _timeBracket =
                    bracketAtTime(_time);

            final int _exactMatchIndex = _timeBracket.index();
            if (_exactMatchIndex > -1) {
                final int _thisHeartRate = heartRateAtIndex(_exactMatchIndex);
                if (AppUtils.isValidHeartRate(_thisHeartRate)) {
                    _heartRate = _thisHeartRate;
                }

            } else {
                final int _lowerIndex = _timeBracket.lowerIndex();
                final int _upperIndex = _timeBracket.upperIndex();

                final int _lowerHeartRate = heartRateAtIndex(_lowerIndex);
                final int _upperHeartRate = heartRateAtIndex(_upperIndex);

                // The switch is tested first, so turning blending off always falls through to the
                // lower-sample branch.
                if (_isInterp &&
                        AppUtils.isValidHeartRate(_lowerHeartRate) &&
                        AppUtils.isValidHeartRate(_upperHeartRate)) {
                    final double _lowerTime =
                            timeOffsetAtIndex(_lowerIndex);
                    final double _upperTime =
                            timeOffsetAtIndex(_upperIndex);
                    final double _timeFrac =
                            (_time - _lowerTime) / (_upperTime - _lowerTime);

                    _heartRate =
                            _lowerHeartRate +
                                    (int)((_upperHeartRate - _lowerHeartRate) * _timeFrac);

                } else {
                    if (AppUtils.isValidHeartRate(_lowerHeartRate)) {
                        _heartRate = _lowerHeartRate;
                    }
                }
            }
        }

        return _heartRate;
    }

    int avgPower30SecAtIndex(final int _index) {
        throw new FrameLayoutException("RunDataPoints avgPower30SecAtIndex");
    }

    /**
     * Returns the maximum power, the count-weighted average power, a fourth-power mean of the
     * 30-second averages and the average balance over the selected index range. Each average has
     * its own found flag and its own divisor, and any average with no contributing sample is -1.
     */
    PowerSummary powerSummaryBetween(final double _timeStart,
                                     final double _timeEnd) {

        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        if (_timeEnd <= timeOffsetAtIndex(0)) {
            return null;
        }

        final int _fromIndex;
        if (_timeStart <= timeOffsetAtIndex(0)) {
            _fromIndex = 0;
        } else if (_timeStart >= timeOffsetAtIndex(_size - 1)) {
            _fromIndex = _size - 1;
        } else {
            final Bracket _bracket = bracketAtTime(_timeStart);
            _fromIndex =
                    (_bracket.index() > -1) ?
                            _bracket.index() :
                            _bracket.upperIndex();
        }

        final int _toIndex;
        if (_timeEnd <= timeOffsetAtIndex(0)) {
            _toIndex = 0;
        } else if (_timeEnd >= timeOffsetAtIndex(_size - 1)) {
            _toIndex = _size - 1;
        } else {
            final Bracket _bracket = bracketAtTime(_timeEnd);
            _toIndex =
                    (_bracket.index() > -1) ?
                            _bracket.index() :
                            _bracket.lowerIndex();
        }

        // -1 remains the maximum when no valid power is found and none can be interpolated at
        // _timeStart.
        int _thisMaxPower = -1;
        double _sumTimeInterval = 0;
        // Balance has its own divisor, summed only over gaps whose balance is valid, so missing
        // balance readings do not dilute it.
        double _sumTimeIntervalBalance = 0;
        double _sumPower = 0;
        double _sumBalance = 0;
        double _sumPower4th = 0;
        // Likewise, the fourth-power mean divides only by gaps where avgPower30SecAtIndex returned
        // a valid power.
        double _sumTimeInterval4th = 0;
        boolean _isFoundPower = false;
        boolean _isFoundBalance = false;
        boolean _isFound4th = false;
        boolean _isFirst = true;

        {
            int _index = _fromIndex;

            while (_index <= _toIndex) {
                final double _timeInterval =
                        (_index > 0 ?
                                (countAtIndex(_index) - countAtIndex(_index - 1)) :
                                0);
                // The plain power average, by contrast, divides by every gap in the range,
                // including the gaps of samples without valid power.
                _sumTimeInterval += _timeInterval;

                final int _thisPower = powerAtIndex(_index);
                if (AppUtils.isValidPower(_thisPower)) {
                    // Balance and the 30-second value are examined only for samples whose own
                    // power is valid and which follow a positive gap. Index 0 never contributes to
                    // any average.
                    if (_index > 0) {
                        if (_timeInterval > 0) {
                            _sumPower += _thisPower * _timeInterval;

                            // Average 4th-power 30-second moving average.
                            final int _thisAvgPower30Sec = avgPower30SecAtIndex(_index);
                            if (AppUtils.isValidPower(_thisAvgPower30Sec)) {
                                // Raising to the fourth power weights high 30-second averages far
                                // more heavily than low ones before the root below is taken.
                                _sumPower4th += Math.pow(_thisAvgPower30Sec, 4) * _timeInterval;
                                _sumTimeInterval4th += _timeInterval;
                                _isFound4th = true;
                            }

                            // A valid power does not imply a valid balance. Each balance reading
                            // is checked on its own before it is weighted.
                            final int _thisBalance = powerBalanceAtIndex(_index);
                            if (AppUtils.isValidPowerBalance(_thisBalance)) {
                                _sumBalance += _thisBalance * _timeInterval;
                                _sumTimeIntervalBalance += _timeInterval;
                                _isFoundBalance = true;
                            }

                            _isFoundPower = true;
                        }
                    }

                    if (_isFirst) {
                        _thisMaxPower = _thisPower;
                        _isFirst = false;

                    } else {
                        if (_thisPower > _thisMaxPower) {
                            _thisMaxPower = _thisPower;
                        }
                    }
                }

                ++_index;
            }
        }

        {
            // The power interpolated exactly at _timeStart can raise the maximum, or become the
            // maximum when no valid power was found in range.
            final Integer _latestPower = powerAtTime(_timeStart);
            if (_latestPower != null) {
                if (!_isFirst) {
                    if (_latestPower > _thisMaxPower) {
                        _thisMaxPower = _latestPower;
                    }
                } else {
                    _thisMaxPower = _latestPower;
                }
            }
        }

        // Rounded to the nearest integer, whereas the heart rate and crank averages truncate.
        // Example: a weighted sum of 1505 over a total gap of 10 gives 150.5, which rounds to 151.
        final int _avgPower =
                _isFoundPower ?
                        (int)Math.round(_sumPower / _sumTimeInterval) :
                        -1;

        // Example: gaps of 1 with 30-second averages 100 and 200 give (1e8 + 1.6e9) / 2 = 8.5e8.
        // Its fourth root, about 170.75, rounds to 171, above the plain mean of 150.
        final int _avgPower4th =
                _isFound4th ?
                    (int)Math.round(Math.pow(_sumPower4th / _sumTimeInterval4th, 1.0 / 4.0)) :
                -1;

        // Example: balance 49 over a gap of 3 and 52 over a gap of 1 give 199 / 4 = 49.75, which
        // rounds to 50.
        final int _avgBalance =
                _isFoundBalance ?
                    (int)Math.round(_sumBalance / _sumTimeIntervalBalance) :
                -1;

        // The fourth-power mean is stored in the holder's avgPower30Sec slot.
        final PowerSummary _powerSummary = new PowerSummary(_thisMaxPower, _avgPower, _avgPower4th, _avgBalance);
        return _powerSummary;
    }

    /**
     * Altitude at a distance. It is clamped to the end samples, blended linearly between
     * neighbours with no validity check, and gives 0 for an empty source.
     */
    double altitudeAtDistance(final double _distance) {
        final int _size = size2();
        if (_size <= 0) {
            return 0;
        }

        if (_distance <= distanceOffsetAtIndex(0)) {
            return altitudeAtIndex(0);
        }

        if (_distance >= distanceOffsetAtIndex(_size - 1)) {
            return altitudeAtIndex(_size - 1);
        }

        final Bracket _bracket =
                bracketAtDistance(_distance);

        final int _index =
                _bracket.index();
        if (_index > -1) {
            return altitudeAtIndex(_index);
        }

        final int _lowerIndex = _bracket.lowerIndex();
        final int _upperIndex = _bracket.upperIndex();

        final double _lowerDist = distanceOffsetAtIndex(_lowerIndex);
        final double _upperDist = distanceOffsetAtIndex(_upperIndex);
        final double _slopeDist = (_distance - _lowerDist) / (_upperDist - _lowerDist);

        final double _lowerVal = altitudeAtIndex(_lowerIndex);
        return
                _lowerVal +
                        (altitudeAtIndex(_upperIndex) - _lowerVal) *
                                _slopeDist;
    }

    /**
     * Count-keyed altitude with the same clamping and linear blend as altitudeAtDistance.
     */
    double altitudeAtCount(final double _count) {
        final int _size = size2();
        if (_size <= 0) {
            return 0;
        }

        if (_count <= countAtIndex(0)) {
            return altitudeAtIndex(0);
        }

        if (_count >= countAtIndex(_size - 1)) {
            return altitudeAtIndex(_size - 1);
        }

        final Bracket _bracket =
                bracketAtCount(_count);

        final int _index =
                _bracket.index();
        if (_index > -1) {
            return altitudeAtIndex(_index);
        }

        final int _lowerIndex = _bracket.lowerIndex();
        final int _upperIndex = _bracket.upperIndex();

        final double _lowerCount = countAtIndex(_lowerIndex);
        final double _upperCount = countAtIndex(_upperIndex);
        final double _slopeCount = (_count - _lowerCount) / (_upperCount - _lowerCount);

        final double _lowerVal = altitudeAtIndex(_lowerIndex);
        return
                _lowerVal +
                        (altitudeAtIndex(_upperIndex) - _lowerVal) *
                                _slopeCount;
    }

    /**
     * Time-keyed altitude, clamped at both ends and otherwise an exact sample or a linear blend by
     * time.
     */
    double altitudeAtTime(final double _time) {
        final int _size = size2();
        if (_size <= 0) {
            return 0;
        }

        if (_time <= timeOffsetAtIndex(0)) {
            return altitudeAtIndex(0);
        }

        if (_time >= timeOffsetAtIndex(_size - 1)) {
            return altitudeAtIndex(_size - 1);
        }

        final Bracket _bracket =
                bracketAtTime(_time);

        final int _index =
                _bracket.index();
        if (_index > -1) {
            return altitudeAtIndex(_index);
        }

        final int _lowerIndex = _bracket.lowerIndex();
        final int _upperIndex = _bracket.upperIndex();

        final double _lowerTime = timeOffsetAtIndex(_lowerIndex);
        final double _upperTime = timeOffsetAtIndex(_upperIndex);
        final double _slopeTime = (_time - _lowerTime) / (_upperTime - _lowerTime);

        final double _lowerVal = altitudeAtIndex(_lowerIndex);
        return
                _lowerVal +
                        (altitudeAtIndex(_upperIndex) - _lowerVal) *
                                _slopeTime;
    }

    /**
     * Distance-keyed ascent offset, the third variant alongside the count and time versions, all
     * sharing the clamp and blend steps.
     */
    double ascentOffsetAtDistance(final double _distance) {
        final int _size = size2();
        if (_size <= 0) {
            return 0;
        }

        if (_distance <= distanceOffsetAtIndex(0)) {
            return ascentOffsetAtIndex(0);
        }

        if (_distance >= distanceOffsetAtIndex(_size - 1)) {
            return ascentOffsetAtIndex(_size - 1);
        }

        final Bracket _bracket =
                bracketAtDistance(_distance);

        final int _index =
                _bracket.index();
        if (_index > -1) {
            return ascentOffsetAtIndex(_index);
        }

        final int _lowerIndex = _bracket.lowerIndex();
        final int _upperIndex = _bracket.upperIndex();

        final double _lowerDist = distanceOffsetAtIndex(_lowerIndex);
        final double _upperDist = distanceOffsetAtIndex(_upperIndex);
        final double _slopeDist = (_distance - _lowerDist) / (_upperDist - _lowerDist);

        final double _lowerVal = ascentOffsetAtIndex(_lowerIndex);
        return
                _lowerVal +
                        (ascentOffsetAtIndex(_upperIndex) - _lowerVal) *
                                _slopeDist;
    }

    /**
     * Time offset at a distance, blending the time offsets of the two neighbouring samples.
     * Example: distances 100 and 300 with times 40 and 80, queried at 250, give fraction 0.75 and
     * a time of 70.
     */
    double timeOffsetAtDistance(final double _distance) {
        final int _size = size2();
        if (_size <= 0) {
            return 0;
        }

        if (_distance <= distanceOffsetAtIndex(0)) {
            return timeOffsetAtIndex(0);
        }

        if (_distance >= distanceOffsetAtIndex(_size - 1)) {
            return timeOffsetAtIndex(_size - 1);
        }

        final Bracket _bracket =
                bracketAtDistance(_distance);

        final int _index =
                _bracket.index();
        if (_index > -1) {
            return timeOffsetAtIndex(_index);
        }

        final int _lowerIndex = _bracket.lowerIndex();
        final int _upperIndex = _bracket.upperIndex();

        final double _lowerDist = distanceOffsetAtIndex(_lowerIndex);
        final double _upperDist = distanceOffsetAtIndex(_upperIndex);
        final double _slopeDist = (_distance - _lowerDist) / (_upperDist - _lowerDist);

        final double _lowerVal = timeOffsetAtIndex(_lowerIndex);
        return
                _lowerVal +
                        (timeOffsetAtIndex(_upperIndex) - _lowerVal) *
                                _slopeDist;
    }

    /**
     * Position at a distance offset. Endpoints and exact matches return the stored LatLng. Between
     * samples, latitude and longitude are each blended linearly by the distance fraction and a new
     * LatLng is built. No validity test is applied, and an empty source yields null.
     */
    LatLng latLngAtDistance(final double _distance) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        if (_distance <= distanceOffsetAtIndex(0)) {
            return latLngAtIndex(0);
        }

        if (_distance >= distanceOffsetAtIndex(_size - 1)) {
            return latLngAtIndex(_size - 1);
        }

        final Bracket _bracket =
                bracketAtDistance(_distance);

        final int _index =
                _bracket.index();
        if (_index > -1) {
            return latLngAtIndex(_index);
        }

        final int _lowerIndex = _bracket.lowerIndex();
        final int _upperIndex = _bracket.upperIndex();

        final double _lowerDist = distanceOffsetAtIndex(_lowerIndex);
        final double _upperDist = distanceOffsetAtIndex(_upperIndex);
        // One fraction drives both coordinates, so the blended point lies on the straight line
        // between the two samples in latitude and longitude.
        final double _slopeDist = (_distance - _lowerDist) / (_upperDist - _lowerDist);

        final LatLng _lowerVal = latLngAtIndex(_lowerIndex);
        final LatLng _upperVal = latLngAtIndex(_upperIndex);

        final double _lowerLat = _lowerVal.latitude;
        final double _upperLat = _upperVal.latitude;
        // Example: latitudes 10.0 and 10.2 at fraction 0.25 give 10.05; the longitude is blended
        // the same way.
        final double _latVal = _lowerLat + (_upperLat - _lowerLat) * _slopeDist;

        final double _lowerLng = _lowerVal.longitude;
        final double _upperLng = _upperVal.longitude;
        final double _lngVal = _lowerLng + (_upperLng - _lowerLng) * _slopeDist;

        return
                new LatLng(_latVal, _lngVal);
    }

    /**
     * Derives one sample's step cadence from its step count and count through
     * AppUtils.stepsPerMinute. Returns -1 when the step count fails AppUtils.isValidStepCount or
     * the count is not positive.
     */
    int cadenceAtIndex(final int _index) {
        final int _stepCount = stepCountAtIndex(_index);
        if (AppUtils.isValidStepCount(_stepCount)) {
            final double _count = countAtIndex(_index);
            // Requiring a positive count keeps zero and negative counts out of the stepsPerMinute
            // call.
            if (_count > 0) {
                return AppUtils.stepsPerMinute(_stepCount, _count);
            }
        }

        return -1;
    }

    int accumWheelRevsAtIndex(final int _index) {
        throw new FrameLayoutException("RunDataPoints accumWheelRevsAtIndex");
    }

    /**
     * Count-keyed position, blending latitude and longitude by the count fraction between the
     * neighbouring samples.
     */
    LatLng latLngAtCount(final double _count) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        if (_count <= countAtIndex(0)) {
            return latLngAtIndex(0);
        }

        if (_count >= countAtIndex(_size - 1)) {
            return latLngAtIndex(_size - 1);
        }

        final Bracket _bracket =
                bracketAtCount(_count);

        final int _index =
                _bracket.index();
        if (_index > -1) {
            return latLngAtIndex(_index);
        }

        final int _lowerIndex = _bracket.lowerIndex();
        final int _upperIndex = _bracket.upperIndex();

        final double _lowerCount = countAtIndex(_lowerIndex);
        final double _upperCount = countAtIndex(_upperIndex);
        // The count fraction is applied separately to latitude and to longitude below.
        final double _slopeCount = (_count - _lowerCount) / (_upperCount - _lowerCount);

        final LatLng _lowerVal = latLngAtIndex(_lowerIndex);
        final LatLng _upperVal = latLngAtIndex(_upperIndex);

        final double _lowerLat = _lowerVal.latitude;
        final double _upperLat = _upperVal.latitude;
        final double _latVal = _lowerLat + (_upperLat - _lowerLat) * _slopeCount;

        final double _lowerLng = _lowerVal.longitude;
        final double _upperLng = _upperVal.longitude;
        final double _lngVal = _lowerLng + (_upperLng - _lowerLng) * _slopeCount;

        return
                new LatLng(_latVal, _lngVal);
    }

    /**
     * Wheel RPM plus accumulated wheel revolutions at a time, as a TimedValue. The selection rules
     * match powerSampleAtTimeInterp: blending needs _isInterp and two valid RPMs. The revolutions
     * are blended only when both neighbours pass AppUtils.isValidValue; otherwise they are -1.
     */
    TimedValue wheelSampleAtTime(final double _time,
                                 final boolean _isInterp) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        TimedValue _timedValue = null;

        if (_time <= timeOffsetAtIndex(0)) {
            final int _thisWheelRPM = wheelRPMAtIndex(0);
            if (AppUtils.isValidCadence(_thisWheelRPM)) {
                _timedValue =
                        new TimedValue(_thisWheelRPM,
                                accumWheelRevsAtIndex(0));
            }

        } else if (_time >= timeOffsetAtIndex(_size - 1)) {
            final int _thisWheelRPM = wheelRPMAtIndex(_size - 1);
            if (AppUtils.isValidCadence(_thisWheelRPM)) {
                _timedValue =
                        new TimedValue(_thisWheelRPM,
                                accumWheelRevsAtIndex(_size - 1));
            }

        } else {
            final Bracket _timeBracket =
                    bracketAtTime(_time);
            final int _exactMatchIndex = _timeBracket.index();
            if (_exactMatchIndex > -1) {
                final int _thisWheelRPM = wheelRPMAtIndex(_exactMatchIndex);
                if (AppUtils.isValidCadence(_thisWheelRPM)) {
                    _timedValue =
                            new TimedValue(_thisWheelRPM,
                                    accumWheelRevsAtIndex(_exactMatchIndex));
                }

            } else {
                final int _lowerIndex = _timeBracket.lowerIndex();
                final int _upperIndex = _timeBracket.upperIndex();

                final int _lowerWheelRPM = wheelRPMAtIndex(_lowerIndex);
                final int _upperWheelRPM = wheelRPMAtIndex(_upperIndex);

                // With the switch off, or an invalid RPM on either side, the lower sample's RPM
                // and its raw revolution total are returned.
                if (_isInterp &&
                        AppUtils.isValidCadence(_lowerWheelRPM) &&
                        AppUtils.isValidCadence(_upperWheelRPM)) {
                    final double _lowerTime =
                            timeOffsetAtIndex(_lowerIndex);
                    final double _upperTime =
                            timeOffsetAtIndex(_upperIndex);
                    final double _timeFrac =
                            (_time - _lowerTime) / (_upperTime - _lowerTime);

                    final int _inWheelRPM =
                            _lowerWheelRPM +
                                    (int)((_upperWheelRPM - _lowerWheelRPM) * _timeFrac);

                    final int _lowerAccumWheelRevs = accumWheelRevsAtIndex(_lowerIndex);
                    final int _upperAccumWheelRevs = accumWheelRevsAtIndex(_upperIndex);

                    // The revolution total is truncated like the RPM. Example: 1000 and 1010 at
                    // fraction 0.45 give a step of 4.5, truncated to 4, so 1004.
                    final int _inAccumWheelRevs =
                            (AppUtils.isValidValue(_lowerAccumWheelRevs) &&
                                    AppUtils.isValidValue(_upperAccumWheelRevs)) ?
                                    _lowerAccumWheelRevs +
                                            (int)((_upperAccumWheelRevs - _lowerAccumWheelRevs) * _timeFrac) :
                                    -1;

                    _timedValue =
                            new TimedValue(_inWheelRPM, _inAccumWheelRevs);
                } else {
                    if (AppUtils.isValidCadence(_lowerWheelRPM)) {
                        _timedValue =
                                new TimedValue(_lowerWheelRPM,
                                        accumWheelRevsAtIndex(_lowerIndex));
                    }
                }
            }
        }

        return _timedValue;
    }

    /**
     * Time-keyed position, blending latitude and longitude linearly by time between the two
     * neighbouring samples.
     */
    LatLng latLngAtTime(final double _time) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        if (_time <= timeOffsetAtIndex(0)) {
            return latLngAtIndex(0);
        }

        if (_time >= timeOffsetAtIndex(_size - 1)) {
            return latLngAtIndex(_size - 1);
        }

        final Bracket _bracket =
                bracketAtTime(_time);
        final int _index =
                _bracket.index();
        if (_index > -1) {
            return latLngAtIndex(_index);
        }

        final int _lowerIndex = _bracket.lowerIndex();
        final int _upperIndex = _bracket.upperIndex();

        final double _lowerTime = timeOffsetAtIndex(_lowerIndex);
        final double _upperTime = timeOffsetAtIndex(_upperIndex);
        final double _slopeTime = (_time - _lowerTime) / (_upperTime - _lowerTime);

        final LatLng _lowerVal = latLngAtIndex(_lowerIndex);
        final LatLng _upperVal = latLngAtIndex(_upperIndex);

        final double _lowerLat = _lowerVal.latitude;
        final double _upperLat = _upperVal.latitude;
        final double _latVal = _lowerLat + (_upperLat - _lowerLat) * _slopeTime;

        final double _lowerLng = _lowerVal.longitude;
        final double _upperLng = _upperVal.longitude;
        final double _lngVal = _lowerLng + (_upperLng - _lowerLng) * _slopeTime;

        return
                new LatLng(_latVal, _lngVal);
    }

    /**
     * Wheel RPM at a distance, validated with AppUtils.isValidCadence. Two valid neighbours are
     * blended with truncation; otherwise the valid lower reading is used.
     */
    Integer wheelRPMAtDistance(final double _distance) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        Integer _wheelRPM = null;

        if (_distance <= distanceOffsetAtIndex(0)) {
            final int _thisWheelRPM = wheelRPMAtIndex(0);
            if (AppUtils.isValidCadence(_thisWheelRPM)) {
                _wheelRPM = _thisWheelRPM;
            }

        } else if (_distance >= distanceOffsetAtIndex(_size - 1)) {
            final int _thisWheelRPM = wheelRPMAtIndex(_size - 1);
            if (AppUtils.isValidCadence(_thisWheelRPM)) {
                _wheelRPM = _thisWheelRPM;
            }

        } else {
            final Bracket _distanceBracket =
                    bracketAtDistance(_distance);

            final int _exactMatchIndex = _distanceBracket.index();
            if (_exactMatchIndex > -1) {
                final int _thisWheelRPM = wheelRPMAtIndex(_exactMatchIndex);
                if (AppUtils.isValidCadence(_thisWheelRPM)) {
                    _wheelRPM = _thisWheelRPM;
                }

            } else {
                final int _lowerIndex = _distanceBracket.lowerIndex();
                final int _upperIndex = _distanceBracket.upperIndex();

                final int _lowerWheelRPM = wheelRPMAtIndex(_lowerIndex);
                final int _upperWheelRPM = wheelRPMAtIndex(_upperIndex);

                if (AppUtils.isValidCadence(_lowerWheelRPM) &&
                        AppUtils.isValidCadence(_upperWheelRPM)) {
                    final double _lowerDist =
                            distanceOffsetAtIndex(_lowerIndex);
                    final double _upperDist =
                            distanceOffsetAtIndex(_upperIndex);
                    final double _distFrac =
                            (_distance - _lowerDist) / (_upperDist - _lowerDist);

                    _wheelRPM =
                            _lowerWheelRPM +
                                    (int)((_upperWheelRPM - _lowerWheelRPM) * _distFrac);

                } else {
                    if (AppUtils.isValidCadence(_lowerWheelRPM)) {
                        _wheelRPM = _lowerWheelRPM;
                    }
                }
            }
        }

        return _wheelRPM;
    }

    Frame bounds() {
        throw new FrameLayoutException("RunDataPoints bounds");
    }

    /**
     * Rounds the long speed at a distance with AppUtils.roundSpeed. Unlike
     * averageSpeedAtDistanceOrZero, a missing value stays null here.
     */
    Double roundedLongSpeedAtDistance(final double _distance) {
        final Double _avgSpeed = longSpeedAtDistance(_distance);

        return (_avgSpeed != null) ?
                AppUtils.roundSpeed(_avgSpeed) :
                null;
    }

    /**
     * Count-keyed wheel RPM, with the same rules and truncation as wheelRPMAtDistance.
     */
    Integer wheelRPMAtCount(final double _count) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        Integer _wheelRPM = null;

        if (_count <= countAtIndex(0)) {
            final int _thisWheelRPM = wheelRPMAtIndex(0);
            if (AppUtils.isValidCadence(_thisWheelRPM)) {
                _wheelRPM = _thisWheelRPM;
            }

        } else if (_count >= countAtIndex(_size - 1)) {
            final int _thisWheelRPM = wheelRPMAtIndex(_size - 1);
            if (AppUtils.isValidCadence(_thisWheelRPM)) {
                _wheelRPM = _thisWheelRPM;
            }

        } else {
            final Bracket _countBracket =
                    bracketAtCount(_count);

            final int _exactMatchIndex = _countBracket.index();
            if (_exactMatchIndex > -1) {
                final int _thisWheelRPM = wheelRPMAtIndex(_exactMatchIndex);
                if (AppUtils.isValidCadence(_thisWheelRPM)) {
                    _wheelRPM = _thisWheelRPM;
                }

            } else {
                final int _lowerIndex = _countBracket.lowerIndex();
                final int _upperIndex = _countBracket.upperIndex();

                final int _lowerWheelRPM = wheelRPMAtIndex(_lowerIndex);
                final int _upperWheelRPM = wheelRPMAtIndex(_upperIndex);

                if (AppUtils.isValidCadence(_lowerWheelRPM) &&
                        AppUtils.isValidCadence(_upperWheelRPM)) {
                    final double _lowerCount =
                            countAtIndex(_lowerIndex);
                    final double _upperCount =
                            countAtIndex(_upperIndex);
                    final double _countFrac =
                            (_count - _lowerCount) / (_upperCount - _lowerCount);

                    _wheelRPM =
                            _lowerWheelRPM +
                                    (int)((_upperWheelRPM - _lowerWheelRPM) * _countFrac);

                } else {
                    if (AppUtils.isValidCadence(_lowerWheelRPM)) {
                        _wheelRPM = _lowerWheelRPM;
                    }
                }
            }
        }

        return _wheelRPM;
    }

    /**
     * Rounded long speed at a count; a null from longSpeedAtCount passes through unchanged.
     */
    Double roundedLongSpeedAtCount(final double _count) {
        final Double _avgSpeed = longSpeedAtCount(_count);

        return (_avgSpeed != null) ?
                AppUtils.roundSpeed(_avgSpeed) :
                null;
    }

    /**
     * Time-keyed wheel RPM that always blends two valid neighbours. wheelRPMAtTimeInterp performs
     * the same lookup with blending switchable.
     */
    Integer wheelRPMAtTime(final double _time) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        Integer _wheelRPM = null;

        if (_time <= timeOffsetAtIndex(0)) {
            final int _thisWheelRPM = wheelRPMAtIndex(0);
            if (AppUtils.isValidCadence(_thisWheelRPM)) {
                _wheelRPM = _thisWheelRPM;
            }

        } else if (_time >= timeOffsetAtIndex(_size - 1)) {
            final int _thisWheelRPM = wheelRPMAtIndex(_size - 1);
            if (AppUtils.isValidCadence(_thisWheelRPM)) {
                _wheelRPM = _thisWheelRPM;
            }

        } else {
            final Bracket _timeBracket =
                    bracketAtTime(_time);

            final int _exactMatchIndex = _timeBracket.index();
            if (_exactMatchIndex > -1) {
                final int _thisWheelRPM = wheelRPMAtIndex(_exactMatchIndex);
                if (AppUtils.isValidCadence(_thisWheelRPM)) {
                    _wheelRPM = _thisWheelRPM;
                }

            } else {
                final int _lowerIndex = _timeBracket.lowerIndex();
                final int _upperIndex = _timeBracket.upperIndex();

                final int _lowerWheelRPM = wheelRPMAtIndex(_lowerIndex);
                final int _upperWheelRPM = wheelRPMAtIndex(_upperIndex);

                if (AppUtils.isValidCadence(_lowerWheelRPM) &&
                        AppUtils.isValidCadence(_upperWheelRPM)) {
                    final double _lowerTime =
                            timeOffsetAtIndex(_lowerIndex);
                    final double _upperTime =
                            timeOffsetAtIndex(_upperIndex);
                    final double _timeFrac =
                            (_time - _lowerTime) / (_upperTime - _lowerTime);

                    _wheelRPM =
                            _lowerWheelRPM +
                                    (int)((_upperWheelRPM - _lowerWheelRPM) * _timeFrac);

                } else {
                    if (AppUtils.isValidCadence(_lowerWheelRPM)) {
                        _wheelRPM = _lowerWheelRPM;
                    }
                }
            }
        }

        return _wheelRPM;
    }

    double caloriesOffsetAtIndex(final int _index) {
        throw new FrameLayoutException("RunDataPoints caloriesOffsetAtIndex");
    }

    /**
     * Rounded long speed at a time. minLongSpeedBetweenTimes uses it for the value at its range
     * start.
     */
    Double roundedLongSpeedAtTime(final double _time) {
        final Double _avgSpeed = longSpeedAtTime(_time);

        return (_avgSpeed != null) ?
                AppUtils.roundSpeed(_avgSpeed) :
                null;
    }

    double caloriesRateAtIndex(final int _index) {
        throw new FrameLayoutException("RunDataPoints caloriesRateAtIndex");
    }

    double climbSpeedAtIndex(final int _index) {
        throw new FrameLayoutException("RunDataPoints climbSpeedAtIndex");
    }

    /**
     * Long speed at a distance, read from longSpeedAtIndex. It is validated with
     * AppUtils.isValidSpeed and blended as a double between valid neighbours.
     */
    Double longSpeedAtDistance(final double _distance) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        Double _avgSpeed = null;

        if (_distance <= distanceOffsetAtIndex(0)) {
            final double _thisAvgSpeed = longSpeedAtIndex(0);
            if (AppUtils.isValidSpeed(_thisAvgSpeed)) {
                _avgSpeed = _thisAvgSpeed;
            }

        } else if (_distance >= distanceOffsetAtIndex(_size - 1)) {
            final double _thisAvgSpeed = longSpeedAtIndex(_size - 1);
            if (AppUtils.isValidSpeed(_thisAvgSpeed)) {
                _avgSpeed = _thisAvgSpeed;
            }

        } else {
            final Bracket _distanceBracket =
                    bracketAtDistance(_distance);

            final int _exactMatchIndex = _distanceBracket.index();
            if (_exactMatchIndex > -1) {
                final double _thisAvgSpeed = longSpeedAtIndex(_exactMatchIndex);
                if (AppUtils.isValidSpeed(_thisAvgSpeed)) {
                    _avgSpeed = _thisAvgSpeed;
                }

            } else {
                final int _lowerIndex = _distanceBracket.lowerIndex();
                final int _upperIndex = _distanceBracket.upperIndex();

                final double _lowerAvgSpeed = longSpeedAtIndex(_lowerIndex);
                final double _upperAvgSpeed = longSpeedAtIndex(_upperIndex);

                if (AppUtils.isValidSpeed(_lowerAvgSpeed) &&
                        AppUtils.isValidSpeed(_upperAvgSpeed)) {
                    final double _lowerDist =
                            distanceOffsetAtIndex(_lowerIndex);
                    final double _upperDist =
                            distanceOffsetAtIndex(_upperIndex);
                    final double _distFrac =
                            (_distance - _lowerDist) / (_upperDist - _lowerDist);

                    _avgSpeed =
                            _lowerAvgSpeed +
                                    (_upperAvgSpeed - _lowerAvgSpeed) * _distFrac;

                } else {
                    if (AppUtils.isValidSpeed(_lowerAvgSpeed)) {
                        _avgSpeed = _lowerAvgSpeed;
                    }
                }
            }
        }

        return _avgSpeed;
    }

    double gradeAtIndex(final int _index) {
        throw new FrameLayoutException("RunDataPoints gradeAtIndex");
    }

    /**
     * Reports the final flagged field, which both constructors set to false.
     */
    boolean isFlagged() {
        return flagged;
    }

    /**
     * Count-keyed long speed with the nullable lookup rules and a double blend.
     */
    Double longSpeedAtCount(final double _count) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        Double _avgSpeed = null;

        if (_count <= countAtIndex(0)) {
            final double _thisAvgSpeed = longSpeedAtIndex(0);
            if (AppUtils.isValidSpeed(_thisAvgSpeed)) {
                _avgSpeed = _thisAvgSpeed;
            }

        } else if (_count >= countAtIndex(_size - 1)) {
            final double _thisAvgSpeed = longSpeedAtIndex(_size - 1);
            if (AppUtils.isValidSpeed(_thisAvgSpeed)) {
                _avgSpeed = _thisAvgSpeed;
            }

        } else {
            final Bracket _countBracket =
                    bracketAtCount(_count);

            final int _exactMatchIndex = _countBracket.index();
            if (_exactMatchIndex > -1) {
                final double _thisAvgSpeed = longSpeedAtIndex(_exactMatchIndex);
                if (AppUtils.isValidSpeed(_thisAvgSpeed)) {
                    _avgSpeed = _thisAvgSpeed;
                }

            } else {
                final int _lowerIndex = _countBracket.lowerIndex();
                final int _upperIndex = _countBracket.upperIndex();

                final double _lowerAvgSpeed = longSpeedAtIndex(_lowerIndex);
                final double _upperAvgSpeed = longSpeedAtIndex(_upperIndex);

                if (AppUtils.isValidSpeed(_lowerAvgSpeed) &&
                        AppUtils.isValidSpeed(_upperAvgSpeed)) {
                    final double _lowerCount =
                            countAtIndex(_lowerIndex);
                    final double _upperCount =
                            countAtIndex(_upperIndex);
                    final double _countFrac =
                            (_count - _lowerCount) / (_upperCount - _lowerCount);

                    _avgSpeed =
                            _lowerAvgSpeed +
                                    (_upperAvgSpeed - _lowerAvgSpeed) * _countFrac;

                } else {
                    if (AppUtils.isValidSpeed(_lowerAvgSpeed)) {
                        _avgSpeed = _lowerAvgSpeed;
                    }
                }
            }
        }

        return _avgSpeed;
    }

    int heartRateAtIndex(final int _index) {
        throw new FrameLayoutException("RunDataPoints heartRateAtIndex");
    }

    /**
     * Time-keyed long speed. maxLongSpeedBetweenTimes and roundedLongSpeedAtTime build on it.
     */
    Double longSpeedAtTime(final double _time) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        Double _avgSpeed = null;

        if (_time <= timeOffsetAtIndex(0)) {
            final double _thisAvgSpeed = longSpeedAtIndex(0);
            if (AppUtils.isValidSpeed(_thisAvgSpeed)) {
                _avgSpeed = _thisAvgSpeed;
            }

        } else if (_time >= timeOffsetAtIndex(_size - 1)) {
            final double _thisAvgSpeed = longSpeedAtIndex(_size - 1);
            if (AppUtils.isValidSpeed(_thisAvgSpeed)) {
                _avgSpeed = _thisAvgSpeed;
            }

        } else {
            final Bracket _timeBracket =
                    bracketAtTime(_time);

            final int _exactMatchIndex = _timeBracket.index();
            if (_exactMatchIndex > -1) {
                final double _thisAvgSpeed = longSpeedAtIndex(_exactMatchIndex);
                if (AppUtils.isValidSpeed(_thisAvgSpeed)) {
                    _avgSpeed = _thisAvgSpeed;
                }

            } else {
                final int _lowerIndex = _timeBracket.lowerIndex();
                final int _upperIndex = _timeBracket.upperIndex();

                final double _lowerAvgSpeed = longSpeedAtIndex(_lowerIndex);
                final double _upperAvgSpeed = longSpeedAtIndex(_upperIndex);

                if (AppUtils.isValidSpeed(_lowerAvgSpeed) &&
                        AppUtils.isValidSpeed(_upperAvgSpeed)) {
                    final double _lowerTime =
                            timeOffsetAtIndex(_lowerIndex);
                    final double _upperTime =
                            timeOffsetAtIndex(_upperIndex);
                    final double _timeFrac =
                            (_time - _lowerTime) / (_upperTime - _lowerTime);

                    _avgSpeed =
                            _lowerAvgSpeed +
                                    (_upperAvgSpeed - _lowerAvgSpeed) * _timeFrac;

                } else {
                    if (AppUtils.isValidSpeed(_lowerAvgSpeed)) {
                        _avgSpeed = _lowerAvgSpeed;
                    }
                }
            }
        }

        return _avgSpeed;
    }

    LatLng latLngAtIndex(final int _index) {
        throw new FrameLayoutException("RunDataPoints latLngAtIndex");
    }

    int crankRPMAtIndex(final int _index) {
        throw new FrameLayoutException("RunDataPoints crankRPMAtIndex");
    }

    int size2() {
        throw null;
    }

    /**
     * Returns the sample total as reported by size2, which the lookups in this class call
     * directly.
     */
    int sampleCount() {
        return size2();
    }

    /**
     * Returns the highest valid long speed among the samples inside [_distStart, _distEnd], with
     * the start rounded up and the end rounded down to sample indices, plus the long speed
     * interpolated exactly at _distStart. Returns null for an empty source, for a range ending at
     * or before the first sample, or when no valid value exists. Values are compared unrounded.
     */
    Double maxLongSpeedBetweenDistances(final double _distStart,
                                        final double _distEnd) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        if (_distEnd <= distanceOffsetAtIndex(0)) {
            return null;
        }

        final int _fromIndex;
        if (_distStart <= distanceOffsetAtIndex(0)) {
            _fromIndex = 0;
        } else if (_distStart >= distanceOffsetAtIndex(_size - 1)) {
            _fromIndex = _size - 1;
        } else {
            final Bracket _bracket = bracketAtDistance(_distStart);
            _fromIndex =
                    (_bracket.index() > -1) ?
                            _bracket.index() :
                            _bracket.upperIndex();
        }

        final int _toIndex;
        if (_distEnd <= distanceOffsetAtIndex(0)) {
            _toIndex = 0;
        } else if (_distEnd >= distanceOffsetAtIndex(_size - 1)) {
            _toIndex = _size - 1;
        } else {
            final Bracket _bracket = bracketAtDistance(_distEnd);
            _toIndex =
                    (_bracket.index() > -1) ?
                            _bracket.index() :
                            _bracket.lowerIndex();
        }

        // Stays null until a valid long speed is seen, so a range with no valid reading and no
        // start value yields null rather than a number.
        Double _maxAvgSpeed = null;

        int _index = _fromIndex;
        while (_index <= _toIndex) {
            final double _thisAvgSpeed = longSpeedAtIndex(_index);
            if (AppUtils.isValidSpeed(_thisAvgSpeed)) {
                if (_maxAvgSpeed != null) {
                    if (_thisAvgSpeed > _maxAvgSpeed) {
                        _maxAvgSpeed = _thisAvgSpeed;
                    }
                } else {
                    _maxAvgSpeed = _thisAvgSpeed;
                }
            }

            ++_index;
        }

        {
            // The start value is included because the first included sample may lie after
            // _distStart. Example: with samples at 0 and 100 and a range starting at 50, only
            // index 1 is scanned, yet the value interpolated at 50 still competes.
            final Double _latestAvgSpeed = longSpeedAtDistance(_distStart);
            if (_latestAvgSpeed != null) {
                if (_maxAvgSpeed == null ||
                        (_latestAvgSpeed > _maxAvgSpeed)) {
                    _maxAvgSpeed = _latestAvgSpeed;
                }
            }
        }

        return _maxAvgSpeed;
    }

    double longSpeedAtIndex(final int _index) {
        throw new FrameLayoutException("RunDataPoints longSpeedAtIndex");
    }

    double descentOffsetAtIndex(final int _index) {
        throw new FrameLayoutException("RunDataPoints descentOffsetAtIndex");
    }

    /**
     * Time-keyed version of maxLongSpeedBetweenDistances. It uses the same inward index rounding,
     * an unrounded comparison, and an extra candidate from longSpeedAtTime at the start.
     */
    Double maxLongSpeedBetweenTimes(final double _timeStart,
                                    final double _timeEnd) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        if (_timeEnd <= timeOffsetAtIndex(0)) {
            return null;
        }

        final int _fromIndex;
        if (_timeStart <= timeOffsetAtIndex(0)) {
            _fromIndex = 0;
        } else if (_timeStart >= timeOffsetAtIndex(_size - 1)) {
            _fromIndex = _size - 1;
        } else {
            final Bracket _bracket = bracketAtTime(_timeStart);
            _fromIndex =
                    (_bracket.index() > -1) ?
                            _bracket.index() :
                            _bracket.upperIndex();
        }

        final int _toIndex;
        if (_timeEnd <= timeOffsetAtIndex(0)) {
            _toIndex = 0;
        } else if (_timeEnd >= timeOffsetAtIndex(_size - 1)) {
            _toIndex = _size - 1;
        } else {
            final Bracket _bracket = bracketAtTime(_timeEnd);
            _toIndex =
                    (_bracket.index() > -1) ?
                            _bracket.index() :
                            _bracket.lowerIndex();
        }

        Double _maxAvgSpeed = null;

        int _index = _fromIndex;
        while (_index <= _toIndex) {
            final double _thisAvgSpeed = longSpeedAtIndex(_index);
            if (AppUtils.isValidSpeed(_thisAvgSpeed)) {
                if (_maxAvgSpeed != null) {
                    if (_thisAvgSpeed > _maxAvgSpeed) {
                        _maxAvgSpeed = _thisAvgSpeed;
                    }
                } else {
                    _maxAvgSpeed = _thisAvgSpeed;
                }
            }

            ++_index;
        }

        {
            // Null from the start-time lookup leaves the scanned maximum unchanged.
            final Double _latestAvgSpeed = longSpeedAtTime(_timeStart);
            if (_latestAvgSpeed != null) {
                if (_maxAvgSpeed == null ||
                        (_latestAvgSpeed > _maxAvgSpeed)) {
                    _maxAvgSpeed = _latestAvgSpeed;
                }
            }
        }

        return _maxAvgSpeed;
    }

    FloatVector2 pointAtIndex(final int _index) {
        throw new FrameLayoutException("RunDataPoints pointAtIndex");
    }

    /**
     * Returns the unit chosen once at construction.
     */
    DistanceUnit2 getUnits() {
        return units;
    }

    /**
     * Highest valid instantaneous speed in a distance range. It scans speedAtIndex rather than
     * longSpeedAtIndex, and its start candidate comes from speedAtDistance.
     */
    Double maxSpeedBetweenDistances(final double _distStart,
                                    final double _distEnd) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        if (_distEnd <= distanceOffsetAtIndex(0)) {
            return null;
        }

        final int _fromIndex;
        if (_distStart <= distanceOffsetAtIndex(0)) {
            _fromIndex = 0;
        } else if (_distStart >= distanceOffsetAtIndex(_size - 1)) {
            _fromIndex = _size - 1;
        } else {
            final Bracket _bracket = bracketAtDistance(_distStart);
            _fromIndex =
                    (_bracket.index() > -1) ?
                            _bracket.index() :
                            _bracket.upperIndex();
        }

        final int _toIndex;
        if (_distEnd <= distanceOffsetAtIndex(0)) {
            _toIndex = 0;
        } else if (_distEnd >= distanceOffsetAtIndex(_size - 1)) {
            _toIndex = _size - 1;
        } else {
            final Bracket _bracket = bracketAtDistance(_distEnd);
            _toIndex =
                    (_bracket.index() > -1) ?
                            _bracket.index() :
                            _bracket.lowerIndex();
        }

        Double _maxAvgSpeed = null;

        int _index = _fromIndex;
        while (_index <= _toIndex) {
            final double _thisAvgSpeed = speedAtIndex(_index);
            if (AppUtils.isValidSpeed(_thisAvgSpeed)) {
                if (_maxAvgSpeed != null) {
                    if (_thisAvgSpeed > _maxAvgSpeed) {
                        _maxAvgSpeed = _thisAvgSpeed;
                    }
                } else {
                    _maxAvgSpeed = _thisAvgSpeed;
                }
            }

            ++_index;
        }

        {
            final Double _latestAvgSpeed = speedAtDistance(_distStart);
            if (_latestAvgSpeed != null) {
                if (_maxAvgSpeed == null ||
                        (_latestAvgSpeed > _maxAvgSpeed)) {
                    _maxAvgSpeed = _latestAvgSpeed;
                }
            }
        }

        return _maxAvgSpeed;
    }

    int powerAtIndex(final int _index) {
        throw new FrameLayoutException("RunDataPoints powerAtIndex");
    }

    double distanceOffsetAtIndex(final int _index) {
        throw new FrameLayoutException("RunDataPoints distanceOffsetAtIndex");
    }

    /**
     * Highest valid instantaneous speed in a time range, using speedAtIndex for the scan and
     * speedAtTime for the start candidate.
     */
    Double maxSpeedBetweenTimes(final double _timeStart,
                                final double _timeEnd) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        if (_timeEnd <= timeOffsetAtIndex(0)) {
            return null;
        }

        final int _fromIndex;
        if (_timeStart <= timeOffsetAtIndex(0)) {
            _fromIndex = 0;
        } else if (_timeStart >= timeOffsetAtIndex(_size - 1)) {
            _fromIndex = _size - 1;
        } else {
            final Bracket _bracket = bracketAtTime(_timeStart);
            _fromIndex =
                    (_bracket.index() > -1) ?
                            _bracket.index() :
                            _bracket.upperIndex();
        }

        final int _toIndex;
        if (_timeEnd <= timeOffsetAtIndex(0)) {
            _toIndex = 0;
        } else if (_timeEnd >= timeOffsetAtIndex(_size - 1)) {
            _toIndex = _size - 1;
        } else {
            final Bracket _bracket = bracketAtTime(_timeEnd);
            _toIndex =
                    (_bracket.index() > -1) ?
                            _bracket.index() :
                            _bracket.lowerIndex();
        }

        Double _maxAvgSpeed = null;

        int _index = _fromIndex;
        while (_index <= _toIndex) {
            final double _thisAvgSpeed = speedAtIndex(_index);
            if (AppUtils.isValidSpeed(_thisAvgSpeed)) {
                if (_maxAvgSpeed != null) {
                    if (_thisAvgSpeed > _maxAvgSpeed) {
                        _maxAvgSpeed = _thisAvgSpeed;
                    }
                } else {
                    _maxAvgSpeed = _thisAvgSpeed;
                }
            }

            ++_index;
        }

        {
            final Double _latestAvgSpeed = speedAtTime(_timeStart);
            if (_latestAvgSpeed != null) {
                if (_maxAvgSpeed == null ||
                        (_latestAvgSpeed > _maxAvgSpeed)) {
                    _maxAvgSpeed = _latestAvgSpeed;
                }
            }
        }

        return _maxAvgSpeed;
    }

    int powerBalanceAtIndex(final int _index) {
        throw new FrameLayoutException("RunDataPoints powerBalanceAtIndex");
    }

    /**
     * Non-decreasing check over the distance offsets. bracketAtDistance and every distance-keyed
     * lookup depend on it; an empty source reports true.
     */
    boolean isDistanceSorted() {
        boolean _isDistValid = true;
        double _prevDist = -1000;
        final int _size = size2();

        for (int i = 0; i < _size; ++i) {
            final double _thisDist = distanceOffsetAtIndex(i);
            if (_thisDist < _prevDist) {
                _isDistValid = false;
                break;
            }
            _prevDist = _thisDist;
        }

        return _isDistValid;
    }

    /**
     * Highest valid steps-per-minute reading among the samples inside the time range, plus the
     * value interpolated at _timeStart. Returns null when nothing valid is found.
     */
    Integer maxStepsPMBetweenTimes(final double _timeStart,
                                   final double _timeEnd) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        if (_timeEnd <= timeOffsetAtIndex(0)) {
            return null;
        }

        final int _fromIndex;
        if (_timeStart <= timeOffsetAtIndex(0)) {
            _fromIndex = 0;
        } else if (_timeStart >= timeOffsetAtIndex(_size - 1)) {
            _fromIndex = _size - 1;
        } else {
            final Bracket _bracket = bracketAtTime(_timeStart);
            _fromIndex =
                    (_bracket.index() > -1) ?
                            _bracket.index() :
                            _bracket.upperIndex();
        }

        final int _toIndex;
        if (_timeEnd <= timeOffsetAtIndex(0)) {
            _toIndex = 0;
        } else if (_timeEnd >= timeOffsetAtIndex(_size - 1)) {
            _toIndex = _size - 1;
        } else {
            final Bracket _bracket = bracketAtTime(_timeEnd);
            _toIndex =
                    (_bracket.index() > -1) ?
                            _bracket.index() :
                            _bracket.lowerIndex();
        }

        Integer _maxStepsPM = null;

        int _index = _fromIndex;
        while (_index <= _toIndex) {
            final int _thisStepsPM = stepsPMAtIndex(_index);
            if (AppUtils.isValidStepCadence(_thisStepsPM)) {
                if (_maxStepsPM != null) {
                    if (_thisStepsPM > _maxStepsPM) {
                        _maxStepsPM = _thisStepsPM;
                    }
                } else {
                    _maxStepsPM = _thisStepsPM;
                }
            }

            ++_index;
        }

        {
            // The steps per minute at the exact start time, blended by stepsPMAtTime from valid
            // neighbours, can exceed every sample in the range.
            final Integer _latestStepsPM = stepsPMAtTime(_timeStart);
            if (_latestStepsPM != null) {
                if (_maxStepsPM == null ||
                        (_latestStepsPM > _maxStepsPM)) {
                    _maxStepsPM = _latestStepsPM;
                }
            }
        }

        return _maxStepsPM;
    }

    double powerOutputAtIndex(final int _index) {
        throw new FrameLayoutException("RunDataPoints powerOutputAtIndex");
    }

    /**
     * Lowest valid long speed in a distance range. Each sample is rounded with AppUtils.roundSpeed
     * before comparing, and the start candidate comes from roundedLongSpeedAtDistance, so the
     * result is always a rounded value, unlike the max variants.
     */
    Double minLongSpeedBetweenDistances(final double _distStart,
                                        final double _distEnd) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        if (_distEnd <= distanceOffsetAtIndex(0)) {
            return null;
        }

        final int _fromIndex;
        if (_distStart <= distanceOffsetAtIndex(0)) {
            _fromIndex = 0;
        } else if (_distStart >= distanceOffsetAtIndex(_size - 1)) {
            _fromIndex = _size - 1;
        } else {
            final Bracket _bracket = bracketAtDistance(_distStart);
            _fromIndex =
                    (_bracket.index() > -1) ?
                            _bracket.index() :
                            _bracket.upperIndex();
        }

        final int _toIndex;
        if (_distEnd <= distanceOffsetAtIndex(0)) {
            _toIndex = 0;
        } else if (_distEnd >= distanceOffsetAtIndex(_size - 1)) {
            _toIndex = _size - 1;
        } else {
            final Bracket _bracket = bracketAtDistance(_distEnd);
            _toIndex =
                    (_bracket.index() > -1) ?
                            _bracket.index() :
                            _bracket.lowerIndex();
        }

        Double _minAvgSpeed = null;

        int _index = _fromIndex;
        while (_index <= _toIndex) {
            final double _thisAvgSpeed = longSpeedAtIndex(_index);
            if (AppUtils.isValidSpeed(_thisAvgSpeed)) {
                // Rounding happens before the comparison, so two speeds that round alike tie, and
                // the first one seen is kept.
                final double _roundedThisAvgSpeed = AppUtils.roundSpeed(_thisAvgSpeed);
                if (_minAvgSpeed != null) {
                    if (_roundedThisAvgSpeed < _minAvgSpeed) {
                        _minAvgSpeed = _roundedThisAvgSpeed;
                    }
                } else {
                    _minAvgSpeed = _roundedThisAvgSpeed;
                }
            }

            ++_index;
        }

        {
            // The start value is rounded too, so it competes on the same footing as the scanned
            // samples.
            final Double _latestAvgSpeed = roundedLongSpeedAtDistance(_distStart);
            if (_latestAvgSpeed != null) {
                if (_minAvgSpeed == null ||
                        (_latestAvgSpeed < _minAvgSpeed)) {
                    _minAvgSpeed = _latestAvgSpeed;
                }
            }
        }

        return _minAvgSpeed;
    }

    int getRunId() {
        return runId;
    }

    /**
     * Binary search over the distance offsets. An exact match returns Bracket(mid). Otherwise the
     * loop ends with _high one below _low, so Bracket(_high, _low) names the samples just below
     * and just above the distance. Distances must be ascending, and with repeated equal values any
     * one of them may be returned.
     */
    Bracket bracketAtDistance(final double _distance) {
        int _low = 0;
        int _high = size2() - 1;

        while (_low <= _high) {
            // Example: offsets 0, 10, 20 and a query of 15. Mid 1 holds 10, which is less than 15,
            // so _low moves to 2; mid 2 holds 20, which is greater, so _high moves to 1. The
            // result is Bracket(1, 2).
            final int _mid = (_low + _high) / 2;
            final double _midVal = distanceOffsetAtIndex(_mid);

            if (_midVal > _distance) {
                _high = _mid - 1;
            } else if (_midVal < _distance) {
                _low = _mid + 1;
            } else {
                return new Bracket(_mid);
            }
        }

        // Outside the sampled span, lower would be -1 or upper would equal size2(). The callers
        // clamp before searching, so both values are real indices.
        return new Bracket(_high, _low);
    }

    /**
     * Lowest valid long speed in a time range, comparing values rounded with AppUtils.roundSpeed.
     */
    Double minLongSpeedBetweenTimes(final double _timeStart,
                                    final double _timeEnd) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        if (_timeEnd <= timeOffsetAtIndex(0)) {
            return null;
        }

        final int _fromIndex;
        if (_timeStart <= timeOffsetAtIndex(0)) {
            _fromIndex = 0;
        } else if (_timeStart >= timeOffsetAtIndex(_size - 1)) {
            _fromIndex = _size - 1;
        } else {
            final Bracket _bracket = bracketAtTime(_timeStart);
            _fromIndex =
                    (_bracket.index() > -1) ?
                            _bracket.index() :
                            _bracket.upperIndex();
        }

        final int _toIndex;
        if (_timeEnd <= timeOffsetAtIndex(0)) {
            _toIndex = 0;
        } else if (_timeEnd >= timeOffsetAtIndex(_size - 1)) {
            _toIndex = _size - 1;
        } else {
            final Bracket _bracket = bracketAtTime(_timeEnd);
            _toIndex =
                    (_bracket.index() > -1) ?
                            _bracket.index() :
                            _bracket.lowerIndex();
        }

        Double _minAvgSpeed = null;

        int _index = _fromIndex;
        while (_index <= _toIndex) {
            final double _thisAvgSpeed = longSpeedAtIndex(_index);
            if (AppUtils.isValidSpeed(_thisAvgSpeed)) {
                final double _roundedThisAvgSpeed = AppUtils.roundSpeed(_thisAvgSpeed);
                if (_minAvgSpeed != null) {
                    if (_roundedThisAvgSpeed < _minAvgSpeed) {
                        _minAvgSpeed = _roundedThisAvgSpeed;
                    }
                } else {
                    _minAvgSpeed = _roundedThisAvgSpeed;
                }
            }

            ++_index;
        }

        {
            // roundedLongSpeedAtTime rounds the interpolated start value, matching the per-sample
            // rounding above.
            final Double _latestAvgSpeed = roundedLongSpeedAtTime(_timeStart);
            if (_latestAvgSpeed != null) {
                if (_minAvgSpeed == null ||
                        (_latestAvgSpeed < _minAvgSpeed)) {
                    _minAvgSpeed = _latestAvgSpeed;
                }
            }
        }

        return _minAvgSpeed;
    }

    double countAtIndex(final int _index) {
        throw new FrameLayoutException("RunDataPoints count");
    }

    /**
     * Count form of the search: the same halving over countAtIndex, returning Bracket(_high, _low)
     * for a value that falls between two counts.
     */
    Bracket bracketAtCount(final double _count) {
        int _low = 0;
        int _high = size2() - 1;

        while (_low <= _high) {
            final int _mid = (_low + _high) / 2;
            final double _midVal = countAtIndex(_mid);

            if (_midVal > _count) {
                _high = _mid - 1;
            } else if (_midVal < _count) {
                _low = _mid + 1;
            } else {
                return new Bracket(_mid);
            }
        }

        return new Bracket(_high, _low);
    }

    /**
     * Lowest valid instantaneous speed in a distance range, with every candidate rounded before
     * comparison.
     */
    Double minSpeedBetweenDistances(final double _distStart,
                                    final double _distEnd) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        if (_distEnd <= distanceOffsetAtIndex(0)) {
            return null;
        }

        final int _fromIndex;
        if (_distStart <= distanceOffsetAtIndex(0)) {
            _fromIndex = 0;
        } else if (_distStart >= distanceOffsetAtIndex(_size - 1)) {
            _fromIndex = _size - 1;
        } else {
            final Bracket _bracket = bracketAtDistance(_distStart);
            _fromIndex =
                    (_bracket.index() > -1) ?
                            _bracket.index() :
                            _bracket.upperIndex();
        }

        final int _toIndex;
        if (_distEnd <= distanceOffsetAtIndex(0)) {
            _toIndex = 0;
        } else if (_distEnd >= distanceOffsetAtIndex(_size - 1)) {
            _toIndex = _size - 1;
        } else {
            final Bracket _bracket = bracketAtDistance(_distEnd);
            _toIndex =
                    (_bracket.index() > -1) ?
                            _bracket.index() :
                            _bracket.lowerIndex();
        }

        Double _minAvgSpeed = null;

        int _index = _fromIndex;
        while (_index <= _toIndex) {
            // Scans instantaneous speed through speedAtIndex; the long-speed variants read
            // longSpeedAtIndex instead.
            final double _thisAvgSpeed = speedAtIndex(_index);
            if (AppUtils.isValidSpeed(_thisAvgSpeed)) {
                final double _roundedThisAvgSpeed = AppUtils.roundSpeed(_thisAvgSpeed);
                if (_minAvgSpeed != null) {
                    if (_roundedThisAvgSpeed < _minAvgSpeed) {
                        _minAvgSpeed = _roundedThisAvgSpeed;
                    }
                } else {
                    _minAvgSpeed = _roundedThisAvgSpeed;
                }
            }

            ++_index;
        }

        {
            // roundedSpeedAtDistance supplies the start candidate, already rounded, or null when
            // no valid speed exists there.
            final Double _latestAvgSpeed = roundedSpeedAtDistance(_distStart);
            if (_latestAvgSpeed != null) {
                if (_minAvgSpeed == null ||
                        (_latestAvgSpeed < _minAvgSpeed)) {
                    _minAvgSpeed = _latestAvgSpeed;
                }
            }
        }

        return _minAvgSpeed;
    }

    /**
     * Time-offset form of the binary search. Every time-keyed lookup and range method calls it
     * only after clamping the query strictly inside the first and last offsets.
     */
    Bracket bracketAtTime(final double _time) {
        int _low = 0;
        int _high = size2() - 1;

        while (_low <= _high) {
            final int _mid = (_low + _high) / 2;
            final double _midVal = timeOffsetAtIndex(_mid);

            if (_midVal > _time) {
                _high = _mid - 1;
            } else if (_midVal < _time) {
                _low = _mid + 1;
            } else {
                return new Bracket(_mid);
            }
        }

        return new Bracket(_high, _low);
    }

    /**
     * Lowest valid instantaneous speed in a time range. The scanned values and the start value
     * from roundedSpeedAtTime are all rounded.
     */
    Double minSpeedBetweenTimes(final double _timeStart,
                                final double _timeEnd) {
        final int _size = size2();
        if (_size <= 0) {
            return null;
        }

        if (_timeEnd <= timeOffsetAtIndex(0)) {
            return null;
        }

        final int _fromIndex;
        if (_timeStart <= timeOffsetAtIndex(0)) {
            _fromIndex = 0;
        } else if (_timeStart >= timeOffsetAtIndex(_size - 1)) {
            _fromIndex = _size - 1;
        } else {
            final Bracket _bracket = bracketAtTime(_timeStart);
            _fromIndex =
                    (_bracket.index() > -1) ?
                            _bracket.index() :
                            _bracket.upperIndex();
        }

        final int _toIndex;
        if (_timeEnd <= timeOffsetAtIndex(0)) {
            _toIndex = 0;
        } else if (_timeEnd >= timeOffsetAtIndex(_size - 1)) {
            _toIndex = _size - 1;
        } else {
            final Bracket _bracket = bracketAtTime(_timeEnd);
            _toIndex =
                    (_bracket.index() > -1) ?
                            _bracket.index() :
                            _bracket.lowerIndex();
        }

        Double _minAvgSpeed = null;

        int _index = _fromIndex;
        while (_index <= _toIndex) {
            final double _thisAvgSpeed = speedAtIndex(_index);
            if (AppUtils.isValidSpeed(_thisAvgSpeed)) {
                final double _roundedThisAvgSpeed = AppUtils.roundSpeed(_thisAvgSpeed);
                if (_minAvgSpeed != null) {
                    if (_roundedThisAvgSpeed < _minAvgSpeed) {
                        _minAvgSpeed = _roundedThisAvgSpeed;
                    }
                } else {
                    _minAvgSpeed = _roundedThisAvgSpeed;
                }
            }

            ++_index;
        }

        {
            final Double _latestAvgSpeed = roundedSpeedAtTime(_timeStart);
            if (_latestAvgSpeed != null) {
                if (_minAvgSpeed == null ||
                        (_latestAvgSpeed < _minAvgSpeed)) {
                    _minAvgSpeed = _latestAvgSpeed;
                }
            }
        }

        return _minAvgSpeed;
    }

    /**
     * Non-decreasing check over the counts, which bracketAtCount and the count-keyed lookups rely
     * on; an empty source reports true.
     */
    boolean isCountSorted() {
        boolean _isCountValid = true;
        double _prevCount = -1000;
        final int _size = size2();

        for (int i = 0; i < _size; ++i) {
            final double _thisCount = countAtIndex(i);
            if (_thisCount < _prevCount) {
                _isCountValid = false;
                break;
            }
            _prevCount = _thisCount;
        }

        return _isCountValid;
    }

    double speedAtIndex(final int _index) {
        throw new FrameLayoutException("RunDataPoints speedAtIndex");
    }

    /**
     * A null from speedAtDistance passes through unrounded, unlike averageSpeedAtDistanceOrZero,
     * which turns it into 0.
     */
    Double roundedSpeedAtDistance(final double _distance) {
        final Double _speed = speedAtDistance(_distance);

        return (_speed != null) ?
                AppUtils.roundSpeed(_speed) :
                null;
    }

    double altitudeAtIndex(final int _index) {
        throw new FrameLayoutException("RunDataPoints altitudeAtIndex");
    }

    int stepCountAtIndex(final int _index) {
        throw new FrameLayoutException("RunDataPoints stepCountAtIndex");
    }

    /**
     * Rounded speed at a count, returning null when speedAtCount finds nothing valid.
     */
    Double roundedSpeedAtCount(final double _count) {
        final Double _speed = speedAtCount(_count);

        return (_speed != null) ?
                AppUtils.roundSpeed(_speed) :
                null;
    }

    int stepsPMAtIndex(final int _index) {
        throw new FrameLayoutException("RunDataPoints stepsPMAtIndex");
    }

    /**
     * Rounded speed at a time, used by minSpeedBetweenTimes for the value at the range start.
     */
    Double roundedSpeedAtTime(final double _time) {
        final Double _speed = speedAtTime(_time);

        return (_speed != null) ?
                AppUtils.roundSpeed(_speed) :
                null;
    }

    double temperatureAtIndex(final int _index) {
        throw new FrameLayoutException("RunDataPoints temperatureAtIndex");
    }

    double timeOffsetAtIndex(final int _index) {
        throw new FrameLayoutException("RunDataPoints timeOffsetAtIndex");
    }

    /**
     * The distance unit comes from the activity registered for this run id. With no such
     * activity, it falls back on the locale: exactly "en_US", ignoring case, gives miles, and
     * anything else gives kilometres.
     */
    ValueSource(final int _runId) {

        runId = _runId;
        flagged = false;

        // Looks up the activity for this run id through RunStore. A null result selects the locale
        // fallback below.
        final Activity2 _activity2 =
                RunStore.getActivity(runId);

        // The nested conditional runs only when the activity is null, so LocaleHelper is not
        // consulted for runs that have a registered activity.
        units =
                (_activity2 != null) ?
                        _activity2.getDistanceUnit() :
                (LocaleHelper.getLocaleString().compareToIgnoreCase("en_US") == 0) ?
                        DistanceUnit2.Miles :
                        DistanceUnit2.Kilometers;
    }

    boolean hasDataAtIndex(final int _index) {
        return false;
    }

    boolean isValidAtIndex(final int _index) {
        return true;
    }

    /**
     * Mutable result of spanBetweenDistances and spanBetweenTimes. Its two fields are filled in
     * right after construction.
     */
    final static class Span {
        /**
         * Count difference between the two chosen end samples, not a time-offset difference.
         */
        double elapsed;
        double distance;
    }

    /**
     * Immutable minimum, average and maximum from temperatureStatsBetween, which fills in -200
     * wherever it found no value.
     */
    final static class TemperatureStats {
        private final double min;
        private final double average;
        private final double max;

        TemperatureStats(final double _minimum,
                         final double _average,
                         final double _maximum) {

            min = _minimum;
            average = _average;
            max = _maximum;
        }

        double minimum() {
            return min;
        }

        double maximum() {
            return max;
        }

        double average() {
            return average;
        }
    }

    /**
     * Immutable maximum and average from heartRateSummaryBetween. Both are 0 when no valid heart
     * rate was found.
     */
    final static class HeartRateSummary {
        private final int max;
        private final int avg;

        HeartRateSummary(final int _maximum,
                         final int _average) {
            max = _maximum;
            avg = _average;
        }

        int average() {
            return avg;
        }

        int maximum() {
            return max;
        }
    }

    /**
     * Maximum and truncated weighted average from crankRPMSummaryBetween. The maximum is -1 when
     * no valid crank RPM was found.
     */
    final static class CrankRPMSummary {
        private final int max;
        private final int avg;

        CrankRPMSummary(final int _maximum,
                        final int _average) {
            max = _maximum;
            avg = _average;
        }

        int average() {
            return avg;
        }

        int maximum() {
            return max;
        }
    }

    /**
     * Holds the four results of powerSummaryBetween. Each is -1 when nothing contributed to it.
     */
    final static class PowerSummary {
        private final int maxPower;
        private final int avgPower;
        /**
         * Receives the fourth-power mean of the 30-second averages, not a plain mean.
         */
        private final int avgPower30Sec;
        private final int balance;

        PowerSummary(final int _maxPower,
                     final int _avgPower,
                     final int _avgPower30Sec,
                     final int _balance) {

            maxPower = _maxPower;
            avgPower = _avgPower;
            avgPower30Sec = _avgPower30Sec;
            balance = _balance;
        }

        int avgPower30Sec() {
            return avgPower30Sec;
        }

        int avgPower() {
            return avgPower;
        }

        int balance() {
            return balance;
        }

        int maxPower() {
            return maxPower;
        }
    }

    // Result of a binary search: either an exact index, or the indices just below and above the value.
    final static class Bracket {
        /**
         * Exact matching index, or -1 when the value fell between two samples.
         */
        private final int index;
        /**
         * Index just below the value when it fell in a gap, or -1 after an exact match. Callers
         * check index() first.
         */
        private final int lowerIndex;
        /**
         * Index just above the value when it fell in a gap, or -1 after an exact match.
         */
        private final int upperIndex;

        Bracket(final int _exactIndex) {
            index = _exactIndex;
            lowerIndex = -1;
            upperIndex = -1;
        }

        Bracket(final int _lowerIndex,
                final int _upperIndex) {
            index = -1;
            lowerIndex = _lowerIndex;
            upperIndex = _upperIndex;
        }

        int index() {
            return index;
        }

        int upperIndex() {
            return upperIndex;
        }

        int lowerIndex() {
            return lowerIndex;
        }
    }
}
