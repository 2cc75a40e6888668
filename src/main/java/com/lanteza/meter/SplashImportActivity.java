/*
 * The splash entry point that SplashActivity checks for before accepting VIEW imports.
 */
package com.lanteza.meter;

import android.os.Bundle;

public final class SplashImportActivity extends SplashActivity
{
	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);
	}
}
