/*
 * Abstract CharacteristicHelper subclass that only passes its host to the superclass.
 */
package app.sensor2;

public abstract class AbstractDeviceHelper extends CharacteristicHelper {

    public AbstractDeviceHelper(HostDevice host) {
        super(host);
    }

}
