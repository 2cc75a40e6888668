/*
 * Decides whether firmware checks and firmware upgrades are offered for a sensor product type. A
 * static initializer runs every id in FEATURE_IDS through the feature switch once, at class load,
 * and keeps the ids that map to true. Later lookups are therefore set membership tests rather than
 * switch calls. Each of the two product checks first requires its own global feature id. It then
 * accepts any type in a fixed product list, plus three extra types that are each gated by their
 * own feature id.
 */
package app.device;

import android.os.Build;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.logging.Logger;
import sensor.ant.ProductType;

public class FeatureSupport {

    public static class SdkFeatures {

        /**
         * Ids 7 and 12 are absent from this array, so the static initializer never tests them and
         * isFeatureEnabled reports them as off.
         */
        public static int[] FEATURE_IDS = {0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24};

        // only features 4, 5 and 6 are enabled; unknown ids are reported
        private static boolean isSupportedFeature(int featureId) {
            switch (featureId) {
                case 0:
                case 1:
                case 2:
                case 3:
                    return false;
                case 4:
                case 5:
                case 6:
                    return true;
                case 8:
                case 9:
                case 10:
                case 11:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                    return false;
            }
            // This is reached only for ids the switch does not list, such as 7 or 12; those are
            // logged and treated as unsupported.
            Logger.logAssert(featureId);
            return false;
        }
    }

    private final static List<ProductType> SUPPORTED_PRODUCTS = Arrays.asList(
            ProductType.WAHOO_BLUEHR,
            ProductType.WAHOO_BLUESC,
            ProductType.WAHOO_KICKR,
            ProductType.WAHOO_KICKR_SNAP,
            ProductType.WAHOO_RFLKT,
            ProductType.WAHOO_RFLKT_PLUS,
            ProductType.WAHOO_RPM,
            ProductType.WAHOO_TICKR,
            ProductType.WAHOO_TICKR_FIT,
            ProductType.WAHOO_TICKR_RUN,
            ProductType.WAHOO_RPM_SPEED,
            ProductType.WAHOO_TICKR_X,
            ProductType.GENERIC_FITNESS_EQUIPMENT,
            ProductType.WAHOO_ELEMNT_MINI,
            ProductType.WAHOO_DFU,
            ProductType.WAHOO_KICKR_CLIMB,
            ProductType.WAHOO_ELEMNT_RIVAL,
            ProductType.WAHOO_HEADWIND,
            ProductType.WAHOO_KICKR_CORE,
            ProductType.WAHOO_KICKR_BIKE);

    /**
     * Filled once during class initialization and only read afterwards; with the current switch it
     * holds 4, 5 and 6.
     */
    private static final Set<Integer> ENABLED_FEATURES;

    static {
        ENABLED_FEATURES = new HashSet<Integer>();
        // Each int is boxed to Integer here, matching the boxing done by contains in
        // isFeatureEnabled, so the set lookups compare equal values.
        for (Integer key : SdkFeatures.FEATURE_IDS) {
            if (SdkFeatures.isSupportedFeature(key)) {
                ENABLED_FEATURES.add(key);
            }
        }
    }

    public static boolean isFeatureEnabled(int featureId) {
        return ENABLED_FEATURES.contains(featureId);
    }

    /**
     * Checks both the sdk feature and the product type.
     */
    public static boolean isFirmwareCheckEnabled(ProductType productType) {
        if (!isFeatureEnabled(6)) {
            Logger.verbose("Features", "isFirmwareCheckEnabled check not enabled for SDK", Build.VERSION.SDK_INT);
            return false;
        }

        // && binds tighter than ||, so each extra product type counts only when its own feature is
        // on. For example, a type outside the list that is paired with feature 5 is accepted
        // because 5 is enabled, while the type paired with feature 8 is refused because 8 maps to
        // false.
        final boolean enabledProduct = SUPPORTED_PRODUCTS.contains(productType)
                || productType == ProductType.MAGELLAN_ECHO && FeatureSupport.isFeatureEnabled(5)
                || productType == ProductType.MAGELLAN_BOISE && FeatureSupport.isFeatureEnabled(4)
                || productType == ProductType.STAGES_POWER && isFeatureEnabled(8);
        if (!enabledProduct) {
            Logger.verbose("Features", "isFirmwareCheckEnabled check not enabled for productType", productType);
            return false;
        }
        Logger.verbose("Features", "isFirmwareCheckEnabled check enabled for productType", productType);
        return true;
    }

    public static boolean isUpgradeEnabled(ProductType productType) {
        // Feature 11 maps to false in the switch, so with the present table this check fails and
        // the method returns false before looking at the product.
        if (!isFeatureEnabled(11)) {
            Logger.trace("Features", "isUpgradeEnabled upgrade not enabled for SDK", Build.VERSION.SDK_INT);
            return false;
        }

        final boolean enabledProduct = SUPPORTED_PRODUCTS.contains(productType)
                || productType == ProductType.MAGELLAN_ECHO && FeatureSupport.isFeatureEnabled(10)
                || productType == ProductType.MAGELLAN_BOISE && FeatureSupport.isFeatureEnabled(9)
                || productType == ProductType.STAGES_POWER && isFeatureEnabled(13);

        if (enabledProduct) {
            Logger.trace("Features", "isUpgradeEnabled upgrade enabled for productType", productType);
            return true;
        }
        Logger.trace("Features", "isUpgradeEnabled upgrade not enabled for productType", productType);
        return false;
    }
}
