/*
 * Supplies the shared base for metric chart views. Static tables map a metric type and a statistic
 * source (total time, run time or distance) to a graph kind. They also build the pickable option
 * lists with localized labels, resolve combined speed/pace kinds and construct the concrete
 * subclass for a kind. Each instance keeps bounds, minimum ranges, two axes and a MapStyles
 * overlay. applyOverlay turns the overlay's bounds into a padded viewport, calls the subclass's
 * buildSeries, splits the content area into plot, side and bottom frames, and redraws. Views
 * sharing a series key are kept in the static ACTIVE_VIEWS list so they use one side width;
 * attach, detach and setSeriesKey maintain that membership.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Subclasses supply getMetricType, getGraphType and buildSeries. reset (run on every attach) must
 * happen before setHighlighted or onDraw, because reset creates the paints both of them use.
 */
abstract class GraphView2 extends BaseView {
	/**
	 * Pixel gaps used when sizing the bottom axis strip in applyOverlay: SMALL_GAP expands the
	 * measured label, and half of MEDIUM_GAP is added to its height.
	 */
	static final float SMALL_GAP = AppUtils.dpToPx(2.0F);
	static final float MEDIUM_GAP = AppUtils.dpToPx(4.0F);
	/**
	 * PRIMARY_FONT measures and styles the title. SECONDARY_FONT does the same for the subtitle
	 * and is also used to measure the sample axis label that sets the bottom strip's height.
	 */
	static final TextStyler PRIMARY_FONT = AppUtils.textStyle(14.0F, true);
	static final TextStyler SECONDARY_FONT = AppUtils.textStyle(12.0F, true);
	// Views sharing a series key use the widest side-axis width among them.
	static final ArrayList<GraphView2> ACTIVE_VIEWS = new ArrayList<>();

	/**
	 * Null until applyOverlay receives one. Its bounds drive the viewport, its path count decides
	 * the plot inset, and its visibility decides whether the side area gets any width.
	 */
	private MapStyles overlay;
	/**
	 * Data-space rectangle that is passed to the overlay when drawing. x spans left to right; y
	 * starts at the top value and extends by the height.
	 */
	private Frame viewport;
	private ChartAxis leftAxis;
	private ChartAxis rightAxis;
	/**
	 * plotArea shrunk by the inset on each side; it is the same frame as plotArea when the plot is
	 * too small to inset.
	 */
	private Frame innerPlot;
	/**
	 * Pixel frame the background fills and the title is right-aligned to. It sits beside sideArea,
	 * on the side sideOnRight picks.
	 */
	private Frame plotArea;
	/**
	 * Full-width strip below the plot, handed to the left axis.
	 */
	private Frame bottomArea;
	/**
	 * Strip holding the shared-width side axis, handed to the right axis.
	 */
	private Frame sideArea;
	/**
	 * reset sets this to true, which places the side area to the right of the plot; when false,
	 * the plot starts after the side width.
	 */
	private boolean sideOnRight;
	private Paint backgroundPaint;
	private Paint titlePaint;
	private Paint subtitlePaint;
	/**
	 * leftBound, rightBound, topBound and bottomBound form the fallback data range applyOverlay
	 * uses when there is no overlay or it is empty. reset zeroes all four.
	 */
	private float leftBound;
	private float rightBound;
	private float topBound;
	private float bottomBound;
	/**
	 * Minimum spans in data units. applyOverlay widens narrower overlay bounds symmetrically to
	 * reach them.
	 */
	private float minRangeX;
	private float minRangeY;
	private String title;
	private String subtitle;
	/**
	 * When non-null, this view is listed in ACTIVE_VIEWS and shares its side-axis width with every
	 * view holding an equal key.
	 */
	private String seriesKey;
	private boolean highlighted;
	private Paint accentPaint;
	/**
	 * Held weakly, so this view does not keep its listener reachable. The listener is notified on
	 * attach, detach and layout.
	 */
	private WeakReference<StopwatchListener> listenerRef;

	GraphView2(final Context context) { super(context); }

	/**
	 * Removes every entry that is this exact instance, compared by identity. The index only
	 * advances when nothing was removed, because remove shifts later entries down. For example,
	 * [A, this, this, B] removes at index 1 twice and then moves on to B.
	 */
	private void unregisterView() {
		for (int i = 0; i < ACTIVE_VIEWS.size(); ) {
			if (ACTIVE_VIEWS.get(i) == this) {
				ACTIVE_VIEWS.remove(i);
			} else {
				++i;
			}
		}
	}

	/**
	 * With no usable axis value, returns five times 2.5% of the content width: a width of 400
	 * gives 10 × 5 = 50. With an overlay, a positive maximum tick value from the right axis is
	 * returned as is, instead of the default.
	 */
	private float computeMarginWidth() {
		float width = getContentBounds().getWidth() * 0.025f;
		float labelWidth = 0;
		if (overlay != null) {
			float max = rightAxis.getMaxTickValue();
			if (max > 0) {
				labelWidth = max;
			}
		}
		if (labelWidth <= 0) {
			return width * 5f;
		}
		return labelWidth;
	}

	abstract MetricType getMetricType();

	abstract MetricGraphType getGraphType();

	/**
	 * The speed-like types, from Grade through Speed, get three sources in the order Time,
	 * RunTime, Distance. LongPace, LongSpeed, AveragePace and AverageSpeed get only Distance. Any
	 * other type gets an empty list.
	 */
	private static ArrayList<MetricKind> statSourcesFor(final MetricType metricType) {
		final ArrayList<MetricKind> sources = new ArrayList<>();
		switch (metricType) {
			case Grade:
			case Automatic:
			case WheelSpeed:
			case Temperature:
			case PowerBalance:
			case Power:
			case StepCadence:
			case StepCount:
			case CycleCadence:
			case HeartRate:
			case CaloriesRate:
			case Calories:
			case Descent:
			case Ascent:
			case Altitude:
			case SpeedPace:
			case Pace:
			case Speed: {
				sources.add(MetricKind.Time);
				sources.add(MetricKind.RunTime);
				sources.add(MetricKind.Distance);
				break;
			}
			case LongPace:
			case LongSpeed:
			case AveragePace:
			case AverageSpeed:
				sources.add(MetricKind.Distance);
				break;
		}
		return sources;
	}

	/**
	 * Keys each option by the source's code and labels it through statLabel. The RunTime label is
	 * null when there is no active activity. A type with no sources gives an empty list.
	 */
	static SortedItemList statOptionsFor(final MetricType metricType) {
		final SortedItemList options = SortedItemList.create();
		for (final MetricKind source : statSourcesFor(metricType)) {
			options.addText(source.getCode(), statLabel(source));
		}
		options.sort();
		return options;
	}

