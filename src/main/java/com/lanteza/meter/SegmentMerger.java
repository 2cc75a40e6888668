/*
 * Renderer that collapses runs of points lying near a vertical or horizontal line through a
 * segment's first point, within a 0.5 tolerance, before passing them to the base renderer.
 * addPoint opens a segment at the first point and widens its min/max range while points keep
 * matching the locked axis. It flushes when a point matches neither axis or only the other one.
 * flushSegment emits the start point and, for a collapsed run, a separate two-point path across
 * the range followed by the last kept point. flushPath has to end each path so the open segment is
 * emitted.
 */
package com.lanteza.meter;

import android.graphics.Canvas;

final class SegmentMerger extends GraphPathRenderer
{
    private final float tolerance = 1.0f / 2.0f;

    SegmentMerger(Canvas canvas, float scale)
    {
        super(canvas, scale);
    }

    private void flushSegment()
    {
        if (!inSegment)
            return;

        // The start point is emitted even when the segment holds only that point.
        super.addPoint(segmentStart);

        if (vertical || horizontal)
        {
            // Ends the current path first so the range line is drawn as its own path. pendingPoint
            // then starts the following path.
            super.flushPath();

            if (vertical)
            {
                FloatVector2 extreme1 = FloatVector2.of(segmentStart.x, minY);
                FloatVector2 extreme2 = FloatVector2.of(segmentStart.x, maxY);
                super.addPoint(extreme1);
                super.addPoint(extreme2);
                super.flushPath();
            }
            else if (horizontal)
            {
                FloatVector2 extreme1 = FloatVector2.of(minX, segmentStart.y);
                FloatVector2 extreme2 = FloatVector2.of(maxX, segmentStart.y);
                super.addPoint(extreme1);
                super.addPoint(extreme2);
                super.flushPath();
            }

            super.addPoint(pendingPoint);
        }

        inSegment = false;
        vertical = false;
        horizontal = false;
    }

    private void beginSegment(FloatVector2 point)
    {
        segmentStart = point;
        minX = maxX = segmentStart.x;
        minY = maxY = segmentStart.y;
        inSegment = true;
        vertical = false;
        horizontal = false;
    }

    private float absDiff(float a, float b)
    {
        if (a == b)
            return 0.0f;
        return a > b ? a - b : b - a;
    }

    @Override
    protected void addPoint(FloatVector2 point)
    {
        if (!inSegment)
        {
            beginSegment(point);
            return;
        }

        boolean xMatch = absDiff(point.x, segmentStart.x) <= tolerance;
        boolean yMatch = absDiff(point.y, segmentStart.y) <= tolerance;

        // A point off both lines ends the segment and becomes the start of a new one.
        if (!xMatch && !yMatch)
        {
            flushSegment();
            beginSegment(point);
            return;
        }

        // Points within tolerance on both axes are dropped. For example, (10.3, 9.8) is dropped
        // against a start of (10, 10).
        if (xMatch && yMatch)
            return;

        // Once a segment is vertical, a point off its x line ends it, even if that point matches
        // the y line.
        if (vertical)
        {
            if (xMatch)
            {
                if (point.y < minY)
                    minY = point.y;
                if (point.y > maxY)
                    maxY = point.y;
                pendingPoint = point;
            }
            else
            {
                flushSegment();
                beginSegment(point);
            }
            return;
        }

        if (horizontal)
        {
            if (yMatch)
            {
                if (point.x < minX)
                    minX = point.x;
                if (point.x > maxX)
                    maxX = point.x;
                pendingPoint = point;
            }
            else
            {
                flushSegment();
                beginSegment(point);
            }
            return;
        }

        // The first single-axis match fixes the direction. For example, start (10, 10) followed by
        // (10.2, 25) becomes vertical with a y range of 10 to 25.
        if (xMatch)
        {
            if (!vertical)
            {
                vertical = true;
                verticalDirection = point.y >= segmentStart.y;
            }
            if (point.y < minY)
                minY = point.y;
            if (point.y > maxY)
                maxY = point.y;
            pendingPoint = point;
        }
        else if (yMatch)
        {
            if (!horizontal)
            {
                horizontal = true;
                horizontalDirection = point.x >= segmentStart.x;
            }
            if (point.x < minX)
                minX = point.x;
            if (point.x > maxX)
                maxX = point.x;
            pendingPoint = point;
        }
    }

    @Override
    protected void flushPath()
    {
        flushSegment();
        super.flushPath();
    }

    private final float unitScale = 1.0f;
    private float maxY;
    private float minY;
    private float maxX;
    private float minX;
    FloatVector2 pendingPoint;
    private boolean verticalDirection;
    private boolean horizontalDirection;
    private boolean inSegment = false;
    private boolean vertical = false;
    private boolean horizontal = false;
    private FloatVector2 segmentStart;
}
