/*
 * The main splash entry point, and the only shown one that turns on the quick-start path.
 */
package com.lanteza.meter;

import android.os.Bundle;

public final class SplashMainActivity extends SplashActivity
{
	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);
	}
	@Override
	boolean isQuickStartEnabled()
	{
		return true;
	}
}