	/**
	 * Nested switch on type, then source. Any pairing not listed stays None: (AveragePace, Time)
	 * returns None, while (HeartRate, RunTime) returns HeartRateByRunTime. The pairings that give
	 * a real kind match the sources statSourcesFor offers.
	 */
	static MetricGraphType graphKindFor(final MetricType metricType, final MetricKind statSource) {
		MetricGraphType kind = MetricGraphType.None;
		switch (metricType) {
			case Grade: {
				switch (statSource) {
					case Time: {
						kind = MetricGraphType.GradeByTime;
						break;
					}
					case RunTime: {
						kind = MetricGraphType.GradeByRunTime;
						break;
					}
					case Distance: {
						kind = MetricGraphType.GradeByDistance;
						break;
					}
				}
				break;
			}
			case Automatic: {
				switch (statSource) {
					case Time: {
						kind = MetricGraphType.AutomaticByTime;
						break;
					}
					case RunTime: {
						kind = MetricGraphType.AutomaticByRunTime;
						break;
					}
					case Distance: {
						kind = MetricGraphType.AutomaticByDistance;
						break;
					}
				}
				break;
			}
			case WheelSpeed: {
				switch (statSource) {
					case Time: {
						kind = MetricGraphType.WheelSpeedByTime;
						break;
					}
					case RunTime: {
						kind = MetricGraphType.WheelSpeedByRunTime;
						break;
					}
					case Distance: {
						kind = MetricGraphType.WheelSpeedByDistance;
						break;
					}
				}
				break;
			}
			case Temperature: {
				switch (statSource) {
					case Time: {
						kind = MetricGraphType.TemperatureByTime;
						break;
					}
					case RunTime: {
						kind = MetricGraphType.TemperatureByRunTime;
						break;
					}
					case Distance: {
						kind = MetricGraphType.TemperatureByDistance;
						break;
					}
				}
				break;
			}
			case PowerBalance: {
				switch (statSource) {
					case Time: {
						kind = MetricGraphType.PowerBalanceByTime;
						break;
					}
					case RunTime: {
						kind = MetricGraphType.PowerBalanceByRunTime;
						break;
					}
					case Distance: {
						kind = MetricGraphType.PowerBalanceByDistance;
						break;
					}
				}
				break;
			}
			case Power: {
				switch (statSource) {
					case Time: {
						kind = MetricGraphType.PowerByTime;
						break;
					}
					case RunTime: {
						kind = MetricGraphType.PowerByRunTime;
						break;
					}
					case Distance: {
						kind = MetricGraphType.PowerByDistance;
						break;
					}
				}
				break;
			}
			case StepCadence: {
				switch (statSource) {
					case Time: {
						kind = MetricGraphType.StepCadenceByTime;
						break;
					}
					case RunTime: {
						kind = MetricGraphType.StepCadenceByRunTime;
						break;
					}
					case Distance: {
						kind = MetricGraphType.StepCadenceByDistance;
						break;
					}
				}
				break;
			}
			case StepCount: {
				switch (statSource) {
					case Time: {
						kind = MetricGraphType.StepCountByTime;
						break;
					}
					case RunTime: {
						kind = MetricGraphType.StepCountByRunTime;
						break;
					}
					case Distance: {
						kind = MetricGraphType.StepCountByDistance;
						break;
					}
				}
				break;
			}
			case CycleCadence: {
				switch (statSource) {
					case Time: {
						kind = MetricGraphType.CycleCadenceByTime;
						break;
					}
					case RunTime: {
						kind = MetricGraphType.CycleCadenceByRunTime;
						break;
					}
					case Distance: {
						kind = MetricGraphType.CycleCadenceByDistance;
						break;
					}
				}
				break;
			}
			case HeartRate: {
				switch (statSource) {
					case Time: {
						kind = MetricGraphType.HeartRateByTime;
						break;
					}
					case RunTime: {
						kind = MetricGraphType.HeartRateByRunTime;
						break;
					}
					case Distance: {
						kind = MetricGraphType.HeartRateByDistance;
						break;
					}
				}
				break;
			}
			case CaloriesRate: {
				switch (statSource) {
					case Time: {
						kind = MetricGraphType.CaloriesRateByTime;
						break;
					}
					case RunTime: {
						kind = MetricGraphType.CaloriesRateByRunTime;
						break;
					}
					case Distance: {
						kind = MetricGraphType.CaloriesRateByDistance;
						break;
					}
				}
				break;
			}
			case Calories: {
				switch (statSource) {
					case Time: {
						kind = MetricGraphType.CaloriesByTime;
						break;
					}
					case RunTime: {
						kind = MetricGraphType.CaloriesByRunTime;
						break;
					}
					case Distance: {
						kind = MetricGraphType.CaloriesByDistance;
						break;
					}
				}
				break;
			}
			case Descent: {
				switch (statSource) {
					case Time: {
						kind = MetricGraphType.DescentByTime;
						break;
					}
					case RunTime: {
						kind = MetricGraphType.DescentByRunTime;
						break;
					}
					case Distance: {
						kind = MetricGraphType.DescentByDistance;
						break;
					}
				}
				break;
			}
			case Ascent: {
				switch (statSource) {
					case Time: {
						kind = MetricGraphType.AscentByTime;
						break;
					}
					case RunTime: {
						kind = MetricGraphType.AscentByRunTime;
						break;
					}
					case Distance: {
						kind = MetricGraphType.AscentByDistance;
						break;
					}
				}
				break;
			}
			case Altitude: {
				switch (statSource) {
					case Time: {
						kind = MetricGraphType.AltitudeByTime;
						break;
					}
					case RunTime: {
						kind = MetricGraphType.AltitudeByRunTime;
						break;
					}
					case Distance: {
						kind = MetricGraphType.AltitudeByDistance;
						break;
					}
				}
				break;
			}
			case SpeedPace: {
				switch (statSource) {
					case Time: {
						kind = MetricGraphType.SpeedPaceByTime;
						break;
					}
					case RunTime: {
						kind = MetricGraphType.SpeedPaceByRunTime;
						break;
					}
					case Distance: {
						kind = MetricGraphType.SpeedPaceByDistance;
						break;
					}
				}
				break;
			}
			case LongPace: {
				switch (statSource) {
					case Distance: {
						kind = MetricGraphType.LongPaceByDistance;
						break;
					}
				}
				break;
			}
			case Pace: {
				switch (statSource) {
					case Time: {
						kind = MetricGraphType.PaceByTime;
						break;
					}
					case RunTime: {
						kind = MetricGraphType.PaceByRunTime;
						break;
					}
					case Distance: {
						kind = MetricGraphType.PaceByDistance;
						break;
					}
				}
				break;
			}
			case LongSpeed: {
				switch (statSource) {
					case Distance: {
						kind = MetricGraphType.LongSpeedByDistance;
						break;
					}
				}
				break;
			}
			case Speed: {
				switch (statSource) {
					case Time: {
						kind = MetricGraphType.SpeedByTime;
						break;
					}
					case RunTime: {
						kind = MetricGraphType.SpeedByRunTime;
						break;
					}
					case Distance: {
						kind = MetricGraphType.SpeedByDistance;
						break;
					}
				}
				break;
			}
			case AveragePace: {
				switch (statSource) {
					case Distance: {
						kind = MetricGraphType.AveragePaceByDistance;
						break;
					}
				}
				break;
			}
			case AverageSpeed: {
				switch (statSource) {
					case Distance: {
						kind = MetricGraphType.AverageSpeedByDistance;
						break;
					}
				}
				break;
			}
		}
		return kind;
	}

	/**
	 * Only the three SpeedPace kinds are rewritten, to the Speed or Pace kind on the same axis.
	 * Every other kind is returned unchanged. For example, SpeedPaceByDistance with preferSpeed
	 * false becomes PaceByDistance.
	 */
	static MetricGraphType resolveGraphKind(final MetricGraphType graphType, final boolean preferSpeed) {
		MetricGraphType result = graphType;
		switch (graphType) {
			case SpeedPaceByTime: {
				result = preferSpeed
					? MetricGraphType.SpeedByTime
					: MetricGraphType.PaceByTime;
				break;
			}
			case SpeedPaceByRunTime: {
				result = preferSpeed
					? MetricGraphType.SpeedByRunTime
					: MetricGraphType.PaceByRunTime;
				break;
			}
			case SpeedPaceByDistance: {
				result = preferSpeed
					? MetricGraphType.SpeedByDistance
					: MetricGraphType.PaceByDistance;
				break;
			}
		}
		return result;
	}

