/*
 * A horizontal row of round dots that marks the current page. setCount rebuilds one ImageView per
 * page, setSelected recolours them, and setActive switches between two colour pairs. The selection
 * index survives rebuilds because setCount re-applies it after adding the views.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

final class PageIndicator extends LinearLayout
{
	/**
	 * Held weakly; if the context is gone, setCount leaves the row empty.
	 */
	private WeakReference<Context> contextRef;

	private int selectedIndex;

	private boolean active;

	PageIndicator(Context context)
	{
		super(context);
		this.init(context);
	}

	private Context getReferencedContext()
	{
		return this.contextRef != null ? this.contextRef.get() : null;
	}

	private void init(Context context)
	{
		this.contextRef = new WeakReference<Context>(context);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER);
		// -1 highlights no dot.
		this.selectedIndex = -1;
		this.active = false;
	}

	void setActive(boolean active)
	{
		this.active = active;
		this.setSelected(this.selectedIndex);
	}

	void setSelected(int index)
	{
		this.selectedIndex = index;

		// update highlighting
		int count = this.getChildCount();
		for (int i = 0; i < count; i++)
		{
			ImageView indicator = (ImageView)this.getChildAt(i);
			ShapeDrawable dot = (ShapeDrawable)indicator.getBackground();
			// Selected dots are gray70p when active and gray50p otherwise; the rest are gray40p
			// when active and gray80p otherwise.
			int color = (i == index) ? (this.active ? Colors.gray70p : Colors.gray50p) : (this.active ? Colors.gray40p : Colors.gray80p);
			dot.getPaint().setColor(color);
			// Changing the paint colour needs an invalidate for the dot to redraw.
			indicator.invalidateDrawable(dot);
		}
	}

	void setCount(int count)
	{
		this.removeAllViews();
		final int size = AppUtils.dpToPx(PageIndicator.SIZE_DP);
		int spacingX = AppUtils.dpToPx(PageIndicator.SPACING_X_DP);
		int spacingY = AppUtils.dpToPx(PageIndicator.SPACING_Y_DP);
		// Above 15 dots the side margin shrinks to two thirds with integer division; for example,
		// 15 px becomes 10.
		if (count > PageIndicator.LIMITED_COUNT)
			spacingX = spacingX * 2 / 3;

		Context context = this.getReferencedContext();
		if (context != null)
		{
			for (int i = 0; i < count; i++)
			{
				ImageView indicator = new ImageView(context);
				ShapeDrawable dot = new ShapeDrawable(new OvalShape());
				indicator.setBackground(dot);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
				// The bottom margin is half the top margin.
				params.setMargins(spacingX, spacingY, spacingX, spacingY / 2);
				indicator.setLayoutParams(params);

				this.addView(indicator);
			}
		}

		// update highlighting
		this.setSelected(this.selectedIndex);
	}

	////////////////////////////////////////////////////////////////////////////////

	private static final float LIMITED_COUNT = 15;

	/**
	 * Sizes are in dp and are converted with dpToPx on each setCount.
	 */
	private static final float SIZE_DP = 8;

	private static final float SPACING_X_DP = 5;

	private static final float SPACING_Y_DP = 4;
}
