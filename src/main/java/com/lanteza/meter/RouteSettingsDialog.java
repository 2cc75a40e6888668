/*
 * A default-style table cell whose content is an ActivityItemView; getting or setting route data
 * passes straight to that view, created in the constructor.
 */
package com.lanteza.meter;

import android.content.Context;

final class RouteSettingsDialog extends TableCell {
	RouteSettingsDialog(Context context) {
		super(context);
		init(context);
	}

	RouteBadge getRouteData() { return contentView2.getData(); }

	void setRouteData(RouteBadge data) { contentView2.setData(data); }

	private void init(Context context)
	{
		setStyle(CellStyle.Default);
		setContentView(contentView2 = new ActivityItemView(context));
	}

	private ActivityItemView contentView2;
}