	/**
	 * Nine base types are always listed. Sensor, temperature, pedometer and long/average groups
	 * are appended only when their gates pass. Temperature needs either of its two features.
	 * Automatic is never added here, although statSourcesFor and graphKindFor handle it.
	 */
	private static ArrayList<MetricType> availableMetricTypes() {
		final ArrayList<MetricType> types = new ArrayList<>();
		types.add(MetricType.Speed);
		types.add(MetricType.Pace);
		types.add(MetricType.SpeedPace);
		types.add(MetricType.Altitude);
		types.add(MetricType.Ascent);
		types.add(MetricType.Descent);
		types.add(MetricType.Calories);
		types.add(MetricType.CaloriesRate);
		types.add(MetricType.Grade);
		if (FeatureGate.isAvailable(Feature.Sensors)) {
			types.add(MetricType.HeartRate);
			types.add(MetricType.WheelSpeed);
			types.add(MetricType.CycleCadence);
			types.add(MetricType.Power);
			types.add(MetricType.PowerBalance);
		}
		if (FeatureGate.isAvailable(Feature.Rflkt) || FeatureGate.isAvailable(Feature.Weather)) {
			types.add(MetricType.Temperature);
		}
		if (FeatureGate.isAvailable(Feature.Pedometer)) {
			types.add(MetricType.StepCount);
			types.add(MetricType.StepCadence);
		}
		if (AppUtils.isFeatureTypeEnabled(1) || AppUtils.isFeatureTypeEnabled(2)) {
			types.add(MetricType.LongSpeed);
			types.add(MetricType.LongPace);
			types.add(MetricType.AverageSpeed);
			types.add(MetricType.AveragePace);
		}
		return types;
	}

	/**
	 * Keys each option by the type's getValue, while statOptionsFor keys by getCode. Labels come
	 * from metricLabel, and options.sort() reorders the list before it is returned.
	 */
	static SortedItemList metricOptions() {
		final SortedItemList options = SortedItemList.create();
		for (final MetricType type : availableMetricTypes()) {
			options.addText(type.getValue(), metricLabel(type));
		}
		options.sort();
		return options;
	}

	/**
	 * The active activity must be non-null here, because its distance unit is read before the
	 * switch for every kind. Distance-axis kinds always receive the unit. Several time and
	 * run-time kinds (wheel speed, step, temperature, power, cadence, heart rate, calories) are
	 * built without it. Pace kinds reuse the speed classes with pace mode switched on.
	 */
	static GraphView2 createGraphView(final MetricGraphType graphKind, final Context context) {
		GraphView2 view;
		final Activity2 activity = RunModel.getActiveActivity();
		final DistanceUnit2 unitSystem = activity.getDistanceUnit();
		switch (graphKind) {
			case GradeByDistance: {
				final GradeStatsPage chart = new GradeStatsPage(context);
				chart.setDistanceUnit(unitSystem);
				view = chart;
				break;
			}
			case GradeByRunTime: {
				final GradeRunTimeGraph chart = new GradeRunTimeGraph(context);
				chart.setDistanceUnit(unitSystem);
				view = chart;
				break;
			}
			case GradeByTime: {
				final GradeGraph chart = new GradeGraph(context);
				chart.setDistanceUnit(unitSystem);
				view = chart;
				break;
			}
			case WheelSpeedByDistance: {
				final WheelSpeedGraph chart = new WheelSpeedGraph(context);
				chart.setDistanceUnit(unitSystem);
				view = chart;
				break;
			}
			case WheelSpeedByRunTime: {
				view = new WheelSpeedGraphView(context);
				break;
			}
			case WheelSpeedByTime: {
				view = new WheelSpeedChart(context);
				break;
			}
			case StepCadenceByDistance: {
				final StepCadenceGraphPresenter chart = new StepCadenceGraphPresenter(context);
				chart.setDistanceUnit(unitSystem);
				view = chart;
				break;
			}
			case StepCadenceByRunTime: {
				view = new StepCadencePane(context);
				break;
			}
			case StepCadenceByTime: {
				view = new StepCadenceChartFragment(context);
				break;
			}
			case StepCountByDistance: {
				final StepCountGraphFragment chart = new StepCountGraphFragment(context);
				chart.setDistanceUnit(unitSystem);
				view = chart;
				break;
			}
			case StepCountByRunTime: {
				view = new StepCountStats(context);
				break;
			}
			case StepCountByTime: {
				view = new StepCountStats2(context);
				break;
			}
			case TemperatureByDistance: {
				final TemperatureGraphView chart = new TemperatureGraphView(context);
				chart.setDistanceUnit(unitSystem);
				view = chart;
				break;
			}
			case TemperatureByRunTime: {
				view = new TemperatureGraph(context);
				break;
			}
			case TemperatureByTime: {
				view = new TemperatureGraphFragment(context);
				break;
			}
			case PowerBalanceByDistance: {
				final PowerBalanceGraph chart = new PowerBalanceGraph(context);
				chart.setDistanceUnit(unitSystem);
				view = chart;
				break;
			}
			case PowerBalanceByRunTime: {
				view = new PowerBalanceChart(context);
				break;
			}
			case PowerBalanceByTime: {
				view = new PowerBalanceGraphView(context);
				break;
			}
			case PowerByDistance: {
				final PowerGraph chart = new PowerGraph(context);
				chart.setDistanceUnit(unitSystem);
				view = chart;
				break;
			}
			case PowerByRunTime: {
				view = new PowerGraph2(context);
				break;
			}
			case PowerByTime: {
				view = new PowerGraphView(context);
				break;
			}
			case CycleCadenceByDistance: {
				final CycleCadenceGraph chart = new CycleCadenceGraph(context);
				chart.setDistanceUnit(unitSystem);
				view = chart;
				break;
			}
			case CycleCadenceByRunTime: {
				view = new CycleCadenceGraphView(context);
				break;
			}
			case CycleCadenceByTime: {
				view = new CycleCadenceGraph2(context);
				break;
			}
			case HeartRateByDistance: {
				final HeartRateGraphView chart = new HeartRateGraphView(context);
				chart.setDistanceUnit(unitSystem);
				view = chart;
				break;
			}
			case HeartRateByRunTime: {
				view = new HeartRateGraphView2(context);
				break;
			}
			case HeartRateByTime: {
				view = new HeartRateGraphView3(context);
				break;
			}
			case CaloriesRateByDistance: {
				final CaloriesRateGraphFragment chart = new CaloriesRateGraphFragment(context);
				chart.setDistanceUnit(unitSystem);
				view = chart;
				break;
			}
			case CaloriesRateByRunTime: {
				view = new CaloriesRateGraph(context);
				break;
			}
			case CaloriesRateByTime: {
				view = new CaloriesRateGraphView(context);
				break;
			}
			case CaloriesByDistance: {
				final CaloriesDistanceGraph chart = new CaloriesDistanceGraph(context);
				chart.setDistanceUnit(unitSystem);
				view = chart;
				break;
			}
			case CaloriesByRunTime: {
				view = new CaloriesGraph(context);
				break;
			}
			case CaloriesByTime: {
				view = new CaloriesGraphView(context);
				break;
			}
			case DescentByDistance: {
				final DescentDistanceGraph chart = new DescentDistanceGraph(context);
				chart.setDistanceUnit(unitSystem);
				view = chart;
				break;
			}
			case DescentByRunTime: {
				final DescentGraph chart = new DescentGraph(context);
				chart.setDistanceUnit(unitSystem);
				view = chart;
				break;
			}
			case DescentByTime: {
				final DescentGraph2 chart = new DescentGraph2(context);
				chart.setDistanceUnit(unitSystem);
				view = chart;
				break;
			}
			case AscentByDistance: {
				final AscentGraphView chart = new AscentGraphView(context);
				chart.setDistanceUnit(unitSystem);
				view = chart;
				break;
			}
			case AscentByRunTime: {
				final AscentGraphView2 chart = new AscentGraphView2(context);
				chart.setDistanceUnit(unitSystem);
				view = chart;
				break;
			}
			case AscentByTime: {
				final AscentGraph chart = new AscentGraph(context);
				chart.setDistanceUnit(unitSystem);
				view = chart;
				break;
			}
			case AltitudeByDistance: {
				final AltitudeGraph chart = new AltitudeGraph(context);
				chart.setDistanceUnit(unitSystem);
				view = chart;
				break;
			}
			case AltitudeByRunTime: {
				final AltitudeGraph2 chart = new AltitudeGraph2(context);
				chart.setDistanceUnit(unitSystem);
				view = chart;
				break;
			}
			case AltitudeByTime: {
				final AltitudeGraph3 chart = new AltitudeGraph3(context);
				chart.setDistanceUnit(unitSystem);
				view = chart;
				break;
			}
			// AveragePace has no class of its own; it is the average-speed view in pace mode, just
			// as LongPace below uses SpeedGraphView3.
			case AveragePaceByDistance: {
				final AverageSpeedGraphView chart = new AverageSpeedGraphView(context);
				chart.setDistanceUnit(unitSystem);
				chart.setPaceMode(true);
				view = chart;
				break;
			}
			case AverageSpeedByDistance: {
				final AverageSpeedGraphView chart = new AverageSpeedGraphView(context);
				chart.setDistanceUnit(unitSystem);
				view = chart;
				break;
			}
			case LongPaceByDistance: {
				final SpeedGraphView3 chart = new SpeedGraphView3(context);
				chart.setDistanceUnit(unitSystem);
				chart.setPaceMode(true);
				view = chart;
				break;
			}
			case LongSpeedByDistance: {
				final SpeedGraphView3 chart = new SpeedGraphView3(context);
				chart.setDistanceUnit(unitSystem);
				view = chart;
				break;
			}
			case PaceByDistance: {
				final SpeedGraphView chart = new SpeedGraphView(context);
				chart.setDistanceUnit(unitSystem);
				chart.setPaceMode(true);
				view = chart;
				break;
			}
			case PaceByRunTime: {
				final SpeedGraphView2 chart = new SpeedGraphView2(context);
				chart.setDistanceUnit(unitSystem);
				chart.setPaceMode(true);
				view = chart;
				break;
			}
			case PaceByTime: {
				final SpeedGraphSeries chart = new SpeedGraphSeries(context);
				chart.setDistanceUnit(unitSystem);
				chart.setPaceMode(true);
				view = chart;
				break;
			}
			case SpeedByDistance: {
				final SpeedGraphView chart = new SpeedGraphView(context);
				chart.setDistanceUnit(unitSystem);
				view = chart;
				break;
			}
			case SpeedByRunTime: {
				final SpeedGraphView2 chart = new SpeedGraphView2(context);
				chart.setDistanceUnit(unitSystem);
				view = chart;
				break;
			}
			case SpeedByTime: {
				final SpeedGraphSeries chart = new SpeedGraphSeries(context);
				chart.setDistanceUnit(unitSystem);
				view = chart;
				break;
			}
			// None, the Automatic kinds and the SpeedPace kinds all land here and give null.
			// Callers must pass a SpeedPace kind through resolveGraphKind first to get a view.
			default: {
				view = null;
				break;
			}
		}
		return view;
	}

