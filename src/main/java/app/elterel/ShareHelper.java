/*
 * Turns share-site and rider packets from the device into ShareListener callbacks, each posted
 * through the inherited handler. Auth status responses are also stored per site in a map guarded
 * by the ShareState lock, which keeps only the latest status for each site. The other packet types
 * are forwarded without being stored.
 */
package app.elterel;

import com.ralrevio.connector.packets.Packet;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import types.AuthResult;
import types.ShareAuthStatus;
import app.bolt.ShareListener;
import types.ShareSiteType;
import app.device.FeatureSupport;
import app.feature.Telemetry;
import app.logging.TagLogger;
import app.sensor2.ControlPointHelper;

import share.DeleteShareSitePacket;
import share.GetShareSiteAuthStatusPacket.GetShareSiteAuthStatusRsp;
import share.SetRiderLocationPacket;
import share.SetRiderNamePacket;
import share.ShareAuthDataDecoder;

public class ShareHelper extends ControlPointHelper {

    private final static TagLogger LOG = new TagLogger("BShareHelper");

    /**
     * Maps each share site to its most recent auth status; a new response for a site replaces the
     * old entry.
     */
    private static class ShareState {
        final Map<ShareSiteType, ShareAuthStatus> authData = new HashMap<ShareSiteType, ShareAuthStatus>();
    }

    /**
     * Each posted runnable iterates over a snapshot of this set, so listeners added or removed
     * meanwhile do not break delivery.
     */
    private final CopyOnWriteArraySet<ShareListener> listeners = new CopyOnWriteArraySet<ShareListener>();

    private final ShareState authState = new ShareState();

    public ShareHelper(ControlPointHelper.ControlPointHost controlPointHost) {
        super(controlPointHost, 0xE01A);
    }

    /**
     * Called only from case 156, after the site's status has been stored.
     */
    private void notifyAuthStatus(final ShareSiteType site, final ShareAuthStatus status) {
        LOG.verbose("notifyAuthStatus", site, status);

        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ShareListener listener : listeners) {
                    listener.onAuthStatus(site, status);
                }
            }
        });
    }

    private void notifyDeleteShareSite(final ShareSiteType site) {
        LOG.verbose("notifyDeleteShareSite", site);

        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ShareListener listener : listeners) {
                    listener.onDeleteSite(site);
                }
            }
        });
    }

    private void notifySetAuthData(final ShareSiteType site, final AuthResult data) {
        // Successful results log at verbose level and failures as errors; data must not be null,
        // since isSuccess is called on it before the listener check.
        LOG.verboseOrError(data.isSuccess(), "notifySetAuthData", site, data);

        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ShareListener listener : listeners) {
                    listener.onSetAuthData(site, data);
                }
            }
        });
    }

    private void notifySetRiderInfo(final int riderId, final long timestamp, final float latitude, final float longitude) {
        LOG.verbose("notifySetRiderInfo", riderId, timestamp, latitude, longitude);

        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ShareListener listener : listeners) {
                    listener.onSetRiderInfo(riderId, timestamp, latitude, longitude);
                }
            }
        });
    }

    /**
     * One rider name packet maps to three outcomes, chosen inside the runnable for each listener.
     */
    private void notifyRiderInfoUpdate(final int riderId, final String riderName, final int count) {
        LOG.verbose("notifySetRiderInfo", riderId, riderName, count);

        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ShareListener listener : listeners) {
                    // Rider id 0xFFFF is checked first and clears all rider info whatever the
                    // count. Otherwise count 0 removes that rider, so rider 12 with count 0 gives
                    // onRemoveRider(12), and any other count updates the name and count.
                    if (riderId == 0xFFFF) {
                        listener.onClearRiderInfo();
                    } else if (count == 0) {
                        listener.onRemoveRider(riderId);
                    } else {
                        listener.onRiderInfoUpdate(riderId, riderName, count);
                    }
                }
            }
        });
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        // Capability registration is gated on feature 16; without it only an error is logged.
        if (FeatureSupport.isFeatureEnabled(16)) {
            registerCapability(Telemetry.DataType.BoltShare);
        } else {
            LOG.error("onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }
    }

    @Override
    public void processPacket(Packet packet) {
        switch (packet.getType()) {
            case 156:
                GetShareSiteAuthStatusRsp authStatusRsp = (GetShareSiteAuthStatusRsp) packet;

                ShareSiteType site = authStatusRsp.getSiteType();

                ShareAuthStatus status = authStatusRsp.getStatus();

                // The status is stored before the notification is posted, so the map already holds
                // it when listeners run.
                synchronized (authState) {
                    authState.authData.put(site, status); // store decoded response
                }

                notifyAuthStatus(site, status);
                break;

            // Delete responses are forwarded with only their site type.
            case 154:
                DeleteShareSitePacket deleteShareSite = (DeleteShareSitePacket) packet;
                notifyDeleteShareSite(deleteShareSite.getSiteType());
                break;

            case 153:
                ShareAuthDataDecoder.ShareAuthDataRsp setAuthRsp = (ShareAuthDataDecoder.ShareAuthDataRsp) packet;
                notifySetAuthData(setAuthRsp.getSiteType(), setAuthRsp.getResult());
                break;

            // Location updates pass rider id, timestamp and coordinates through unchanged.
            case 189:
                SetRiderLocationPacket setRiderLocation = (SetRiderLocationPacket) packet;
                notifySetRiderInfo(setRiderLocation.getRiderId(), setRiderLocation.getTimestamp(), setRiderLocation.getLatitude(),
                        setRiderLocation.getLongitude());
                break;

            // Name updates also carry clears and removals, which notifyRiderInfoUpdate decides.
            case 190:
                SetRiderNamePacket setRiderName = (SetRiderNamePacket) packet;
                notifyRiderInfoUpdate(setRiderName.getRiderId(), setRiderName.getRiderName(), setRiderName.getCount());
                break;
        }
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }
}
