/*
 * Power-cycles the Bluetooth adapter. toggle registers a receiver for adapter state broadcasts and
 * asks the adapter to disable. When the receiver sees STATE_OFF, it waits offDelayMs on a
 * main-looper handler and then enables the adapter. When it sees STATE_ON, it clears the toggling
 * flag and unregisters itself. The flag, read and written only inside synchronized blocks on
 * state, makes toggle refuse to start a second cycle while one is still running.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.ble.BluetoothAdapterApi;
import app.ble.BluetoothAdapterFactory;
import app.logging.TagLogger;
import app.threading.NamedHandler;

/**
 * Toggle the bluetooth adapter with optional delay between off and on.
 *
 */
public class BluetoothToggler {

    /**
     * Wait between the adapter reporting STATE_OFF and the enable call.
     */
    private final int offDelayMs;
    private final TagLogger log;
    private final Context context;

    public BluetoothToggler(Context context, int offDelayMs, String tag) {
        this.context = context;
        this.offDelayMs = offDelayMs;
        this.log = new TagLogger(tag);
    }

    // All state should be accessed in a synchronised block
    private class ToggleState {
        /**
         * Set once disable has been accepted, and cleared by the next STATE_ON broadcast.
         */
        boolean toggling;
    }
    private final ToggleState state =new ToggleState();

    /**
     * Both the enable step and toggleAfter's delayed toggle run on this main-looper handler.
     */
    private final NamedHandler handler = NamedHandler.createOnMainLooper("BTLEToggler");

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @SuppressWarnings("all")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A broadcast with no state extra yields ERROR, which reaches the default branch
                // and is only logged.
                int adapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch(adapterState){
                    case BluetoothAdapter.STATE_OFF:
                        log.info("onReceive STATE_OFF");

                        // Delay before turning back on
                        handler.postDelayed(new Runnable(){
                            public void run(){
                                BluetoothAdapterApi btAdapter = BluetoothAdapterFactory.getAdapter();
                                // If the adapter is already enabled after the delay, enable is
                                // skipped. The STATE_ON broadcast still clears the flag and
                                // unregisters the receiver.
                                if (!btAdapter.isEnabled()) {
                                    if (btAdapter.enable()) {
                                        log.info("enabling bluetooth");
                                    } else {
                                        log.error("btAdapter.enable() return false");
                                    }
                                }
                                else {
                                    log.error("Unexpected state after STATE_OFF delay");
                                }

                                // Receiver remains registered for STATE_ON
                            }
                        }, offDelayMs);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        log.info("onReceive STATE_ON");
                        // Any STATE_ON broadcast received while registered ends the cycle, even if
                        // this class did not start the enable.
                        synchronized (state) {
                            state.toggling = false;
                        }
                        unregisterStateReceiver();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        log.info("onReceive STATE_TURNING_OFF");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        log.info("onReceive STATE_TURNING_ON");
                        break;
                    default:
                        log.error("onReceive UNKNWON_STATE", adapterState);
                }
            }
        }
    };

    private void registerStateReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(stateReceiver, filter);
    }

    /**
     * Called both on STATE_ON and after a refused disable, so a receiver that is not registered
     * has to be tolerated.
     */
    private void unregisterStateReceiver(){
        try{
            context.unregisterReceiver(stateReceiver);
        }
        catch(IllegalArgumentException ex){
            // ignore this exception if you try to unregister when never registered.
        }
    }

    /**
     * The result of toggle is dropped here, so a refused toggle is only visible in the log.
     */
    public void toggleAfter(int delayMs) {
        log.info("toggle delay", delayMs);
        handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toggle();
                    }
                }, delayMs);
    }
    /**
     * Turn Bluetooth off then wait specified delay before turning back on.
     *
     */
    public boolean toggle() {
        // Returns true only when a cycle has actually begun, meaning the adapter was on and
        // accepted disable.
        log.info("toggle");
        synchronized (state) {
            if (state.toggling) {
                log.error("toggle called whilst already toggling");
                return false;
            }

            BluetoothAdapterApi btAdapter = BluetoothAdapterFactory.getAdapter();
            if (!btAdapter.isEnabled()) {
                log.error("toggle called whilst BT is off");
                return false;
            }

            // The receiver is registered before disable so that a quick STATE_OFF broadcast is not
            // missed.
            registerStateReceiver();
            if(!btAdapter.disable()){
                log.error("toggle btAdapter.disable() returned false");
                // On a refused disable the receiver is removed again and the flag stays false, so
                // toggle can be retried.
                unregisterStateReceiver();
                return false;
            }
            else {
                log.info("toggle disabling bluetooth");
                state.toggling = true;
                return true;
            }
        }
    }
}
