/*
 * Keeps the email-update settings in static fields mirrored to the single row key=1 of the
 * emailUpdates table, and posts automatic messages through AutoMessageBuilder when a recording
 * starts, stops or resumes and as time, distance or split intervals complete. loadSettings fills
 * the settings fields from that row and has to run before the getters or send paths give
 * meaningful values; each setter assigns the field first and then writes the row.
 * onRecordingStateChanged creates a repeating timer whose ticks run sendIntervalUpdates, which
 * compares current split counts with per-trigger counters of what was already sent.
 * onRecordingStopped and reset cancel that timer, and sendEmail builds a plain-text file queued
 * through UploadFile.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Every member is static, so all settings, counters and the timer are shared by every caller in
 * the process.
 */
final class EmailUpdates
{
    /**
     * Master switch required by both isActive and isConfigured; only setEnabled and loadSettings
     * write it.
     */
    private static boolean sEnabled;
    private static boolean sSendOnStart;
    /**
     * Each Items string is a CSV list of MetricType4 entries read through MetricType4.parseList;
     * the setters store "" in place of null, while reset sets four of these lists to null.
     */
    private static String sSendOnStartItems;
    private static boolean sSendOnStop;
    private static String sSendOnStopItems;
    private static boolean sSendOnContinue;
    private static String sSendOnContinueItems;
    private static boolean sSendOnDone;
    private static String sSendOnDoneItems;
    /**
     * Off disables the time-based send; any other value selects the split that
     * RunModel.getSplitFor returns.
     */
    private static AnnouncementMode sSendAtTimeInterval;
    private static String sSendAtTimeIntervalItems;
    private static AnnouncementFrequency sSendAtDistanceInterval;
    private static String sSendAtDistanceIntervalItems;
    private static boolean sSendEndSplit;
    private static String sSendEndSplitItems;
    private static boolean sSendEndInterval;
    private static String sSendEndIntervalItems;
    /**
     * Recipient list; isConfigured is false while it is null or empty.
     */
    private static String sToList;
    private static boolean sPromptOnDone;
    private static boolean sIncludeSystem;
    /**
     * Created on demand by onRecordingStateChanged, then cancelled and cleared by
     * onRecordingStopped and reset.
     */
    private static RepeatingTimer sTimer;
    /**
     * Split counts already handled per trigger; a message goes out only when the current count is
     * above the stored one, and the stored value then jumps to that count, so a tick that finds
     * several new splits sends a single message.
     */
    private static int sTimeIntervalsSent;
    private static int sDistanceIntervalsSent;
    private static int sEndSplitsSent;

    /**
     * Plain reads of the cached fields; they reflect the row only after loadSettings or the
     * matching setter.
     */
    static AnnouncementFrequency getSendAtDistanceInterval() { return sSendAtDistanceInterval; }
    static String getSendAtDistanceIntervalItems() { return sSendAtDistanceIntervalItems; }
    static AnnouncementMode getSendAtTimeInterval() { return sSendAtTimeInterval; }
    static String getSendAtTimeIntervalItems() { return sSendAtTimeIntervalItems; }
    static boolean getSendOnContinue() { return sSendOnContinue; }
    static String getSendOnContinueItems() { return sSendOnContinueItems; }
    static boolean getSendOnDone() { return sSendOnDone; }
    static String getSendOnDoneItems() { return sSendOnDoneItems; }
    static boolean getSendOnStart() { return sSendOnStart; }
    static String getSendOnStartItems() { return sSendOnStartItems; }
    static boolean getSendOnStop() { return sSendOnStop; }
    static String getSendOnStopItems() { return sSendOnStopItems; }
    static boolean getSendEndSplit() { return sSendEndSplit; }
    static String getSendEndSplitItems() { return sSendEndSplitItems; }
    static boolean getSendEndInterval() { return sSendEndInterval; }
    static String getSendEndIntervalItems() { return sSendEndIntervalItems; }

    /**
     * Assigns the flag, persists it, and only when enabling asks
     * EmailMailboxStore.notifyIfChanged; disabling just persists.
     */
    static void setEnabled(final boolean enabled) {
        sEnabled = enabled;
        // The field is already assigned before the UPDATE runs, so memory holds the new value
        // whatever the statement does; every setter here follows this order.
        SqlStatement stmt = new SqlStatement("UPDATE emailUpdates SET emailUpdatesEnabled=? WHERE key=1");
        stmt.bindBoolean(enabled);
        stmt.step();
        stmt.close();
        if (enabled) {
            EmailMailboxStore.notifyIfChanged();
        }
    }

    static void setIncludeSystem(final boolean includeSystem) {
        sIncludeSystem = includeSystem;
        SqlStatement stmt = new SqlStatement("UPDATE emailUpdates SET includeSystem=? WHERE key=1");
        stmt.bindBoolean(sIncludeSystem);
        stmt.step();
        stmt.close();
    }

