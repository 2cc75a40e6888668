/*
 * Deferred launch of an intent for a result through a LifecycleFragment, with request code 2.
 */
package app.core;

import android.content.Intent;

import com.google.android.gms.common.api.internal.LifecycleFragment;

final class FragmentStarter extends DialogRedirect {
    final LifecycleFragment fragment;
    final Intent intent;

    FragmentStarter(Intent intent, LifecycleFragment host, int requestCode) {
        this.intent = intent;
        this.fragment = host;
    }

    @Override
    public final void run() {
        Intent intent = this.intent;
        // A null intent makes run a no-op.
        if (intent != null) {
            this.fragment.startActivityForResult(intent, 2);
        }
    }
}
