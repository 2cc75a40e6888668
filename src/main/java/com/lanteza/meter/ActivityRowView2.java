/*
 * Builds one list row: a 32dp square icon at the left, then a column that takes the remaining
 * width, with a stopwatch header stacked above a stat grid. bind fills the icon from the run's
 * matching friend profile, passes the run to the header and, while the initialized flag is set,
 * loads the grid with the run's summary stats. The constructor sets the flag to true, and
 * setInitialized can turn off the grid refresh for later binds.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

final class ActivityRowView2 extends LinearLayout {
    private ImageView icon;
    private boolean initialized;
    private StatGridView detailView;
    private StopwatchStateView headerView;

    ActivityRowView2(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        initialized = true;
        setOrientation(HORIZONTAL);
        icon = new ImageView(context);
        // The icon is fixed at 32dp by 32dp, with an 8dp left margin and a 4dp top margin. The
        // profile image requested in bind is 16dp.
        LinearLayout.LayoutParams layoutParams = new LayoutParams(AppUtils.dpToPx(32.0f), AppUtils.dpToPx(32.0f));
        layoutParams.setMargins(AppUtils.dpToPx(8.0f), AppUtils.dpToPx(4.0f), 0, 0);
        addView(icon, layoutParams);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(VERTICAL);
        // A width of 0 with weight 1 makes the column absorb all width left over after the icon.
        // -2 is WRAP_CONTENT, so its height follows the header and grid.
        layoutParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        layoutParams.setMargins(AppUtils.dpToPx(8.0f), 0, 0, 0);
        addView(linearLayout, layoutParams);
        this.headerView = new StopwatchStateView(context);
        // -1 is MATCH_PARENT, so the header and the grid each span the full width of the column.
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-1, -2);
        linearLayout.addView(this.headerView, layoutParams2);
        detailView = new StatGridView(context);
        layoutParams2 = new LinearLayout.LayoutParams(-1, -2);
        linearLayout.addView(detailView, layoutParams2);
    }

    void bind(ServerRun run, boolean highlight) {
        FriendProfile matchingGroup = run.findMatchingGroup();
        // friendImage is null when no matching group exists or when no image comes back. The icon
        // is then cleared and shown with a light gray background instead of white.
        Drawable friendImage = matchingGroup != null ? FriendsManager.getProfileImage(matchingGroup.getUserId(), matchingGroup.getFriendName(), AppUtils.dpToPx(16.0f)) : null;
        icon.setBackgroundColor(friendImage != null ? Colors.whiteColor : Colors.lightGrayColor);
        icon.setImageDrawable(friendImage);
        headerView.bind(run, highlight);
        // After setInitialized(false), the grid is not touched and keeps whatever run it showed
        // last. The header is refreshed on every bind regardless.
        if (initialized) {
            detailView.setRowLimit(2);
            detailView.setColumnCount(3);
            detailView.setItems(run.getSummaryStats());
            detailView.bind(run);
        }
    }

    void setInitialized(boolean z) {
        initialized = z;
    }
}