    static void setPromptOnDone(final boolean promptOnDone) {
        sPromptOnDone = promptOnDone;
        SqlStatement stmt = new SqlStatement("UPDATE emailUpdates SET promptOnDone=? WHERE key=1");
        stmt.bindBoolean(sPromptOnDone);
        stmt.step();
        stmt.close();
    }

    /**
     * Persists the enum through getValue and, when not Off, reseeds the distance counter from the
     * run so far.
     */
    static void setSendAtDistanceInterval(final AnnouncementFrequency sendAtDistanceInterval) {
        sSendAtDistanceInterval = sendAtDistanceInterval;
        SqlStatement stmt = new SqlStatement("UPDATE emailUpdates SET sendAtDistanceInterval=? WHERE key=1");
        stmt.bindInt(sSendAtDistanceInterval.getValue());
        stmt.step();
        stmt.close();
        // Seeds the sent counter with floor(total / interval length), so only split counts above
        // it trigger sendDistanceUpdate; e.g. total 3.4 with length 1 gives 3. Setting Off leaves
        // the counter as it was.
        if (sSendAtDistanceInterval != AnnouncementFrequency.Off) {
            double total = RunModel.getDistanceTotal();
            double interval = AppUtils.distanceIntervalLength(sSendAtDistanceInterval, AppUtils.distanceMeasure);
            sDistanceIntervalsSent = (int)Math.floor(total / interval);
        }
    }

    /**
     * Null becomes "" before it is stored and persisted; the other item setters and setToList
     * apply the same rule.
     */
    static void setSendAtDistanceIntervalItems(String sendAtDistanceIntervalItems) {
        if (sendAtDistanceIntervalItems == null) {
            sendAtDistanceIntervalItems = "";
        }
        sSendAtDistanceIntervalItems = sendAtDistanceIntervalItems;
        SqlStatement stmt = new SqlStatement("UPDATE emailUpdates SET sendAtDistanceIntervalItems=? WHERE key=1");
        stmt.bindString(sSendAtDistanceIntervalItems);
        stmt.step();
        stmt.close();
    }

    static void setSendAtTimeInterval(final AnnouncementMode sendAtTimeInterval) {
        sSendAtTimeInterval = sendAtTimeInterval;
        SqlStatement stmt = new SqlStatement("UPDATE emailUpdates SET sendAtTimeInterval=? WHERE key=1");
        stmt.bindInt(sSendAtTimeInterval.getValue());
        stmt.step();
        stmt.close();
        // Same seeding as the distance interval, using RunModel.getDistance() (0 when null)
        // divided by AppUtils.updateIntervalSeconds; e.g. 130 over 60 gives floor(2.16) = 2.
        if (sSendAtTimeInterval != AnnouncementMode.Off) {
            Double distance = RunModel.getDistance();
            double interval = AppUtils.updateIntervalSeconds(sSendAtTimeInterval);
            sTimeIntervalsSent = (int)Math.floor((distance != null ? distance.doubleValue() : 0) / interval);
        }
    }

    static void setSendAtTimeIntervalItems(String sendAtTimeIntervalItems) {
        if (sendAtTimeIntervalItems == null) {
            sendAtTimeIntervalItems = "";
        }
        sSendAtTimeIntervalItems = sendAtTimeIntervalItems;
        SqlStatement stmt = new SqlStatement("UPDATE emailUpdates SET sendAtTimeIntervalItems=? WHERE key=1");
        stmt.bindString(sSendAtTimeIntervalItems);
        stmt.step();
        stmt.close();
    }

    static void setSendEndInterval(final boolean sendEndInterval) {
        sSendEndInterval = sendEndInterval;
        SqlStatement stmt = new SqlStatement("UPDATE emailUpdates SET sendEndInterval=? WHERE key=1");
        stmt.bindBoolean(sSendEndInterval);
        stmt.step();
        stmt.close();
    }

    static void setSendEndIntervalItems(String sendEndIntervalItems) {
        if (sendEndIntervalItems == null) {
            sendEndIntervalItems = "";
        }
        sSendEndIntervalItems = sendEndIntervalItems;
        SqlStatement stmt = new SqlStatement("UPDATE emailUpdates SET sendEndIntervalItems=? WHERE key=1");
        stmt.bindString(sSendEndIntervalItems);
        stmt.step();
        stmt.close();
    }

    /**
     * Entry point used by the timer callback; it only delegates to the private interval checks.
     */
    static void sendDueUpdates() { sendIntervalUpdates(); }

    static void setSendEndSplit(final boolean sendEndSplit) {
        sSendEndSplit = sendEndSplit;
        SqlStatement stmt = new SqlStatement("UPDATE emailUpdates SET sendEndSplit=? WHERE key=1");
        stmt.bindBoolean(sSendEndSplit);
        stmt.step();
        stmt.close();
    }

