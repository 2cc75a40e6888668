/*
 * Runs on the set-value thread after WriteCharacteristicRequest.sendIt posts it, and sets the
 * request's value on its characteristic, then issues the GATT write. The queue was already told
 * SENT_OK when the post was made, so any outcome here is only logged.
 */
package app.ble.gatt;

import app.ble.BluetoothGattApi;
import app.logging.Logger;
import app.logging.StringFormats;

/**
 * Sets the value and writes the characteristic on the set-value thread
 */
class WriteCharacteristicPost implements Runnable
{
	final WriteCharacteristicRequest request;
	final BluetoothGattApi gatt;

	WriteCharacteristicPost(WriteCharacteristicRequest parent, BluetoothGattApi gatt)
	{
		this.request = parent;
		this.gatt = gatt;
	}

	@Override public void run()
	{
		// A failed setValue stops here, so writeCharacteristic is not called.
		if ( !this.request.characteristic.setValue(this.request.value) )
		{
			Logger.logWarningValue(this.request.outer.tag, "sendWrite characteristic.setValue() FAILED",
				this.request.description);
		}
		else
		if ( !this.gatt.writeCharacteristic(this.request.characteristicId, this.request.characteristic) )
		{
			Logger.logWarningValue(this.request.outer.tag, ">> GATT writeCharacteristic FAILED",
				this.request.description);
		}
		else
		{
			Logger.logValues(this.request.outer.tag, ">> GATT writeCharacteristic OK", this.request.description,
				StringFormats.formatFirstBytes(this.request.value));
		}
	}
}
