package app.device;

import units.TimePeriod;
import app.logging.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Single worker thread that sends one command at a time, waits for its confirmation or timeout,
 * and retries per maxAttempts. The pending list is served before the retry list.
 */
public final class CommandQueue {

    /**
     * Idle sleep and the polling step while awaiting a response; enqueue and confirmCommand
     * interrupt it to wake the worker early.
     */
    private static final int IDLE_MS = 1000;

    public enum CommandStatus {
        /** Sent ok, will check result. */
        SENT_OK,
        /** Send failed, may try again. */
        SEND_FAIL,
        /** Sent ok, but repeat command */
        SEND_OK_BUT_REPEAT,
        /** Sent failed, no more tries. */
        SEND_FAIL_DONE,
        /** Sent ok, no more tries. */
        SENT_OK_DONE;
    }
    /**
     * All fields are guarded by locking this object. doneKeys holds keys that failed in the
     * current pass, so other commands with those keys are skipped until every eligible command has
     * been tried.
     */
    private static class QueueState {
        Command current;
        final List<Command> pending = new ArrayList<>();
        final List<Command> retry = new ArrayList<>();
        final Set<Object> doneKeys = new HashSet<>();
        boolean stopped = false;
    }
    private final QueueState mQueueState = new QueueState();
    private final Thread mWorker;
    private final String mName;

    /**
     * Should represent a request.
     * The command may be run more than once if it fails ({@link #maxAttempts} greater than one).
     * Commands with a {@link #group} can be checked or removed
     * using {@link CommandQueue#hasCommand(Object, Object)} and {@link CommandQueue#removeMatching(Object, Object)}
     */
    public static abstract class Command {

        private final Object key;
        private final Object type;
        private final Object qualifier;
        private final Object group;
        private final int timeoutMs;
        private final int maxAttempts;

        private int attempts;
        /**
         * Null means no response yet; reset before each retry so a stale result is not read.
         */
        private Boolean confirmation;
        private Object response;

        private synchronized Boolean getConfirmation() {
            return confirmation;
        }
        private synchronized void clearConfirmation() {
            confirmation = null;
            response = null;
        }
        private synchronized void confirm(boolean trueConfirmation, Object response) {
            this.confirmation = trueConfirmation;
            this.response = response;
        }

        /**
         * @param key see {@link #key}
         * @param type see {@link #type}
         * @param qualifier see {@link #qualifier}
         * @param group see {@link #group}
         * @param timeoutMs see {@link #timeoutMs}
         * @param maxAttempts see {@link #maxAttempts}
         */
        protected Command(Object key, Object type, Object qualifier, Object group, int timeoutMs, int maxAttempts) {
            this.key = key;
            this.type = type;
            this.qualifier = qualifier;
            this.group = group;
            this.timeoutMs = timeoutMs;
            this.maxAttempts = maxAttempts;
        }

        public abstract CommandStatus sendIt();

        /** Response notification, runs on the worker thread */
        protected void onResponse(Object response) {}

        /** Notification after the last failed attempt, runs on the worker thread */
        protected void onFinalFailure() {}

        /**
         * Called by queue worker to check for new attempts.
         * @return {@link #attempts}
         */
        public synchronized int nextAttempt() {
            // Counts calls, including SEND_OK_BUT_REPEAT sends, so those also use up maxAttempts.
            return ++attempts;
        }

        /**
         * Identity only; use {@link #matches(Command)} to compare contents.
         */
        @Override
        public final boolean equals(Object o) {
            // Final identity equality keeps list remove() removing this exact instance, not a
            // matching one.
            return super.equals(o);
        }

        @Override
        public final int hashCode() {
            return super.hashCode();
        }

        /**
         * If {@link #key}, {@link #type} and {@link #qualifier} are the same.
         * Handy for replacing a command with another of the same {@link #key}, {@link #type} and {@link #qualifier}.
         * @see CommandQueue#enqueue(boolean, Command)
         */
        public boolean matches(Command other) {
            // Key and type must be non-null; qualifier may be null, and null only matches null.
            if (other == null) return false;
            if (this.equals(other)) return true; // same object
            if (!this.key.equals(other.key)) return false;
            if (!this.type.equals(other.type)) return false;
            if (this.qualifier != null ? !this.qualifier.equals(other.qualifier) : other.qualifier != null) return false;
            return true;
        }

