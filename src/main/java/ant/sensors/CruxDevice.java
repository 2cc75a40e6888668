/*
 * Connects one ANT sensor through a page-callback shim and passes device-specific and common data
 * pages to a CruxSensor. The sensor calls back through sensorParent with events, outgoing
 * acknowledged data and decoded packets. Decoded packets, raw copies of pages (when the raw-ANT
 * marker file exists) and Pioneer power-meter packets all go into onPacket2. onPacket2 also
 * records the manufacturer from the first identification packet and saves it to preferences under
 * a key built from the device type and number. The holder object guards that manufacturer value,
 * and its lock covers both Pioneer decoding and Pioneer helper registration.
 */
package ant.sensors;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.sensor.CruxSensor;
import com.ralrevio.crux.track.CruxTrackCfg;

import java.util.concurrent.atomic.AtomicInteger;

import ant.ChannelConfig;
import app.ant.pcc.AntPccShim;
import app.ant.packet.RawAntPacket;
import app.ant.raw.RawAntDispatcher;
import app.ble.BtleCharacteristicType;
import app.connection.ConnectionState;
import app.logging.Logger;
import app.logging.StringFormats;
import app.pioneer.PioneerPedalMonitor;
import app.sensor2.CharacteristicHelper;
import app.sensor2.SensorHelper;
import devices.DeviceBase.DeviceListener;
import device.packets.ManufacturerIdentificationPacket;
import ppm.PpmPacket;
import sensor.ant.AntConnectionParams;
import sensor.ant.AntSensorType;
import sensor.crux.helper.CruxEventHelper;
import sensor.crux.helper.CruxSensorHelper;
import sensor.crux.helper.CruxInitHelper;
import sensor.crux.helper.LevHelper;
import sensor.crux.helper.ManualZeroCalibrationHelper;
import units.TimePeriod;
import util.files.FileHelper;

/**
 * Handles ANT sensors whose data is decoded by a {@link CruxSensor}.
 *
 * @see AntDevice
 * @see CruxSensor
 * @see sensor.crux.helper
 */
public class CruxDevice extends AntDevice {

    @SuppressWarnings("FieldCanBeLocal")
    private final String tag;

    /**
     * Static; while true, checkRegisterPioneerHelper registers the Pioneer monitor for Pioneer
     * sensor types and manufacturers.
     */
    private static boolean pioneerChecked = true;

    @NonNull
    private final CruxSensor sensor;

    @NonNull
    private final AntPccShim pccHandler;

    private final boolean logPackets;

    private final boolean enableRawAnt;

    @NonNull
    private final ManufacturerHolder holder = new ManufacturerHolder();

    @NonNull
    private final CruxSensor.Parent sensorParent = new CruxSensor.Parent() {

        // Numbers each acknowledged send, so consecutive sends get the descriptions "TAG:0",
        // "TAG:1" and so on; the atomic counter keeps the numbers distinct even if sends come from
        // different threads.
        private final AtomicInteger tagCounter = new AtomicInteger();

        @Override
        public void onCruxEvent(int type, int tag, @Nullable Object value) {
            dispatchCruxEvent(type, tag, value);
        }

        // Both BTLE requests are only logged as unexpected on this ANT path, and returning false
        // tells the sensor nothing was sent.
        @Override
        public boolean onSendBtleReadData(int btleDataType) {
            Logger.logWarning(tag, "onSendBtleReadData unexpected", BtleCharacteristicType.getUuidName(btleDataType));
            return false;
        }

        @Override
        public boolean onSendBtleWriteData(int btleDataType, byte[] data) {
            Logger.logWarningWithArgs(tag, "onSendBtleWriteData unexpected", BtleCharacteristicType.getUuidName(btleDataType), StringFormats.formatFirstBytes(data));
            return false;
        }

        // The sensor's bytes go out through handleData, so they reach the same PCC shim as every
        // other send.
        @Override
        public void onSendAntAckData(byte[] data) {
            String tag = "TAG:" + tagCounter.getAndIncrement();
            handleData(tag, data);
        }

        @Override
        public void onPacket(@NonNull Packet packet) {
            onPacket2(packet);
        }
    };