    /**
     * Reads every settings column in one SELECT; the interval counters and the timer are not
     * touched here.
     */
    static void loadSettings()
    {
        AppLog.logMessage("EmailUpdates init");
        // Values are read by successive getter calls in SELECT order, so a new column has to be
        // added at the same position in both the query and the reads below.
        SqlStatement stmt = new SqlStatement("SELECT emailUpdatesEnabled, sendOnStart, sendOnStartItems, sendOnStop, sendOnStopItems, sendOnContinue, sendOnContinueItems, sendOnDone, sendOnDoneItems, sendAtTimeInterval, sendAtTimeIntervalItems, sendAtDistanceInterval, sendAtDistanceIntervalItems, sendEndSplit, sendEndSplitItems, sendEndInterval, sendEndIntervalItems, toList, promptOnDone, includeSystem FROM emailUpdates WHERE key=1");
        stmt.step();
        sEnabled = stmt.getBoolean();
        sSendOnStart = stmt.getBoolean();
        sSendOnStartItems = stmt.getString();
        sSendOnStop = stmt.getBoolean();
        sSendOnStopItems = stmt.getString();
        sSendOnContinue = stmt.getBoolean();
        sSendOnContinueItems = stmt.getString();
        sSendOnDone = stmt.getBoolean();
        sSendOnDoneItems = stmt.getString();
        sSendAtTimeInterval = AnnouncementMode.fromValue(stmt.getInt());
        sSendAtTimeIntervalItems = stmt.getString();
        sSendAtDistanceInterval = AnnouncementFrequency.fromValue(stmt.getInt());
        sSendAtDistanceIntervalItems = stmt.getString();
        sSendEndSplit = stmt.getBoolean();
        sSendEndSplitItems = stmt.getString();
        sSendEndInterval = stmt.getBoolean();
        sSendEndIntervalItems = stmt.getString();
        sToList = stmt.getString();
        sPromptOnDone = stmt.getBoolean();
        sIncludeSystem = stmt.getBoolean();
        stmt.close();
        // The text "-1" in the start items acts as a sentinel: resetDefaults then overwrites the
        // trigger flags, intervals and item lists in memory and in the row, leaving enabled,
        // recipients and include-system as loaded.
        if (sSendOnStartItems.equals("-1")) {
        	resetDefaults();
        }
        // One- to four-minute time intervals become five minutes in memory only; the column keeps
        // its value until setSendAtTimeInterval writes it.
        if (sSendAtTimeInterval == AnnouncementMode.Minutes1 || sSendAtTimeInterval == AnnouncementMode.Minutes2 || sSendAtTimeInterval == AnnouncementMode.Minutes3 || sSendAtTimeInterval == AnnouncementMode.Minutes4) {
            sSendAtTimeInterval = AnnouncementMode.Minutes5;
        }
    }

    static void setSendEndSplitItems(String sendEndSplitItems) {
        if (sendEndSplitItems == null) {
            sendEndSplitItems = "";
        }
        sSendEndSplitItems = sendEndSplitItems;
        SqlStatement stmt = new SqlStatement("UPDATE emailUpdates SET sendEndSplitItems=? WHERE key=1");
        stmt.bindString(sSendEndSplitItems);
        stmt.step();
        stmt.close();
    }

    /**
     * Clears the start, done, end-split and end-interval item lists to null and cancels the timer;
     * the other lists, flags and counters keep their values.
     */
    static void reset()
    {
        sSendOnStartItems = null;
        sSendOnDoneItems = null;
        sSendEndSplitItems = null;
        sSendEndIntervalItems = null;
        if (sTimer != null) {
            sTimer.cancel();
            sTimer = null;
        }
    }

    static void setSendOnContinue(final boolean sendOnContinue) {
        sSendOnContinue = sendOnContinue;
        SqlStatement stmt = new SqlStatement("UPDATE emailUpdates SET sendOnContinue=? WHERE key=1");
        stmt.bindBoolean(sSendOnContinue);
        stmt.step();
        stmt.close();
    }

    /**
     * Sends only when send is true, demo mode is off, the selected activity is not offline-enabled
     * and ShareActivity returns a non-empty recipient string.
     */
    static void sendDoneEmail(final boolean send) {
        if (send && !AppUtils.demoEnabled && !Activity2.isSelectedOfflineEnabled()) {
            String to = ShareActivity.getSharedEmails();
            if (to != null && to.length() > 0) {
                int runId = RunModel.getRunId();
                // Passes the indexed builder's title as the body argument and the run title as the
                // subject argument of sendEmail, with the OnDone event selecting the file name.
                EmailUpdates.sendEmail(AutoMessageBuilder.createIndexed(runId, ShareType.Email, LapEvent.OnDone).getTitle(), RunStore.buildRunTitle(runId, ViewType.Run), to, LapEvent.OnDone);
            }
        }
    }

