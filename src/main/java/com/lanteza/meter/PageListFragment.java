/*
 * Builds a vertical stack of a stopwatch page's panes, each with an optional title row, with thin
 * dividers between them. onCreate looks up the page from the index in its arguments, read through
 * PageIndexPrefs, and uses a blank page when the index is out of range. onCreateView then asks
 * each pane for its view and gives it a share of the height that matches its pane size. onDestroy
 * releases the page and empties the layout. The page field is shared by all three, and it is null
 * after onDestroy, so onCreateView expects onCreate to have run and onDestroy not to have run yet.
 */
package com.lanteza.meter;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

public final class PageListFragment extends ObservingFragment {

    /**
     * Text style of the pane titles.
     */
    private static final TextStyler titleStyle = new TextStyler(TextStyle.App, 17);

    /**
     * The height of the dividers, 1 dp in pixels.
     */
    private static final int dividerHeight = AppUtils.dpToPx(1);

    /**
     * The associated page.
     */
    private StopwatchPage page;

    /**
     * The content layout.
     */
    private LinearLayout contentLayout;

    /**
     * @return the page
     */
    StopwatchPage getPage() {
        return page;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Capture our preferences
        PageIndexPrefs prefs = new PageIndexPrefs(getArguments());
        // Defaults to -1 when the arguments hold no index, and the range check below turns that
        // into a blank page.
        int pageIndex = prefs.getStopwatchPageIndex();
        ArrayList<StopwatchPage> stopwatchPages = ItemRegistry.getInstance().getPages();

        // Any index outside 0 to size-1, including the -1 default, gives a new blank page instead
        // of throwing; with three pages, index 3 also gets a blank page.
        if (pageIndex >= 0 && pageIndex < stopwatchPages.size()) {
            page = stopwatchPages.get(pageIndex);
        } else {
            page = ItemRegistry.createPage(ScreenPage.Blank);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean blackBackground = StopwatchSettings.isBlackBackground();

        // On a repeat call, the old layout's children are detached before a new layout is built.
        if (contentLayout != null) {
            contentLayout.removeAllViews();
        }

        // Fill in the content view
        contentLayout = new LinearLayout(getActivityContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // paneCount also counts panes that are skipped below; it is only used to decide whether a
        // single pane takes the full height.
        int paneCount = page.getPanes().size();
        int totalPaneSize = page.getTotalPaneSpan();
        LinearLayout.LayoutParams params;
        View paneDivider;
        // The first flag puts dividers only between panes that are actually shown: panes A, an
        // unsupported music pane, then B give A, divider, B, because the skipped pane never clears
        // the flag.
        boolean first = true;

        for (BasePane pane : page.getPanes()) {
            if (pane instanceof MusicPane) {
                if (!FeatureGate.isSupportedOnPlatform(Feature.MusicPlayer)) {
                    continue;
                }
            }
            if (first) {
                first = false;
            } else {
                paneDivider = new View(getActivityContext());
                paneDivider.setBackgroundColor(blackBackground ? Colors.systemGray3 : Colors.systemGray4);
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    dividerHeight);
                contentLayout.addView(paneDivider, params);
            }

            Integer preferredWidth = pane.getPreferredWidth();
            String paneTitle = pane.getKey();
            View paneView;

            // A pane with a non-null key gets a centered title row as tall as its text, plus a
            // one-dp divider below it; neither has a weight, so they keep their natural height and
            // the panes share the rest.
            if (paneTitle != null) {
                StyledTextView2 titleView = new StyledTextView2(getActivityContext());
                titleView.setStyle(titleStyle);
                titleView.setBackgroundColor(Colors.clearColor);
                titleView.setTextColor(blackBackground ? Colors.appWhiteOnBlack : Colors.appBlackOnWhite);
                titleView.setGravity(Gravity.CENTER);
                titleView.setText(paneTitle);
                if (preferredWidth != null) {
                    titleView.setBackgroundColor(preferredWidth);
                }
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
                contentLayout.addView(titleView, params);

                // Display a divider under the title
                paneDivider = new View(getActivityContext());
                paneDivider.setBackgroundColor(blackBackground ? Colors.gray80p : Colors.gray80d);
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    dividerHeight);
                contentLayout.addView(paneDivider, params);
            }

            paneView = pane.ensureView(getActivityContext(), this, getFragmentManager());
            // When the pane supplies no view, a centered text view with the pane title fills the
            // slot instead.
            if (paneView == null) {
                StyledTextView2 stringView = new StyledTextView2(getActivityContext());
                paneView = stringView;
                stringView.setText(pane.getTitle());
                stringView.setStyle(AppUtils.textStyle(24, true));
                stringView.setGravity(Gravity.CENTER);
            } else {
                if (preferredWidth != null) {
                    paneView.setBackgroundColor(preferredWidth);
                }
            }

            // A single pane gets weight 1; otherwise the weight is its size over the page's total
            // span, so sizes 1 and 3 with a total of 4 give 0.25 and 0.75 of the leftover height.
            // The float cast keeps integer division from giving 0.
            float paneFraction = paneCount == 1 ? 1f : (float) pane.getPaneSize() / totalPaneSize;
            // A height of 0 with a weight makes LinearLayout split the leftover vertical space by
            // weight rather than by measured content.
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                0, paneFraction);
            AppUtils.prepareView(paneView);

            contentLayout.addView(paneView, params);
        }

        return contentLayout;
    }

    @Override
    public void onDestroy() {
        // The null checks make a second onDestroy call harmless: the page is released once and
        // then cleared.
        if (page != null) {
            page.release();
            page = null;
        }

        if (contentLayout != null) {
            contentLayout.removeAllViews();
            contentLayout = null;
        }

        super.onDestroy();
    }

    /**
     * Preferences for opening a page fragment.
     */
    static final class PageIndexPrefs extends ObservingFragment.DialogArgs {
        /**
         * Instantiates a default instance.
         */
        PageIndexPrefs() {
            super();
        }

        /**
         * Gets the index of the page to open.
         *
         * @return The page index.
         */
        int getStopwatchPageIndex() {
            // Reads with a default of -1, which means no page was requested.
            return bundle.getInt(key("stopwatchPageIndex"), -1);
        }

        /**
         * Sets the index of the page to open.
         *
         * @param stopwatchPageIndex
         *            The page index.
         */
        void setStopwatchPageIndex(int stopwatchPageIndex) {
            // Uses the same key the getter reads, so the value set here is what onCreate later
            // receives.
            bundle.putInt(key("stopwatchPageIndex"), stopwatchPageIndex);
        }

        /**
         * Instantiates a new wrapper around the given arguments.
         *
         * @param arguments
         *            The arguments.
         */
        PageIndexPrefs(Bundle arguments) {
            super(arguments);
        }
    }
}
