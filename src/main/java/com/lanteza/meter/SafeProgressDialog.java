/*
 * Progress dialog that cannot be cancelled by the user and keeps its context only through a weak
 * reference. safeRelease clears the buttons and listeners before dismissing, and dismiss swallows
 * any exception from the framework so callers need not guard it.
 */
package com.lanteza.meter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.lang.ref.WeakReference;

class SafeProgressDialog extends ProgressDialog {
    private WeakReference<Context> contextRef;

    SafeProgressDialog(Context context) {
        super(context);
        initContext(context);
    }

    private void initContext(Context context) {
        contextRef = new WeakReference<>(context);
        setCancelable(false);
    }

    Context contextOrNull() {
        return contextRef != null ? contextRef.get() : null;
    }

    /**
     * The context reference is dropped first, so contextOrNull returns null from then on.
     */
    void safeRelease() {
        contextRef = null;
        setButton(AlertDialog.BUTTON_POSITIVE, (CharSequence) null, (DialogInterface.OnClickListener) null);
        setButton(AlertDialog.BUTTON_NEGATIVE, (CharSequence) null, (DialogInterface.OnClickListener) null);
        setOnShowListener(null);
        setOnDismissListener(null);
        dismiss();
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        }
        catch (Exception ignored) {
            // failures while dismissing are swallowed
        }
    }
}
