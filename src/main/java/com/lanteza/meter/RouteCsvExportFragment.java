/*
 * History list fragment for one route id read from its arguments. It filters cached runs and names
 * the share subject and CSV file after the route. Route id -1 lists every cached entry whose
 * temperature is 0. Other ids list those whose age equals the id. The default -2, used when no
 * argument is set, lists none and gives no title.
 */
package com.lanteza.meter;

import android.os.Bundle;

import java.util.ArrayList;

public final class RouteCsvExportFragment extends RunHistoryFragment
{
    private int routeId;

    @Override
    String getShareSubject()
    {
        return AppUtils.format("%s %s %s", AppUtils.getAppName(),
                AppUtils.localize("CSVHeaderRoute"), Route.getRouteName(routeId));
    }

    @Override
    void resetRuns()
    {
        super.resetRuns();

        ArrayList<RunCache.RunCacheEntry> list = RunCache.getRuns();

        // Walks the cache from its end, so runs are added in reverse cache order.
        for (int i = list.size() - 1; i >= 0; --i)
        {
            RunCache.RunCacheEntry item = list.get(i);

            if (routeId == -1 && item.getTemperature() == 0 || routeId != -2 && item.getAge() == routeId && item.getTemperature() == 0)
            {
                // The all-routes list uses the AllRuns badge mode; a single route uses Best.
                ViewMode viewMode = routeId == -1 ? ViewMode.AllRuns : ViewMode.Best;
                addRun(new RouteBadge(viewMode, item.getRunId()));
            }
        }

        updateSelection();
    }

    @Override
    String getTitle()
    {
        return routeId == -2 ? null : Route.getRouteName(routeId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        RouteSettings settings = new RouteSettings(getArguments());
        routeId = settings.getRouteId();
    }

    @Override
    String getFileName()
    {
        // For example, id 7 gives "Route-7.csv", -1 gives "Route-All.csv", and 0 gives
        // "Route-New-Route.csv". Any spaces become hyphens.
        String routeName = routeId == -1 ? "All" : routeId == 0 ? "New-Route" : AppUtils.format("%d", routeId);
        return AppUtils.format("Route-%s.%s", routeName,
            "csv").replace(" ", "-");
    }

    static final class RouteSettings extends ObservingFragment.DialogArgs
    {
        int getRouteId()
        {
            // -2 is returned when the argument bundle has no route id.
            return bundle.getInt(key("routeID"), -2);
        }

        void setRouteId(int value)
        {
            bundle.putInt(key("routeID"), value);
        }

        static String getHistoryTitle()
        {
            return AppUtils.localize("History");
        }

        RouteSettings()
        {
        }

        RouteSettings(Bundle bundle)
        {
            super(bundle);
        }
    }
}
