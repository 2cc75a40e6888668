/*
 * Subclasses supply run(); onClick calls it and always dismisses the dialog afterwards. An
 * ActivityNotFoundException from run() is logged instead of thrown, so a missing target activity
 * cannot crash the click.
 */
package app.core;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.util.Log;

/**
 * Click listener for an error dialog's button: runs the deferred task, then dismisses the dialog.
 */
public abstract class DialogRedirect implements DialogInterface.OnClickListener {

    /**
     * The task to run when the button is clicked.
     */
    public abstract void run();

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            run();
        } catch (ActivityNotFoundException e) {
            // Only ActivityNotFoundException is caught here; any other exception from run() still
            // propagates after the finally block dismisses the dialog.
            Log.e("BaseDialog", "Failed to start resolution intent.", e);
        } finally {
            dialog.dismiss();
        }
    }
}
