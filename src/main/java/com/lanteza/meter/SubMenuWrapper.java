package com.lanteza.meter;

import android.view.SubMenu;

/**
 * A menu opened from a row of a PopupMenuHelper. Items keep the order they were added in; addOption
 * adds the closing choice, such as Cancel. The chosen item's id goes to the listener.
 */
final class SubMenuWrapper {
	private final SubMenu subMenu;
	private final int groupId;
	private SubMenuItemListener listener;

	SubMenuWrapper(SubMenu subMenu, int groupId) {
		this.subMenu = subMenu;
		this.groupId = groupId;
	}

	void addItem(int id, CharSequence title) {
		// The order is the current item count, so items show in the order added.
		subMenu.add(groupId, id, subMenu.size(), title);
	}

	void addOption(int id, CharSequence title) {
		// The closing choice uses the same ordering, so it must be added last to appear last.
		subMenu.add(groupId, id, subMenu.size(), title);
	}

	void setListener(SubMenuItemListener listener) {
		this.listener = listener;
	}

	void onItemSelected(int id) {
		// With no listener a selection is ignored.
		if (listener != null) {
			listener.onItemSelected(this, id);
		}
	}

	abstract static class SubMenuItemListener {
		abstract void onItemSelected(SubMenuWrapper sheet, int item);
	}
}