    @SuppressLint("SdCardPath")
    public CruxDevice(@NonNull Context context, @NonNull AntConnectionParams antConfig, @NonNull CruxTrackCfg cfg, int sensorIdx, @NonNull String deviceId, boolean preDiscover, @Nullable DeviceListener listener) {
        super(context, antConfig, listener, preDiscover);

        tag = "ANTDeviceCrux:" + deviceId;

        final ChannelConfig config = ChannelConfig.fromConfig(antConfig);

        // Device-specific and common pages reach the sensor with a fresh timestamp.
        // Manufacturer-specific pages skip the sensor and only feed Pioneer decoding and the
        // raw-ANT path.
        pccHandler = new AntPccShim(deviceStateReceiver, config, deviceId) {

            @NonNull
            @Override
            protected String getLogTag() {
                return tag;
            }

            @NonNull
            @Override
            protected Handler getHandler() {
                return CruxDevice.this.getHandler();
            }

            @Override
            protected void onDeviceSpecificPage(byte[] payload) {
                // One timestamp serves both the log line and the sensor, so logged times match
                // what the sensor received.
                final long timeMs = TimePeriod.nowMillis();

                if (logPackets) {
                    Logger.logDebugTimed(tag, "<< PCC onANTDataPageDeviceSpecific", timeMs, StringFormats.toHexList(payload));
                }

                sensor.addPacketAnt(timeMs, payload);
                handlePioneerData(payload);

                // When enabled, the undecoded page is wrapped with the current connection params
                // and routed through onPacket2 like any decoded packet.
                if (enableRawAnt) {
                    final AntConnectionParams exConfig = getAntConfig();
                    final RawAntPacket rawPacket = new RawAntPacket(exConfig, payload);

                    onPacket2(rawPacket);
                }
            }

            @Override
            protected void onManufacturerSpecificPage(byte[] payload) {
                if (logPackets && payload[0] != (byte) 0xFA) { // page 0xFA is not logged
                    Logger.logDebug(tag, "<< PCC onANTDataPageManufacturerSpecific", StringFormats.toHexList(payload));
                }

                handlePioneerData(payload);

                if (enableRawAnt) {
                    final AntConnectionParams exConfig = getAntConfig();
                    final RawAntPacket rawPacket = new RawAntPacket(exConfig, payload);

                    onPacket2(rawPacket);
                }
            }

            @Override
            protected void onCommonDataPage(AntPlusCommonPcc.CommonDataPage commonDataPage, byte[] payload) {
                // The base shim handling runs first, and the page then also goes to the sensor,
                // unlike manufacturer-specific pages.
                super.onCommonDataPage(commonDataPage, payload);
                final long timeMs = TimePeriod.nowMillis();

                if (logPackets) {
                    Logger.logDebugTimed(tag, "<< PCC onAntReceiveCommonDataMessage", timeMs, StringFormats.toHexList(payload));
                }

                sensor.addPacketAnt(timeMs, payload);

                if (enableRawAnt) {
                    final AntConnectionParams exConfig = getAntConfig();
                    final RawAntPacket rawPacket = new RawAntPacket(exConfig, payload);

                    onPacket2(rawPacket);
                }
            }

            @NonNull
            @Override
            public String toString() {
                return tag;
            }
        };

        int deviceNumber = config.getDeviceNumber();
        sensor = new CruxSensor("STUB", deviceNumber, cfg, sensorIdx, sensorParent);

        // Both switches are read once, from marker files on the storage root, so adding or
        // removing a file only affects devices built afterwards.
        logPackets = FileHelper.isSdRootFileExists("cfg_ANTDeviceCrux_LogPackets");
        enableRawAnt = FileHelper.isSdRootFileExists("cfg_ANTDeviceCrux_EnableRawAnt");

        {
            // Restores the manufacturer saved by an earlier connection. A missing entry reads as
            // INVALID's code and becomes null, which leaves the first identification packet to set
            // it.
            com.ralrevio.common.android.AppPrefs store = createManufacturerStore(getContext2());
            String key = manufacturerKey(antConfig);
            Manufacturer currentManufacturer = Manufacturer.fromCode(store.getInt(key, Manufacturer.INVALID.getCode()));
            holder.manufacturer = currentManufacturer == Manufacturer.INVALID ? null : currentManufacturer;
            Logger.logDebug(tag, "ANTDeviceCrux manufacturer", holder.manufacturer);
        }

        // Only the two Pioneer types register an interrupt object, named after the type, with the
        // value 10000; every other type falls to the empty default.
        final AntSensorType type = antConfig.getSensorType2();
        switch (type) {
            case ANT_PIONEER_PM_L:
            case ANT_PIONEER_PM_R:
                registerInterrupt(new Object() {
                    @Override
                    public String toString() {
                        return "InitialConnectionBlock-" + type;
                    }
                }, 10000L);
            default:
                break;
        }
    }

