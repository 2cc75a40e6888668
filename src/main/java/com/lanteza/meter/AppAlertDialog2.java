/*
 * Shows a one-time spinner progress dialog that can offer a Cancel button and reports readiness
 * and cancellation through a ProgressCallback. show wires the button, show and dismiss listeners
 * before calling the base show. Once the dialog is visible, onReady is scheduled on the
 * DelayedRunner. Dismissal from any path runs safeRelease, which drops the callback and cancels
 * pending timers. Set the callback and the cancel permission before show, since show reads both.
 */
package com.lanteza.meter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

final class AppAlertDialog2 extends SafeProgressDialog {

    private boolean shown;
    private boolean cancelable;
    private DelayedRunner timer;

    AppAlertDialog2(final Context context) {
        super(context);
        init();
    }
    private void init() {
        cancelable = true;
        timer = new DelayedRunner();
    }
    @Override
    void safeRelease() {
        // Clearing the callback first stops a still-pending ready task from reaching it after
        // dismissal, because that task rechecks the callback for null.
        callback = null;
        if (timer != null) {
            timer.cancelAll();
            timer = null;
        }
        super.safeRelease();
    }

    @SuppressWarnings("SameParameterValue")
    void setAllowCancel(final boolean allow) {
        cancelable = allow;
    }

    private ProgressCallback callback;
    void setCallback(final ProgressCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void show() {
        if (contextOrNull() == null) {
            return;
        }

        // shown is never reset, so each instance displays once, and later calls return here, even
        // after dismissal.
        if (shown) {
            return;
        }
        shown = true;

        setProgressStyle(ProgressDialog.STYLE_SPINNER);

        if (cancelable) {
            setButton(DialogInterface.BUTTON_NEGATIVE, AppUtils.localize("Cancel"), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int which) {
                    // Pending ready tasks are cancelled so that onReady cannot fire after
                    // onCancel.
                    if (timer != null) {
                        timer.cancelAll();
                        timer = null;
                    }
                    if (callback != null) {
                        callback.onCancel();
                    }
                    dismiss();
                }
            });
        }

        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public final void onShow(final DialogInterface dialog) {
                if (callback != null) {
                    timer.postDelayed(1.0, new DelayedRunner.Callback() {
                        @Override
                        final void invoke(final Object param) {
                            if (callback != null) {
                                callback.onReady();
                            }
                        }
                    });
                }
            }
        });

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(final DialogInterface dialog) {
                safeRelease();
            }
        });

        // Failures from the base show are logged and swallowed, and shown stays true.
        try {
            super.show();
        }
        catch (Exception e) {
            AppLog.logFormatted("ActivityAlert.show", "exception, %s", e.toString());
        }

    }

    /**
     * Subclasses must supply onReady; overriding onCancel is optional because its default body is
     * empty.
     */
    abstract static class ProgressCallback {
        abstract void onReady();
        void onCancel() {
        }
    }
}
