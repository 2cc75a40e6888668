/*
 * Wraps one Bluetooth LE link as a DeviceBase. A BtleGattStateMachine does the link work and calls
 * back through gattCallback. A CruxSensor parses whatever no local helper turns into a Packet, and
 * reads and writes characteristics back through cruxParent. Incoming characteristic bytes either
 * become a Packet handed to onPacket2 or go raw to the crux sensor. When the GATT layer reports
 * discovered handles, the non-connection helpers are disabled and then one helper per recognised
 * handle is enabled or created, each given helperHost as its view of this device. stop() opens the
 * link, start() closes it, and an exclusive mode lets one named client limit notifications to its
 * own handles until it releases them.
 */
package app.ble.gatt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;

import analytics.Analytics;

import app.ble.BtleCharacteristicType;

import app.elterel.BFileHelper;
import app.elterel.BoltAngiHelper;
import app.elterel.BoltCfgHelper;
import app.elterel.FitHelper;
import app.elterel.NotifHelper;
import app.elterel.SensorHelper;
import app.elterel.ShareHelper;
import app.elterel.WifiHelper;
import app.elterel.WorkoutHelper;

import app.connection.BtleError;
import app.connection.ConnectionState;
import app.connection.HardwareConfig;
import app.connection.TransportType;

import app.device.FeatureSupport;

import app.equipment.FEControlHelper;
import app.equipment.FEMeasurementHelper;
import app.equipment.FEProgramNameHelper;
import app.equipment.FESensorInputHelper;
import app.equipment.FEStateHelper;
import app.equipment.FEStateNameHelper;
import app.equipment.FETypeHelper;
import app.equipment.UserDataControlPointHelper;

import app.feature.Telemetry;

import app.logging.Logger;
import app.logging.StringFormats;

import app.sensor2.ActivityControlHelper;
import app.sensor2.ActivityDownloader;
import app.sensor2.BarometerHelper;
import app.sensor2.BatteryHelper;
import app.sensor2.BikeDataProcessor;
import app.sensor2.CalibrationStatusHelper;
import app.sensor2.CharacteristicHelper;
import app.sensor2.ConnectionHelper;
import app.sensor2.CrankLengthHelper;
import app.sensor2.CyclingTrainerHelper;
import app.sensor2.DefaultHelper;
import app.sensor2.DeviceInfoHelper;
import app.sensor2.DeviceTapTracker;
import app.sensor2.FcpHelperManager;
import app.sensor2.FirmwareDebugHelper;
import app.sensor2.GenericCadenceHelper;
import app.sensor2.GenericGradeHelper;
import app.sensor2.GenericPowerHelper;
import app.sensor2.GenericSpeedHelper;
import app.sensor2.HeadwindHelper;
import app.sensor2.HeartrateHelper;
import app.sensor2.KickrAdvancedHelper;
import app.sensor2.KickrBikeHelper;
import app.sensor2.KickrCfgHelper;
import app.sensor2.KickrSerialCheckHelper;
import app.sensor2.MamHelper;
import app.sensor2.RflktHelper;
import app.sensor2.RunCalibrationController;
import app.sensor2.RunDataNotifier;
import app.sensor2.SensorDiagnosticHelper;
import app.sensor2.SpinDownAdvancedHelper;
import app.sensor2.TemperatureHelper;
import app.sensor2.WccpHelper;
import app.sensor2.XMotionHelper;

import app.threading.NamedHandler;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.sensor.CruxSensor;
import com.ralrevio.crux.track.CruxTrackCfg;

import collections.ArrayQueue;

import devices.DeviceBase;

import discovery.Discovery;
import discovery.DiscoveryCallback;

import sensor.ant.BtleConnectionParams;
import sensor.ant.ProductType;

import sensor.crux.helper.CruxInitHelper;
import sensor.crux.helper.CruxSensorHelper;
import sensor.crux.helper.SpindownHelper;
import sensor.crux.helper.TrainerHelper;

import units.TimePeriod;

import util.files.FileHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sensor class representing a connected BTLE sensor.
 */
public final class BtleDevice extends DeviceBase {

    /**
     * Monitor and state for exclusive mode. owner holds the name of the current holder, and null
     * means the mode is free. requestExclusiveMode and releaseExclusiveMode read and write owner
     * only while synchronized on this object, so two clients cannot both claim it.
     */
    private static class ExclusiveLock {

        String owner = null;
    }

    /**
     * Kept for getDeviceInfo; releaseExclusiveMode reads the preferred product type from it to
     * decide which handles get their notifications back.
     */
    private final BtleConnectionParams deviceInfo;
    /**
     * Built in the constructor with gattCallback; every read, write, notification setup, connect
     * and disconnect in this class is queued through it.
     */
    private final BtleGattStateMachine gatt;
    /**
     * Receives raw bytes for handles that yield no Packet, is polled on each connected-seconds
     * report and is told of every state change.
     */
    private final CruxSensor cruxSensor;

    /**
     * The one host object handed to every helper created here; getFallbackHelper also returns it.
     */
    private final HelperHost helperHost = new HelperHost();

    private final ExclusiveLock exclusiveLock = new ExclusiveLock();

    /**
     * "BTLEDevice:" plus the display name, so a device shown as "Trainer 1" logs under
     * "BTLEDevice:Trainer 1"; getName returns the same string.
     */
    private final String logTag;

