/*
 * Stand-in for the ANT+ plugin library's com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc (not served by any
 * registry): only the members the project calls, written from their callers.
 */
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.util.EnumSet;

/**
 * A connection to an ANT+ device that sends the legacy common data.
 */
public abstract class AntPlusLegacyCommonPcc extends AntPluginPcc {

    public interface IManufacturerAndSerialReceiver {
        void onNewManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags, int manufacturerID,
                                        int serialNumber);
    }

    public interface IVersionAndModelReceiver {
        void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareVersion,
                                  int softwareVersion, int modelNumber);
    }

    protected IManufacturerAndSerialReceiver manufacturerAndSerialReceiver;

    protected IVersionAndModelReceiver versionAndModelReceiver;

    protected AntPlusCommonPcc.IRssiReceiver rssiReceiver;

    public void subscribeManufacturerAndSerialEvent(IManufacturerAndSerialReceiver receiver) {
        manufacturerAndSerialReceiver = receiver;
    }

    public void subscribeVersionAndModelEvent(IVersionAndModelReceiver receiver) {
        versionAndModelReceiver = receiver;
    }

    /**
     * Always true here; the library can return false when RSSI is unsupported.
     */
    public boolean subscribeRssiEvent(AntPlusCommonPcc.IRssiReceiver receiver) {
        rssiReceiver = receiver;
        return true;
    }
}
