package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.material.navigation.NavigationView;
import com.lanteza.meter.cycle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportModeTest {
    /**
     * True when the drawer menu holds an item whose ID is the Support section's value.
     */
    static boolean drawerHasSupport(Activity top) {
        return ((NavigationView) top.findViewById(R.id.navigation)).getMenu().findItem(Section.Support.getValue()) != null;
    }

    /** The texts of all rows of the screen's list, one a line. */
    static String rows(Activity top) {
        TableView list = StoredRun.find(top.getWindow().getDecorView(), TableView.class);
        // Starts with a line break so that the first row's first line can also be matched between
        // line breaks.
        StringBuilder out = new StringBuilder("\n");
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.append(StoredRun.texts(list.getAdapter().getView(i, null, list)));
        return out.toString();
    }

    /**
     * The drawer lists the Support tab only in support mode (holding the splash for seven seconds);
     * there the support screen shows the app log rows, and the Support tab its support sections
     * beside Labs, which alone show otherwise.
     */
    @Test
    public void supportRowsInSupportModeOnly() {
        Activity top = StartAppTest.launch();
        // Opened outside support mode first, to show what the tab lists without it.
        MeterApplication.openTab(Section.Support, top, false);
        top = StartAppTest.follow(top);
        assertFalse(drawerHasSupport(top));
        assertTrue(rows(top).contains("\n" + AppUtils.localize("SupportLabs") + "\n"));
        assertFalse(rows(top).contains("\n" + AppUtils.localize("SupportGeneralSection") + "\n"));

        // What the seven-second splash hold sets; the hold itself ends the running app first.
        MeterApplication.supportMode = true;
        // Launched by hand, as the hold would after setting the flag.
        MeterBaseActivity.ActivityIntentExtras support = new SupportModeActivity.Launcher();
        support.launch(top);
        top = StartAppTest.follow(top);
        assertTrue(rows(top).contains("\n" + AppUtils.localize("SupportViewApplogButton") + "\n"));

        MeterApplication.openTab(Section.Support, top, false);
        top = StartAppTest.follow(top);
        assertTrue(drawerHasSupport(top));
        assertTrue(rows(top).contains("\n" + AppUtils.localize("SupportGeneralSection") + "\n"));
        // The flag is static, so it is cleared before the test ends.
        MeterApplication.supportMode = false;
    }
}
