package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadFileTest {
    static String serverState() throws Exception {
        return new String(Files.readAllBytes(new File(StandInServer.data, "state.json").toPath()), "UTF-8");
    }

    /**
     * The app config is fetched at start; the Register screen's Send queues the registration and
     * a shared data file is uploaded; all reach the server.
     */
    @Test
    public void configRegisterAndDataUpload() throws Exception {
        StandInServer.start();
        StartAppTest.launch();
        // The config is fetched in the background at start, so this polls until it is loaded.
        assertTrue(StandInServer.await(AppConfig::isLoaded));
        assertTrue(AppConfig.getConfig().getBoolean("friendsUIEnabled"));

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The form's fields are private and are set by reflection, as the form's text cells set
        // them.
        for (String[] field : new String[][] {{"email", "ann@example.com"}, {"firstName", "Ann"}, {"lastName", "Lee"}}) {
            Field f = RegisterActivity.class.getDeclaredField(field[0]);
            f.setAccessible(true);
            f.set(register, field[1]);          // as the form's text cells save them
        }
        // The Send action is private, so it is reached by reflection too.
        Method send = RegisterActivity.class.getDeclaredMethod("submitForm");
        send.setAccessible(true);
        send.invoke(register);
        assertTrue(StandInServer.await(() -> {
            // Either the URL-encoded or the plain address counts, since the form may be kept
            // encoded.
            try { return serverState().contains("ann%40example.com") || serverState().contains("ann@example.com"); }
            catch (Exception e) { throw new AssertionError(e); }
        }));

        AppUtils.loggingEnabled = true;
        // A history screen's share of a file: queued, then sent to the data endpoint.
        UploadFile.sendDataFile("a72e4afc2007f905-run.gpx", "<gpx/>".getBytes("UTF-8"));
        // Sends what was queued; the file is only queued until then.
        UploadFile.uploadPending();
        assertTrue(StandInServer.await(() -> {
            try { return StandInServer.call("/upload-data/", null).contains("a72e4afc2007f905-run.gpx"); }
            catch (Exception e) { throw new AssertionError(e); }
        }));

        // The sent job is done when its input is removed.
        assertTrue(StandInServer.await(() -> !new File(UploadFile.getFilePath("a72e4afc2007f905-run.gpx")).exists()));
        // A later export, queued and flushed as RunStore's exports do, sends only its own file:
        // the first link still serves its bytes.
        UploadFile.sendDataFile("a72e4afc2007f905-run.kml", "<kml/>".getBytes("UTF-8"));
        // Started before the flush so that the queued export is picked up.
        UploadFile.start();
        UploadFile.flush();
        assertTrue(StandInServer.await(() -> {
            try { return StandInServer.call("/upload-data/", null).contains("a72e4afc2007f905-run.kml"); }
            catch (Exception e) { throw new AssertionError(e); }
        }));
        String list = StandInServer.call("/upload-data/", null);
        // Counts "filename" keys: splitting with -1 keeps trailing pieces, and pieces minus one
        // are matches, so exactly the two files were sent.
        assertEquals(list, 2, list.split("\"filename\"", -1).length - 1);
        // The first file's link still serves its bytes after its local input was removed.
        assertEquals("<gpx/>", StandInServer.call("/a72e4afc2007f905-run.gpx", null));
    }

    /**
     * Quitting the app queues one usage stats job; when it runs again the stats reach the server,
     * with the new user's first use.
     */
    @Test
    public void statsSentAfterQuit() throws Exception {
        StandInServer.start();
        MeterApplication.restartApp(StartAppTest.launch(), "test");   // as a purchase update does
        // Jobs are the files ending in .upload2 in the upload directory; quitting leaves exactly
        // one.
        File[] jobs = new File(AppUtils.uploadDirectory(false)).listFiles((dir, name) -> name.endsWith(".upload2"));
        assertEquals(1, jobs.length);
        assertTrue(StandInServer.await(AppConfig::isLoaded));   // the config form is in before the stats
        UploadFile.flush();
        assertTrue(StandInServer.await(() -> {
            try { return new org.json.JSONObject(serverState()).getJSONObject("stats")
                .getJSONObject(AppUtils.appInstanceId).getJSONObject("last").has("hash"); }   // a /stats/ form
            catch (Exception e) { throw new AssertionError(e); }
        }));
        org.json.JSONObject stats = new org.json.JSONObject(serverState()).getJSONObject("stats")
            .getJSONObject(AppUtils.appInstanceId).getJSONObject("last");
        assertEquals(AppUtils.getAppVersion(), stats.getString("firstUseVersion"));
        // Checks the shape: a four-digit year, two-digit fields, and three-digit milliseconds.
        assertTrue(stats.toString(), stats.getString("firstUseTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
    }
}