	/**
	 * The RunTime label is built by the active activity from the "%sTime" template and is null
	 * with no activity. Any source other than the three known ones gets the StatsItemNone text.
	 */
	static String statLabel(final MetricKind statType) {
		String label;
		switch (statType) {
			case Time: {
				label = AppUtils.localize("StatsItemTotalTime");
				break;
			}
			case RunTime: {
				final Activity2 activity = RunModel.getActiveActivity();
				label = activity != null
					? activity.getTypeString("%sTime")
					: null;
				break;
			}
			case Distance: {
				label = AppUtils.localize("StatsItemDistance");
				break;
			}
			default: {
				label = AppUtils.localize("StatsItemNone");
				break;
			}
		}
		return label;
	}

	/**
	 * Calories and CaloriesRate each pick between two keys by AppUtils.useCalories. Every other
	 * listed type maps to one fixed key, and unlisted types get StatsItemNone.
	 */
	static String metricLabel(final MetricType metricType) {
		String label;
		switch (metricType) {
			case Grade: {
				label = AppUtils.localize("StatsItemGrade");
				break;
			}
			case Automatic: {
				label = AppUtils.localize("ActivityZoneSetAutomatic");
				break;
			}
			case WheelSpeed: {
				label = AppUtils.localize("GraphViewLabelWheelSpeed");
				break;
			}
			case Temperature: {
				label = AppUtils.localize("GraphViewLabelTemperature");
				break;
			}
			case PowerBalance: {
				label = AppUtils.localize("GraphViewLabelPowerBalance");
				break;
			}
			case Power: {
				label = AppUtils.localize("GraphViewLabelPower");
				break;
			}
			case StepCadence: {
				label = AppUtils.localize("StatsItemStepCadence");
				break;
			}
			case StepCount: {
				label = AppUtils.localize("StatsItemSteps");
				break;
			}
			case CycleCadence: {
				label = AppUtils.localize("StatsItemCycleCadence");
				break;
			}
			case HeartRate: {
				label = AppUtils.localize("GraphViewLabelHeartRate");
				break;
			}
			case CaloriesRate: {
				label = AppUtils.localize(AppUtils.useCalories
					? "GraphViewLabelCaloriesRate"
					: "GraphViewLabelEnergyBurnRate");
				break;
			}
			case Calories: {
				label = AppUtils.localize(AppUtils.useCalories
					? "GraphViewLabelCalories"
					: "GraphViewLabelEnergyBurn");
				break;
			}
			case Descent: {
				label = AppUtils.localize("GraphViewLabelDescent");
				break;
			}
			case Ascent: {
				label = AppUtils.localize("GraphViewLabelAscent");
				break;
			}
			case Altitude: {
				label = AppUtils.localize("GraphViewLabelAltitude");
				break;
			}
			case SpeedPace: {
				label = AppUtils.localize("StatsItemSpeedPace");
				break;
			}
			case LongPace: {
				label = AppUtils.localize("GraphViewLabelLongPace");
				break;
			}
			case Pace: {
				label = AppUtils.localize("GraphViewLabelPace");
				break;
			}
			case LongSpeed: {
				label = AppUtils.localize("GraphViewLabelLongSpeed");
				break;
			}
			case Speed: {
				label = AppUtils.localize("GraphViewLabelSpeed");
				break;
			}
			case AveragePace: {
				label = AppUtils.localize("GraphViewLabelAveragePace");
				break;
			}
			case AverageSpeed: {
				label = AppUtils.localize("GraphViewLabelAverageSpeed");
				break;
			}
			default: {
				label = AppUtils.localize("StatsItemNone");
				break;
			}
		}
		return label;
	}

