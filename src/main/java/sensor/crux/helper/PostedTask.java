package sensor.crux.helper;

/**
 * {@link Runnable} which can be posted to a {@link android.os.Handler}.
 */
abstract class PostedTask implements Runnable {
}
