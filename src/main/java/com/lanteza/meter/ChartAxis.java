/*
 * Computes tick positions and titles for a chart axis whose range, position mapping and drawing
 * come from subclasses. Either buildLabelledTicks or buildTicks fills the shared ticks list.
 * buildLabelledTicks uses decimal arithmetic on a power-of-ten grid and can snap ticks to a
 * duration granularity, while buildTicks uses doubles and picks its step from a fixed table.
 * Subclasses read that list through getTicks and may prune it once layout frames arrive through
 * setAreas. setSelected and setTicksHighlighted then change the shared label paint and the
 * per-tick enabled flags.
 */
package com.lanteza.meter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;

/// <summary>
///   Base class for a chart axis that computes and labels its ticks.
/// </summary>
abstract class ChartAxis
{
	/**
	 * Frame that toPosition results live in; the shown subclass maps points from it into the left
	 * area.
	 */
	private final Frame bounds;
    /// <summary>
    ///   The number of intervals the axis range is divided into.
    /// </summary>
    private final int tickCount;

    /**
     * Unit handed to the AppUtils display conversions when time labels are built.
     */
    private final DistanceUnit2 scale;

    /// <summary>
    ///   The ticks on the axis with their values and titles.
    /// </summary>
    private final ArrayList<ValueItem> ticks = new ArrayList<>();

    private final Paint paint;

    /**
     * These layout frames stay null until setAreas runs, and the getters return them as stored.
     */
    private Frame plotArea;
    private Frame leftArea;
    private Frame rightArea;

    /**
     * When true, buildLabelledTicks snaps ticks to a duration granularity and titles them with
     * TimeFormat instead of decimal strings.
     */
    private final boolean useTimeLabels;

	private boolean selected;

    abstract double getMax();
    abstract double getMin();
    abstract double toPosition(double value);
    abstract void draw(Canvas canvas);
    
    private BigDecimal floorToInt(BigDecimal bd) {
        return bd.setScale(0, RoundingMode.FLOOR);
    }
    
    private BigDecimal toBigDecimal(double value) {
        return new BigDecimal(value);
    }
    
    private BigDecimal roundToTwoPlaces(BigDecimal bd) {
    	return bd.setScale(2, RoundingMode.HALF_UP);
    }
    
    /**
     * Seven significant digits with half-up rounding bound every intermediate tick calculation, so
     * repeating quotients such as a third still produce a result.
     */
    private static final MathContext PRECISION_SEVEN = new MathContext(7, RoundingMode.HALF_UP);
    private static final MathContext PRECISION_TWO = new MathContext(2, RoundingMode.HALF_UP);
    private static final MathContext PRECISION_FLOOR = new MathContext(0, RoundingMode.FLOOR);
    private static final BigDecimal ZERO = new BigDecimal(0);
    private static final BigDecimal ONE = new BigDecimal(1);
    private static final BigDecimal TWO = new BigDecimal(2);
    private static final BigDecimal TEN = new BigDecimal(10);
    private static final BigDecimal POINT_ONE = new BigDecimal("0.1");
    
    ChartAxis(
            Frame bounds,
            int tickCount,
            DistanceUnit2 scale,
            boolean useTimeLabels)
    {
    	this.bounds = bounds;
        this.tickCount = tickCount;
        this.scale = scale;
        this.useTimeLabels = useTimeLabels;
        // Shared label paint: the secondary font is applied once here and setSelected later sets
        // its colour.
        this.paint = new Paint();
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setAntiAlias(true);
        GraphView2.SECONDARY_FONT.applyTo(paint);
    }

    Paint getPaint() {
        return paint;
    }
    
    /// <summary>
    ///   Power of ten used as the base step for the given tick distance.
    /// </summary>
    private BigDecimal computeStep(BigDecimal range, BigDecimal dist) {
    	// Yields the largest power of ten not above dist, multiplying up from 1 when range exceeds
    	// 1 and otherwise dividing down from 0.1 while counting the exponent. For dist 25 the loop
    	// runs 1, 10, 100 and leaves power 1, so the step is 10; for dist 0.03 it runs 0.1, 0.01
    	// and leaves power -2, so the step is 0.01.
    	int power = -1;
    	BigDecimal step = ONE;
		if (range.compareTo(ONE) > 0) {
			while (step.compareTo(dist) <= 0) {
				step = step.multiply(TEN, PRECISION_SEVEN);
				power++;
			}
		} else {
			step = POINT_ONE;
			while(step.compareTo(dist) > 0) {
				step = step.divide(TEN, PRECISION_SEVEN);
				power--;
			}
		}
		// The loop value only serves to find the exponent; the step is rebuilt exactly from it so
		// rounding inside the loop does not carry over.
		step = ONE.movePointRight(power);
		return step;
    }

