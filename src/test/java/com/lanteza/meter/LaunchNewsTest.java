package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchNewsTest {
    /** With launch news in the app config an earlier start kept, the next start shows the news over the first tab. */
    @Test
    public void startShowsDueNews() throws Exception {
        // Stored as AppConfig stores the server's reply.
        SqlStatement stmt = new SqlStatement("UPDATE meter SET appConfig=? WHERE key=1");
        // The news is enabled with id 1; the blank URL loads nothing.
        stmt.bindJsonObject(new JSONObject("{\"news\":{\"launchNewsEnabled\":true,\"newsID\":1,\"newsURL\":\"about:blank\"}}"));
        stmt.step();
        stmt.close();
        // A plain activity is enough for restartApp to start from.
        Activity top = Robolectric.buildActivity(Activity.class).setup().get();
        MeterApplication.restartApp(top, "test");
        top = StartAppTest.follow(top);
        // The news is started after the first tab, so the looper must run before the check.
        StartAppTest.idle(10);
        // The last screen started, over the first tab.
        assertEquals(NewsActivity.class.getName(),
            shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getComponent().getClassName());
    }
}
