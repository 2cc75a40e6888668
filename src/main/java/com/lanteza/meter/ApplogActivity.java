/*
 * Shows recent application log text in a scrollable view titled with the localized support string,
 * opened through ApplogIntent.
 */
package com.lanteza.meter;

import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class ApplogActivity extends MeterBaseActivity
{
	static final class ApplogIntent extends MeterBaseActivity.ActivityIntentExtras
	{
        ApplogIntent()
        {
            super(ApplogActivity.class);
        }
	}

	@Override
	View createContentView()
	{
		ViewGroup container = new SafeFrameLayout(getActivityContext());
		StyledTextView2 text = new StyledTextView2(getActivityContext());
		text.setText(AppLog.readRecentLines(0x3e8));
		// Integer.MAX_VALUE lifts the line cap so all text read from the log is shown, and the
		// movement method set below lets it scroll.
		text.setMaxLines(0x7fffffff);
		text.setVerticalScrollBarEnabled(true);
		text.setMovementMethod(new ScrollingMovementMethod());
		text.setGravity(Gravity.BOTTOM);
		// -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
		container.addView(text, new FrameLayout.LayoutParams(-1, -2));
		return container;
	}
	
	@Override
	void onContentReady()
	{
		super.onContentReady();
		setTitle(AppUtils.localize("SupportApplogSection"));
	}

	// Opened from support mode, where the app is terminated: the log needs no database.
	@Override
	boolean usesToolbarLayout() { return false; }
}