	/**
	 * ByDistance and ByTime kinds map to one fixed key. ByRunTime kinds format a "Fmt" key with
	 * the activity's "%sTime" type string and return null without an active activity. Unlike
	 * createGraphView, this covers the Automatic and SpeedPace kinds; None and anything unlisted
	 * fall to the default.
	 */
	static String graphTitle(final MetricGraphType graphType) {
		switch (graphType) {
			case GradeByDistance: {
				return AppUtils.localize("GraphViewDisplayGradeByDistance");
			}
			case GradeByRunTime: {
				final Activity2 activity = RunModel.getActiveActivity();
				return activity != null
					? AppUtils.format(AppUtils.localize("GraphViewDisplayGradeByRunTimeFmt"), activity.getTypeString("%sTime"))
					: null;
			}
			case GradeByTime: {
				return AppUtils.localize("GraphViewDisplayGradeByTime");
			}
			case AutomaticByDistance: {
				return AppUtils.localize("GraphViewDisplayAutomaticByDistance");
			}
			case AutomaticByRunTime: {
				final Activity2 activity = RunModel.getActiveActivity();
				return activity != null
					? AppUtils.format(AppUtils.localize("GraphViewDisplayAutomaticByRunTimeFmt"), activity.getTypeString("%sTime"))
					: null;
			}
			case AutomaticByTime: {
				return AppUtils.localize("GraphViewDisplayAutomaticByTime");
			}
			case WheelSpeedByDistance: {
				return AppUtils.localize("GraphViewDisplayWheelSpeedByDistance");
			}
			case WheelSpeedByRunTime: {
				final Activity2 activity = RunModel.getActiveActivity();
				return activity != null
					? AppUtils.format(AppUtils.localize("GraphViewDisplayWheelSpeedByRunTimeFmt"), activity.getTypeString("%sTime"))
					: null;
			}
			case WheelSpeedByTime: {
				return AppUtils.localize("GraphViewDisplayWheelSpeedByTime");
			}
			case TemperatureByDistance: {
				return AppUtils.localize("GraphViewDisplayTemperatureByDistance");
			}
			case TemperatureByRunTime: {
				final Activity2 activity = RunModel.getActiveActivity();
				return activity != null
					? AppUtils.format(AppUtils.localize("GraphViewDisplayTemperatureByRunTimeFmt"), activity.getTypeString("%sTime"))
					: null;
			}
			case TemperatureByTime: {
				return AppUtils.localize("GraphViewDisplayTemperatureByTime");
			}
			case PowerBalanceByDistance: {
				return AppUtils.localize("GraphViewDisplayPowerBalanceByDistance");
			}
			case PowerBalanceByRunTime: {
				final Activity2 activity = RunModel.getActiveActivity();
				return activity != null
					? AppUtils.format(AppUtils.localize("GraphViewDisplayPowerBalanceByRunTimeFmt"), activity.getTypeString("%sTime"))
					: null;
			}
			case PowerBalanceByTime: {
				return AppUtils.localize("GraphViewDisplayPowerBalanceByTime");
			}
			case PowerByDistance: {
				return AppUtils.localize("GraphViewDisplayPowerByDistance");
			}
			case PowerByRunTime: {
				final Activity2 activity = RunModel.getActiveActivity();
				return activity != null
					? AppUtils.format(AppUtils.localize("GraphViewDisplayPowerByRunTimeFmt"), activity.getTypeString("%sTime"))
					: null;
			}
			case PowerByTime: {
				return AppUtils.localize("GraphViewDisplayPowerByTime");
			}
			case StepCadenceByDistance: {
				return AppUtils.localize("GraphViewDisplayStepCadenceByDistance");
			}
			case StepCadenceByRunTime: {
				final Activity2 activity = RunModel.getActiveActivity();
				return activity != null
					? AppUtils.format(AppUtils.localize("GraphViewDisplayStepCadenceByRunTimeFmt"), activity.getTypeString("%sTime"))
					: null;
			}
			case StepCadenceByTime: {
				return AppUtils.localize("GraphViewDisplayStepCadenceByTime");
			}
			case StepCountByDistance: {
				return AppUtils.localize("GraphViewDisplayStepCountByDistance");
			}
			case StepCountByRunTime: {
				final Activity2 activity = RunModel.getActiveActivity();
				return activity != null
					? AppUtils.format(AppUtils.localize("GraphViewDisplayStepCountByRunTimeFmt"), activity.getTypeString("%sTime"))
					: null;
			}
			case StepCountByTime: {
				return AppUtils.localize("GraphViewDisplayStepCountByTime");
			}
			case CycleCadenceByDistance: {
				return AppUtils.localize("GraphViewDisplayCycleCadenceByDistance");
			}
			case CycleCadenceByRunTime: {
				final Activity2 activity = RunModel.getActiveActivity();
				return activity != null
					? AppUtils.format(AppUtils.localize("GraphViewDisplayCycleCadenceByRunTimeFmt"), activity.getTypeString("%sTime"))
					: null;
			}
			case CycleCadenceByTime: {
				return AppUtils.localize("GraphViewDisplayCycleCadenceByTime");
			}
			case HeartRateByDistance: {
				return AppUtils.localize("GraphViewDisplayHeartRateByDistance");
			}
			case HeartRateByRunTime: {
				final Activity2 activity = RunModel.getActiveActivity();
				return activity != null
					? AppUtils.format(AppUtils.localize("GraphViewDisplayHeartRateByRunTimeFmt"), activity.getTypeString("%sTime"))
					: null;
			}
			case HeartRateByTime: {
				return AppUtils.localize("GraphViewDisplayHeartRateByTime");
			}
			case CaloriesRateByDistance: {
				// Calorie kinds swap to the energy-burn keys whenever AppUtils.useCalories is
				// false, in all three axis variants.
				return AppUtils.localize(AppUtils.useCalories
					? "GraphViewDisplayCaloriesRateByDistance"
					: "GraphViewDisplayEnergyBurnRateByDistance");
			}
			case CaloriesRateByRunTime: {
				final Activity2 activity = RunModel.getActiveActivity();
				return activity != null
					? AppUtils.format(
					AppUtils.localize(AppUtils.useCalories
						? "GraphViewDisplayCaloriesRateByRunTimeFmt"
						: "GraphViewDisplayEnergyBurnRateByRunTimeFmt"),
					activity.getTypeString("%sTime"))
					: null;
			}
			case CaloriesRateByTime: {
				return AppUtils.localize(AppUtils.useCalories
					? "GraphViewDisplayCaloriesRateByTime"
					: "GraphViewDisplayEnergyBurnRateByTime");
			}
			case CaloriesByDistance: {
				return AppUtils.localize(AppUtils.useCalories
					? "GraphViewDisplayCaloriesByDistance"
					: "GraphViewDisplayEnergyBurnByDistance");
			}
			case CaloriesByRunTime: {
				final Activity2 activity = RunModel.getActiveActivity();
				return activity != null
					? AppUtils.format(
					AppUtils.localize(AppUtils.useCalories
						? "GraphViewDisplayCaloriesByRunTimeFmt"
						: "GraphViewDisplayEnergyBurnByRunTimeFmt"),
					activity.getTypeString("%sTime"))
					: null;
			}
			case CaloriesByTime: {
				return AppUtils.localize(AppUtils.useCalories
					? "GraphViewDisplayCaloriesByTime"
					: "GraphViewDisplayEnergyBurnByTime");
			}
			case DescentByDistance: {
				return AppUtils.localize("GraphViewDisplayDescentByDistance");
			}
			case DescentByRunTime: {
				final Activity2 activity = RunModel.getActiveActivity();
				return activity != null
					? AppUtils.format(AppUtils.localize("GraphViewDisplayDescentByRunTimeFmt"), activity.getTypeString("%sTime"))
					: null;
			}
			case DescentByTime: {
				return AppUtils.localize("GraphViewDisplayDescentByTime");
			}
			case AscentByDistance: {
				return AppUtils.localize("GraphViewDisplayAscentByDistance");
			}
			case AscentByRunTime: {
				final Activity2 activity = RunModel.getActiveActivity();
				return activity != null
					? AppUtils.format(AppUtils.localize("GraphViewDisplayAscentByRunTimeFmt"), activity.getTypeString("%sTime"))
					: null;
			}
			case AscentByTime: {
				return AppUtils.localize("GraphViewDisplayAscentByTime");
			}
			case AltitudeByDistance: {
				return AppUtils.localize("GraphViewDisplayAltitudeByDistance");
			}
			case AltitudeByRunTime: {
				final Activity2 activity = RunModel.getActiveActivity();
				return activity != null
					? AppUtils.format(AppUtils.localize("GraphViewDisplayAltitudeByRunTimeFmt"), activity.getTypeString("%sTime"))
					: null;
			}
			case AltitudeByTime: {
				return AppUtils.localize("GraphViewDisplayAltitudeByTime");
			}
			case AveragePaceByDistance: {
				return AppUtils.localize("GraphViewDisplayAveragePaceByDistance");
			}
			case AverageSpeedByDistance: {
				return AppUtils.localize("GraphViewDisplayAverageSpeedByDistance");
			}
			case LongPaceByDistance: {
				return AppUtils.localize("GraphViewDisplayLongPaceByDistance");
			}
			case LongSpeedByDistance: {
				return AppUtils.localize("GraphViewDisplayLongSpeedByDistance");
			}
			case PaceByDistance: {
				return AppUtils.localize("GraphViewDisplayPaceByDistance");
			}
			case PaceByRunTime: {
				final Activity2 activity = RunModel.getActiveActivity();
				return activity != null
					? AppUtils.format(AppUtils.localize("GraphViewDisplayPaceByRunTimeFmt"), activity.getTypeString("%sTime"))
					: null;
			}
			case PaceByTime: {
				return AppUtils.localize("GraphViewDisplayPaceByTime");
			}
			case SpeedByDistance: {
				return AppUtils.localize("GraphViewDisplaySpeedByDistance");
			}
			case SpeedByRunTime: {
				final Activity2 activity = RunModel.getActiveActivity();
				return activity != null
					? AppUtils.format(AppUtils.localize("GraphViewDisplaySpeedByRunTimeFmt"), activity.getTypeString("%sTime"))
					: null;
			}
			case SpeedByTime: {
				return AppUtils.localize("GraphViewDisplaySpeedByTime");
			}
			case SpeedPaceByDistance: {
				return AppUtils.localize("GraphViewDisplaySpeedPaceByDistance");
			}
			case SpeedPaceByRunTime: {
				final Activity2 activity = RunModel.getActiveActivity();
				return activity != null
					? AppUtils.format(AppUtils.localize("GraphViewDisplaySpeedPaceByRunTimeFmt"), activity.getTypeString("%sTime"))
					: null;
			}
			case SpeedPaceByTime: {
				return AppUtils.localize("GraphViewDisplaySpeedPaceByTime");
			}
			default: {
				return AppUtils.localize("StatsItemNone");
			}
		}
	}

