/*
 * Draws one line series point by point on a canvas, smoothing it by joining the midpoints of
 * successive input points. Callers add points with addPoint and end a line with flushPath. Points
 * at or below the baseline are clamped to it and stroked in Colors.defaultRed, and the other
 * points use the current color. Each colour change draws the path built so far and starts a new
 * one, because a Paint's colour applies to a whole path when it is drawn.
 */
package com.lanteza.meter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

class GraphPathRenderer {
	private final Canvas canvas;
	private final float strokeWidth;
	/**
	 * Set by the first addPoint after a flush; while it is false, lastInput holds nothing current.
	 */
	private boolean started;
	/**
	 * True once at least one segment has been added after the first point, which also means
	 * midPoint holds a value.
	 */
	private boolean pending;
	private int color;
	/**
	 * -Float.MAX_VALUE means no point is clamped until setBaseline is called.
	 */
	private float baseline;
	/**
	 * True while the stroke paint is in Colors.defaultRed for a run of clamped points; it lasts
	 * across flushes, so the next line starts in that colour state.
	 */
	private boolean aboveBaseline;
	private final int fillMode;
	private boolean smooth;
	private boolean clipToBottom;
	private boolean mirror;

	final Paint strokePaint;
	final Paint fillPaint;
	private Path currentPath;
	/**
	 * The previous input point, used as the control point of the next curve and as the end point
	 * when flushing.
	 */
	private FloatVector2 lastInput;
	/**
	 * Midpoint between the last two inputs, where the current path ends.
	 */
	private FloatVector2 midPoint;
	
	GraphPathRenderer(Canvas canvas, float strokeWidth) {
		this.canvas = canvas;
		this.strokeWidth = strokeWidth;
		this.started = false;
		this.pending = false;
		this.color = Colors.blackColor;
		this.baseline = -Float.MAX_VALUE;
		this.aboveBaseline = false;
		this.fillMode = 0;
		this.smooth = false;
		this.clipToBottom = false;
		this.mirror = false;
		
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setAntiAlias(true);
		
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		
		currentPath = new SafePath();
	}
	
	/**
	 * Mutates the caller's vector when clamping y. Each call adds a segment from the previous
	 * midpoint to the new midpoint, with the previous input as control. Example: last input (0,10)
	 * and new point (10,20) give midpoint (5,15).
	 */
	void addPoint(FloatVector2 point) {
		if (point.y <= baseline) point.y = baseline;
		
		if (!started) {
			lastInput = point;
			started = true;
			return;
		} else if (clipToBottom  &&  absDiff(point.x, lastInput.x) < 5.0F  &&  absDiff(point.y, lastInput.y) < 5.0F) {
			// Skip points too close to the previous one.
			return;
		}

		FloatVector2 nextInput = point;
		FloatVector2 nextMidPoint = FloatVector2.zero();
		// Midpoint halfway between the previous and the new input, then clamped like the inputs.
		nextMidPoint.x = lastInput.x + (nextInput.x - lastInput.x) / 2;
		nextMidPoint.y = lastInput.y + (nextInput.y - lastInput.y) / 2;
		if (nextMidPoint.y <= baseline) nextMidPoint.y = baseline;
		
		if (pending) {
			// A segment counts as clamped only when the previous midpoint, the new point and the
			// new midpoint all lie at the baseline; any higher point switches back to the normal
			// colour.
			if (midPoint.y <= baseline  &&  nextInput.y <= baseline  &&  nextMidPoint.y <= baseline) {
				if (!aboveBaseline) {
					// The path so far is drawn in its old colour before the paint turns red, and
					// the new path starts at the shared midpoint so the line stays continuous.
					canvas.drawPath(currentPath, strokePaint);
					currentPath = new SafePath();
					currentPath.moveTo(midPoint.x, baseline);
					strokePaint.setColor(Colors.defaultRed);
					aboveBaseline= true;
				}
				// With smooth set the segment is a straight line between midpoints; otherwise it
				// is a quadratic curve bent toward the previous input.
				if (smooth) {
					currentPath.lineTo(nextMidPoint.x, baseline);
				} else {
					currentPath.quadTo(lastInput.x, lastInput.y, nextMidPoint.x, baseline);
				}
			} else {
				if (aboveBaseline) {
					canvas.drawPath(currentPath, strokePaint);
					currentPath = new SafePath();
					currentPath.moveTo(midPoint.x, midPoint.y);
					strokePaint.setColor(color);
					aboveBaseline = false;
				}
				if (smooth) {
					currentPath.lineTo(nextMidPoint.x, nextMidPoint.y);
				} else {
					currentPath.quadTo(lastInput.x, lastInput.y, nextMidPoint.x, nextMidPoint.y);
				}
			}
		} else {
			// Handles the first segment: it starts at the first input itself and runs straight to
			// the first midpoint, since no earlier midpoint exists.
			if (lastInput.y <= baseline  &&  nextMidPoint.y <= baseline) {
				if (!aboveBaseline) {
					strokePaint.setColor(Colors.defaultRed);
					aboveBaseline = true;
				}
				currentPath.moveTo(lastInput.x, baseline);
				currentPath.lineTo(nextMidPoint.x, baseline);
			} else {
				if (aboveBaseline) {
					strokePaint.setColor(color);
					aboveBaseline = false;
				}
				currentPath.moveTo(lastInput.x, lastInput.y);
				currentPath.lineTo(nextMidPoint.x, nextMidPoint.y);
			}
		}
		
		// The new point becomes the control point for the next segment, and pending marks that a
		// path is now open.
		lastInput = nextInput;
		midPoint = nextMidPoint;
		pending = true;
	}
	
