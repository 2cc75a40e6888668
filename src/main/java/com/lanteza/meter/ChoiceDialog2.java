/*
 * Modal choice dialog: items are collected into a SortedItemList, and show turns them into rows of
 * a fresh SelectionTable. The table sits in a margin frame with a Cancel button. Row callbacks are
 * answered by the optional ChoiceDialogListener, which supplies icons, the current selection and
 * row colors, and is told when a different row is picked. clearState releases the table and drops
 * the list and the listener.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

final class ChoiceDialog2 extends AppAlertDialog {
	private SortedItemList itemList;
	private  SelectionTable popup;
	private ChoiceDialogListener listener7;

	ChoiceDialog2(Context context) {
		super(context);
		this.initItems();
	}

	private void initItems() {
		this.itemList = SortedItemList.create();
	}

	void addItem(int choiceId, CharSequence choiceTitle) {
		this.itemList.addText(choiceId, choiceTitle);
	}

	void addItems(SortedItemList list) {
		for (int i = 0, j = list.size(); i < j; ++i) {
			this.itemList.addText(list.getKeyByOrder(i), list.getTextByOrder(i));
		}
	}

	void setListener(ChoiceDialogListener listener) {
		this.listener7 = listener;
	}

	/**
	 * Only calls the list's sort(); no entry is removed here.
	 */
	void clearItems() {
		this.itemList.sort();
	}

	@Override
	public void show() {
		Context context = this.getOwnerContext();
		// Without an owner context the dialog is not shown at all.
		if (context == null) {
			return;
		}

		this.popup = new SelectionTable(context);
		for (int i = 0, j = this.itemList.size(); i < j; ++i) {
			this.popup.setRowTitle(this.itemList.getKeyByOrder(i), this.itemList.getTextByOrder(i));
		}
		this.popup.setSource(new SelectionTable.SelectionSource() {
			@Override
			Drawable getAccessoryImage(int id) {
				return listener7 != null ? listener7.getIcon(id) : null;
			}

			@Override
			void select(int id) {
				if (listener7 != null) {
					Integer selectedValue = ChoiceDialog2.this.listener7.getSelectedChoice();
					// Picking the row that is already selected does not notify the listener, but
					// the dialog closes in every case.
					if (selectedValue == null || id != selectedValue) {
						listener7.onChoiceSelected(id);
					}
				}
				ChoiceDialog2.this.dismiss();
			}

			@Override
			Integer getSelectedValue() {
				return listener7 != null ? listener7.getSelectedChoice() : null;
			}

			@Override
			Integer getTextColor(int row) {
				// The row's text color is whatever the listener's getChoiceId returns for that
				// row, or null without a listener.
				return listener7 != null ? listener7.getChoiceId(row) : null;
			}
		});
		this.popup.onResume();
		View contentView = this.popup.asView();
		ViewGroup.MarginLayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		layoutParams.setMargins(AppUtils.dialogSideMargin, 0, AppUtils.dialogSideMargin, AppUtils.dialogBottomMargin);
		ViewGroup safeFrameLayout = new SafeFrameLayout(context);
		safeFrameLayout.addView(contentView, layoutParams);
		this.setView(safeFrameLayout);
		this.setNegativeLabel(AppUtils.localize("Cancel"));
		super.show();
	}

	@Override
	void clearState() {
		this.listener7 = null;
		// After this the list is null, so a later addItem or addItems on the same instance throws
		// NullPointerException.
		this.itemList = null;
		if (this.popup != null) {
			this.popup.release();
			this.popup = null;
		}
		super.clearState();
	}

	abstract static class ChoiceDialogListener {

		abstract void onChoiceSelected(int choice);

		abstract Integer getSelectedChoice();

		Drawable getIcon(int index) {
			return null;
		}

		Integer getChoiceId(int index) {
			return null;
		}
	}

}
