/*
 * Holds the fixed radio settings that one AntChannelManager opens its channel with; all are set
 * once in the private constructor and read through getters. Three factories each build a
 * background-scan config for one network type, with a zeroed channel id and no low-priority search
 * timeout. fromConfig builds a config for one known sensor from its connection parameters. The
 * per-sensor frequency and period come from two lookup tables, which log an assertion and fall
 * back to 57 and 8192 for an unlisted sensor type.
 */
package ant;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.LowPrioritySearchTimeout;

import app.logging.Logger;
import sensor.ant.AntConnectionParams;
import sensor.ant.AntSensorType;

public class ChannelConfig {

    private final AntNetworkType networkType;
    private final int frequency;
    private final ChannelId channelId; // deviceNumber, deviceType, txType
    private final int channelPeriod;
    private final ChannelType channelType;
    private final int proximityThreshold;
    private final boolean backgroundScan; // use channel for background scanning
    /**
     * Null in the three network factories; fromConfig sets TEN_SECONDS.
     */
    private final LowPrioritySearchTimeout lowPrioritySearchTimeout;

    private ChannelConfig(AntNetworkType networkType, int frequency, ChannelId channelId, int channelPeriod, ChannelType channelType, int proximityThreshold, boolean backgroundScan, LowPrioritySearchTimeout lowPrioritySearchTimeout) {
        this.networkType = networkType;
        this.frequency = frequency;
        this.channelId = channelId;
        this.channelPeriod = channelPeriod;
        this.channelType = channelType;
        this.proximityThreshold = proximityThreshold;
        this.backgroundScan = backgroundScan;
        this.lowPrioritySearchTimeout = lowPrioritySearchTimeout;
    }

    /**
     * Uses the same frequency and period as ANT_PIONEER_PM_L in the tables below, 47 and 5416.
     */
    public static ChannelConfig forPioneer(int proximityThreshold) {
        ChannelId channelId = new ChannelId(0, 0, 0);
        return new ChannelConfig(AntNetworkType.PIONEER, 47, channelId, 5416, ChannelType.BIDIRECTIONAL_SLAVE, proximityThreshold, true, null);
    }

    /**
     * Uses 57 and 8192, the same pair the sensor tables fall back to.
     */
    public static ChannelConfig forAntPlus(int proximityThreshold) {
        ChannelId channelId = new ChannelId(0, 0, 0);
        return new ChannelConfig(AntNetworkType.ANT_PLUS, 57, channelId, 8192, ChannelType.BIDIRECTIONAL_SLAVE, proximityThreshold, true, null);
    }

    /**
     * Matches the SHIMANO_DI2 table entries, 57 and 8198.
     */
    public static ChannelConfig forShimano(int proximityThreshold) {
        ChannelId channelId = new ChannelId(0,0, 0);
        return new ChannelConfig(AntNetworkType.SHIMANO, 57, channelId, 8198, ChannelType.BIDIRECTIONAL_SLAVE, proximityThreshold, true, null);
    }

    /**
     * Builds the channel id from the device number, ANT device type and transmission type, in that
     * constructor order, and takes frequency and period from the sensor type. Sensor configs never
     * background-scan and use proximity 0. Example: an ANTPLUS_HEART_RATE sensor gets frequency 57
     * and period 16140.
     */
    public static ChannelConfig fromConfig(AntConnectionParams acp) {
        final int antDeviceType = acp.getAntDeviceType();
        final int deviceNumber = acp.getDeviceNumber();
        final int transmissionType = acp.getTransmissionType();
        final ChannelId channelId = new ChannelId(deviceNumber, antDeviceType, transmissionType);
        final AntSensorType sensorType = acp.getSensorType2();
        final int channelPeriod = channelPeriodOf(sensorType);
        final int frequency = frequencyOf(sensorType);

        final int proximityThreshold = 0;
        final boolean backgroundScan = false;
        // The sensor brand supplies the network type, which getDeviceType later returns.
        final AntNetworkType networkType = acp.getSensorBrand();
        return new ChannelConfig(networkType, frequency, channelId, channelPeriod, ChannelType.BIDIRECTIONAL_SLAVE, proximityThreshold, backgroundScan, LowPrioritySearchTimeout.TEN_SECONDS);
    }

