package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpgradeFragmentTest {
    /**
     * The locked Email Updates tab opens the upgrade screen, which loads the products from the server;
     * on a device with the store's billing service Play billing restores and upgrade codes are
     * checked, but nothing is found and a made-up code fails, so the feature stays locked until this
     * test records a purchase of its own, and then the tab opens Email Updates.
     */
    @Test
    public void lockedUntilPurchased() throws Exception {
        StandInServer.start();
        // Registered with the billing BIND action so that a bind to the store's billing service
        // resolves, as on a device with the store.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(store);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .addIntentFilterForService(store, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        Activity top = StartAppTest.launch();
        // A device with a WebView, as the upgrade page needs.
        shadowOf(top.getPackageManager()).setSystemFeature("android.software.webview", true);
        MeterApplication.openTab(Section.EmailUpdates, top, false);
        top = StartAppTest.follow(top);
        assertEquals(UpgradeActivity.class, top.getClass());
        // The catalogue comes from the server; Play billing, which the store can't serve here, prices nothing.
        assertTrue(StandInServer.await(() -> Product.findBySuffix("ticket.elite_android") != null));
        Product elite = Product.findBySuffix("ticket.elite_android");

        // Starts the Play billing restore; the idling lets it run and find nothing.
        BillingManager.onAppBecameActive();
        StartAppTest.idle(5);
        // The store's billing is there, so an upgrade code is checked; a made-up one fails.
        new UtilityActivity.UtilityIntent().launch(top);
        Activity utility = StartAppTest.follow(top);
        StoredRun.tap(utility.getWindow().getDecorView(), AppUtils.localize("UpgradeEnterCode"));
        TextInputDialog code = (TextInputDialog) ShadowDialog.getLatestDialog();
        // A made-up code, which the check must reject.
        StoredRun.find(code.getWindow().getDecorView(), EditText.class).setText("ABCD-EFGH-1234");
        code.getPositiveButton().performClick();
        StartAppTest.idle(1);
        assertTrue(StoredRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
            .contains(AppUtils.localize("UpgradeEnterCodeFailed")));
        // A failed code leaves the feature locked.
        assertFalse(FeatureGate.isEnabled(Feature.EmailUpdates));

        // The step a verified store purchase takes (BillingManager.processPurchases).
        elite.addReceipt(TimePoint.now());
        // Only the recorded receipt unlocks it here.
        assertTrue(FeatureGate.isEnabled(Feature.EmailUpdates));
        MeterApplication.openTab(Section.EmailUpdates, top, false);
        top = StartAppTest.follow(top);
        // Email Updates opens, and with no recipients yet it opens its settings.
        assertEquals(EmailUpdatesSettingsActivity.class, top.getClass());
    }
}
