/*
 * Wraps the support AlertDialog so that button taps, showing and dismissal all reach one
 * AlertDialogListener, and so that dismissal releases everything the dialog holds. Callers build
 * it, set labels and a listener, then call show. On its first call, show installs the show and
 * dismiss hooks. The show hook reaches the listener through a DelayedRunner instead of directly.
 * The dismiss hook notifies the listener and then runs clearState, which drops the listener,
 * buttons, view, context and runner. The dialog is not cancelable, so the back key does not close
 * it.
 */
package com.lanteza.meter;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;

class AppAlertDialog extends AlertDialog {
    /**
     * Held weakly so the dialog does not keep the context alive; getOwnerContext returns null once
     * it is collected or after clearState.
     */
    private WeakReference<Context> contextRef;
    private AlertDialogListener listener;
    private DelayedRunner delayedAction;
    /**
     * Set on the first show and never reset, so a second show call on the same instance does
     * nothing, even after dismissal.
     */
    private boolean showing;

    AppAlertDialog(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        setCancelable(false);
        this.contextRef = new WeakReference<>(context);
        this.delayedAction = new DelayedRunner();
    }

    void setMessageText(String text) {
        setMessage(text);
    }

    void setNegativeLabel(CharSequence label) {
        // -2 is DialogInterface.BUTTON_NEGATIVE; the listener is read at tap time, so setListener
        // may come before or after this call.
        setButton(-2, label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                if (AppAlertDialog.this.listener != null) {
                    AppAlertDialog.this.listener.onNegative();
                }
            }
        });
    }

    void setPositiveLabel(CharSequence label) {
        setButton(-1, label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                if (AppAlertDialog.this.listener != null) {
                    AppAlertDialog.this.listener.onPositive();
                }
            }
        });
    }

    /**
     * An IllegalArgumentException from the platform dismiss is logged instead of propagating to
     * the caller.
     */
    public void dismiss() {
        try {
            super.dismiss();
        } catch (IllegalArgumentException e) {
            AppLog.logFormatted("ABAlertDialog dismiss", "exception, %s", e.toString());
        }
    }

    @Override
    public void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
        } catch (IllegalArgumentException | IllegalStateException e) {
            AppLog.logFormatted("MeterActivityonBackPressed", "exception, %s", e.toString());
        }
    }

    public void show() {
        if (!this.showing) {
            this.showing = true;
            setOnShowListener(new DialogInterface.OnShowListener() {
                public void onShow(DialogInterface dialogInterface) {
                    if (AppAlertDialog.this.delayedAction != null) {
                        // onShow2 goes through delayedAction with a 1.0 argument rather than being
                        // called here, so a clearState before it runs cancels it through
                        // cancelAll.
                        AppAlertDialog.this.delayedAction.postDelayed(1.0, new DelayedRunner.Callback() {
                            @Override
                            void invoke(Object arg0) {
                                if (AppAlertDialog.this.listener != null) {
                                    AppAlertDialog.this.listener.onShow2();
                                }
                            }
                        });
                    }
                }
            });
            setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialogInterface) {
                    if (AppAlertDialog.this.listener != null) {
                        AppAlertDialog.this.listener.onDismiss2();
                    }
                    // Runs after onDismiss2 so the listener is notified before clearState nulls
                    // it.
                    AppAlertDialog.this.clearState();
                }
            });
            // A failure in the platform show is logged and swallowed; showing stays true, so this
            // dialog cannot be shown again.
            try {
                super.show();
            } catch (Exception e) {
                AppLog.logFormatted("ABAlertDialog.show", "exception, %s", e.toString());
            }
        }
    }

    Context getOwnerContext() {
        WeakReference<Context> weakReference = this.contextRef;
        return weakReference != null ? (Context) weakReference.get() : null;
    }

    Button getPositiveButton() {
        return getButton(-1);
    }

    /**
     * After this, the buttons have no labels or handlers, getOwnerContext returns null, and the
     * show hook skips its delayed call because delayedAction is null.
     */
    void clearState() {
        this.contextRef = null;
        this.listener = null;
        setButton(-1, null, (DialogInterface.OnClickListener) null);
        setButton(-2, null, (DialogInterface.OnClickListener) null);
        setOnShowListener(null);
        setOnDismissListener(null);
        setView(null);
        DelayedRunner delayedCallbacks = this.delayedAction;
        if (delayedCallbacks != null) {
            delayedCallbacks.cancelAll();
            this.delayedAction = null;
        }
    }

    void setListener(AlertDialogListener listener) {
        this.listener = listener;
    }

    static abstract class AlertDialogListener {
        void onShow2() {
        }

        void onDismiss2() {
        }

        void onNegative() {
        }

        void onPositive() {
        }
    }
}
