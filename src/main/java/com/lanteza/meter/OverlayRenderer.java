package com.lanteza.meter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;

/**
 * Holds the lines and icons laid over a graph or a map, and draws them by mapping data
 * coordinates into an area of the view.
 */
class OverlayRenderer {
	/// When the threshold applies: only in graphs whose series follow the named axis, or always
	enum ThresholdMode {
		WithThreshold,
		Always
	}

	private final ArrayList<ItemRow> lineItems = new ArrayList<>();
	/**
	 * Parallel to lineItems: entry i belongs to line i, so lines are added only through addLine to
	 * keep the sizes equal.
	 */
	private final ArrayList<Boolean> lineStartsAtMarker = new ArrayList<>();
	private final ArrayList<TileIcon> iconItems = new ArrayList<>();
	/**
	 * Parallel to iconItems in the same way, filled by addIcon.
	 */
	private final ArrayList<Boolean> iconsLive = new ArrayList<>();
	private ThresholdMode thresholdMode = ThresholdMode.WithThreshold;
	private float threshold;

	/**
	 * Maps a point of the data frame into the target area, y growing upwards in the data and
	 * downwards on screen. A data frame without width or height gives null.
	 */
	static FloatVector2 mapPoint(final FloatVector2 point, final Frame from, final Frame to) {
		if ((point == null) || (from == null) || (to == null) || (from.getWidth() <= 0.0f) || (from.getHeight() <= 0.0f)) {
			return null;
		}
		// For example, a from frame with left 0 and width 100 and a to frame with left 10 and
		// width 200 map x 50 to 10 + 0.5 × 200 = 110.
		final double x = to.getLeft() + (point.x - from.getLeft()) / from.getWidth() * to.getWidth();
		// from.getTop is the lowest data value: with top 0 and height 10, into bottom 300 and
		// height 200, y 5 maps to 300 − 100 = 200.
		final double y = to.getBottom() - (point.y - from.getTop()) / from.getHeight() * to.getHeight();
		return FloatVector2.fromDoubles(x, y);
	}

	/// Adds a line, which starts with a marker dot when startAtMarker is set
	void addLine(final ItemRow item, final boolean startAtMarker) {
		lineItems.add(item);
		lineStartsAtMarker.add(startAtMarker);
	}

	/// Adds an icon; a live icon marks a position that is still moving, and is drawn larger
	void addIcon(final TileIcon icon, final boolean live) {
		iconItems.add(icon);
		iconsLive.add(live);
	}

	/**
	 * Returns the stored list itself; a line added through it has no marker flag, and drawSeries
	 * reads that flag by index.
	 */
	ArrayList<ItemRow> getLineItems() {
		return lineItems;
	}

	/**
	 * The same list as getLineItems.
	 */
	ArrayList<ItemRow> getPaths() {
		return lineItems;
	}

	ArrayList<TileIcon> getIconItems() {
		return iconItems;
	}

	/// True when there is neither a line nor an icon to show
	boolean isEmpty() {
		return lineItems.isEmpty() && iconItems.isEmpty();
	}

	/// The union of the bounds of the enabled lines, widened to take in the icons
	Frame getBounds() {
		Frame bounds = null;
		for (final ItemRow item : lineItems) {
			if (item.isEnabled()) {
				final Frame itemBounds = item.getSource().bounds();
				bounds = (bounds == null) ? itemBounds : Frame.union(bounds, itemBounds);
			}
		}
		for (final TileIcon icon : iconItems) {
			final FloatVector2 position = icon.getPosition();
			final Frame iconBounds = Frame.fromDoubles(position.x, position.y, 0.0, 0.0);
			// Icons count as zero-size frames at their positions, even when every line is
			// disabled.
			bounds = (bounds == null) ? iconBounds : Frame.union(bounds, iconBounds);
		}
		// Frame.empty when there is no enabled line and no icon.
		return (bounds != null) ? bounds : Frame.empty();
	}

	void setThreshold(final float value) {
		threshold = value;
	}

	/// The threshold set for the overlay, which caps the values shown; 0 when none is set
	float getMaxValue() {
		return threshold;
	}

	void setThresholdMode(final ThresholdMode mode) {
		thresholdMode = mode;
	}

	ThresholdMode getThresholdMode() {
		return thresholdMode;
	}

	/**
	 * Draws the enabled lines and then the icons, mapping the viewport of the data into the area.
	 * With the WithThreshold mode and a positive threshold, values above it are drawn at it.
	 */
	void drawSeries(final Canvas canvas, final Frame viewport, final Frame area) {
		final Paint linePaint = new Paint();
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setAntiAlias(true);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		final Paint dotPaint = new Paint();
		dotPaint.setStyle(Paint.Style.FILL);
		dotPaint.setAntiAlias(true);
		// Capping needs both the WithThreshold mode and a positive threshold; with 0, meaning none
		// is set, values are drawn as they are.
		final boolean capped = (thresholdMode == ThresholdMode.WithThreshold) && (threshold > 0.0f);
		for (int i = 0; i < lineItems.size(); i++) {
			final ItemRow item = lineItems.get(i);
			if (!item.isEnabled()) {
				continue;
			}
			final ValueSource source = item.getSource();
			final Path path = new SafePath();
			FloatVector2 first = null;
			final int count = source.size2();
			for (int index = 0; index < count; index++) {
				final FloatVector2 value = source.pointAtIndex(index);
				// Missing points, and below the points that cannot be mapped, are skipped; the
				// line joins across the gap instead of breaking.
				if (value == null) {
					continue;
				}
				final double y = (capped && (value.y > threshold)) ? threshold : value.y;
				final FloatVector2 point = mapPoint(FloatVector2.fromDoubles(value.x, y), viewport, area);
				if (point == null) {
					continue;
				}
				if (first == null) {
					first = point;
					path.moveTo(point.x, point.y);
				} else {
					path.lineTo(point.x, point.y);
				}
			}
			// The item's getIndex value is used as the colour.
			linePaint.setColor(item.getIndex());
			linePaint.setStrokeWidth((float) AppUtils.dpToPx(item.getRatio()));
			canvas.drawPath(path, linePaint);
			if ((first != null) && lineStartsAtMarker.get(i)) {
				dotPaint.setColor(item.getIndex());
				// The start dot's radius is twice the line width: a 2 dp line gets a 4 dp dot.
				canvas.drawCircle(first.x, first.y, (float) AppUtils.dpToPx(item.getRatio() * 2.0f), dotPaint);
			}
		}
		for (int i = 0; i < iconItems.size(); i++) {
			final TileIcon icon = iconItems.get(i);
			final FloatVector2 point = mapPoint(icon.getPosition(), viewport, area);
			if (point == null) {
				continue;
			}
			dotPaint.setColor(icon.isSelected() ? Colors.pureBlue : Colors.gray53);
			// Live icons get a 6 dp radius, the others 4 dp.
			canvas.drawCircle(point.x, point.y, (float) AppUtils.dpToPx(iconsLive.get(i) ? 6.0f : 4.0f), dotPaint);
		}
	}
}
