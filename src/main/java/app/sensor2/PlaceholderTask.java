/*
 * A Runnable whose run method does nothing when executed.
 */
package app.sensor2;

class PlaceholderTask implements Runnable {
    @Override
    public void run() {

    }
}
