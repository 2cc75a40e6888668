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

    /**
     * Bob invites; Ann signs in in the app, opens his invitation link, sees him in the Friends tab
     * and shares a workout that Bob then sees.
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
    }
}
