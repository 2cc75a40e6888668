/*
 * Single-line text entry dialog. show builds an EditText from the InputType flags, fills it from
 * the callback's current value and wires OK to check the entered text and save it with a changed
 * flag. EditCallback supplies the starting value and both checks. The dialog dismisses when no
 * callback is set or both checks pass. clearState drops the config, callback, input and original
 * text.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

final class TextEditDialog extends AppAlertDialog {
	private InputType config;
	private boolean transformInput;
	private EditCallback listener2;
	private EditText input;
	private String originalText;

	TextEditDialog(final Context context, final InputType config) {
		super(context);
		setConfig(config);
	}

	private String getInputText() {
		final String text = input.getText().toString();
		// Trimming is on unless setTransformInput(false) is called, because setConfig turns it on
		// in the constructor.
		return transformInput ? AppUtils.trim(text) : text;
	}

	private void setConfig(final InputType config) {
		this.config = config;
		transformInput = true;
	}

	void setListener(final EditCallback listener) {
		listener2 = listener;
	}

	void setTransformInput(final boolean transform) {
		transformInput = transform;
	}

	@Override
	public void show() {
		// Without an owner context nothing is built or shown.
		final Context context = getOwnerContext();

		if (context == null) {
			return;
		}

		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		input = new EditText(context);
		input.setInputType(config.getFlags());
		input.setSingleLine();

		final ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(AppUtils.dialogSideMargin, 0, AppUtils.dialogSideMargin, AppUtils.dialogBottomMargin);

		input.setLayoutParams(params);

		layout.addView(input);

		if (listener2 != null) {
			originalText = listener2.getValue();

			// A null current value is shown as empty text, and the caret is placed after its last
			// character.
			if (originalText == null) {
				originalText = "";
			}

			input.setText(originalText);
			input.setSelection(originalText.length());
		}

		setView(layout);

		setNegativeLabel(AppUtils.localize("Cancel"));
		setPositiveLabel(AppUtils.localize("OK"));

		// The OK handler is set after super.show(). It calls dismiss only while exit stays true,
		// so a rejected value leaves the dialog open.
		super.show();

		getPositiveButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				boolean exit = true;
				if (listener2 != null) {
					final String value = getInputText();

					// validate runs first and canSave only if validate passes; either returning
					// false skips save and keeps the dialog open.
					if (!listener2.validate(value) || !listener2.canSave(value)) {
						exit = false;
					} else {
						// Compares the text as read, trimmed by default, against the text first
						// shown: original "abc" and typed "abc " give "abc", so changed is false.
						final boolean changed = value == null && originalText != null || value != null && originalText == null
								|| value != null && originalText != null && value.compareTo(originalText) != 0;

						listener2.save(value, changed);
					}
				}

				if (exit) {
					dismiss();
				}
			}
		});

		final Window window = getWindow();
		if (window != null) {
			// Asks for the soft keyboard to stay visible while the dialog is shown.
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	@Override
	void clearState() {
		config = null;
		listener2 = null;
		input = null;
		originalText = null;

		super.clearState();
	}

	/**
	 * getValue supplies the starting text, validate and canSave must both pass before saving, and
	 * save gets the final text and whether it differs from the start. validate accepts everything
	 * unless overridden.
	 */
	abstract static class EditCallback {
		abstract boolean canSave(String value);

		boolean validate(final String value) {
			return true;
		}

		abstract String getValue();

		abstract void save(String value, boolean changed);
	}

	/**
	 * The text form of EditCallback: getText gives the starting text and saveText gets the new
	 * text with the changed flag.
	 */
	abstract static class TextEditListener extends EditCallback {
		boolean isValid(final String text) {
			return true;
		}

		abstract String getText();

		abstract void saveText(String text, boolean changed);

		@Override
		boolean canSave(final String value) {
			return isValid(value);
		}

		@Override
		String getValue() {
			return getText();
		}

		@Override
		void save(final String value, final boolean changed) {
			saveText(value, changed);
		}
	}
}
