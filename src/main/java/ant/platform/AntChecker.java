package ant.platform;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dsi.ant.AntSupportChecker;

import units.TimePeriod;

import java.util.HashSet;
import java.util.Set;

import app.logging.TagLogger;

/**
 * Class to check what type of ANT support this device has (by checking the on board ANT/ANT+
 * services and the on board ANT radio).
 */
public class AntChecker {

    private static final TagLogger LOG = new TagLogger("ANTChecker");

    /**
     * The level of support for ANT found on this device
     */
    public enum Status { SUPPORTED, MISSING_SERVICES, NOT_SUPPORTED }

    /**
     * Check what ANT/ANT+ services and ANT on-board radio on this device supports.
     *
     * @param context app {@link Context}.
     * @return the relevant status.
     * @see #isAntPlatformSupported
     * @see #isAntRadioSupported
     * @see #hasAntService
     * @see #hasAntPlusService
     */
    public static Status checkStatus(@NonNull Context context) {
        long t0 = TimePeriod.nowMillis();
        Status status = checkStatusInternal(context);
        // The elapsed milliseconds are logged only at verbose level; the returned status is not
        // affected.
        LOG.verbose("checkStatus", status, "took", TimePeriod.elapsedSince(t0), "ms");
        return status;
    }

    @NonNull
    private static Status checkStatusInternal(@NonNull Context context) {
        try {
            // Hardware is checked before services, so a device with neither radio nor platform
            // support reports NOT_SUPPORTED even with both service packages installed. Either one
            // alone is enough to go on.
            boolean isAntRadioSupported = isAntRadioSupported(context);
            boolean isAntPlatformSupported = isAntPlatformSupported(context);

            // Neither the ANT radio nor the ANT platform is supported
            if (!isAntRadioSupported && !isAntPlatformSupported) {
                // Do not have the correct hardware.
                return Status.NOT_SUPPORTED;
            }

            boolean hasAntService = hasAntService(context);
            boolean hasAntPlusService = hasAntPlusService(context);
            // Both packages must be installed and enabled; if either is missing or disabled the
            // result is MISSING_SERVICES.
            if (!hasAntService || !hasAntPlusService) {
                // Do not have correct services.
                return Status.MISSING_SERVICES;
            }

            return Status.SUPPORTED;
        } catch (Exception e) {
            LOG.error("checkStatus Exception", e);
            e.printStackTrace();
            return Status.NOT_SUPPORTED;
        }
    }


    /**
     * Get the known ANT USB services.
     *
     * @param context app {@link Context}.
     * @return the set of known ANT USB services, or an empty set if this device has no USB host.
     */
    @NonNull
    public static Set<AntStore> getUsbServices(@NonNull Context context) {
        // A new set on every call, so callers may change it without affecting later calls.
        Set<AntStore> antServices = new HashSet<>();
        if (AntChecker.hasUsbHost(context)) { // No point looking for the USB service if there is no USB host
            antServices.add(new AntStore("ANT USB Service", "com.dsi.ant.usbservice"));
        }
        return antServices;
    }

    /**
     * Check whether the ANT service is installed and enabled.
     *
     * @param context app {@link Context}.
     * @return true if found, false otherwise.
     */
    public static boolean hasAntService(@NonNull Context context) {
        return isPackageEnabled(context, "com.dsi.ant.service.socket");
    }

    /**
     * Check whether the ANT+ service is installed and enabled.
     *
     * @param context app {@link Context}.
     * @return true if found, false otherwise.
     */
    public static boolean hasAntPlusService(@NonNull Context context) {
        return isPackageEnabled(context, "com.dsi.ant.plugins.antplus");
    }


    /**
     * Check whether this device supports the ANT platform.
     *
     * @param context app {@link Context}.
     * @return true if {@link AntSupportChecker} reports platform support.
     */
    public static boolean isAntPlatformSupported(@NonNull Context context) {
        return AntSupportChecker.b(context);
    }

    /**
     * Check whether this device supports the ANT radio.
     *
     * @param context app {@link Context}.
     * @return true if {@link AntSupportChecker} reports radio support.
     */
    public static boolean isAntRadioSupported(@NonNull Context context) {
        return AntSupportChecker.a(context);
    }


    /**
     * @return true if this device has the USB host feature.
     */
    public static boolean hasUsbHost(@NonNull Context context) {
        return (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST));
    }

    /**
     * Check whether the given package is installed and enabled.
     *
     * @param packageId package id of the apk.
     * @return true if the package is installed and enabled.
     */
    private static boolean isPackageEnabled(@NonNull Context context, @NonNull String packageId) {
        // An uninstalled package, one without application info, and a disabled one all give false.
        PackageInfo pi = getPackageInfoOrNull(context, packageId);
        if (pi != null) {
            ApplicationInfo ai = pi.applicationInfo;
            if (ai != null) {
                return ai.enabled;
            }
        }

        return false;
    }

    /**
     * Returns a PackageInfo object containing information about the given package id or null
     * if the package does not exist.
     *
     * @param packageId  package id of the apk.
     * @return the PackageInfo object or null if the package does not exist
     */
    @Nullable
    private static PackageInfo getPackageInfoOrNull(@NonNull Context context, @NonNull String packageId) {
        PackageManager packageManager = context.getPackageManager();
        // A null package manager is treated as if the package were absent.
        if (packageManager == null) {
            return null;
        }

        try {
            // Flags 0 ask only for basic package info; an unknown package throws, which maps to
            // null.
            return packageManager.getPackageInfo(packageId, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Get all the known ANT services.
     *
     * @param context app {@link Context}.
     * @return the set of known ANT services.
     */
    @NonNull
    public static Set<AntStore> getAntServices(@NonNull Context context) {
        Set<AntStore> antServices = new HashSet<>();
        // These ids must match hasAntService and hasAntPlusService. They are listed whether or not
        // the packages are installed.
        antServices.add(new AntStore("ANT Service", "com.dsi.ant.service.socket"));
        antServices.add(new AntStore("ANT+ Service", "com.dsi.ant.plugins.antplus"));
        return antServices;
    }

}