    /**
     * Runs only once the manufacturer is known to be PIONEER. The payload is loaded into the
     * decoder from decoderLocal, and a PpmPacket is forwarded only when decodePacket returns one,
     * so undecodable pages are dropped without a log. Holding holder keeps this check consistent
     * with onPacket2 setting the manufacturer.
     */
    private void handlePioneerData(byte[] payload) {
        synchronized (holder) {
            if (holder.manufacturer != null && holder.manufacturer == Manufacturer.PIONEER) {
                final Decoder decoder = decoderLocal.get();
                decoder.setData(payload);

                final PpmPacket ppmPacket = PpmPacket.decodePacket(decoder);
                if (ppmPacket != null) {
                    onPacket2(ppmPacket);
                }
            }
        }
    }

    /**
     * Registers a PioneerPedalMonitor when the configured type is a Pioneer left or right type, or
     * when the identified manufacturer is PIONEER. It is reached both from stop() and after the
     * manufacturer is first learned, and the getHelper check stops the later call from adding a
     * second monitor. The flag is tested before taking the lock and again inside it.
     */
    private void checkRegisterPioneerHelper() {
        if (!pioneerChecked) {
            return;
        }

        synchronized (holder) {
            if (!pioneerChecked) {
                return;
            }

            if (getHelper(PioneerPedalMonitor.class) != null) {
                return;
            }

            final AntConnectionParams antConfig = getAntConfig();
            final AntSensorType type = antConfig.getSensorType2();
            final boolean isPioneerManufacturer = holder.manufacturer != null && holder.manufacturer == Manufacturer.PIONEER;
            final boolean isPioneerSensorType = type == AntSensorType.ANT_PIONEER_PM_L || type == AntSensorType.ANT_PIONEER_PM_R;

            if (isPioneerSensorType || isPioneerManufacturer) {
                Logger.logDebug(tag, "checkRegisterPioneerPedalMonitorHelper isPioneerManufacturer=" + isPioneerManufacturer, "isPioneerSensorType=" + isPioneerSensorType);
                registerHelper(new PioneerPedalMonitor(type, getFallbackHelper()));
            }
        }
    }

    /**
     * The key is a plain concatenation; for example, device type 11 and number 1234 give
     * "Manufacturer-111234".
     */
    private static String manufacturerKey(AntConnectionParams antConfig) {
        return "Manufacturer-" + antConfig.getAntDeviceType() + antConfig.getDeviceNumber();
    }

    @NonNull
    private static com.ralrevio.common.android.AppPrefs createManufacturerStore(Context context) {
        return new com.ralrevio.common.android.AppPrefs(context, "ANTDeviceCrux-Manufacturer");
    }

    /**
     * Every registered CruxSensorHelper receives every event. The loop ends before any helper that
     * this event causes to be registered is added.
     */
    private void dispatchCruxEvent(int type, int tag, @Nullable Object value) {
        for (CharacteristicHelper helper : helpers.values()) {
            if (helper instanceof CruxSensorHelper) {
                ((CruxSensorHelper) helper).onCruxEvent(type, tag, value);
            }
        }

        // event type 4 carries a code that selects a helper to register
        if (type == 4) {
            handleCruxEventCode(tag);
        }
    }

