/*
 * Telemetry source that pushes timestamped speed readings to listeners added and removed through
 * its two registration methods.
 */
package app.feature;

public interface SpeedSource extends Telemetry {

    interface SpeedValue extends Telemetry.Timestamped {

        double getSpeed();

    }

    interface SpeedListener {

        void onSpeed(SpeedValue speedValue);

    }

    void addSpeedListener(SpeedListener listener);

    void removeSpeedListener(SpeedListener listener);

}
