/*
 * Drives the launched app to the Help tab, taps the Register link in its page and checks that the
 * next activity started is RegisterActivity.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenLinksTest {
    /** The Help page's Register link opens Register. */
    @Test
    public void linkOpensRegister() {
        Activity top = StartAppTest.launch();
        MeterApplication.openTab(Section.Help, top, false);
        // Moves on to the activity that opening the Help tab started.
        top = StartAppTest.follow(top);
        AssetsTest.tapLink(top, "Register");
        assertEquals(RegisterActivity.class, StartAppTest.follow(top).getClass());
    }
}
