/*
 * A text view set up in its constructor as a centered, all-caps, system-blue label styled by
 * AppUtils.textStyle(17, true).
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.Gravity;

final class CenteredCapsButton extends StyledTextView {

    CenteredCapsButton(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        setGravity(Gravity.CENTER);
        applyStyle(AppUtils.textStyle(17.0F, true));
        // The 100 dp floor is converted to pixels, so a short label still gets a view at least
        // that wide.
        setMinimumWidth(AppUtils.dpToPx(100.0F));
        setTextColor(Colors.systemBlue);
        setAllCaps(true);
    }

}