    private double computeTimeStep(
            double min,
            double max)
    {
		// Candidate steps in ascending order; the trailing 0 is a sentinel that stops the scan at
		// the last real entry.
		int[] units = new int[]{1,5,10,20,30,60,300,600,1200,1800,3600,7200,18000,36000,86400,0};

		double distance = (max - min) / getTickCount();
        int unitNumber = 0;
		// Advances while the next candidate is below the per-tick distance, giving the largest
		// candidate under it, or the first entry. For distance 250 it stops at 60 because 300 is
		// not below 250, and any distance beyond the table yields the last non-zero entry.
		while (units[unitNumber + 1] != 0 &&
	    		units[unitNumber + 1] < distance)
		{
	    	unitNumber++;
		}
        return units[unitNumber];
    }

    private int countDigits(BigDecimal num) {
    	int digits = 0;
    	{
    		// Counts fractional digits by shifting the fractional part left one place until
    		// nothing remains: 2.25 gives .25, .5, 0, so 2. Flooring makes negatives work the same
    		// way (-2.25 leaves .75), and rounding to seven significant digits keeps the count
    		// finite for long binary expansions.
    		BigDecimal dec = num.subtract(floorToInt(num), PRECISION_SEVEN);
    		while (dec.compareTo(ZERO) > 0) {
    			digits++;
    			dec = dec.multiply(TEN, PRECISION_SEVEN);
    			dec = dec.subtract(floorToInt(dec), PRECISION_SEVEN);
    		}
    	}
    	return digits;
    }

    private int getTickCount() {
        return tickCount;
    }

    Frame getPlotArea() {
        return plotArea;
    }

    void buildLabelledTicks() {
    	// Bounds are rounded to two decimals first; an empty or inverted range adds no ticks.
    	BigDecimal min = roundToTwoPlaces(toBigDecimal(getMin()));
    	BigDecimal max = roundToTwoPlaces(toBigDecimal(getMax()));
    	
    	BigDecimal range = max.subtract(min, PRECISION_SEVEN);
        if (range.compareTo(ZERO) <= 0)
        	return;

    	// rel is the tick spacing, the largest whole multiple of step not above dist. For min 0,
    	// max 100 and tickCount 4: dist 25, step 10, rel 20.
    	BigDecimal dist = range.divide(toBigDecimal(tickCount), PRECISION_SEVEN);
    	
    	BigDecimal step = computeStep(range, dist);
    	
    	BigDecimal tmp = floorToInt(dist.divide(step, PRECISION_SEVEN));
    	BigDecimal rel = tmp.multiply(step, PRECISION_SEVEN);
    	
		// Seeds a start on the step grid, then the loops below move it by rel until it is the
		// first tick at or above min and within one rel of it. In the example, floor(0/20)=0, plus
		// 10, divided by 10 and floored gives 1, so tick is 10; 10-20 is not above 0, so the ticks
		// become 10, 30, 50, 70, 90.
		tmp = floorToInt(min.divide(rel, PRECISION_SEVEN));
    	tmp = tmp.add(rel.divide(TWO, PRECISION_SEVEN), PRECISION_SEVEN);
    	tmp = tmp.divide(step, PRECISION_SEVEN);
    	tmp = floorToInt(tmp);
    	BigDecimal tick = tmp.multiply(step, PRECISION_SEVEN);

    	if (tick.compareTo(min) > 0) {
		    while (tick.subtract(rel, PRECISION_SEVEN).compareTo(min) > 0)
				tick = tick.subtract(rel, PRECISION_SEVEN);
    	}
		else
		    while (tick.compareTo(min) < 0)
				tick = tick.add(rel, PRECISION_SEVEN);

		// The display value of getMax picks the rounding granularity: from minutesToSeconds(20)
		// upward it is 600, from minutesToSeconds(10) it is 300, otherwise 60.
		if (useTimeLabels) {
    		final double max_d = AppUtils.toDisplayValue(scale, getMax());
            double granularity;
    		if (max_d >= minutesToSeconds(20.0))
    			granularity = minutesToSeconds(10.0);
    		else if (max_d >= minutesToSeconds(10.0))
    			granularity = minutesToSeconds(5.0);
    		else
    			granularity = minutesToSeconds(1.0);

            double lastValue = Double.NEGATIVE_INFINITY;
            while (tick.compareTo(max) < 0) {
                ValueItem item;

                tmp = tick;
                double value = tmp.doubleValue();
                // Snaps the tick to the nearest granularity multiple in display units and converts
                // it back. Values past getMax or not above the last kept value are skipped, so 550
                // and 620 at granularity 600 both round to 600 and only one tick is kept.
                value = Math.round(AppUtils.toDisplayValue(getScale(), value) / granularity) * granularity;
	    		double displayValue = AppUtils.fromDisplayValue(getScale(), value);
	    		if (displayValue <= getMax() && displayValue > lastValue) {
	    			item = new DecimalValue(toBigDecimal(displayValue));
	                ticks.add(item);
	                lastValue = displayValue;
	    		}
                tick = tick.add(rel, PRECISION_SEVEN);
            }
    	} else {
    		// Keeps every grid value strictly below max, so max itself never becomes a tick.
    		while (tick.compareTo(max) < 0) {
    			DecimalValue item = new DecimalValue(tick);
    			ticks.add(item);
    			tick = tick.add(rel, PRECISION_SEVEN);
    		}
    	}
		// The largest fractional digit count across all ticks sets one shared precision for every
		// label; the cast relies on the list holding the DecimalValue items both branches above
		// add.
		int maxDigitsInTick = 0;
		for (ValueItem tickItem : ticks) {
		    int numDigits = countDigits(((DecimalValue) tickItem).getValue());
		    if (numDigits > maxDigitsInTick)
				maxDigitsInTick = numDigits;
		}
		
		if (useTimeLabels) {
			for (ValueItem tickItem : ticks) {
				String title = TimeFormat.formatDuration(AppUtils.toDisplayValue(scale, tickItem.getHeight()), false);
				tickItem.setTitle(title);
			}
		} else {
			// The doubled percent stays a literal percent, so a digit count of 2 builds a pattern
			// for two decimals.
			String formatString = AppUtils.format("%%1.%df", maxDigitsInTick); 
			for (ValueItem tickItem : ticks) {
				String title = AppUtils.format(formatString, tickItem.getHeight());
				tickItem.setTitle(title);
			}
		}
    }

