package com.lanteza.meter;

/**
 * Base of the stopwatch status icons. Each subclass names its icon resource; the type and the
 * on/off setting are kept here and saved by StopwatchStatusIcons.
 */
abstract class SensorBase {
    private IntegrationType sensorType;
    /**
     * False until setConnected is called.
     */
    private boolean connected;

    /// Creates the icon for a type, or null for a type that has no icon
    static SensorBase createSensor(IntegrationType type) {
        SensorBase result;

        // A null type must be handled before the switch, since switching on a null enum throws
        // NullPointerException.
        if (type == null)
            return null;

        switch (type) {
            case HeartRateSensor: result = new HeartRateSensorStatus(); break;
            case SpeedSensor: result = new SensorsStatusIcon(); break;
            case CrankSensor: result = new CadenceSensorTab(); break;
            case PowerSensor: result = new PowerSensorStatusIcon(); break;
            case Altimeter: result = new AltimeterSensor(); break;
            case Thermometer: result = new ThermometerStatusItem(); break;
            case Rflkt: result = new RflktSensorSource(); break;
            case CasioWatch: result = new CasioSensor(); break;
            case EmailUpdates: result = new EmailUpdatesTab(); break;
            case Facebook: result = new FacebookTab(); break;
            case Twitter: result = new TwitterStatusIcon(); break;
            case Strava: result = new StravaTab(); break;
            case MyFitnessPal: result = new MyFitnessPalConnector(); break;
            case StopDetection: result = new StopDetectionSetting(); break;
            case Steps: result = new StepsStatusSource(); break;
            case DistanceFromSteps: result = new PedometerSettingItem(); break;
            case Offline: result = new OfflineStatusIcon(); break;
            case More: result = new MoreStatusIcon(); break;
            case Health: result = new HealthStatusIcon(); break;
            case Friends: result = new FriendsTab(); break;
            case LantezaDisplay: result = new LantezaDisplayTab(); break;
            // Types with no case get no icon. Every listed case assigns result, so it is never
            // null below.
            default: return null;
        }

        // The type is set here rather than by the subclasses, so only icons made through
        // createSensor carry one. Any other instance returns null from getSensorType.
        result.sensorType = type;
        return result;
    }

    /// Icon resource name
    abstract String getName();

    /// Text shown in the status icon settings
    String getDescription() {
        return null;
    }

    /**
     * Subclasses override this to start off.
     */
    boolean isEnabledByDefault() {
        return true;
    }

    /// True while the icon has something to show
    boolean isExperimental() {
        return false;
    }

    IntegrationType getSensorType() {
        return sensorType;
    }

    /// The user's on/off setting for the icon
    boolean isConnected() {
        return connected;
    }

    void setConnected(boolean connected) {
        this.connected = connected;
    }
}
