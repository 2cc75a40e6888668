package com.lanteza.meter;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.PopupMenu;

import java.util.ArrayList;

/**
 * Menu of choices shown next to a view, such as a long-pressed row. Items keep the order they were
 * added in; addOption adds the closing choice, such as Cancel. The chosen item's id goes to the
 * listener.
 */
final class PopupMenuHelper {
	/**
	 * Items of the n-th sub-menu carry group FIRST_SUB_MENU_GROUP + n, so a click reaches the
	 * sub-menu that holds it.
	 */
	private static final int FIRST_SUB_MENU_GROUP = 2;
	private final PopupMenu menu;
	private final ArrayList<SubMenuWrapper> subMenus = new ArrayList<>();
	private ItemSelectionListener listener;

	PopupMenuHelper(Context context, View anchor) {
		menu = new PopupMenu(context, anchor);
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// A sub-menu's own row only opens it.
				if (item.hasSubMenu()) {
					return false;
				}
				// Groups 0 and 1 give a negative index, so those clicks go to the listener.
				int subMenuIndex = item.getGroupId() - FIRST_SUB_MENU_GROUP;
				if (subMenuIndex >= 0 && subMenuIndex < subMenus.size()) {
					subMenus.get(subMenuIndex).onItemSelected(item.getItemId());
					return true;
				}
				if (listener != null) {
					listener.onItemSelected(PopupMenuHelper.this, item.getItemId());
				}
				// True even with no listener set, so the click counts as handled.
				return true;
			}
		});
	}

	PopupMenuHelper(Context context, View anchor, int gravity) {
		this(context, anchor);
		menu.setGravity(gravity);
	}

	void addItem(int id, CharSequence title) {
		// Group 0 for plain items; ordering by the current menu size keeps the adding order.
		menu.getMenu().add(0, id, menu.getMenu().size(), title);
	}

	void addOption(int id, CharSequence title) {
		// Group 1 marks closing options; it lies below FIRST_SUB_MENU_GROUP, so their clicks reach
		// the main listener.
		menu.getMenu().add(1, id, menu.getMenu().size(), title);
	}

	/**
	 * Adds a row that opens a menu of its own, such as the formats to share in.
	 */
	SubMenuWrapper addSubMenu2(CharSequence title) {
		// Menu.NONE as its id, since a click on a sub-menu's own row is never reported.
		SubMenu subMenu = menu.getMenu().addSubMenu(0, Menu.NONE, menu.getMenu().size(), title);
		// The n-th sub-menu gets group 2 + n: the first 2, the second 3.
		SubMenuWrapper wrapper = new SubMenuWrapper(subMenu, FIRST_SUB_MENU_GROUP + subMenus.size());
		subMenus.add(wrapper);
		return wrapper;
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