    /**
     * All listed ANT+ types and SHIMANO_DI2 give 57, and the two Pioneer types give 47. A null
     * sensor type throws NullPointerException from the switch.
     */
    private static int frequencyOf(AntSensorType sensorType) {
        switch (sensorType) {
        case ANTPLUS_BIKE_POWER:
        case ANTPLUS_BIKE_CADENCE:
        case ANTPLUS_BIKE_SPEED:
        case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
        case ANTPLUS_HEART_RATE:
        case ANTPLUS_STRIDE:
        case ANTPLUS_FITNESS_EQUIPMENT:
        case ANTPLUS_MUSCLE_OXYGEN:
        case ANTPLUS_SHIFTING:
        case ANTPLUS_TYRE_PRESSURE:
        case ANTPLUS_BIKE_RADAR:
        case ANTPLUS_LEV:
        case SHIMANO_DI2:
            return 57;
        case ANT_PIONEER_PM_L:
        case ANT_PIONEER_PM_R:
            return 47;
        default:
            Logger.logAssert(sensorType);
            return 57;
        }
    }

    /**
     * Each sensor type has its own period; the Pioneer left and right types differ, 5416 against
     * 5461.
     */
    private static int channelPeriodOf(AntSensorType sensorType) {
        switch (sensorType) {
        case ANTPLUS_BIKE_POWER:
            return 8182;
        case ANTPLUS_BIKE_CADENCE:
            return 8102;
        case ANTPLUS_BIKE_SPEED:
            return 8118;
        case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
            return 8086;
        case ANTPLUS_HEART_RATE:
            return 16140;
        case ANTPLUS_STRIDE:
            return 8134;
        case ANTPLUS_FITNESS_EQUIPMENT:
        case ANTPLUS_MUSCLE_OXYGEN:
        case ANTPLUS_SHIFTING:
            return 8192;
        case ANTPLUS_TYRE_PRESSURE:
            return 65535;
        case ANTPLUS_BIKE_RADAR:
            return 4084;
        case ANTPLUS_LEV:
            return 8192;
        case SHIMANO_DI2:
            return 8198;
        case ANT_PIONEER_PM_L:
            return 5416;
        case ANT_PIONEER_PM_R:
            return 5461;
        // An unlisted type logs an assertion and falls back to 8192, so a config is still built.
        default:
            Logger.logAssert(sensorType);
            return 8192;
        }
    }

    /**
     * Returns the network type despite its name; AntChannelManager uses it in its counter keys and
     * log prefix.
     */
    public AntNetworkType getDeviceType() { return networkType; }

    public ChannelId getChannelId() { return channelId; }
    public ChannelType getChannelType() { return channelType; }
    public int getDeviceNumber() { return channelId.a(); }
    public int getFrequency() { return frequency; }
    public LowPrioritySearchTimeout getLowPrioritySearchTimeout() { return lowPrioritySearchTimeout; }
    public int getChannelPeriod() { return channelPeriod; }
    public int getProximityThreshold() { return proximityThreshold; }
    public boolean isBackgroundScan() { return backgroundScan; }

    /**
     * For forAntPlus(0) this gives f=57, per=8192, prox=0 and bg=true, and the timeout prints as
     * null.
     */
    @Override
    public String toString() {
        return "ANTChannelCfg [" + networkType + " f=" + frequency + " ch=" + channelId + " per=" + channelPeriod + " " + channelType + " prox=" + proximityThreshold + " bg=" + backgroundScan + " " + lowPrioritySearchTimeout +"]";
    }
}
