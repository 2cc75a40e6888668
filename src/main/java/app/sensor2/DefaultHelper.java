package app.sensor2;

public class DefaultHelper extends BaseHelper {

    public DefaultHelper(SensorHelper.HelperConfig config) {
        super(config);
    }
    
    @Override
    protected void onAutoZeroDetected() {

    }
}
