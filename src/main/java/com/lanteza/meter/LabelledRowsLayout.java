/*
 * Vertical layout of label and value rows. addRow builds a LabelPairLayout with a StyledTextView2
 * on each side, and addRows feeds pairs from two lists. The context is held weakly; once it is
 * gone, addRow adds nothing and returns null. The highlight flag and column weight are copied into
 * each row at creation time.
 */
package com.lanteza.meter;

import android.content.Context;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

// Support class for AbstractStatsView
final class LabelledRowsLayout extends LinearLayout {
	private static final int ROW_PADDING = AppUtils.dpToPx(4.0f);

	/**
	 * When the referent has been cleared, currentContext returns null and addRow becomes a no-op.
	 */
	private WeakReference<Context> contextRef;
	private float columnWeight;
	/**
	 * Affects only rows added after it is set; existing rows keep their earlier state.
	 */
	private boolean highlighted;

	/**
	 * Keeps both text views of a row, but exposes only the value view, so callers can update a
	 * value in place.
	 */
	static final class Row {
		private final StyledTextView2 labelView;
		private final StyledTextView2 valueView;

		Row(StyledTextView2 labelView, StyledTextView2 valueView) {
			this.labelView = labelView;
			this.valueView = valueView;
		}

		StyledTextView2 getValueView() {
			return valueView;
		}
	}

	LabelledRowsLayout(Context context) {
		super(context);
		init(context);
	}

	private Context currentContext() {
		return this.contextRef != null ? this.contextRef.get() : null;
	}

	private void init(Context context) {
		this.contextRef = new WeakReference<>(context);
		setOrientation(LinearLayout.VERTICAL);
	}

	Row addRow(String labelText, String valueText) {
		Row row = null;
		Context context = currentContext();

		if (context != null) {
			LabelPairLayout layout = new LabelPairLayout(context);

			layout.setWeight(this.columnWeight);
			layout.setHighlighted(this.highlighted);
			// Each pair spans the full width and takes the height of its content.
			addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			StyledTextView2 labelView = new StyledTextView2(context);
			layout.setLeftView(labelView);
			labelView.setText(labelText);

			StyledTextView2 valueView = new StyledTextView2(context);
			layout.setRightView(valueView);
			valueView.setText(valueText);

			row = new Row(labelView, valueView);
		}

		return row;
	}

	void addRows(ArrayList<String> labels, ArrayList<String> values) {
		// Pairs up to the shorter list. For example, 3 labels and 2 values add 2 rows and ignore
		// the third label.
		int count = Math.min(labels.size(), values.size());

		for (int i = 0; i < count; i++) {
			addRow(labels.get(i), values.get(i));
		}
	}

	/**
	 * Removes every child view, including any added outside addRow.
	 */
	void clearRows() {
		removeAllViews();
	}

	void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}
}
