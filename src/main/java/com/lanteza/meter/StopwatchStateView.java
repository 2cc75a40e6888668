package com.lanteza.meter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/// Shows a friend's group, title, weather, music and time, with dots marking the running state
final class StopwatchStateView extends LinearLayout {

    /// Top row: the group name and an icon
    private LinearLayout topRow;
    /**
     * Shows the group name; it is empty when the friend has no matching group.
     */
    private StyledTextView2 paceValue;

    private CircleView paceIcon;

    /// Remaining rows: the title, weather and music
    private LinearLayout detailColumn;
    private StyledTextView2 firstDetail, secondDetail, thirdDetail;

    /// Bottom row: a dot shown while running, and the time
    private LinearLayout iconRow;
    private CircleView rowIcon;
    private StyledTextView2 rowText;

    /// Create the layout
    StopwatchStateView(Context context) {
        super(context);

        buildViews(context);
    }

    /// Create all the view contents
    private void buildViews(Context context) {
        // Create the top row
        setOrientation(LinearLayout.VERTICAL);
        topRow = new LinearLayout(context);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        addView(topRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextStyler topStyle = AppUtils.textStyle(16, true);

        paceValue = new StyledTextView2(context);
        paceValue.setStyle(topStyle);
        paceValue.setGravity(Gravity.CENTER_VERTICAL);
        topRow.addView(paceValue, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        paceIcon = new CircleView(context);
        paceIcon.setFillColor(Colors.redColor);
        int iconSize = AppUtils.dpToPx(10);
        LinearLayout.LayoutParams detailsIconLP = new LinearLayout.LayoutParams(iconSize, iconSize);
        // The left margin separates the red dot from the group name.
        detailsIconLP.setMargins(AppUtils.dpToPx(2), 0, 0,0);
        topRow.addView(paceIcon, detailsIconLP);

        // Now the lower rows
        detailColumn = new LinearLayout(context);
        detailColumn.setOrientation(LinearLayout.VERTICAL);
        addView(detailColumn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Configure the appearance of the detail text
        TextStyler detailStyle = AppUtils.textStyle(14, true);

        firstDetail = new StyledTextView2(context);
        firstDetail.setStyle(detailStyle);
        firstDetail.setGravity(Gravity.CENTER_VERTICAL);
        detailColumn.addView(firstDetail);

        secondDetail = new StyledTextView2(context);
        secondDetail.setStyle(detailStyle);
        secondDetail.setGravity(Gravity.CENTER_VERTICAL);
        detailColumn.addView(secondDetail);

        thirdDetail = new StyledTextView2(context);
        thirdDetail.setStyle(detailStyle);
        thirdDetail.setGravity(Gravity.CENTER_VERTICAL);
        detailColumn.addView(thirdDetail);

        // Bottom row with the running dot and the time
        iconRow = new LinearLayout(context);
        iconRow.setOrientation(LinearLayout.HORIZONTAL);
        iconRow.setGravity(Gravity.CENTER_VERTICAL);
        // The bottom row is added inside the detail column, so it sits below the three detail
        // rows.
        detailColumn.addView(iconRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        rowIcon = new CircleView(context);
        rowIcon.setFillColor(Colors.greenColor);
        LinearLayout.LayoutParams rowIconLP = new LinearLayout.LayoutParams(iconSize, iconSize);
        // The right margin separates the green dot from the time text.
        rowIconLP.setMargins(0, 0, AppUtils.dpToPx(2), 0);
        iconRow.addView(rowIcon, rowIconLP);

        rowText = new StyledTextView2(context);
        rowText.setStyle(detailStyle);
        rowText.setTextColor(AppUtils.defaultTextColor());
        rowText.setGravity(Gravity.CENTER_VERTICAL);
        iconRow.addView(rowText);
    }

    /// Set the contents of the cell from a friend record
    void bind(ServerRun friend, boolean showPaceIcon) {
        // Determine whether displaying current state (running/stopped) or last state
        boolean currentState = friend.getShareRunState() == RouteStatus.Running &&
                friend.getTimestamp() != null &&
                -friend.getTimestamp().secondsFromNow() < 6. * 60. * 60.; // Running, the last update was less than 6 hours ago

        // Set the pace
        FriendProfile group = friend.findMatchingGroup();
        // A friend with no matching group gets an empty group name, so a reused view shows no
        // earlier name.
        if (group != null)
            paceValue.setText(group.getDisplayName());
        else
            paceValue.setText("");

        // Set the summary
        firstDetail.setText(friend.getTitle());

        // Set the weather
        String weather = friend.getWeather();
        // Weather is shown whenever it has text, whether or not the state is current.
        if (AppUtils.isNotEmpty(weather)) {
            secondDetail.setText(weather);
            secondDetail.setVisibility(View.VISIBLE);
        } else
            secondDetail.setVisibility(View.GONE);

        // Set the music
        String music = friend.getMusic();
        // Music is shown only for a current run; a stopped or stale friend hides it even when
        // music text exists.
        if (currentState && AppUtils.isNotEmpty(music)) {
            thirdDetail.setText(music);
            thirdDetail.setVisibility(View.VISIBLE);
        } else
            thirdDetail.setVisibility(View.GONE);

        // Set the time, with a green dot if currently running
        rowText.setText(friend.getStartTimeString());
        // The green dot follows the same rule as the music: running with an update under six hours
        // old.
        rowIcon.setVisibility(currentState ? View.VISIBLE : View.GONE);

        // Now the pace
        paceIcon.setVisibility(showPaceIcon ? View.VISIBLE : View.GONE);
    }
}
