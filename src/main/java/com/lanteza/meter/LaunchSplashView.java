/*
 * Builds a full-screen launch splash. It lists eight launch images for the current app type, then
 * keeps only those whose orientation matches the screen and picks the one whose size best suits
 * it. That image is shown center-cropped. For users with elite status, it also adds a bold,
 * upper-cased title on a rounded white badge near the bottom, sized and placed from the screen
 * height. All of this happens once, in the constructor, and nothing is updated afterwards.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * A frame layout whose children are the splash image and, optionally, the elite badge, both added
 * during construction.
 */
final class LaunchSplashView extends SafeFrameLayout {
    /**
     * Describes one bundled image by file name and pixel size. The size is given next to the name
     * and is what the selection below compares; it is not read from the file.
     */
    private static final class LaunchImage {
        private final String fileName;
        private final int width;
        private final int height;

        LaunchImage(final String fileName, final int width, final int height) {
            this.fileName = fileName;
            this.width = width;
            this.height = height;
        }

        int getHeight() { return this.height; }
        /**
         * A square image counts as not tall, so it competes only on landscape or square screens.
         */
        boolean isTall() { return this.height > this.width; }
        int getWidth() { return this.width; }
    }

    LaunchSplashView(final Context context) {
        super(context);
        this.buildLayout(context);
    }

