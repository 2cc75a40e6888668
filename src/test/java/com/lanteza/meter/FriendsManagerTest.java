package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Collections;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FriendsManagerTest {
    /** An unsigned sign-in token as Google sign-in hands it on; the stand-in server reads its payload. */
    static String signInToken(String sub, String email) {
        String payload = "{\"iss\":\"https://accounts.google.com\",\"sub\":\"" + sub + "\",\"email\":\"" + email
            + "\",\"email_verified\":true}";
        return "e30." + Base64.encodeToString(payload.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".x";
    }

    /** A friends API call made by another user, straight to the server. */
    static JSONObject friendsCall(String token, String json) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection)
            new java.net.URL("https://" + StandInServer.host + "/api/friends/").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.getOutputStream().write(json.getBytes("UTF-8"));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getJSONObject("data");
    }

    /** Ann's run with this id as Bob's friends list shows it, or null. */
    static JSONObject runOf(String bob, int runId) throws Exception {
        org.json.JSONArray friends = friendsCall(bob, "{\"cmd\":\"listFriends\"}").getJSONArray("friendsArray");
        for (int i = 0; i < friends.length(); i++) {
            org.json.JSONArray runs = friends.getJSONObject(i).getJSONArray("runArray");
            for (int j = 0; j < runs.length(); j++) {
                if (runs.getJSONObject(j).optInt("runID") == runId) return runs.getJSONObject(j);
            }
        }
        return null;
    }

    /**
     * Bob invites; Ann signs in in the app, opens his invitation link, sees him in the Friends tab
     * and shares a workout that Bob then sees; a workout she records from the Stopwatch is shared
     * live while it runs and as done after Done.
     */
    @Test
    public void inviteListAndShare() throws Exception {
        StandInServer.start();
        Activity top = StartAppTest.launch();
        String bob = friendsCall(signInToken("b1", "bob@example.com"), "{\"cmd\":\"signIn\",\"name\":\"Bob\"}")
            .getString("identityToken");
        String link = friendsCall(bob, "{\"cmd\":\"getInvitation\"}").getString("invitationURL");

        SignInManager.signIn(signInToken("a1", "ann@example.com"), "Ann");
        assertTrue(StandInServer.await(SignInManager::isSignedIn));
        assertTrue(FriendsManager.handleUri(Uri.parse(link)));
        MeterApplication.openTab(Section.Friends, top, false);
        top = StartAppTest.follow(top);
        assertTrue(StandInServer.await(() -> !FriendInvitation.hasPendingInvite()));
        FriendsManager.refreshFriendsRequest();
        assertTrue(StandInServer.await(() -> FriendsManager.getFriendLists() != null
            && FriendsManager.getFriendLists().size() == 2));

        int run = RunStore.addRun(0, 1, null, 600, 0, 2000, 0, 0, 0, 0, false, false, false, false, 0, 0, true);
        FriendsManager.requestNotificationForRuns(new ArrayList<>(Collections.singletonList(run)), false, true);
        assertTrue(StandInServer.await(() -> {
            try {
                JSONObject list = friendsCall(bob, "{\"cmd\":\"listFriends\"}");
                return list.toString().contains("\"runID\":" + run);
            } catch (Exception e) { throw new AssertionError(e); }
        }));
        MeterApplication.openTab(Section.Stopwatch, top, false);
        top = StartAppTest.follow(top);
        Activity2.setSelectedActivity(4, false);  // Cycle, as the activity list selects it
        RecordRunTest.press(top, "StartButtonRunViewLabel");
        int live = RunModel.getRunId();
        assertTrue(StandInServer.await(() -> {
            try {
                JSONObject shared = runOf(bob, live);
                return shared != null && shared.has("shareRunState");
            } catch (Exception e) { throw new AssertionError(e); }
        }));
        // A ride at 8, then 20 m/s: the post at its first km carries 1 km, the run time there and the fastest speed.
        double lat = 45.0;
        for (int i = 0; RunModel.getDistanceTotal() < 1000; i++) {
            lat += (i < 10 ? 8 : 20) / 111195.0;
            RecordRunTest.fix(lat, 7.0, i < 10 ? 8f : 20f, 100.0);
            StartAppTest.idle(1);
        }
        StartAppTest.idle(5);
        assertTrue(StandInServer.await(() -> {
            try {
                return runOf(bob, live).getJSONObject("statsValue").optDouble("2") == 1000;
            } catch (Exception e) { throw new AssertionError(e); }
        }));
        JSONObject stats = runOf(bob, live).getJSONObject("statsValue");
        assertEquals(20.0, stats.getDouble("29"), 0.001);
        // The run time there is read from the recorded track, whose point past 1 km may land after the fix loop.
        double there = RunStore.dataList(live).countAtDistance(1000);
        assertTrue(stats + " " + there, stats.getDouble("0") > 0 && stats.getDouble("0") <= there);
        RecordRunTest.press(top, "StopButtonRunViewLabel");
        RecordRunTest.press(top, "DoneButtonRunViewLabel");
        assertTrue(StandInServer.await(() -> {
            try {
                return !runOf(bob, live).has("shareRunState");
            } catch (Exception e) { throw new AssertionError(e); }
        }));

        // The comparison stat goes as a number, and Ann's Friends tab shows her run's start as a date to read.
        assertTrue(friendsCall(bob, "{\"cmd\":\"listFriends\"}").toString().matches(".*\"9\":-?[0-9].*"));
        FriendsManager.refreshFriendsRequest();
        StartAppTest.idle(3);
        MeterApplication.openTab(Section.Friends, top, false);
        top = StartAppTest.follow(top);
        String start = StoredRun.texts(top.getWindow().getDecorView());
        assertTrue(start, start.contains("\n" + java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM,
            java.text.DateFormat.SHORT).format(RunStore.loadRun(run, OptionSet.ofAll(RunField.StartTime)).getStartTime()) + "\n"));

        // Bob's run, newest, comes to the shown Workouts page, whose view a pager may drop and build
        // again, and opens from there; a comment Ann sends there shows on the open run screen.
        androidx.fragment.app.FragmentManager pages = ((androidx.fragment.app.FragmentActivity) top).getSupportFragmentManager();
        androidx.fragment.app.Fragment workouts = pages.getFragments().stream().filter(f -> f instanceof FriendsRunsFragment).findFirst().get();
        pages.beginTransaction().detach(workouts).commitNow();
        pages.beginTransaction().attach(workouts).commitNow();
        friendsCall(bob, "{\"cmd\":\"shareRuns\",\"runArray\":[{\"runUUID\":\"bob-1\",\"runID\":1}]}");
        // A refresh still pending may have been answered before the share, so each wait asks again.
        assertTrue(StandInServer.await(() -> {
            FriendsManager.refreshFriendsRequest();
            return FriendsManager.getRuns().stream().anyMatch(r -> "bob-1".equals(r.getRunUUID()));
        }));
        StartAppTest.idle(1);
        StoredRun.tap(workouts.getView(), "Bob");
        Activity shown = StartAppTest.follow(top);
        assertEquals(ServerRunActivity.class, shown.getClass());
        StoredRun.tap(shown.getWindow().getDecorView(), AppUtils.localize("AddComment"));
        Intent compose = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        Activity composer = StartAppTest.follow(shown);
        StoredRun.find(composer.getWindow().getDecorView(), android.widget.EditText.class).setText("Nice ride");
        android.view.Menu menu = new android.widget.PopupMenu(composer, composer.getWindow().getDecorView()).getMenu();
        composer.onCreateOptionsMenu(menu);
        DevicesTest.tap(menu, "Send");
        shadowOf(shown).receiveResult(compose, shadowOf(composer).getResultCode(), shadowOf(composer).getResultIntent());
        assertTrue(StandInServer.await(() -> {
            StartAppTest.idle(1);
            return SupportModeTest.rows(shown).contains("\nNice ride\n" + AppUtils.localize("AddComment") + "\n");
        }));
        // Deleted there, it leaves the open screen too.
        StoredRun.tap(shown.getWindow().getDecorView(), "Nice ride");
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(SensorsTest.item(popup.getMenu(), "Delete"));
        assertTrue(StandInServer.await(() -> {
            StartAppTest.idle(1);
            return SupportModeTest.rows(shown).equals("\n" + AppUtils.localize("AddComment") + "\n");
        }));

        // Paused and resumed without a stop, as beside another window, the open run and then its
        // details still refresh each minute, so a run that Bob shares later comes in by itself.
        Activity screen = shown;
        for (int n = 2; n <= 3; n++) {
            String uuid = "bob-" + n;
            android.app.Instrumentation lifecycle = org.robolectric.shadows.ShadowInstrumentation.getInstrumentation();
            lifecycle.callActivityOnPause(screen);
            lifecycle.callActivityOnResume(screen);
            StartAppTest.idle(3);
            Thread.sleep(3000);
            StartAppTest.idle(1);
            friendsCall(bob, "{\"cmd\":\"shareRuns\",\"runArray\":[{\"runUUID\":\"" + uuid + "\",\"runID\":" + n + "}]}");
            for (int i = 0; i < 90 && FriendsManager.getRuns().stream().noneMatch(r -> uuid.equals(r.getRunUUID())); i++) {
                StartAppTest.idle(1);
                Thread.sleep(1000);
            }
            assertTrue(uuid, FriendsManager.getRuns().stream().anyMatch(r -> uuid.equals(r.getRunUUID())));
            if (n == 2) {
                StoredRun.find(shown.getWindow().getDecorView(), ActivityRowView2.class).performClick();
                lifecycle.callActivityOnPause(shown);
                lifecycle.callActivityOnStop(shown);
                screen = StartAppTest.follow(shown);
                assertEquals(ServerRunDetailActivity.class, screen.getClass());
            }
        }
    }

    /** Signed out, a friend's start notification is tapped: the connect screen opens once, later screens open as asked. */
    @Test
    public void notificationTapOpensConnectOnce() throws Exception {
        StandInServer.start();
        Activity top = StartAppTest.launch();
        SignInManager.signOut(top);
        Robolectric.setupService(ABFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("app")
            .addData("notifyKind", "" + NotificationType.FriendsStart.getCode()).addData("notifyMessage", "Bob started a run")
            .addData("runUserID", "b1").addData("runID", "1").build());
        NotificationManager manager = (NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        Robolectric.buildActivity(SplashNotificationActivity.class, tap).setup();
        StartAppTest.idle(10);
        // The splash finds the app alive and closes; the next screens shown handle the tap.
        int connects = 0;
        for (Section section : new Section[] {Section.History, Section.Stopwatch}) {
            MeterApplication.openTab(section, top, false);
            for (int i = 0; i < 5; i++) {
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next == null) break;
                if (next.getComponent().getClassName().equals(FriendsConnectActivity.class.getName())) connects++;
                top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                StartAppTest.idle(3);
            }
        }
        assertEquals(1, connects);
        assertEquals(StopwatchActivity.class, top.getClass());
    }
}
