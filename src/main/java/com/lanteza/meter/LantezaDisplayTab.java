/*
 * Status tab with a fixed icon name and a localized title, never marked experimental.
 */
package com.lanteza.meter;

final class LantezaDisplayTab extends SensorBase {
	LantezaDisplayTab() {
		super();
	}

	@Override
	String getName() {
		return "status_icon_lanteza_display";
	}

	@Override
	String getDescription() {
		return AppUtils.localize("TabLantezaDisplay");
	}

	@Override
	boolean isExperimental() {
		return false;
	}
}
