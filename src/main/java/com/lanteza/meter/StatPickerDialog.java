package com.lanteza.meter;

import android.content.Context;

import java.util.ArrayList;

/**
 * Picks one stat for a slot of a stats layout, such as the top-left and bottom-left stats of a run
 * row. The stats are named for the activity type; the chosen one goes to the listener.
 */
final class StatPickerDialog {
	private final ChoiceDialog2 dialog;
	/**
	 * Empty by default, so show without setStats adds no items.
	 */
	private ArrayList<MetricType4> stats = new ArrayList<>();
	private ActivityTypeInfo type;
	private MetricType4 selectedStat;
	private String layoutKey;
	private StatListener listener;

	StatPickerDialog(Context context) {
		dialog = new ChoiceDialog2(context);
	}

	void setStats(ArrayList<MetricType4> stats) {
		this.stats = stats;
	}

	void setTitle(CharSequence title) {
		dialog.setTitle(title);
	}

	void setType(ActivityTypeInfo type) {
		this.type = type;
	}

	void setSelectedStat(MetricType4 stat) {
		selectedStat = stat;
	}

	void setLayoutKey(String layoutKey) {
		this.layoutKey = layoutKey;
	}

	void setListener(StatListener listener) {
		this.listener = listener;
	}

	void show() {
		// Items are added on each call to a dialog made once in the constructor, so show is meant
		// to run once per instance.
		for (MetricType4 stat : stats) {
			dialog.addItem(stat.getCode(), AppUtils.getMetricLabel(stat, type));
		}
		dialog.setListener(new ChoiceDialog2.ChoiceDialogListener() {
			@Override
			void onChoiceSelected(int choice) {
				// The choice is stored before the listener runs, so getSelectedChoice already
				// reports it during the callback.
				selectedStat = MetricType4.fromCode(choice);
				AppLog.logFormatted("StatPickerDialog", "%s, %s", layoutKey, selectedStat);
				if (listener != null) {
					listener.onStatSelected(selectedStat);
				}
			}

			@Override
			Integer getSelectedChoice() {
				// Null while no stat is chosen, so no item is marked.
				return selectedStat != null ? selectedStat.getCode() : null;
			}
		});
		dialog.show();
	}

	abstract static class StatListener {
		abstract void onStatSelected(MetricType4 metricType);
	}
}
