/*
 * Zero-interval, null-named poller whose onPoll throws AbstractMethodError.
 */
package app.threading;

class UnimplementedPoller extends Poller {

    protected void onPoll() {
        throw new AbstractMethodError();
    }

    protected UnimplementedPoller() {
        super(0, null);
    }
}
