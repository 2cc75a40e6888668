/*
 * Checks that AerisResponse.fromJSON reads weather observation replies into its model objects. It
 * covers three shapes: a single response object, an array of responses, and an error reply with an
 * empty array. Each case is read back through the accessors a caller would use.
 */
package com.lannebex.aeris.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AerisResponseTest {

    /**
     * An observation reply, with "response" as an object or as an array whose polar-day sun times
     * are booleans, reads into its models; an error reply gives its code and no responses.
     */
    @Test
    public void observationRepliesAreRead() throws Exception {
        AerisResponse one = AerisResponse.fromJSON(new JSONObject("{\"success\":true,\"error\":null,\"response\":"
                + "{\"id\":\"EGLL\",\"loc\":{\"lat\":51.47,\"long\":-0.45},\"place\":{\"name\":\"london\",\"country\":\"gb\"},"
                + "\"ob\":{\"tempC\":12,\"humidity\":81,\"windSpeedKPH\":18,\"windDir\":\"SW\",\"isDay\":true}}}"));
        assertTrue(one.isSuccessfulWithResponses());
        ResponseData data = one.getFirstResponse();
        assertEquals("london", data.place.name);
        // The JSON key is "long", and its value is read into the lon field.
        assertEquals(-0.45, data.loc.lon, 1e-9);
        assertEquals(12, data.ob.tempC.intValue());
        assertEquals("SW", data.ob.windDir);
        assertTrue(data.ob.isDay);

        // The sunrise fields are given as booleans, as on a polar day, and must not stop the rest
        // of the entry, such as tempC, from being read.
        AerisResponse many = AerisResponse.fromJSON(new JSONObject("{\"success\":true,\"response\":["
                + "{\"id\":\"ENSB\",\"ob\":{\"tempC\":-4,\"sunrise\":false,\"sunriseISO\":true}},{\"id\":\"EGLL\"}]}"));
        assertEquals(2, many.getNumberOfResponses());
        assertEquals(-4, many.getResponse(0).ob.tempC.intValue());
        // The second entry has only an id and still yields a model.
        assertEquals("EGLL", many.getResponse(1).id);

        AerisResponse error = AerisResponse.fromJSON(new JSONObject("{\"success\":false,"
                + "\"error\":{\"code\":\"invalid_location\",\"description\":\"The requested location was not found.\"},\"response\":[]}"));
        assertFalse(error.isSuccessfulWithResponses());
        assertEquals("invalid_location", error.getError().code);
        // An empty response array leaves no first response, so the getter gives null.
        assertNull(error.getFirstResponse());
    }
}
