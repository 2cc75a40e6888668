/*
 * A Runnable whose run method does nothing.
 */
package app.sensor2;

class EmptyRunnable implements Runnable {

    @Override
    public void run() {
        // do nothing
    }
}
