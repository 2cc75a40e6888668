package com.lanteza.meter;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of the stopwatch: its type, a name the user may give it, and the panes shown on it
 * from top to bottom. The page starts, pauses and stops its panes with the pager, and is stored
 * as a JSON object in the page list.
 */
final class StopwatchPage implements ResponseHandler {
    private ScreenPage pageType = ScreenPage.None;
    /**
     * -1 until setPageIndex. The index is not written by handle, so a copy or a page read back
     * keeps -1.
     */
    private int pageIndex = -1;
    private String pageName;
    private final ArrayList<BasePane> panes = new ArrayList<>();

    StopwatchPage() {
    }

    /**
     * A copy of the given page, with its type, name and panes, made through its stored JSON form.
     */
    StopwatchPage(StopwatchPage source) {
        // Copying through JSON makes new pane objects rather than sharing the source's panes.
        // Panes of a kind createPane cannot make are lost in the copy.
        JsonEncoder encoder = new JsonEncoder();
        source.handle(encoder);
        readFrom(new ObjectDecoder(encoder.getJson()));
    }

    /**
     * The localized name of a page type.
     */
    static String getPageTitle(ScreenPage screenPage) {
        // The key is built from the enum constant's name, so renaming a constant changes the
        // string looked up.
        return AppUtils.localize("StopwatchPageName" + screenPage.name());
    }

    ArrayList<BasePane> getPanes() {
        return panes;
    }

    ScreenPage getPageType() {
        return pageType;
    }

    void setPageType(ScreenPage pageType) {
        this.pageType = pageType;
    }

    int getPageIndex() {
        return pageIndex;
    }

    void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    void setPageName(String pageName) {
        this.pageName = pageName;
    }

    /**
     * The name the user gave the page; null or empty when it has none.
     */
    String getDisplayName() {
        return pageName;
    }

    /**
     * The titles of the panes, comma separated.
     */
    String getPaneNames() {
        StringBuilder names = new StringBuilder();
        for (BasePane pane : panes) {
            String title = pane.getTitle();
            // Panes with a null or empty title are skipped, so no empty entries or doubled commas
            // appear. With no titles the result is "", not null.
            if (title != null && title.length() > 0) {
                if (names.length() > 0) {
                    names.append(", ");
                }
                names.append(title);
            }
        }
        return names.toString();
    }

    /**
     * The subtitles of the panes that have one, comma separated; null when none has.
     */
    String getSubtitle() {
        StringBuilder subtitles = new StringBuilder();
        for (BasePane pane : panes) {
            String subtitle = pane.getSubtitle();
            if (subtitle != null && subtitle.length() > 0) {
                if (subtitles.length() > 0) {
                    subtitles.append(", ");
                }
                subtitles.append(subtitle);
            }
        }
        return subtitles.length() > 0 ? subtitles.toString() : null;
    }

    /**
     * The sum of the pane sizes, which the pane heights are shares of.
     */
    int getTotalPaneSpan() {
        // Sizes 2, 1 and 1 give 4, so the first pane takes half the height. An empty page gives 0.
        int total = 0;
        for (BasePane pane : panes) {
            total += pane.getPaneSize();
        }
        return total;
    }

    /**
     * The page is shown: its panes update continuously.
     */
    void activate() {
        for (BasePane pane : panes) {
            pane.requestContinuous();
        }
    }

    /**
     * The page is loaded but not shown: its panes update once.
     */
    void pause() {
        for (BasePane pane : panes) {
            pane.requestOnlyOnce();
        }
    }

    void resume() {
        for (BasePane pane : panes) {
            pane.requestOnce();
        }
    }

    void stop() {
        for (BasePane pane : panes) {
            pane.requestStop();
        }
    }

    /**
     * Lets go of the pane views.
     */
    void release() {
        for (BasePane pane : panes) {
            pane.setView(null);
        }
    }

    /**
     * True when a pane has finished its one action.
     */
    boolean anyPaneReady() {
        for (BasePane pane : panes) {
            if (pane.isActionDone()) {
                return true;
            }
        }
        return false;
    }

    void removeFinishedPanes() {
        // Removing through the iterator avoids the ConcurrentModificationException a for-each
        // removal would throw.
        Iterator<BasePane> it = panes.iterator();
        while (it.hasNext()) {
            if (it.next().isActionDone()) {
                it.remove();
            }
        }
    }

    /**
     * True when the page holds the workout pane.
     */
    boolean anyPaneVisible() {
        for (BasePane pane : panes) {
            if (pane.isOverlay()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the page holds the progress pane.
     */
    boolean anyPaneBusy() {
        for (BasePane pane : panes) {
            if (pane.isCollapsible()) {
                return true;
            }
        }
        return false;
    }

    private static BasePane createPane(PageType type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case Stats: return new StatisticsPane();
            case Map: return new MapPane();
            case Graph: return new GraphPane();
            case Splits: return new SplitsPane();
            case Intervals: return new IntervalsPane();
            case Zones: return new ZonesPane();
            case Workout: return new StopwatchWorkoutPage();
            case Progress: return new StopwatchProgressPage();
            case Music: return new MusicPane();
            case Weather: return new WeatherPaneFragment();
            case Gauge: return new GaugePane();
            case Test: return new TestPane();
            default: return null;
        }
    }

    /**
     * Reads the page written by handle. Panes of an unknown kind are left out.
     */
    void readFrom(ObjectDecoder scan) {
        // An unknown id falls back to None, so pageType is never null and handle can call getId.
        ScreenPage type = ScreenPage.fromId(scan.getInt("kPageType"));
        pageType = type != null ? type : ScreenPage.None;
        pageName = scan.getString("kPageName");
        // Cleared first so reading into an existing page replaces its panes rather than appending
        // to them.
        panes.clear();
        JSONArray paneArray = scan.getJsonArray("kPaneArray");
        if (paneArray != null) {
            for (int i = 0; i < paneArray.length(); i++) {
                // optJSONObject gives null for entries that are not objects; those are skipped.
                JSONObject paneObject = paneArray.optJSONObject(i);
                if (paneObject != null) {
                    ObjectDecoder paneScan = new ObjectDecoder(paneObject);
                    // The pane kind must be read before restoreState, because it decides which
                    // class restores the rest of the object.
                    BasePane pane = createPane(PageType.fromCode(paneScan.getInt("kStopwatchPaneID")));
                    if (pane != null) {
                        pane.restoreState(paneScan);
                        panes.add(pane);
                    }
                }
            }
        }
    }

    @Override
    public void handle(JsonEncoder helper) {
        // These keys must match the ones readFrom reads.
        helper.encodeInt(pageType.getId(), "kPageType");
        helper.encodeString(pageName, "kPageName");
        helper.encodeArrayList(panes, "kPaneArray");
    }

    /**
     * The user's name for the page, or else its pane names.
     */
    @Override
    public String toString() {
        // An empty name counts as none, as it does for the display name.
        return pageName != null && pageName.length() > 0 ? pageName : getPaneNames();
    }
}
