/*
 * Hosts a ViewPager of stopwatch pages whose count and page objects come from ItemRegistry's page
 * list, with one PageListFragment per position. When the pager makes a page primary, the previous
 * page is stopped, the new one activated, its index saved in the meter table and a weakly held
 * PageListener told. Static fields (saved index, lifecycle step, last size) are shared by every
 * instance, and loadState reads the saved index from the database. The constructor stores the
 * context, and setFragmentManager must be called before attach or no adapter is built. While
 * attached, the view subscribes to notifications that release, reload or reselect pages, and on
 * detach it unsubscribes and drops the pager and adapter.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

final class StopwatchView extends SafeFrameLayout {
    /**
     * Generated once, so every pager instance gets the same id; the state adapter adds page
     * fragments to the container by its id.
     */
    private static final int pagerId = AppUtils.generateViewId();
    /**
     * Records the last appear/disappear step run; loadState starts it at ViewDidDisappear.
     */
    private static LifecycleEvent lifecycle;
    /**
     * Shared by all instances: set from the database in loadState and by savePageIndex on each
     * selection. Callers treat a negative value as no selection.
     */
    private static int selectedPageIndex;
    /**
     * Last size reported to onSizeChanged by any instance; zero until the first layout.
     */
    private static int width;
    private static int height;
    /**
     * Created in onAttachedToWindow, subscribed to every notification handled below and
     * unsubscribed in onDetachedFromWindow.
     */
    private ValueSink listener;
    private WeakReference<Context> contextRef;
    private WeakReference<FragmentManager> fragmentManagerRef;
    private WeakReference<PageListener> listenerRef;
    private PageAdapter adapter;
    private ViewPager pager;
    private int pageCount;
    /**
     * Index of the page last activated through onPageSelected; reload sets it to -1 so no stale
     * index gets stopped.
     */
    private int currentPage;
    /**
     * Stays false until the first activity selection has been seen; onActivitySelected only acts
     * after that.
     */
    private boolean awaitingFirstSelection;
    /**
     * Makes onWillAppear scroll to the saved page only the first time it runs.
     */
    private boolean initialPositionApplied;
    /**
     * Set between the adapter's startUpdate and finishUpdate calls, which bracket a pager update pass. It is cleared
     * even when finishUpdate throws.
     */
    static boolean updating;

    /**
     * Both callbacks default to empty bodies, so a listener overrides only the ones it needs.
     */
    abstract static class PageListener {
        void onPageSelected(int position) {}
        void onPageCountChanged(int count) {}
    }

    /**
     * Inner class that reads and writes the view's currentPage and listenerRef, so each selection
     * updates the view's state directly.
     */
    private final class PageAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        /**
         * Positions that currently have a live fragment: added in instantiateItem, removed in
         * destroyItem, cleared by reload. hasPage queries it.
         */
        private final Set<Integer> loadedPages = new HashSet<>();
        /**
         * Holds the object last passed to setPrimaryItem. It lets repeated calls for the same page skip
         * reselection.
         */
        private Object currentItem;

        PageAdapter(FragmentManager fm) {
            super(fm);
            // Runs before the adapter is attached to a pager: it stops every page and reports the
            // page count to the listener.
            reload();
        }

        @Override
        public Fragment getItem(int i) {
            PageListFragment.PageIndexPrefs prefs = new PageListFragment.PageIndexPrefs();
            prefs.setStopwatchPageIndex(i);

            Fragment fragment = new PageListFragment();
            fragment.setArguments(prefs.toBundle());
            return fragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Compared by reference, so only a different fragment object counts as a new
            // selection.
            if (object != currentItem) {
                currentItem = object;
                onPageSelected(container, position, object);
            }
        }

        // Every item is treated as changed so the pager rebuilds its pages.
        @Override
        public int getItemPosition(Object obj) {
            return POSITION_NONE;
        }

        /**
         * Stops the old page only when currentPage is a valid index, so the -1 left by reload
         * skips that step. Then it activates the new page, saves the index to the static field and
         * the database, records currentPage and notifies the listener. Example: moving from page 0
         * to page 2 stops page 0, activates page 2 and stores 2.
         */
        private void onPageSelected(ViewGroup container, int position, Object item) {
            ItemRegistry registry = ItemRegistry.getInstance();
            if (currentPage >= 0 && currentPage < registry.getPages().size()) {
                registry.getPages().get(currentPage).stop();
            }

            registry.getPages().get(position).activate();
            savePageIndex(position);
            currentPage = position;
            if (listenerRef != null) {
                PageListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onPageSelected(position);
                }
            }
        }

        @Override
        public void startUpdate(ViewGroup container) {
            super.startUpdate(container);
            updating = true;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object instantiated = super.instantiateItem(container, position);
            // A newly built page starts paused; only selection through setPrimaryItem activates
            // it.
            ItemRegistry.getInstance().getPages().get(position).pause();
            loadedPages.add(position);
            return instantiated;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Errors from removing the fragment are logged and swallowed so the page is still
            // stopped and dropped from loadedPages.
            try {
                super.destroyItem(container, position, object);
            } catch (IllegalStateException | IllegalArgumentException ex) {
                AppLog.logFormatted("StopwatchView destroyItem", "exception, %s", ex.toString());
            }

            if (object instanceof PageListFragment) {
                StopwatchPage page = ((PageListFragment) object).getPage();
                if (page != null) {
                    page.stop();
                }
            }

            loadedPages.remove(position);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            try {
                // Committing the pending fragment transaction can throw; it is logged so the flag
                // below is still reset.
                super.finishUpdate(container);
            } catch (RuntimeException ex) {
                AppLog.logFormatted("StopwatchView finishUpdate", "exception, %s", ex.toString());
            }
            updating = false;
        }

        @Override
        public int getCount() {
            // Reads the live registry size, so notifyDataSetChanged picks up pages added or
            // removed since the last pass.
            return ItemRegistry.getInstance().getPages().size();
        }

        boolean isPageLoaded(int page) {
            return loadedPages.contains(page);
        }

        /**
         * Stops every page, forgets the current item and tells the pager its data changed. Since getItemPosition
         * returns POSITION_NONE, every fragment is rebuilt.
         */
        void reload() {
            // Clearing currentItem makes the next setPrimaryItem count as a new selection even if
            // the pager hands back the same object.
            currentItem = null;
            loadedPages.clear();
            ItemRegistry registry = ItemRegistry.getInstance();
            for (StopwatchPage page : registry.getPages()) {
                page.stop();
            }

            if (listenerRef != null) {
                PageListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onPageCountChanged(registry.getPages().size());
                }
            }

            currentPage = -1;
            try {
                // Called from the constructor too, before the pager is set, and from
                // updatePageCount; an IllegalArgumentException is logged rather than passed on.
                notifyDataSetChanged();
            } catch (IllegalArgumentException ex) {
                AppLog.logFormatted("StopwatchView reload", "exception, %s", ex.toString());
            }
        }
    }

    StopwatchView(Context context) {
        super(context);
        storeContext(context);
    }

    private boolean hasPage(Integer page) {
        // False before the adapter exists or when the page has no fragment yet.
        return adapter != null && adapter.isPageLoaded(page);
    }

    private void storeContext(Context context) {
        contextRef = new WeakReference<>(context);
    }

    private void refreshAfterMapChange() {
        resetPages();
        updatePageCount();
    }

    private void refreshAfterVendorChange() {
        resetPages();
        updatePageCount();
    }

    /**
     * Only loaded pages are touched: the saved selection is activated and every other loaded page
     * resumed.
     */
    private void onModelReset() {
        int index = 0;
        for (StopwatchPage page : ItemRegistry.getInstance().getPages()) {
            if (hasPage(index)) {
                if (index == selectedPageIndex) {
                    page.activate();
                } else {
                    page.resume();
                }
            }
            index++;
        }
    }

    /**
     * Same walk as onModelReset, except that loaded pages other than the selection are paused
     * instead of resumed.
     */
    private void onModelUpdate() {
        int index = 0;
        for (StopwatchPage page : ItemRegistry.getInstance().getPages()) {
            if (hasPage(index)) {
                if (index == selectedPageIndex) {
                    page.activate();
                } else {
                    page.pause();
                }
            }
            index++;
        }
    }

    /**
     * Workout maps to the registry's current page index and Progress to its default page index;
     * any other value gives -1, meaning there is no such page.
     */
    private int indexFor(ScreenPage page) {
        ItemRegistry registry = ItemRegistry.getInstance();
        if (page == ScreenPage.Workout) {
            return registry.indexOfCurrentPage();
        }
        if (page == ScreenPage.Progress) {
            return registry.indexOfDefaultPage();
        }
        return -1;
    }

    /**
     * Needs the adapter, which onAttachedToWindow creates only when a fragment manager was set.
     * reload then stops every page and rebuilds all fragments.
     */
    private void updatePageCount() {
        pageCount = ItemRegistry.getInstance().getPages().size();
        if (listenerRef != null) {
            PageListener listener = listenerRef.get();
            if (listener != null) {
                listener.onPageCountChanged(pageCount);
            }
        }
        adapter.reload();
    }

    /**
     * Running: for a persisted activity, a Progress page is added if missing, and if the Workout
     * page is showing the pager moves to Progress. Ready: the pager goes to the registry's current
     * page, or to page 0 when there is none or the activity is not persisted. Other states change
     * nothing.
     */
    private void onRunStateChanged() {
        RunState runState = RunModel.getRunState();
        if (runState == RunState.Running) {
            if (Activity2.isPersistedId(Activity2.getSelectedActivityId())) {
                ensureStarted(ScreenPage.Progress);
                int workoutPage = indexFor(ScreenPage.Workout);
                if (currentPage == workoutPage) {
                    selectPageFor(ScreenPage.Progress);
                }
            }
            return;
        }

        if (runState == RunState.Ready) {
            int targetPage = 0;
            if (Activity2.isPersistedId(Activity2.getSelectedActivityId())) {
                int currentPageIndex = ItemRegistry.getInstance().indexOfCurrentPage();
                if (currentPageIndex >= 0) {
                    targetPage = currentPageIndex;
                }
            }
            selectPage(targetPage, false);
        }
    }

    /**
     * Does nothing when the registry has no page of that type.
     */
    private void selectPageFor(ScreenPage page) {
        int index = indexFor(page);
        if (index >= 0) {
            selectPage(index, false);
        }
    }

    private void onActivitySelected() {
        // After the first selection, a persisted activity brings up the Workout page; otherwise
        // the Progress page is used only if the activity asks for it.
        Activity2 activity = Activity2.getSelected();
        if (awaitingFirstSelection) {
            if (Activity2.isPersistedId(activity.getActivityId())) {
                ensureStarted(ScreenPage.Workout);
                selectPageFor(ScreenPage.Workout);
            } else if (activity.isShowProgressPage()) {
                ensureStarted(ScreenPage.Progress);
                selectPageFor(ScreenPage.Progress);
            }
            return;
        }

        // The first selection after creation is ignored.
        awaitingFirstSelection = true;
    }

    /**
     * Static, so the adapter can call it. It keeps the in-memory index and row key 1 of the meter
     * table in step.
     */
    private static void savePageIndex(int position) {
        selectedPageIndex = position;
        SqlStatement statement = new SqlStatement("UPDATE meter SET stopwatchPageIndex=? WHERE key=1");
        statement.bindInt(position);
        statement.stepWithLogging(false);
        statement.resetAndDeactivate();
    }

    /**
     * A background change releases every page view and rebuilds the fragments as well as
     * recoloring.
     */
    private void refreshBackground() {
        applyBackgroundColor();
        resetPages();
        updatePageCount();
    }

    private void refreshPageList() {
        updatePageCount();
    }

    /**
     * Handles the will-change notification: page views are released before the list changes, and
     * the did-change notification then rebuilds.
     */
    private void resetPagesOnWillChange() {
        resetPages();
    }

    private void refreshStats() {
        applyBackgroundColor();
        updatePageCount();
    }

    /**
     * Returns the size stored by the last onSizeChanged of any instance, so it is available
     * without a view reference.
     */
    static int getLastHeight() {
        return height;
    }

    static int getLastWidth() {
        return width;
    }

    private void applyBackgroundColor() {
        setBackgroundColor(StopwatchSettings.isBlackBackground()
                ? Colors.blackOpaque
                : Colors.whiteOpaque2);
    }

    /**
     * Adds a page only when none of that type exists. The will/did-change notifications around it
     * reach this view too, which releases the pages and then rebuilds the pager.
     */
    private void ensureStarted(ScreenPage page) {
        if (indexFor(page) < 0) {
            ItemRegistry registry = ItemRegistry.getInstance();
            ItemRegistry.notifyWillChange();
            registry.addPageOfType(page);
            ItemRegistry.setInstance(registry, true);
            ItemRegistry.notifyDidChange();
        }
    }

    /**
     * Reads the saved page index into the static field and resets the registry when its stored
     * form is empty.
     */
    static void loadState() {
        AppLog.logMessage("StopwatchView init");
        lifecycle = LifecycleEvent.ViewDidDisappear;

        SqlStatement statement = new SqlStatement("SELECT stopwatchPageIndex FROM meter WHERE key=1");
        statement.step();
        selectedPageIndex = statement.getInt();
        statement.close();

        if (ItemRegistry.isStoredEmpty()) {
            ItemRegistry.reset(true);
        }
    }

    static void prepareStatics() {}

    private Context getStoredContext() {
        return contextRef != null ? contextRef.get() : null;
    }

    /**
     * In support mode nothing is released, matching onAttachedToWindow, which builds no pager
     * then.
     */
    private void resetPages() {
        if (MeterApplication.supportMode) {
            return;
        }

        for (StopwatchPage page : ItemRegistry.getInstance().getPages()) {
            resetPage(page);
        }
    }

    private void resetPage(StopwatchPage page) {
        page.release();
    }

    private FragmentManager getFragmentManager() {
        return fragmentManagerRef != null ? fragmentManagerRef.get() : null;
    }

    void selectPage(int index, boolean animated) {
        // Does nothing until onAttachedToWindow has built the pager.
        if (pager != null) {
            pager.setCurrentItem(index, true);
        }
    }

    void setListener(PageListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    void setFragmentManager(FragmentManager manager) {
        fragmentManagerRef = new WeakReference<>(manager);
    }

    void onAppear() {
        // Activates the saved page only if its fragment is loaded.
        if (selectedPageIndex >= 0 && hasPage(selectedPageIndex)) {
            ItemRegistry.getInstance().getPages().get(selectedPageIndex).activate();
        }
        lifecycle = LifecycleEvent.ViewDidAppear;
    }

    void onDisappear() {
        for (StopwatchPage page : ItemRegistry.getInstance().getPages()) {
            page.stop();
        }
        lifecycle = LifecycleEvent.ViewDidDisappear;
    }

    void onWillAppear() {
        // Every loaded page is paused first; onAppear later activates only the selected one.
        int index = 0;
        for (StopwatchPage page : ItemRegistry.getInstance().getPages()) {
            if (hasPage(index)) {
                page.pause();
            }
            index++;
        }

        lifecycle = LifecycleEvent.ViewWillAppear;

        if (!initialPositionApplied) {
            if (selectedPageIndex >= 0) {
                selectPage(selectedPageIndex, true);
            }
            initialPositionApplied = true;
        }
    }

    void onWillDisappear() {
        // Stops the saved page by index when one is recorded.
        if (selectedPageIndex >= 0) {
            ItemRegistry.getInstance().getPages().get(selectedPageIndex).stop();
        }
        lifecycle = LifecycleEvent.ViewWillDisappear;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // In support mode the pager, background and subscriptions are all skipped.
        if (MeterApplication.supportMode) {
            return;
        }

        Context context = getStoredContext();
        if (context != null) {
            // The view is assigned to a ViewPager field, so the gesture-intercepting layout serves
            // as the pager.
            pager = new GestureInterceptLayout(context);
            pager.setId(pagerId);

            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                // Pane views that an earlier Stopwatch screen still shows are let go, so this
                // pager's fragments make their own.
                resetPages();
                adapter = new PageAdapter(fragmentManager);
                pager.setAdapter(adapter);
            }

            ItemRegistry registry = ItemRegistry.getInstance();
            // The saved index is applied only when it lies within the current page list.
            if (selectedPageIndex >= 0 && selectedPageIndex < registry.getPages().size()) {
                pager.setCurrentItem(selectedPageIndex);
            }
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        addView(pager, params);

        if (AppUtils.usesSystemBackground()) {
            setBackgroundColor(Colors.clearColor);
        } else {
            setBackgroundColor(StopwatchSettings.isBlackBackground()
                    ? Colors.blackOpaque
                    : Colors.whiteOpaque2);
        }

        applyBackgroundColor();

        // One sink handles every subscribed key, and each key maps to one refresh routine.
        listener = new ValueSink() {
            @Override
            public void put(String key, Object userData) {
                switch (key) {
                    case "StopwatchPageListWillChangeNotification":
                        resetPagesOnWillChange();
                        break;
                    case "MapVendorChangedNotification":
                        refreshAfterVendorChange();
                        break;
                    case "MapChinaGPSOffsetChangedNotification":
                        refreshAfterMapChange();
                        break;
                    case "StopwatchSettingsStopwatchStatsTextStyleChangedNotification":
                        refreshStats();
                        break;
                    case "StopwatchPageListDidChangeNotification":
                        refreshPageList();
                        break;
                    case "ModelResetNotification":
                        onModelReset();
                        break;
                    case "ModelUpdateNotification":
                        onModelUpdate();
                        break;
                    case "StopwatchSettingsStopwatchBackgroundChangedNotification":
                        refreshBackground();
                        break;
                    case "ActivitySetSelectedActivityNotification":
                        onActivitySelected();
                        break;
                    case "RunStateChangedNotification":
                        onRunStateChanged();
                        break;
                }
            }
        };

        NotificationCenter.subscribe("StopwatchPageListWillChangeNotification", listener);
        NotificationCenter.subscribe("StopwatchPageListDidChangeNotification", listener);
        NotificationCenter.subscribe("ActivitySetSelectedActivityNotification", listener);
        NotificationCenter.subscribe("RunStateChangedNotification", listener);
        NotificationCenter.subscribe("ModelUpdateNotification", listener);
        NotificationCenter.subscribe("ModelResetNotification", listener);
        NotificationCenter.subscribe("MapVendorChangedNotification", listener);
        NotificationCenter.subscribe("MapChinaGPSOffsetChangedNotification", listener);
        NotificationCenter.subscribe("StopwatchSettingsStopwatchBackgroundChangedNotification", listener);
        NotificationCenter.subscribe("StopwatchSettingsStopwatchStatsTextStyleChangedNotification", listener);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (listener != null) {
            // Unsubscribes first, so no notification arrives after the pager and adapter are gone.
            NotificationCenter.unsubscribeAll(listener);
            listener = null;
        }

        if (pager != null) {
            pager.removeAllViews();
            removeView(pager);
            pager = null;
        }

        if (adapter != null) {
            // Drops the adapter's hold on the last primary fragment along with the adapter itself.
            adapter.currentItem = null;
            adapter = null;
        }

        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Stored in statics so getLastWidth and getLastHeight report the size without a view
        // reference.
        width = w;
        height = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Releases page views and drops both weak references, so a later attach finds no context and
     * builds no pager.
     */
    void release() {
        resetPages();
        contextRef = null;
        fragmentManagerRef = null;
    }
}
