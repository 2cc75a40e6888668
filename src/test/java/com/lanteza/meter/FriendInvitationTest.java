package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FriendInvitationTest {
    /**
     * A link keeps what follows "invite/", a bare code is taken whole, another link is ignored; a
     * code the server doesn't know is answered with an error and then dropped.
     */
    @Test
    public void inviteLinksAndUnknownCode() throws Exception {
        StandInServer.start();
        Activity top = StartAppTest.launch();
        FriendInvitation.handleInviteLink("https://example.com/news/1");
        assertFalse(FriendInvitation.hasPendingInvite());
        FriendInvitation.handleInviteLink("abc123");
        assertEquals("abc123", FriendInvitation.getPendingInvite());
        FriendInvitation.handleInviteLink("https://" + StandInServer.host + "/invite/nosuchcode");
        assertEquals("nosuchcode", FriendInvitation.getPendingInvite());

        SignInManager.signIn(FriendsManagerTest.signInToken("c1", "cy@example.com"), "Cy");
        assertTrue(StandInServer.await(SignInManager::isSignedIn));
        new FriendInvitation().acceptInvitation(top);
        assertTrue(StandInServer.await(() -> !FriendInvitation.hasPendingInvite()));
    }
}
