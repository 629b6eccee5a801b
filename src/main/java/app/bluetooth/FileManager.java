/*
 * Runs device commands one at a time, guarded by this object's monitor. submit adds a Transaction
 * to the queue. pump picks the next runnable transaction, starts its write and arms its step and
 * overall timers. Write results, replies and timer callbacks end the transaction through finish,
 * which reports the result and pumps again. Every ending, including cancels and disconnects,
 * passes through complete, which clears the slot, cancels the timers and reports exactly once.
 * Generation numbers shut out events from an earlier link, and the lifecycle state decides whether
 * non-critical commands are still accepted.
 */
package app.bluetooth;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * The command-transaction manager. One command runs at a time: it is written through the
 * ChunkStore, its write result (onWriteResult) and the device's replies (recordResponse) complete
 * it under its Request policy and timeouts, and its CommandTransactionResult reaches the caller
 * through the executor. Queued commands start by priority, then in order. An exclusive token
 * (reserveToken) holds the queue for the commands sent with it until it is released. An unbind or
 * logout (execute) cancels every queued command that is not LIFECYCLE_CRITICAL and waits for the
 * running one to end.
 */
public final class FileManager {
    /**
     * Returns the current time as a Long. Every duration in a result is a difference between two
     * of its readings.
     */
    public final Function0 clock;
    /**
     * Receives every callback this class makes, wrapped by deliver.
     */
    public final ResultCallback executor;
    /**
     * send(delay, action) schedules the action and returns a Cancellable. It drives the step
     * timers, the overall timers and the lifecycle watchdog.
     */
    public final CommandSender timer;
    /**
     * storeChunk starts a command's write and returns false if it can't. evict is called when a
     * started command ends unwritten.
     */
    public final ChunkStore writer;
    public final Function1 onCallbackError;
    /**
     * Generations of the current link. Write results and replies that carry other generations are
     * ignored, and setSession replaces both numbers.
     */
    public long sessionGeneration;
    public long connectionGeneration;
    /**
     * Commands not yet started, kept in submission order; pump relies on this order to break
     * priority ties.
     */
    public final List<Transaction> queue = new ArrayList<>();
    /**
     * The single running command, or null; pump starts another only while this is null.
     */
    public Transaction active;
    /**
     * One counter supplies both request ids and tokens, so a token never equals a request id.
     * Counting starts at 1.
     */
    public long nextId = 1L;
    /**
     * Exclusive tokens in the order they were reserved. Only the first may run its commands; while
     * any token is held, commands without a token wait as well.
     */
    public final ArrayDeque<Long> tokens = new ArrayDeque<>();
    public LifecycleState state = LifecycleState.IDLE;
    public Task reason;
    /**
     * Number of non-critical commands cancelled by the current lifecycle, both at its start and on
     * later submits. execute resets it to 0.
     */
    public int cancelledCount;
    public DrainOutcome drainOutcome = DrainOutcome.NOT_REQUIRED;
    public CancelReason drainFailureReason;
    /**
     * onComplete callbacks waiting for the drain to end; each is called once, and then the list is
     * cleared.
     */
    public final List<Function1> drainWaiters = new ArrayList<>();
    /**
     * The timer that gives up on a drain; it is null when no watchdog is armed.
     */
    public Cancellable lifecycleWatchdog;

    public FileManager(Function0 clock, ResultCallback executor, CommandSender timer, ChunkStore writer, long sessionGeneration, long connectionGeneration, Function1 onCallbackError) {
        this.clock = clock;
        this.executor = executor;
        this.timer = timer;
        this.writer = writer;
        this.sessionGeneration = sessionGeneration;
        this.connectionGeneration = connectionGeneration;
        this.onCallbackError = onCallbackError;
    }

    // ---- Queue ----

    public final Long enqueue(byte[] frame, Request policy, Function1 onResult) {
        // A command with no token and no predecessor still waits while any exclusive token is
        // held.
        return submit(null, null, frame, policy, onResult);
    }

    // The command starts only once the transaction afterId has ended.
    public final Long enqueueAfter(Long afterId, byte[] frame, Request policy, Function1 onResult) {
        // When afterId has already ended or was never issued, find misses it, so the command is
        // runnable at once.
        return submit(null, afterId, frame, policy, onResult);
    }

    /**
     * A token that is not in the exclusive deque gives no priority; its commands wait behind a
     * held token like untokened ones.
     */
    public final Long enqueueWithToken(long token, byte[] frame, Request policy, Function1 onResult) {
        return submit(token, null, frame, policy, onResult);
    }

