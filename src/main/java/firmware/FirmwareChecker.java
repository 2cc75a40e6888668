package firmware;

import android.content.Context;

import app.dfu.packet.RequestProductInfoPacket;
import app.logging.Logger;
import app.selftest.ReadDeviceInfoPacket;
import sensor.ant.ProductType;
import util.VersionParser;

/**
 * Compares a device's firmware version with the version its product requires, and calls
 * onUpgradeRequired when the device runs an older one. The required version of a product comes
 * from getRequiredVersion; a product with no known required version never needs an upgrade.
 */
public abstract class FirmwareChecker {

    private final Context context;
    private final ProductType productType;

    /**
     * The product type is fixed here and passed to getRequiredVersion on every check.
     */
    public FirmwareChecker(Context context, ProductType productType) {
        this.context = context;
        this.productType = productType;
    }

    /**
     * Called when the current version is older than the required one.
     */
    protected abstract void onUpgradeRequired(String current, String required);

    /**
     * @param hardwareVersion the hardware version, or -1 when it is not known
     * @return the version that the product requires, or null when none is known
     */
    protected String getRequiredVersion(ProductType productType, int hardwareVersion) {
        // Subclasses override this. The default null means no check ever calls onUpgradeRequired.
        return null;
    }

    /**
     * An upgrade is reported only when both versions parse and the current one is strictly lower.
     * A missing required version or an unparsable version is logged and ends the check without an
     * upgrade.
     */
    public void check(String firmwareVersion, int hardwareVersion) {
        final String required = getRequiredVersion(productType, hardwareVersion);
        if (required == null) {
            Logger.debug("FirmwareChecker", "check no required version for", productType, hardwareVersion);
            return;
        }
        final Integer current = VersionParser.parseVersionCode(firmwareVersion);
        final Integer wanted = VersionParser.parseVersionCode(required);
        if (current == null || wanted == null) {
            Logger.warn("FirmwareChecker", "check cannot compare", firmwareVersion, required);
            return;
        }
        if (current < wanted) {
            onUpgradeRequired(firmwareVersion, required);
        }
    }

    public void checkWithProductInfo(RequestProductInfoPacket productInfo) {
        // In recovery mode the device has no running firmware, so any required version applies.
        check("0.0.0", productInfo.getHardwareVersion());
    }

    /**
     * The hardware version comes from the device info, and the firmware version from the caller.
     */
    public void checkWithDeviceInfo(ReadDeviceInfoPacket deviceInfo, String firmwareVersion) {
        check(firmwareVersion, deviceInfo.getHardwareVersion());
    }

    /**
     * Only the name is known here, so the hardware version is passed as -1 (unknown).
     */
    public void checkWithDeviceName(String firmwareVersion) {
        check(firmwareVersion, -1);
    }
}