    static void setSendOnDone(final boolean sendOnDone) {
        sSendOnDone = sendOnDone;
        SqlStatement stmt = new SqlStatement("UPDATE emailUpdates SET sendOnDone=? WHERE key=1");
        stmt.bindBoolean(sSendOnDone);
        stmt.step();
        stmt.close();
    }

    static void setSendOnContinueItems(String sendOnContinueItems) {
        if (sendOnContinueItems == null) {
            sendOnContinueItems = "";
        }
        sSendOnContinueItems = sendOnContinueItems;
        SqlStatement stmt = new SqlStatement("UPDATE emailUpdates SET sendOnContinueItems=? WHERE key=1");
        stmt.bindString(sSendOnContinueItems);
        stmt.step();
        stmt.close();
    }

    /**
     * Reports whether any configured trigger is on and its item list contains MapLink, checking
     * start, stop, continue, done, time, distance, end split and end interval in that order.
     */
    static boolean hasTriggerDue() {
        boolean ret = false;
        final boolean configured = isConfigured();
        // Each check runs only while nothing has matched yet, and an enabled trigger counts only
        // when hasMapLink finds MapLink in its list.
        if (configured && !ret) {
            ret = getSendOnStart() && hasMapLink(LapEvent.OnStart);
        }
        if (configured && !ret) {
            ret = getSendOnStop() && hasMapLink(LapEvent.OnStop);
        }
        if (configured && !ret) {
            ret = getSendOnContinue() && hasMapLink(LapEvent.OnContinue);
        }
        if (configured && !ret) {
            ret = getSendOnDone() && hasMapLink(LapEvent.OnDone);
        }
        if (configured && !ret) {
            ret = getSendAtTimeInterval() != AnnouncementMode.Off && hasMapLink(LapEvent.AtTimeInterval);
        }
        if (configured && !ret) {
            ret = getSendAtDistanceInterval() != AnnouncementFrequency.Off && hasMapLink(LapEvent.AtDistanceInterval);
        }
        if (configured && !ret) {
            ret = getSendEndSplit() && hasMapLink(LapEvent.EndSplit);
        }
        if (configured && !ret) {
            ret = getSendEndInterval() && hasMapLink(LapEvent.EndInterval);
        }
        // Even when not configured, a pending registration email makes the result depend on
        // whether the done list has MapLink.
        if (!ret && RegisterActivity.getPendingEmail() != null) {
            ret = hasMapLink(LapEvent.OnDone);
        }
        return ret;
    }

    /**
     * Same chain as hasTriggerDue but without the done trigger and without the
     * pending-registration fallback.
     */
    static boolean hasTriggerEnabled() {
        boolean ret = false;
        final boolean configured = isConfigured();
        if (configured && !ret) {
            ret = getSendOnStart() && hasMapLink(LapEvent.OnStart);
        }
        if (configured && !ret) {
            ret = getSendOnStop() && hasMapLink(LapEvent.OnStop);
        }
        if (configured && !ret) {
            ret = getSendOnContinue() && hasMapLink(LapEvent.OnContinue);
        }
        if (configured && !ret) {
            ret = getSendAtTimeInterval() != AnnouncementMode.Off && hasMapLink(LapEvent.AtTimeInterval);
        }
        if (configured && !ret) {
            ret = getSendAtDistanceInterval() != AnnouncementFrequency.Off && hasMapLink(LapEvent.AtDistanceInterval);
        }
        if (configured && !ret) {
            ret = getSendEndSplit() && hasMapLink(LapEvent.EndSplit);
        }
        if (configured && !ret) {
            ret = getSendEndInterval() && hasMapLink(LapEvent.EndInterval);
        }
        return ret;
    }

    static void setSendOnDoneItems(String sendOnDoneItems) {
        if (sendOnDoneItems == null) {
            sendOnDoneItems = "";
        }
        sSendOnDoneItems = sendOnDoneItems;
        SqlStatement stmt = new SqlStatement("UPDATE emailUpdates SET sendOnDoneItems=? WHERE key=1");
        stmt.bindString(sSendOnDoneItems);
        stmt.step();
        stmt.close();
    }

