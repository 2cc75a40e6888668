/*
 * Sorts each page from a raw ANT channel by its first byte: 0x40 to 0x5F are common pages, of
 * which 80, 81 and 82 are decoded for the receivers inherited from AntPlusCommonPcc. Pages from
 * 0xF0 go to the manufacturer hook, and all others go to the device-specific hook that a subclass
 * must supply. requestAccess builds the channel manager lazily, and its listener forwards state
 * changes and acknowledgement results back to this class.
 */
package app.ant.pcc;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

import ant.ChannelConfig;
import ant.DeviceChannelManager;
import app.logging.Logger;
import units.TimePeriod;

/**
 * Stands in for an ANT+ plugin connection on a raw ANT channel: it sorts the received data pages
 * into common, manufacturer-specific and device-specific pages, decodes the common pages for the
 * subscribed receivers, and reports the channel's device state.
 */
public abstract class AntPccShim extends AntPlusCommonPcc {

    private static final EnumSet<EventFlag> NO_FLAGS = EnumSet.noneOf(EventFlag.class);

    private final IDeviceStateChangeReceiver deviceStateReceiver;

    private final ChannelConfig config;

    private final String deviceId;

    /**
     * Null until the first requestAccess and kept afterwards, so later calls reuse the same
     * manager.
     */
    private DeviceChannelManager channel;

    public AntPccShim(IDeviceStateChangeReceiver deviceStateReceiver, ChannelConfig config, String deviceId) {
        this.deviceStateReceiver = deviceStateReceiver;
        this.config = config;
        this.deviceId = deviceId;
    }

    @NonNull
    protected abstract String getLogTag();

    @NonNull
    protected abstract Handler getHandler();

    protected abstract void onDeviceSpecificPage(byte[] payload);

    /**
     * Does nothing unless a subclass overrides it; pages 0xF0 to 0xFF arrive here.
     */
    protected void onManufacturerSpecificPage(byte[] payload) {
    }

    /**
     * Decodes the manufacturer, product and battery pages for their receivers.
     */
    protected void onCommonDataPage(CommonDataPage commonDataPage, byte[] payload) {
        final long timeMs = TimePeriod.nowMillis();
        switch (commonDataPage) {
            case MANUFACTURER_IDENTIFICATION:
                if (manufacturerIdentificationReceiver != null) {
                    // Byte 3 is passed as one unsigned value, and bytes 4-5 and 6-7 as
                    // little-endian 16-bit values; bytes 4 and 5 of 0x01, 0x02 give 513.
                    manufacturerIdentificationReceiver.onNewManufacturerIdentification(timeMs, NO_FLAGS,
                            payload[3] & 0xFF, uint16(payload, 4), uint16(payload, 6));
                }
                break;
            case PRODUCT_INFORMATION:
                if (productInformationReceiver != null) {
                    // Two 16-bit halves form an unsigned 32-bit number; the cast to long keeps a
                    // high half of 0x8000 or more from turning the result negative.
                    long serialNumber = uint16(payload, 4) | ((long) uint16(payload, 6) << 16);
                    productInformationReceiver.onNewProductInformation(timeMs, NO_FLAGS,
                            payload[3] & 0xFF, payload[2] & 0xFF, serialNumber);
                }
                break;
            case BATTERY_STATUS:
                if (batteryStatusReceiver != null) {
                    final int identifier = payload[2] & 0xFF;
                    final int descriptive = payload[7] & 0xFF;
                    // Bytes 3 to 5 form one little-endian 24-bit count, up to 16777215.
                    final long operatingTime = (payload[3] & 0xFF) | ((payload[4] & 0xFF) << 8) | ((payload[5] & 0xFF) << 16);
                    // The low nibble of byte 7 is the whole part and byte 6 the fraction in
                    // 256ths, so descriptive 0x23 with byte 6 of 0x80 gives 3.5. Dividing by 256
                    // always ends in a finite decimal, so divide does not throw.
                    final BigDecimal voltage = BigDecimal.valueOf(descriptive & 0x0F)
                            .add(BigDecimal.valueOf(payload[6] & 0xFF).divide(BigDecimal.valueOf(256)));
                    // For 0x23, bits 4-6 give code 2, which is GOOD; bit 7 picks 2 when set and 16
                    // when clear. Byte 2 is split into its low and high nibbles.
                    batteryStatusReceiver.onNewBatteryStatus(timeMs, NO_FLAGS, operatingTime, voltage,
                            batteryStatusOf((descriptive >> 4) & 0x07), (descriptive & 0x80) != 0 ? 2 : 16,
                            identifier & 0x0F, identifier >> 4);
                }
                break;
            default:
                break;
        }
    }

