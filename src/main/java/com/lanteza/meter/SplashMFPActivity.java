/*
 * Splash entry point for MFP launches; its splash behaviour is unchanged.
 */
package com.lanteza.meter;

import android.os.Bundle;

public final class SplashMFPActivity extends SplashActivity
{
	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);
	}
}
