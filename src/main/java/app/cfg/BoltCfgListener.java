/*
 * Receives configuration events: item values by BoltCfgCode, companion and sensor config values,
 * display config blobs and resets, map, partition and upgrade status, plan and route data, and
 * result codes for set requests, matched by request or sequence id.
 */
package app.cfg;

import com.ralrevio.crux.plan.CruxPlanId;
import com.ralrevio.crux.plan.CruxPlanManager;
import com.ralrevio.crux.product_specific.bolt.CruxBoltPrefs;

import app.bolt.common.BoltCfgCode;
import cfg.CompCfgType;
import cfg.MapStatus;
import cfg.SensorCfgType;
import units.TimeInstant;

public interface BoltCfgListener {

    /**
     * The value is untyped, so its runtime type has to be known from the code before use.
     */
    void onBoltCfg(BoltCfgCode code, Object value);

    /**
     * Only companion values come with a timestamp.
     */
    void onCompCfg(CompCfgType code, Object value, TimeInstant timestamp);

    void onCruxBoltPrefs(int reqId, CruxBoltPrefs prefs);

    void onCruxBoltPrefsRsp(int reqId, int result);

    void onDisplayCfg(int blobId, byte[] bytes);

    void onDisplayCfgReset(int resetId);

    void onMapPackVersion(int version);

    void onMapSyncStateChanged(int state);

    void onMapTilePackStatusRsp(MapStatus previous, MapStatus current);

    void onPartitionInfoRsp(int partitionId, long freeBytes, long totalBytes);

    void onPlanId(int permissionGrantId, CruxPlanId planId);

    void onRouteInfo(int permissionGrantId, byte[] routeBytes);

    void onSensorCfg(SensorCfgType key, int sensorId, Object value);

    void onSetDisplayCfgRsp(int reqId, int result);

    void onSetPlanIdRsp(int sequence, CruxPlanManager.CruxPlanManagerSelectPlanResult result);

    void onSetRouteInfoRsp(int sequence, int result);

    void onUpgradeActionRsp(int reqId, boolean success);
}