    /**
     * Code 2 registers ManualZeroCalibrationHelper, 6 registers CruxEventHelper and 7 registers
     * LevHelper, each bound to the sensor and the fallback writer; other codes do nothing.
     */
    private void handleCruxEventCode(int code) {
        switch (code) {
            case 2:
                registerHelper(new ManualZeroCalibrationHelper(sensor, getFallbackHelper()));
                break;
            case 6:
                registerHelper(new CruxEventHelper(sensor, getFallbackHelper()));
                break;
            case 7:
                registerHelper(new LevHelper(sensor, getFallbackHelper()));
                break;
        }
    }

    @Override
    @SuppressLint("SwitchIntDef")
    public void onPacket2(@NonNull Packet packet) {
        // 234: manufacturer identification
        if (packet.getType() == 234) {
            // Only the first identification is taken. Once manufacturer is set, whether from
            // preferences or an earlier packet, later identification packets leave it unchanged.
            // The cast relies on every type 234 packet being a ManufacturerIdentificationPacket.
            synchronized (holder) {
                if (holder.manufacturer == null) {
                    final ManufacturerIdentificationPacket mip = (ManufacturerIdentificationPacket) packet;
                    holder.manufacturer = mip.getManufacturer();

                    // store to prefs
                    AntConnectionParams antConfig = getAntConfig();
                    com.ralrevio.common.android.AppPrefs store = createManufacturerStore(getContext2());
                    String key = manufacturerKey(antConfig);
                    store.putInt2(key, holder.manufacturer.getCode());

                    // Called while holder is already locked; Java's synchronized is reentrant, so
                    // taking the same lock again inside checkRegisterPioneerHelper does not block.
                    checkRegisterPioneerHelper();
                }
            }
        }
        // Every packet, identification packets included, still reaches the base handling.
        super.onPacket2(packet);
    }

    @Override
    protected void onPoll(long nowMs) {
        super.onPoll(nowMs);
        // The sensor gets a fresh TimePeriod timestamp rather than the nowMs passed in.
        long nowMs2 = TimePeriod.nowMillis();
        sensor.onPoll(nowMs2);
    }

    @Override
    protected void requestAccess(Context context) {
        final boolean success = pccHandler.requestAccess(context);
        // The shim's boolean becomes SUCCESS or OTHER_FAILURE and is reported together with the
        // shim's current device state.
        final RequestAccessResult rar = success ? RequestAccessResult.SUCCESS : RequestAccessResult.OTHER_FAILURE;
        final DeviceState ds = pccHandler.getDeviceState();
        Logger.logAccessResult(tag, success, "requestAccess", StringFormats.okOrFailed(success), ds);
        onRequestAccessResult(pccHandler, rar, ds);
    }

    @Override
    protected boolean handleData(@NonNull Object description, @NonNull byte[] payload) {
        // All outgoing data, including the sensor's acknowledged sends, goes through the PCC shim,
        // and the shim's boolean is returned unchanged.
        return pccHandler.sendData(description, payload);
    }

    @NonNull
    @Override
    protected String getName() {
        return tag;
    }

    @NonNull
    protected CruxSensor getSensor() {
        return sensor;
    }

    @Override
    public void stop() {
        // After the base handling, registers the init helper, possibly the Pioneer monitor, and
        // the raw-ANT dispatcher, all writing through the fallback helper.
        super.stop();

        SensorHelper.ByteWriter writer = getFallbackHelper();
        registerHelper(new CruxInitHelper(sensor, writer));
        checkRegisterPioneerHelper();

        RawAntDispatcher rawAntDispatcher = new RawAntDispatcher(writer);
        registerHelper(rawAntDispatcher);
    }

    @Override
    protected void notifyStateChanged(@NonNull ConnectionState connectionState) {
        super.notifyStateChanged(connectionState);
        // The sensor learns each connection state after the base class has handled it.
        sensor.setConnectionState(connectionState);
    }

    /**
     * A mutable box for the manufacturer that also serves as the lock for every read and write of
     * it.
     */
    private static class ManufacturerHolder {
        @Nullable
        Manufacturer manufacturer = null;
    }

}
