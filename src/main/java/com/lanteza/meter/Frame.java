/*
 * A mutable float rectangle stored as an origin and a size, with static factories and RectF-based
 * operations. Instances come only from the factories because the constructor is private. The set
 * operations convert to RectF, let it compute, and build a new Frame from its left, top, width and
 * height. Accessors derive the right, bottom and centre edges from origin and size.
 */
package com.lanteza.meter;

import android.graphics.RectF;
import android.view.View;

final class Frame {
    /**
     * Keeps the size and moves the origin so the centre lands on position; a 10x4 frame centred at
     * (5,5) gets origin (0,3).
     */
    static Frame centerAt(Frame frame, FloatVector2 position) {
        return fromDoubles(position.x - frame.getWidth() / 2.0, position.y - frame.getHeight() / 2.0, frame.getWidth(), frame.getHeight());
    }

    /**
     * Positive values shrink each side; inset(0,0,10,10 frame, 2, 2) yields origin (2,2) and size
     * 6x6, while negative values grow it.
     */
    static Frame inset(Frame frame, float dx, float dy) {
        RectF rect = frame.toRectF();
        rect.inset(dx, dy);
        return Frame.of(rect.left, rect.top, rect.width(), rect.height());
    }

    /**
     * Returns null when the rectangles do not overlap, because RectF.intersect then returns false.
     */
    static Frame intersection(Frame frame1, Frame frame2) {
        RectF rect1 = frame1.toRectF();
        if (rect1.intersect(frame2.toRectF())) {
            return Frame.of(rect1.left, rect1.top, rect1.width(), rect1.height());
        }

        return null;
    }

    /**
     * Narrows each value to float, so doubles beyond float precision are rounded.
     */
    static Frame fromDoubles(double x, double y, double width, double height) {
        return of((float) x, (float) y, (float) width, (float) height);
    }

    static Frame of(float x, float y, float width, float height) {
        Frame frame = new Frame();
        frame.setValues(x, y, width, height);

        return frame;
    }

    private void setValues(float x, float y, float width, float height) {
        origin.x = x;
        origin.y = y;
        size.width = width;
        size.height = height;
    }

    /**
     * RectF.union ignores an empty argument and adopts the argument when the first rect is empty,
     * so an empty frame does not stretch the result towards its origin.
     */
    static Frame union(Frame frame1, Frame frame2) {
        RectF frame = frame1.toRectF();
        frame.union(frame2.toRectF());
        return Frame.of(frame.left, frame.top, frame.width(), frame.height());
    }

    static Frame empty() {
        return of(0, 0, 0, 0);
    }

    /**
     * The fields are final, but their components are written in place by setValues.
     */
    final FloatVector2 origin = FloatVector2.zero();
    final SizeF size = SizeF.zero();

    float getHeight() {
        return size.height;
    }

    float getRight() {
        return origin.x + size.width;
    }

    float getBottom() {
        return origin.y + size.height;
    }

    float getCenterX() {
        return origin.x + size.width / 2;
    }

    float getCenterY() {
        return origin.y + size.height / 2;
    }

    float getLeft() {
        return origin.x;
    }

    float getTop() {
        return origin.y;
    }

    float getWidth() {
        return size.width;
    }

    boolean isInvalid() {
        // The NaN checks are needed because a NaN size makes both comparisons in isEmpty() false.
        return isEmpty() || Float.isNaN(origin.x) || Float.isNaN(origin.y) || Float.isNaN(size.width) || Float.isNaN(size.height);
    }

    boolean isEmpty() {
        return size.width <= 0 || size.height <= 0;
    }

    boolean isZero() {
        // Only the all-zero frame qualifies, for example the one empty() returns; any other empty
        // frame gives false.
        return origin.x == 0f && origin.y == 0 && size.width == 0 && size.height == 0f;
    }

    private Frame() {
    }

    RectF toRectF() {
        return new RectF(origin.x, origin.y, origin.x + size.width, origin.y + size.height);
    }

    void layoutView(View view) {
        // Each edge is truncated after the float sum, so origin 0.6 with width 0.6 lays out from 0
        // to 1.
        view.layout((int) origin.x, (int) origin.y, (int) (origin.x + size.width), (int) (origin.y + size.height));
    }
}
