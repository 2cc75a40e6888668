package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenLinksTest {
    /** A page's appTabRegister link, as the Help page hands it to handleUrlCommand, opens Register. */
    @Test
    public void linkOpensRegister() {
        Activity top = StartAppTest.launch();
        MeterApplication.openTab(Section.Help, top, false);
        top = StartAppTest.follow(top);
        android.webkit.WebView page = StoredRun.find(top.getWindow().getDecorView(), android.webkit.WebView.class);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/appTabRegister"));
        assertEquals(RegisterActivity.class, StartAppTest.follow(top).getClass());
    }
}