        /** Convenience, @see #matches(Command) */
        public boolean matchesKey(Object key, Object type) {
            return this.key.equals(key) && this.type.equals(type);
        }

        @Override
        public String toString() {
            return key.toString() + ":" + type.toString();
        }
    }

    /**
     * @param queueTag name of queue
     */
    public CommandQueue(String queueTag) {
        mName = "CmdQueue-"+queueTag;
        mWorker = new Thread() {

            /**
             * Return on interrupt since interrupts may come in quick succession
             * and the thread may go into unnecessary sleep intervals.
             * Otherwise sleeps for {@link #IDLE_MS}.
             */
            private void idle(String subject) {
                // A pending interrupt is consumed and returns at once, so a wake-up that came
                // before the sleep is not lost.
                try {
                    if (Thread.interrupted()) {
                        return;
                    }
                    Thread.sleep(IDLE_MS);
                } catch (InterruptedException e) {
                }
            }

            @Override
            public void run() {
                while (true) {
                    // Checked only between commands; a stopped queue ends the thread after the
                    // current wait finishes.
                    if (isStopped()) return;
                    Command cmd = takeNext();
                    if (cmd == null) {
                        idle("nothing to do");
                        continue;
                    }
                    // The timeout counts from before sendIt(), so the send time is included in
                    // timeoutMs.
                    long startTimeMs = TimePeriod.nowMillis();
                    CommandStatus sts = cmd.sendIt();
                    int attemptNum = cmd.nextAttempt();
                    // With maxAttempts 3, attempts 1 and 2 may retry and attempt 3 is final;
                    // maxAttempts of 0 or 1 gives a single try.
                    boolean noMoreAttempts = attemptNum >= cmd.maxAttempts;
                    switch (sts) {
                        case SENT_OK_DONE:
                            Logger.logCommandNote(mName, ">>", cmd, attemptNum, "done"); // NOI18N
                            synchronized (mQueueState) {
                                mQueueState.pending.remove(cmd);
                                mQueueState.retry.remove(cmd);
                            }
                            break;

                        case SEND_OK_BUT_REPEAT:
                        case SENT_OK:
                            boolean complete = sts == CommandStatus.SENT_OK;
                            Logger.logCommand(mName, ">>", cmd, attemptNum); // NOI18N
                            // Polls until a confirmation arrives or timeoutMs passes;
                            // confirmCommand interrupts the idle so the response is seen promptly.
                            while (true) {
                                Boolean conf = cmd.getConfirmation();
                                if (conf != null) break;
                                if (TimePeriod.hasElapsed(startTimeMs, cmd.timeoutMs)) break;
                                idle("WAIT_RSP");
                            }
                            String elapsedMs = TimePeriod.elapsedSince(startTimeMs) + "ms";
                            Boolean conf = cmd.getConfirmation();
                            if (complete) {
                                if (conf != null && conf) {
                                    Logger.logCommand(mName, "<<", cmd, elapsedMs); // NOI18N
                                    cmd.onResponse(cmd.response);
                                    synchronized (mQueueState) {
                                        mQueueState.pending.remove(cmd);
                                        mQueueState.retry.remove(cmd);
                                    }
                                } else {
                                    // fail and timeout cases
                                    if (conf != null) {
                                        Logger.logCommandResult(mName, "<< RSP_FAIL", cmd, elapsedMs, noMoreAttempts ? "NO_MORE_ATTEMPTS" : "TRY_AGAIN");
                                    } else {
                                        Logger.logCommandResult(mName, "<< TIMEOUT", cmd, elapsedMs, noMoreAttempts ? "NO_MORE_ATTEMPTS" : "TRY_AGAIN");
                                    }
                                    synchronized (mQueueState) {
                                        // Marks the key so the next takeNext moves on to other
                                        // keys before retrying this one.
                                        mQueueState.doneKeys.add(cmd.key);
                                        if (noMoreAttempts) {
                                            // Runs while holding the queue lock, so it must not
                                            // block on another thread that needs this queue.
                                            cmd.onFinalFailure();
                                            mQueueState.pending.remove(cmd);
                                            mQueueState.retry.remove(cmd);
                                        } else {
                                            // The command stays in its list and is picked again
                                            // once other keys have been tried.
                                            cmd.clearConfirmation();
                                        }
                                    }
                                }
                            } else {
                                Logger.logCommandResult(mName, "<< SEND_OK_BUT_REPEAT", cmd, elapsedMs, "TRY_AGAIN");
                                // Neither removed nor marked done, so the same command is normally
                                // picked again at once.
                                cmd.clearConfirmation();
                            }
                            break;

                        case SEND_FAIL:
                            Logger.logCommandFailure(mName, ">> SEND_FAIL", cmd, noMoreAttempts ? "NO_MORE_ATTEMPTS" : "TRY_AGAIN"); // NOI18N
                            synchronized (mQueueState) {
                                // The command stays queued unless this was the last attempt.
                                mQueueState.doneKeys.add(cmd.key);
                                if (noMoreAttempts) {
                                    cmd.onFinalFailure();
                                    mQueueState.pending.remove(cmd);
                                    mQueueState.retry.remove(cmd);
                                }
                            }
                            break;
                        case SEND_FAIL_DONE:
                            Logger.logCommandFailed(mName, ">> SEND_FAIL_DONE", cmd);
                            synchronized (mQueueState) {
                                cmd.onFinalFailure();
                                mQueueState.doneKeys.add(cmd.key);
                                mQueueState.pending.remove(cmd);
                                mQueueState.retry.remove(cmd);
                            }

                            break;
                    }
                }
            }
        };
    }

