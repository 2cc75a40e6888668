/*
 * Horizontal row of two text views: a left one sized to its text and aligned to its end, and a
 * right one that takes the remaining width. Each setter swaps its view and restyles both views
 * through layoutViews().
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

final class SplitRowLayout extends LinearLayout {

    private StyledTextView2 leftView;
    private StyledTextView2 rightView;

    SplitRowLayout(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
    }

    private void layoutViews() {
        if (leftView != null) {
            leftView.setGravity(Gravity.END);
            leftView.setStyle(TableCell.textFontForStyle(TableCell.CellStyle.Value2));
            leftView.setTextColor(TableCell.normalDetailColor(TableCell.CellStyle.Value2));
            LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Each view gets half the horizontal margin on its inner side, so the gap between them
            // is one full margin, one pixel less when the margin is odd.
            layoutParams.setMargins(0, 0, TableCell.horizontalMargin / 2, 0);
            leftView.setLayoutParams(layoutParams);
        }
        if (rightView != null) {
            rightView.setGravity(Gravity.START);
            rightView.setStyle(TableCell.detailFontFor(TableCell.CellStyle.Value2));
            rightView.setTextColor(TableCell.normalTextColor(TableCell.CellStyle.Value2));
            // Zero width with weight 1 lets the right view fill whatever width the left view
            // leaves.
            LayoutParams layoutParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            layoutParams.setMargins(TableCell.horizontalMargin / 2, 0, 0, 0);
            rightView.setLayoutParams(layoutParams);
        }
    }

    void setLeftView(StyledTextView2 val) {
        if (leftView != null) {
            removeView(leftView);
        }
        leftView = val;
        layoutViews();
        // The new view is appended, so a replaced left view ends up after the right one. Child
        // order follows the order of the setter calls.
        addView(leftView);
    }

    void setRightView(StyledTextView2 val) {
        if (rightView != null) {
            removeView(rightView);
        }
        rightView = val;
        layoutViews();
        addView(rightView);
    }

}
