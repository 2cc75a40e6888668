/*
 * Tests that, with Elite applied and a location fix given, WeatherManager fetches the observation
 * that StandInServer serves from "/weather/" and that the app shows or stores it. Every test
 * follows the same order: start the server, launch the app, register the JSON reply, apply the
 * Elite ticket, load the location manager or start a workout, give a fix, call requestObservation,
 * then poll with await. Reverse geocoding never reaches a real service, because the DeviceGeocoder
 * shadow answers every lookup.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Address;
import android.location.Geocoder;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Registering DeviceGeocoder as a shadow sends every Geocoder.getFromLocation call in the app to
 * the method below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WeatherManagerTest.DeviceGeocoder.class)
public class WeatherManagerTest {
    /** The device's geocoder: every place is in Montreal. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Latitude, longitude and maxResults are ignored, so every lookup returns exactly one
         * address.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "Montreal");
            return Collections.singletonList(address);
        }
    }

    /** With Elite bought by this test, the app fetches the observation fed to the server near its fix. */
    @Test
    public void weatherAtFix() throws Exception {
        StandInServer.start();
        android.app.Activity top = StartAppTest.launch();
        // The reply's lat and lon equal the fix given below, so the observation is the one served
        // near the fix.
        StandInServer.call("/weather/", "{\"lat\":45.5,\"lon\":-73.6,\"temperature\":21.4,\"humidity\":40,"
            + "\"windSpeed\":18,\"conditionCode\":\"clear\"}");
        // The ticket is applied after launch and before the request, so the request is made with
        // Elite in place.
        Ticket.applyTicket(ProductId.EliteAndroid, TimePoint.now(), 0);

        RunModel.loadLocationManager("test");   // as the stopwatch's location sessions do
        RecordRunTest.fix(45.5, -73.6, 0f, 0.0);
        WeatherManager.requestObservation(true);  // as the stopwatch's weather pane does
        // await polls until the condition holds or it gives up, and assertTrue fails if the
        // weather never arrives.
        assertTrue(StandInServer.await(() -> WeatherManager.getWeather() != null));
        WeatherData weather = WeatherManager.getWeather();
        // The 21.4 in the reply comes back in whole degrees as 21.
        assertEquals(21, weather.getTemperatureC());
        assertEquals(40, weather.getHumidity());
        assertEquals("Montreal", weather.getLocality());
        // 10 knots is 18 read as km/h: 18 / 1.852 ≈ 9.72, rounded to 10.
        assertEquals(10, weather.getWindSpeedKnots());

        // A stored run's details: its weather dialog adds the observation and shows the wind speed.
        StoredRun.add();
        MeterApplication.openTab(Section.History, top, false);
        top = StartAppTest.follow(top);
        StoredRun.tap(top.getWindow().getDecorView(), null);
        top = StartAppTest.follow(top);
        StoredRun.tap(top.getWindow().getDecorView(), AppUtils.localize("Weather"));
        // Tapping Weather opens a dialog, so the latest dialog's view is where AddWeather is
        // tapped and its text is read.
        android.view.View dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        StoredRun.tap(dialog, AppUtils.localize("AddWeather"));
        // Idling lets the work posted by the tap run before the dialog's text is polled.
        StartAppTest.idle(2);
        assertTrue(StandInServer.await(() -> StoredRun.texts(dialog).contains("40%")));   // the observation shows
        // The text just below the localized wind speed label is taken: split on the label plus a
        // newline, then keep the first line after it.
        String wind = StoredRun.texts(dialog).split(AppUtils.localize("WeatherWindSpeed") + "\n")[1].split("\n")[0];
        // The dialog shows the 18 from the reply, not the 10 knots.
        assertTrue(wind, wind.contains("18"));
    }

    /** With Elite and no thermometer, the observation that arrives while a workout records is its temperature. */
    @Test
    public void weatherTemperatureRecorded() throws Exception {
        StandInServer.start();
        android.app.Activity top = StartAppTest.launch();
        StandInServer.call("/weather/", "{\"lat\":45.5,\"lon\":-73.6,\"temperature\":21.4,\"conditionCode\":\"clear\"}");
        Ticket.applyTicket(ProductId.EliteAndroid, TimePoint.now(), 0);
        MeterApplication.openTab(Section.Stopwatch, top, false);
        top = StartAppTest.follow(top);
        // Recording has to be running before the fix, so that the observation lands in this run.
        RecordRunTest.press(top, "StartButtonRunViewLabel");
        RecordRunTest.fix(45.5, -73.6, 0f, 0.0);
        WeatherManager.requestObservation(true);
        // A temperatureData row under the current run id shows that the observation's temperature
        // was stored for the workout.
        assertTrue(StandInServer.await(() -> ImportTest.count("temperatureData", RunModel.getRunId()) > 0));
        // Stop and then Done end the recording the test began.
        RecordRunTest.press(top, "StopButtonRunViewLabel");
        RecordRunTest.press(top, "DoneButtonRunViewLabel");
    }

    /** After the restart that a purchase update makes, the app fetches the weather again. */
    @Test
    public void weatherAfterRestart() throws Exception {
        StandInServer.start();
        android.app.Activity top = StartAppTest.launch();
        StandInServer.call("/weather/", "{\"lat\":45.5,\"lon\":-73.6,\"temperature\":21.4}");
        Ticket.applyTicket(ProductId.EliteAndroid, TimePoint.now(), 0);
        RunModel.loadLocationManager("test");
        RecordRunTest.fix(45.5, -73.6, 0f, 0.0);
        WeatherManager.requestObservation(true);
        assertTrue(StandInServer.await(() -> WeatherManager.getWeather() != null));

        MeterApplication.restartApp(top, "test");
        // The location manager is loaded and the fix is given again after the restart, in the same
        // order as before it.
        RunModel.loadLocationManager("test");
        RecordRunTest.fix(45.5, -73.6, 0f, 0.0);
        WeatherManager.requestObservation(true);
        assertTrue(StandInServer.await(() -> WeatherManager.getWeather() != null));
    }
}
