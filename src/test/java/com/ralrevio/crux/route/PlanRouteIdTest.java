/*
 * Checks that route and plan identifiers survive the carriers the app passes them in (intents,
 * bundles and the byte codec read by Decoder), and that sources which cannot be parsed yield null.
 */
package com.ralrevio.crux.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Bundle;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.crux.plan.CruxPlanId;
import com.ralrevio.crux.plan.CruxPlanProviderType;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlanRouteIdTest {

    /**
     * A route id named by its file's provider folder survives an intent and its byte encoding; a
     * plan id survives a bundle; unknown folders, providers and empty ids give none.
     */
    @Test
    public void idsSurviveTheirCarriers() {
        // The parent folder names the provider, and the text form is the provider number, a colon,
        // then the file name, so the STRAVA folder with file 2431 gives 8:2431.
        CruxRouteId route = CruxRouteId.fromFile(new File("/sdcard/routes/STRAVA/2431"));
        assertEquals("8:2431", route.toString());
        Intent intent = new Intent();
        route.populateIntent(intent, "sync");
        assertEquals(route, CruxRouteId.fromIntent(intent, "sync"));
        assertEquals(route, CruxRouteId.decode(new Decoder(route.encode())));
        // A folder already named by a number is taken as that provider number, while a name it
        // does not know gives null.
        assertEquals("12:77", CruxRouteId.fromFile(new File("/routes/12/77")).toString());
        assertNull(CruxRouteId.fromFile(new File("/routes/nowhere/77")));
        assertNull(CruxRouteId.fromIntent(new Intent(), "sync"));

        CruxPlanId plan = new CruxPlanId(CruxPlanProviderType.TRAINER_ROAD, "sweet-spot");
        Bundle bundle = new Bundle();
        plan.populateBundle(bundle, "plan");
        assertEquals(plan, CruxPlanId.fromBundle(bundle, "plan"));
        // Decoding these byte sequences returns null instead of throwing.
        assertNull(CruxPlanId.decode(new Decoder(new byte[] {0})));
        assertNull(CruxPlanId.decode(new Decoder(new byte[] {0, 42, 'x', 0})));
    }
}