    /**
     * Returns the first command whose key has not failed in this pass, pending before retry. When
     * every queued key has failed, doneKeys is cleared and the search runs again; the recursion
     * goes only one level because the lists are not empty and nothing is marked done after the
     * clear.
     */
    private Command takeNext() {
        synchronized (mQueueState) {
            if (mQueueState.pending.isEmpty() && mQueueState.retry.isEmpty()) {
                // Clearing current makes confirmCommand reject late responses while idle.
                mQueueState.current = null;
                return null;
            }
            for (Iterator<Command> it = mQueueState.pending.iterator(); it.hasNext(); ) {
                Command cmd = it.next();
                if (mQueueState.doneKeys.contains(cmd.key)) continue;
                mQueueState.current = cmd;
                return cmd;
            }
            for (Iterator<Command> it = mQueueState.retry.iterator(); it.hasNext(); ) {
                Command cmd = it.next();
                if (mQueueState.doneKeys.contains(cmd.key)) continue;
                mQueueState.current = cmd;
                return cmd;
            }
            // restart again, failed
            mQueueState.doneKeys.clear();
            mQueueState.current = takeNext();
            return mQueueState.current;
        }
    }

    private boolean isStopped() {
        synchronized (mQueueState) {
            return mQueueState.stopped;
        }
    }

    /**
     * Enqueue a new Command for processing at the end of the queue, unless there is a qualified command already present.
     * If a qualified command is present, it will be replaced and the new command placed at the same index.
     * @param usePending if true, use pending queue, otherwise use retry queue
     * @see Command#matches(Command)
     */
    public void enqueue(boolean usePending, Command newCmd) {
        synchronized (mQueueState) {
            List<Command> queue = usePending ? mQueueState.pending : mQueueState.retry;
            // check if matching command or index already present
            int idx = -1;
            // Only commands with a qualifier replace an existing match; without one they are
            // always appended, so duplicates are possible.
            if (newCmd.qualifier != null) {
                for (int i = 0, qsize = queue.size(); i < qsize; ++i) {
                    Command cmd = queue.get(i);
                    if (cmd.matches(newCmd)) {
                        // Remove then insert at the same index keeps the replaced command's place
                        // in line.
                        queue.remove(i);
                        idx = i;
                        break;
                    }
                }
            }
            if (idx >= 0) {
                queue.add(idx, newCmd);
                Logger.logCommandAddedAt(mName, "add", newCmd, queue.size(), "replace", idx); // NOI18N
            } else {
                queue.add(newCmd);
                Logger.logCommand(mName, "add", newCmd, queue.size()); // NOI18N
            }
        }
        // Wakes the worker if idle; outside the lock since interrupt needs no queue state.
        mWorker.interrupt();
    }