    /**
     * Implements the host interfaces of several helper families by forwarding each call to the
     * enclosing device or its gatt, so helpers reach the device only through these methods or
     * getBtleDevice.
     */
    private class HelperHost implements CharacteristicHelper.HostDevice,
                FcpHelperManager.UpgradeListener,
                ConnectionHelper.ConnectionHelperConfig,
                BoltAngiHelper.Callbacks,
                NotifHelper.Host,
                WorkoutHelper.ServiceProvider,
                BoltCfgHelper.BoltCfgHost,
                BFileHelper.MtuSettings
    {
        @Override
        public ProductType getConnectionState() {
            // Despite the method name, this returns the device's ProductType as reported by the
            // outer getConnectionState.
            return BtleDevice.this.getConnectionState();
        }

        @Override
        public CharacteristicHelper getModule(Class<? extends CharacteristicHelper> type) {
            // Lets one helper find another by class through the same registry lookup the device
            // uses; callers in this class check that result for null.
            return getHelper(type);
        }

        @Override
        public Telemetry findMatch(Telemetry.DataType capability) { return BtleDevice.this.findMatch(capability);}

        @Override
        public boolean isConnected() {
            // Forwards to isGattBusy, which itself returns gatt.isConnected(), so helpers see the
            // state machine's connected flag.
            return BtleDevice.this.isGattBusy();
        }

        @Override
        public void onFirmwareUpgradeRequired(String key, String whyNeeded) {
            // A helper asking for a firmware upgrade is reported to the listener as an error
            // carrying the helper's key and reason text.
            getListener().onError(BtleDevice.this, key, whyNeeded);
        }

        @Override
        public void notifyCapability(Telemetry.DataType dataType) {
            // Capabilities found by helpers go to the listener's onResult with this device as
            // source.
            getListener().onResult(BtleDevice.this, dataType);
        }

        @Override
        public BtleDevice getBtleDevice() {
            return BtleDevice.this;
        }

        @Override
        public int getMaxPacketSize(boolean priority) {
            // The priority flag is passed straight through; the packet size comes from the state
            // machine.
            return gatt.getPacketSize(priority);
        }

        /**
         * The value passed in as delay is what the state machine receives as the validated maximum
         * packet size.
         */
        @Override
        public void setMaxPacketSize(int delay) { gatt.setValidatedMaxPacketSize(delay);}

        /**
         * Returns getQueueDepth, which is the state machine's MTU or its default.
         */
        @Override
        public int getId() { return BtleDevice.this.getQueueDepth(); }

    }

