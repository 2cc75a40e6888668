/*
 * Tracks the Bluetooth adapter's on/off state from system broadcasts and passes each change, along
 * with the state seen before it, to onStateChanged. start seeds the stored state from the
 * adapter's current state and maps anything outside the four known states to -1, so the first
 * broadcast reports a real previous state. Only ACTION_STATE_CHANGED is registered, and any other
 * action is logged as a failure.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.logging.Logger;
import broadcast.ContextBroadcastRegistrar;

public class BluetoothStateListener extends ContextBroadcastRegistrar {

    private int state = -1;

    @Override
    protected final void onAction(String action, Intent intent) {
        switch (action) {
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // A missing extra reads as -1, the same value used for an unknown state.
                final int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                onStateChanged(newState, state);
                // Updated after the callback, so onStateChanged receives the old value as
                // previous.
                state = newState;
                break;
            default:
                Logger.logFailure("BluetoothIntentListener", "onReceive action", action, "FAILED");
                break;
        }
    }

    @Override
    protected final void addFilters(IntentFilter intentFilter) {
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    @Override
    public void start(Context context) {
        super.start(context);
        final int adapterState = BluetoothAdapterFactory.getAdapter().getState();
        switch (adapterState) {
            case BluetoothAdapter.STATE_OFF:
            case BluetoothAdapter.STATE_ON:
            case BluetoothAdapter.STATE_TURNING_OFF:
            case BluetoothAdapter.STATE_TURNING_ON:
                state = adapterState;
                break;
            default:
                state = -1;
                break;
        }
    }

    protected void onStateChanged(int newState, int previous) {
        throw null;
    }

}