    private void buildLayout(final Context context) {
        final ArrayList<LaunchImage> launchImages = new ArrayList<>();
        // Every branch adds the same eight sizes, two landscape and six tall, so both orientations
        // have candidates. Any app type other than Walk, Cycle and Run5K gets the default set.
        switch (AppUtils.getAppType()) {
            case Walk:
                launchImages.add(new LaunchImage("launch_walkmeter_1024x768_2x.png", 1024, 768));
                launchImages.add(new LaunchImage("launch_walkmeter_1242x2208_3x.png", 1242, 2208));
                launchImages.add(new LaunchImage("launch_walkmeter_1536x2048_2x.png", 1536, 2048));
                launchImages.add(new LaunchImage("launch_walkmeter_2048x1536_2x.png", 2048, 1536));
                launchImages.add(new LaunchImage("launch_walkmeter_640x1136_2x.png", 640, 1136));
                launchImages.add(new LaunchImage("launch_walkmeter_640x960_2x.png", 640, 960));
                launchImages.add(new LaunchImage("launch_walkmeter_750x1334_2x.png", 750, 1334));
                launchImages.add(new LaunchImage("launch_walkmeter_768x1024_2x.png", 768, 1024));
                break;
            case Cycle:
                launchImages.add(new LaunchImage("launch_cyclemeter_1024x768_2x.png", 1024, 768));
                launchImages.add(new LaunchImage("launch_cyclemeter_1242x2208_3x.png", 1242, 2208));
                launchImages.add(new LaunchImage("launch_cyclemeter_1536x2048_2x.png", 1536, 2048));
                launchImages.add(new LaunchImage("launch_cyclemeter_2048x1536_2x.png", 2048, 1536));
                launchImages.add(new LaunchImage("launch_cyclemeter_640x1136_2x.png", 640, 1136));
                launchImages.add(new LaunchImage("launch_cyclemeter_640x960_2x.png", 640, 960));
                launchImages.add(new LaunchImage("launch_cyclemeter_750x1334_2x.png", 750, 1334));
                launchImages.add(new LaunchImage("launch_cyclemeter_768x1024_2x.png", 768, 1024));
                break;
            case Run5K:
                launchImages.add(new LaunchImage("launch_runmeter5k_1024x768_2x.png", 1024, 768));
                launchImages.add(new LaunchImage("launch_runmeter5k_1242x2208_3x.png", 1242, 2208));
                launchImages.add(new LaunchImage("launch_runmeter5k_1536x2048_2x.png", 1536, 2048));
                launchImages.add(new LaunchImage("launch_runmeter5k_2048x1536_2x.png", 2048, 1536));
                launchImages.add(new LaunchImage("launch_runmeter5k_640x1136_2x.png", 640, 1136));
                launchImages.add(new LaunchImage("launch_runmeter5k_640x960_2x.png", 640, 960));
                launchImages.add(new LaunchImage("launch_runmeter5k_750x1334_2x.png", 750, 1334));
                launchImages.add(new LaunchImage("launch_runmeter5k_768x1024_2x.png", 768, 1024));
                break;
            default:
                launchImages.add(new LaunchImage("launch_runmeter_1024x768_2x.png", 1024, 768));
                launchImages.add(new LaunchImage("launch_runmeter_1242x2208_3x.png", 1242, 2208));
                launchImages.add(new LaunchImage("launch_runmeter_1536x2048_2x.png", 1536, 2048));
                launchImages.add(new LaunchImage("launch_runmeter_2048x1536_2x.png", 2048, 1536));
                launchImages.add(new LaunchImage("launch_runmeter_640x1136_2x.png", 640, 1136));
                launchImages.add(new LaunchImage("launch_runmeter_640x960_2x.png", 640, 960));
                launchImages.add(new LaunchImage("launch_runmeter_750x1334_2x.png", 750, 1334));
                launchImages.add(new LaunchImage("launch_runmeter_768x1024_2x.png", 768, 1024));
                break;
        }
        final Point screenSize = AppUtils.getScreenSize();
        final int screenWidth = screenSize.x;
        final int screenHeight = screenSize.y;
        // A square screen counts as landscape here, so it is matched against the two wide images.
        final boolean usePortrait = screenHeight > screenWidth;
        // bestFitDiff starts at the largest int and bestOverflowDiff at the smallest, so the first
        // candidate of each kind replaces the starting value.
        int bestFitDiff = Integer.MAX_VALUE;
        int bestOverflowDiff = Integer.MIN_VALUE;
        LaunchImage bestFit = null;
        LaunchImage bestOverflow = null;
        // Prefer the smallest image covering the screen, else the largest smaller one
        for (final LaunchImage launchImage : launchImages) {
            if (launchImage.isTall() == usePortrait) {
                final int width = launchImage.getWidth();
                final int height = launchImage.getHeight();
                final int widthDiff = width - screenWidth;
                final int heightDiff = height - screenHeight;
                // For a 1080x1920 portrait screen, 1242x2208 gives 162+288=450 and 1536x2048 gives
                // 456+128=584. Both cover the screen, so 1242x2208 wins with the smaller excess.
                final int totalDiff = widthDiff + heightDiff;
                if (widthDiff >= 0 && heightDiff >= 0) {
                    if (bestFit == null || totalDiff < bestFitDiff) {
                        bestFit = launchImage;
                        bestFitDiff = totalDiff;
                    }
                } else if (totalDiff > bestOverflowDiff) {
                    bestOverflow = launchImage;
                    bestOverflowDiff = totalDiff;
                }
            }
        }
        if (bestFit == null) {
            bestFit = bestOverflow;
        }
        // Reached only when no image matched the screen orientation; the view is then left empty.
        if (bestFit == null) {
            return;
        }
        // If the drawable cannot be loaded, no children are added at all, including the badge.
        final Drawable icon = AppUtils.loadIcon(bestFit.fileName);
        if (icon != null) {
            final ImageView frontgroundImage = new ImageView(context);
            frontgroundImage.setImageDrawable(icon);
            // CENTER_CROP fills the match-parent view and crops the overflow, so an image slightly
            // larger or smaller than the screen still covers it without distortion.
            frontgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            final FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(-1, -1);
            parms.gravity = Gravity.CENTER;
            this.addView(frontgroundImage, parms);
            if (PaidUserDefaults.hasElite()) {
                // Every badge measurement scales with screen height. On a 1920-pixel-tall screen,
                // fontSize is 160, the corner radius 20 and the top padding 8.
                final int fontSize = screenSize.y / 12;
                final StyledTextView2 label = new StyledTextView2(context);
                // The spaces around the localized title widen the wrap-content label, and so its
                // rounded background, past the letters.
                final String purchaseStatusString = AppUtils.format(" %s ", AppUtils.localize("EliteTitle"));
                final String upperCaseTitle = purchaseStatusString.toUpperCase();
                label.setText(upperCaseTitle);
                final TextStyler style = new TextStyler(TextStyle.BoldApp, context, 0.0, fontSize, upperCaseTitle, 0);
                label.setStyle(style);
                label.setTextColor(Colors.activityColor(AppUtils.getAppType(), false));
                final int cornerRadius = fontSize / 8;
                // RoundRectShape takes the four corners as x/y radius pairs, hence eight equal
                // values. The null inner arguments give a solid shape with no hole.
                final float[] outerRadii = {(float) cornerRadius, (float) cornerRadius, (float) cornerRadius, (float) cornerRadius, (float) cornerRadius, (float) cornerRadius, (float) cornerRadius, (float) cornerRadius};
                final ShapeDrawable yellowBackgroundShape = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
                final Paint yellowBackgroundPaint = yellowBackgroundShape.getPaint();
                yellowBackgroundPaint.setStyle(Paint.Style.FILL);
                yellowBackgroundPaint.setColor(Colors.whiteColor);
                // Font padding is turned off and a small top padding is added instead, so the
                // badge height follows the text rather than the font's extra spacing.
                label.setIncludeFontPadding(false);
                label.setPadding(0, fontSize / 20, 0, 0);
                label.setBackground(yellowBackgroundShape);
                final FrameLayout.LayoutParams labelLayoutParams = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                int marginBase;
                int halfFontSize;
                // The bottom margin sets how high the badge sits. Portrait uses height/6 minus
                // half the font size, for example 320-80=240 on a 1920-pixel-tall screen.
                if (usePortrait) {
                    marginBase = screenSize.y / 6;
                    halfFontSize = fontSize / 2;
                    final int bottomMargin = marginBase - halfFontSize;
                    labelLayoutParams.setMargins(0, 0, 0, bottomMargin);
                } else {
                    final float aspectRatio = (screenSize.y * 1.0f) / screenWidth;
                    // Wide landscape screens, where height is under 0.7 of width, get a margin of
                    // a third of the font size: 1920x1080 gives fontSize 90 and margin 30. Squarer
                    // ones such as 2048x1536 get 153-64=89.
                    if (aspectRatio < 0.7f) {
                        marginBase = fontSize / 3;
                        final int bottomMargin = marginBase;
                        labelLayoutParams.setMargins(0, 0, 0, bottomMargin);
                    } else {
                        marginBase = screenSize.y / 10;
                        halfFontSize = fontSize / 2;
                        final int bottomMargin = marginBase - halfFontSize;
                        labelLayoutParams.setMargins(0, 0, 0, bottomMargin);
                    }
                }
                this.addView(label, labelLayoutParams);
            }
        }
    }
}
