/*
 * Asks a bound service in an external app for the address of a paired device and reports that
 * device through onResult, which the subclass supplies. startDiscovery binds the service. Once the
 * connection is up, it registers replyMessenger as a client and requests the address, and
 * TimexHandler turns the reply into a device. The context field doubles as the started flag: it is
 * non-null only between a successful bind and stopDiscovery. While started, pollTask reports the
 * known device again on each poll.
 */
package app.btle;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.ble.BluetoothAdapterApi;
import app.ble.BluetoothAdapterFactory;
import app.ble.BluetoothAdapterUtils;
import app.ble.BluetoothDeviceApi;
import app.logging.TagLogger;
import app.threading.NamedHandler;
import app.threading.RunnablePoller;

/**
 * Finds a Timex device through the bluetooth service of the Timex Connected app
 */
abstract class TimexConnector {
    private static final TagLogger LOG = new TagLogger("TimexChecker");

    private Context context;
    private final Messenger replyMessenger = new Messenger(new TimexHandler("Timex"));   // get replies from remote service
    private final RunnablePoller pollTask = RunnablePoller.create(1000, "TimexChecker", new Runnable() {
        @Override
        public void run() {
            // Nothing is reported until an address reply has produced a device. After that, the
            // same device is reported on every poll until stopDiscovery clears it.
            if (device != null) {
                onResult("RUNx50 abcd", device);
            }
        }
    });

    // messenger of the bound remote service
    private Messenger serviceMessenger = null;
    /**
     * Set by the address reply and cleared by stopDiscovery. The poll reads it.
     */
    BluetoothDeviceApi device;

    // tracks the connection to the remote service
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            LOG.info("onServiceConnected");
            serviceMessenger = new Messenger(service);
            try {
                // register as client
                Message request = Message.obtain(null, 111);
                // Replies to both requests come back on replyMessenger and are handled by
                // TimexHandler.
                request.replyTo = replyMessenger; // allow the service to reply
                serviceMessenger.send(request);

                // ask for the address
                request = Message.obtain(null, 113);
                request.replyTo = replyMessenger; // allow the service to reply
                serviceMessenger.send(request);
            } catch (RemoteException re) {
                LOG.error("onServiceConnected RemoteException", re.getMessage());
                re.printStackTrace();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            LOG.error("onServiceDisconnected");
            serviceMessenger = null;
        }
    };

    void startDiscovery(Context context) {

        // A second call while bound only logs. The context is stored only after a successful bind,
        // so a failed bind can be retried on the next start.
        if (this.context == null) {
            boolean success = false;

            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.timex.TimexConnected", "com.idevicesllc.bluetooth.smart.IDE_BTS_Service"));
            intent.setAction("com.idevicesllc.bluetooth.smart.IDE_BTS_Service.action_bind_external");
            try {
                // Any exception from binding is logged and counts as a failed bind.
                success = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                LOG.error("startDiscovery Exception", e.getMessage());
                e.printStackTrace();
            }
            if (success) {
                LOG.info("startDiscovery bindService OK");
                this.context = context;
                pollTask.start();
            } else {
                LOG.warn("startDiscovery bindService NOK");
            }
        } else {
            LOG.info("startDiscovery already started");
        }
    }

    void stopDiscovery() {
        if (context != null) {
            // The unregister message is sent only if the service connection has come up. The
            // unbind, the cleared fields and the stopped poll happen either way.
            if (serviceMessenger != null) {
                try {
                    // disconnect
                    Message msg = Message.obtain(null, 112);
                    msg.replyTo = replyMessenger;
                    serviceMessenger.send(msg);
                } catch (RemoteException re) {
                    LOG.error("stopDiscovery RemoteException", re.getMessage());
                    re.printStackTrace();
                }
            }
            LOG.info("stopDiscovery OK");
            context.unbindService(serviceConnection);
            context = null;
            device = null;
            pollTask.stopPolling();
        } else {
            LOG.info("stopDiscovery already stopped");
        }
    }

    // Handles the incoming messages from replies from the remote service.
    private class TimexHandler extends NamedHandler {
        public TimexHandler(String name) {
            super(name);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 112:
                    LOG.info("handleMessage IDE_BTS_MSG_UNREGISTER_CLIENT");
                    // When the service signals unregister, discovery is stopped here. If this
                    // reply follows a local stop, context is already null and the call only logs.
                    stopDiscovery();
                    break;

                case 113: {
                    LOG.info("handleMessage IDE_BTS_MSG_GET_ADDRESS");
                    // grab or create the device to connect to and report
                    try {
                        // read the address and create the device
                        String identifier = msg.getData().getString("com.idevicesllc.bluetooth.smart.IDE_BTS_Service.bluetooth_mac_address");
                        // The address is used only if it passes the validity check. An adapter
                        // that returns no device leaves nothing to report.
                        if (BluetoothAdapterUtils.isValidAddress(identifier)) {
                            BluetoothAdapterApi adapter = BluetoothAdapterFactory.getAdapter();
                            device = adapter.getDevice(identifier);

                            if (device != null) {
                                onResult("RUNx50 abcd", device);
                            }
                        }
                    } catch (Exception e) {
                        LOG.error("handleMessage Exception", e.getMessage());
                        e.printStackTrace();
                    }
                    break;
                }

                default:
                    super.handleMessage(msg);
            }
        }
    }

    protected abstract void onResult(String name, BluetoothDeviceApi device);
}
