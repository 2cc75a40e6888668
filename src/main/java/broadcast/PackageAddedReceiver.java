/*
 * Receives package-installed broadcasts and hands the new package's name to the onPackageAdded
 * hook. The filter pairs the ACTION_PACKAGE_ADDED action with the package data scheme, and
 * broadcasts missing a data URI or a name are ignored.
 */
package broadcast;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

public class PackageAddedReceiver extends ContextBroadcastRegistrar {

    protected void onPackageAdded(String packageName) {
        throw new NullPointerException();
    }

    @Override
    protected final void onAction(String action, Intent intent) {
        if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            final Uri data = intent.getData();
            if (data == null) {
                return;
            }

            // For a package URI, the scheme-specific part is the package name.
            final String packageName = data.getEncodedSchemeSpecificPart();
            if (packageName == null) {
                return;
            }

            onPackageAdded(packageName);
        }
    }

    @Override
    protected final void addFilters(IntentFilter filter) {
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
    }
}
