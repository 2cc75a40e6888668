/*
 * A queued command that writes a byte array to one characteristic over the GATT of the outer state
 * machine. sendIt takes the current GATT from outer's shared state and picks the write type from
 * the characteristic's properties. It then either hands setValue and the write to outer's
 * set-value thread or does both inline. onResponse and onFinalFailure report the result to outer's
 * host through onWriteComplete.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

import app.ble.BleCharacteristic;
import app.ble.BluetoothGattApi;
import app.ble.PropertyNames;
import app.device.CommandQueue;
import app.logging.Logger;
import app.logging.StringFormats;

/**
 * Request to write a value to a characteristic
 */
class WriteCharacteristicRequest extends CommandQueue.Command
{
	final BleCharacteristic characteristic;
	final String description;
	final byte[] value;
	final BtleGattStateMachine outer;
	final int characteristicId;

	/**
	 * The arguments before characteristic pass unchanged to CommandQueue.Command. queueWrite
	 * passes actionType*10000+extra as packetType, so action 224 with extra 3 gives 2240003.
	 */
	WriteCharacteristicRequest(BtleGattStateMachine outer,
							   Object device, Object tag, Object packetType, Object cmdType,
							   int timeoutMsec, int maxAttempts,
							   BleCharacteristic characteristic, String description, byte[] value, int uuid)
	{
		super(device, tag, packetType, cmdType, timeoutMsec, maxAttempts);
		this.outer = outer;
		this.characteristic = characteristic;
		this.description = description;
		this.value = value;
		this.characteristicId = uuid;
	}

	@Override
	protected void onFinalFailure()
	{
		Logger.logWarningValue(this.outer.tag, "<< GATT writeCharacteristic FAIL", this.description);
		this.outer.host.onWriteComplete(false, this.characteristicId);
	}

	@Override
	protected void onResponse(Object response)
	{
		this.outer.host.onWriteComplete(true, this.characteristicId);
	}

	@Override
	public CommandQueue.CommandStatus sendIt()
	{
		BluetoothGattApi gatt;
		synchronized (this.outer.shared)
		{
			gatt = this.outer.shared.state.getGatt();
		}
		// getGatt is null outside ConnectedState, and in DiscoveringState until characteristics
		// are found, so the command ends with SEND_FAIL_DONE.
		if ( gatt == null )
			return CommandQueue.CommandStatus.SEND_FAIL_DONE;

		int properties = this.characteristic.getProperties();
		// PROPERTY_WRITE wins when both write flags are set. With neither flag, the write type is
		// left unchanged and the write still proceeds.
		if ( (properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 )
		{
			this.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		}
		else
		if ( (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0 )
		{
			this.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		}
		else
		{
			Logger.logUnexpected(this.outer.tag, "writeCharacteristic unknown write type", properties,
				PropertyNames.nameOf(properties), this.description);
		}

		// On this path SENT_OK is returned before setValue or the write has run.
		if ( this.outer.setValueThread != null )
		{
			this.outer.setValueThread.post(new WriteCharacteristicPost(this, gatt));
			return CommandQueue.CommandStatus.SENT_OK;
		}
		if ( !this.characteristic.setValue(this.value) )
		{
			Logger.logWarningValue(this.outer.tag, "sendWrite characteristic.setValue() FAILED",
				this.description);
			return CommandQueue.CommandStatus.SEND_FAIL;
		}
		else
		if ( !gatt.writeCharacteristic(this.characteristicId, this.characteristic) )
		{
			Logger.logWarningValue(this.outer.tag, ">> GATT writeCharacteristic FAILED",
				this.description);
			return CommandQueue.CommandStatus.SEND_FAIL;
		}
		else
		if ( this.characteristic.getValue() != this.value )
		{
			Logger.logWarningValue(this.outer.tag, "sendWrite COLLISION",
				this.description);
			return CommandQueue.CommandStatus.SEND_OK_BUT_REPEAT;
		}
		else
		{
			Logger.logValues(this.outer.tag, ">> GATT writeCharacteristic OK", this.description,
				StringFormats.formatFirstBytes(this.value));
			return CommandQueue.CommandStatus.SENT_OK;
		}
	}

	@Override
	public String toString() { return this.description; }
}
