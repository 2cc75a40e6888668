/*
 * A fragment base class that relays its lifecycle callbacks to weakly held listeners and to
 * overridable hooks. Each relay pass drops listeners that have been garbage collected. onStart
 * calls markPaused and onPause2, onResume calls markResumed and onResume2, onPause calls onPausing
 * and onPreDestroyView, and onStop calls onStop2 and markStopped. The fragment subscribes to
 * LanguageLocaleChangedNotification in onCreate, then unsubscribes and cancels pending delayed
 * callbacks in onDestroy.
 */
package com.lanteza.meter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ObservingFragment extends Fragment implements ValueSink
{
    /**
     * The callback names do not always match the event that fires them. onPause2 fires from
     * onStart, and onPausing fires from onPause.
     */
    interface LifecycleListener
    {
        void onPause2();

        void onResume2();

        void onSaveInstanceState2(Bundle outState);

        void onDestroy2();

        void onStop2();

        void onLowMemory2();

        void onCreate2(Bundle savedInstanceState);

        void onPausing();
    }

    /**
     * Wraps an argument Bundle, and a null bundle is replaced by an empty one. "modal" reads as
     * false when it is absent.
     */
    static class DialogArgs
    {
        final Bundle bundle;

        DialogArgs()
        {
            this.bundle = new Bundle();
        }

        DialogArgs(Bundle args)
        {
            this.bundle = args != null ? args : new Bundle();
        }

        Bundle getBundle()
        {
            return bundle;
        }

        Bundle toBundle()
        {
            return getBundle();
        }

        String key(String key)
        {
            return key;
        }

        boolean isModal()
        {
            return bundle.getBoolean(key("modal"));
        }

        void setModal(boolean modal)
        {
            bundle.putBoolean(key("modal"), modal);
        }
    }

    /**
     * Held weakly, so a listener that nothing else references is dropped on the next event.
     */
    private final ArrayList<WeakReference<LifecycleListener>> observers = new ArrayList<>();
    private WeakReference<Context> activityContext;
    private DelayedRunner dialogManager;
    private boolean wasResumedAfterPause;
    private boolean destroyPending;
    private boolean wasPaused;
    private boolean resumed;
    private boolean created;
    private boolean modal;

    /**
     * Listeners run first, then the onPreDestroyView hook, then the framework's onPause.
     */
    @Override
    public void onPause()
    {
        // Removing entry i shifts the next listener into slot i, so the index steps back to keep
        // that listener in this event.
        for (int i = 0; i < observers.size(); i++)
        {
            LifecycleListener observer = observers.get(i).get();
            if (observer == null)
            {
                observers.remove(i);
                i--;
            }
            else
            {
                observer.onPausing();
            }
        }
        onPreDestroyView();
        super.onPause();
    }

    void onPreDestroyView()
    {
    }

    @Override
    public void onResume()
    {
        // markResumed runs before the listeners see onResume2.
        super.onResume();
        markResumed();
        for (int i = 0; i < observers.size(); i++)
        {
            LifecycleListener observer = observers.get(i).get();
            if (observer == null)
            {
                observers.remove(i);
                i--;
            }
            else
            {
                observer.onResume2();
            }
        }
    }

    void onResumeHook()
    {
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        for (int i = 0; i < observers.size(); i++)
        {
            LifecycleListener observer = observers.get(i).get();
            if (observer == null)
            {
                observers.remove(i);
                i--;
            }
            else
            {
                observer.onSaveInstanceState2(outState);
            }
        }
    }

    /**
     * Null before onAttach and after onDestroy.
     */
    Context getActivityContext()
    {
        return activityContext != null ? activityContext.get() : null;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // markPaused runs before the listeners see onPause2.
        markPaused();
        for (int i = 0; i < observers.size(); i++)
        {
            LifecycleListener observer = observers.get(i).get();
            if (observer == null)
            {
                observers.remove(i);
                i--;
            }
            else
            {
                observer.onPause2();
            }
        }
    }

    boolean isMarkedResumed()
    {
        return resumed;
    }

    @Override
    public void onStop()
    {
        // Listeners see onStop2 before markStopped and the framework's onStop.
        for (int i = 0; i < observers.size(); i++)
        {
            LifecycleListener observer = observers.get(i).get();
            if (observer == null)
            {
                observers.remove(i);
                i--;
            }
            else
            {
                observer.onStop2();
            }
        }
        markStopped();
        super.onStop();
    }

    void onStopHook()
    {
    }

    boolean isCreated()
    {
        return created;
    }

    boolean isModal()
    {
        return modal;
    }

    void setModal(boolean modal)
    {
        this.modal = modal;
    }

    /**
     * Creates the runner on first use. The callback is posted after the given duration, with null
     * data.
     */
    void showDialog(double duration, DelayedRunner.Callback callback)
    {
        if (dialogManager == null)
        {
            dialogManager = new DelayedRunner();
        }

        dialogManager.postDelayedWithData(duration, null, callback);
    }

    /**
     * There is no duplicate check, so registering a listener twice delivers each event to it
     * twice.
     */
    void addListener(LifecycleListener listener)
    {
        observers.add(new WeakReference<>(listener));
    }

    /**
     * Trace: onCreate sets created to true. The first resume sets destroyPending, and the second
     * resume clears created, so isCreated() is true only until the second resume.
     */
    void markResumed()
    {
        resumed = true;
        // The second resume after creation clears the created flag
        if (destroyPending)
        {
            created = false;
        }

        if (created)
        {
            destroyPending = true;
        }
    }

    void markStopped()
    {
        resumed = false;
    }

    /**
     * Trace: onCreate sets wasPaused to true. The first start sets wasResumedAfterPause, and the
     * second start clears wasPaused. Both flags keep those values afterwards.
     */
    void markPaused()
    {
        if (wasResumedAfterPause)
        {
            wasPaused = false;
        }

        if (wasPaused)
        {
            wasResumedAfterPause = true;
        }
    }

    @SuppressWarnings("SwitchStatementWithTooFewBranches")
    @Override
    public void put(String key, Object value)
    {
        // Only the locale-change key is handled. Any other key is ignored.
        switch (key)
        {
            case "LanguageLocaleChangedNotification":
                onLanguageChanged();
                break;
        }
    }

    private void onLanguageChanged()
    {
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        activityContext = new WeakReference<>(activity);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        for (int i = 0; i < observers.size(); i++)
        {
            LifecycleListener observer = observers.get(i).get();
            if (observer == null)
            {
                observers.remove(i);
                i--;
            }
            else
            {
                observer.onLowMemory2();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The modal flag is read from the fragment arguments. Only listeners added before this
        // call receive onCreate2.
        wasPaused = true;
        created = true;
        modal = new DialogArgs(getArguments()).isModal();
        NotificationCenter.subscribe("LanguageLocaleChangedNotification", this);
        for (int i = 0; i < observers.size(); i++)
        {
            LifecycleListener observer = observers.get(i).get();
            if (observer == null)
            {
                observers.remove(i);
                i--;
            }
            else
            {
                observer.onCreate2(savedInstanceState);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Listeners are notified before the context, the subscription and the pending callbacks
        // are released.
        for (int i = 0; i < observers.size(); i++)
        {
            LifecycleListener observer = observers.get(i).get();
            if (observer == null)
            {
                observers.remove(i);
                i--;
            }
            else
            {
                observer.onDestroy2();
            }
        }

        activityContext = null;
        NotificationCenter.unsubscribeAll(this);
        if (dialogManager != null)
        {
            dialogManager.cancelAll();
            dialogManager = null;
        }

        super.onDestroy();
    }
}
