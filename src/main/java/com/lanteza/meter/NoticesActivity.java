/*
 * Shows the bundled notices.html asset in a WebView and sets the localized "Notices" title.
 */
package com.lanteza.meter;

import android.view.View;
import android.webkit.WebView;

public final class NoticesActivity extends MeterBaseActivity {

    static final class NoticesActivityLauncher extends ActivityIntentExtras {

        NoticesActivityLauncher() {
            super(NoticesActivity.class);
        }
    }

    @Override
    View createContentView() {
        WebView result;
        try {
            result = new WebView(getActivityContext());

            String sHtml = AppUtils.readAssetText("notices.html");
            // A null asset leaves a blank WebView. The null base URL gives the HTML no origin for
            // resolving relative links.
            if (sHtml != null) {
                result.loadDataWithBaseURL(null, sHtml, "text/html", "UTF-8", null);
            }
        }
        catch (Exception e) {
            // After reporting the error, a fresh empty WebView is built so a view is still
            // returned.
            AppUtils.showError(getActivityContext(), e);
            result = new WebView(getActivityContext());
        }
        return result;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        setTitle(AppUtils.localize("Notices"));
    }

}
