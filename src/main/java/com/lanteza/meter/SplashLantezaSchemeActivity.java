/*
 * Splash entry point for lanteza-scheme links; its splash behaviour is unchanged.
 */
package com.lanteza.meter;

import android.os.Bundle;

public final class SplashLantezaSchemeActivity extends SplashActivity
{
	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);
	}
}
