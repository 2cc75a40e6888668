/*
 * Concrete CrankWheelHelper that passes its host through and does nothing on auto-zero detection.
 */
package app.sensor2;

public class DefaultHelper extends CrankWheelHelper {

    public DefaultHelper(HostDevice config) {
        super(config);
    }
    
    @Override
    protected void onAutoZeroDetected() {

    }
}