    /**
     * Environment the state machine calls into: discovery runs through the device listener for the
     * BTLE transport, state changes and errors go to the listener, and characteristic values,
     * whether notified or read, are routed through processCharacteristic.
     */
    private final BtleGattStateMachine.GattEnvironment gattCallback = new BtleGattStateMachine.GattEnvironment() {

        @Override
        public Discovery startDiscovery(DiscoveryCallback callback) {
            // Discovery is opened through the listener's openChannel for the BTLE transport, and
            // the returned Discovery goes back to the state machine.
            return getListener().openChannel(callback, TransportType.BTLE);
        }

        @Override
        public void stopDiscovery(DiscoveryCallback callback) {
            // Stopping discovery is reported through the listener's onSample with the same
            // callback that started it.
            getListener().onSample(callback);
        }

        @Override
        public ProductType getDiscoveryCache() {
            // Returns the same ProductType that HelperHost.getConnectionState gives.
            return getConnectionState();
        }

        @Override
        public Context getContext() {
            // Uses the Context that DeviceBase exposes as getContext2.
            return getContext2();
        }

        @Override
        public void onRssiRead(int rssi) {
            Logger.logDebug(logTag, "<< onReadRemoteRssi", rssi);
            // The RSSI is stored on the info object first and then forwarded to the connection
            // helper; before stop() has registered that helper only the stored value changes.
            getInfo().updateRssi(rssi);

            final ConnectionHelper mConnHelper = (ConnectionHelper) getHelper(ConnectionHelper.class);
            if (mConnHelper != null) {
                mConnHelper.onRssi(rssi);
            }
        }

        @Override
        public void reportConnectedSeconds(long time) {
            // The time argument is not used; the crux sensor is polled with the current clock in
            // milliseconds.
            cruxSensor.onPoll(TimePeriod.nowMillis());
        }

        @Override
        public void onStateChanged(ConnectionState connectionState) {
            Logger.logDebug(logTag, "<< onDeviceConnectionStateChanged", connectionState);
            // notifyStateChanged is overridden below, so a state change here also reaches
            // analytics and the crux sensor.
            notifyStateChanged(connectionState);
        }

        public void onPacket(Packet packet) {
            // Packets built here and packets parsed by the crux sensor both end in the same
            // onPacket2.
            BtleDevice.this.onPacket2(packet);
        }

        @Override
        public boolean isDiscovering() {
            return getListener().isDiscovering(TransportType.BTLE);
        }

        @Override
        public void onConnectionFailure(BtleError error) {
            Logger.logWarning(logTag, "<< onDeviceError", error);
            // Connection failures reach the listener's onEvent, the same path used below for an
            // unexpected firmware-update device.
            getListener().onEvent(BtleDevice.this, error);
        }

        @Override
        public void onCharacteristicChanged(int characteristic, byte[] value) {
            // Notified values take the same path as successful reads, which also go through
            // processCharacteristic.
            processCharacteristic(characteristic, value);
        }

        // True only when a firmware helper is registered and reports a legacy device; with no
        // firmware helper, for example before discovery creates one, handle 10851 is parsed as
        // non-legacy.
        private boolean isLegacyCpmm() {
            boolean reply = false;
            final FcpHelperManager mFwhelper = (FcpHelperManager) getHelper(FcpHelperManager.class);
            if (mFwhelper != null) {
                if (mFwhelper.isLegacyCpmmDevice()) {
                    reply = true;
                }
            }
            return reply;
        }

        // Turns one value into a Packet or passes its raw bytes to the crux sensor. The order is
        // an empty check, parsing, the fitness filter, then dispatch. For example, a value on
        // handle 10851 goes through createCpmm with the firmware helper's legacy flag; a value on
        // any other handle goes through Packet.create.
        private void processCharacteristic(int characteristic, byte[] value) {
            // Zero-length values are logged and dropped before parsing, so neither Packet factory
            // nor the crux sensor ever sees them.
            if (value.length == 0) {
                Logger.logWarning(logTag, "processCharacteristic 0 length packet", characteristic);
                return;
            }

            Packet packet = null;

            // Handle 10851 is the only one whose parsing depends on the firmware helper's legacy
            // flag.
            if (characteristic == 10851) {
                packet = Packet.createCpmm(value, isLegacyCpmm());
            } else {
                // regular packet...
                packet = Packet.create(characteristic, value);
            }

            // fitness characteristics are dropped unless "cfg_enableFtms" is set
            if (BtleCharacteristicType.isFitnessCharacteristic(characteristic)
                    && !FileHelper.isSdRootFileExists("cfg_enableFtms")) {
                return;
            }

            // A null packet means no parser matched the handle, so the bytes go to the crux sensor
            // with a timestamp; it may later emit Packets back through cruxParent.onPacket.
            if (packet != null) {
                Logger.logPacket(logTag, "Packet.create", characteristic, packet, StringFormats.formatFirstBytes(value));
                onPacket(packet);
            } else {
                Logger.logBytes(logTag, "Packet.create send to crux", characteristic, Arrays.toString(value));
                cruxSensor.addPacketBtle(TimePeriod.nowMillis(), characteristic, value);
            }
        }

        // Rebuilds the helper set each time the state machine reports handles. Every helper except
        // ConnectionHelper is disabled first; then each recognised handle enables its helper from
        // the snapshot or creates and registers a new one. Helpers whose handles are missing this
        // time stay disabled rather than being removed. For example, the set {10807, 57349} brings
        // back or creates the heart-rate helper and the five trainer helpers, plus the device info
        // helper that is set up on every call.
        @Override
        public void onCharacteristicsDiscovered(Set<Integer> btleCharHandles) {
            Logger.logDebug(logTag, "<< onCharacteristicsDiscovered", btleCharHandles.size());
            // Taken once and passed to each helper whose constructor needs a Context.
            final Context mContext = getContext();
            //get all helpers
            final Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> helpers = copyHelpers();
            //disable all helpers except the connection helper
            for (CharacteristicHelper helper : helpers.values()) {
                // ConnectionHelper is left enabled so it keeps managing the link while the other
                // helpers are rebuilt.
                if (!(helper instanceof ConnectionHelper)) {
                    helper.disable();
                }
            }
            // Handles 57350 and 57351 are both needed for RflktHelper; exactly one of them only
            // logs, and neither skips the block without a log.
            boolean canRx = btleCharHandles.contains(57350);
            boolean canTx = btleCharHandles.contains(57351);
            if (canRx || canTx) {
                if (canRx && canTx) {
                    CharacteristicHelper rflktHelper = helpers.get(RflktHelper.class);
                    if (rflktHelper != null) {
                        Logger.logInfo(logTag, "onCharacteristicsDiscovered special RFLKT helper already exists");
                        //reactivate rflkt helper
                        rflktHelper.enable();
                    } else {
                        Logger.logInfo(logTag, "onCharacteristicsDiscovered special RFLKT helper created");
                        //register a new one
                        rflktHelper = new RflktHelper(helperHost, mContext);
                        registerHelper(rflktHelper);
                    }
                } else {
                    Logger.logStatus(logTag, "onCharacteristicsDiscovered insufficient characteristics for RFLKT", canRx, canTx);
                }
            }

            // Any one of the three handles is enough to enable or create the battery helper, which
            // is the one helper here built with the state machine itself.
            if (btleCharHandles.contains(10777) || btleCharHandles.contains(10779) || btleCharHandles.contains(10778)) {
                CharacteristicHelper batteryHelper = helpers.get(BatteryHelper.class);
                if (batteryHelper != null) {
                    Logger.logInfo(logTag, "onCharacteristicsDiscovered special battery helper already exists");
                    //reactivate helper
                    batteryHelper.enable();
                } else {
                    Logger.logInfo(logTag, "onCharacteristicsDiscovered special battery helper created");
                    batteryHelper = new BatteryHelper(helperHost, gatt);
                    registerHelper(batteryHelper);
                }//if battery helper doesn't exist yet
            }//if can battery status

            // Not tied to any handle, so the device info helper is enabled or created on every
            // discovery.
            CharacteristicHelper deviceInfoHelper = helpers.get(DeviceInfoHelper.class);
            if (deviceInfoHelper != null) {
                Logger.logInfo(logTag, "onCharacteristicsDiscovered special device info helper already exists");
                //reactivate helper
                deviceInfoHelper.enable();
            } else {
                Logger.logInfo(logTag, "onCharacteristicsDiscovered special device info helper created");
                // The new helper is named with the info key, not the display name used in logTag.
                final String deviceName = getInfo().getKey();
                deviceInfoHelper = new DeviceInfoHelper(getContext(), deviceName, helperHost, BtleDevice.this);
                registerHelper(deviceInfoHelper);
            }

            //nordic dfu
            boolean canControl = btleCharHandles.contains(5425);
            boolean canPacket = btleCharHandles.contains(5426);
            // This pair only marks an existing firmware helper and never creates one; without a
            // firmware helper the listener gets BTLE_UNEXPECTED_DFU_DEVICE instead.
            if (canControl && canPacket) {
                final FcpHelperManager firmwareHelper = getFirmwareHelper();
                if (firmwareHelper != null) {
                    firmwareHelper.setDfuCharacteristicsRcvdGen3();
                } else {
                    Logger.logError(logTag, "onCharacteristicsDiscovered nordic dfu characteristics received, but no firmware helper found");
                    getListener().onEvent(BtleDevice.this, BtleError.BTLE_UNEXPECTED_DFU_DEVICE);
                }
            } else {
                if (canControl || canPacket) {
                    Logger.logDetail(logTag, "onCharacteristicsDiscovered only one nordic dfu characteristic received", canControl, canPacket);
                }
            }

            //wahoo dfu
            canControl = btleCharHandles.contains(57392);
            canPacket = btleCharHandles.contains(57391);
            // Unlike the pair above, a missing firmware helper is created here with the flag true,
            // while an existing one only gets the Gen4 marker.
            if (canControl && canPacket) {
                final FcpHelperManager firmwareHelper = getFirmwareHelper();
                if (firmwareHelper != null) {
                    firmwareHelper.setDfuCharacteristicsRcvdGen4();
                } else {
                    final FcpHelperManager fwHelper = new FcpHelperManager(getContext(), true ,helperHost);
                    registerHelper(fwHelper);
                }
            } else {
                if (canControl || canPacket) {
                    Logger.logDetail(logTag, "onCharacteristicsDiscovered only one wahoo dfu characteristic received", canControl, canPacket);
                }
            }

            //firmware debug characteristics
            boolean canCp = btleCharHandles.contains(57346);
            boolean canDb = btleCharHandles.contains(57348);
            // Both 57346 and 57348 are needed for the debug helper; 57346 alone still reaches the
            // switch below, where it enables the firmware helper.
            if (canCp && canDb) {
                CharacteristicHelper fwdebugHelper = helpers.get(FirmwareDebugHelper.class);
                if (fwdebugHelper != null) {
                    Logger.logInfo(logTag, "onCharacteristicsDiscovered special FD_Helper already exists");
                    //reactivate helper
                    fwdebugHelper.enable();
                } else {
                    Logger.logInfo(logTag, "onCharacteristicsDiscovered special FD_Helper created");
                    fwdebugHelper = new FirmwareDebugHelper(helperHost);
                    registerHelper(fwdebugHelper);
                }
            }

            //register helpers for the remaining known characteristics
            for (int characteristic : btleCharHandles) {
                CharacteristicHelper btleHelper;
                switch (characteristic) {
                    case 10807: {
                        btleHelper = helpers.get(HeartrateHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new HeartrateHelper(helperHost);
                            registerHelper(btleHelper);
                        }
                        break;
                    }
                    case 10835: {
                        btleHelper = helpers.get(RunDataNotifier.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new RunDataNotifier(helperHost);
                            registerHelper(btleHelper);
                        }
                        break;
                    }
                    case 10843: {
                        btleHelper = helpers.get(BikeDataProcessor.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new BikeDataProcessor(helperHost);
                            registerHelper(btleHelper);
                        }
                        break;
                    }
                    case 10851: {
                        btleHelper = helpers.get(DefaultHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new DefaultHelper(helperHost);
                            registerHelper(btleHelper);
                        }
                        break;
                    }
                    case 10854: {
                        btleHelper = helpers.get(CrankLengthHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new CrankLengthHelper(helperHost);
                            registerHelper(btleHelper);
                        }
                        break;
                    }
                    // These handles get no helper; they are listed only so discovery logs them,
                    // and their values reach the crux sensor through processCharacteristic when no
                    // Packet is built for them.
                    case 10904:
                    case 10956:
                    case 10962:
                    case 10966:
                    case 10968:
                    case 10969:
                    case 10970: {
                        Logger.logCharacteristic(logTag, "onCharacteristicsDiscovered leaving for Crux", characteristic);
                        break;
                    }
                    case 57346: {
                        // Looked up with getHelper rather than the snapshot taken at the start, so
                        // the lookup can see a firmware helper registered earlier in this call by
                        // the block above; a new one here gets the flag false.
                        btleHelper = getHelper(FcpHelperManager.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new FcpHelperManager(mContext, false, helperHost);
                            registerHelper(btleHelper);
                        }
                        break;
                    }
                    // The trainer handle brings five helpers: trainer, advanced spin-down,
                    // calibration status, config and serial check.
                    case 57349: {
                        btleHelper = helpers.get(CyclingTrainerHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new CyclingTrainerHelper(helperHost, mContext);
                            registerHelper(btleHelper);
                        }
                        btleHelper = helpers.get(SpinDownAdvancedHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new SpinDownAdvancedHelper(helperHost);
                            registerHelper(btleHelper);
                        }
                        btleHelper = helpers.get(CalibrationStatusHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new CalibrationStatusHelper(helperHost);
                            registerHelper(btleHelper);
                        }
                        btleHelper = helpers.get(KickrCfgHelper.class);
                        if(btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new KickrCfgHelper(helperHost);
                            registerHelper(btleHelper);
                        }
                        btleHelper = helpers.get(KickrSerialCheckHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new KickrSerialCheckHelper(helperHost);
                            registerHelper(btleHelper);
                        }
                        break;
                    }
                    case 57353: {
                        btleHelper = helpers.get(WccpHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new WccpHelper(helperHost);
                            registerHelper(btleHelper);
                        }
                        break;
                    }
                    case 57355: {
                        btleHelper = helpers.get(BarometerHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new BarometerHelper(helperHost);
                            registerHelper(btleHelper);
                        }

                        btleHelper = helpers.get(TemperatureHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new TemperatureHelper(helperHost);
                            registerHelper(btleHelper);
                        }
                        break;
                    }
                    // Either handle is enough to enable or create the diagnostic, activity control
                    // and activity download helpers.
                    case 57358:
                    case 57360: {
                        btleHelper = helpers.get(SensorDiagnosticHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new SensorDiagnosticHelper(helperHost);
                            registerHelper(btleHelper);
                        }

                        btleHelper = helpers.get(ActivityControlHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new ActivityControlHelper(helperHost);
                            registerHelper(btleHelper);
                        }

                        btleHelper = helpers.get(ActivityDownloader.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new ActivityDownloader(helperHost);
                            registerHelper(btleHelper);
                        }
                        break;
                    }
                    // This handle brings three helpers, and MamHelper is the only one of them that
                    // needs the Context.
                    case 57361: {
                        btleHelper = helpers.get(DeviceTapTracker.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new DeviceTapTracker(helperHost);
                            registerHelper(btleHelper);
                        }

                        btleHelper = helpers.get(MamHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new MamHelper(mContext, helperHost);
                            registerHelper(btleHelper);
                        }

                        btleHelper = helpers.get(XMotionHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new XMotionHelper(helperHost);
                            registerHelper(btleHelper);
                        }
                        break;
                    }
                    case 57366: {
                        btleHelper = helpers.get(FESensorInputHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new FESensorInputHelper(helperHost);
                            registerHelper(btleHelper);
                        }
                        break;
                    }
                    case 57368: {
                        btleHelper = helpers.get(SensorHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new SensorHelper(helperHost);
                            registerHelper(btleHelper);
                        }
                        break;
                    }
                    case 57369: {
                        btleHelper = helpers.get(BoltCfgHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new BoltCfgHelper(helperHost);
                            registerHelper(btleHelper);
                        }
                        break;
                    }
                    case 57370: {
                        btleHelper = helpers.get(ShareHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new ShareHelper(helperHost);
                            registerHelper(btleHelper);
                        }
                        break;
                    }
                    case 57371: {
                        btleHelper = helpers.get(FEControlHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new FEControlHelper(helperHost);
                            registerHelper(btleHelper);
                        }
                        break;
                    }
                    case 57372: {
                        btleHelper = helpers.get(WorkoutHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new WorkoutHelper(helperHost);
                            registerHelper(btleHelper);
                        }
                        break;
                    }
                    // The measurement handle also brings the generic speed, power, cadence and
                    // grade helpers and the same HeartrateHelper class that handle 10807 uses.
                    case 57373: {
                        btleHelper = helpers.get(FEMeasurementHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new FEMeasurementHelper(helperHost);
                            registerHelper(btleHelper);
                        }

                        btleHelper = helpers.get(HeartrateHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new HeartrateHelper(helperHost);
                            registerHelper(btleHelper);
                        }

                        btleHelper = helpers.get(GenericSpeedHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new GenericSpeedHelper(helperHost);
                            registerHelper(btleHelper);
                        }

                        btleHelper = helpers.get(GenericPowerHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new GenericPowerHelper(helperHost);
                            registerHelper(btleHelper);
                        }

                        btleHelper = helpers.get(GenericCadenceHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new GenericCadenceHelper(helperHost);
                            registerHelper(btleHelper);
                        }

                        btleHelper = helpers.get(GenericGradeHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new GenericGradeHelper(helperHost);
                            registerHelper(btleHelper);
                        }
                        break;
                    }
                    case 57374: {
                        btleHelper = helpers.get(FEStateHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new FEStateHelper(helperHost);
                            registerHelper(btleHelper);
                        }
                        break;
                    }
                    case 57375: {
                        btleHelper = helpers.get(FETypeHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new FETypeHelper(helperHost);
                            registerHelper(btleHelper);
                        }
                        break;
                    }
                    case 57376: {
                        btleHelper = helpers.get(FEStateNameHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new FEStateNameHelper(helperHost);
                            registerHelper(btleHelper);
                        }
                        break;
                    }
                    case 57378: {
                        btleHelper = helpers.get(NotifHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new NotifHelper(helperHost);
                            registerHelper(btleHelper);
                        }
                        // NotifHelper is handled for this handle regardless; BoltAngiHelper only
                        // while feature 24 is enabled.
                        if (FeatureSupport.isFeatureEnabled(24)) {
                            btleHelper = helpers.get(BoltAngiHelper.class);
                            if (btleHelper != null) {
                                btleHelper.enable();
                            } else {
                                btleHelper = new BoltAngiHelper(helperHost);
                                registerHelper(btleHelper);
                            }
                        }
                        break;
                    }
                    case 57379: {
                        btleHelper = helpers.get(FitHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new FitHelper(helperHost);
                            registerHelper(btleHelper);
                        }
                        break;
                    }
                    case 57380: {
                        btleHelper = helpers.get(FEProgramNameHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new FEProgramNameHelper(helperHost);
                            registerHelper(btleHelper);
                        }
                        break;
                    }
                    case 57383: {
                        btleHelper = helpers.get(WifiHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new WifiHelper(helperHost);
                            registerHelper(btleHelper);
                        }
                        break;
                    }
                    case 57384: {
                        btleHelper = helpers.get(UserDataControlPointHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new UserDataControlPointHelper(helperHost);
                            registerHelper(btleHelper);
                        }
                        break;
                    }
                    case 57398: {
                        btleHelper = helpers.get(BFileHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new BFileHelper(helperHost);
                            registerHelper(btleHelper);
                        }
                        break;
                    }
                    case 57399: {
                        btleHelper = helpers.get(KickrBikeHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new KickrBikeHelper(helperHost);
                            registerHelper(btleHelper);
                        }
                        break;
                    }
                    case 57400: {
                        btleHelper = helpers.get(HeadwindHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new HeadwindHelper(helperHost);
                            registerHelper(btleHelper);
                        }
                        break;
                    }
                    case 57401: {
                        btleHelper = helpers.get(KickrAdvancedHelper.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new KickrAdvancedHelper(helperHost);
                            registerHelper(btleHelper);
                        }
                        break;
                    }
                    case 57403: {
                        // The run calibration helper takes the Context captured at the top of this
                        // method.
                        btleHelper = helpers.get(RunCalibrationController.class);
                        if (btleHelper != null) {
                            btleHelper.enable();
                        } else {
                            btleHelper = new RunCalibrationController(mContext, helperHost);
                            registerHelper(btleHelper);
                        }
                        break;
                    }
                    default:
                        break;
                } //switch (characteristic)
            } //for all characteristics
        }

        @Override
        public void onCharacteristicRead(boolean success, int characteristic, byte[] value) {
            // A failed read and a null value are only logged; any other value, including an empty
            // one, goes through processCharacteristic, which drops it if empty.
            if (!success) {
                Logger.logBytes(logTag, "onCharacteristicRead", characteristic, "FAILED");
            } else if (value == null) {
                Logger.logDetail(logTag, "onCharacteristicRead", characteristic, "no data");
            } else {
                processCharacteristic(characteristic, value);
            }
        }

        @Override
        public void onDescriptorWritten(boolean success, int descriptor) {
        }

        @Override
        public void onWriteComplete(boolean success, int characteristic) {
        }
    };

