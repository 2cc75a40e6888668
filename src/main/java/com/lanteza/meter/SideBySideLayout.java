/*
 * Lays out two child views on one row, the first against the left edge and the second against the
 * right, each centered vertically. onMeasure measures both at up to the full width. If they would
 * not fit side by side, it remeasures one or both at an exact width. onLayout then places the
 * views held by the two setters from their measured sizes.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

class SideBySideLayout extends ViewGroup {

    /**
     * Set only through the setters, which also add the view as a child.
     */
    private View firstView;
    private View secondView;

    SideBySideLayout(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
    }

    void setFirstView(View child) {
        // Replacing a view removes the old child first, so each slot holds one child.
        if (firstView != null) {
            removeView(firstView);
        }
        firstView = child;
        addView(child);
    }

    void setSecondView(View child) {
        if (secondView != null) {
            removeView(secondView);
        }
        secondView = child;
        addView(child);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Nothing is placed until there are two children. Positions are relative to this layout,
        // so width and height come from the bound differences.
        if (getChildCount() >= 2) {
            int width = r - l;
            int height = b - t;
            int firstWidth = firstView.getMeasuredWidth();
            int firstHeight = firstView.getMeasuredHeight();
            int secondWidth = secondView.getMeasuredWidth();
            int secondHeight = secondView.getMeasuredHeight();
            // Vertical centering uses integer division: in a 100 px tall row, a 45 px view starts
            // at 27.
            int firstTop = (height - firstHeight) / 2;
            firstView.layout(0, firstTop, 0 + firstWidth, firstTop + firstHeight);
            int secondTop = (height - secondHeight) / 2;
            // The second view's right edge meets this layout's right edge, so any spare width
            // falls between the two views.
            secondView.layout(width - secondWidth, secondTop, width, secondTop + secondHeight);
        }
    }

    @Override
    protected void onMeasure(int wms, int hms) {
        if (firstView != null && secondView != null) {
            int totalWidth = MeasureSpec.getSize(wms);
            // AT_MOST lets each child report its natural width, up to the whole row.
            int childWidthSpec = MeasureSpec.makeMeasureSpec(totalWidth, MeasureSpec.AT_MOST);
            LayoutParams firstLayoutParams = firstView.getLayoutParams();
            MarginLayoutParams firstMargins = (firstLayoutParams instanceof MarginLayoutParams) ? (MarginLayoutParams)firstLayoutParams : null;
            // Views with margin params are measured with their margins counted, and widthUsed and
            // heightUsed are 0 here.
            if (firstMargins != null) {
                measureChildWithMargins(firstView, childWidthSpec, 0, hms, 0);
            } else {
                measureChild(firstView, childWidthSpec,  hms);
            }
            int firstWidth = firstView.getMeasuredWidth();
            int firstHeight = firstView.getMeasuredHeight();
            LayoutParams secondLayoutParams = secondView.getLayoutParams();
            MarginLayoutParams secondMargins = (secondLayoutParams instanceof MarginLayoutParams) ? (MarginLayoutParams)secondLayoutParams : null;
            if (secondMargins != null) {
                measureChildWithMargins(secondView, childWidthSpec, 0, hms, 0);
            } else {
                measureChild(secondView, childWidthSpec,  hms);
            }
            int secondWidth = secondView.getMeasuredWidth();
            int secondHeight = secondView.getMeasuredHeight();
            // The two views share the row width less TableCell.horizontalMargin.
            int availableWidth = totalWidth - TableCell.horizontalMargin;
            if (firstWidth > 0 && secondWidth > 0 && firstWidth + secondWidth > availableWidth) {
                int halfWidth = availableWidth / 2;
                // With 300 px available, widths 200 and 180 both exceed 150, so each is remeasured
                // at exactly 150. Widths 220 and 100 exceed 300 together, so only the first is
                // remeasured, at 300 - 100 = 200.
                if (firstWidth > halfWidth && secondWidth > halfWidth) {
                    childWidthSpec = MeasureSpec.makeMeasureSpec(halfWidth, MeasureSpec.EXACTLY);
                    if (firstMargins != null) {
                        measureChildWithMargins(firstView, childWidthSpec,  0, hms, 0);
                    } else {
                        measureChild(firstView, childWidthSpec, hms);
                    }
                    firstHeight = firstView.getMeasuredHeight();
                    if (secondMargins != null) {
                        measureChildWithMargins(secondView, childWidthSpec, 0, hms, 0);
                    } else {
                        measureChild(secondView, childWidthSpec, hms);
                    }
                    secondHeight = secondView.getMeasuredHeight();
                } else if (firstWidth > halfWidth) {
                    childWidthSpec = MeasureSpec.makeMeasureSpec(availableWidth - secondWidth, MeasureSpec.EXACTLY);
                    if (firstMargins != null) {
                        measureChildWithMargins(firstView, childWidthSpec,  0, hms, 0);
                    } else {
                        measureChild(firstView, childWidthSpec, hms);
                    }
                    firstHeight = firstView.getMeasuredHeight();
                } else if (secondWidth > halfWidth) {
                    childWidthSpec = MeasureSpec.makeMeasureSpec(availableWidth - firstWidth, MeasureSpec.EXACTLY);
                    if (secondMargins != null) {
                        measureChildWithMargins(secondView, childWidthSpec, 0, hms, 0);
                    } else {
                        measureChild(secondView, childWidthSpec, hms);
                    }
                    secondHeight = secondView.getMeasuredHeight();
                }
            }
            // Height is the taller child's height after any remeasuring, and width takes the spec
            // size whatever its mode.
            setMeasuredDimension(totalWidth, Math.max(firstHeight, secondHeight));
        } else {
            // With either view missing, the base ViewGroup measurement applies.
            super.onMeasure(wms, hms);
        }
    }

}
