/*
 * Modal picker for a duration in whole seconds, split into an hours wheel (0 to 99), a minutes
 * wheel and a seconds wheel. show first calls the listener's onShowing, then builds fresh pickers
 * seeded from the stored total. On OK it folds the wheels back into seconds, stores the result and
 * reports through onValueSet whether the value differs. Cancel leaves the stored total alone and
 * sends no callback. clearState drops the listener and pickers but keeps the total, so getDuration
 * still answers afterwards.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

public final class DurationPickerDialog extends AppAlertDialog {

    /**
     * Zero-pads to two digits, so 5 becomes 05; it is applied only to minutes and seconds, so
     * hours show unpadded.
     */
    private static final NumberPicker.Formatter TWO_DIGIT_FORMATTER =
            new NumberPicker.Formatter() {
                @Override
                public String format(int value) {
                    return AppUtils.format("%02d", value);
                }
            };

    private DurationListener durationListener;

    private NumberPicker hoursPicker;
    private NumberPicker minutesPicker;
    private NumberPicker secondsPicker;

    /**
     * Holds the last set or confirmed duration in seconds; it may carry a fraction, which show
     * rounds to the nearest second.
     */
    private double totalSeconds;

    DurationPickerDialog(Context context) {
        super(context);
    }

    /**
     * Only valid while the pickers built by show exist. For example 1, 2, 3 gives 3600 + 120 + 3 =
     * 3723; the largest reachable value is 359999.
     */
    private double readDuration() {
        int hours = hoursPicker.getValue();
        int minutes = minutesPicker.getValue();
        int seconds = secondsPicker.getValue();
        return hours * 3600 + minutes * 60 + seconds;
    }

    void setListener(DurationListener listener) {
        this.durationListener = listener;
    }

    void setDuration(double durationSeconds) {
        totalSeconds = durationSeconds;
    }

    double getDuration() {
        return totalSeconds;
    }

    @Override
    public void show() {
        Context context = getContext();
        // Without a context nothing is built and onShowing is not called.
        if (context == null) return;

        if (durationListener != null) {
            // onShowing runs before any view is built, so the listener can still call setDuration and
            // have the pickers start from that value.
            durationListener.onShowing(this);
        }

        // Set up main layout

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout controlsLayout = new LinearLayout(context);
        controlsLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams controlsLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        controlsLayoutParams.setMargins(AppUtils.sideMargin, 0, AppUtils.sideMargin, 0);
        mainLayout.addView(controlsLayout, controlsLayoutParams);

        // Set up numeric pickers

        LinearLayout.LayoutParams pickerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1);
        // The labels below use the same weight and end margin, so each label lines up with its
        // picker column.
        pickerParams.setMargins(0, 0, AppUtils.MARGIN_INNER, 0);

        hoursPicker = new NumberPicker(AppUtils.themedContext(context));
        controlsLayout.addView(hoursPicker, pickerParams);
        hoursPicker.setMinValue(0);
        hoursPicker.setMaxValue(99);
        hoursPicker.setFocusableInTouchMode(true);

        minutesPicker = new NumberPicker(AppUtils.themedContext(context));
        controlsLayout.addView(minutesPicker, pickerParams);
        minutesPicker.setMinValue(0);
        minutesPicker.setMaxValue(59);
        minutesPicker.setFormatter(TWO_DIGIT_FORMATTER);
        minutesPicker.setFocusableInTouchMode(true);

        secondsPicker = new NumberPicker(AppUtils.themedContext(context));
        controlsLayout.addView(secondsPicker, pickerParams);
        secondsPicker.setMinValue(0);
        secondsPicker.setMaxValue(59);
        secondsPicker.setFormatter(TWO_DIGIT_FORMATTER);
        secondsPicker.setFocusableInTouchMode(true);

        // 359999 is 99:59:59, the most the wheels can show, so any larger total sets every wheel
        // to its maximum instead of exceeding the hours range.
        if (totalSeconds > 359999) {
            hoursPicker.setValue(99);
            minutesPicker.setValue(59);
            secondsPicker.setValue(59);
        } else {
            // Adding 0.5 before truncating rounds to the nearest second: 3722.6 becomes 3723,
            // which gives 3 seconds, 2 minutes and 1 hour.
            int value = (int) (totalSeconds + 0.5);
            secondsPicker.setValue(value % 60);
            minutesPicker.setValue((value / 60) % 60);
            hoursPicker.setValue(value / 3600);
        }

        // Set up labels

        LinearLayout labelsLayout = new LinearLayout(context);
        labelsLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams labelsLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        labelsLayoutParams.setMargins(AppUtils.sideMargin, 0, AppUtils.sideMargin, 0);
        mainLayout.addView(labelsLayout, labelsLayoutParams);

        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1);
        labelParams.setMargins(0, AppUtils.marginTop,
                AppUtils.MARGIN_INNER, 0);

        TextView hoursLabel = new StyledTextView2(context);
        hoursLabel.setText(AppUtils.localize("Hours"));
        hoursLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        labelsLayout.addView(hoursLabel, labelParams);

        TextView minutesLabel = new StyledTextView2(context);
        minutesLabel.setText(AppUtils.localize("Minutes"));
        minutesLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        labelsLayout.addView(minutesLabel, labelParams);

        TextView secondsLabel = new StyledTextView2(context);
        secondsLabel.setText(AppUtils.localize("Seconds"));
        secondsLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        labelsLayout.addView(secondsLabel, labelParams);

        // Set up and show dialog

        setView(mainLayout);
        setNegativeLabel(AppUtils.localize("Cancel"));
        setPositiveLabel(AppUtils.localize("OK"));

        // This is the inherited AlertDialogListener overload, separate from
        // setListener(DurationListener) above; only onPositive is overridden, so cancelling runs
        // nothing here.
        setListener(new AlertDialogListener() {
            @Override
            void onPositive() {
                double newTotalSeconds = readDuration();
                // Compares exactly with the stored double, so a fractional start such as 90.4
                // shows as 90 and reports changed even when no wheel was touched.
                boolean changed = (totalSeconds != newTotalSeconds);
                totalSeconds = newTotalSeconds;
                if (durationListener != null) {
                    durationListener.onValueSet(DurationPickerDialog.this, changed);
                }
            }
        });

        super.show();
    }

    @Override
    void clearState() {
        durationListener = null;
        hoursPicker = null;
        minutesPicker = null;
        secondsPicker = null;
        super.clearState();
    }

    /**
     * onShowing fires at the start of every show with a context; onValueSet fires only on OK, when
     * the dialog already holds the new duration.
     */
    abstract static class DurationListener {
        abstract void onShowing(DurationPickerDialog dialog);
        abstract void onValueSet(DurationPickerDialog dialog, boolean changed);
    }
}
