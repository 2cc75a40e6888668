/*
 * Decides which friends step to take next, at most one per call: the connect screen, accepting a
 * pending invitation on an activity, or jumping to a run. processPendingInvitation returns whether
 * a step was taken. setAccept and setPrompted feed flags into its checks, and the accept
 * notification reruns it.
 */
package com.lanteza.meter;

final class FriendsInvitationWatcher {
   private boolean acceptPending;
   private boolean promptShown;
   private boolean staleCleared;
   private boolean connectShown;

   /**
    * Reacts only to the accept notification key, by rerunning the check.
    */
   private ValueSink invitationListener = new ValueSink() {
      @Override
      public void put(String key, Object value) {
         switch (key) {
            case "FriendsAcceptInvitationNotification":
               processPendingInvitation();
               break;
         }
      }
   };

   boolean processPendingInvitation() {
      boolean shown = false;
      boolean friendsReady = FriendsManager.isFriendsReady();
      if (!staleCleared) {
         if (friendsReady) {
            FriendsManager.refreshFriendsRequest();
         }
         staleCleared = false;
      }
      // Besides readiness, UI and setup, the connect screen needs a reason: a linked Azure
      // account, an earlier prompt or a pending invite. connectShown limits it to once per
      // watcher.
      if (!connectShown &&
                !friendsReady &&
                FriendsManager.isUIEnabled() &&
                MeterApplication.isSetupFinished() &&
                (FriendsManager.isAzureLinked() || promptShown || FriendInvitation.hasPendingInvite())) {
         FriendsConnectActivity.checkInvitation();
         connectShown = true;
         shown = true;
      }
      // Acceptance runs on a queued activity, and the subscription lets the accept notification
      // start another check.
      if (!shown && friendsReady && FriendInvitation.hasPendingInvite()) {
         NotificationCenter.subscribe("FriendsAcceptInvitationNotification", invitationListener);

         MeterBaseActivity.queueActivityRun(new MeterBaseActivity.ActivityRunAction() {
            @Override
            void run(MeterBaseActivity activity) {
               FriendInvitation invitation = new FriendInvitation();
               invitation.acceptInvitation(activity);
            }
         });
         shown = true;
      }
      // handleJumpToRun is only asked when nothing else was shown.
      if (!shown && acceptPending && friendsReady && FriendsManager.handleJumpToRun()) {
         shown = true;
      }
      return shown;
   }

   void setAccept(boolean inviteExists) {
      acceptPending = inviteExists;
   }

   void setPrompted(boolean shown) {
      promptShown = shown;
   }
}
