/*
 * Builds a list row as a RelativeLayout: a title and detail text view made on demand, an optional
 * image on the left, an optional accessory on the right and a content container in between,
 * arranged by CellStyle. setStyle removes the current container, builds the one for the new style
 * and reapplies the style-dependent fonts and colors. setContentView instead installs a caller's
 * view under the ContentView style. layoutChildren recomputes the relative rules whenever the
 * image, content or accessory changes. The selected flag set by setColorBlack swaps the background
 * and text colors, and the context is held weakly, so views that would be created after it is
 * collected stay null.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

class TableCell extends RelativeLayout {
    /**
     * Frame holding one indeterminate progress spinner, 28dp square.
     */
    static final class SpinnerCell extends SafeFrameLayout {
        SpinnerCell(Context context) {
            super(context);
            addSpinner(context);
        }

        private void addSpinner(Context context) {
            ProgressBar spinner = new ProgressBar(context);
            int size = AppUtils.dpToPx(28);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
            addView(spinner, params);
        }
    }

    enum CellStyle {Default, Value1, Value2, Value3, Subtitle, ContentView}
    enum SelectionStyle {None, Blue, Gray, Default}

    enum AccessoryType {
        None, DisclosureIndicator, DetailDisclosureButton, Checkmark, Xmark, Button
    }

    /**
     * Applied as the row's minimum height in init.
     */
    static final int minimumHeight = AppUtils.dpToPx(44);
    static final int horizontalMargin = AppUtils.dpToPx(8);
    /**
     * Fixed ids shared by all cells, so the RIGHT_OF and LEFT_OF rules in layoutChildren can name
     * the image and accessory views.
     */
    private static final int textViewId = AppUtils.generateViewId();
    private static final int detailTextViewId = AppUtils.generateViewId();
    private static final int contentViewId = AppUtils.generateViewId();
    private static final int imageViewId = AppUtils.generateViewId();
    private static final int accessoryViewId = AppUtils.generateViewId();
    static final int backgroundColor = Colors.gray250;
    private static final int selectedBackgroundColor = Colors.blackOpaque;

    /**
     * Set by setColorBlack; it chooses between the normal and selected background and text colors.
     */
    private boolean selected;
    private WeakReference<Context> contextRef;
    private StyledTextView2 textView;
    private StyledTextView2 detailTextView;
    private ImageView imageView;
    private View accessoryView;
    private View contentView;
    private CellStyle style;
    private SelectionStyle selectionStyle;
    private AccessoryType accessoryType;
    private TableView.TableStyle tableStyle;

    TableCell(Context context) {
        super(context);
        init(context);
    }

    void setEditingAccessoryType(AccessoryType accessoryType) {}

    private static float textSizeFor(CellStyle style) {
        // Value2 and Value3 use 12-point text; every other style uses 17.
        return style == CellStyle.Value2 || style == CellStyle.Value3 ? 12 : 17;
    }

    /**
     * Only Subtitle hides its detail line, and only when the text is null or empty, so no blank
     * gap is left below the title. Other styles always show it, and visibility is set only when it
     * changes.
     */
    private void updateDetailVisibility() {
        if (detailTextView == null) {
            return;
        }

        int visibility = View.VISIBLE;
        if (style == CellStyle.Subtitle) {
            Object text = detailTextView.getText();
            if (text == null || ((CharSequence) text).length() == 0) {
                visibility = View.GONE;
            }
        }

        if (detailTextView.getVisibility() != visibility) {
            detailTextView.setVisibility(visibility);
        }
    }

    /**
     * Example with image, content and accessory: the image gets an 8dp left margin, the content
     * 8dp on both sides placed right of the image and left of the accessory, and the accessory an
     * 8dp right margin. The image gets an 8dp right margin, and the accessory an 8dp left margin,
     * only when it is the sole child.
     */
    private void layoutChildren() {
        View image = imageView;
        View accessory = accessoryView;

        if (image != null) {
            LayoutParams imageParams = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            imageParams.addRule(RelativeLayout.CENTER_VERTICAL);
            imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            int rightMargin = (contentView == null && accessory == null) ? horizontalMargin : 0;
            imageParams.setMargins(horizontalMargin, 0, rightMargin, 0);
            image.setLayoutParams(imageParams);
        }

        if (contentView != null) {
            LayoutParams contentParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            contentParams.addRule(RelativeLayout.CENTER_VERTICAL);

            // A caller's view under the ContentView style spans edge to edge when it is the only
            // child; every other case gets side margins.
            if (image != null || accessory != null || style != CellStyle.ContentView) {
                contentParams.setMargins(horizontalMargin, 0, horizontalMargin, 0);
            }

            if (image != null && accessory != null) {
                contentParams.addRule(RIGHT_OF, image.getId());
                contentParams.addRule(LEFT_OF, accessory.getId());
            } else if (image != null) {
                contentParams.addRule(RIGHT_OF, image.getId());
            } else if (accessory != null) {
                contentParams.addRule(LEFT_OF, accessory.getId());
            }

            contentView.setLayoutParams(contentParams);
        }

        if (accessory != null) {
            LayoutParams accessoryParams = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            accessoryParams.addRule(RelativeLayout.CENTER_VERTICAL);
            accessoryParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            int leftMargin = (contentView == null && image == null) ? horizontalMargin : 0;
            accessoryParams.setMargins(leftMargin, 0, horizontalMargin, 0);
            accessory.setLayoutParams(accessoryParams);
        }
    }

    /**
     * Puts the text views into the container the current style needs and adds that container to
     * the cell. When the context has been collected no container is built and contentView stays as
     * removeContentView left it. layoutChildren runs at the end in every case.
     */
    private void rebuildContent() {
        switch (style) {
            case Default: {
                // Default shows only the title view, added straight to the cell with no container.
                StyledTextView2 textView = getTextView();
                contentView = textView;
                if (textView != null) {
                    addView(textView);
                }
                break;
            }

            case Value1: {
                Context context = getStoredContext();
                if (context != null) {
                    SideBySideLayout valueView = new SideBySideLayout(context);
                    valueView.setFirstView(getTextView());
                    valueView.setSecondView(getDetailTextView());
                    contentView = valueView;
                    addView(valueView);
                }
                break;
            }

            // Value2 and Value3 build the same two-label layout; they differ only in the fonts and
            // colors chosen for them.
            case Value2: {
                Context context = getStoredContext();
                if (context != null) {
                    LabelPairLayout valueView = new LabelPairLayout(context);
                    valueView.setLeftView(getTextView());
                    valueView.setRightView(getDetailTextView());
                    contentView = valueView;
                    addView(valueView);
                }
                break;
            }

            case Value3: {
                Context context = getStoredContext();
                if (context != null) {
                    LabelPairLayout valueView = new LabelPairLayout(context);
                    valueView.setLeftView(getTextView());
                    valueView.setRightView(getDetailTextView());
                    contentView = valueView;
                    addView(valueView);
                }
                break;
            }

            case Subtitle: {
                Context context = getStoredContext();
                if (context != null) {
                    LinearLayout linearLayout = new LinearLayout(context);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    StyledTextView2 titleView = getTextView();
                    // The same layout params object serves both rows, so each spans the full width
                    // and wraps its height.
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    linearLayout.addView(titleView, p);

                    linearLayout.addView(getDetailTextView(), p);

                    contentView = linearLayout;
                    addView(linearLayout);
                }
                break;
            }

            // Re-adds the view stored by setContentView; a null view leaves the cell with no
            // content.
            case ContentView:
                if (contentView != null) {
                    addView(contentView);
                }
                break;
        }
        layoutChildren();
    }

    private void updateDetailColor() {
        setDetailTextColor(selected ? selectedTextColor(style) : normalTextColor(style));
    }

    /**
     * Made lazily and not added to the cell here; the style's container adds it. Returns null once
     * the context has been collected.
     */
    private StyledTextView2 getDetailTextView() {
        if (detailTextView == null) {
            Context context = getStoredContext();
            if (context != null) {
                detailTextView = new StyledTextView2(context);
                detailTextView.setId(detailTextViewId);
                // The font and color setters call back into this getter, which returns the field
                // just assigned rather than building a second view.
                applyDetailFont();
                updateDetailColor();
            }
        }
        return detailTextView;
    }

    /**
     * Unlike the text views, the image is added to the cell directly and the layout recomputed
     * right away.
     */
    private ImageView getImageView() {
        if (imageView == null) {
            Context context = getStoredContext();
            if (context != null) {
                imageView = new ImageView(context);
                imageView.setId(imageViewId);
                addView(imageView);
                layoutChildren();
            }
        }
        return imageView;
    }

    private StyledTextView2 getTextView() {
        if (textView == null) {
            Context context = getStoredContext();
            if (context != null) {
                textView = new StyledTextView2(context);
                textView.setId(textViewId);
                // The setters reach the field through getTextView, which is already assigned, so
                // nothing is created twice.
                applyTextFontDefault();
                applyTextColorForState();
            }
        }
        return textView;
    }

    private static TextStyler textFontFor(CellStyle style) {
        return AppUtils.textStyle(textSizeFor(style), true);
    }

    /**
     * Used for the detail line by updateDetailColor: systemGray4 normally, or appBlackOnWhite
     * under Value2 and Value3.
     */
    static int normalTextColor(CellStyle style) {
        return style == CellStyle.Value2 || style == CellStyle.Value3 ? Colors.appBlackOnWhite : Colors.systemGray4;
    }

    static int selectedTextColor(CellStyle style) {
        return style == CellStyle.Value2 || style == CellStyle.Value3 ? Colors.appWhiteOnBlack : Colors.systemGray3;
    }

    /**
     * Sized by textSizeForStyle: 12 for Subtitle and 17 otherwise. The bold variant below builds
     * the same style.
     */
    static TextStyler detailFontFor(CellStyle style) {
        return AppUtils.textStyle(textSizeForStyle(style), true);
    }

    static TextStyler detailBoldFontFor(CellStyle style) {
        return AppUtils.textStyle(textSizeForStyle(style), true);
    }

    private static TextStyler boldTextFontFor(CellStyle style) {
        return AppUtils.textStyle(textSizeFor(style), true);
    }

    /**
     * Used for the title by applyTextColorForState: appBlackOnWhite for most styles, or
     * systemGray4 under Value2 and Value3.
     */
    static int normalDetailColor(CellStyle style) {
        return style == CellStyle.Value2 || style == CellStyle.Value3 ? Colors.systemGray4 : Colors.appBlackOnWhite;
    }

    static int selectedDetailColor(CellStyle style) {
        return style == CellStyle.Value2 || style == CellStyle.Value3 ? Colors.systemGray3 : Colors.appWhiteOnBlack;
    }

    private void setDetailTextColor(int color) {
        getDetailTextView().setTextColor(color);
    }

    private void setDetailTextFont(TextStyler font) {
        getDetailTextView().setStyle(font);
    }

    static TextStyler textFontForStyle(CellStyle style) {
        return AppUtils.textStyle(textSizeFor(style), true);
    }

    private static float textSizeForStyle(CellStyle style) {
        return style == CellStyle.Subtitle ? 12 : 17;
    }

    /**
     * The style and other defaults are set before rebuildContent, which for Default creates the
     * title view and adds it. selected is still false, so the normal background is used.
     */
    private void init(Context context) {
        contextRef = new WeakReference<>(context);
        setBackgroundColor(selected ? selectedBackgroundColor : backgroundColor);
        style = CellStyle.Default;
        selectionStyle = SelectionStyle.None;
        accessoryType = AccessoryType.None;
        tableStyle = TableView.TableStyle.Plain;
        setMinimumHeight(minimumHeight);
        rebuildContent();
        onLayoutChanged();
    }

    /**
     * Only the container leaves the cell; the text view objects are kept so the next rebuild can
     * place them in its own container.
     */
    private void removeContentView() {
        if (contentView != null) {
            removeView(contentView);
            contentView = null;
        }
        if (textView != null) AppUtils.prepareView(textView);
        if (detailTextView != null) AppUtils.prepareView(detailTextView);
    }

    void applyTextColor() {
        setTextColor(AppUtils.defaultTextColor());
    }

    void applyTextFont() {
        setTextFont(textFontFor(style));
    }

    void applyDetailFont() {
        setDetailTextFont(detailFontFor(style));
    }

    void applyBoldDetailFont() {
        setDetailTextFont(detailBoldFontFor(style));
    }

    void applyBoldTextFont() {
        setTextFont(boldTextFontFor(style));
    }

    AccessoryType getAccessoryType() {
        return accessoryType;
    }

    View getAccessoryView() {
        return accessoryView;
    }

    /**
     * Picks the title color from the selected flag and the current style.
     */
    void applyTextColorForState() {
        setTextColor(selected ? selectedDetailColor(style) : normalDetailColor(style));
    }

    void applyTextFontDefault() {
        setTextFont(textFontForStyle(style));
    }

    View getContentView() {
        return contentView;
    }

    Context getStoredContext() {
        return contextRef != null ? contextRef.get() : null;
    }

    /**
     * No-op when the type is unchanged. Otherwise any accessory view, including one from
     * setAccessoryView, is removed first. Only Checkmark and Xmark get an icon built here, so
     * other types leave the cell with no accessory view.
     */
    void setAccessoryType(AccessoryType accessoryType) {
        if (this.accessoryType == accessoryType) {
            return;
        }

        if (accessoryView != null) {
            removeView(accessoryView);
            accessoryView = null;
        }

        this.accessoryType = accessoryType;

        if (accessoryType == AccessoryType.Checkmark || accessoryType == AccessoryType.Xmark) {
            Context context = getStoredContext();
            if (context != null) {
                ImageView imageView = new ImageView(context);
                String drawableName = accessoryType == AccessoryType.Checkmark
                        ? "icon_accessory_checkmark.png"
                        : "icon_accessory_xmark.png";
                imageView.setImageDrawable(AppUtils.loadIcon(drawableName, Colors.blackColor));
                accessoryView = imageView;
                accessoryView.setId(accessoryViewId);
                addView(accessoryView);
                layoutChildren();
            }
        }
    }

    /**
     * Keeps an id the caller already set, otherwise assigns the shared accessory id so LEFT_OF
     * rules can name it. accessoryType is not changed.
     */
    void setAccessoryView(View accessoryView) {
        View oldAccessoryView = this.accessoryView;
        if (oldAccessoryView != null) {
            removeView(oldAccessoryView);
        }

        this.accessoryView = accessoryView;
        if (accessoryView != null) {
            if (accessoryView.getId() == View.NO_ID) {
                accessoryView.setId(accessoryViewId);
            }
            addView(accessoryView);
        }
        layoutChildren();
    }

    /**
     * Recolors only the text views that already exist; views made later read the flag when they
     * are created.
     */
    void setColorBlack(boolean selected) {
        this.selected = selected;
        setBackgroundColor(selected ? selectedBackgroundColor : backgroundColor);
        if (textView != null) {
            applyTextColorForState();
        }
        if (detailTextView != null) {
            updateDetailColor();
        }
    }

    void setContentView(View contentView) {
        // No-op when the same view is already shown under the ContentView style; a null view
        // empties the content area.
        if (style != CellStyle.ContentView || this.contentView != contentView) {
            removeContentView();
            if (contentView != null && contentView.getId() == View.NO_ID) {
                contentView.setId(contentViewId);
            }
            this.contentView = contentView;
            style = CellStyle.ContentView;
            rebuildContent();
        }
    }

    /**
     * Creates the detail view if needed; under Default it belongs to no container, so the text is
     * not shown.
     */
    void setDetailText(CharSequence detailText) {
        getDetailTextView().setText(detailText);
        updateDetailVisibility();
    }

    void setImage(Drawable image) {
        getImageView().setImageDrawable(image);
    }

    void setImageColorFilter(int color) {
        getImageView().setColorFilter(color);
    }

    void setSelectionStyle(SelectionStyle selectionStyle) {
        this.selectionStyle = selectionStyle;
    }

    /**
     * Fonts and colors are reapplied after the rebuild because each depends on the new style; a
     * view not yet made picks them up when it is created.
     */
    void setStyle(CellStyle style) {
        if (this.style != style) {
            removeContentView();
            this.style = style;
            rebuildContent();

            if (textView != null) {
                applyTextFontDefault();
                applyTextColorForState();
            }

            if (detailTextView != null) {
                updateDetailVisibility();
                applyDetailFont();
                updateDetailColor();
            }
        }
    }

    /**
     * Only stores the table style.
     */
    void setTableViewStyle(TableView.TableStyle tableViewStyle) {
        if (tableStyle == tableViewStyle) {
            return;
        }
        tableStyle = tableViewStyle;
    }

    void setText(CharSequence text) {
        getTextView().setText(text);
    }

    // Text alignment is not supported on cells; use setTextGravity instead.
    @Override
    public void setTextAlignment(int gravity) {
        throw new FrameLayoutException("UITableViewCell setTextAlignment");
    }

    void setTextColor(int color) {
        getTextView().setTextColor(color);
    }

    void setTextFont(TextStyler font) {
        getTextView().setStyle(font);
    }

    void setTextGravity(int gravity) {
        getTextView().setGravity(gravity);
    }

    void setTextHint(CharSequence hint) {
        getTextView().setHint(hint);
    }

    void setTextOnClickListener(OnClickListener listener) {
        getTextView().setOnClickListener(listener);
    }

    void setTextOnLongClickListener(OnLongClickListener listener) {
        getTextView().setOnLongClickListener(listener);
    }

    void refresh() {
        onLayoutChanged();
    }

    /**
     * Returns null when the context has been collected. The toggle is installed through
     * setAccessoryView, so accessoryType keeps its old value.
     */
    ToggleCheckBox createAccessory(boolean on, ToggleCheckBox.CheckedChangeListener listener) {
        Context context = getStoredContext();
        if (context == null) {
            return null;
        }

        ToggleCheckBox switchCell = new ToggleCheckBox(context);
        switchCell.setOn(on);
        switchCell.setListener(listener);
        setAccessoryView(switchCell);
        return switchCell;
    }

    private void onLayoutChanged() {
    }
}
