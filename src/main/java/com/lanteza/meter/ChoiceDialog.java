/*
 * Builds a list of choices as one full-width button per item and reports the chosen integer key to
 * a ChoiceListener. Callers add items and optionally set a listener and a selected value, then
 * call show, which reads that state once to build the layout. Clicking a button notifies the
 * listener and dismisses the dialog, and clearState drops all of this state.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

// Alert-style dialog with a list of mutually-exclusive choices.
final class ChoiceDialog extends AppAlertDialog
{
    private SortedItemList items;
    private ChoiceListener listener6;
    // Value of the last item added with addItemWithValue; its button gets extra top spacing.
    private Integer lastValue;

    /**
     * Null means no item is highlighted; otherwise the button whose key matches is drawn in red.
     */
    private Integer selectedValue;	

    ChoiceDialog(Context context6)
    {
        super(context6);

        initItems();
    }

    private void initItems()
    {
        items = SortedItemList.create();
    }

    void addItemWithValue(int itemValue, final String name)
    {
        addItem(itemValue, name);

        // A later call replaces this value, so only the most recently added value gets the group
        // spacing.
        lastValue = itemValue;
    }

    void addItem(int itemValue, CharSequence name)
    {
        items.addText(itemValue, name);
    }

    void setListener(ChoiceListener listener)
    {
        listener6 = listener;
    }

    void setSelectedValue(int value)
    {
        selectedValue = value;
    }

    @Override
    public void show()
    {
        final Context context6 = getOwnerContext();
        
        // Without an owner context no view can be built, so the call returns and the dialog is
        // never shown.
        if(context6 == null)
            return;

        // Populate our buttons in a layout we then put into the base show AlertDialog

        LinearLayout layout = new LinearLayout(context6);
        layout.setOrientation(LinearLayout.VERTICAL);

        final int heightPx = AppUtils.dpToPx(48.0f);
        final int count = items.size();

        for(int i = 0; i < count; i++)
        {
            CenteredCapsButton button6 = new CenteredCapsButton(context6);

            button6.setText(items.getTextByOrder(i));
            button6.setBackgroundColor(Colors.clearAlt);

            final int key = items.getKeyByOrder(i);

            // selectedValue is unboxed for the comparison only after the null check, which avoids
            // a NullPointerException.
            if(selectedValue != null && selectedValue == key)
                button6.setTextColor(Colors.systemRed);

            button6.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(listener6 != null)
                        listener6.onItemSelected(key);

                    dismiss();
                }
            });

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx);

            int topPx = 0;
            int bottomPx = 0;

            // The first button always takes the outer top margin, so the group spacing for
            // lastValue applies only when that item is not first. A single item gets both outer
            // margins.
            if(i == 0)
                topPx = AppUtils.verticalMarginPx;

            else if(lastValue != null && lastValue == key)
                topPx = AppUtils.groupSpacingPx;

            if(i == count - 1)
                bottomPx = AppUtils.verticalMarginPx;

            int horzPx = AppUtils.sideMargin;

            params.setMargins(horzPx, topPx, horzPx, bottomPx);

            layout.addView(button6, params);
        }

        setView(layout);

        super.show();
    }

    abstract static class ChoiceListener
    {
        abstract void onItemSelected(int value);
    }

    @Override
    void clearState()
    {
        items = null;
        listener6 = null;
        lastValue = null;
        selectedValue = null;

        super.clearState();
    }
}