	/**
	 * Checks by identity before adding, so each view appears at most once even though reset and
	 * setSeriesKey can both call this for the same view.
	 */
	private void registerView() {
		boolean contains = false;
		for (final GraphView2 view : ACTIVE_VIEWS) {
			if (view == this) {
				contains = true;
				break;
			}
		}
		if (!contains) {
			ACTIVE_VIEWS.add(this);
		}
	}

	/**
	 * Bound and range setters only store values; they take effect at the next applyOverlay, and
	 * reset sets them back to zero.
	 */
	void setMinRangeX(final float value) { minRangeX = value; }

	/**
	 * Divides 60 by the speed conversion of one unit, so the step scales inversely with the unit:
	 * if convertSpeed returned 2.0, the step would be 30. The other *Step helpers below follow the
	 * same pattern with their own constants and converters.
	 */
	float speedStep(final DistanceUnit2 unit) { return (float) (60.0 / AppUtils.convertSpeed(unit, 1.0)); }

	void setRightAxis(final ChartAxis axis) { rightAxis = axis; }

	/**
	 * topBound is used as the viewport's minimum y and bottomBound as its maximum when the
	 * fallback range applies.
	 */
	void setTopBound(final float top) { topBound = top; }

	void setBottomBound(final float bottom) { bottomBound = bottom; }

	abstract void buildSeries();

	/**
	 * Returns 25 in compact scale and 80 otherwise; the default speed ranges below switch on the
	 * same flag.
	 */
	float getDefaultRowHeight() { return AppUtils.useCompactScale ? 25.0f : 80.0f; }

	void setMinRangeY(final float value) { minRangeY = value; }

	/**
	 * Registers with GraphUpdater and passes the enabled flag through; detachFromUpdater undoes
	 * the registration.
	 */
	void attachToUpdater(final boolean enabled) { GraphUpdater.addGraphView(this, enabled); }

	void detachFromUpdater() { GraphUpdater.removeGraphView(this); }

	/**
	 * Same shape as speedStep, but divides 100 by the pace conversion of one unit.
	 */
	float paceStep(final DistanceUnit2 unit) { return (float) (100.0 / AppUtils.convertPace(unit, 1.0)); }

