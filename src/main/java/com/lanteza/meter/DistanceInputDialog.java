/*
 * Dialog that edits a non-negative decimal number with one digit picker per place, with a
 * separator between the whole and fractional places. The caller sets places, value and listener
 * before show. Each show builds fresh views and spreads the stored value across the pickers. The
 * OK handler reads the digits back into value and notifies the listener, and clearState drops the
 * listener and pickers.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

public final class DistanceInputDialog extends AppAlertDialog {

    private double value;
    /**
     * While true, values below 1 are raised to 1 on both reads and writes through the getters and
     * setters.
     */
    private boolean atLeastOne;
    private int leftPlaces;
    private int rightPlaces;
    private ValueListener listener;
    /**
     * One picker per place, most significant first, rebuilt on each show.
     */
    private NumberPicker[] pickers;

    DistanceInputDialog(Context context) {super(context);}

    @SuppressWarnings("unused")
    double getValue2() {
        if (atLeastOne && value < 1.0) {
            return 1.0;
        } else {
            return value;
        }
    }

    int getIntValue() {
        if (atLeastOne && value < 1.0) {
            return 1;
        } else {
            // Rounds half up, so 2.5 gives 3, and the long from Math.round is narrowed to int.
            return (int)Math.round(value);
        }
    }

    void setListener(ValueListener listener) {
        this.listener = listener;
    }

    @SuppressWarnings("unused")
    void setValue2(double value) {
        if (atLeastOne && value < 1.0) {
            this.value = 1.0;
        } else {
            this.value = value;
        }
    }

    void setIntValue(int value) {
        if (atLeastOne && value < 1.0) {
            this.value = 1.0;
        } else {
            this.value = (double)value;
        }
    }

    void setLeftPlaces(int places) {
        leftPlaces = places;
    }

    void setRightPlaces(int places) {
        rightPlaces = places;
    }

    void setTitle(String label) {
        super.setTitle(label);
    }

    @Override
    public void show() {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        if (listener != null) {
            // The listener is told before any views are built, so it can still change places or
            // value through the setters.
            listener.onShowing(this);
        }
        LinearLayout contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);
        setView(contentView);
        LinearLayout lineView = new LinearLayout(context);
        lineView.setOrientation(LinearLayout.HORIZONTAL);
        ViewGroup.MarginLayoutParams lineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lineParams.setMargins(AppUtils.sideMargin, 0, AppUtils.sideMargin, 0);
        contentView.addView(lineView, lineParams);
        ViewGroup.MarginLayoutParams pickerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        pickerParams.setMargins(0, 0, AppUtils.MARGIN_INNER, 0);
        if (leftPlaces + rightPlaces > 0) {
            pickers = new NumberPicker[leftPlaces + rightPlaces];
            for (int i = 0; i < leftPlaces + rightPlaces; i++) {
                Context themedContext = AppUtils.themedContext(context);
                pickers[i] = new NumberPicker(themedContext);
                pickers[i].setMinValue(0);
                pickers[i].setMaxValue(9);
                pickers[i].setFocusableInTouchMode(true);
                // The separator goes in just before the first fractional picker, so 3 left and 1
                // right places read d d d . d; with no right places no separator is added.
                if (i == leftPlaces && rightPlaces > 0) {
                    TextView separator = new StyledTextView2(context);
                    separator.setText(AppUtils.decimalSeparator);
                    separator.setGravity(Gravity.CENTER);
                    ViewGroup.MarginLayoutParams decParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.1f);
                    decParams.setMargins(0, 0, AppUtils.MARGIN_INNER, 0);
                    lineView.addView(separator, decParams);
                }
                lineView.addView(pickers[i], pickerParams);
            }
            // Scales the value to one integer covering all places and clamps it to what the
            // pickers can show. With 3 left and 1 right places, 12.34 becomes 123 against a limit
            // of 9999, and a negative value becomes 0.
            int work = (int)Math.round(value * Math.pow(10.0f, rightPlaces));
            int limit = (int)Math.round(Math.pow(10.0f, leftPlaces + rightPlaces) - 1.0);
            if (work > limit) {
                work = limit;
            } else if (work < 0) {
                work = 0;
            }
            // Peels digits off the right end into the last picker first, so 123 fills four pickers
            // as 0, 1, 2, 3.
            for (int i = leftPlaces + rightPlaces - 1; i >= 0; i--) {
                int digit = work % 10;
                pickers[i].setValue(digit);
                work /= 10;
            }
        } else {
            // With no places, no pickers are created and OK later sets value to 0, because the
            // digit loop never runs.
            AppLog.log("NumberPickerDialog placesLeft + placesRight <= 0");
        }
        setNegativeLabel(AppUtils.localize("Cancel"));
        setPositiveLabel(AppUtils.localize("OK"));
        setListener(new AlertDialogListener() {
            @Override
            void onPositive() {
                int work = 0;
                for (int i = 0; i < leftPlaces + rightPlaces; i++) {
                    // Rebuilds the integer most significant digit first, then divides by 10 to the
                    // power rightPlaces: digits 0, 1, 2, 3 with one right place give 123 / 10 =
                    // 12.3. This write skips the setters' clamp, but the getters still apply it.
                    work = (work * 10) + pickers[i].getValue();
                }
                value = (double)work / Math.pow(10.0f, rightPlaces);
                if (listener != null) {
                    listener.onValueSet(DistanceInputDialog.this, true);
                }
            }
        });
        super.show();
    }

    @Override
    void clearState() {
        listener = null;
        pickers = null;
        super.clearState();
    }

    abstract static class ValueListener {
        abstract void onShowing(DistanceInputDialog dialog);
        abstract void onValueSet(DistanceInputDialog dialog, boolean set);
    }

}
