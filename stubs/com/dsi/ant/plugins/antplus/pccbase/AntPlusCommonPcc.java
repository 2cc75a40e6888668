/*
 * Stand-in for the ANT+ plugin library's com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc (not served by any
 * registry): only the members the project calls, written from their callers.
 */
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * A connection to an ANT+ device that sends the common data pages.
 */
public abstract class AntPlusCommonPcc extends AntPluginPcc {

    /** The common data pages. */
    public enum CommonDataPage {
        MANUFACTURER_IDENTIFICATION,
        PRODUCT_INFORMATION,
        BATTERY_STATUS,
        UNRECOGNIZED
    }

    public interface IBatteryStatusReceiver {
        void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeOperatingTime,
                                BigDecimal batteryVoltage, BatteryStatus batteryStatus,
                                int cumulativeOperatingTimeResolution, int numberOfBatteries, int batteryIdentifier);
    }

    public interface IManufacturerIdentificationReceiver {
        void onNewManufacturerIdentification(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareRevision,
                                             int manufacturerID, int modelNumber);
    }

    public interface IProductInformationReceiver {
        void onNewProductInformation(long estTimestamp, EnumSet<EventFlag> eventFlags, int softwareRevision,
                                     int supplementaryRevision, long serialNumber);
    }

    public interface IRssiReceiver {
        void onRssiData(long estTimestamp, EnumSet<EventFlag> eventFlags, int rssi);
    }

    protected IBatteryStatusReceiver batteryStatusReceiver;

    protected IManufacturerIdentificationReceiver manufacturerIdentificationReceiver;

    protected IProductInformationReceiver productInformationReceiver;

    protected IRssiReceiver rssiReceiver;

    /**
     * The subscribe methods only store the receiver; nothing here ever calls it, unlike the real
     * plugin.
     */
    public void subscribeBatteryStatusEvent(IBatteryStatusReceiver receiver) {
        batteryStatusReceiver = receiver;
    }

    public void subscribeManufacturerIdentificationEvent(IManufacturerIdentificationReceiver receiver) {
        manufacturerIdentificationReceiver = receiver;
    }

    public void subscribeProductInformationEvent(IProductInformationReceiver receiver) {
        productInformationReceiver = receiver;
    }

    /**
     * Always returns true, whereas the real plugin returns false when the installed service cannot
     * report RSSI.
     */
    public boolean subscribeRssiEvent(IRssiReceiver receiver) {
        rssiReceiver = receiver;
        return true;
    }
}