	/**
	 * Must be called after reset has set up the frames and paints. Passing null or an empty
	 * overlay falls back to the stored bounds. Both axes must be set before a non-null overlay is
	 * passed, because they are used for margin width and layout.
	 */
	void applyOverlay(final MapStyles overlay) {
		this.overlay = overlay;
		// Stays empty unless the overlay has data; it is only read in the non-empty branch below.
		Frame bounds = Frame.empty();
		if ((this.overlay != null) && !this.overlay.isEmpty()) {
			bounds = this.overlay.getBounds();
		}
		float minX;
		float maxX;
		float minY;
		float maxY;
		// The fallback range is used exactly as stored, with no minimum-range padding or clamping
		// at zero.
		if ((this.overlay == null) || this.overlay.isEmpty()) {
			minX = getLeftBound();
			maxX = getRightBound();
			minY = getTopBound();
			maxY = getBottomBound();
		}
		else {
			minX = bounds.getLeft();
			maxX = bounds.getRight();
			// A span narrower than minRangeX is widened equally on both sides. Data 10..14 with a
			// minimum of 10 gets a pad of 3, giving 7..17. If that pushes the left edge below
			// zero, the range becomes 0..minRangeX instead: 1..3 pads to -3..7, then becomes
			// 0..10.
			float rangeX = maxX - minX;
			if (rangeX < getMinRangeX()) {
				final float pad = (getMinRangeX() - rangeX) / 2.0f;
				minX -= pad;
				maxX += pad;
				if (minX < 0) {
					minX = 0;
					maxX = getMinRangeX();
				}
			}
			minY = bounds.getTop();
			maxY = bounds.getBottom();
			float rangeY = maxY - minY;
			// Same widening for y. The clamp to 0..minRangeY is skipped for Altitude, Temperature,
			// Grade and PowerBalance, so their padded range may stay below zero.
			if (rangeY < getMinRangeY()) {
				final float pad = (getMinRangeY() - rangeY) / 2.0f;
				minY -= pad;
				maxY += pad;
				// These metrics may legitimately go below zero.
				if ((getMetricType() != MetricType.Altitude)
					&& (getMetricType() != MetricType.Temperature)
					&& (getMetricType() != MetricType.Grade)
					&& (getMetricType() != MetricType.PowerBalance)
					&& (minY < 0)) {
					minY = 0;
					maxY = getMinRangeY();
				}
			}
		}
		// Frame.of takes origin plus size, so the maxima are turned into a width and a height
		// here.
		viewport = Frame.of(minX, minY, maxX - minX, maxY - minY);
		// When the overlay reports a positive maximum and the viewport reaches past it, the height
		// is reset to 1.05 × (max − top), leaving 5% headroom. With top 0, bottom 120 and max 100,
		// the height becomes 105.
		if ((overlay != null) && (overlay.getMaxValue() > 0) && (viewport.getBottom() > overlay.getMaxValue())) {
			viewport = Frame.of(viewport.getLeft(), viewport.getTop(), viewport.getWidth(),
				1.05f * (overlay.getMaxValue() - viewport.getTop()));
		}
		// Runs once the viewport is final and before the pixel frames are recomputed below.
		buildSeries();
		final float width = getContentBounds().getWidth();
		final float height = getContentBounds().getHeight();
		// Default inset is 2.5% of the content width, used when the overlay has paths.
		float inset = width * 0.025f;
		float desiredWidth = 0.0f;
		// Takes the largest margin among registered views whose key equals this view's key,
		// including this view when it is registered. If this view's key is null, every iteration
		// is skipped.
		for (final GraphView2 view : ACTIVE_VIEWS) {
			final String seriesKey = getSeriesKey();
			if (seriesKey == null) {
				continue;
			}
			final String viewKey = view.getSeriesKey();
			if ((viewKey == null) || !viewKey.equals(seriesKey)) {
				continue;
			}
			final float candidate = view.computeMarginWidth();
			if (candidate > desiredWidth) {
				desiredWidth = candidate;
			}
		}
		// Without a shared value, this view's own computed margin is used.
		if (desiredWidth <= 0) {
			desiredWidth = computeMarginWidth();
		}
		// A hidden overlay collapses the side area to zero width, so the plot spans the full
		// width.
		if ((overlay != null) && !overlay.isVisible()) {
			desiredWidth = 0.0f;
		}
		// The bottom strip's height is the measured size of a sample label "25.0" in the secondary
		// font, expanded by SMALL_GAP, plus half of MEDIUM_GAP.
		final SizeF measurement = AppUtils.measureText("25.0", SECONDARY_FONT);
		measurement.expand(SMALL_GAP, SMALL_GAP);
		final float axisHeight = measurement.height + (MEDIUM_GAP / 2.0f);
		final float plotWidth = width - desiredWidth;
		final float plotHeight = height - axisHeight;
		// The side area always has the plot's height and sits on whichever side sideOnRight
		// selects. The plot takes the remaining width.
		if (sideOnRight) {
			plotArea = Frame.fromDoubles(0, 0, plotWidth, plotHeight);
			sideArea = Frame.fromDoubles(plotWidth, 0, desiredWidth, plotHeight);
		} else {
			plotArea = Frame.fromDoubles(desiredWidth, 0, plotWidth, plotHeight);
			sideArea = Frame.fromDoubles(0, 0, desiredWidth, plotHeight);
		}
		// Without paths the inset is a fixed 2 pixels instead of the width-based value.
		if ((this.overlay == null) || (this.overlay.getPaths().size() <= 0)) {
			inset = 2.0f;
		}
		// A plot no more than twice the inset in either direction is used without shrinking. With
		// an inset of 10, a plot 20 wide stays as it is.
		if ((plotArea.getWidth() <= (inset * 2)) || (plotArea.getHeight() <= (inset * 2))) {
			innerPlot = plotArea;
		} else {
			innerPlot = Frame.inset(plotArea, inset, inset);
		}
		bottomArea = Frame.fromDoubles(0, plotHeight, width, axisHeight);
		// Axes get their areas only when an overlay is present. The left axis gets the bottom
		// strip and the right axis gets the side strip; both also get the inner and outer plot
		// frames.
		if (this.overlay != null) {
			leftAxis.setAreas(bottomArea, innerPlot, plotArea, this);
			rightAxis.setAreas(sideArea, innerPlot, plotArea, this);
		}
		redraw();
	}

	float getLeftBound() { return leftBound; }

	float getRightBound() { return rightBound; }

	float getMinRangeX() { return minRangeX; }

	float getBottomBound() { return bottomBound; }

	float getTopBound() { return topBound; }

	float getMinRangeY() { return minRangeY; }

	float distanceStep(final DistanceUnit2 unit) { return (float) (1.0 / AppUtils.convertDistance(unit, 1.0)); }

	float timeStep(final DistanceUnit2 unit) { return (float) (480.0 / AppUtils.durationFactor(unit, 1.0)); }

	float cadenceStep(final DistanceUnit2 unit) { return (float) (10.0 / AppUtils.convertSpeed(unit, 1.0)); }

	float powerStep(final DistanceUnit2 unit) { return (float) (1.0 / AppUtils.convertSpeed(unit, 1.0)); }

	boolean isHighlighted() { return highlighted; }

	float getDefaultSpeedRange() { return AppUtils.useCompactScale ? 10.0f : 50.0f; }

	float getDefaultSpeedMinRange() { return AppUtils.useCompactScale ? 10.0f : 20.0f; }

	float getDefaultHeartRateMax() { return 200.0f; }

	float getDefaultCycleCadenceMax() { return 150.0f; }

	float getDefaultStepCountMax() { return 5000.0f; }

	float getDefaultCaloriesMax() { return 1800.0f; }

	float getDefaultStepCadenceMax() { return 200.0f; }

	/**
	 * The altitude defaults return the same value for every unit passed in.
	 */
	float getDefaultAltitudeMinRange(final DistanceUnit2 unit) { return 100.0f; }

	float getDefaultAltitudeMin(final DistanceUnit2 unit) { return 0.0f; }

	float getDefaultAltitudeMax(final DistanceUnit2 unit) { return 100.0f; }

	float getDefaultAscentMin() { return 0.0f; }

	float getDefaultAscentMax() { return 100.0f; }

	float getDefaultCaloriesRateMin() { return 0.0f; }

	float getDefaultCaloriesRateMax() { return 20.0f; }

	float getDefaultDescentMin() { return 0.0f; }

	float getDefaultDescentMax() { return 40.0f; }

	float getDefaultGradeMin() { return -5.0f; }

	float getDefaultGradeMax() { return 10.0f; }

	float getDefaultHeartRateMin() { return 60.0f; }

	float getDefaultHeartRateMinRange() { return 20.0f; }

	float getDefaultPowerBalanceMin() { return 0.0f; }

	float getDefaultPowerBalanceMax() { return 100.0f; }

	float getDefaultTemperatureMin() { return 0.0f; }

	float getDefaultTemperatureMax() { return 40.0f; }

	float getDefaultCycleCadenceMin() { return 0.0f; }

	float getDefaultCycleCadenceMinRange() { return 60.0f; }

	float getDefaultPowerMin() { return 0.0f; }

	float getDefaultPowerMax() { return 1000.0f; }

	float getDefaultTimeMin() { return 0.0f; }

	float getDefaultTimeMax() { return 300.0f; }

	float getDefaultWheelSpeedMin() { return 0.0f; }

	float getDefaultWheelSpeedMax() { return 100.0f; }

	float getDefaultStepCountMinRange() { return 100.0f; }

	float getDefaultCaloriesRateMinRange() { return 20.0f; }

