/*
 * Builds one list row: an icon on the left and, stacked to its right, a bold label/value row, a
 * secondary label/value row, a green single-line title and a blue single-line extra line. The
 * constructor creates every child view once. setData stores a RouteBadge and immediately calls
 * updateViews. updateViews picks texts and colors from the badge's view mode, or from the global
 * split mode, and hides the title, the extra line or the icon when there is nothing to show. The
 * styles, colors and view ids are static, so all instances share them.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

final class ActivityItemView extends RelativeLayout
{
    //region Object Members

    private static final int imageId, mainRowId, subRowId, titleId, extraId;

    private StyledTextView2 mainLabel, mainValue, subLabel, subValue, titleView, extraView;
    private static final TextStyler boldFont, appFont, appFontSecondary;
    private static final int colorSecondary, colorPrimary, colorTitle;
    private RouteBadge data;
    private SideBySideLayout mainRow, subRow;
    private ImageView iconView;
    private int margin;

    /**
     * Set by updateViews to whether the title and extra lines were made visible for the current
     * badge.
     */
    private boolean hasTitle, hasExtra;

    /**
     * appFont and appFontSecondary are built with identical arguments but are separate styler
     * objects; only mainValue uses the secondary one.
     */
    static
    {
        boldFont = new TextStyler(TextStyle.BoldApp, 15);
        appFont = new TextStyler(TextStyle.App, 15);
        appFontSecondary = new TextStyler(TextStyle.App, 15);
        colorSecondary = Colors.systemGray;
        colorPrimary = Colors.appBlueOnWhite;
        colorTitle = Colors.appGreenOnWhite;

        imageId = AppUtils.generateViewId();
        mainRowId = AppUtils.generateViewId();
        subRowId = AppUtils.generateViewId();
        titleId = AppUtils.generateViewId();
        extraId = AppUtils.generateViewId();
    }

    //endregion



    //region Initialization

    ActivityItemView(Context context)
    {
        super(context);
        initViews(context);
    }

    private void initViews(Context context)
    {
        LayoutParams lp;
        StyledTextView2 tv;

        // 8 dp converted to pixels. Each text line uses it as its left and right margin, so text
        // sits 8 dp from the icon and from the right edge.
        margin = AppUtils.dpToPx(8);

        // image
        iconView = new ImageView(context);
        iconView.setId(imageId);
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        // The width is 100 raw pixels, not dp, so the text column's left edge depends on screen
        // density. The icon is centered vertically and not scaled.
        lp = new LayoutParams(100, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_VERTICAL);
        iconView.setLayoutParams(lp);
        addView(iconView);

        // main row
        mainRow = new SideBySideLayout(context);
        mainRow.setId(mainRowId);

        // Each text line spans from the icon's right edge to the parent's right edge. The lines
        // chain downward through BELOW rules: main row at the top, then sub row, title and extra.
        // Reordering or removing one means updating the next line's BELOW rule.
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.RIGHT_OF, imageId);
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.addRule(ALIGN_PARENT_TOP);
        lp.setMargins(margin, 0, margin, 0);
        mainRow.setLayoutParams(lp);
        addView(mainRow);

        tv = mainLabel = new StyledTextView2(context);
        tv.setStyle(boldFont);
        mainRow.setFirstView(tv);

        tv = mainValue = new StyledTextView2(context);
        tv.setStyle(appFontSecondary);
        mainRow.setSecondView(tv);

        // sub row
        subRow = new SideBySideLayout(context);
        subRow.setId(subRowId);

        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.RIGHT_OF, imageId);
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.addRule(BELOW, mainRowId);
        lp.setMargins(margin, 0, margin, 0);
        subRow.setLayoutParams(lp);
        addView(subRow);

        tv = subLabel = new StyledTextView2(context);
        tv.setStyle(appFont);
        subRow.setFirstView(tv);

        tv = subValue = new StyledTextView2(context);
        tv.setStyle(appFont);
        subRow.setSecondView(tv);


        // title
        tv = titleView = new StyledTextView2(context);
        tv.setId(titleId);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RIGHT_OF, imageId);
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.addRule(BELOW, subRowId);
        lp.setMargins(margin, 0, margin, 0);
        tv.setLayoutParams(lp);
        tv.setStyle(appFont);
        tv.setTextColor(colorTitle);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);

        addView(tv);

        tv = extraView = new StyledTextView2(context);
        tv.setId(extraId);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RIGHT_OF, imageId);
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.addRule(BELOW, titleId);
        lp.setMargins(margin, 0, margin, 0);
        tv.setLayoutParams(lp);
        tv.setStyle(appFont);
        tv.setTextColor(colorPrimary);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);

        addView(tv);

    }

    //endregion



    //region Event Handlers

    private void updateViews()
    {
        // Runs first so that the badge's text getters below have their text prepared.
        data.ensureText();

        String mainKey = data.getPrimaryText(), subKey = data.getSecondaryText(), mainValueText = null,
                subValueText = null;
        // Explicit view modes are tested first. Only when the mode matches none of them does the
        // global AppUtils.splitMode choose the layout, so the same badge can render differently
        // after the split mode changes.
        ViewMode mode = data.getType();
        int mainValueColor = 0, subLabelColor = 0, subValueColor = 0;

        if(mode == ViewMode.PlanActivity) {

        } else if(mode == ViewMode.AllRuns)
        {
            mainValueText = data.getDateText();
            subValueText = data.getRouteName();

            mainValueColor = colorPrimary;
            subLabelColor = subValueColor = colorSecondary;
        }

        else if(mode == ViewMode.Calendar)
        {
            mainValueText = data.getRouteName();
            subValueText = data.getChartLabel();

            mainValueColor = colorPrimary;
            subLabelColor = subValueColor = colorSecondary;
        }


        else if(mode == ViewMode.Path)
        {
            mainValueText = data.getDateText();
            subValueText = data.getTimeOfDay();

            mainValueColor = colorPrimary;
            subLabelColor = subValueColor = colorSecondary;
        }

        else if(mode == ViewMode.AllPaths)
        {
            mainValueText = data.getDateText();
            subValueText = data.getRouteName();

            mainValueColor = colorPrimary;
            subLabelColor = subValueColor = colorSecondary;
        }

        else if(mode == ViewMode.Leaderboard)
        {
            mainValueText = data.getDateText();
            subValueText = data.getChartLabel();

            mainValueColor = colorPrimary;
            subLabelColor = subValueColor = colorSecondary;
        }

        else if(AppUtils.splitMode == RunModel.SplitMode.FastestAverage)
        {
            mainValueText = data.getTimeOfDay();
            subValueText = data.getDateText();

            mainValueColor = subLabelColor = colorSecondary;
            subValueColor = colorPrimary;
        }

        else if(AppUtils.splitMode == RunModel.SplitMode.GreatestDistance)
        {
            mainValueText = data.getTimeOfDay();
            subValueText = data.getDateText();

            mainValueColor = subLabelColor = colorSecondary;
            subValueColor = colorPrimary;
        }

        else
        {
            mainValueText = data.getDateText();
            subValueText = data.getTimeOfDay();

            mainValueColor = colorPrimary;
            subLabelColor = subValueColor = colorSecondary;
        }

        // A null text or a zero color means "leave as is": the setter is skipped and the view
        // keeps what it showed before. For PlanActivity this applies to both values and all three
        // colors, since that branch sets none of them.
        if(mainKey != null)
            mainLabel.setText(mainKey);

        if(mainValueText != null)
            mainValue.setText(mainValueText);

        if(mainValueColor != 0)
            mainValue.setTextColor(mainValueColor);

        if(subKey != null)
            subLabel.setText(subKey);

        if(subLabelColor != 0)
            subLabel.setTextColor(subLabelColor);

        if(subValueText != null)
            subValue.setText(subValueText);


        if(subValueColor != 0)
            subValue.setTextColor(subValueColor);

        // reinitialize title view
        String title = data.getNotes();

        // Null and empty notes both hide the title with GONE, which removes it from the layout
        // instead of leaving a blank line.
        hasTitle = title != null && title.length() > 0;

        if(hasTitle)
        {
            titleView.setText(title);

            titleView.setVisibility(VISIBLE);
        }

        else
        {
            titleView.setVisibility(GONE);

        }

        // The extra line shows the notes of the badge's run, not the badge's own notes. It stays
        // hidden when there is no run or those notes are empty.
        RunCache.RunCacheEntry run = data.getRun();
        title = (run != null) ? run.getNotes() : null;

        hasExtra = title != null && title.length() > 0;

        if(hasExtra)
        {
            extraView.setText(title);

            extraView.setVisibility(VISIBLE);
        }

        else
        {
            extraView.setVisibility(GONE);

        }

        Drawable img;

        // A selected badge always hides its icon. Whenever the icon is hidden, the Best rank icon
        // is still set and INVISIBLE is used rather than GONE, so the 100-pixel icon slot keeps
        // its width and the text column does not shift.
        if(data.isSelected())
        {
            img = RouteBadge.rankIcon(Rank.Best);
            iconView.setImageDrawable(img);
            iconView.setVisibility(View.INVISIBLE);
        }

        else
        {
            img = data.getIcon();

            if(img != null)
            {
                iconView.setImageDrawable(img);
                iconView.setVisibility(View.VISIBLE);
            }

            else
            {
                img = RouteBadge.rankIcon(Rank.Best);
                iconView.setImageDrawable(img);
                iconView.setVisibility(View.INVISIBLE);
            }
        }
    }

    //endregion



    //region Properties

    RouteBadge getData()
    {
        return data;
    }

    /**
     * Requires a non-null badge, because updateViews calls its methods right away. Every call
     * refreshes all child views.
     */
    void setData(RouteBadge value)
    {
        data = value;
        updateViews();
    }


}
