/*
 * Callback contract with start, stop, pause and resume hooks for implementers.
 */
package com.lanteza.meter;

interface LifecycleListener {
	void onStart();

	void onStop();

	void onPause();

	void onResume();
}