	float getDefaultStepCadenceMin() { return 80.0f; }

	float getDefaultGradeMinRange() { return 5.0f; }

	float getDefaultPowerMinRange() { return 100.0f; }

	float getDefaultCaloriesMinRange() { return 100.0f; }

	MapStyles getMapStyles() { return overlay; }

	Frame getViewport() { return viewport; }

	/**
	 * reset restores defaults and re-registers the view if it still has a series key. The listener
	 * is told only afterwards, so it sees the reset state.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		reset();
		if (listenerRef != null) {
			final StopwatchListener listener = listenerRef.get();
			if (listener != null) { listener.onGraphAttached(this); }
		}
	}

	/**
	 * The listener is told before any field is cleared, so it can still read the view's state. The
	 * view is then removed from ACTIVE_VIEWS so the static list no longer holds it. seriesKey is
	 * kept, which lets a later attach re-register it through reset.
	 */
	@Override
	protected void onDetachedFromWindow() {
		if (listenerRef != null) {
			final StopwatchListener listener = listenerRef.get();
			if (listener != null) { listener.onGraphDetached(this); }
		}
		overlay = null;
		viewport = null;
		innerPlot = null;
		plotArea = null;
		bottomArea = null;
		sideArea = null;
		leftAxis = null;
		rightAxis = null;
		subtitle = null;
		title = null;
		titlePaint = null;
		subtitlePaint = null;
		backgroundPaint = null;
		accentPaint = null;
		unregisterView();
		super.onDetachedFromWindow();
	}

	/**
	 * Draw order is background, left axis, right axis, overlay series, then the title and
	 * subtitle. The texts are drawn last so they sit on top of the data.
	 */
	@Override
	protected void onDraw(final Canvas canvas) {
		canvas.drawRect(plotArea.toRectF(), backgroundPaint);
		if (leftAxis != null) { leftAxis.draw(canvas); }
		if (rightAxis != null) { rightAxis.draw(canvas); }
		if (overlay != null) { overlay.drawSeries(canvas, viewport, innerPlot); }
		final float margin = AppUtils.dpToPx(4.0F);
		final float titleGap = AppUtils.dpToPx(14.0F);
		final float right = plotArea.getRight();
		final float top = plotArea.getTop();
		final SizeF titleSize = AppUtils.measureText(title, PRIMARY_FONT);
		titleSize.width += AppUtils.dpToPx(4.0F);
		// The title is right-aligned to the plot: left = right − (measured width + 4dp) − margin.
		// At density 1, a 60-pixel title at right 300 starts at 300 − 64 − 4 = 232. drawText uses
		// the rect's bottom as the baseline.
		Frame titleRect = Frame.of(right - titleSize.width - margin, top, titleSize.width, titleSize.height);
		final String displayTitle = title != null ? title : "";
		canvas.drawText(displayTitle, titleRect.getLeft(), titleRect.getBottom(), titlePaint);
		// The subtitle is drawn only when non-empty. It is right-aligned the same way as the title
		// and sits 14dp below the plot top.
		if (AppUtils.isNotEmpty(subtitle)) {
			final SizeF subtitleSize = AppUtils.measureText(subtitle, SECONDARY_FONT);
			subtitleSize.width += AppUtils.dpToPx(4.0F);
			final Frame subtitleRect = Frame.of(right - subtitleSize.width - margin, top + titleGap,
				subtitleSize.width, subtitleSize.height);
			canvas.drawText(subtitle, subtitleRect.getLeft(), subtitleRect.getBottom(), subtitlePaint);
		}
	}

	/**
	 * The listener is notified after the superclass has laid out the view, so it sees the final
	 * size.
	 */
	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (listenerRef != null) {
			final StopwatchListener listener = listenerRef.get();
			if (listener != null) { listener.onGraphLayout(this); }
		}
	}

	/**
	 * Sets the frames to empty rather than null, so layout and drawing have frames before the
	 * first applyOverlay. Paints are recreated here because detach nulls them, and setHighlighted
	 * runs last because it colors these new paints.
	 */
	void reset() {
		overlay = null;
		viewport = Frame.empty();
		innerPlot = Frame.empty();
		plotArea = Frame.empty();
		bottomArea = Frame.empty();
		sideArea = Frame.empty();
		leftAxis = null;
		rightAxis = null;
		sideOnRight = true;
		title = null;
		subtitle = null;
		minRangeX = 0;
		leftBound = 0;
		rightBound = 0;
		minRangeY = 0;
		topBound = 0;
		bottomBound = 0;
		if (seriesKey != null) {
			registerView();
		}
		backgroundPaint = new Paint();
		backgroundPaint.setStyle(Paint.Style.FILL);
		titlePaint = new Paint();
		titlePaint.setStyle(Paint.Style.FILL);
		titlePaint.setAntiAlias(true);
		PRIMARY_FONT.applyTo(titlePaint);
		subtitlePaint = new Paint();
		subtitlePaint.setStyle(Paint.Style.FILL);
		subtitlePaint.setAntiAlias(true);
		SECONDARY_FONT.applyTo(subtitlePaint);
		setHighlighted(false);
	}

	float paceStepMajor(final DistanceUnit2 unit) { return (float) (500.0 / AppUtils.convertPace(unit, 1.0)); }

	String getSeriesKey() { return seriesKey; }

	float paceStepMinor(final DistanceUnit2 unit) { return (float) (400.0 / AppUtils.convertPace(unit, 1.0)); }

	/**
	 * Each call replaces the previous listener. Passing null stores a reference whose get() is
	 * null, so no callbacks fire.
	 */
	void setStopwatchListener(final StopwatchListener listener) { listenerRef = new WeakReference<>(listener); }

	/**
	 * The view background and the plot fill take the same color. The title and subtitle colors
	 * change together with the highlight.
	 */
	void setHighlighted(final boolean selected) {
		highlighted = selected;
		setBackgroundColor(selected ? Colors.blackOpaque : Colors.whiteOpaque2);
		backgroundPaint.setColor(selected ? Colors.blackOpaque : Colors.whiteOpaque2);
		titlePaint.setColor(selected ? Colors.systemGray3 : Colors.systemGray4);
		subtitlePaint.setColor(selected ? Colors.systemGray3 : Colors.systemGray4);
	}

	void setTitle(final String value) { title = value; }

	float distanceStepMinor(final DistanceUnit2 unit) { return (float) (5.0 / AppUtils.convertDistance(unit, 1.0)); }

	void setSubtitle(final String value) { subtitle = value; }

	/**
	 * Updates ACTIVE_VIEWS membership immediately: a null key removes this view and any other key
	 * adds it once. The shared width is only recomputed on the next applyOverlay.
	 */
	void setSeriesKey(final String key) {
		seriesKey = key;
		if (key == null) {
			unregisterView();
		}
		else {
			registerView();
		}
	}

	void setLeftAxis(final ChartAxis axis) { leftAxis = axis; }

	float timeStepMinor(final DistanceUnit2 unit) { return (float) (720.0 / AppUtils.durationFactor(unit, 1.0)); }

	void setRightBound(final float right) { rightBound = right; }

	void setLeftBound(final float left) { leftBound = left; }

	/**
	 * Every callback defaults to doing nothing, so subclasses override only the ones they need.
	 * Attach fires after reset, detach fires before the view clears its fields, and layout fires
	 * after the superclass lays out the view.
	 */
	abstract static class StopwatchListener {
		void onGraphLayout(final GraphView2 view) { }

		void onGraphAttached(final GraphView2 view) { }

		void onGraphDetached(final GraphView2 view) { }
	}
}