    private static int uint16(byte[] payload, int offset) {
        // Reads offset as the low byte; the payload must reach offset + 1, or an index exception
        // is thrown.
        return (payload[offset] & 0xFF) | ((payload[offset + 1] & 0xFF) << 8);
    }

    private static BatteryStatus batteryStatusOf(int code) {
        switch (code) {
            case 1: return BatteryStatus.NEW;
            case 2: return BatteryStatus.GOOD;
            case 3: return BatteryStatus.OK;
            case 4: return BatteryStatus.LOW;
            case 5: return BatteryStatus.CRITICAL;
            case 7: return BatteryStatus.INVALID;
            default: return BatteryStatus.UNRECOGNIZED;
        }
    }

    /**
     * Only three numbers inside the common range are known; the rest of 0x40-0x5F give
     * UNRECOGNIZED, which onCommonDataPage ignores.
     */
    private static CommonDataPage commonDataPageOf(int pageNumber) {
        switch (pageNumber) {
            case 80: return CommonDataPage.MANUFACTURER_IDENTIFICATION;
            case 81: return CommonDataPage.PRODUCT_INFORMATION;
            case 82: return CommonDataPage.BATTERY_STATUS;
            default: return CommonDataPage.UNRECOGNIZED;
        }
    }

    /**
     * Opens the raw channel; the device state then follows the channel.
     */
    public boolean requestAccess(Context context) {
        if (channel == null) {
            channel = new DeviceChannelManager(config, channelListener, deviceId, getHandler());
        }
        return channel.requestAccess(context);
    }

    public DeviceState getDeviceState() {
        return channel != null ? channel.getDeviceState() : DeviceState.CLOSED;
    }

    @Override
    public DeviceState getCurrentDeviceState() {
        return getDeviceState();
    }

    /**
     * Sends the payload as acknowledged data; the description identifies it in the result.
     */
    public boolean sendData(Object description, byte[] payload) {
        // False when requestAccess has never been called or when the channel reports no success.
        return channel != null && channel.sendAcknowledgedData(description, payload).isSuccess();
    }

    /**
     * Told whether the acknowledged data sent with this description arrived.
     */
    protected void onAckResult(Object description, boolean ok) {
        Logger.debug(getLogTag(), "onAckResult", description, ok);
    }

    @Override
    public void releaseAccess() {
        if (channel != null) {
            channel.release();
        }
    }

    /**
     * Field initializers run before the constructor body, so this listener exists by the time
     * requestAccess hands it to the manager.
     */
    private final DeviceChannelManager.Listener channelListener = new DeviceChannelManager.Listener() {

        @Override
        public void onRssi(int dbm) {
            if (rssiReceiver != null) {
                rssiReceiver.onRssiData(TimePeriod.nowMillis(), NO_FLAGS, dbm);
            }
        }

        @Override
        public void onData(byte[] data) {
            final int pageNumber = data[0] & 0xFF;
            // Byte 0 is the page number; masking keeps pages above 127 positive, so 0xF0 compares
            // as 240.
            if (pageNumber >= 0x40 && pageNumber <= 0x5F) {
                onCommonDataPage(commonDataPageOf(pageNumber), data);
            } else if (pageNumber >= 0xF0) {
                onManufacturerSpecificPage(data);
            } else {
                onDeviceSpecificPage(data);
            }
        }

        @Override
        public void onDeviceStateChanged(DeviceState deviceState) {
            deviceStateReceiver.onDeviceStateChange(deviceState);
        }

        @Override
        public void onAckResult(Object ackId, boolean ok) {
            // Goes through the outer method so that overrides such as MoxyPccShim's see each
            // result.
            AntPccShim.this.onAckResult(ackId, ok);
        }
    };
}