	/**
	 * Ends the current line. After two or more points it adds a straight piece from the last
	 * midpoint to the last input and draws the path. After one point it draws a dot instead. With
	 * no points it does nothing.
	 */
	void flushPath() {
		if (!started) return;
		
		if (pending) {
			if (midPoint.y <= baseline  &&  lastInput.y <= baseline) {
				if (!aboveBaseline) {
					canvas.drawPath(currentPath, strokePaint);
					currentPath = new SafePath();
					currentPath.moveTo(midPoint.x, baseline);
					strokePaint.setColor(Colors.defaultRed);
					aboveBaseline = true;
				}
				currentPath.lineTo(lastInput.x, baseline);
			} else {
				if (aboveBaseline) {
					canvas.drawPath(currentPath, strokePaint);
					currentPath = new SafePath();
					currentPath.moveTo(midPoint.x, midPoint.y);
					strokePaint.setColor(color);
					aboveBaseline = false;
				}
				currentPath.lineTo(lastInput.x, lastInput.y);
			}
			canvas.drawPath(currentPath, strokePaint);
			currentPath = new SafePath();
		} else {
			// Dot diameter is the stroke width, doubled unless mirror is set; for example a width
			// of 2 gives a 4-unit oval centred on the point.
			float lineWidth = strokeWidth;
			if (!mirror) lineWidth *= 2;
			
			if (lastInput.y <= baseline) {
				if (!aboveBaseline) {
					canvas.drawPath(currentPath, strokePaint);
					currentPath = new SafePath();
					strokePaint.setColor(Colors.defaultRed);
					aboveBaseline = true;
				}
				// Oval centred at the point's x and the baseline, lineWidth wide and high.
				RectF rect = new RectF(lastInput.x - lineWidth / 2, baseline - lineWidth / 2, lastInput.x - lineWidth / 2 + lineWidth, baseline - lineWidth / 2 + lineWidth);
				fillPaint.setColor(Colors.defaultRed);
				canvas.drawOval(rect, fillPaint);
			} else {
				if (aboveBaseline) {
					canvas.drawPath(currentPath, strokePaint);
					currentPath = new SafePath();
					strokePaint.setColor(color);
					aboveBaseline = false;
				}
				RectF rect = new RectF(lastInput.x - lineWidth / 2, lastInput.y - lineWidth / 2, lastInput.x - lineWidth / 2 + lineWidth, lastInput.y - lineWidth / 2 + lineWidth);
				fillPaint.setColor(color);
				canvas.drawOval(rect, fillPaint);
			}
			
			canvas.drawPath(currentPath, strokePaint);
			currentPath = new SafePath();
		}
		
		// Clearing both flags makes the next addPoint start a new line instead of joining this
		// one.
		started = false;
		pending = false;
	}
	
	void setMirror(boolean value) {
		mirror = value;
	}
	
	void setSmooth(boolean value) {
		smooth = value;
	}
	
	void setClipToBottom(boolean value) {
		clipToBottom = value;
	}
	
	void setColor(int value) {
		// Flushing first draws points added so far in the old colour before the new one takes
		// effect.
		flushPath();
		color = value;
		strokePaint.setColor(value);
	}
	
	void setBaseline(float value) {
		baseline = value;
	}
	
	private float absDiff(float value1, float value2) {
		// Absolute difference, used by the 5-unit closeness test in addPoint.
		return value1 == value2 ? 0 : value1 > value2 ? value1 - value2 : value2 - value1;
	}
}
