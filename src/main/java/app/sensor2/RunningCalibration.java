/*
 * Holds three calibration coefficients and converts them to and from bytes. fromData decodes a
 * type byte followed by three floats, and getData(0) writes the same layout back. The constructor
 * is private, so instances come from fromParams or fromData.
 */
package app.sensor2;

import com.ralrevio.common.codecs.Decoder;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import app.codec.ByteEncoder;
import app.device.CalibrationCurve;
import app.feature.RawDataProvider;
import app.logging.TagLogger;

public class RunningCalibration implements RawDataProvider {
    private static final TagLogger LOG = new TagLogger("RunCalibrationData");

    private final float coeffA;
    private final float coeffB;
    private final float coeffC;

    private RunningCalibration(float coeffA, float coeffB, float coeffC) {
        this.coeffA = coeffA;
        this.coeffB = coeffB;
        this.coeffC = coeffC;
    }

    public static RunningCalibration fromParams(CalibrationCurve s) {
        // The curve's coefficients are narrowed to float here, so any precision beyond float is
        // lost.
        return new RunningCalibration((float)s.getA(), (float)s.getB(), (float)s.getC());
    }

    static RunningCalibration fromData(byte[] data) {
        try {
            Decoder decoder = new Decoder(data);
            // The leading unsigned byte selects the layout. Only code 1 is understood; any other
            // code returns null.
            int typeCode = decoder.readUnsignedByte();
            switch (typeCode) {
                case 1:
                    final float coeffA = decoder.readFloat();
                    final float coeffB = decoder.readFloat();
                    final float coeffC = decoder.readFloat();
                    return new RunningCalibration(coeffA, coeffB, coeffC);
                default:
                    LOG.error("fromData unexpected type code", typeCode, "only GROUND_CONTACT_TIME_CODE supported", 1);
                    return null;
            }
        } catch (Exception e) {
            // Any exception while decoding is logged together with the raw bytes and returns null
            // instead of propagating.
            LOG.error("fromData", e.getMessage(), Arrays.toString(data));
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public byte[] getData(int typeCode) {
        switch (typeCode) {
            // Only request code 0 produces data, and any other code returns null. The first byte
            // written is 1, the code that fromData expects.
            case 0:
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bos.write(1); // typeCode
                    bos.write(ByteEncoder.floatToBytes(coeffA));
                    bos.write(ByteEncoder.floatToBytes(coeffB));
                    bos.write(ByteEncoder.floatToBytes(coeffC));
                    return bos.toByteArray();
                } catch (Exception e) {
                    LOG.error("getData", e.getMessage());
                    e.printStackTrace();
                    return null;
                }
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        return "RunningCalibration [mA=" + coeffA + ", mB=" + coeffB + ", mC=" + coeffC + "]";
    }

}
