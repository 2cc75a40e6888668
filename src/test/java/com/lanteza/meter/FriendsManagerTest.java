package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        RecordRunTest.press(top, "StartButtonRunViewLabel");
        int live = RunModel.getRunId();
        assertTrue(StandInServer.await(() -> {
            try {
                JSONObject shared = runOf(bob, live);
                return shared != null && shared.has("shareRunState");
            } catch (Exception e) { throw new AssertionError(e); }
        }));
        RecordRunTest.press(top, "StopButtonRunViewLabel");
        RecordRunTest.press(top, "DoneButtonRunViewLabel");
        assertTrue(StandInServer.await(() -> {
            try {
                return !runOf(bob, live).has("shareRunState");
            } catch (Exception e) { throw new AssertionError(e); }
        }));
    }
}