    /**
     * The crux sensor's channel back to this device: events fan out to crux helpers, packets join
     * the same onPacket2 stream as locally parsed ones, and read or write requests become queued
     * GATT operations whose queue result is returned.
     */
    private final CruxSensor.Parent cruxParent = new CruxSensor.Parent() {

        // Supplies the ack tag for each crux write, so the first write uses 0, the next 1, and so
        // on; being atomic, concurrent writers never share a tag.
        final AtomicInteger ackCounter = new AtomicInteger(0);

        @Override
        public void onCruxEvent(int eventType, int version, Object extra) {
            dispatchCruxEvent(eventType, version, extra);
        }

        @Override
        public void onPacket(Packet packet) {
            onPacket2(packet);
        }

        @Override
        public void onSendAntAckData(byte[] value) {
            // ANT ack sends have no path on this BTLE device, so the bytes are logged as a failure
            // and not sent.
            Logger.logFailure(logTag, "onSendAntAckData unexpected", StringFormats.formatFirstBytes(value));
        }

        @Override
        public boolean onSendBtleReadData(int btleCharHandle) {
            // True when the read was queued, not when it completed; the value arrives later
            // through onCharacteristicRead.
            return readCharacteristic(btleCharHandle).isCommandOk();
        }

        @Override
        public boolean onSendBtleWriteData(int btleCharHandle, byte[] value) {
            // Every crux write uses write type 319 and a fresh tag from ackCounter.
            return writeCharacteristic(btleCharHandle, value, 319, ackCounter.getAndIncrement()).isCommandOk();
        }
    };

