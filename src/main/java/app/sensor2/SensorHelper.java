/*
 * A helper base whose host can also write bytes, with sendBytes passing a token and payload
 * straight to it.
 */
package app.sensor2;

public abstract class SensorHelper extends CharacteristicHelper {

    public interface ByteWriter extends HostDevice {
        boolean write(Object token, byte[] bytes);
    }

    public SensorHelper(ByteWriter host) {
        super(host);
    }

    protected boolean sendBytes(String token, byte[] message) {
        return getHost().write(token, message);
    }

    @Override
    protected ByteWriter getHost() {
        return (ByteWriter)super.getHost();
    }
}
