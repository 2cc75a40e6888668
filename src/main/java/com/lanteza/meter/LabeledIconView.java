/*
 * Horizontal row showing a friend's profile image followed by their display name in a bold
 * 16-point label. The label is built in the constructor, while the image view is created only when
 * a drawable is bound and removed when the drawable is null. The context is held through a weak
 * reference, so if it has been collected no image view is created and the drawable is not shown.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

final class LabeledIconView extends LinearLayout {
    private WeakReference<Context> contextRef;
    private StyledTextView2 label;
    private ImageView iconView;

    private Context contextOrNull() {
        return contextRef != null
            ? contextRef.get()
            : null;
    }

    LabeledIconView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        contextRef = new WeakReference<>(context);
        setOrientation(HORIZONTAL);

        TextStyler style = AppUtils.textStyle(16.0f, true);
        label = new StyledTextView2(context);
        label.setStyle(style);
        label.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.MATCH_PARENT
        );
        int marginH = AppUtils.dpToPx(8.0f);
        labelParams.setMargins(marginH, 0, 0, 0);
        addView(label, labelParams);
    }

    /**
     * A new image view is inserted at index 0 so it sits before the label. It has a 32 dp square
     * size with 8 dp left and 4 dp top margins.
     */
    private void setIcon(Drawable source) {
        if (source != null) {
            if (iconView == null) {
                Context context = contextOrNull();
                if (context != null) {
                    iconView = new ImageView(context);
                    int iconSize = AppUtils.dpToPx(32.0f);
                    LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
                    int marginH = AppUtils.dpToPx(8.0f);
                    int marginV = AppUtils.dpToPx(4.0f);
                    iconParams.setMargins(marginH, marginV, 0, 0);
                    addView(iconView, 0, iconParams);
                }
            }
            if (iconView != null) {
                iconView.setImageDrawable(source);
            }
        }
        else {
            if (iconView != null) {
                removeView(iconView);
                iconView = null;
            }
        }
    }

    private void setLabel(String text) {
        label.setText(text);
    }

    /**
     * Requests the profile image at 16 dp and passes it to setIcon, so a null result removes any
     * existing image view.
     */
    void bind(FriendProfile friendProfile) {
        // bind the icon
        Drawable image = FriendsManager.getProfileImage(
            friendProfile.getUserId(),
            friendProfile.getFriendName(),
            AppUtils.dpToPx(16.0f)
        );
        setIcon(image);

        // bind the display name
        setLabel(friendProfile.getDisplayName());
    }
}
