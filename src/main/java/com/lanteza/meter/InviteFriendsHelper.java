/*
 * Runs one friend invitation by email, SMS or the system share sheet. Each public entry point
 * records the mode and requests an invitation code from the friends API. The JSON response carries
 * the code to sendInvite, which builds an invite URL and fills a language-specific template. It
 * then hands the text to the chosen channel, or shows it in an alert on a simulator. Every path
 * through sendInvite, and the failure callback, ends in finish, which posts a done notification
 * and drops the activity.
 */
package com.lanteza.meter;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONObject;

final class InviteFriendsHelper {

    /**
     * 0 means email, 1 SMS and 2 share; the entry points set it, and it is read later when the
     * asynchronous response arrives.
     */
    private int inviteMode;

    private Activity activity;

    InviteFriendsHelper(final Activity activity) {
        super();

        this.activity = activity;
    }

    private void finish() {
        NotificationCenter.fire("FriendsInviteFriendsDoneNotification");
        // Releasing the activity ends this helper's use of it; sendInvite needs the activity, so
        // finish comes last on each path.
        activity = null;
    }

    private String getEmailTemplate() {
        final String emailTemplate;
        final String language = LocaleHelper.getSupportedLanguage();
        // Languages other than de, ja, fr and it, such as es, fall back to the English file; a
        // null language would throw in the string switch.
        switch (language) {
            case "de": {
                emailTemplate = "invite_email_de.html";
                break;
            }
            case "ja": {
                emailTemplate = "invite_email_ja.html";
                break;
            }
            case "fr": {
                emailTemplate = "invite_email_fr.html";
                break;
            }
            case "it": {
                emailTemplate = "invite_email_it.html";
                break;
            }
            case "en":
            default: {
                emailTemplate = "invite_email_en.html";
                break;
            }
        }
        return emailTemplate;
    }

    private String getMessageTemplate() {
        final String emailTemplate;
        final String language = LocaleHelper.getSupportedLanguage();
        // Uses the same language choice as getEmailTemplate but picks the plain-text message file.
        switch (language) {
            case "de": {
                emailTemplate = "invite_message_de.txt";
                break;
            }
            case "ja": {
                emailTemplate = "invite_message_ja.txt";
                break;
            }
            case "fr": {
                emailTemplate = "invite_message_fr.txt";
                break;
            }
            case "it": {
                emailTemplate = "invite_message_it.txt";
                break;
            }
            case "en":
            default: {
                emailTemplate = "invite_message_en.txt";
                break;
            }
        }
        return emailTemplate;
    }

    private void sendInvite(final String inviteCode) {

        final String inviteUrl = AppUtils.format("https://%s/%s/%s", AppUtils.serverHost(), "invite", inviteCode);

        final String recipientsText = null;
        final String subjectText = AppUtils.localize("InviteEmailSubject");
        String bodyText = null;

        final String myNameOrEmail = FriendsManager.getDisplayName();

        // Email gets the HTML template with the URL and the user's display name; SMS and share use
        // the text template with only the URL, and the text is trimmed.
        switch (inviteMode) {
            case 0: {
                final String emailTemplate = getEmailTemplate();
                final EmailTemplate content;
                content = new EmailTemplate(emailTemplate);
                content.setInvitationUrl(inviteUrl);
                content.setMyNameOrEmail(myNameOrEmail);
                bodyText = content.getText();

                // On a simulator the email text is only shown in an alert, and no email, analytics
                // event or timestamp is produced.
                if (AppUtils.isSimulator()) {
                    final AppAlertDialog alert = new AppAlertDialog(activity);
                    alert.setTitle(subjectText);
                    alert.setMessage(bodyText);
                    alert.setPositiveLabel(AppUtils.localize("OK"));
                    alert.show();
                }
                else {
                    AppUtils.sendEmail(activity, recipientsText, subjectText, bodyText, null);
                    final Bundle b = new Bundle();
                    // invitation_type is 1 for email, 2 for SMS and 3 for share, so the three
                    // channels can be told apart within one analytics event.
                    b.putInt("invitation_type", 1);
                    Analytics.logEventWithParams("ab_friends_invite_friends", b);
                    FriendsManager.saveInviteEmailTime();
                }
                finish();
                break;
            }
            case 1:
            case 2: {
                final String templateContent = getMessageTemplate();
                final EmailTemplate content = new EmailTemplate(templateContent);
                content.setInvitationUrl(inviteUrl);
                final String messageText = content.getText();
                bodyText = AppUtils.trim(messageText);

                if (AppUtils.isSimulator()) {
                    final AppAlertDialog alert = new AppAlertDialog(activity);
                    alert.setTitle(subjectText);
                    alert.setMessage(bodyText);
                    alert.setPositiveLabel(AppUtils.localize("OK"));
                    alert.show();
                }
                else {
                    // Mode 1 sends an SMS, while mode 2 builds a plain-text share with the same
                    // body.
                    if (inviteMode == 1) {
                        AppUtils.sendSms(activity, bodyText);
                        final Bundle b = new Bundle();
                        b.putInt("invitation_type", 2);
                        Analytics.logEventWithParams("ab_friends_invite_friends", b);
                        FriendsManager.saveInviteMessageTime();
                    }
                    else {
                        final AppUtils.ShareContent shareContent = new AppUtils.ShareContent();
                        shareContent.text = bodyText;
                        shareContent.mimeType = "text/plain";
                        AppUtils.share(activity, shareContent);
                        final Bundle b = new Bundle();
                        b.putInt("invitation_type", 3);
                        Analytics.logEventWithParams("ab_friends_invite_friends", b);
                        FriendsManager.saveInviteShareTime();
                    }
                }
                finish();
                break;
            }
            default: {
                finish();
                break;
            }
        }
    }

    private FriendsRequest apiClient;

    private void requestInviteCode() {

        // Any previous client is reset before a new one replaces it.
        if (apiClient != null) {
            apiClient.reset();
        }
        apiClient = new FriendsRequest();
        apiClient.setListener(new FriendsRequest.FriendsListener() {
            @Override
            final void onResponse(final FriendsRequest api, final FriendsRequest.FriendsResponse json) {
                // This callback handles failures: the error is logged and the helper finishes
                // without sending anything.
                json.logError("FriendsInviteFriends friendsApiFailed");
                finish();
            }
            @Override
            final void onJsonResponse(final FriendsRequest api, final JSONObject response) {
                final JSONObject invite = response.optJSONObject("data");
                // sendInvite runs only when the data object holds an invitationCode.
                if ((invite != null) && (invite.has("invitationCode"))) {
                    final String inviteCode = invite.optString("invitationCode");
                    sendInvite(inviteCode);
                }
            }
        });
        apiClient.setReportErrors(true);
        apiClient.getInvitation(false);
    }

    /**
     * The mode must be stored before the request, because the response handler reads it.
     */
    void inviteByEmail() {
        inviteMode = 0;
        requestInviteCode();
    }
    void inviteBySms() {
        inviteMode = 1;
        requestInviteCode();
    }
    void inviteByShare() {
        inviteMode = 2;
        requestInviteCode();
    }
}
