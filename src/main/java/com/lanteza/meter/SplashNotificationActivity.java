/*
 * The splash entry point that SplashActivity checks for before accepting notification launches.
 */
package com.lanteza.meter;

import android.os.Bundle;

public final class SplashNotificationActivity extends SplashActivity
{
	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);
	}
}
