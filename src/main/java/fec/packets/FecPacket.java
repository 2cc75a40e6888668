/*
 * Chooses a packet class from the first byte of the Decoder, the page number, and that class's
 * constructor reads the remaining bytes. Pages 17-24 and unknown pages give null, and only unknown
 * pages are logged. An Exception raised while decoding is logged and printed, and the method then
 * returns null, so callers must handle null from parse.
 */
package fec.packets;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import app.logging.TagLogger;

public abstract class FecPacket extends Packet {

    private static final TagLogger LOG = new TagLogger("FECPacket");

    /**
     * Each subclass passes its own fixed type number here (235 to 240).
     */
    protected FecPacket(int welraRexType) {
        super(welraRexType);
    }

    public static Packet parse(Decoder data) {
        Packet packet = null;
        try
        {
            int pageType = data.readUnsignedByte();
            switch (pageType)
            {
                case 16:
                    packet = new FecGeneralDataPacket(data);
                    break;

                case 1:
                    packet = new FecCalibrationRequestResponsePacket(data);
                    break;

                case 2:
                    packet = new FecCalibrationInProgressPacket(data);
                    break;

                case 54:
                    packet = new FecCapabilitiesPacket(data);
                    break;

                case 55:
                    packet = new FecUserConfigurationPacket(data);
                    break;

                case 25:
                    packet = new FecSpecificTrainerDataPacket(data);
                    break;

                // Page 26 yields a CpmmPacket rather than an FecPacket subclass, which is why the
                // result type is Packet.
                case 26: 
                    packet = Page26Decoder.parse(data);
                    break;
                    
                case 17:
                case 18:
                case 19:
                case 20: 
                case 21: 
                case 22:
                case 23: 
                case 24: 
                    // These pages are recognised but not decoded; the method returns null without
                    // logging a warning.
                    break ;

                default :
                    LOG.warn("onANTDataPageDeviceSpecific unknown page", pageType);
                    break;
            }
        }
        catch (Exception e)
        {
            // Exceptions are caught here and not passed on, so a packet whose decoding failed
            // simply comes back as null.
            LOG.error("create Exception", e);
            e.printStackTrace();
        }
        return packet;
    }
}
