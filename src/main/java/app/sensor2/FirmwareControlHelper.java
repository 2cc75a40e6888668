/*
 * Abstract base for firmware upgrades driven through a control-point characteristic, accepting
 * only the two characteristic ids named in its exception message. Subclasses supply packet
 * handling, cancelling, the busy state and connection callbacks; this class gives them helpers
 * that report download progress, flash progress and failure to the host's FirmwareUpgradeListener
 * collection and that forward interrupt requests to the host. Each report and interrupt is posted
 * to one handler on the main looper, so it reaches listeners and the host on the main thread in
 * the order posted.
 */
package app.sensor2;

import com.ralrevio.connector.packets.Packet;

import org.jetbrains.annotations.NotNull;

import app.logging.Logger;
import app.threading.NamedHandler;
import app.feature.FirmwareUpgradeListener;

import java.util.Collection;

/**
 * The interface and implementation that allows flashing firmware to a device.
 */
public abstract class FirmwareControlHelper extends ControlPointHelper {

    /**
     * One handler per instance on the main looper; every notification and interrupt below goes
     * through it.
     */
    private final NamedHandler mainHandler = NamedHandler.createOnMainLooper("FCP_Helper");
    /**
     * Same object given to the superclass, kept with its narrower type so getListeners and
     * sendInterrupt need no cast.
     */
    private final FirmwareControlHost host2;

    public FirmwareControlHelper(FirmwareControlHost host, int characteristicId) {
        super(host, characteristicId);
        this.host2 = host;
        // Checked after the superclass constructor, which Java requires to run first; any other id
        // throws IllegalArgumentException.
        if (characteristicId != 57346 && characteristicId != 57392) {
            throw new IllegalArgumentException("FIRMWARE_CONTROL_POINT/WAHOO_DFU_CONTROL_POINT expected"); //NON-NLS
        }
    }

    public interface FirmwareControlHost extends ControlPointHost {
        @NotNull
        Collection<FirmwareUpgradeListener> getListeners();

        /**
         * Request the host to handle an interrupt of the firmware operation.
         */
        void sendInterrupt(@NotNull String reason);
    }

    /**
     * Covariant override returning the narrower host type.
     */
    @Override
    protected FirmwareControlHost getHost() {
        return host2;
    }

    //
    // Abstract methods
    //

    public abstract void cancelFirmwareUpgrade();

    public abstract boolean isBusy();

    /**
     * Handle a notification from the firmware control.
     */
    @Override
    public abstract void processPacket(@NotNull Packet packet);

    @Override
    protected abstract void onStateChanging();

    @Override
    protected abstract void onConnected();

    /**
     * Notify of the download progress on the main thread
     */
    protected void notifyDownloadProgress(final int percentComplete, final boolean indeterminate) {
        // Logs only multiples of 5 to limit log volume, e.g. 40 but not 37; listeners still
        // receive every value.
        if (percentComplete % 5 == 0) {
            Logger.logDebug("FCP_Helper", "notifyFirmwareDownloadProgressChanged", percentComplete, indeterminate); //NON-NLS
        }

        // The collection is iterated when the runnable runs, not copied here.
        final Collection<FirmwareUpgradeListener> listeners = host2.getListeners();
        // If empty at call time nothing is posted, even if a listener is added before the handler
        // would have run.
        if (listeners.isEmpty()) {
            return;
        }

        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FirmwareUpgradeListener listener : listeners) {
                    listener.onDownloadProgress(percentComplete, indeterminate);
                }
            }
        });
    }

    /**
     * Notifies of the flash progress on the main thread
     */
    protected void notifyFlashProgress(final int progress, final boolean indeterminate) {
        if (progress % 5 == 0) {
            Logger.logDebug("FCP_Helper", "notifyFirmwareFlashProgressChanged", progress, indeterminate); //NON-NLS
        }

        final Collection<FirmwareUpgradeListener> listeners = host2.getListeners();

        if (listeners.isEmpty()) {
            return;
        }

        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FirmwareUpgradeListener listener : listeners) {
                    listener.onFlashProgress(progress, indeterminate);
                }
            }
        });
    }

    /**
     * Notifies that the upgrade failed on the main thread
     */
    protected void notifyUpgradeFailed(final int firmwareStatusCode) {
        // Failures are always logged as errors, whether or not any listener exists.
        Logger.logError("FCP_Helper", "notifyFirmwareUpgradeFailed", firmwareStatusCode); //NON-NLS

        final Collection<FirmwareUpgradeListener> listeners = host2.getListeners();
        if (listeners.isEmpty()) {
            return;
        }

        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FirmwareUpgradeListener listener : listeners) {
                    listener.onUpgradeFailed(firmwareStatusCode);
                }
            }
        });
    }

    /**
     * Queues an interrupt request to the host
     */
    protected void postInterrupt(@NotNull final String msg) {
        // Logged once when queued and again when run, so any delay on the main thread shows in the
        // log.
        Logger.logWarning("FCP_Helper", "postInterupt queuing", msg); //NON-NLS
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.logWarning("FCP_Helper", "postInterupt actioning", msg); //NON-NLS
                host2.sendInterrupt(msg);
            }
        });
    }

}
