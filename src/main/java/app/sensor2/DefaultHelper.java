package app.sensor2;

public class DefaultHelper extends BaseHelper {

    public DefaultHelper(HostDevice config) {
        super(config);
    }
    
    @Override
    protected void onAutoZeroDetected() {

    }
}
