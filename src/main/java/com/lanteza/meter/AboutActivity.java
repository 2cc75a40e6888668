/*
 * Builds the about screen: a centered column with the app logo, version and sensor text, support,
 * privacy and terms links on the server host, a bottom note, a weather attribution image and a
 * sources link. The column sits inside containerLayout, which createContentView creates before the
 * first showContentView call. Pressing the logo shows a splash image and later rebuilds the
 * column; a long hold runs unlockCallback, which onContentReady creates, and that opens the
 * utility screen. One listener subscribed in onContentReady refreshes the version text and
 * attribution image on subsystem and attribution notifications. markStarted also refreshes them,
 * and onDestroy unsubscribes the listener and drops the view references.
 */
package com.lanteza.meter;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public final class AboutActivity extends MeterBaseActivity {
    /** Container RelativeLayout is always the root view; all content swaps inside it. */
    private RelativeLayout containerLayout;

    private StyledTextView2 versionText;

    private StyledTextView2 privacyLink;

    private StyledTextView2 supportLink;
    private StyledTextView2 sourcesLink;
    private StyledTextView2 termsLink;
    private StyledTextView2 bottomText;

    /** Weather attribution image; hidden until the attribution drawable is available. */
    private ImageView attributionImage;

    /** True once the long press on the logo has opened the utility screen. */
    private boolean secretUnlocked;

    /**
     * Launches the utility screen and sets secretUnlocked. It is created in onContentReady and
     * scheduled when the logo is pressed.
     */
    private DelayedRunner.Callback unlockCallback;
    /**
     * A single sink subscribed to two notification names; it is kept in a field so onDestroy can
     * unsubscribe it.
     */
    private ValueSink notificationListener;

    /** Image shown briefly after the logo is released. */
    private View createLogoView() {
        ImageView imageView = new ImageView(getActivityContext());
        // The image is loaded again on each call; nothing here caches the drawable.
        Drawable drawable = AppUtils.loadIcon("b2b.jpg");
        imageView.setImageDrawable(drawable);
        return imageView;
    }

    /**
     * Each call builds a new column and reassigns every view field, so after the splash round-trip
     * the fields refer to the new views, and the old ones are only referenced by the detached
     * layout.
     */
    @SuppressLint("ClickableViewAccessibility")
    private View createAboutLayout() {
        LinearLayout layout = new LinearLayout(getActivityContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        // Logo ImageView with secret-unlock touch gesture.
        ImageView logoView = new ImageView(getActivityContext());
        logoView.setImageDrawable(AppUtils.getAppIconDrawable());
        logoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent action) {
                int actionCode = action.getAction();

                // A press clears the flag and schedules the unlock with a delay of 7.0, so only a
                // hold that lasts until the callback fires unlocks the utility screen.
                if (actionCode == MotionEvent.ACTION_DOWN) {
                    secretUnlocked = false;
                    scheduleCallback(7.0, unlockCallback);
                } else if (actionCode == MotionEvent.ACTION_UP) {
                    // If the unlock already ran, the release leaves the screen as it is; otherwise
                    // it shows the splash image and schedules a rebuild of the about column after
                    // 1.0.
                    if (!secretUnlocked) {
                        showContentView(createLogoView());
                        scheduleCallback(1.0, new DelayedRunner.Callback() {
                            @Override
                            void invoke(Object obj) {
                                showContentView(createAboutLayout());
                            }
                        });
                    }
                    dispatchCallback(unlockCallback, null);
                }

                // Returning true for every action consumes the gesture, so the matching ACTION_UP
                // is delivered to this listener after ACTION_DOWN.
                return true;
            }
        });

        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imageLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        // This 12dp margin is also used as the top margin of the support link, the bottom text and
        // the attribution image, which visually separates those groups.
        int imageMargin = AppUtils.dpToPx(12.0f);
        imageLayoutParams.setMargins(0, 0, 0, imageMargin);
        logoView.setLayoutParams(imageLayoutParams);
        layout.addView(logoView);

        versionText = new StyledTextView2(getActivityContext());
        versionText.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams versionLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        versionLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        int versionMargin = AppUtils.dpToPx(16.0f);
        versionLayoutParams.setMargins(versionMargin, 0, versionMargin, 0);
        versionText.setLayoutParams(versionLayoutParams);
        layout.addView(versionText);

        supportLink = new StyledTextView2(getActivityContext());

        String host = AppUtils.serverHost();

        // The host is placed into an https link to its support path, with the localized tab label
        // as the link text.
        String supportUrl = AppUtils.format("<html><span style=color:black><a href=\"https://%s/support\">%s</a></span></html>", host, AppUtils.localize("TabSupport"));
        supportLink.setText(Html.fromHtml(supportUrl));
        // Without LinkMovementMethod, the anchor produced by Html.fromHtml is styled but does not
        // respond to taps.
        supportLink.setMovementMethod(LinkMovementMethod.getInstance());
        supportLink.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams supportLinkLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        supportLinkLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        int supportMargin = AppUtils.dpToPx(16.0f);
        // Only the support link gets a top margin, so the privacy and terms links below it stack
        // directly under it.
        supportLinkLayoutParams.setMargins(supportMargin, imageMargin, supportMargin, 0);
        supportLink.setLayoutParams(supportLinkLayoutParams);

        layout.addView(supportLink);

        privacyLink = new StyledTextView2(getActivityContext());
        String privacyUrl = AppUtils.format("<html><span style=color:black><a href=\"https://%s/privacy\">%s</a></span></html>", host, AppUtils.localize("AboutPrivacy"));
        privacyLink.setText(Html.fromHtml(privacyUrl));
        privacyLink.setMovementMethod(LinkMovementMethod.getInstance());
        privacyLink.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams privacyLinkParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        privacyLinkParams.gravity = Gravity.CENTER_HORIZONTAL;

        int privacyLinkMargin = AppUtils.dpToPx(16.0f);
        privacyLinkParams.setMargins(privacyLinkMargin, 0, privacyLinkMargin, 0);
        privacyLink.setLayoutParams(privacyLinkParams);

        layout.addView(privacyLink);

        termsLink = new StyledTextView2(getActivityContext());
        String termsUrl = AppUtils.format("<html><span style=color:black><a href=\"https://%s/terms\">%s</a></span></html>", host, AppUtils.localize("AboutTerms"));

        termsLink.setText(Html.fromHtml(termsUrl));
        termsLink.setMovementMethod(LinkMovementMethod.getInstance());
        termsLink.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams termsLinkParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        termsLinkParams.gravity = Gravity.CENTER_HORIZONTAL;
        int termsLinkMargin = AppUtils.dpToPx(16.0f);
        termsLinkParams.setMargins(termsLinkMargin, 0, termsLinkMargin, 0);
        termsLink.setLayoutParams(termsLinkParams);

        layout.addView(termsLink);

        bottomText = new StyledTextView2(getActivityContext());
        bottomText.setText(AppUtils.localize("AboutTextBottom"));
        bottomText.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams bottomLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bottomLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        int bottomMargin = AppUtils.dpToPx(16.0f);
        bottomLayoutParams.setMargins(bottomMargin, imageMargin, bottomMargin, 0);
        bottomText.setLayoutParams(bottomLayoutParams);

        layout.addView(bottomText);

        attributionImage = new ImageView(getActivityContext());
        // The image stays GONE, taking no space, until updateAttributionImage finds a drawable.
        attributionImage.setVisibility(View.GONE);
        attributionImage.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Only the release opens the page; other actions are still consumed by the
                        // return value below.
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            String link = "https://weatherkit.apple.com/legal-attribution.html";

                            Intent intent = AppUtils.createViewIntent(link);

                            try {
                                if (
                                        intent.resolveActivity(
                                                MeterApplication.getContext().getPackageManager()
                                        ) == null
                                ) {
                                    // No external handler; open the page in the in-app web view
                                    WebViewActivity.WebViewIntent webIntent = new WebViewActivity.WebViewIntent();
                                    webIntent.setUrl(link);
                                    webIntent.setStravaLogin(true);
                                    webIntent.setModal(true);
                                    webIntent.launch(getActivityContext());
                                } else {
                                    AppUtils.launchActivity(getActivityContext(), intent, link);
                                }
                            } catch (final ActivityNotFoundException ex) {
                                // The error is not shown from here; it is handed to
                                // queueActivityRun, whose action receives a MeterBaseActivity to
                                // display it on.
                                queueActivityRun(
                                        new ActivityRunAction() {
                                            @Override
                                            void run(MeterBaseActivity target) {
                                                AppUtils.showError(
                                                        target,
                                                        ex
                                                );
                                            }
                                        }
                                );
                            }
                        }
                        return true;
                    }
                }
        );

        LinearLayout.LayoutParams attributionLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        attributionLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        attributionLayoutParams.setMargins(bottomMargin, imageMargin, bottomMargin, 0);
        attributionImage.setLayoutParams(attributionLayoutParams);

        layout.addView(attributionImage);

        sourcesLink = new StyledTextView2(getActivityContext());
        // Unlike the other links, this one uses a fixed URL rather than the server host; it is the
        // same page the attribution image opens.
        String sourcesUrl = AppUtils.format("<html><span style=color:black><a href=\"https://weatherkit.apple.com/legal-attribution.html\">%s</a></span></html>", AppUtils.localize("AboutSources"));

        sourcesLink.setText(Html.fromHtml(sourcesUrl));
        sourcesLink.setMovementMethod(LinkMovementMethod.getInstance());
        sourcesLink.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams sourcesLinkParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sourcesLinkParams.gravity = Gravity.CENTER_HORIZONTAL;
        int marginVal = AppUtils.dpToPx(16.0f);
        sourcesLinkParams.setMargins(marginVal, 0, marginVal, 0);
        sourcesLink.setLayoutParams(sourcesLinkParams);

        layout.addView(sourcesLink);

        // These calls fill in the views that were just created, because the refresh methods work
        // on whatever views the fields point to at the time.
        updateVersionText();
        updateAttributionImage();

        return layout;
    }

    /**
     * Clears the container before adding, so exactly one child (the about column or the splash
     * image) is ever shown, centered, at full width and wrapped height.
     */
    private void showContentView(View view) {
        containerLayout.removeAllViews();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        view.setLayoutParams(params);
        containerLayout.addView(view);
    }

    /**
     * The null check lets this run from notifications or markStarted even when no layout exists,
     * for example after onDestroy has cleared the field.
     */
    private void updateVersionText() {
        if (versionText != null) {
            StringBuilder sb = new StringBuilder();

            sb.append(AppUtils.getAppName());
            sb.append('\n');
            sb.append(AppUtils.getCompanyName());
            sb.append('\n');
            sb.append(AppUtils.format(AppUtils.localize("AboutVersionFmt"), AppUtils.getAppVersion(), AppUtils.getBuildNumber()));

            boolean hasBTLE = WahooConnector.isBtleReady();
            boolean hasANT = WahooConnector.isAntReady();

            // The sensor line appears only when at least one radio is ready. The list starts empty
            // and each ready type is joined on with ", ".
            if (hasBTLE || hasANT) {
                sb.append('\n');

                String list = "";

                if (hasBTLE) {
                    list =
                            AppUtils.join(
                                    list,
                                    ", ",
                                    AppUtils.localize("SensorsBluetoothType")
                            );
                }

                if (hasANT) {
                    list =
                            AppUtils.join(
                                    list,
                                    ", ",
                                    AppUtils.localize("SensorsAntPlusType")
                            );
                }

                sb.append(list);
            }

            sb.append('\n');
            sb.append(AppUtils.localize("AboutCopyright"));

            versionText.setText(sb.toString());
        }
    }

    /**
     * Updates the weather attribution image from the loaded drawable.
     */
    private void updateAttributionImage() {
        // A null drawable leaves the image hidden; a later WeatherAttributionLoadedNotification
        // calls this method again. Once the image has been shown, nothing here hides it.
        Drawable drawable = loadAttributionDrawable();
        if (drawable != null) {
            attributionImage.setImageDrawable(drawable);
            attributionImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the weather attribution logo drawable.
     */
    private Drawable loadAttributionDrawable() {
        // The light logo is returned unconditionally.
        return WeatherAttribution.getLogoLight();
    }

    @Override
    void markStarted() {
        // Refreshing on each start picks up sensor readiness and attribution changes that happened
        // while the screen was not started.
        super.markStarted();

        updateVersionText();
        updateAttributionImage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a single Notices item that opens the notices screen modally; returning true makes
        // the menu show.
        MenuItem item = menu.add(AppUtils.localize("Notices"));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        NoticesActivity.NoticesActivityLauncher intentBuilder = new NoticesActivity.NoticesActivityLauncher();
                        intentBuilder.setModal(true);
                        intentBuilder.launch(getActivityContext());
                        return true;
                    }
                }
        );
        return true;
    }

    @Override
    protected void onDestroy() {
        // The listener is unsubscribed before the fields are cleared, so notifications stop
        // calling into this activity.
        if (notificationListener != null) {            
            NotificationCenter.unsubscribeAll(notificationListener);
            notificationListener = null;
        }

        containerLayout = null;
        versionText = null;
        supportLink = null;
        privacyLink = null;
        termsLink = null;
        bottomText = null;
        sourcesLink = null;
        attributionImage = null;
        unlockCallback = null;

        super.onDestroy();
    }

    @Override
    View createContentView() {
        // The container must exist before showContentView runs, because that method adds the
        // column to it.
        containerLayout = new RelativeLayout(getActivityContext());
        showContentView(createAboutLayout());
        return containerLayout;
    }

    @Override
    void onContentReady() {
        super.onContentReady();

        setTitle(AppUtils.localize("TabAbout"));

        // The connector is started only when the device supports it, so that it can report radio
        // readiness. Changes in that state arrive as DeviceSubsystemStateChangedNotification and
        // rebuild the version text.
        if (DeviceCapabilities.isWahooEnabled()) {
            WahooConnector.ensureStarted();
        }

        // The flag is set after launching, so the pending ACTION_UP sees it and skips the splash
        // round-trip.
        unlockCallback = new DelayedRunner.Callback() {
            @Override
            void invoke(Object obj) {
                UtilityActivity.UtilityIntent intentBuilder = new UtilityActivity.UtilityIntent();
                intentBuilder.setModal(true);
                intentBuilder.launch(getActivityContext());
                secretUnlocked = true;
            }
        };

        notificationListener = new ValueSink() {
            @Override
            public void put(String type, Object value) {
                // Any other notification type is ignored.
                switch (type) {
                    case "DeviceSubsystemStateChangedNotification":
                        updateVersionText();
                        break;
                    case "WeatherAttributionLoadedNotification":
                        updateAttributionImage();
                        break;
                }
            }
        };

        NotificationCenter.subscribe("DeviceSubsystemStateChangedNotification", notificationListener);
        NotificationCenter.subscribe("WeatherAttributionLoadedNotification", notificationListener);
    }

    /**
     * An intent builder that targets this activity; it adds no extras of its own.
     */
    static final class AboutActivityBuilder extends ActivityIntentExtras {
        AboutActivityBuilder() {
            super(AboutActivity.class);
        }
    }

    @Override
    boolean isBannerForced() {
        // Always returns true for this screen.
        return true;
    }
}