    /**
     * Parses the event's item list and stops at the first CSVLink; hasFitLink, hasGpxLink,
     * hasMapLink and hasTcxLink differ only in the entry they look for.
     */
    static boolean hasCsvLink(LapEvent event) {
        boolean ret = false;
        String items = getItemsFor(event);
        for (MetricType4 m : MetricType4.parseList(items)) {
            if (m == MetricType4.CSVLink) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    static void setSendOnStart(final boolean sendOnStart) {
        sSendOnStart = sendOnStart;
        SqlStatement stmt = new SqlStatement("UPDATE emailUpdates SET sendOnStart=? WHERE key=1");
        stmt.bindBoolean(sSendOnStart);
        stmt.step();
        stmt.close();
    }

    static void setSendOnStartItems(String sendOnStartItems) {
        if (sendOnStartItems == null) {
            sendOnStartItems = "";
        }
        sSendOnStartItems = sendOnStartItems;
        SqlStatement stmt = new SqlStatement("UPDATE emailUpdates SET sendOnStartItems=? WHERE key=1");
        stmt.bindString(sSendOnStartItems);
        stmt.step();
        stmt.close();
    }

    static boolean hasFitLink(LapEvent event) {
        boolean ret = false;
        String items = getItemsFor(event);
        for (MetricType4 m : MetricType4.parseList(items)) {
            if (m == MetricType4.FITLink) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    static void setSendOnStop(final boolean sendOnStop) {
        sSendOnStop = sendOnStop;
        SqlStatement stmt = new SqlStatement("UPDATE emailUpdates SET sendOnStop=? WHERE key=1");
        stmt.bindBoolean(sSendOnStop);
        stmt.step();
        stmt.close();
    }

    static boolean hasGpxLink(LapEvent event) {
        boolean ret = false;
        String items = getItemsFor(event);
        for (MetricType4 m : MetricType4.parseList(items)) {
            if (m == MetricType4.GPXLink) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    static void setSendOnStopItems(String sendOnStopItems) {
        if (sendOnStopItems == null) {
            sendOnStopItems = "";
        }
        sSendOnStopItems = sendOnStopItems;
        SqlStatement stmt = new SqlStatement("UPDATE emailUpdates SET sendOnStopItems=? WHERE key=1");
        stmt.bindString(sSendOnStopItems);
        stmt.step();
        stmt.close();
    }

    static boolean hasMapLink(LapEvent event) {
        boolean ret = false;
        String items = getItemsFor(event);
        for (MetricType4 m : MetricType4.parseList(items)) {
            if (m == MetricType4.MapLink) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    static void setToList(String toList) {
        if (toList == null) {
            toList = "";
        }
        sToList = toList;
        SqlStatement stmt = new SqlStatement("UPDATE emailUpdates SET toList=? WHERE key=1");
        stmt.bindString(sToList);
        stmt.step();
        stmt.close();
    }

    static boolean hasTcxLink(LapEvent event) {
        boolean ret = false;
        String items = getItemsFor(event);
        for (MetricType4 m : MetricType4.parseList(items)) {
            if (m == MetricType4.TCXLink) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    static boolean isEnabled() { return sEnabled; }

    /**
     * resume true continues a recording and false starts one; in both cases the shared timer is
     * created once, with interval argument 5.0, and each fire runs sendDueUpdates.
     */
    static void onRecordingStateChanged(final boolean resume) {
        if (sTimer == null) {
            sTimer = new RepeatingTimer(5.0, new RepeatingTimer.TimerListener() {
                @Override
                void onFire(RepeatingTimer timer) {
                    sendDueUpdates();
                }
            });
        }
        // On resume the counters are seeded from splits already completed, so the first tick does
        // not resend them; a null time split counts as 0, while the distance and current splits
        // are used without a null check.
        if (resume) {
            RunModel.DistanceSplit timeSplit = RunModel.getSplitFor(sSendAtTimeInterval);
            RunModel.DistanceSplit distanceSplit = RunModel.getDistanceSplit(sSendAtDistanceInterval);
            RunModel.DistanceSplit endSplit = RunModel.getDistanceSplitCurrent();
            sTimeIntervalsSent = (timeSplit != null ? timeSplit.getCount() : 0);
            sDistanceIntervalsSent = distanceSplit.getCount();
            sEndSplitsSent = endSplit.getCount();
            if (isConfigured() && getSendOnContinue()) {
                AutoMessageBuilder msg = AutoMessageBuilder.createDefault(ShareType.Email, LapEvent.OnContinue);
                msg.postAutoMessage();
            }
        }
        else {
            // A fresh recording starts all counters at zero, so each later increase in split count
            // produces a message.
            sTimeIntervalsSent = 0;
            sDistanceIntervalsSent = 0;
            sEndSplitsSent = 0;
            if (isConfigured() && getSendOnStart()) {
                AutoMessageBuilder msg = AutoMessageBuilder.createDefault(ShareType.Email, LapEvent.OnStart);
                msg.postAutoMessage();
            }
        }
        // Whatever was posted above, AutoMessageBuilder.notifyStateChange runs only when
        // hasTriggerDue is true.
        if (hasTriggerDue()) {
            AutoMessageBuilder.notifyStateChange();
        }
    }

    /**
     * Unlike isConfigured, this does not require any recipients.
     */
    static boolean isActive() {
        return isEnabled() && !Activity2.isSelectedOfflineEnabled();
    }

    /**
     * Cancels and drops the timer before posting the stop message, so the next
     * onRecordingStateChanged builds a new one.
     */
    static void onRecordingStopped() {
        if (sTimer != null) {
            sTimer.cancel();
            sTimer = null;
        }
        if (isConfigured() && getSendOnStop()) {
            AutoMessageBuilder msg = AutoMessageBuilder.createDefault(ShareType.Email, LapEvent.OnStop);
            msg.postAutoMessage();
        }
        if (hasTriggerDue()) {
            AutoMessageBuilder.notifyStateChange();
        }
    }

    /**
     * Gate for each automatic send: enabled, the selected activity not offline-enabled, and a
     * non-empty recipient list.
     */
    static boolean isConfigured() {
        return isEnabled() && !Activity2.isSelectedOfflineEnabled() && sToList != null && sToList.length() > 0;
    }

    /**
     * Writes the message as a text file for upload and records it locally; nothing happens when no
     * recipients resolve.
     */
    static void sendEmail(String body, String subject, String to, LapEvent event) {
        // A null to falls back to the stored list; an empty string, passed or stored, sends
        // nothing.
        if (to == null) {
            to = getToList();
        }
        if (to != null && to.length() > 0)
        {
            // Message layout is a To line, a Subject line, a blank line, the body and a trailing
            // newline.
            String data = "";
            data = data.concat(AppUtils.format("To: %s\n", to));
            data = data.concat(AppUtils.format("Subject: %s\n\n", subject));
            data = data.concat(body);
            data = data.concat("\n");
            byte[] content = AppUtils.toBytes(data);
            // EndSplit, EndInterval and any other event keep the unknown-email file name.
            String blobId = "emailUpdatesUnknownEmail.txt";
            switch (event) {
                case OnStart:
                    blobId = "emailUpdatesOnStartEmail.txt";
                    break;
                case OnStop:
                    blobId = "emailUpdatesOnStopEmail.txt";
                    break;
                case OnContinue:
                    blobId = "emailUpdatesOnContinueEmail.txt";
                    break;
                case AtTimeInterval:
                    blobId = "emailUpdatesAtTimeIntervalEmail.txt";
                    break;
                case AtDistanceInterval:
                    blobId = "emailUpdatesAtDistanceIntervalEmail.txt";
                    break;
                case OnDone:
                    blobId = "emailUpdatesOnDoneEmail.txt";
                    break;
            }
            // Queues the file, then pushes pending uploads and resumes all, records the message in
            // EmailMailboxStore, stores the send time under shareEmailUpdatesTime and logs an
            // analytics event.
            UploadFile.sendDataFile(blobId, content);
            UploadFile.uploadPending();
            UploadFile.resumeAll();
            EmailMailboxStore.addMessage(body, subject, to);
            AppSettings.putTimeSetting(TimePoint.now(), "shareEmailUpdatesTime");
            Analytics.logEvent("ab_share_email_updates");
        }
    }

    /**
     * Checks the time, distance and end-split triggers in that order on each tick; end-interval
     * messages are not polled here and are posted only by sendEndIntervalUpdate.
     */
    private static void sendIntervalUpdates() {
        if (isConfigured() && sSendAtTimeInterval != AnnouncementMode.Off) {
            sendTimeUpdate();
        }
        if (isConfigured() && sSendAtDistanceInterval != AnnouncementFrequency.Off) {
            sendDistanceUpdate();
        }
        if (isConfigured() && getSendEndSplit()) {
            sendEndSplitUpdate();
        }
    }

    /**
     * Returns the stored list for the event, null for any event not listed, and null for the four
     * lists reset clears until they are set again.
     */
    static String getItemsFor(LapEvent event) {
        String ret = null;
        switch (event) {
            case OnStart:
                ret = getSendOnStartItems();
                break;
            case OnStop:
                ret = getSendOnStopItems();
                break;
            case OnContinue:
                ret = getSendOnContinueItems();
                break;
            case AtTimeInterval:
                ret = getSendAtTimeIntervalItems();
                break;
            case AtDistanceInterval:
                ret = getSendAtDistanceIntervalItems();
                break;
            case OnDone:
                ret = getSendOnDoneItems();
                break;
            case EndSplit:
                ret = getSendEndSplitItems();
                break;
            case EndInterval:
                ret = getSendEndIntervalItems();
                break;
        }
        return ret;
    }

    static String getToList() { return sToList; }

    /**
     * True when the stored list is non-empty; otherwise true only if a registered email exists and
     * its every-run flag is set.
     */
    static boolean hasRecipients() {
        boolean ret = false;
        String to = getToList();
        if (to != null && to.length() > 0) {
            ret = true;
        }
        if (!ret) {
            String email = RegisterActivity.loadEmailAddress();
            boolean everyRun = RegisterActivity.loadEmailEveryRun();
            if (email != null && email.length() > 0) {
                ret = everyRun;
            }
        }
        return ret;
    }

    /**
     * Formats the localized EmailUpdatesSubjectFmt pattern with the app name as its single
     * argument.
     */
    static String buildSubject() {
        String fmt = AppUtils.localize("EmailUpdatesSubjectFmt");
        String appName = AppUtils.getAppName();
        String subject = AppUtils.format(fmt, appName);
        return subject;
    }

    static String normalizeRecipients(String to) {
        to = to.replace(",", " ");
        to = to.replace(";", " ");
        to = AppUtils.collapseWhitespace(to);
        final int length = to.length();
        // length is read once, which holds because replaceRange swaps one character for one; after
        // an @ the inner loop moves i to the replaced separator or the end, and the outer loop
        // resumes past it.
        for (int i = 0; i < length; i++) {
            String ch = AppUtils.substringFrom(to, IntPair.of(i, 1));
            if (ch.equals("@")) {
                // Turn the first whitespace after the address into a separator
                while (++i < length) {
                    String ch2 = AppUtils.substringFrom(to, IntPair.of(i, 1));
                    if (ch2.equals(" ") || ch2.equals("\n") || ch2.equals("\t")) {
                        to = AppUtils.replaceRange(to, IntPair.of(i, 1), ",");
                        break;
                    }
                }
            }
        }
        // Doubled or leading commas leave empty parts; these are removed, with i-- rechecking the
        // slot the removal shifted, and the rest are trimmed.
        String[] parts = to.split(",");
        ArrayList<String> lst = new ArrayList<String>(Arrays.asList(parts));
        for (int i = 0; i < lst.size(); i++) {
            String blank2 = lst.get(i);
            if (blank2 == null || blank2.length() == 0) {
                lst.remove(i);
                i--;
            }
            else {
                lst.set(i, AppUtils.trim(blank2));
            }
        }
        to = AppUtils.join(lst, ", ");
        return to;
    }

    /**
     * Posts one distance-interval message when the split count has grown past the stored counter,
     * then remembers the new count.
     */
    private static void sendDistanceUpdate() {
        RunModel.DistanceSplit distanceSplit = RunModel.getDistanceSplit(sSendAtDistanceInterval);
        int completed = distanceSplit.getCount();
        if (completed > sDistanceIntervalsSent) {
            sDistanceIntervalsSent = completed;
            AutoMessageBuilder msg = AutoMessageBuilder.createDefault(ShareType.Email, LapEvent.AtDistanceInterval);
            double rawDistance = distanceSplit.getLength();
            // Snaps the total down to a whole number of split lengths, e.g. total 2350 with length
            // 1000 gives floor(2.35) * 1000 = 2000, and passes it to setTime.
            double distance = Math.floor(RunModel.getDistanceTotal() / rawDistance) * rawDistance;
            msg.setTime(distance);
            ValueSource twelfthDataSource = RunStore.dataList(RunModel.getRunId());
            if (twelfthDataSource != null) {
                // countAtDistance of the snapped value goes to setDistance and is replaced by
                // RunModel.getDistance() when larger; without run data neither call is made.
                double secondsAtDistance = twelfthDataSource.countAtDistance(distance);
                msg.setDistance(secondsAtDistance);
                Double runTime = RunModel.getDistance();
                if (runTime != null && secondsAtDistance > runTime.doubleValue()) {
                    msg.setDistance(runTime.doubleValue());
                }
            }
            msg.postAutoMessage();
        }
    }

    /**
     * Same flow as sendDistanceUpdate, but over the current split with its own counter, and the
     * message is marked with setIsMedian(true).
     */
    private static void sendEndSplitUpdate() {
        RunModel.DistanceSplit distanceSplit = RunModel.getDistanceSplitCurrent();
        int completed = distanceSplit.getCount();
        if (completed > sEndSplitsSent) {
            sEndSplitsSent = completed;
            AutoMessageBuilder msg = AutoMessageBuilder.createDefault(ShareType.Email, LapEvent.EndSplit);
            double rawDistance = distanceSplit.getLength();
            double distance = Math.floor(RunModel.getDistanceTotal() / rawDistance) * rawDistance;
            msg.setTime(distance);
            ValueSource twelfthDataSource = RunStore.dataList(RunModel.getRunId());
            if (twelfthDataSource != null) {
                double secondsAtDistance = twelfthDataSource.countAtDistance(distance);
                Double runTime = RunModel.getDistance();
                msg.setDistance(secondsAtDistance);
                if (runTime != null && secondsAtDistance > runTime.doubleValue()) {
                    msg.setDistance(runTime.doubleValue());
                }
            }
            msg.setIsMedian(true);
            msg.postAutoMessage();
        }
    }

    /**
     * Nothing happens when getSplitFor returns null for the current mode.
     */
    private static void sendTimeUpdate() {
        RunModel.DistanceSplit timeSplit = RunModel.getSplitFor(sSendAtTimeInterval);
        if (timeSplit != null)
        {
            int completed = timeSplit.getCount();
            if (completed > sTimeIntervalsSent) {
                sTimeIntervalsSent = completed;
                AutoMessageBuilder msg = AutoMessageBuilder.createDefault(ShareType.Email, LapEvent.AtTimeInterval);
                Double runDistance = RunModel.getDistance();
                if (runDistance != null) {
                    double rawTime = timeSplit.getLength();
                    // E.g. RunModel.getDistance() 130 with split length 60 gives floor(2.16) * 60
                    // = 120 for setDistance; distanceOffsetAtCount(120) then goes to setTime,
                    // capped at RunModel.getDistanceTotal(). A null getDistance posts the message
                    // with none of these set.
                    double time = Math.floor(runDistance / rawTime) * rawTime;
                    msg.setDistance(time);
                    ValueSource twelfthDataSource = RunStore.dataList(RunModel.getRunId());
                    if (twelfthDataSource != null) {
                        double distanceAtSecondCount = twelfthDataSource.distanceOffsetAtCount(time);
                        msg.setTime(distanceAtSecondCount);
                        double elapsedTime = RunModel.getDistanceTotal();
                        if (distanceAtSecondCount > elapsedTime) {
                            msg.setTime(elapsedTime);
                        }
                    }
                }
                msg.postAutoMessage();
            }
        }
    }

    static boolean getIncludeSystem() { return sIncludeSystem; }

    static boolean getPromptOnDone() { return sPromptOnDone; }

    /**
     * Each setter persists, so this issues one UPDATE per value: start and done on, all else off,
     * continue reusing the stop list and the distance interval reusing the time-interval list.
     */
    static void resetDefaults()
    {
        setSendOnStart(true);
        setSendOnStop(false);
        setSendOnContinue(false);
        setSendOnDone(true);
        setSendAtTimeInterval(AnnouncementMode.Off);
        setSendAtDistanceInterval(AnnouncementFrequency.Off);
        setPromptOnDone(false);
        setSendEndSplit(false);
        setSendEndInterval(false);
        String sendOnStartItems = MetricType4.toCsv(MetricType4.Route, MetricType4.MapLink, MetricType4.Notes);
        String sendOnStopItems = MetricType4.toCsv(MetricType4.Route, MetricType4.MapLink, MetricType4.RunTime, MetricType4.StoppedTime, MetricType4.Distance, MetricType4.AverageSpeedPace, MetricType4.FastestSpeedPace, MetricType4.FromAnyBMWTime, MetricType4.Ascent, MetricType4.Descent, MetricType4.Calories, MetricType4.Notes);
        String sendOnDoneItems = MetricType4.toCsv(MetricType4.Route, MetricType4.MapLink, MetricType4.RunTime, MetricType4.StoppedTime, MetricType4.Distance, MetricType4.AverageSpeedPace, MetricType4.FastestSpeedPace, MetricType4.FromAnyBMWTime, MetricType4.Ascent, MetricType4.Descent, MetricType4.Calories, MetricType4.Notes);
        String sendAtTimeIntervalItems = MetricType4.toCsv(MetricType4.Route, MetricType4.MapLink, MetricType4.RunTime, MetricType4.StoppedTime, MetricType4.Distance, MetricType4.SpeedPace, MetricType4.AverageSpeedPace, MetricType4.FastestSpeedPace, MetricType4.FromAnyBMWTime, MetricType4.Ascent, MetricType4.Descent, MetricType4.Calories, MetricType4.Notes);
        String sendEndSplitItems = MetricType4.toCsv(MetricType4.CurrentSplitAverageSpeedPace, MetricType4.Notes);
        String sendEndIntervalItems = MetricType4.toCsv(MetricType4.CurrentIntervalAverageSpeedPace, MetricType4.Notes);
        setSendOnStartItems(sendOnStartItems);
        setSendOnStopItems(sendOnStopItems);
        setSendOnContinueItems(sendOnStopItems);
        setSendOnDoneItems(sendOnDoneItems);
        setSendAtTimeIntervalItems(sendAtTimeIntervalItems);
        setSendAtDistanceIntervalItems(sendAtTimeIntervalItems);
        setSendEndSplitItems(sendEndSplitItems);
        setSendEndIntervalItems(sendEndIntervalItems);
    }

    /**
     * Passes the caller's values straight through, distance to setDistance and time to setTime,
     * flagged as an interval; with no counter, each call while configured and enabled posts a
     * message.
     */
    static void sendEndIntervalUpdate(final double distance, final double time) {
        if (isConfigured() && getSendEndInterval()) {
            AutoMessageBuilder msg = AutoMessageBuilder.createDefault(ShareType.Email, LapEvent.EndInterval);
            msg.setDistance(distance);
            msg.setTime(time);
            msg.setIsInterval(true);
            msg.postAutoMessage();
        }
    }

    static String getUnsetValue() { return null; }
}
