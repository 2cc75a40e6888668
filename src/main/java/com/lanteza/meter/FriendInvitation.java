/*
 * Accepts a friend invitation in two steps. handleInviteLink extracts a code from a link into a
 * static pending value, and acceptInvitation later sends that code through a FriendsRequest and
 * reports the outcome in dialogs. The pending code is shared by all instances. It is cleared once
 * a response arrives on either callback, but kept when the user is not logged in, so a later call
 * can try again. Both an accepted invitation and the already-friends case fire
 * FriendsAcceptInvitationNotification when the dialog is confirmed.
 */
package com.lanteza.meter;

import android.content.Context;

import org.json.JSONObject;

final class FriendInvitation
{
    // ============================================================================

    private static String pendingInvite;

    /**
     * One request per instance; a new acceptance resets the previous request before replacing it.
     */
    private FriendsRequest inviteRequest;

    // ============================================================================

    private String friendDisplayName(JSONObject friend)
    {
        JSONObject friendData;
        String result;
        String name;
        String email;
        String format;

        // Gives "name (email)" when both fields are non-empty, otherwise whichever one is
        // non-empty. It returns null when neither is, or when the "data" object is missing;
        // optString yields "" for absent keys, which counts as empty.
        result = null;
        friendData = friend.optJSONObject("data");
        if (friendData != null)
        {
            name = friendData.optString("name");
            email = friendData.optString("email");
            if (AppUtils.isNotEmpty(name) && AppUtils.isNotEmpty(email))
            {
                format = "%s (%s)";
                result = AppUtils.format(format, name, email);
            }
            else if (AppUtils.isNotEmpty(name))
            {
                result = name;
            }
            else if (AppUtils.isNotEmpty(email))
            {
                result = email;
            }
        }
        return result;
    }

    static void handleInviteLink(String inviteUrl)
    {
        IntPair position;

        // A null or empty link leaves the pending invitation unchanged.
        if (AppUtils.isNotEmpty(inviteUrl))
        {
            // A link containing "/" keeps the text from position.first + position.second onward. A
            // first of Integer.MAX_VALUE means no "invite/" match and leaves the pending value as
            // it was. Text without "/" is taken as the code itself.
            if (inviteUrl.contains("/"))
            {
                position = AppUtils.findRange(inviteUrl, "invite/");
                if (position.first != Integer.MAX_VALUE)
                {
                    setPendingInvite(AppUtils.substringFrom(inviteUrl, position.first + position.second));
                }
            }
            else
            {
                setPendingInvite(inviteUrl);
            }
        }
    }

    static boolean hasPendingInvite()
    {
        return (AppUtils.isNotEmpty(pendingInvite));
    }

    static String getPendingInvite()
    {
        return pendingInvite;
    }

    private static void setPendingInvite(String value)
    {
        pendingInvite = value;
    }

    void acceptInvitation(final Context context)
    {

        // Without a ready friends service, only a title-only dialog is shown, and the pending code
        // survives for a later attempt.
        if (FriendsManager.isFriendsReady())
        {
            if (inviteRequest != null)
            {
                inviteRequest.reset();
            }
            inviteRequest = new FriendsRequest();
            inviteRequest.setListener(new FriendsRequest.FriendsListener()
            {
                @Override
                void onResponse(FriendsRequest helper, FriendsRequest.FriendsResponse response)
                {
                    String message;
                    String name;
                    FriendsRequest.FriendsResponse.ErrorCode errorCode;
                    AppAlertDialog dlg;
                    boolean errorHandled;

                    response.logError("FriendsAcceptInvitation friendsApiFailed");
                    errorHandled = false;
                    errorCode = response.getErrorCode();
                    // A null error code skips both special dialogs. The generic branch below then
                    // shows the error message only if it is non-empty, so a response with neither
                    // shows nothing.
                    if (errorCode != null)
                    {
                        if (errorCode == FriendsRequest.FriendsResponse.ErrorCode.AlreadyFriend)
                        {
                            // The JSON of the error response is read like a friend entry, so a
                            // known name or email goes into the already-friends message.
                            name = friendDisplayName(response.getJson());
                            message = AppUtils.isNotEmpty(name) ?
                                    AppUtils.format(AppUtils.localize("AcceptInvitationAlreadyFriendsWithFmt"), name) :
                                    AppUtils.localize("AcceptInvitationAlreadyFriends");
                            dlg = new AppAlertDialog(context);
                            dlg.setTitle(AppUtils.localize("AcceptInvitation"));
                            dlg.setMessage(message);
                            dlg.setPositiveLabel(AppUtils.localize("OK"));
                            dlg.setListener(new AppAlertDialog.AlertDialogListener()
                            {
                                @Override
                                void onPositive()
                                {
                                    NotificationCenter.fire("FriendsAcceptInvitationNotification");
                                }
                                // ---------------------------------------------------------------
                            });
                            dlg.show();
                            errorHandled = true;
                        }
                        else if (errorCode == FriendsRequest.FriendsResponse.ErrorCode.CannotFindInvitation)
                        {
                            dlg = new AppAlertDialog(context);
                            dlg.setTitle(AppUtils.localize("AcceptInvitation"));
                            dlg.setMessage(AppUtils.localize("AcceptInvitationCannotFind"));
                            dlg.setPositiveLabel(AppUtils.localize("OK"));
                            // This dialog has no listener, so confirming it does not fire the
                            // notification.
                            dlg.show();
                            errorHandled = true;
                        }
                    }
                    if (!errorHandled)
                    {
                        message = response.getErrorMessage();
                        if (AppUtils.isNotEmpty(message))
                        {
                            FriendsManager.showError(AppUtils.localize("AcceptInvitation"), message);
                        }
                    }
                    // Cleared whether or not an error was shown, so hasPendingInvite turns false
                    // after any response.
                    setPendingInvite(null);
                }
                // ---------------------------------------------------------------

                @Override
                void onJsonResponse(final FriendsRequest api, JSONObject friend)
                {
                    String message;
                    final String name;

                    // The success message names the friend when friendDisplayName finds a name or
                    // email, and falls back to a generic text otherwise.
                    name = friendDisplayName(friend);
                    message = AppUtils.isNotEmpty(name) ?
                            AppUtils.format(AppUtils.localize("AcceptInvitationNowFriendsWithFmt"), name) :
                            AppUtils.localize("AcceptInvitationAccepted");
                    AppAlertDialog dlg = new AppAlertDialog(context);
                    dlg.setTitle(AppUtils.localize("AcceptInvitation"));
                    dlg.setMessage(message);
                    dlg.setPositiveLabel(AppUtils.localize("OK"));
                    dlg.setListener(new AppAlertDialog.AlertDialogListener()
                    {
                        @Override
                        void onPositive()
                        {
                            NotificationCenter.fire("FriendsAcceptInvitationNotification");
                        }
                    });
                    dlg.show();
                    setPendingInvite(null);
                }
            });
            // Sends the static pending code as it stands at call time; in this class only
            // handleInviteLink sets it to a code.
            inviteRequest.acceptInvitation(pendingInvite);
        }
        else
        {
            AppAlertDialog dlg = new AppAlertDialog(context);
            dlg.setTitle(AppUtils.localize("AcceptInvitationFriendsNotLoggedIn"));
            dlg.setPositiveLabel(AppUtils.localize("OK"));
            dlg.show();
        }
    }

    // ============================================================================

}
