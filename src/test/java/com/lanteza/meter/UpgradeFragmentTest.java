package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpgradeFragmentTest {
    /**
     * The locked Email Updates tab opens the upgrade screen, which loads the products from the server;
     * the store's restore finds nothing, so the feature stays locked until this test records a
     * purchase of its own, and then the tab opens Email Updates.
     */
    @Test
    public void lockedUntilPurchased() throws Exception {
        StandInServer.start();
        Activity top = StartAppTest.launch();
        // A device with a WebView, as the upgrade page needs.
        shadowOf(top.getPackageManager()).setSystemFeature("android.software.webview", true);
        MeterApplication.openTab(Section.EmailUpdates, top, false);
        top = StartAppTest.follow(top);
        assertEquals(UpgradeActivity.class, top.getClass());
        // The catalogue comes from the server; Play billing, unavailable here, prices nothing.
        assertTrue(StandInServer.await(() -> Product.findBySuffix("ticket.elite_android") != null));
        Product elite = Product.findBySuffix("ticket.elite_android");

        BillingManager.onAppBecameActive();
        StartAppTest.idle(5);
        assertFalse(FeatureGate.isEnabled(Feature.EmailUpdates));

        // The step a verified store purchase takes (BillingManager.processPurchases).
        elite.addReceipt(TimePoint.now());
        assertTrue(FeatureGate.isEnabled(Feature.EmailUpdates));
        MeterApplication.openTab(Section.EmailUpdates, top, false);
        top = StartAppTest.follow(top);
        // Email Updates opens, and with no recipients yet it opens its settings.
        assertEquals(EmailUpdatesSettingsActivity.class, top.getClass());
    }
}
