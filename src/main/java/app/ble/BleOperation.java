/*
 * Base for a BLE action that is run through execute and whose outcome is reported by getStatus.
 */
package app.ble;

import discovery.Discovery;

public abstract class BleOperation {

    public abstract Discovery.ResultCode getStatus();

    public abstract void execute();
}