    /**
     * Sets up logTag, then the state machine wired to gattCallback, then the crux sensor wired to
     * cruxParent. For the five product types listed below a large MTU is asked for when the
     * hardware config reports support; no connection starts until stop() is called.
     */
    @SuppressLint("SdCardPath")
    public BtleDevice(Context context, BtleConnectionParams deviceInfo,
            CruxTrackCfg p_trackCfg, int trackId, DeviceListener deviceListener) {
        super(context, deviceInfo, deviceListener);
        this.deviceInfo = deviceInfo;
        String deviceName = deviceInfo.getDisplayName();
        logTag = "BTLEDevice:" + deviceName;

        HardwareConfig config = new HardwareConfig(context);
        gatt = new BtleGattStateMachine(gattCallback, config, deviceInfo.getBluetoothDevice(), deviceName);
        // The crux sensor shares the display name with logTag; 255, the track config and track id
        // are passed as given.
        cruxSensor = new CruxSensor(deviceName, 255, p_trackCfg, trackId, cruxParent);

        ProductType preferredType = deviceInfo.getPreferredType();
        switch (preferredType) {
            case WAHOO_ELEMNT:
            case WAHOO_ELEMNT_BOLT:
            case WAHOO_ELEMNT_BOLT2:
            case WAHOO_ELEMNT_ROAM:
            case WAHOO_ELEMNT_RIVAL:
                boolean isBtleLargeMtuSupported = config.isLargeMtuSupported();
                Logger.logInit(logTag, "BTLEDevice isBtleLargeMtuSupported=" + isBtleLargeMtuSupported);
                // When large MTU is not supported the device only logs the flag and keeps the
                // state machine's default packet size.
                if (isBtleLargeMtuSupported) {
                    gatt.requestLargeMtu();
                }
                break;
            default:
                Logger.logInit(logTag, "BTLEDevice no MTU required");
                break;
        }
    }

