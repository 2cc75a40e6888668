package app.ant.pcc;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

import ant.ChannelConfig;
import app.moxy.MoxyDataPage;
import sensor.ant.AntConnectionParams;

/**
 * The raw ANT channel of a muscle oxygen sensor: its device-specific pages are parsed into Moxy
 * data pages, and the commands sent are remembered until their acknowledgement arrives.
 */
public abstract class MoxyPccShim extends AntPccShim {

    /**
     * Descriptions sent and not yet acknowledged, locked on itself at every use. Equal
     * descriptions share one entry, so the first result clears both.
     */
    private final Set<Object> queued = new HashSet<>();

    public MoxyPccShim(@NonNull AntConnectionParams connectionParams, IDeviceStateChangeReceiver deviceStateChangeReceiver) {
        super(deviceStateChangeReceiver, ChannelConfig.fromConfig(connectionParams), connectionParams.getKey());
    }

    public abstract void onMoxyDataPage(MoxyDataPage page);

    @Override
    protected void onDeviceSpecificPage(byte[] payload) {
        MoxyDataPage page = MoxyDataPage.parsePage(payload);
        // Pages for which parsePage returns null are dropped.
        if (page != null) {
            onMoxyDataPage(page);
        }
    }

    /**
     * @return whether this command was sent and its acknowledgement has not arrived yet
     */
    public boolean isQueued(Object command) {
        synchronized (queued) {
            return queued.contains(command);
        }
    }

    @Override
    public boolean sendData(Object description, byte[] payload) {
        boolean sent = super.sendData(description, payload);
        // Recorded only after a successful send.
        if (sent) {
            synchronized (queued) {
                queued.add(description);
            }
        }
        return sent;
    }

    @Override
    protected void onAckResult(Object description, boolean ok) {
        super.onAckResult(description, ok);
        synchronized (queued) {
            // Removed whether the data arrived or not.
            queued.remove(description);
        }
    }
}
