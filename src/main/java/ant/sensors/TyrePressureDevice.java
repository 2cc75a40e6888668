/*
 * Reads tyre pressure monitors through an AntPccShim built from the connection parameters rather
 * than a plugin-specific PCC. The shim forwards device-specific pages to handleDeviceSpecificPage.
 * That method requires exactly 8 bytes, decodes them with PacketParser and passes any packet to
 * onPacket2. requestAccess runs the shim, converts its boolean outcome into a RequestAccessResult
 * and hands that to the base class with the shim as the PCC. stop registers a TyrePressureHelper
 * fallback after the base stop.
 */
package ant.sensors;

import android.content.Context;
import android.os.Handler;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import app.ant.pcc.AntPccShim;
import app.logging.Logger;
import app.logging.StringFormats;
import app.sensor2.SensorHelper.ByteWriter;
import app.sensor2.TyrePressureHelper;
import ant.ChannelConfig;
import device.parsing.PacketParser;
import devices.DeviceBase.DeviceListener;
import sensor.ant.AntConnectionParams;

/**
 * Generic sensor device for any Tyre Pressure Monitors.
 */
public class TyrePressureDevice extends AntDevice {

    private final String logTag;

    private final AntPccShim tyrePressureHandler;

    protected TyrePressureDevice(Context context, AntConnectionParams antConnectionParams, DeviceListener deviceListener) {
        super(context, antConnectionParams, deviceListener, true);

        this.logTag = "ANTDeviceTyrePressure:" + antConnectionParams.getDeviceNumber();

        // logTag is assigned above before the shim is built, so the shim's getLogTag never returns
        // an unset tag. The anonymous subclass also routes the shim to this device's handler and
        // to its page handling.
        this.tyrePressureHandler = new AntPccShim(deviceStateReceiver,
                ChannelConfig.fromConfig(antConnectionParams),
                antConnectionParams.getKey()) {

            @Override
            protected String getLogTag() {
                return logTag;
            }

            @Override
            protected Handler getHandler() {
                return TyrePressureDevice.this.getHandler();
            }

            @Override
            protected void onDeviceSpecificPage(byte[] data) {
                handleDeviceSpecificPage(data);
            }
        };
    }

    private void handleDeviceSpecificPage(byte[] data) {
        // Only 8-byte pages are decoded; any other length is logged and dropped.
        if (data.length != 8) {
            Logger.error(logTag, "onANTDataPageDeviceSpecific invalid length", data.length);
            return;
        }

        Decoder decoder = decoderLocal.get();
        decoder.setData(data);
        Packet packet = PacketParser.parse(decoder);

        // When PacketParser yields no packet, the raw bytes are logged in display form and nothing
        // is emitted.
        if (packet == null) {
            Logger.warn(logTag, "onANTDataPageDeviceSpecific decode FAILED", StringFormats.toDisplayString(data));
            return;
        }

        onPacket2(packet);
    }

    @Override
    protected void requestAccess(Context context) {
        boolean result = tyrePressureHandler.requestAccess(context);

        final RequestAccessResult requestAccessResult;

        // The shim reports only success or failure, so every failure becomes OTHER_FAILURE.
        if (result) {
            requestAccessResult = RequestAccessResult.SUCCESS;
        } else {
            requestAccessResult = RequestAccessResult.OTHER_FAILURE;
        }

        DeviceState deviceState = tyrePressureHandler.getDeviceState();

        Logger.outcome(logTag, result, "requestAccess", StringFormats.okOrFailed(result), deviceState);

        // The shim stands in as the PCC argument, together with the device state read from it
        // after the request.
        onRequestAccessResult(tyrePressureHandler, requestAccessResult, deviceState);
    }

    @Override
    protected boolean handleData(Object context, byte[] data) {
        // No acknowledged data is handled here; each call is logged and returns false.
        Logger.i(logTag, "sendAcknowledgedData unexpected");
        return false;
    }

    @Override
    protected String getName() {
        return logTag;
    }

    @Override
    public void stop() {
        super.stop();

        ByteWriter byteWriter = getFallbackHelper();

        // The fallback helper's writer backs a TyrePressureHelper registered after the base stop.
        registerHelper(new TyrePressureHelper(byteWriter));
    }

}
