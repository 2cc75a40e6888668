/*
 * Handler that prefixes its name with "Handler-" and counts each dispatched message through a
 * CounterLogger built with that name and 50. createOnMainLooper binds one to the main thread's
 * looper.
 */
package app.threading;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.logging.CounterLogger;

/**
 * Handler with a name that counts every message it dispatches.
 */
public class NamedHandler extends Handler {

    private final String name;
    private final CounterLogger poller;

    /**
     * Binds to the calling thread's looper through Handler's no-argument constructor.
     */
    public NamedHandler(String name) {
        this.name = "Handler-" + name;
        this.poller = new CounterLogger(this.name, 50);
    }

    public static NamedHandler createOnMainLooper(String name) {
        Looper mainLooper = Looper.getMainLooper();
        return new NamedHandler(mainLooper, name);
    }

    public String getName() {
        return name;
    }

    @Override
    public void dispatchMessage(Message message) {
        // Counted before delegating, so a message counts even if its handling throws.
        poller.increment();
        super.dispatchMessage(message);
    }

    public NamedHandler(Looper specifyLooper, String name) {
        super(specifyLooper);
        this.name = "Handler-" + name;
        this.poller = new CounterLogger(this.name, 50);
    }
}