    /**
     * Behaves exactly like enqueueWithToken.
     */
    public final Long sendCommand(long token, byte[] frame, Request policy, Function1 onResult) {
        return enqueueWithToken(token, frame, policy, onResult);
    }

    /**
     * Returns false when the id is neither running nor queued, for example because it already
     * ended. A running command ends through finish, so cancelling it can also end a drain and
     * start the next command.
     */
    public final synchronized boolean cancel(long requestId, CancelReason why) {
        Transaction tx = find(requestId);
        if (tx == null) {
            return false;
        }
        finish(tx, TransactionStatus.CANCELLED, why);
        return true;
    }

    public final synchronized Long submit(Long token, Long afterId, byte[] frame, Request policy, Function1 onResult) {
        // The id is used up even when the command is rejected below, so ids are never reused.
        Transaction tx = new Transaction(nextId++, token, afterId, frame, policy, onResult, now());
        // While DRAINING or DRAINED only LIFECYCLE_CRITICAL commands are accepted. Any other
        // command is reported CANCELLED at once with the lifecycle's reason and is counted, and
        // the caller still gets its id.
        if (holdsQueue() && policy.getPriority() != Priority.LIFECYCLE_CRITICAL) {
            cancelledCount++;
            complete(tx, TransactionStatus.CANCELLED, cancelReasonOf(reason));
            return tx.id;
        }
        queue.add(tx);
        // If nothing is running, pump may start this very command.
        pump();
        return tx.id;
    }

    // ---- Exclusive sessions ----

    public final synchronized long reserveToken(boolean exclusive) {
        // Tokens come from the request-id counter. A non-exclusive token is handed out but not
        // tracked, so it never holds the queue.
        long token = nextId++;
        if (exclusive) {
            tokens.add(token);
        }
        return token;
    }

    public final long openSession(boolean exclusive) {
        return reserveToken(exclusive);
    }

    public final long nextToken(boolean exclusive) {
        return reserveToken(exclusive);
    }

    // Commands of the token that have not started yet end CANCELLED with the reason.
    public final synchronized void releaseToken(long token, CancelReason why) {
        // An unknown or non-exclusive token, or a second release of the same token, changes
        // nothing.
        if (!tokens.remove(token)) {
            return;
        }
        // Iterates over a copy because complete removes from the queue. Only queued commands are
        // cancelled; a running command of this token continues to its own end.
        for (Transaction tx : new ArrayList<>(queue)) {
            if (tx.token != null && tx.token == token) {
                complete(tx, TransactionStatus.CANCELLED, why);
            }
        }
        // The next exclusive token's commands, or commands with no token, may start now.
        pump();
    }

    public static void closeSessionDefault(FileManager manager, long token, Object why, int mask, Object marker) {
        // When bit 2 of mask is set, CALLER is used in place of why.
        manager.releaseToken(token, (mask & 2) != 0 ? CancelReason.CALLER : (CancelReason) why);
    }

    public static void releaseTokenDefault(FileManager manager, long token, Object why, int mask, Object marker) {
        closeSessionDefault(manager, token, why, mask, marker);
    }

    // Runs the block for the token's holder, then gives the token back.
    public final void runWithToken(long token, Function0 block) {
        // The release sits in finally, so it also runs when the block throws, and the exception
        // still propagates. Any command of the token still queued when the block returns is
        // cancelled with CALLER.
        try {
            block.invoke();
        } finally {
            releaseToken(token, CancelReason.CALLER);
        }
    }

    // ---- Link events ----

    public final synchronized void onWriteResult(long requestId, boolean ok, long sessionGeneration, long connectionGeneration) {
        Transaction tx = active;
        // The result is ignored if it is not for the running command, repeats an earlier result,
        // or comes from an older link generation.
        if (tx == null || tx.id != requestId || tx.written || !isCurrent(sessionGeneration, connectionGeneration)) {
            return;
        }
        if (!ok) {
            finish(tx, TransactionStatus.WRITE_ERROR, null);
            return;
        }
        tx.written = true;
        tx.writtenAt = now();
        CommandTimeouts timeouts = tx.policy.getTimeouts();
        CompletionPolicy policy = tx.policy.getCompletionPolicy();
        // Each arm call below replaces the write timer armed by pump with a wait for replies.
        if (policy == CompletionPolicy.WRITE_ACK) {
            finish(tx, TransactionStatus.SENT, null);
        } else if (policy == CompletionPolicy.MULTIPLE_RESPONSE && !tx.chunks.isEmpty()) {
            arm(tx, timeouts.getInterChunkMs(), TransactionStatus.PARTIAL);
        } else {
            // MULTIPLE_RESPONSE waits firstChunkMs for its first chunk; the other policies wait
            // responseMs for their reply.
            arm(tx, policy == CompletionPolicy.MULTIPLE_RESPONSE ? timeouts.getFirstChunkMs() : timeouts.getResponseMs(), TransactionStatus.RESPONSE_TIMEOUT);
        }
    }

