package app.moxy;

import ant.WelraRex;
import app.codec.ByteUtils;
import app.logging.TagLogger;

/**
 * Base class for the ANT Moxy (muscle oxygen) data pages.
 */ 
abstract public class MoxyDataPage extends WelraRex {

    private static final TagLogger log = new TagLogger("ANTDataPageMoxy");

    protected MoxyDataPage() {
    }

    public abstract PageType getPageType();

    /**
     * Returns null for unknown page numbers, for the outgoing command page, and for any other type
     * without a parser.
     */
    public static MoxyDataPage parsePage(byte[] payload) {
        final int code = ByteUtils.toUnsigned(payload[0]);
        final PageType pageType = PageType.fromCode(code);
        switch (pageType) {
            case UNKNOWN:
                log.warn("create unknown page number", code);
                return null;
            case MEASUREMENT:
                return new MeasurementPage(payload);
            case COMMANDS:
                // we never parse our own command pages which are sent to the sensor
                return null;
            default:
                TagLogger.logStatic(pageType);
                return null;
        }
    }
}
