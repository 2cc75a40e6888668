/*
 * Republishes device information pages from an ANT+ plugin PCC as individual device-info packets
 * through the subclass's publish. registerForDeviceInfoUpdates first requires the sensor type to
 * support the DeviceInfo data page. It then picks a receiver pair by PCC class: common PCCs get
 * manufacturer-identification and product-information receivers, and legacy PCCs get
 * manufacturer-and-serial and version-and-model receivers. Each receiver splits one callback into
 * several packets. Both paths emit hardware revision, firmware and software revision, model or
 * manufacturer name, and serial number packets, so consumers see the same packet types from either
 * kind of sensor. The receivers are instance fields created once and reused on every registration.
 */
package ant.sensors;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc.IManufacturerIdentificationReceiver;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc.IProductInformationReceiver;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc.IVersionAndModelReceiver;
import com.ralrevio.connector.packets.Packet;

import java.util.EnumSet;

import app.feature.Telemetry;
import app.logging.Logger;
import device.packets.ManufacturerIdentificationPacket;
import device.info.FirmwareRevisionPacket;
import device.info.HardwareRevisionPacket;
import device.info.ManufacturerNamePacket;
import device.info.ModelNumberPacket;
import device.info.SerialNumberPacket;
import device.info.SoftwareRevisionPacket;
import sensor.ant.AntSensorType;

public abstract class DeviceInfoReporter {

    private final AntSensorType device;

    protected DeviceInfoReporter(AntSensorType antSensorType) {
        this.device = antSensorType;
    }

    protected abstract void publish(Packet packet);

    protected abstract String getLogTag();

    void registerForDeviceInfoUpdates(AntPluginPcc pcc) {
        // The sensor type decides support; when it does not list the DeviceInfo page, the method
        // returns before any subscription is made.
        if (!device.supportsDataPage(Telemetry.DataType.DeviceInfo)) {
            Logger.d(getLogTag(), "registerForDeviceInfoUpdates battery not supported for", device);
            return;
        }

        // Common and legacy PCCs expose different event pairs, so each branch subscribes its own
        // two receivers; any other class is only logged.
        if (pcc instanceof AntPlusCommonPcc) {
            Logger.info(getLogTag(), ">> PCC AntPlusCommonPcc registerForDeviceInfoUpdates");
            final AntPlusCommonPcc antPlusCommonPcc = (AntPlusCommonPcc) pcc;
            antPlusCommonPcc.subscribeManufacturerIdentificationEvent(manufacturerReceiver);
            antPlusCommonPcc.subscribeProductInformationEvent(productInfoReceiver);
        } else if (pcc instanceof AntPlusLegacyCommonPcc) {
            Logger.info(getLogTag(), ">> PCC AntPlusLegacyCommonPcc registerForDeviceInfoUpdates");
            final AntPlusLegacyCommonPcc antPlusLegacyCommonPcc = (AntPlusLegacyCommonPcc) pcc;
            antPlusLegacyCommonPcc.subscribeManufacturerAndSerialEvent(manufacturerSerialReceiver);
            antPlusLegacyCommonPcc.subscribeVersionAndModelEvent(versionModelReceiver);
        } else {
            Logger.error(getLogTag(), "registerForDeviceInfoUpdates unexpected class", pcc.getClass().getSimpleName());
        }
    }

    private final IManufacturerIdentificationReceiver manufacturerReceiver = new IManufacturerIdentificationReceiver() {
        @Override
        public void onNewManufacturerIdentification(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareRevision, int manufacturerID, int modelNumber) {
            // Unknown IDs resolve to Manufacturer.INVALID rather than null, so the log and packet
            // below need no null check.
            final Manufacturer manufacturer = Manufacturer.fromCode(manufacturerID);
            Logger.detail(getLogTag(), "<< PCC onNewManufacturerIdentification hw=" + hardwareRevision, "man=" + manufacturer, "model=" + modelNumber);

            // Three packets per event: the combined identification packet, plus hardware revision
            // and model number as separate packets for consumers that read individual fields.
            publish(new ManufacturerIdentificationPacket(hardwareRevision, manufacturer, modelNumber));

            publish(new HardwareRevisionPacket(hardwareRevision));
            publish(new ModelNumberPacket(modelNumber));
        }
    };

    private final IProductInformationReceiver productInfoReceiver = new IProductInformationReceiver() {
        @Override
        public void onNewProductInformation(long estTimestamp, EnumSet<EventFlag> eventFlags, int swVersionMain, int swVersionSupplemental, long serialNumber) {
            final StringBuilder sb = new StringBuilder(Integer.toString(swVersionMain));

            // The supplemental part is appended only when it lies in 0..254. For example, main 3
            // and supplemental 12 give "3.12", while supplemental 255 or a negative value gives
            // just "3".
            if (swVersionSupplemental >= 0 && swVersionSupplemental < 255) {
                sb.append('.');
                sb.append(swVersionSupplemental);
            }
            Logger.notice(getLogTag(), "<< PCC onNewProductInformation sw=" + sb, "serial=" + serialNumber);

            final String swVersion = sb.toString();

            // The same version string is published as both firmware and software revision.
            publish(new FirmwareRevisionPacket(swVersion));
            publish(new SoftwareRevisionPacket(swVersion));

            publish(new SerialNumberPacket(serialNumber));
        }
    };

    private final IManufacturerAndSerialReceiver manufacturerSerialReceiver = new IManufacturerAndSerialReceiver() {
        @Override
        public void onNewManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags, int manufacturerID, int serialNumber) {
            final Manufacturer manufacturer = Manufacturer.fromCode(manufacturerID);

            Logger.notice(getLogTag(), "<< PCC onNewManufacturerAndSerial man=" + manufacturer, "serial=" + serialNumber);

            // Publishes the resolved manufacturer's display name, so an unknown ID publishes
            // INVALID's display name.
            publish(new ManufacturerNamePacket(manufacturer.getDisplayName()));
            publish(new SerialNumberPacket(serialNumber));
        }
    };

    private final IVersionAndModelReceiver versionModelReceiver = new IVersionAndModelReceiver() {
        @Override
        public void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareVersion, int swVersionMain, int modelNumber) {
            // Legacy pages carry only the main version, so the string is the bare number, for
            // example "5", published as both firmware and software revision.
            final String swVersion = Integer.toString(swVersionMain);
            Logger.detail(getLogTag(), "<< PCC onNewVersionAndModel hw=" + hardwareVersion, "sw=" + swVersion, "model=" + modelNumber);

            publish(new HardwareRevisionPacket(hardwareVersion));

            publish(new FirmwareRevisionPacket(swVersion));
            publish(new SoftwareRevisionPacket(swVersion));

            publish(new ModelNumberPacket(modelNumber));
        }
    };
}