    /**
     * A frame from the device. It counts for the running command (or only for requestId when
     * given) when its generations are current and the command's matcher takes it.
     */
    public final synchronized void recordResponse(byte[] frame, long sessionGeneration, long connectionGeneration, Long requestId) {
        Transaction tx = active;
        // A null requestId lets the frame count for whichever command is running.
        if (tx == null || (requestId != null && requestId != tx.id) || !isCurrent(sessionGeneration, connectionGeneration)) {
            return;
        }
        Request policy = tx.policy;
        CompletionPolicy completion = policy.getCompletionPolicy();
        // NOTIFICATION uses its own matcher when one is set and falls back to the response matcher
        // otherwise.
        Function1 matcher = completion == CompletionPolicy.NOTIFICATION && policy.notificationMatcher != null ? policy.notificationMatcher : policy.getResponseMatcher();
        // WRITE_ACK commands never take frames. A frame the matcher rejects leaves the command
        // waiting, with its timers running.
        if (completion == CompletionPolicy.WRITE_ACK || !(Boolean) matcher.invoke(frame)) {
            return;
        }
        ResponseValidity validity = (ResponseValidity) policy.getResponseValidator().invoke(frame);
        // response keeps the latest accepted frame, which is the last chunk for multi-chunk
        // commands.
        tx.response = frame;
        // For a single reply or a notification, the frame ends the command: SUCCESS if valid,
        // MALFORMED if the validator rejects it.
        if (completion != CompletionPolicy.MULTIPLE_RESPONSE) {
            tx.chunks = CollectionsKt.listOf(frame);
            finish(tx, validity == ResponseValidity.VALID ? TransactionStatus.SUCCESS : TransactionStatus.MALFORMED, null);
            return;
        }
        // The accumulator gets the chunks collected so far plus the new frame and returns the list
        // to keep.
        tx.chunks = (List) policy.getAccumulator().invoke(tx.chunks, frame);
        Function1 terminal = policy.getIsTerminalChunk();
        // Without a terminal predicate, the first valid chunk ends the command. A malformed or
        // non-terminal chunk restarts the inter-chunk timer instead. For example, with chunks A, B
        // and C where only C is terminal, A and B each rearm the timer and C ends the command
        // SUCCESS with all three. If the timer expires first, the command ends PARTIAL.
        if (validity == ResponseValidity.VALID && (terminal == null || (Boolean) terminal.invoke(frame))) {
            finish(tx, TransactionStatus.SUCCESS, null);
        } else {
            arm(tx, policy.getTimeouts().getInterChunkMs(), TransactionStatus.PARTIAL);
        }
    }

    // The link of these generations is gone: every command ends DISCONNECTED.
    public final synchronized void setSession(long sessionGeneration, long connectionGeneration) {
        // Results are reported before the generations change, so they carry the old link's
        // generations.
        for (Transaction tx : new ArrayList<>(queue)) {
            complete(tx, TransactionStatus.DISCONNECTED, null);
        }
        // Uses complete rather than finish so the drain is ended only once, below, as DRAINED,
        // since the running command is gone.
        if (active != null) {
            complete(active, TransactionStatus.DISCONNECTED, null);
        }
        // From here on, late events from the old link fail isCurrent. Nothing needs pumping
        // because the queue is now empty.
        this.sessionGeneration = sessionGeneration;
        this.connectionGeneration = connectionGeneration;
        if (state == LifecycleState.DRAINING) {
            endDrain(DrainOutcome.DRAINED, null);
        }
    }

    public final void resetSession(long sessionGeneration, long connectionGeneration) {
        setSession(sessionGeneration, connectionGeneration);
    }

    public final void onGattDisconnected(long sessionGeneration, long connectionGeneration) {
        setSession(sessionGeneration, connectionGeneration);
    }

    // ---- Unbind / logout lifecycle ----

