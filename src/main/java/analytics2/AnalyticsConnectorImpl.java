/*
 * Builds one process-wide connector around a measurement object and forwards events and user
 * properties to it after a chain of static checks on b_2. Anything that fails a check is dropped
 * without an error. getInstance creates the instance under double-checked locking on the class
 * lock. When firebaseApp.t() is true, it first subscribes a handler that pushes a boolean from
 * each a_2 event into analytics.v. Listeners are kept per origin in a concurrent map, with at most
 * one per origin, and only "fiam" and "clx" get one.
 */
package analytics2;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.w2_2;
import com.google.firebase.analytics.connector.internal.f_2;
import com.google.firebase.d_2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.android.gms.common.internal.Preconditions;

public class AnalyticsConnectorImpl implements AnalyticsConnector
    {
    /**
     * Measurement API that receives the events and user properties.
     */
    final k4.a_2 analytics;

    /**
     * Registered listeners, keyed by origin.
     */
    final Map listeners;

    /**
     * Singleton instance of AnalyticsConnectorImpl.
     */
    private static volatile AnalyticsConnector instance;

    AnalyticsConnectorImpl(k4.a_2 appMeasurement)
        {
        Preconditions.checkNotNull(appMeasurement);
        this.analytics = appMeasurement;
        // A ConcurrentHashMap lets registerListener and isRegistered run from several threads at
        // once; it also rejects null keys and null values.
        this.listeners = new ConcurrentHashMap();
        }

    /**
     * Returns the shared instance of {@code AnalyticsConnector}, creating it on first use.
     *
     * @param firebaseApp the Firebase app instance.
     * @param context     context used to create the measurement API.
     * @return the instance of {@code AnalyticsConnector}
     */
    public static AnalyticsConnector getInstance(d_2 firebaseApp, Context context, i6.d_2 subscriber)
        {
        Preconditions.checkNotNull(firebaseApp);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(subscriber);
        Preconditions.checkNotNull(context.getApplicationContext());

        // First unlocked read: the field is volatile, so once it is set every thread sees a fully
        // built instance and skips the lock.
        if (instance == null)
            {
            synchronized (AnalyticsConnectorImpl.class)
                {
                // Second read under the lock, so two threads racing past the first check still
                // create only one instance.
                if (instance == null)
                    {
                    Bundle extras = new Bundle(1);

                    if (firebaseApp.t())
                    {
                        subscriber.b(com.google.firebase.a_2.class, Runnable::run, event ->
                        {
                            boolean enabled = ((com.google.firebase.a_2)event.a()).a;
                            // The handler takes the same class lock as creation, so on another
                            // thread it waits until the instance below has been assigned.
                            synchronized (AnalyticsConnectorImpl.class)
                                {
                                ((AnalyticsConnectorImpl)Preconditions.checkNotNull(instance)).analytics
                                    .v(enabled);
                                }
                        });

                        extras.putBoolean("dataCollectionDefaultEnabled", firebaseApp.s());
                        }

                    instance = new AnalyticsConnectorImpl(w2_2.u(context, null, null, null, extras).r());
                    }
                }
            }

        // Later calls return the first instance and use their own app, context and subscriber only
        // for the null checks above.
        return instance;
        }

    private boolean isRegistered(String appId)
        {
        return !appId.isEmpty() && this.listeners.containsKey(appId) && this.listeners.get(appId) != null;
        }

    @Override
    public void logEvent(String origin, String name, Bundle bundle)
        {
        // A null bundle becomes an empty one, so the checks and the forward below never receive
        // null.
        if (bundle == null)
            {
            bundle = new Bundle();
            }
        // The three checks run in this order, and any false return drops the event silently.
        if (!com.google.firebase.analytics.connector.internal.b_2.f(origin))
            {
            return;
            }
        if (!com.google.firebase.analytics.connector.internal.b_2.d(name, bundle))
            {
            return;
            }
        if (!com.google.firebase.analytics.connector.internal.b_2.c(origin, name, bundle))
            {
            return;
            }
        com.google.firebase.analytics.connector.internal.b_2.b(origin, name, bundle);
        this.analytics.n(origin, name, bundle);
        }

    @Override
    public Registration registerListener(String appId, OnEventListener analyticsListener)
        {
        Preconditions.checkNotNull(analyticsListener);
        if (!com.google.firebase.analytics.connector.internal.b_2.f(appId))
            {
            return null;
            }
        // A second registration for an origin returns null and leaves the first listener in place.
        if (isRegistered(appId))
            {
            return null;
            }
        k4.a_2 measurement = this.analytics;
        Object listener = null;
        // Only "fiam" and "clx" build a listener; any other origin that passed b_2.f still returns
        // null and stores nothing.
        if ("fiam".equals(appId))
            {
            listener = new com.google.firebase.analytics.connector.internal.d_2(measurement, analyticsListener);
            }
        else if ("clx".equals(appId))
            {
            listener = new f_2(measurement, analyticsListener);
            }

        if (listener == null)
            {
            return null;
            }
        this.listeners.put(appId, listener);
        // The returned Registration has no members; a non-null result only signals that the
        // listener was stored.
        return new Registration()
        {
        };
        }

    @Override
    public void setUserProperty(String origin, String name, Object value)
        {
        // Same origin gate as logEvent, then b_2.g on origin and name; the value is forwarded
        // unchanged and may be null.
        if (!com.google.firebase.analytics.connector.internal.b_2.f(origin))
            {
            return;
            }
        if (!com.google.firebase.analytics.connector.internal.b_2.g(origin, name))
            {
            return;
            }
        this.analytics.u(origin, name, value);
        }
    }
