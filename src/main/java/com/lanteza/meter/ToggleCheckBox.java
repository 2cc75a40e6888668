/*
 * Switch that lets its listener veto each change. When the listener returns false, the switch is
 * set back to its previous state.
 */
package com.lanteza.meter;

import android.content.Context;
import android.widget.CompoundButton;

final class ToggleCheckBox extends androidx.appcompat.widget.SwitchCompat {

	private ToggleCheckBox.CheckedChangeListener listener;

	ToggleCheckBox(Context context) {
		super(context);
		installListener(context);
	}

	private void installListener(Context context) {
		setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// With no listener set, every change is accepted.
				if (listener != null) {
					if (!listener.onCheckedChange(ToggleCheckBox.this, isChecked)) {
						// Reverting calls setChecked, which fires this callback again with the
						// restored value.
						setChecked(!isChecked);
					}
				}
			}
		});
	}

	boolean isOn() { return isChecked(); }
	void setListener(ToggleCheckBox.CheckedChangeListener listener) { this.listener = listener; }
	/**
	 * Both programmatic setters go through setChecked, so the listener is consulted for them too.
	 */
	void setOn(boolean value) { setChecked(value); }
	/**
	 * The second argument is not used.
	 */
	void setOnWithFlag(boolean value, boolean ignored) { setChecked(value); }

	/**
	 * Return true to accept the new state, or false to have the switch flip back.
	 */
	abstract static class CheckedChangeListener {
		abstract boolean onCheckedChange(ToggleCheckBox control, boolean isChecked);
	}
}
