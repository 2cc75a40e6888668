/*
 * Grows a frame so that its measured extent reaches a minimum area, then adds a margin. fitFrame
 * measures a frame through computeCenter, which averages edge lengths that
 * AppUtils.distanceBetween reports between the four corners. It then scales width and height so
 * the measured product reaches the minimum while keeping the measured aspect. frameAt wraps a
 * point in a zero-size frame and fits it.
 */
package com.lanteza.meter;

final class LayoutUtil {

    /// <summary>
    ///  Enlarge the given frame to a minimum area and add a margin around it.
    /// </summary>
    static Frame fitFrame(Frame rect, boolean airplaneMode) {
        if (rect.isZero())
            return rect;

        // Target minimum for the product of the measured horizontal and vertical extents.
        final float maxArea = airplaneMode ? 400_000.0f : 200_000.0f;

        final Frame frame;
        if (rect.isEmpty()) {
            // An empty frame is measured as a tiny square at its origin; the result is scaled so
            // each measured side becomes the square root of maxArea, centred on the origin.
            final float size = 0.001f;
            Frame validRect = Frame.of(rect.origin.x, rect.origin.y, size, size);
            CenterPoint pt = new CenterPoint();
            computeCenter(validRect, pt);
            float root = (float) Math.sqrt(maxArea);
            float width =  (float) (size / pt.getCenterX() * root);
            float height =  (float) (size / pt.getCenterY() * root);
            frame = Frame.fromDoubles(rect.origin.x - width / 2.0, rect.origin.y - height / 2.0, width, height);
        } else {
            CenterPoint pt = new CenterPoint();
            computeCenter(rect, pt);

            if ((float)(pt.centerX * pt.centerY) < maxArea) {
                // indent times indent2 equals maxArea, and their ratio matches centerX to centerY.
                // For maxArea 200000, centerX 100 and centerY 400: indent ≈ 223.6 and indent2 ≈
                // 894.4, so both sides grow about 2.24 times.
                float indent = (float) Math.sqrt(maxArea * pt.centerX / pt.centerY);
                float indent2 = (float) (pt.centerY * indent / pt.centerX);

                float width =  (float) (rect.getWidth() / pt.centerX * indent);
                float height =  (float) (rect.getHeight() / pt.centerY * indent2);

                frame = Frame.fromDoubles(rect.getCenterX() - width / 2.0, rect.getCenterY() - height / 2.0, width, height);
            } else
                frame = rect;
        }

        // blow up by 10% margin
        if (frame.getWidth() / rect.getWidth() < 1.1f ||
           frame.getHeight() / rect.getHeight() < 1.1f) {
            // When either side grew by less than 10%, an unchanged frame included, negative insets
            // of 5% of the original width and height are applied.
            return Frame.inset(frame, -(rect.getWidth() * 0.1f / 2.0f), -(rect.getHeight() * 0.1f / 2.0f));
        }
        return frame;

    }

    static void computeCenter(Frame rect, CenterPoint point) {
        LayoutUtil.Corners c = new LayoutUtil.Corners();

        computeCorners(rect, c);

        // centerX is the mean of the top and bottom edge lengths and centerY the mean of the left
        // and right ones, not a midpoint.
        point.centerX = (c.right + c.left) / 2.0;
        point.centerY = (c.top + c.bottom) / 2.0;
    }

        private static void computeCorners(Frame rect, Corners c) {

        final double left = rect.getLeft();
        final double top = rect.getTop();
        final double right = rect.getRight();
        final double bottom = rect.getBottom();

        // this index assumes top left, top right, bottom left, bottom right one dimensional ordering
        // if rect is 0 width or height this will compute a 0 length result.
        TrackPoint[] corners = new TrackPoint[4];

        corners[0] = new TrackPoint(top, left);
        corners[1] = new TrackPoint(top, right);
        corners[2] = new TrackPoint(bottom, left);
        corners[3] = new TrackPoint(bottom, right);

        // left and right hold horizontal edge lengths, top and bottom hold vertical ones.
        c.left = AppUtils.distanceBetween(corners[1], corners[0]);

        c.top = AppUtils.distanceBetween(corners[2], corners[0]);

        c.bottom = AppUtils.distanceBetween(corners[3], corners[1]);

        c.right = AppUtils.distanceBetween(corners[3], corners[2]);
    }

    static final class Corners {
        private double top;
        double right;
        private double bottom;
        private double left;
    }

    static final class CenterPoint {
        private double centerX;
        private double centerY;

        double getCenterX() {
            return centerX;
        }

        double getCenterY() {
            return centerY;
        }
    }

    static Frame frameAt(FloatVector2 center, boolean airplaneMode) {
        return fitFrame(Frame.fromDoubles(center.x, center.y, 0, 0), airplaneMode);
    }
}
