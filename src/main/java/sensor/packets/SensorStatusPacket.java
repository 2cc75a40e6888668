/*
 * Decodes sensor status in two stages. decodePart wraps each blob part of a multipart response as
 * a SensorPacket, and SensorPacket.create reaches it for opcodes 2 and 3. decodeStatus parses a
 * BlobData holding a complete status record into a SensorStatusImpl. createRequest builds the
 * one-byte message that asks for the status.
 */
package sensor.packets;

import java.util.ArrayList;
import java.util.List;

import com.ralrevio.common.codecs.Decoder;

import ant.AntNetworkType;
import blob.BlobCodec;
import blob.BlobData;
import blob.SequencedPacket;
import app.codec.BinaryEncoder;
import app.codec.ByteUtils;
import app.connection.ConnectionState;
import app.logging.TagLogger;
import sensor.ant.AntSensorType;
import sensor.ant.ProductType;

/**
 * Sensor Status Packet.
 */
public abstract class SensorStatusPacket extends SensorPacket {
    private static final TagLogger log = new TagLogger("BSensorStatusPacket");

    protected SensorStatusPacket() {
        super(170);
    }

    /**
     * Decode SensorStatus from the blob data.
     */
    public static SensorStatusImpl decodeStatus(BlobData blob) {
        byte[] raw = blob.getData();
        Decoder decoder = new Decoder(raw);

        try {
            // Element 0 is availability and element 1 the paired flag. An array shorter than two
            // throws, which the catch turns into null.
            boolean[] booleanArray = decoder.readBooleanArray();
            boolean available = booleanArray[0];
            boolean paired = booleanArray[1];

            int version = decoder.readUnsignedShort();
            // id, bleAddress and bleDeviceName are read only to move the decoder past them.
            @SuppressWarnings("unused")
            int id = decoder.readUnsignedByte();
            int productTypeCode = decoder.readUnsignedByte();

            @SuppressWarnings("unused")
            String bleAddress = decoder.readString();
            @SuppressWarnings("unused")
            String bleDeviceName = decoder.readString();

            int connectionStateCode = decoder.readUnsignedByte();

            // The byte holds the magnitude; for example, 72 becomes -72 dBm.
            int rssi = decoder.readUnsignedByte() * -1;

            String hardwareVersion = "";
            String firmwareVersion = "";

            // The trailing sections are optional and read in this order: the versions, then the
            // ANT and BTLE lists, then the name. Each is read only when bytes remain, so a shorter
            // record decodes with empty strings and empty lists instead of failing.
            if (decoder.remaining() > 0) {
                hardwareVersion = decoder.readString();
                firmwareVersion = decoder.readString();
            }

            List<Object> antNetworks = new ArrayList<>();
            List<Object> btleDevices = new ArrayList<>();

            // Once any bytes remain here, both counts are expected, and the BTLE count must come
            // right after the ANT entries.
            if (decoder.remaining() > 0) {
                int antNetworkCount = decoder.readUnsignedByte();
                for (int ii = 0; ii < antNetworkCount; ii++) {
                    // Each ANT entry is five bytes: network type (1), sensor type (2) and device
                    // number (2).
                    int antNetworkTypeCode = decoder.readUnsignedByte();
                    int antSensorTypeCode = decoder.readUnsignedShort();
                    int antDeviceNumber = decoder.readUnsignedShort();

                    AntNetworkType antNetworkType = AntNetworkType.fromCode(antNetworkTypeCode);

                    // An unknown code skips only this entry. Its five bytes were already consumed,
                    // so later entries stay aligned.
                    if (antNetworkType == null) {
                        log.error("decodeRsp invalid antNetworkTypeCode", antNetworkTypeCode);
                        continue;
                    }

                    AntSensorType antSensorType = AntSensorType.fromCode(antNetworkType, antSensorTypeCode);

                    if (antSensorType == null) {
                        log.error("decodeRsp invalid antSensorType", antNetworkType, antSensorTypeCode);
                        continue;
                    }

                    antNetworks.add(new AntSensorIdImpl(antSensorType, antDeviceNumber));
                }

                int btleDeviceCount = decoder.readUnsignedByte();
                for (int ii = 0; ii < btleDeviceCount; ii++) {
                    // Each BTLE entry is a six-byte address, turned into a hex string, followed by
                    // a name string.
                    byte[] addressBytes = decoder.readBytes(6);
                    String name = decoder.readString();
                    String address = ByteUtils.toHexString(addressBytes);
                    btleDevices.add(new AddressName(address, name));
                }
            }

            String name = "";
            if (decoder.remaining() > 0) {
                name = decoder.readString();
            }

            // Product type and connection state are validated only after the whole record is read,
            // and an unknown code drops the entire status.
            ProductType productType = ProductType.fromCode(productTypeCode);

            if (productType == null) {
                log.error("decodeRsp invalid productTypeCode", productTypeCode);
                return null;
            }

            ConnectionState state = ConnectionState.fromCode(connectionStateCode);

            if (state == null) {
                log.error("decodeRsp invalid stateCode", connectionStateCode);
                return null;
            }

            return new SensorStatusImpl(version, productType, state, paired, available, rssi, hardwareVersion,
                    firmwareVersion, name, antNetworks, btleDevices);
        } catch (Exception e) {
            // Any read past the end or any other exception yields null; only the exception message
            // is logged.
            log.error("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decode single part of multipart response.
     */
    public static SensorStatusPart decodePart(Decoder decoder, boolean isRsp) {
        // Handles parts the same way as AngiStatusListPacket.decode, but the result is a status
        // part with packet type 170.
        SequencedPacket part = BlobCodec.decodeBlobPacket(decoder, true, isRsp);

        if (part == null) {
            log.error("decodeRspPart decodePacketFromRaw FAILED");
            return null;
        }

        return new SensorStatusPart(part);
    }

    /**
     * Create a raw packet to request the sensor status.
     */
    public static byte[] createRequest() {
        BinaryEncoder encoder = new BinaryEncoder();
        // Writes the single byte 2, the same number that SensorPacket.create maps to a status
        // part; nothing follows it.
        encoder.writeUint8(2);
        return encoder.toByteArray();
    }

    /**
     * Single part of a multipart sensor status response.
     */
    public static class SensorStatusPart extends SensorStatusPacket implements SequencedPacket {
        /**
         * Every SequencedPacket call delegates to this part.
         */
        final SequencedPacket part;

        public SensorStatusPart(SequencedPacket part) {
            this.part = part;
        }

        @Override
        public Integer getId() {
            return part.getId();
        }

        @Override
        public byte[] getData() {
            return part.getData();
        }

        @Override
        public boolean isLast() {
            return part.isLast();
        }

        @Override
        public int getSeq() {
            return part.getSeq();
        }

        @Override
        public String toString() {
            return "BSensorStatusPacket.RspPart []";
        }
    }
}