    /**
     * Hands every event to each registered helper that implements CruxSensorHelper, in the order
     * the helpers map yields them. After that, event type 4 also treats its version argument as an
     * FTMS mode, so (4, 1, extra) reaches the crux helpers first and then may register a
     * SpindownHelper.
     */
    private void dispatchCruxEvent(int eventType, int version, Object extra) {
        //dispatch event to all crux helpers
        for (CharacteristicHelper helper : helpers.values()) {
            if (helper instanceof CruxSensorHelper) {
                final CruxSensorHelper mCruxHelper = (CruxSensorHelper) helper;
                mCruxHelper.onCruxEvent(eventType, version, extra);
            }
        }
        //event 4 carries the new ftms mode
        switch (eventType) {
            // This case falls into default, which only breaks, so nothing else runs after
            // handleFtmsMode.
            case 4: {
                final int modeId = version;
                handleFtmsMode(modeId);
            }
            default:
                break;
        }
    }

    /**
     * Mode 1 registers a SpindownHelper and mode 0 a TrainerHelper, both only when the
     * cfg_enableFtms file exists; other modes do nothing. A new helper is constructed for each
     * qualifying event.
     */
    private void handleFtmsMode(int mode) {
        switch (mode) {
            case 1:
                if (FileHelper.isSdRootFileExists("cfg_enableFtms") == true) {
                    SpindownHelper spindownHelper = new SpindownHelper(cruxSensor, helperHost);
                    registerHelper(spindownHelper);
                }
                break;
            case 0:
                if (FileHelper.isSdRootFileExists("cfg_enableFtms") == true) {
                    TrainerHelper trainerHelper = new TrainerHelper(cruxSensor, helperHost);
                    registerHelper(trainerHelper);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clear commands with packet type.
     *
     * @param packetType the packet type
     */
    public int clearCommandsForPacketType(int packetType) {
        // Returns the count reported by the state machine's clearCmdsWithPacketType.
        Logger.logDebugValue(logTag, "clearCmdsWithPacketType", packetType);
        return gatt.clearCmdsWithPacketType(packetType);
    }

    /**
     * Package-private, so only code in this package reads the connection parameters through it.
     */
    BtleConnectionParams getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * The cast relies on the registry mapping FcpHelperManager.class to an FcpHelperManager; null
     * means no firmware helper has been registered yet.
     */
    public FcpHelperManager getFirmwareHelper() {
        return (FcpHelperManager) getHelper(FcpHelperManager.class);
    }

    public boolean isNotifyEnabled(int characteristic) {
        // Answered from the state machine's hasCmdWithPacketType for this handle rather than from
        // any stored flag.
        return gatt.hasCmdWithPacketType(characteristic);
    }

    /**
     * Read the specified BTLE characteristic.
     *
     * @param characteristic characteristic handle
     * @return result of queue operation
     */
    public QueueResult readCharacteristic(int characteristic) {
        return gatt.queueRead(characteristic);
    }

    /**
     * Queue a setNotification command enabling or disabling notifications on the
     * provided characteristic.
     *
     * @param characteristic characteristic handle
     * @param enable         whether or not to notify
     * @return result of queue operation
     */
    public QueueResult queueSetNotification(int characteristic, boolean enable) {
        // The state machine takes 1 for enable and 2 for disable.
        return gatt.queueSetupNotification(characteristic, enable ? 1 : 2);
    }

    public QueueResult writeCharacteristic(int charaId, byte[] value, int writeType, int ackTag) {
        // Write type and ack tag pass straight through; the crux path uses write type 319 with
        // tags from ackCounter.
        return gatt.queueWrite(charaId, value, writeType, ackTag);
    }

    /**
     * Only the current owner may release. Any other name, or a release while nobody holds the
     * mode, returns false with an analytics error and leaves notifications untouched. After the
     * owner is cleared, notifications are restored by product type: handles that cannot notify are
     * disabled first, then those that can are enabled. For example, "spindown" held and "ota"
     * releasing returns false.
     */
    public boolean releaseExclusiveMode(String modeName) {
        synchronized (exclusiveLock) {
            // A null owner and a different owner are rejected the same way.
            if (exclusiveLock.owner == null || !exclusiveLock.owner.equals(modeName)) {
                Analytics.logError(getContext2(), "BTLEGatt", "releaseExclusiveMode", "Invalid client: existing", exclusiveLock.owner, ", requesting", modeName);
                return false;
            }
            Logger.logDebugValue(logTag, "releaseExclusiveMode", modeName);
            exclusiveLock.owner = null;
        }

        // The restore commands are queued after the lock is released, using the handles the state
        // machine currently knows.
        ProductType productType = getDeviceInfo().getPreferredType();
        Set<Integer> command = gatt.getCharacteristicHandles();
        for (int handle : command) {
            if (!BtleCharacteristicType.canNotify(handle, productType)) {
                boolean ok = queueSetNotification(handle, false).isCommandOk();
                Logger.logResult(logTag, ok, "releaseExclusiveMode queueSetNotif", handle, "DISABLE", ok ? "OK" : "FAILED");
            }
        }

        for (int handle : command) {
            if (BtleCharacteristicType.canNotify(handle, productType)) {
                boolean ok = queueSetNotification(handle, true).isCommandOk();
                Logger.logResult(logTag, ok, "releaseExclusiveMode queueSetNotif", handle, "ENABLE", ok ? "OK" : "FAILED");
            }
        }

        // True once ownership is cleared, even if some notification commands failed to queue;
        // those failures are only logged.
        return true;
    }

    /**
     * Enables notifications only for the given handles while the mode is held.
     *
     * @return true if succeeds
     */
    public boolean requestExclusiveMode(String modeName, Integer... handles) {
        // Claims the mode under the lock: a free lock takes the new name, the same name again
        // returns true without queuing anything, and another holder makes it return false. Then
        // every known handle not listed is disabled and every listed one enabled. For example,
        // handles {10807, 57349} and a request for 57349 disables 10807, then enables 57349;
        // listed handles the state machine does not know are ignored.
        synchronized (exclusiveLock) {
            if (exclusiveLock.owner == null) {
                Logger.logDebugValue(logTag, "requestExclusiveMode", modeName);
                exclusiveLock.owner = modeName;
            } else if (exclusiveLock.owner.equals(modeName)) {
                Logger.logStatus(logTag, "requestExclusiveMode", modeName, "already exclusive");
                return true;
            } else {
                Logger.logRejected(logTag, "requestExclusiveMode cannot enter", modeName, "busy with", exclusiveLock.owner);
                return false;
            }
        }

        // The list is used only for contains checks against each known handle.
        List<Integer> queue = new ArrayQueue<>(Arrays.asList(handles));

        Set<Integer> characteristics = gatt.getCharacteristicHandles();
        // All disables are queued before any enable, so notifications outside the list are turned
        // off first.
        for (int handle : characteristics) {
            if (!queue.contains(handle)) {
                boolean ok = queueSetNotification(handle, false).isCommandOk();
                Logger.logResult(logTag, ok, "requestExclusiveMode queueSetNotif", handle, "DISABLE", ok ? "OK" : "FAILED");
            }
        }

        for (int handle : characteristics) {
            if (queue.contains(handle)) {
                boolean ok = queueSetNotification(handle, true).isCommandOk();
                Logger.logResult(logTag, ok, "requestExclusiveMode queueSetNotif", handle, "ENABLE", ok ? "OK" : "FAILED");
            }
        }

        // Returns true once the mode is claimed, even if some commands failed to queue; those
        // failures are only logged.
        return true;
    }

    public void setCharChangeImminent(String imminentTag) {
        Logger.logDebugValue(logTag, "setCharChangeImminent", imminentTag);
        // The tag is logged and passed to the state machine unchanged.
        gatt.setCharChangeImminent(imminentTag);
    }

    public boolean isGattBusy() {
        // Returns the state machine's connected flag; HelperHost.isConnected relies on it.
        return gatt.isConnected();
    }

    @Override
    public void logMessage(String msg) {
        Logger.logDebugValue(logTag, "interrupt", msg);
        // The message is logged as an interrupt and passed to the state machine's interrupt.
        gatt.interrupt(msg);
    }

    /**
     * Returns the state machine's MTU or its default; HelperHost.getId and packet sizing both use
     * it.
     */
    public int getQueueDepth() { return gatt.getMtuOrDefault(); }

    @Override
    protected String getName() {
        return logTag;
    }

    /**
     * Closes the link. A running firmware upgrade is cancelled, any RflktHelper update queue is
     * cleared, and for one product type with a WccpHelper a shutdown is sent. Either the cancel or
     * the shutdown delays the disconnect by 10 seconds; otherwise it happens at once.
     */
    @Override
    public void start() {
        boolean delayDisconnect = false;

        FcpHelperManager fwHelper = getFirmwareHelper();
        if (fwHelper != null && fwHelper.isFirmwareInProgress()) {
            Logger.logNotice(logTag, "disconnect firmware upgrade in progress, cancel and delay disconnect");
            fwHelper.cancelFirmwareUpgrade();
            delayDisconnect = true;
        }

        // The update queue is cleared whether or not the disconnect is delayed.
        final RflktHelper rflktHelper = (RflktHelper) getHelper(RflktHelper.class);
        if (rflktHelper != null) {
            rflktHelper.clearUpdateQueue();
        }

        // getConnectionState returns the ProductType, so this compares product types; without a
        // WccpHelper no shutdown is sent and no delay is added.
        if (getConnectionState() == ProductType.TIMEX_M054) {
            WccpHelper wccpHelper = (WccpHelper) getHelper(WccpHelper.class);
            if (wccpHelper != null) {
                Logger.logNotice(logTag, "disconnect device is timex, send shutdown and delay disconnect");
                wccpHelper.sendShutdown();
                delayDisconnect = true;
            }
        }
        Logger.logDebugValue(logTag, "disconnect delayDisconnect=", delayDisconnect);

        if (delayDisconnect) {
            Logger.logInfo(logTag, "disconnect delaying disconnect");
            // The delayed disconnect runs on a handler bound to the main looper; the delay 1000 *
            // 10 is 10000 ms, giving the cancel or shutdown time to reach the device.
            Handler handler = NamedHandler.createOnMainLooper("BTLEDevice-delayDisconnect");

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.logInfo(logTag, "disconnect delay complete");
                    gatt.disconnect();
                }
            }, 1000 * 10);
        } else {
            Logger.logInfo(logTag, "disconnect");
            gatt.disconnect();
        }
    }

