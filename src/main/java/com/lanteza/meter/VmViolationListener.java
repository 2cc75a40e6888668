/*
 * StrictMode VM-violation listener whose callback does nothing, so every violation passed to it is
 * dropped.
 */
package com.lanteza.meter;

import android.os.StrictMode.OnVmViolationListener;
import android.os.strictmode.Violation;

class VmViolationListener implements OnVmViolationListener {
	@Override
	public void onVmViolation(Violation violation) {
	}
}
