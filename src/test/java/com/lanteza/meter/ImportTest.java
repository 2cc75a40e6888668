/*
 * Imports sample GPX, TCX, FIT and KML files by opening them with the app the way a file manager
 * does, then checks the rows stored and the screens shown. testFile, open, count and newestRun are
 * also used by other tests to stage files and find the newest run. The sample track has three
 * points, three heart-rate samples, 200 m and 60 s, and the edited copies check a lap's cadence, a
 * point's name and a malformed KML tuple.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /** Copies a test file out of the app's data directory, where an import may come from. */
    static File testFile(String name) throws Exception {
        // Each call gets a new temporary directory, so copies of the same name never overwrite
        // each other.
        File dir = Files.createTempDirectory("import").toFile();
        File file = new File(dir, name);
        // The resource is read from the classpath root; a missing one gives a null stream, and
        // Files.copy then throws.
        Files.copy(ImportTest.class.getResourceAsStream("/" + name), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    /** Opens the file with the app, as a file manager does, and returns the screen it ends on. */
    static Activity open(File file, Activity shown) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        view.setClass(org.robolectric.RuntimeEnvironment.getApplication(), SplashImportActivity.class);
        Activity top = Robolectric.buildActivity(SplashImportActivity.class, view).setup().get();
        // The idle time lets the splash start the import.
        StartAppTest.idle(10);
        if (shown != null) {
            // The app was open: the splash closes and the screen shown before comes back.
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(shown);
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(shown);
            top = shown;
        }
        // Two follows with idle time between: the first reaches the screen the splash or resumed
        // screen starts, and the second reaches the Import screen once parsing has finished.
        top = StartAppTest.follow(top);
        StartAppTest.idle(2);
        return StartAppTest.follow(top);
    }

    static int count(String table, int runId) {
        // The table name is part of the SQL text because it cannot be bound, while runID is bound.
        SqlStatement q = new SqlStatement("SELECT COUNT(*) FROM " + table + " WHERE runID=?");
        q.bindInt(runId);
        q.step();
        int n = q.getInt();
        q.close();
        return n;
    }

    static int newestRun() {
        SqlStatement q = new SqlStatement("SELECT MAX(runID) FROM run");
        q.step();
        int id = q.getInt();
        q.close();
        return id;
    }

    /**
     * GPX, TCX and FIT files opened with the app land in the store as runs with their distance
     * and time; a file that names itself GPX but does not parse leaves no run and no import
     * screen.
     */
    @Test
    public void importedFilesLandInStore() throws Exception {
        Activity top = null;
        for (String name : new String[] {"track.gpx", "track.tcx", "track.fit"}) {
            // top carries over, so the second and third files open while the previous Import
            // screen is shown.
            top = open(testFile(name), top);
            assertEquals(name, ImportActivity.class, top.getClass());
            int runId = newestRun();
            RunStore run = RunStore.loadRun(runId, OptionSet.ofAll(RunField.StartTime, RunField.RunTime, RunField.Distance, RunField.BitsEnd));
            // The three points span 0.0018° of latitude, about 0.0018 × 111195 ≈ 200 m, hence 200
            // m within 2 m.
            assertEquals(name, 200, run.getDistance(), 2);
            assertEquals(name, 60, run.getRunTime(), 0.5);
            // All three formats must give the same start instant, in epoch seconds.
            assertEquals(name, 1714550400, run.getStartTime().epochSeconds(), 0.5);
            assertEquals(name, 3, count("coordinate", runId));
            assertEquals(name, 3, count("heartRateData", runId));
        }

        File broken = new File(Files.createTempDirectory("import").toFile(), "broken.gpx");
        // The content stops inside a trkpt tag, so the GPX cannot be parsed.
        Files.write(broken.toPath(), "<gpx><trk><trkseg><trkpt lat=\"47\"".getBytes("UTF-8"));
        int before = newestRun();
        BaseImporter.ImportSource source = new BaseImporter.ImportSource();
        source.setFile(broken);
        BaseImporter.importFrom(source, top);
        // A failed import must leave the newest runID unchanged and start no screen.
        assertEquals(before, newestRun());
        assertEquals(null, org.robolectric.Shadows.shadowOf(top).getNextStartedActivity());
    }

    /**
     * A file opened while History is shown: the Import screen names the file's route, its Path
     * tab shows the path rows, and after Import the run is listed in History with its new route.
     */
    @Test
    public void importedRunShowsInHistoryWithItsRoute() throws Exception {
        Activity top = StartAppTest.launch();
        MeterApplication.openTab(Section.History, top, false);
        top = StartAppTest.follow(top);
        // 200 m in 60 s is 300 s/km, shown as "5:00 /km"; that pace must be absent before the
        // import.
        assertTrue(!StoredRun.texts(top.getWindow().getDecorView()).contains("5:00 /km"));
        Activity history = top;

        top = open(testFile("track.gpx"), history);
        android.view.View screen = top.getWindow().getDecorView();
        String texts = StoredRun.texts(screen);
        // The Import screen shows the localized AddRoute label followed by the route name from the
        // file.
        assertTrue(texts, texts.contains(AppUtils.localize("AddRoute") + "\nPark loop\n"));
        com.google.android.material.tabs.TabLayout tabs = StoredRun.find(screen, com.google.android.material.tabs.TabLayout.class);
        // Tab index 1 is the Path tab; it must show the route name row and no Competitor row.
        tabs.getTabAt(1).select();
        StartAppTest.idle(1);
        texts = StoredRun.texts(screen);
        assertTrue(texts, texts.contains(AppUtils.localize("RoutesRouteName")) && !texts.contains(AppUtils.localize("Competitor")));
        // Tab index 0 is selected again before tapping Import.
        tabs.getTabAt(0).select();
        StartAppTest.idle(1);
        StoredRun.tap(screen, AppUtils.localize("Import"));
        StartAppTest.follow(top);

        int runId = newestRun();
        // The imported run is linked to a route named after the file's route.
        assertEquals("Park loop", Route.getRouteName(RunStore.getRouteIdForRun(runId)));
        MeterApplication.openTab(Section.History, history, false);
        top = StartAppTest.follow(history);
        // Only the History table's texts are read, so other text on the screen cannot match the
        // pace.
        texts = StoredRun.texts(StoredRun.find(top.getWindow().getDecorView(), TableView.class));
        assertTrue(texts, texts.contains("5:00 /km\n"));
    }

    /** A TCX lap's Cadence and MaxBikeCadence land in the imported lap's cycle cadence. */
    @Test
    public void tcxLapKeepsCadence() throws Exception {
        File tcx = testFile("track.tcx");
        // String.replace changes every <Calories>, giving each lap a Cadence of 85 and a
        // MaxBikeCadence of 110 in an extension.
        Files.write(tcx.toPath(), new String(Files.readAllBytes(tcx.toPath()), "UTF-8")
            .replace("<Calories>", "<Cadence>85</Cadence><Extensions><LX><MaxBikeCadence>110</MaxBikeCadence></LX></Extensions><Calories>").getBytes("UTF-8"));
        Activity top = StartAppTest.launch();
        MeterApplication.openTab(Section.History, top, false);
        open(tcx, StartAppTest.follow(top));
        // The first runInterval row is read, with average cadence first and maximum second.
        SqlStatement q = new SqlStatement("SELECT importAvgCycleCadence, importMaxCycleCadence FROM runInterval WHERE runID=?");
        q.bindInt(newestRun());
        assertTrue(q.step());
        assertEquals(85, q.getInt());
        assertEquals(110, q.getInt());
        q.close();
    }

    /** A GPX file whose track points have their own names is named after its track. */
    @Test
    public void gpxWithNamedPointsKeepsTrackName() throws Exception {
        File gpx = new File(Files.createTempDirectory("import").toFile(), "named.gpx");
        // A name element is added after the point whose time ends in 08:01:00Z; the track's own
        // name must still be the route name.
        Files.write(gpx.toPath(), new String(Files.readAllBytes(testFile("track.gpx").toPath()), "UTF-8")
            .replace("08:01:00Z</time>", "08:01:00Z</time><name>Gate</name>").getBytes("UTF-8"));
        Activity top = StartAppTest.launch();
        MeterApplication.openTab(Section.History, top, false);
        top = open(gpx, StartAppTest.follow(top));
        String texts = StoredRun.texts(top.getWindow().getDecorView());
        assertTrue(texts, texts.contains(AppUtils.localize("AddRoute") + "\nPark loop\n"));
    }

    /** A KML path whose coordinates have a space before one comma imports with its other points. */
    @Test
    public void kmlWithSpaceBeforeCommaImports() throws Exception {
        File kml = new File(Files.createTempDirectory("import").toFile(), "path.kml");
        // Whitespace separates coordinate tuples, so the space in "8.0 ,47.0009,402" splits that
        // point; only the two well-formed points are expected to be stored.
        Files.write(kml.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">"
            + "<Document><Placemark><name>Park loop</name><LineString><coordinates>"
            + "8.0,47.0,400 8.0 ,47.0009,402 8.0,47.0018,404</coordinates></LineString></Placemark></Document></kml>").getBytes("UTF-8"));
        Activity top = StartAppTest.launch();
        MeterApplication.openTab(Section.History, top, false);
        top = open(kml, StartAppTest.follow(top));
        assertEquals(ImportActivity.class, top.getClass());
        assertEquals(2, count("coordinate", newestRun()));
    }
}
