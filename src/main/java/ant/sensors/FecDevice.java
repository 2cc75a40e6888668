/*
 * Connects an ANT+ fitness equipment device. Device-specific pages from the PCC shim are
 * length-checked, parsed with a per-thread Decoder into FEC packets, and passed to onPacket2.
 * stop() registers the trainer helpers, among them TimedPacketFilter, which derives power packets
 * from trainer data until real CPMM packets arrive. Outgoing data goes through the same shim.
 */
package ant.sensors;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import app.ant.pcc.AntPccShim;
import app.fec.FecSpinDownHelper;
import app.fec.KickrFecController;
import app.logging.Logger;
import app.logging.StringFormats;
import app.sensor2.BikeDataProcessor;
import app.sensor2.CharacteristicHelper;
import app.sensor2.CrankSpeedHelper;
import app.sensor2.GenericSpeedHelper;
import app.sensor2.SensorHelper;
import ant.ChannelConfig;
import cpmm.CpmmPacket;
import devices.DeviceBase.DeviceListener;
import fec.packets.FecPacket;
import fec.packets.FecSpecificTrainerDataPacket;
import sensor.ant.AntConnectionParams;

/**
 * Handles ANT+ fitness equipment devices.
 *
 * @see AntDevice
 */
public class FecDevice extends AntDevice {

    @SuppressWarnings("FieldCanBeLocal")
    private final String tag;

    @NonNull
    private final AntPccShim pageHandler;

    protected FecDevice(@NonNull Context context, @NonNull AntConnectionParams antConfig, @Nullable DeviceListener listener) {
        super(context, antConfig, listener, true);

        tag = "ANTDeviceFEC:" + antConfig.getDeviceNumber();

        final ChannelConfig config = ChannelConfig.fromConfig(antConfig);
        final String deviceId = antConfig.getKey();

        // Only device-specific pages are overridden here; other page kinds keep the shim's own
        // handling.
        pageHandler = new AntPccShim(deviceStateReceiver, config, deviceId) {

            @NonNull
            @Override
            protected String getLogTag() {
                return tag;
            }

            @NonNull
            @Override
            protected Handler getHandler() {
                return FecDevice.this.getHandler();
            }

            @Override
            protected void onDeviceSpecificPage(byte[] payload) {
                handleFecDataPage(payload);
            }
        };
    }

    /**
     * Each thread keeps one Decoder, starting on an empty array and reloaded with setData for
     * every page, so decoding allocates no decoder per page.
     */
    protected static final java.lang.ThreadLocal<Decoder> decoderLocal = new ThreadLocal<Decoder>() {

        @Override
        protected Decoder initialValue() {
            return new Decoder(new byte[0]);
        }
    };

    private void handleFecDataPage(byte[] payload) {
        // Only 8-byte pages are decoded; any other length is logged and dropped.
        if (payload.length != 8) {
            Logger.logWarning(tag, "onANTDataPageDeviceSpecific invalid length", payload.length);
            return;
        }

        final Decoder decoder = decoderLocal.get();
        decoder.setData(payload);
        final Packet fecPacket = FecPacket.parse(decoder);

        // A page that FecPacket.parse cannot decode is logged in display form and dropped.
        if (fecPacket == null) {
            Logger.logError(tag, "onANTDataPageDeviceSpecific decode FAILED", StringFormats.toDisplayString(payload));
            return;
        }

        onPacket2(fecPacket);
    }

    @Override
    protected void requestAccess(Context context) {
        final boolean success = pageHandler.requestAccess(context);
        final RequestAccessResult rar = success ? RequestAccessResult.SUCCESS : RequestAccessResult.OTHER_FAILURE;
        final DeviceState ds = pageHandler.getDeviceState();
        Logger.logAccessResult(tag, success, "requestAccess", StringFormats.okOrFailed(success), ds);
        onRequestAccessResult(pageHandler, rar, ds);
    }

    @Override
    protected boolean handleData(@NonNull Object description, @NonNull byte[] payload) {
        return pageHandler.sendData(description, payload);
    }

    @NonNull
    @Override
    protected String getName() {
        return tag;
    }

    @Override
    public void stop() {
        // After the base handling, these helpers are registered in this order, all writing through
        // the fallback helper.
        super.stop();

        SensorHelper.ByteWriter writer = getFallbackHelper();
        registerHelper(new KickrFecController(writer));
        registerHelper(new TimedPacketFilter(writer));
        registerHelper(new FecSpinDownHelper(writer));
        registerHelper(new GenericSpeedHelper(writer));
        registerHelper(new CrankSpeedHelper(writer));
    }

    /**
     * Until a CPMM packet is seen, derives CPMM packets carrying the power of trainer data packets.
     */
    private class TimedPacketFilter extends BikeDataProcessor {

        /**
         * Once set, it stays true for the life of the filter and turns derivation off.
         */
        boolean sentFirst = false;

        public TimedPacketFilter(CharacteristicHelper.HostDevice host) {
            super(host);
        }

        @Override
        public void processPacket(Packet packet) {
            // Every packet is first processed unchanged; any derived packet is processed after it.
            super.processPacket(packet);

            // Any CpmmPacket ends the derivation, so real power data is not doubled by derived
            // packets.
            if (sentFirst || packet instanceof CpmmPacket) {
                sentFirst = true;
            } else if (packet.getType() == 238) { // 238: specific trainer data
                FecSpecificTrainerDataPacket fecPacket =
                        (FecSpecificTrainerDataPacket) packet;

                long ts_ms = packet.getTimeMs();
                long ts_ticks = packet.getTicks();
                // The derived packet copies the trainer packet's time and ticks. For example, a
                // trainer packet reporting power 250 yields a CpmmPacket with power 250, while a
                // trainer packet without power yields nothing.
                CpmmPacket fakeCpmm = new CpmmPacket(ts_ms, ts_ticks);

                Integer power = fecPacket.getPower();
                if (power != null) {
                    fakeCpmm.setPower(power);
                    super.processPacket(fakeCpmm);
                }
            }
        }

    }

}
