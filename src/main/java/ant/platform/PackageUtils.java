package ant.platform;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

/** Helpers to manage interactions with the package manager. */
class PackageUtils {

  private static PackageInfo getPackageInfoOrNull(@NonNull Context context,
                                                  @NonNull String packageId) {
      PackageInfo packageInfo = null;
      try {
          // An uninstalled package throws NameNotFoundException, which becomes null here.
          packageInfo = context.getPackageManager().getPackageInfo(packageId, 0);
      } catch (PackageManager.NameNotFoundException ignored) {
      }
    return packageInfo;
  }

    /**
     * Get the app version name for the app with the given packageId
     * @param packageId the package Id of the app to query version for.
     * @return the version name for the app or <Not Installed> if the app is not installed.
     */
    static String getVersionName(@NonNull Context context, @NonNull String packageId) {
      PackageInfo packageInfo = getPackageInfoOrNull(context, packageId);

      if (packageInfo != null) {
        // An installed app with no version name returns null rather than the placeholder, so
        // callers must handle both.
        return packageInfo.versionName;
      } else {
        return "<Not Installed>";
      }
    }
  }
