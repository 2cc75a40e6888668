/*
 * Shows a row total as an accessory: a number label over a stretched background image, set through
 * setTotalCellCount.
 */
package com.lanteza.meter;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public final class ContainerCell extends TableCell
{
	ContainerCell(Context context)
	{
		super(context);
	}

	void setTotalCellCount(int numberOfRows)
	{
        Context context = this.getContext();
		// Without a context nothing changes.
		if (context!=null)
		{
			String text = Integer.toString(numberOfRows);
			
			androidx.appcompat.widget.AppCompatTextView numberLabel = this.totalText;
			// The accessory is rebuilt only on first use or when the number's text differs;
			// otherwise the existing frame and label are reused.
			if (numberLabel==null || !TextUtils.equals(text, numberLabel.getText()))
			{
				this.accessoryView2 = new SafeFrameLayout(context);
		        final ImageView img2 = new ImageView(context);
		        img2.setImageDrawable(AppUtils.loadIcon("total_background"));
		        img2.setScaleType(ImageView.ScaleType.FIT_XY);
		        img2.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		        this.accessoryView2.addView(img2);
		        this.totalText = new StyledTextView2(context);
		        this.totalText.setTextColor(Colors.appWhiteOnBlack);
		        this.totalText.setStyle(TableCell.textFontForStyle(CellStyle.Default));
		        final FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		        // Insets the label 10 dp on the left and 8 dp on the right, converted to pixels.
		        flp.setMargins(AppUtils.dpToPx(10.0f), 0, AppUtils.dpToPx(8.0f), 0);
		        flp.gravity = 13;
		        this.totalText.setLayoutParams(flp);
		        this.accessoryView2.addView(this.totalText);
			}
			this.totalText.setText(text);
			// The accessory is set again on every call, even when it was reused.
			setAccessoryView(this.accessoryView2);
		}
    }
	
	private StyledTextView2 totalText;
    private FrameLayout accessoryView2;
}
