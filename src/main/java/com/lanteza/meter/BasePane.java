/*
 * Serves as the base for a pane that owns at most one View and forwards play requests to it. A
 * request made while no view is attached is kept in pendingMode and replayed when a view arrives
 * through setView or ensureView, after activateView. actionDone records that a request reached the
 * view, so requestOnlyOnce acts once until restoreState clears the flag. The pane size is saved to
 * and read from the kPaneSize key, and subclasses supply the title and availability.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import org.json.JSONObject;

abstract class BasePane implements ResponseHandler
{
    /**
     * Views that implement StatusListener get onStopped on activation; other views are left alone.
     */
    void activateView()
    {
        if (view instanceof StatusListener)
        {
            ((StatusListener)view).onStopped();
        }
    }

    void suspendView()
    {
        if (view instanceof StatusListener)
        {
            ((StatusListener)view).onUpdated();
        }
    }

    void releaseView()
    {
        if (view instanceof StatusListener)
        {
            ((StatusListener)view).onStarted();
        }
    }

    @Override
    public void handle(JsonEncoder helper)
    {
        // The key must match the one restoreState reads.
        helper.encodeInt(paneSize,"kPaneSize");
    }

    public void restoreState(ObjectDecoder scan)
    {
        paneSize=scan.getInt("kPaneSize");
        // A restored pane starts with no request done, so the next requestOnlyOnce reaches the
        // view again.
        actionDone=false;
    }

    boolean hasView()
    {
        return view!=null;
    }

    View createView(Context context, ObservingFragment parent, FragmentManager parentManager)
    {
        // Returns a plain empty View unless overridden.
        return new View(context);
    }

    int getPaneSize()
    {
        return paneSize;
    }

    void requestContinuous()
    {
        if (view!=null)
        {
            // Only views implementing LifecycleListener receive the call, but actionDone is set
            // either way.
            if (view instanceof LifecycleListener)
            {
                ((LifecycleListener)view).onStart();
            }
            actionDone=true;
        }
        else
        {
            pendingMode=RepeatMode.Continuous;
        }
    }

    void requestOnce()
    {
        if (view!=null)
        {
            if (view instanceof LifecycleListener)
            {
                ((LifecycleListener)view).onStop();
            }
            actionDone=true;
        }
        else
        {
            pendingMode=RepeatMode.Once;
        }
    }

    void requestOnlyOnce()
    {
        if (view!=null)
        {
            // Skips the view call once any request has set actionDone.
            if (!actionDone)
            {
                if (view instanceof LifecycleListener)
                {
                    ((LifecycleListener)view).onPause();
                }
                actionDone=true;
            }
        }
        else
        {
            pendingMode=RepeatMode.OnlyOnce;
        }
    }

    void requestStop()
    {
        if (view!=null)
        {
            if (view instanceof LifecycleListener)
            {
                ((LifecycleListener)view).onResume();
            }
        }
        else
        {
            pendingMode=RepeatMode.Stop;
        }
    }

    boolean isActionDone()
    {
        return actionDone;
    }

    void setPaneSize(int paneSize)
    {
        this.paneSize=paneSize;
    }

    void setHeightPercent(int percent)
    {
        setPaneSize(percent);
    }

    void setView(View view)
    {
        // The outgoing view gets releaseView and then suspendView before it is replaced.
        if (this.view!=null)
        {
            this.releaseView();
            this.suspendView();
        }

        this.view=view;

        if (view!=null)
        {
            activateView();

            // replay a request made while no view was attached
            if (pendingMode==RepeatMode.Once)
            {
                requestOnce();
            }
            else if (pendingMode==RepeatMode.OnlyOnce)
            {
                requestOnce();
            }
            else if (pendingMode==RepeatMode.Continuous)
            {
                requestContinuous();
            }
            // Cleared after the replay so a later view does not repeat it.
            pendingMode=RepeatMode.None;
        }
    }

    int getWidth()
    {
        int result=0;
        // The width is the total pane span of the page that holds this pane, or 0 when no page
        // does.
        StopwatchPage page=ItemRegistry.getInstance().pageContaining(this);
        if (page!=null)
        {
            result=page.getTotalPaneSpan();
        }
        return result;
    }

    JSONObject toJson()
    {
        return new JSONObject();
    }

    View getView()
    {
        return view;
    }

    View ensureView(Context context, ObservingFragment parent, FragmentManager parentManager)
    {
        // Creates the view only once; later calls return the stored one without replaying
        // requests.
        if (view!=null)
        {
            return view;
        }
        view=createView(context,parent,parentManager);
        // createView may return null, and then the pending request is kept for a later view.
        if (view!=null)
        {
            activateView();
            if (pendingMode==RepeatMode.Once)
            {
                requestOnce();
            }
            else if (pendingMode==RepeatMode.OnlyOnce)
            {
                requestOnce();
            }
            else if (pendingMode==RepeatMode.Continuous)
            {
                requestContinuous();
            }
            pendingMode=RepeatMode.None;
        }
        return view;
    }

    Integer getPreferredWidth()
    {
        return null;
    }

    abstract boolean isAvailable();

    boolean isSelectable()
    {
        return false;
    }

    boolean isCollapsible()
    {
        return false;
    }

    boolean isOverlay()
    {
        return false;
    }

    int getPriority()
    {
        return Integer.MAX_VALUE;
    }

    abstract String getTitle();

    String getSubtitle()
    {
        return null;
    }

    String getKey()
    {
        return null;
    }

    StopwatchSettingsPaneActivity.PaneArgs getAnimation()
    {
        return null;
    }

    private View view;
    /**
     * Defaults to 50; setHeightPercent stores its percent here unchanged.
     */
    private int paneSize=50;
    private boolean actionDone=false;
    /**
     * Starts as null, which matches none of the replayed modes.
     */
    private RepeatMode pendingMode;
}
