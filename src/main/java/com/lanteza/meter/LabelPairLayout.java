/*
 * Horizontal row of two styled text views. The left view is end-aligned and takes the weight
 * fraction of the width; the right view is start-aligned and takes the rest, with a margin on each
 * view's inner side. applyStyles re-applies fonts, colors and layout params to whichever views are
 * set. Each setter except setHighlighted calls it, so a highlight change shows only at the next
 * setLeftView, setRightView or setWeight call.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

final class LabelPairLayout extends LinearLayout
{
    private StyledTextView2 leftView;
    private StyledTextView2 rightView;
    private float weight;
    private boolean highlighted;

    LabelPairLayout(Context context)
    {
        super(context);
        init(context);
    }

    private void init(Context context)
    {
        // By default the left view gets a third of the width and the right view two thirds.
        weight = 1f / 3f;
        setOrientation(HORIZONTAL);
    }

    private void applyStyles()
    {
        if (leftView != null) {
            leftView.setGravity(Gravity.END);
            leftView.setStyle(TableCell.textFontForStyle(TableCell.CellStyle.Value2));
            final int textColor = highlighted
                    ? TableCell.selectedDetailColor(TableCell.CellStyle.Value2)
                    : TableCell.normalDetailColor(TableCell.CellStyle.Value2);
            leftView.setTextColor(textColor);
            // A zero width plus a weight lets LinearLayout split the width by weight, so weight
            // 0.25 gives the left view 25% and the right view 75%.
            final LayoutParams leftLayout = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
            leftLayout.setMargins(0, 0, TableCell.horizontalMargin, 0);
            leftView.setLayoutParams(leftLayout);
        }
        if (rightView != null) {
            rightView.setGravity(Gravity.START);
            rightView.setStyle(TableCell.detailFontFor(TableCell.CellStyle.Value2));
            final int textColor = highlighted
                    ? TableCell.selectedTextColor(TableCell.CellStyle.Value2)
                    : TableCell.normalTextColor(TableCell.CellStyle.Value2);
            rightView.setTextColor(textColor);
            final LayoutParams rightLayout = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1 - weight);
            rightLayout.setMargins(TableCell.horizontalMargin, 0, 0, 0);
            rightView.setLayoutParams(rightLayout);
        }
    }

    void setHighlighted(boolean value)
    {
        highlighted = value;
    }

    void setLeftView(StyledTextView2 value)
    {
        // The old view is removed first so the row never holds two left views. addView appends, so
        // a replaced left view ends up after the right view in child order.
        if (null != leftView) {
            removeView(leftView);
        }
        leftView = value;
        applyStyles();
        addView(leftView);
    }

    void setWeight(float value)
    {
        // Values at or outside 0 and 1 are ignored, so neither view's share ever reaches zero.
        if (value > 0 && value < 1) {
            weight = value;
            applyStyles();
        }
    }

    void setRightView(StyledTextView2 value)
    {
        if (null != rightView) {
            removeView(rightView);
        }
        rightView = value;
        applyStyles();
        addView(rightView);
    }
}