    /**
     * Begins the lifecycle: onSnapshot gets the snapshot at once, onComplete when the running
     * command has ended (drained) or the watchdog gave up on it (timed out).
     */
    public final synchronized void execute(Task reason, Function1 onSnapshot, Function1 onComplete) {
        // A second call while DRAINING or DRAINED keeps the first lifecycle and its reason; the
        // caller only gets the snapshot and waits on, or hears about, the same drain.
        if (!holdsQueue()) {
            this.reason = reason;
            state = LifecycleState.DRAINING;
            cancelledCount = 0;
            drainOutcome = DrainOutcome.DRAINING;
            drainFailureReason = null;
            // Iterates over a copy because complete removes cancelled commands. LIFECYCLE_CRITICAL
            // commands stay queued.
            for (Transaction tx : new ArrayList<>(queue)) {
                if (tx.policy.getPriority() != Priority.LIFECYCLE_CRITICAL) {
                    cancelledCount++;
                    complete(tx, TransactionStatus.CANCELLED, cancelReasonOf(reason));
                }
            }
            // Nothing needs waiting for when no command runs or the running one is itself
            // critical, so the drain is over at once with NOT_REQUIRED.
            if (active == null || active.policy.getPriority() == Priority.LIFECYCLE_CRITICAL) {
                state = LifecycleState.DRAINED;
                drainOutcome = DrainOutcome.NOT_REQUIRED;
            }
        }
        deliver(onSnapshot, snapshot());
        // onComplete waits in drainWaiters for endDrain or finishTask; otherwise it is handed the
        // snapshot now.
        if (state == LifecycleState.DRAINING) {
            drainWaiters.add(onComplete);
        } else {
            deliver(onComplete, snapshot());
        }
    }

    public final synchronized void startWatchdog(long delayMs, CancelReason why) {
        // Only one watchdog exists at a time, and a new call cancels the previous one. execute
        // does not start one.
        if (lifecycleWatchdog != null) {
            lifecycleWatchdog.cancel();
        }
        lifecycleWatchdog = timer.send(delayMs, () -> {
            onDrainTimeout(why);
            return Unit.INSTANCE;
        });
    }

    public static void startWatchdogDefault(FileManager manager, long delayMs, Object why, int mask, Object marker) {
        // When bit 2 of mask is set, LIFECYCLE_TIMEOUT is used in place of why.
        manager.startWatchdog(delayMs, (mask & 2) != 0 ? CancelReason.LIFECYCLE_TIMEOUT : (CancelReason) why);
    }

    public final synchronized void onDrainTimeout(CancelReason why) {
        // Cleared first so that endDrain doesn't cancel the timer that is firing right now.
        lifecycleWatchdog = null;
        // A firing that arrives after the drain ended, or after finishTask, does nothing.
        if (state != LifecycleState.DRAINING) {
            return;
        }
        if (active != null) {
            // Uses complete rather than finish, because finish would end the drain as DRAINED;
            // here it ends TIMED_OUT with why recorded.
            complete(active, TransactionStatus.CANCELLED, why);
        }
        endDrain(DrainOutcome.TIMED_OUT, why);
        // The queue stays closed, so pump can start only queued critical commands.
        pump();
    }

    // Ends the lifecycle of this reason as endState (FINISHED or ABORTED); commands run again.
    public final synchronized void finishTask(Task reason, LifecycleState endState, Function1 onSnapshot) {
        // Acts only while a lifecycle is in progress and only for that lifecycle's own reason.
        // Otherwise nothing changes, but the snapshot is still delivered.
        if (holdsQueue() && this.reason == reason) {
            // Leaving DRAINING or DRAINED reopens the queue to every priority. drainOutcome keeps
            // its last value.
            state = endState;
            if (lifecycleWatchdog != null) {
                lifecycleWatchdog.cancel();
                lifecycleWatchdog = null;
            }
            // Callers still waiting on a drain that never ended get the snapshot now, showing the
            // new state.
            notifyDrainWaiters();
            pump();
        }
        if (onSnapshot != null) {
            deliver(onSnapshot, snapshot());
        }
    }

    public static void finishTaskDefault(FileManager manager, Task reason, Object endState, Object onSnapshot, int mask, Object marker) {
        // Bit 2 of mask selects FINISHED, and bit 4 drops the snapshot callback.
        manager.finishTask(reason, (mask & 2) != 0 ? LifecycleState.FINISHED : (LifecycleState) endState, (mask & 4) != 0 ? null : (Function1) onSnapshot);
    }

    public final void finishLifecycle(Task reason) {
        finishTask(reason, LifecycleState.FINISHED, null);
    }

