package com.lanteza.meter;

import android.content.Context;
import android.view.View;

/**
 * Table row with a switch as its accessory. Tapping the row reports onClick; flipping the switch
 * reports onToggle, and a false answer puts the switch back.
 */
final class SwitchCell extends TableCell {
	private final ToggleCheckBox toggle;
	private SwitchListener listener;

	SwitchCell(Context context) {
		super(context);
		toggle = new ToggleCheckBox(context);
		toggle.setListener(new ToggleCheckBox.CheckedChangeListener() {
			@Override
			boolean onCheckedChange(ToggleCheckBox control, boolean isChecked) {
				// The listener is read at each change, so one set after construction still
				// applies. With none, every change is accepted.
				return listener == null || listener.onToggle(SwitchCell.this, isChecked);
			}
		});
		setAccessoryView(toggle);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With no listener a tap does nothing.
				if (listener != null) {
					listener.onClick(SwitchCell.this);
				}
			}
		});
	}

	void setOn(boolean on) {
		toggle.setOn(on);
	}

	void setSwitchListener(SwitchListener listener) {
		this.listener = listener;
	}

	abstract static class SwitchListener {
		abstract void onClick(SwitchCell cell);

		abstract boolean onToggle(SwitchCell cell, boolean on);
	}
}