    @Override
    public ConnectionState getState() {
        // The state comes from the state machine, not from anything stored in this class.
        return gatt.getState();
    }

    @Override
    protected CharacteristicHelper.HostDevice getFallbackHelper() {
        // Helpers that DeviceBase builds without a host of their own get the same helperHost as
        // the rest.
        return helperHost;
    }

    /**
     * Opens the link: the state machine connects, then a ConnectionHelper is registered and asked
     * to connect, then a CruxInitHelper is registered. Until discovery reports handles these are
     * the only helpers this class registers.
     */
    @Override
    public void stop() {
        Logger.logInfo(logTag, "init");
        gatt.connect();

        ConnectionHelper connectionHelper = new ConnectionHelper(helperHost);
        registerHelper(connectionHelper);
        connectionHelper.requestConnection();

        CruxInitHelper cruxInitHelper = new CruxInitHelper(cruxSensor, helperHost);
        registerHelper(cruxInitHelper);
    }

    /**
     * The base class is notified first; a connected state then sends an analytics event with the
     * product type, and every state, connected or not, is passed to the crux sensor.
     */
    @Override
    protected void notifyStateChanged(ConnectionState connectionState) {
        super.notifyStateChanged(connectionState);
        if (connectionState.isConnected()) {
            Analytics.sendBtConnected(getContext2(), getConnectionState());
        }
        cruxSensor.setConnectionState(connectionState);
    }

}
