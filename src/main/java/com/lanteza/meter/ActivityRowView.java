/*
 * Builds one horizontal row that shows either a comment or an add-comment prompt. A 32dp icon is
 * added when the row is constructed. setKind then appends either a comment layout (name, date, red
 * dot, text) or a single prompt line, and bind fills the comment layout from a
 * ServerRun.RunComment. The text views and the dot exist only after setKind(RowKind.Comment), so
 * bind checks titleView before touching them. The constructor's context is held weakly and read
 * back through getOwnerContext when setKind builds children.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

final class ActivityRowView extends LinearLayout {
    /**
     * A WeakReference does not keep the context reachable by itself; getOwnerContext returns null
     * once it has been cleared.
     */
    private WeakReference<Context> contextRef;
    private ImageView iconView;
    /**
     * indicator, titleView, subtitleView and detailView stay null until setKind(RowKind.Comment)
     * creates all four together.
     */
    private CircleView indicator;
    private StyledTextView2 titleView;
    private StyledTextView2 subtitleView;
    private StyledTextView2 detailView;

    ActivityRowView(Context context) {
        super(context);

        init(context);
    }

    private Context getOwnerContext() {
        return (contextRef != null) ? contextRef.get() : null;
    }

    private void init(Context context) {
        contextRef = new WeakReference<>(context);
        setOrientation(HORIZONTAL);

        iconView = new ImageView(context);
        // The icon is a 32dp square, offset 8dp from the left and 4dp from the top, with zero
        // right and bottom margins.
        int size = AppUtils.dpToPx(32);
        LayoutParams layout = new LayoutParams(size, size);
        int dy = AppUtils.dpToPx(4);
        int dx = AppUtils.dpToPx(8);
        layout.setMargins(dx, dy, 0, 0);
        addView(iconView, layout);
    }

    /**
     * Passing null resets the row to a blank icon on gray. Checking only titleView is enough
     * because the Comment branch of setKind creates titleView, subtitleView, indicator and
     * detailView together.
     */
    void bind(ServerRun.RunComment data) {
        if (data == null) {
            iconView.setImageDrawable(null);
            iconView.setBackgroundColor(Colors.grayColor);
            if (titleView != null) {
                titleView.setText(null);
                subtitleView.setText(null);
                indicator.setVisibility(GONE);
                detailView.setText(null);
            }
        } else {
            // The profile image is requested with a 16dp size argument. A null result leaves the
            // icon blank on light gray, and a found image sits on white.
            Drawable sv = FriendsManager.getProfileImage(data.getUserId(), data.getNameWithMe(false), AppUtils.dpToPx(16));
            iconView.setImageDrawable(sv);
            iconView.setBackgroundColor((sv != null) ? Colors.whiteColor : Colors.lightGrayColor);
            if (titleView != null) {
                titleView.setText(data.getNameWithMe(true));
                // The subtitle is a bullet followed by the formatted timestamp, and it sits right
                // after the name in the same horizontal row.
                subtitleView.setText(AppUtils.format(" \u2022 %s", AppUtils.formatDate(data.getTimestamp(), true)));
                // GONE removes the dot from layout entirely, so the row closes up when isShown()
                // is false.
                indicator.setVisibility(data.isShown() ? VISIBLE : GONE);
                detailView.setText(data.getText());
            }
        }
    }

    /**
     * Appends new children on every call and removes none. Only RowKind.Comment builds the comment
     * layout; AddComment and None both take the else branch.
     */
    void setKind(RowKind kind) {
        TextStyler t1 = AppUtils.textStyle(16, true);

        if (kind == RowKind.Comment) {
            Context c = getOwnerContext();
            LinearLayout stack = new LinearLayout(c);
            stack.setOrientation(VERTICAL);
            // Width 0 with weight 1 lets the stack take all the width left after the icon.
            LayoutParams layout = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
            layout.setMargins(AppUtils.dpToPx(8), 0, 0, 0);
            addView(stack, layout);

            LinearLayout row = new LinearLayout(c);
            row.setOrientation(HORIZONTAL);
            stack.addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            titleView = new StyledTextView2(c);
            titleView.setStyle(t1);
            layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            row.addView(titleView, layout);

            // t1 is reassigned to the 14 style here, so the subtitle and detail share it while the
            // title keeps the 16 style.
            t1 = AppUtils.textStyle(14, true);
            subtitleView = new StyledTextView2(c);
            subtitleView.setStyle(t1);
            subtitleView.setTextColor(AppUtils.getSecondaryTextColor());
            layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            row.addView(subtitleView, layout);

            indicator = new CircleView(c);
            indicator.setFillColor(Colors.redColor);
            int s = AppUtils.dpToPx(10);
            layout = new LayoutParams(s, s);
            layout.gravity = Gravity.CENTER_VERTICAL;
            // This leaves a 2dp gap between the subtitle text and the 10dp dot.
            int m10 = AppUtils.dpToPx(2);
            layout.setMargins(m10, 0, 0, 0);
            row.addView(indicator, layout);

            detailView = new StyledTextView2(c);
            detailView.setStyle(t1);
            layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            stack.addView(detailView, layout);
        } else {
            setGravity(Gravity.CENTER_VERTICAL);

            // With no current friend, sv is null and the icon stays blank on light gray.
            FriendProfile profile = FriendsManager.getCurrentFriend();
            Drawable sv = (profile != null) ? FriendsManager.getProfileImage(profile.getUserId(), profile.getFriendName(), AppUtils.dpToPx(16)) : null;
            iconView.setImageDrawable(sv);
            iconView.setBackgroundColor((sv != null) ? Colors.whiteColor : Colors.lightGrayColor);

            StyledTextView2 view = new StyledTextView2(getOwnerContext());
            // The prompt uses the 16 style, because this branch never reassigns t1.
            view.setStyle(t1);
            view.setText(AppUtils.localize("AddComment"));
            view.setTextColor(Colors.activityDarkColor(AppUtils.getAppType(), false));
            LayoutParams layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layout.setMargins(AppUtils.dpToPx(8), 0, 0, 0);
            addView(view, layout);
        }
    }

    enum RowKind {
        None,
        Comment,
        AddComment
    }
}
