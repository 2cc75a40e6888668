/*
 * Keeps e-mail update messages both in a database table and in an in-memory list ordered newest
 * first. load() has to run before addMessage(), which prepends to that list; unload() drops the
 * list. Each add fires a change notification and trims the table to the newest 50 rows.
 * getMessages() hands out a copy only while EmailUpdates is active.
 */
package com.lanteza.meter;

import java.util.ArrayList;

final class EmailMailboxStore {

    private static ArrayList<SplitRecord> mailbox = null;

    static void addMessage(String msg, String subject, String recipients) {
        TimePoint timestamp = TimePoint.now();
        String sql = "INSERT INTO emailUpdatesMailbox(timestamp, subject, toList, message) VALUES (?, ?, ?, ?)";
        SqlStatement stmt = SqlStatement.getCached(sql);
        stmt.bindUtcDate(timestamp);
        stmt.bindString(subject);
        stmt.bindString(recipients);
        stmt.bindString(msg);
        stmt.step();
        // The new row's id becomes the record's index, tying the in-memory entry to its table row.
        int mid = SqlStatement.getLastInsertRowId();
        stmt.resetAndDeactivate();
        SplitRecord record = new SplitRecord();
        record.setIndex(mid);
        record.setSample(timestamp);
        record.setName(subject);
        record.setLabel(recipients);
        record.setDescription(msg);
        mailbox.add(0, record);
        NotificationCenter.fire("EmailUpdatesMailboxUpdatedNotification");
        // keep only the newest 50 messages
        sql = "SELECT messageID FROM emailUpdatesMailbox ORDER BY messageID DESC LIMIT ?";
        stmt = SqlStatement.getCached(sql);
        stmt.bindInt(50);
        // The query returns the newest ids in descending order, so after the loop before holds the
        // 50th newest id and i counts the rows read. For example, ids 1 to 60 leave before at 11,
        // and the delete removes ids 1 to 10.
        int i = 0;
        int before = 0;
        while (stmt.step()) {
            before = stmt.getInt();
            i++;
        }
        stmt.resetAndDeactivate();
        if (i >= 50) {
            sql = "DELETE FROM emailUpdatesMailbox WHERE messageID < ?";
            stmt = SqlStatement.getCached(sql);
            stmt.bindInt(before);
            stmt.step();
            stmt.resetAndDeactivate();
        }
    }

    static void load() {
        AppLog.logMessage("EmailUpdatesMailbox init");
        mailbox = new ArrayList<SplitRecord>();
        SqlStatement stmt = new SqlStatement("SELECT messageID, timestamp, subject, toList, message FROM emailUpdatesMailbox ORDER BY messageID");
        while (stmt.step()) {
            SplitRecord record = new SplitRecord();
            record.setIndex(stmt.getInt());
            record.setSample(stmt.getDateUtc());
            record.setName(stmt.getString());
            record.setLabel(stmt.getString());
            record.setDescription(stmt.getString());
            // Rows arrive in ascending id order and each record goes to the front, so the list
            // ends up newest first, matching addMessage().
            if (mailbox.size() > 0) {
                mailbox.add(0, record);
            } else {
                mailbox.add(record);
            }
        }
        stmt.close();
    }

    static void unload() {
        mailbox = null;
    }

    static ArrayList<SplitRecord> getMessages() {
        if (!EmailUpdates.isActive()) {
            return null;
        }
        if (mailbox != null) {
            // Callers get their own list, so adding or removing entries does not touch the stored
            // one. The records themselves are shared.
            return new ArrayList<SplitRecord>(mailbox);
        }
        return null;
    }

    static void notifyIfChanged() {
        if (!EmailUpdates.isActive()) {
            return;
        }
        // Fires the same notification as addMessage(), but only while EmailUpdates is active.
        NotificationCenter.fire("EmailUpdatesMailboxUpdatedNotification");
    }

}