    private static double minutesToSeconds(double minutes) {
        return minutes * 60.0;
    }

    /**
     * Double counterpart that takes its step from computeTimeStep and titles raw values with
     * TimeFormat. For min 0, max 1000 and tickCount 4: dist 250, step 60, rel
     * floor(250/60)*60=240, start 120, so the ticks are 120, 360, 600, 840.
     */
    void buildTicks() {
        double min = getMin();
        double max = getMax();
        
        double range = max - min;
        if (range <= 0)
        	return;

        double dist = range / getTickCount();

        double step = computeTimeStep(min, max);

        double rel = Math.floor(dist / step) * step;

        // Here the seed multiplies count by rel, and the lower loop moves strictly past min, so a
        // tick never sits exactly on min.
        double count = Math.floor(min / rel);
        double tick = (count * rel) + rel/2.0;
        tick = Math.floor(tick / step) * step;
        
        if (tick > min)
            while (tick - rel > min)
                tick = tick - rel;
        else {
            while (tick <= min)
                tick = tick + rel;
        }
        
        while (tick < max) {
            DoubleValue item = new DoubleValue(tick);
            item.setTitle(TimeFormat.formatDuration(tick, false));
            ticks.add(item);
            tick = tick + rel;
        }
    }

    DistanceUnit2 getScale() {
        return scale;
    }

    /**
     * Returns the widest label text width among the ticks, or 0 when there are none; it measures
     * layout width, not tick values.
     */
    float getMaxTickValue() {
        float maxTick = 0;
        for (ValueItem item : ticks)
            if (item.getTextLayout().width > maxTick)
                maxTick = item.getTextLayout().width;
        return maxTick;
    }

    ArrayList<ValueItem> getTicks() {
        return ticks;
    }

	/// <summary>
    ///   The frame of this axis.
    /// </summary>
    Frame getBounds() {
        return bounds;
    }

    Frame getLeftArea() {
        return leftArea;
    }
    
    /// <summary>
    ///   Set the areas used for laying out and drawing the axis.
    /// </summary>
    void setAreas(
            Frame plotArea,
            Frame leftArea,
            Frame rightArea,
            View view)
    {
        this.plotArea = plotArea;
        this.leftArea = leftArea;
        this.rightArea = rightArea;
    }

	void setSelected(boolean selected) {
		this.selected = selected;

		paint.setColor(selected ? Colors.systemGray3 : Colors.systemGray4);
	}

	/**
	 * Only flips per-tick enabled flags; the horizontal draw uses them to decide whether a title
	 * is drawn.
	 */
	void setTicksHighlighted(boolean ticksHighlighted) {
        for (ValueItem item : ticks)
            item.setEnabled(ticksHighlighted);
    }

	Frame getRightArea() {
		return rightArea;
	}
}
