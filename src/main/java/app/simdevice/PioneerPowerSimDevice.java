/*
 * Simulated pedal power meter that feeds eight-byte pedal monitor packets into a
 * PioneerPedalMonitor once per second. Packets come from ppm_data.bin in the public "ppm" storage
 * directory when that file exists, and otherwise from a built-in table played in a loop. Packets
 * decoded as PayloadPacket0 are rewritten with torque, crank and cadence values mapped from the
 * current uptime. Write commands from helpers only set flags in handleWriteCommand, and the next
 * sample turns one flag into a decoded response instead of a regular packet.
 */
package app.simdevice;

import android.content.Context;
import android.os.Environment;

import app.connection.DeviceType;
import app.logging.Logger;
import app.pioneer.PioneerPedalMonitor;
import com.ralrevio.common.codecs.Decoder;
import mapping.RangeMapper;
import mapping.ValueMapper;
import ppm.CrankLengthCodec;
import ppm.MagnetCalibModeCodec;
import ppm.ManualZeroCodec;
import ppm.PedalMonitorCodec;
import ppm.PpmPacket;
import sensor.ant.AntSensorType;
import sensor.ant.ConnectionParams;
import sensor.ant.ProductType;
import sensor.ant.SimConnectionParams;
import units.Torque;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PioneerPowerSimDevice extends SimDevice {

    public static final ConnectionParams DESCRIPTOR =
            new SimConnectionParams(DeviceType.BIKE_POWER, ProductType.PIONEER_PM, "PIONEER-PM-1");

    private final ValueMapper powerMapper = new RangeMapper(100, 230, 60000);
    private final ValueMapper cadenceMapper = new RangeMapper(30, 70, 20000);
    private final ValueMapper crankMapper = new RangeMapper(1, 1.166, 10000);

    /**
     * Created lazily on the first sample that has a monitor, so the data file is opened only then.
     */
    private PpmSimData ppmData = null;

    private PioneerPedalMonitor antDevice = null;
    /**
     * Set by handleWriteCommand and cleared once the matching response is sent. They are served
     * one per sample, in the order zero calibration, magnet calibration, crank length.
     */
    private boolean pendingZeroCalibration = false;
    private boolean pendingMagnetCalibration = false;
    private boolean pendingCrankLength = false;

    public PioneerPowerSimDevice(Context context, ConnectionParams params, DeviceListener listener) {
        super(context, params, listener);
    }

    @Override
    protected String getName() {
        return "SIMDevicePioneer";
    }

    @Override
    public void stop() {
        super.stop();
        antDevice = new PioneerPedalMonitor(AntSensorType.ANT_PIONEER_PM_L, host);
        registerHelper(antDevice);
    }

    @Override
    protected void onSampleTick(long absTime, long upTime, long elapsedTime) {

    }

    @Override
    protected void onSampleData(long absTime, long upTime, long elapsedTime) {
        emitPpmPacket(upTime);
    }

    @Override
    protected boolean handleWriteCommand(Object command, byte [] data) {
        // Commands are matched against string names with equals, and any other command returns
        // false to the writer. Returning true only records the request; the response follows on a
        // later sample.
        if (command.equals("sendStartManualZeroCalibration")) {
            pendingZeroCalibration = true;
            return true;
        }
        if (command.equals("sendEnterMagnetCalibMode")) {
            pendingMagnetCalibration = true;
            return true;
        }
        if (command.equals("sendGetCrankLength")) {
            pendingCrankLength = true;
            return true;
        }
        return false;
    }

    private void emitPpmPacket(long millis) {
        if (antDevice == null) {
            Logger.error(getName(), "simHelperPPM no helper");
            return;
        }
        if (ppmData == null) {
            ppmData = new PpmSimData();
        }

        // A pending response takes the whole sample and returns early, so no regular packet goes
        // out that second, and any other pending flag waits for the next second.
        if (pendingZeroCalibration) {
            byte[] trigger = ppmData.zeroCalibrationPacket();
            ManualZeroCodec.ManualZeroRsp response = ManualZeroCodec.decode(new Decoder(trigger), true);
            if (response != null) {
                antDevice.processPacket(response);
            }
            pendingZeroCalibration = false;
            return;
        }

        if (pendingMagnetCalibration) {
            byte[] trigger = ppmData.magnetCalibrationPacket();
            PpmPacket response = MagnetCalibModeCodec.decode(new Decoder(trigger), true);
            if (response != null) {
                antDevice.processPacket(response);
            }
            pendingMagnetCalibration = false;
            return;
        }

        if (pendingCrankLength) {
            byte[] trigger = ppmData.crankLengthPacket();
            PpmPacket response = CrankLengthCodec.decode(new Decoder(trigger));
            if (response != null) {
                antDevice.processPacket(response);
            }
            pendingCrankLength = false;
            return;
        }

        // Null means the data file could not supply a packet, and the sample is skipped.
        byte[] packet = ppmData.nextPacket();
        if (packet != null) {
            PpmPacket data = PedalMonitorCodec.decode(new Decoder(packet));
            if (data != null) {
                if (data instanceof PedalMonitorCodec.PayloadPacket0) {
                    PedalMonitorCodec.PayloadPacket0 packet0 = (PedalMonitorCodec.PayloadPacket0)data;
                    double power = powerMapper.valueAt(millis);
                    double crank = crankMapper.valueAt(millis);
                    int cadence = (int) cadenceMapper.valueAt(millis);
                    // Only PayloadPacket0 carries live values. The crank value, from a mapper set
                    // up with 1 and 1.166, goes to Torque.fromPowerAndSpeed and also in as
                    // int(crank * 60), so a crank value of 1.1 gives 66.
                    packet0.update(Torque.fromPowerAndSpeed(power, crank), (int)(crank * 60) , cadence);
                }
                antDevice.processPacket(data);
            }
        }
    }

    /**
     * Source of raw pedal monitor bytes. It holds either a stream over the data file or a cursor
     * into the fixed packet table, plus fixed request bytes for the three command responses.
     */
    private static class PpmSimData {

        private final byte [][] packets =
                {
                        {(byte) 0xF0, (byte) 0xD7, 0x0A, 0x59, (byte) 0x22, (byte) 0xBC, (byte) 0xB1, 0x55},
                        {(byte) 0xF1, 0x54, 0x32, 0x09, (byte) 0x88, 0x41, (byte) 0x9B, (byte) 0xF6},
                        {(byte) 0xF2, 0x27, (byte) 0x87, 0x42, (byte) 0x9D, 0x52, (byte) 0x84, (byte) 0xAE},
                        {(byte) 0xF3, (byte) 0x94, 0x0B, 0x5A, 0x25, (byte) 0xAB, (byte) 0xA1, 0x55},
                        {(byte) 0xF4, 0x43, 0x32, 0x09, 0x00, 0x45, (byte) 0x83, (byte) 0xF6},
                        {(byte) 0xF5, 0x07, 0x05, (byte) 0x80, (byte) 0x97, 0x4E, (byte) 0x8C, (byte) 0x9E},
                        {(byte) 0xF0, (byte) 0xD7, 0x0A, 0x59, 0x22, 0x77, 0x77, 0x77},
                        {(byte) 0xF1, 0x77, 0x77, 0x77, 0x7E, (byte) 0xFD, (byte) 0xFB, (byte) 0xF7},
                        {(byte) 0xF2, (byte) 0xEF, (byte) 0xDF, (byte) 0xBF, 0x7E, (byte) 0xFD, (byte) 0xFB, (byte) 0xF7},
                };
        private int packetIndex = 0;

        private BufferedInputStream dataFile = null;

        /**
         * If the file exists but cannot be opened, the error is logged and dataFile stays null, so
         * the built-in table is used instead.
         */
        public PpmSimData() {
            File sdcard = Environment.getExternalStoragePublicDirectory("ppm");
            File file = new File(sdcard, "ppm_data.bin");
            if (file.exists()) {
                try {
                    dataFile = new BufferedInputStream(new FileInputStream(file));
                } catch (FileNotFoundException e) {
                    Logger.error("SIMDevicePioneer", "PPMSimData file exists but not found", file);
                }
            }
        }

        private byte[] crankLengthPacket() {
            return new byte[]{(byte) 0xAC, (byte) 0x02, (byte) 0xFF, (byte) 0xFF, (byte) 0x00, (byte) 0x69};
        }

        private byte[] magnetCalibrationPacket() {
            return new byte[]{(byte) 0x01, (byte) 0x4C, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        }

        private byte[] zeroCalibrationPacket() {
            return new byte[]{(byte) 0xFF, 0x00, 0x00, 0x00, 0x00, 0x00};
        }

        private byte[] nextPacket() {
            if (dataFile != null) {
                try {
                    byte [] result = new byte [8];

                    // On the file path packetIndex is only ever 0, so each packet fills the buffer
                    // from its start. A short read is retried once. If the retry hits end of file,
                    // the method logs and returns null, and since the stream is never rewound,
                    // every later call returns null too.
                    int readCount = dataFile.read(result, packetIndex, 8);
                    if (readCount != 8) {
                        packetIndex = 0;
                        if (dataFile.read(result, packetIndex, 8) == -1){
                            result = null;
                            Logger.error("SIMDevicePioneer", "getNextPPMPacketData unexpected EOF reading from PPM data file");
                        }
                    }
                    return result;
                } catch (IOException e) {
                    Logger.error("SIMDevicePioneer", "getNextPPMPacketData could not read from PPM data file");
                    return null;
                }
            }
            // The index wraps before use, so the nine table entries repeat in order.
            if (packetIndex == packets.length) {
                packetIndex = 0;
            }
            return packets[packetIndex++];
        }
    }
    

}
