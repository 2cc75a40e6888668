package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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
        // A link without "invite/" leaves nothing pending.
        FriendInvitation.handleInviteLink("https://example.com/news/1");
        assertFalse(FriendInvitation.hasPendingInvite());
        FriendInvitation.handleInviteLink("abc123");
        assertEquals("abc123", FriendInvitation.getPendingInvite());
        // A newer invite replaces the pending one.
        FriendInvitation.handleInviteLink("https://" + StandInServer.host + "/invite/nosuchcode");
        assertEquals("nosuchcode", FriendInvitation.getPendingInvite());

        SignInManager.signIn(FriendsManagerTest.signInToken("c1", "cy@example.com"), "Cy");
        assertTrue(StandInServer.await(SignInManager::isSignedIn));
        // Accepting needs a sign-in. The server doesn't know this code, so after its error the
        // invite is dropped.
        new FriendInvitation().acceptInvitation(top);
        assertTrue(StandInServer.await(() -> !FriendInvitation.hasPendingInvite()));
    }

    static String alertText() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns "" when there is no dialog or no message view yet, so a poll can call it before
        // any alert shows.
        android.widget.TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return text == null ? "" : text.getText().toString();
    }

    /**
     * A new user taps the connect page's sign-in link, which starts Google sign-in; signed in, the
     * page offers invitations, and the one by message carries the server's invitation link.
     */
    @Test
    public void signInAndInviteFromConnectPage() throws Exception {
        SignInManager.clearSignIn();  // a new process: no sign-in left by another test of this JVM
        StandInServer.start();
        Activity top = StartAppTest.launch();
        MeterApplication.openTab(Section.Friends, top, false);
        top = StartAppTest.follow(top);
        AssetsTest.tapLink(top, "Sign in with Google");
        // Only the start of the sign-in activity is checked; its result is supplied by hand below.
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // The account's token, as GoogleSignInHelper.onActivityResult hands it on.
        SignInManager.signIn(FriendsManagerTest.signInToken("d1", "dee@example.com"), "Dee");
        assertTrue(StandInServer.await(FriendsManager::isFriendsReady));
        MeterApplication.openTab(Section.Friends, top, false);
        top = StartAppTest.follow(top);
        assertTrue(AssetsTest.page(top).contains("Dee"));
        AssetsTest.tapLink(top, "Invite by message");
        assertTrue(StandInServer.await(() -> alertText().contains("/invite/")));
        // (?s) lets .* span the message's line breaks; the code after /invite/ is word characters
        // or dashes.
        assertTrue(alertText(), alertText().matches("(?s).*https://" + StandInServer.host + "/invite/[\\w-]+.*"));
    }
}