    // Hands the current snapshot to the callback through the executor.
    public final synchronized void requestSnapshot(Function1 onSnapshot) {
        deliver(onSnapshot, snapshot());
    }

    public final synchronized LifecycleSnapshot snapshot() {
        // The drained flag is true for NOT_REQUIRED and DRAINED and false for DRAINING and
        // TIMED_OUT.
        return new LifecycleSnapshot(state, reason, cancelledCount, active != null ? active.id : null,
                drainOutcome == DrainOutcome.NOT_REQUIRED || drainOutcome == DrainOutcome.DRAINED,
                drainOutcome, drainFailureReason, sessionGeneration, connectionGeneration);
    }

    // ---- Internals (callers hold the monitor) ----

    public final boolean holdsQueue() {
        // A drain always ends in DRAINED, never IDLE, so only finishTask reopens the queue.
        return state == LifecycleState.DRAINING || state == LifecycleState.DRAINED;
    }

    public static CancelReason cancelReasonOf(Task reason) {
        // Every reason except LOGOUT, null included, maps to UNBIND.
        return reason == Task.LOGOUT ? CancelReason.LOGOUT : CancelReason.UNBIND;
    }

    public final boolean isCurrent(long sessionGeneration, long connectionGeneration) {
        return sessionGeneration == this.sessionGeneration && connectionGeneration == this.connectionGeneration;
    }

    public final long now() {
        // clock must return a Long; any other type fails the cast.
        return (Long) clock.invoke();
    }

    public final Transaction find(long requestId) {
        // Checks the running command first, then the queue; commands that have ended are never
        // found.
        if (active != null && active.id == requestId) {
            return active;
        }
        for (Transaction tx : queue) {
            if (tx.id == requestId) {
                return tx;
            }
        }
        return null;
    }

    // A command may start when the queue's token holder (if any) is its token and the command it
    // follows has ended.
    public final boolean isRunnable(Transaction tx) {
        // A predecessor that is still queued or running holds this command back; one that has
        // ended, or an unknown id, does not.
        if (tx.afterId != null && find(tx.afterId) != null) {
            return false;
        }
        // Only the oldest exclusive token counts, and a null tx.token never equals it.
        Long holder = tokens.peekFirst();
        return holder == null || holder.equals(tx.token);
    }

    public final void pump() {
        // One command at a time: nothing new starts while one runs.
        if (active != null) {
            return;
        }
        Transaction next = null;
        for (Transaction tx : queue) {
            // The strict comparison keeps the earliest command among equal priorities. For
            // example, with queue [NORMAL#3, HIGH#4, HIGH#5], #4 starts.
            if (isRunnable(tx) && (next == null || tx.policy.getPriority().ordinal() > next.policy.getPriority().ordinal())) {
                next = tx;
            }
        }
        // No command is runnable: the queue is empty, or every command waits on a token or a
        // predecessor.
        if (next == null) {
            return;
        }
        Transaction tx = next;
        queue.remove(tx);
        active = tx;
        tx.started = true;
        tx.startedAt = now();
        CommandTimeouts timeouts = tx.policy.getTimeouts();
        // The overall timer covers the whole command. It passes a null status so that onTimeout
        // chooses the status from how far the command got.
        tx.overall = timer.send(timeouts.getOverallMs(), () -> {
            onTimeout(tx, null);
            return Unit.INSTANCE;
        });
        // The step timer covers the write first; onWriteResult and recordResponse rearm it for
        // later phases.
        arm(tx, timeouts.getWriteMs(), TransactionStatus.WRITE_TIMEOUT);
        // When storeChunk returns false, the command ends WRITE_ERROR at once, and finish's pump
        // tries the next command.
        if (!writer.storeChunk(tx.id, tx.frame)) {
            finish(tx, TransactionStatus.WRITE_ERROR, null);
        }
    }

    public final void arm(Transaction tx, long delayMs, TransactionStatus status) {
        // Each command has one step timer; the previous one is cancelled before a new one is
        // armed.
        if (tx.timeout != null) {
            tx.timeout.cancel();
        }
        tx.timeout = timer.send(delayMs, () -> {
            onTimeout(tx, status);
            return Unit.INSTANCE;
        });
    }

