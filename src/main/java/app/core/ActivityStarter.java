/*
 * Deferred launch of an intent for a result from a given activity, using the request code supplied
 * at construction.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;

final class ActivityStarter extends DialogRedirect {
    final Activity activity;
    final Intent intent;
    final int requestCode;

    ActivityStarter(Intent intent, Activity activity, int requestCode) {
        this.intent = intent;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public final void run() {
        Intent intent = this.intent;
        // A null intent makes run a no-op.
        if (intent != null) {
            this.activity.startActivityForResult(intent, this.requestCode);
        }
    }
}
