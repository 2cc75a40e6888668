package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pages and images that the app loads from its assets and resources by name. */
@RunWith(RobolectricTestRunner.class)
public class AssetsTest {
    static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The page that the screen's web view shows. */
    static String page(Activity top) {
        WebView view = webView(top.getWindow().getDecorView());
        assertNotNull(view);
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    /** Taps the page's link that leads to what the page shows as text. */
    static void tapLink(Activity top, String text) {
        String html = page(top);
        int end = html.indexOf(">" + text + "</a>");
        assertTrue(text + " in " + html, end > 0);
        int start = html.lastIndexOf("href=\"", end) + 6;
        WebView view = webView(top.getWindow().getDecorView());
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "file:///android_asset/" + html.substring(start, html.indexOf('"', start)));
    }

    /** Help shows its page, whose links open tabs; About's menu opens the notices. */
    @Test
    public void helpAndNotices() throws Exception {
        Activity top = StartAppTest.launch();
        MeterApplication.openTab(Section.Help, top, false);
        top = StartAppTest.follow(top);
        assertEquals(HelpActivity.class, top.getClass());
        assertTrue(page(top).contains("id=\"gps\""));
        tapLink(top, "History");
        top = StartAppTest.follow(top);
        assertEquals(MainTab.findByType(Section.History).createScreen().getTargetClass(), top.getClass());

        MeterApplication.openTab(Section.About, top, false);
        top = StartAppTest.follow(top);
        Menu menu = new android.widget.PopupMenu(top, top.getWindow().getDecorView()).getMenu();
        top.onCreateOptionsMenu(menu);
        DevicesTest.tap(menu, "Notices");
        top = StartAppTest.follow(top);
        assertEquals(NoticesActivity.class, top.getClass());
        assertTrue(page(top).contains("Apache License"));
    }
}
