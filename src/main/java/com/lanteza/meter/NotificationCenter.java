/*
 * Delivers named notifications to listeners. Each name gets its own java.util.Observable, created
 * on first subscribe, and each listener is wrapped once in an observer that holds it only weakly.
 * post marks the named observable changed and passes along the extra object; every subscribed
 * listener still alive receives it through put, together with the name. initialize must run before
 * any other method.
 */
package com.lanteza.meter;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.WeakHashMap;

final class NotificationCenter
{
    // ============================================================================

    private static Map<String, NamedObservable> observablesByName;
    /**
     * Keys are held weakly. Because each WeakObserver reaches its listener only through a
     * WeakReference, the value does not keep its key alive, and the entry disappears once the
     * listener is collected.
     */
    private static WeakHashMap<ValueSink, WeakObserver> observersByListener;

    // ============================================================================

    static void subscribe(String notificationName, ValueSink listener)
    {
        Observable notifier;
        WeakObserver observer;

        notifier = (NamedObservable) observablesByName.get(notificationName);
        if (notifier == null)
        {
            notifier = new NamedObservable(notificationName);
            observablesByName.put(notificationName, (NamedObservable) notifier);
        }
        // One wrapper per listener lets unsubscribe find the same observer that was added.
        // Observable also ignores an observer that is already registered, so subscribing twice to
        // one name still delivers once.
        observer = observersByListener.get(listener);
        if (observer == null)
        {
            observer = new WeakObserver(listener);
            observersByListener.put(listener, observer);
        }
        notifier.addObserver(observer);
    }

    static void initialize()
    {
        observablesByName = new HashMap<String, NamedObservable>();
        observersByListener = new WeakHashMap<ValueSink, WeakObserver>();
    }

    static void fire(String notificationName)
    {
        // Sends the notification with a null extra.
        post(notificationName, null);
    }

    static void post(String notificationName, Object extra)
    {
        NamedObservable notifier;

        notifier = observablesByName.get(notificationName);
        // A name that nobody has subscribed to is dropped without effect.
        if (notifier != null)
        {
            // Observable.notifyObservers does nothing unless the changed flag is set, and it
            // clears the flag afterwards, so each post must set it again.
            notifier.markChanged();
            notifier.notifyObservers(extra);
        }
    }

    static void unsubscribeAll(ValueSink listener)
    {
        WeakObserver observer;

        observer = observersByListener.get(listener);
        // A listener that never subscribed has no wrapper, so nothing is removed.
        if (observer != null)
        {
            for ( Map.Entry<String, NamedObservable> entry : observablesByName.entrySet())
            {
                NamedObservable notifier = entry.getValue();
                notifier.deleteObserver(observer);
            }
        }
    }

    static void unsubscribe(String notificationName, ValueSink listener)
    {
        Observable notifier;
        WeakObserver observer;

        observer = observersByListener.get(listener);
        if (observer != null)
        {
            notifier = (NamedObservable) observablesByName.get(notificationName);
            if (notifier != null)
            {
                notifier.deleteObserver(observer);
            }
        }
    }

    // ============================================================================

    private static final class NamedObservable extends Observable
    {
    // ============================================================================

        private final String name;

        NamedObservable(String notificationName)
        {
            name = notificationName;
        }

        void markChanged()
        {
            setChanged();
        }

        String getName()
        {
            return name;
        }

    // ============================================================================

    }

    // ============================================================================

    private static final class WeakObserver implements Observer
    {
    // ============================================================================

        private WeakReference<ValueSink> listenerRef;

        WeakObserver(ValueSink listener)
        {
            listenerRef = new WeakReference<ValueSink>(listener);
        }

        @Override
        public void update(Observable notifier, Object arg)
        {
            NamedObservable namedNotifier;
            ValueSink listener;

            // Only NamedObservable sources are forwarded, because the notification name comes from
            // them.
            if (notifier instanceof NamedObservable)
            {
                namedNotifier = (NamedObservable) notifier;
                if (listenerRef != null)
                {
                    listener = listenerRef.get();
                    if (listener != null)
                    {
                        listener.put(namedNotifier.getName(), arg);
                    }
                    else
                    {
                        // Once the listener has been collected, the reference is dropped and later
                        // updates through this wrapper are ignored.
                        listenerRef = null;
                    }
                }
            }
        }

    // ============================================================================

    }

    // ============================================================================

}
