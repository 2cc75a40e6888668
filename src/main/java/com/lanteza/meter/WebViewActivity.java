/*
 * Hosts a WebView, with no toolbar, that loads the URL passed in the start Intent and watches
 * navigation in three sign-in modes flagged by that Intent. In a sign-in mode, a navigation whose
 * scheme AppUtils.isWebScheme accepts is taken over. Its URI is stored with
 * MeterApplication.setPendingUri and the activity finishes instead of loading the page.
 * WebViewIntent reads and writes the prefixed extras that carry the mode flags and the URL.
 */
package com.lanteza.meter;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

/** @noinspection unused*/
public final class WebViewActivity extends MeterBaseActivity
{
    //region Content
    @NonNull
    @Override
    View createContentView()
    {
        WebView       view;
        WebViewIntent intent = new WebViewIntent(getIntent());
        final boolean isTwitter   = intent.isTwitterSignIn();
        final boolean isDailymile = intent.isDailymileLogin();
        final boolean isStrava    = intent.isStravaLogin();


        // Flags are checked in the order Twitter, Dailymile, Strava for both the title and URL
        // handling, so when several are set the first one wins. With none set, the title is left
        // as it was.
        if (isTwitter)
        {
            setTitle(AppUtils.localize("TwitterSignInWithTwitter"));
        }
        else if (isDailymile)
        {
            setTitle(AppUtils.localize("DailymileLogin"));
        }
        else if (isStrava)
        {
            setTitle(AppUtils.localize("StravaConnect"));
        }

        try
        {
            view = new WebView(getActivityContext());
            view.setWebViewClient(new WebViewClient()
            {
                // This overload is called on API 24 and later, and the String overload below
                // serves older versions. Both delegate to handleUrl.
                @TargetApi(Build.VERSION_CODES.N)
                @Override
                public boolean shouldOverrideUrlLoading(WebView newView, WebResourceRequest request)
                {
                    // return true if page loading needs to pause because the app wants to
                    // take over whatever URL is presented to it
                    return handleUrl(request.getUrl().toString());
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView newView, String url)
                {
                    // return true if page loading needs to pause because the app wants to
                    // take over whatever URL is presented to it
                    return handleUrl(url);
                }

                private boolean handleUrl(String urlRaw)
                {
                    // Stays false when no sign-in flag is set, so the WebView follows every link
                    // itself.
                    boolean pauseLoad = false;
                    Uri uri;

                    if (isTwitter)
                    {
                        uri = Uri.parse(urlRaw);
                        pauseLoad = AppUtils.isWebScheme(uri.getScheme());
                        if (pauseLoad)
                        {
                            // the query carries the sign-in credentials, so it is left out of the log
                            AppLog.logFormatted("WebViewActivity shouldOverrideUrlLoading", "twitter, %s", uri.buildUpon().clearQuery().build().toString());
                            // The URI is stored before finish, and returning true stops the
                            // WebView from loading it.
                            MeterApplication.setPendingUri(uri);
                            finish();
                        }
                    }
                    else if (isDailymile)
                    {
                        uri = Uri.parse(urlRaw);
                        pauseLoad = AppUtils.isWebScheme(uri.getScheme());
                        if (pauseLoad)
                        {
                            // Logged without its query, as in the Twitter branch.
                            AppLog.logFormatted("WebViewActivity shouldOverrideUrlLoading", "dailymile, %s", uri.buildUpon().clearQuery().build().toString());
                            MeterApplication.setPendingUri(uri);
                            finish();
                        }
                    }
                    else if (isStrava)
                    {
                        uri = Uri.parse(urlRaw);
                        pauseLoad = AppUtils.isWebScheme(uri.getScheme());
                        if (pauseLoad)
                        {
                            AppLog.logFormatted("WebViewActivity shouldOverrideUrlLoading", "strava, %s", uri.buildUpon().clearQuery().build().toString());
                            MeterApplication.setPendingUri(uri);
                            finish();
                        }
                    }

                    return pauseLoad;
                }
            });
            view.loadUrl(intent.getUrl());
        }
        catch (Exception e)
        {
            // If the WebView cannot be built or loaded, the error is shown and a blank WebView is
            // returned in place of the failed one.
            AppUtils.showError(getActivityContext(), e);
            view = new WebView(getActivityContext());
        }

        return view;
    }

    @Override
    boolean shouldShowToolbar()
    {
        return false;
    }
    //endregion

    //region Factory
    static final class WebViewIntent extends ActivityIntentExtras
    {
        WebViewIntent(Intent start)
        {
            super(start);
        }

        WebViewIntent()
        {
            super(WebViewActivity.class);
        }

        boolean isDailymileLogin()
        {
            // Each extra key passes through prefixedKey, and a flag that was never set reads as
            // false.
            return getIntent2().getBooleanExtra(prefixedKey("loginToDailymile"), false);
        }
        
        boolean isStravaLogin()
        {
            return getIntent2().getBooleanExtra(prefixedKey("loginWithStrava"), false);
        }

        boolean isTwitterSignIn()
        {
            return getIntent2().getBooleanExtra(prefixedKey("signInWithTwitter"), false);
        }

        String getUrl()
        {
            return getIntent2().getStringExtra(prefixedKey("url"));
        }

        /**
         * Only the Strava flag and the URL have setters here.
         */
        void setStravaLogin(boolean value)
        {
            getIntent2().putExtra(prefixedKey("loginWithStrava"), value);
        }

        void setUrl(String value)
        {
            getIntent2().putExtra(prefixedKey("url"), value);
        }
    }
    //endregion
}