    /**
     * Remove any commands with the given key.
     * Intended for low queue sizes.
     * Remove command should not interrupt worker, only make sure worker will not pick it up.
     * @return number of removed commands
     */
    public int removeByKey(Object Key) {
        synchronized (mQueueState) {
            int removed = 0;
            for (Iterator<Command> it = mQueueState.pending.iterator(); it.hasNext(); ) {
                Command cmd = it.next();
                // A null key in a queued command would throw here; queued keys must be non-null.
                if (cmd.key.equals(Key)) {
                    it.remove();
                    ++removed;
                }
            }
            for (Iterator<Command> it = mQueueState.retry.iterator(); it.hasNext(); ) {
                Command cmd = it.next();
                if (cmd.key.equals(Key)) {
                    it.remove();
                    ++removed;
                }
            }
            return removed;
        }
    }

    /**
     * Remove any commands with the given key and group.
     * Intended for low queue sizes.
     * @return number of removed commands
     */
    public int removeMatching(Object Key, Object group) {
        synchronized (mQueueState) {
            int removed = 0;
            for (Iterator<Command> it = mQueueState.pending.iterator(); it.hasNext(); ) {
                Command cmd = it.next();
                // Commands without a group are never matched, even when the group argument is
                // null.
                if (cmd.group != null && cmd.key.equals(Key) && cmd.group.equals(group)) {
                    it.remove();
                    ++removed;
                }
            }
            for (Iterator<Command> it = mQueueState.retry.iterator(); it.hasNext(); ) {
                Command cmd = it.next();
                if (cmd.group != null && cmd.key.equals(Key) && cmd.group.equals(group)) {
                    it.remove();
                    ++removed;
                }
            }
            return removed;
        }
    }

    /**
     * Check if command present
     * Intended for low queue sizes.
     * @return true if a command with the given key and group is queued
     */
    public boolean hasCommand(Object key, Object group) {
        synchronized (mQueueState) {
            for (Iterator<Command> it = mQueueState.pending.iterator(); it.hasNext(); ) {
                Command cmd = it.next();
                if (cmd.group != null && cmd.key.equals(key) && cmd.group.equals(group)) {
                    return true;
                }
            }
            for (Iterator<Command> it = mQueueState.retry.iterator(); it.hasNext(); ) {
                Command cmd = it.next();
                if (cmd.group != null && cmd.key.equals(key) && cmd.group.equals(group)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * @return pending or current
     */
    public boolean isPending(Object key, Object type) {
        synchronized (mQueueState) {
            // Also counts the command being executed, which may already have been removed from
            // both lists.
            if (mQueueState.current != null && mQueueState.current.matchesKey(key, type)) return true;
            for (Iterator<Command> it = mQueueState.pending.iterator(); it.hasNext(); ) {
                Command cmd = it.next();
                if (cmd.matchesKey(key, type)) return true;
            }
            for (Iterator<Command> it = mQueueState.retry.iterator(); it.hasNext(); ) {
                Command cmd = it.next();
                if (cmd.matchesKey(key, type)) return true;
            }
            return false;
        }
    }

    /**
     * Confirm a command specifying key and type to be the same as the Command currently being executed.
     * If they are not the same, no action will be taken.
     * @param cfrmRsp for post-notification, may be null
     * @return the confirmed command or null if no action was taken
     */
    public Command confirmCommand(Object key, Object type, boolean confirmation, Object cfrmRsp) {
        Command cmd;
        synchronized (mQueueState) {
            cmd = mQueueState.current;
            // Only the command being executed can be confirmed; responses for any other key and
            // type are logged and dropped.
            if (cmd != null && cmd.key.equals(key) && cmd.type.equals(type)) {
                cmd.confirm(confirmation, cfrmRsp);
            } else {
                Logger.logUnexpected(mName, "confirmCmd unexpected " + key, type, "expecting", cmd);
                cmd = null;
            }
        }
        // Wakes the worker from its WAIT_RSP idle so it reads the confirmation at once.
        mWorker.interrupt();
        return cmd;
    }

    public void start() {
        Logger.logMessage(mName, "start");
        // Thread.start throws if called twice, so a queue can be started only once.
        mWorker.start();
    }

    public void stop() {
        Logger.logMessage(mName, "stop");
        synchronized (mQueueState) {
            mQueueState.stopped = true;
            // A command already being executed is not affected; its wait ends normally.
            mQueueState.pending.clear();
            mQueueState.retry.clear();
        }
        mWorker.interrupt();
    }
}
