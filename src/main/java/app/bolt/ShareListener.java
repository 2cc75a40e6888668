/*
 * Receives share site auth status, deletion and auth data, and rider info as it is set, cleared,
 * removed or updated by rider id.
 */
package app.bolt;

import types.AuthResult;
import types.ShareAuthStatus;
import types.ShareSiteType;

public interface ShareListener {

    void onAuthStatus(ShareSiteType site, ShareAuthStatus status);

    void onDeleteSite(ShareSiteType site);

    void onSetAuthData(ShareSiteType site, AuthResult data);

    void onSetRiderInfo(int riderId, long timestamp, float latitude, float longitude);

    void onClearRiderInfo();

    void onRemoveRider(int riderId);

    void onRiderInfoUpdate(int riderId, String riderName, int count);
}
