/*
 * Wraps one AntChannel and turns its checked exceptions into return values: OpenResult for
 * opening, SendResult for acknowledged sends, a boolean for broadcast data and null for the
 * version query. Failures are logged, and open, setBroadcastData and startSendAcknowledgedData
 * also log how long a successful call took. AntChannelManager and DeviceChannelManager use these
 * values to decide whether to release the channel.
 */
package ant;

import android.os.RemoteException;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.AntCommandFailureReason;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.fromant.AntVersionMessage;

import ant.DeviceChannelManager.SendResult;
import app.logging.TagLogger;
import units.TimePeriod;

// AntChannel methods throw RemoteException and AntCommandFailedException.
// Wrap these methods in a tidier interface.
public class AntChannelProxy {
    /**
     * BACKGROUND_SCAN_IN_USE is kept apart from COMMAND_FAILED so that background-scan configs can
     * count it as open.
     */
    public enum OpenResult {
        REMOTE_EXCEPTION, COMMAND_FAILED, BACKGROUND_SCAN_IN_USE, SUCCESS;
    }
    private static final TagLogger log = new TagLogger("ANTChannel");

    private final AntChannel channel;

    public AntChannelProxy(AntChannel channel) {
        this.channel = channel;
    }

    /**
     * Null when requestAntVersion failed; otherwise the p() value of the version message.
     */
    public String getVersionString() {
        AntVersionMessage amsg = requestAntVersion();
        return amsg == null ? null : amsg.p();
    }

    /**
     * Calls z with the channel id and then j; if z throws, j is not reached. A RemoteException
     * gives REMOTE_EXCEPTION, a BACKGROUND_SCAN_IN_USE reason gives that result and is logged only
     * as a warning, and any other reason or a missing one gives COMMAND_FAILED.
     */
    public OpenResult open(ChannelId channelId) {
        try {
            long startMs = TimePeriod.nowMillis();
            channel.z(channelId);
            channel.j();
            log.verbose("open took", TimePeriod.elapsedSince(startMs), "ms");
            return OpenResult.SUCCESS;
        } catch (RemoteException ex) {
            log.error("open RemoteException", ex);
            ex.printStackTrace();
            return OpenResult.REMOTE_EXCEPTION;
        } catch (AntCommandFailedException ex) {
            AntCommandFailureReason failureReason = ex.b();
            if (failureReason == null) {
                log.error("open failureReason null");
                return OpenResult.COMMAND_FAILED;
            }
            switch (failureReason) {
            case BACKGROUND_SCAN_IN_USE:
                log.warn("open", AntChannelManager.describeFailure(ex));
                return OpenResult.BACKGROUND_SCAN_IN_USE;
            default:
                log.error("open", AntChannelManager.describeFailure(ex));
                ex.printStackTrace();
                return OpenResult.COMMAND_FAILED;
            }
        }
    }

    public void release() {
        log.info("release");
        channel.release();
    }

    /**
     * Both exception types collapse to null, so a caller can't tell a remote failure from a
     * command failure.
     */
    public AntVersionMessage requestAntVersion() {
        try {
            return channel.n();
        } catch (RemoteException ex) {
            log.error("requestAntVersion RemoteException", ex);
            ex.printStackTrace();
            return null;
        } catch (AntCommandFailedException ex) {
            log.error("requestAntVersion AntCommandFailedException", ex);
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Only RemoteException is caught here; true means x returned normally.
     */
    public boolean setBroadcastData(byte[] data) {
        try {
            final long startMs = TimePeriod.nowMillis();
            channel.x(data);
            log.verbose("setBroadcastData took", TimePeriod.elapsedSince(startMs), "ms");
            return true;
        } catch (RemoteException ex) {
            log.error("setBroadcastData RemoteException", ex);
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * TRANSFER_IN_PROGRESS gives FAIL_BUSY and CANCELLED gives CANCELLED. A RemoteException, a
     * null reason and every other reason give FAIL_NOT_CONNECTED, which makes DeviceChannelManager
     * release the channel.
     */
    public SendResult startSendAcknowledgedData(byte[] data) {
        try {
            final long startMs = TimePeriod.nowMillis();
            channel.H(data);
            log.verbose("startSendAcknowledgedData took", TimePeriod.elapsedSince(startMs), "ms");
            return SendResult.SUCCESS;
        } catch (RemoteException ex) {
            log.error("startSendAcknowledgedData RemoteException", ex);
            return SendResult.FAIL_NOT_CONNECTED;
        } catch (AntCommandFailedException ex) {
            log.error("startSendAcknowledgedData AntCommandFailedException", ex);
            AntCommandFailureReason failureReason = ex.b();
            if (failureReason == null) return SendResult.FAIL_NOT_CONNECTED;
            switch (failureReason) {
            case TRANSFER_IN_PROGRESS: return SendResult.FAIL_BUSY;
            case CANCELLED: return SendResult.CANCELLED;
            case BACKGROUND_SCAN_IN_USE:
            case CHANNEL_RELEASING:
            case CHANNEL_RESPONSE:
            case INVALID_REQUEST:
            case IO_ERROR:
            case TRANSFER_FAILED:
            case UNKNOWN:
                return SendResult.FAIL_NOT_CONNECTED;
            // Reasons missing from the list above are logged through logStatic and treated as not
            // connected.
            default:
                TagLogger.logStatic(failureReason);
                return SendResult.FAIL_NOT_CONNECTED;
            }
        }
    }

}
