package com.lanteza.meter;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * Menu of choices shown next to a view, such as a long-pressed row. Items keep the order they were
 * added in; addOption adds the closing choice, such as Cancel. The chosen item's id goes to the
 * listener.
 */
final class PopupMenuHelper {
	private final PopupMenu menu;
	private ItemSelectionListener listener;

	PopupMenuHelper(Context context, View anchor) {
		menu = new PopupMenu(context, anchor);
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (listener != null) {
					listener.onItemSelected(PopupMenuHelper.this, item.getItemId());
				}
				return true;
			}
		});
	}

	void addItem(int id, CharSequence title) {
		menu.getMenu().add(0, id, menu.getMenu().size(), title);
	}

	void addOption(int id, CharSequence title) {
		menu.getMenu().add(1, id, menu.getMenu().size(), title);
	}

	void setListener(ItemSelectionListener listener) {
		this.listener = listener;
	}

	void show() {
		menu.show();
	}

	abstract static class ItemSelectionListener {
		abstract void onItemSelected(PopupMenuHelper menu, int id);
	}
}
