/*
 * Opens a companion utility app for a sensor, or its store page when that app cannot be launched.
 * launch disconnects the sensor connection, reads its connection params and passes them on.
 * launchOrOpenStore picks the app package and store link from the product type. It tries the
 * package's launch intent with the serialized params attached, and otherwise views the store link.
 * The returned enum tells the caller which of the two happened.
 */
package app.device;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import app.logging.TagLogger;
import app.sensor.SensorConnection;
import sensor.ant.ConnectionParams;
import sensor.ant.ProductType;

/**
 * Used to open the vendor utility app, or its store page when it is not installed.
 *
 * NB The utility app is given the connection params.
 *
 */
public class UtilityAppLauncher {

    public enum LaunchResult {
        GOOGLE_PLAY_OPENED,
        WAHOO_UTILITY_OPENED
    }

    private static final TagLogger LOG = new TagLogger("AcmeUtilityLauncher");

    public static LaunchResult launch(Context context, SensorConnection sensorConnection) {
        LOG.info("launch", sensorConnection);

        // disconnect the sensor connection before launching
        sensorConnection.disconnect();

        // The preferred product type from these params decides which utility app is targeted.
        ConnectionParams connectionParams = sensorConnection.getSensorInfo();
        ProductType productType = connectionParams.getPreferredType();

        return launchOrOpenStore(context, productType, connectionParams);
    }

    public static LaunchResult launchOrOpenStore(Context context,
                                    ProductType productType,
                                    ConnectionParams connectionParams) {
        String url;

        String utilityAppId;

        // Switching on an enum throws NullPointerException when productType is null. Two product
        // types map to one utility package, and all other types fall through to the default
        // package.
        switch (productType) {

            case MAGELLAN_ECHO:
            case MAGELLAN_BOISE:
                utilityAppId = "example.globexnav.utility";
                url = "https://play.google.com/store/apps/details?id=example.globexnav.utility";
                break;

            default:
                utilityAppId = "example.acmesensors.utility";
                url = "https://play.google.com/store/apps/details?id=example.acmesensors.utility";
                break;

        }

        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                Intent intent = pm.getLaunchIntentForPackage(utilityAppId);
                if (intent == null) {
                    // Throwing here routes a missing launch intent into the same store fallback as
                    // a missing PackageManager. A missing intent means the package is not
                    // installed or has no launcher entry.
                    throw new PackageManager.NameNotFoundException();
                }

                intent.addCategory(Intent.CATEGORY_LAUNCHER);

                if (connectionParams != null) {
                    intent.putExtra("connectionParams", connectionParams.serialize());
                }

                context.startActivity(intent);

                LOG.info("launch Acme utility installed. Opening");
                return LaunchResult.WAHOO_UTILITY_OPENED;
            } else {
                throw new PackageManager.NameNotFoundException();
            }

        } catch (PackageManager.NameNotFoundException nameNotFoundException) {

            LOG.info("launch Acme utility not installed. Go to Google Play");

            Intent intent = new Intent(Intent.ACTION_VIEW); // "android.intent.action.VIEW"
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
            return LaunchResult.GOOGLE_PLAY_OPENED;
         }
    }

}