    // status null is the overall timeout: what it ends as depends on how far the command got.
    public final synchronized void onTimeout(Transaction tx, TransactionStatus status) {
        // A timer that fires for a command that already ended finds another active command, or
        // none, and does nothing.
        if (active != tx) {
            return;
        }
        if (status == null) {
            // For example, a command that was written and has two chunks ends PARTIAL, and one
            // that was never written ends WRITE_TIMEOUT.
            status = !tx.written ? TransactionStatus.WRITE_TIMEOUT : tx.chunks.isEmpty() ? TransactionStatus.RESPONSE_TIMEOUT : TransactionStatus.PARTIAL;
        }
        finish(tx, status, null);
    }

    public final void finish(Transaction tx, TransactionStatus status, CancelReason why) {
        // Read before complete clears active. Only the end of the running command ends a drain;
        // ending a queued command does not.
        boolean wasActive = active == tx;
        complete(tx, status, why);
        if (wasActive && state == LifecycleState.DRAINING) {
            endDrain(DrainOutcome.DRAINED, null);
        }
        // Starts the next command now that the slot may be free.
        pump();
    }

    // Takes the command out, lets the writer give up on a write still in flight, and reports.
    public final void complete(Transaction tx, TransactionStatus status, CancelReason why) {
        // Works the same for queued and running commands. It neither pumps nor touches the drain;
        // its callers do that.
        queue.remove(tx);
        if (active == tx) {
            active = null;
        }
        if (tx.timeout != null) {
            tx.timeout.cancel();
        }
        if (tx.overall != null) {
            tx.overall.cancel();
        }
        if (tx.started && !tx.written) {
            writer.evict(tx.id);
        }
        long end = now();
        // Times are differences of clock readings. For example, enqueued at 100, started at 130,
        // written at 150 and ended at 400 gives queue wait 30, write time 20 and total 300. Steps
        // that never happened read 0, and an empty frame reports command byte 0.
        CommandTransactionResult result = new CommandTransactionResult(tx.id, tx.frame.length > 0 ? tx.frame[0] : 0,
                sessionGeneration, connectionGeneration, status, why, tx.response, tx.chunks,
                tx.started ? tx.startedAt - tx.enqueuedAt : 0L, tx.written ? tx.writtenAt - tx.startedAt : 0L,
                end - tx.enqueuedAt, status == TransactionStatus.PARTIAL);
        deliver(tx.onResult, result);
    }

    public final void endDrain(DrainOutcome outcome, CancelReason failure) {
        // The state is DRAINED whatever the outcome, so the queue stays closed until finishTask.
        state = LifecycleState.DRAINED;
        drainOutcome = outcome;
        drainFailureReason = failure;
        if (lifecycleWatchdog != null) {
            lifecycleWatchdog.cancel();
            lifecycleWatchdog = null;
        }
        notifyDrainWaiters();
    }

    public final void notifyDrainWaiters() {
        // All waiters share one snapshot taken now, and the list is cleared afterwards, so each
        // waiter is called once.
        LifecycleSnapshot snapshot = snapshot();
        for (Function1 waiter : drainWaiters) {
            deliver(waiter, snapshot);
        }
        drainWaiters.clear();
    }

    // Callbacks run on the executor; one that throws goes to onCallbackError.
    public final void deliver(Function1 callback, Object value) {
        // The value is captured when deliver is called, so a snapshot shows the state at that
        // moment, not at the time the callback runs.
        executor.deliver(() -> {
            try {
                callback.invoke(value);
            } catch (Throwable error) {
                onCallbackError.invoke(error);
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Per-command record. pump, onWriteResult and recordResponse set its flags, times and chunks,
     * and complete reads them to build the result.
     */
    public static final class Transaction {
        public final long id;
        public final Long token;
        public final Long afterId;
        public final byte[] frame;
        public final Request policy;
        public final Function1 onResult;
        public final long enqueuedAt;
        public boolean started;
        public boolean written;
        public long startedAt;
        public long writtenAt;
        public byte[] response;
        /**
         * Starts empty; onTimeout checks whether it is still empty to choose between
         * RESPONSE_TIMEOUT and PARTIAL.
         */
        public List chunks = CollectionsKt.emptyList();
        /**
         * timeout is the step timer, rearmed at each phase; overall is the whole-command timer set
         * in pump.
         */
        public Cancellable timeout;
        public Cancellable overall;

        public Transaction(long id, Long token, Long afterId, byte[] frame, Request policy, Function1 onResult, long enqueuedAt) {
            this.id = id;
            this.token = token;
            this.afterId = afterId;
            this.frame = frame;
            this.policy = policy;
            this.onResult = onResult;
            this.enqueuedAt = enqueuedAt;
        }
    }
}
