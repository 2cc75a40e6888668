/*
 * Vertical tile showing a CalendarDate's day number in a label above an icon. setup must run
 * before bind or setIcon, because only setup creates the label and the icon those methods use.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

final class ValueTileView extends LinearLayout {

	private StyledTextView2 valueLabel;
	private ImageView icon;
	private boolean highlighted;
	private ArrayList<MeterRowList.MeterRow> items;
	private CalendarDate item;
	/**
	 * The context is held weakly. If it has been collected, setup does nothing.
	 */
	private WeakReference<Context> contextRef;

	ValueTileView(Context context) {
		super(context);
		setContextRef(context);
	}

	private Context liveContext() {
		return contextRef != null ? contextRef.get() : null;
	}

	private void setContextRef(Context context) {
		this.contextRef = new WeakReference<Context>(context);
	}

	CalendarDate getItem() { return item; }

	void setup(boolean allowHighlight) {
		Context context = liveContext();
		// An early return leaves valueLabel, icon and items null, so a later bind or setIcon would
		// act on null views.
		if (context == null) return;

		// vertical layout: value label above icon
		setOrientation(LinearLayout.VERTICAL);

		valueLabel = new StyledTextView2(context);
		valueLabel.setStyle(AppUtils.textStyle(16, false));
		valueLabel.setGravity(Gravity.CENTER);

		// A height of 0 with weight 1 splits the tile's height equally between the label and the
		// icon. The same params object is passed to both addView calls.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);

		addView(valueLabel, layoutParams);

		icon = new ImageView(context);
		addView(icon, layoutParams);
		items = new ArrayList<MeterRowList.MeterRow>();
	}

	boolean isHighlighted() { return highlighted; }

	ArrayList<MeterRowList.MeterRow> getItems() { return items; }

	/**
	 * This only stores the flag, and nothing in this class redraws or restyles the tile from it.
	 */
	void setHighlighted(boolean value) {
		highlighted = value;
	}

	void bind(CalendarDate item, boolean allowsEditing) {
		this.item = item;

		// The label shows the day of the month as a plain integer, for example 7 as "7".
		valueLabel.setText(AppUtils.format("%d", item.getDayOfMonth()));
		// Non-editable dates turn gray. The color is not changed when editing is allowed.
		if (!allowsEditing) valueLabel.setTextColor(Colors.systemGray);
	}

	void setIcon(Drawable image) {
		icon.setImageDrawable(image);
	}

}
