/*
 * Passes command writes through one slot. A stored chunk goes straight to commandWriter when
 * nothing is in flight, or is held as the single queued chunk while an evicted write still awaits
 * completion. evict moves the active write to the retired slot and schedules finishWrite after
 * ackTimeoutMs. completeWrite, matched by connection generation, claims the active or retired
 * write and starts any queued chunk. finishWrite runs if that completion never comes: it drops the
 * queue and calls onWatchdogExpired. The state changes in these methods happen under the object's
 * monitor, and finishWrite calls its callbacks after releasing it.
 */
package app.bluetooth;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

import kotlin.Unit;

public final class WriteController implements ChunkStore {
    public static final Defaults DEFAULT_TIMEOUT_HOLDER = new Defaults(null);
    /**
     * The write handed to commandWriter that has not yet been completed or evicted; there is at
     * most one.
     */
    public ActiveWrite activeWrite;
    /**
     * An evicted write still awaiting completion, together with the watchdog that will run
     * finishWrite.
     */
    public RetiredWrite retiredWrite;
    /**
     * The single queued chunk, filled only while a retired write exists and no write is active.
     */
    public PendingWrite pendingWrite;
    /**
     * Command of the last write started; reset and finishWrite clear it, completeWrite does not.
     */
    public Command lastCommand;
    /**
     * Read once per storeChunk to take a snapshot of the Command tied to that chunk.
     */
    public final Function0 currentGenerations;
    /**
     * Takes a copy of the bytes and returns a Boolean: true keeps the write active, false clears
     * it and makes storeChunk return false.
     */
    public final Function1 commandWriter;
    public final CommandSender scheduler;
    public final long ackTimeoutMs;
    public final Function1 onWriteResult;
    public final Function1 onWatchdogExpired;

    public WriteController(Function0 currentGenerations, Function1 commandWriter, CommandSender scheduler, long ackTimeoutMs, Function1 onWriteResult, Function1 onWatchdogExpired) {
        currentGenerations.getClass();
        commandWriter.getClass();
        scheduler.getClass();
        onWriteResult.getClass();
        onWatchdogExpired.getClass();

        this.currentGenerations = currentGenerations;
        this.commandWriter = commandWriter;
        this.scheduler = scheduler;
        this.ackTimeoutMs = ackTimeoutMs;
        this.onWriteResult = onWriteResult;
        this.onWatchdogExpired = onWatchdogExpired;
    }

    // Uses default values for the parameters whose bits are set in mask.
    public WriteController(Function0 currentGenerations, Function1 commandWriter, CommandSender scheduler, long ackTimeoutMs, Function1 onWriteResult, Function1 onWatchdogExpired, int mask, DefaultConstructorMarker marker) {
        // Mask 8 defaults the acknowledgement timeout to 1000 ms, and mask 16 replaces onWriteResult
        // with a callback that ignores its result. No other bits are honoured.
        this(
            currentGenerations,
            commandWriter,
            scheduler,
            (mask & 8) != 0 ? 1000L : ackTimeoutMs,
            (mask & 16) != 0
                    ? result -> {
                ((CommandWriteResult) result).getClass();
                return Unit.INSTANCE;
            }
                    : onWriteResult,
            onWatchdogExpired
        );
    }


    @Override
    public synchronized boolean storeChunk(long requestId, byte[] payload) {
        payload.getClass();

        // payload is copied, so later caller changes do not reach the stored bytes. The Command is
        // taken from currentGenerations.invoke() at store time, not at send time.
        PendingWrite pending = new PendingWrite(new ActiveWrite(requestId, (Command) currentGenerations.invoke()), Arrays.copyOf(payload, payload.length));
        // A retired write blocks new writes until its completion arrives or its watchdog fires, so
        // the chunk can only wait in the queue.
        if (retiredWrite != null) {
            if (this.pendingWrite == null && activeWrite == null) {
                this.pendingWrite = pending;
                return true;
            }
            return false;
        }

        if (activeWrite != null) {
            return false;
        }
        return startWrite(pending);
    }

    @Override
    public synchronized boolean hasChunk(long requestId) {
        // Only the active write counts; a retired or queued request id gives false.
        ActiveWrite active = activeWrite;
        return active != null && active.getRequestId() == requestId;
    }

    /**
     * A request id matching the active write retires that write. The slot opens for new
     * chunks, but completion is still awaited for ackTimeoutMs before finishWrite gives up. A
     * non-matching id only drops a queued chunk with that id.
     */
    @Override
    public synchronized void evict(long requestId) {
        ActiveWrite active = activeWrite;
        if (active != null && requestId == active.getRequestId()) {
            this.activeWrite = null;
            // The earlier retired entry is replaced below, so its watchdog is cancelled first.
            if (retiredWrite != null) {
                Cancellable watchdog = retiredWrite.getWatchdog();
                if (watchdog != null) {
                    watchdog.cancel();
                }
            }

            // The snapshot goes into the watchdog so that finishWrite can tell, when it fires,
            // whether the retired write is still the same one.
            Command generations = active.getGenerations();
            Cancellable watchdog = scheduler.send(
                    ackTimeoutMs,
                    () -> {
                        finishWrite(requestId, generations);
                        return Unit.INSTANCE;
                    }
            );
            retiredWrite = new RetiredWrite(active, watchdog);
        } else {
            PendingWrite pending = pendingWrite;
            // Dropping a queued chunk here reports nothing through onWriteResult.
            if (pending != null) {
                ActiveWrite queued = pending.getActive();
                if (queued != null && requestId == queued.getRequestId()) {
                    pendingWrite = null;
                }
            }
        }
    }

    /**
     * Empties every slot and cancels the watchdog without reporting a result for the writes it
     * drops.
     */
    public final synchronized void reset() {
        activeWrite = null;
        if (retiredWrite != null) {
            Cancellable watchdog = retiredWrite.getWatchdog();
            if (watchdog != null) {
                watchdog.cancel();
            }
        }
        retiredWrite = null;
        pendingWrite = null;
        lastCommand = null;
    }

    /**
     * Matches on the Command's connection generation, not the request id. Returns a result for the
     * caller to report. Returns null when nothing matches or when a queued chunk started, which its
     * own callback reports.
     */
    public final synchronized CommandWriteResult completeWrite(boolean success, long connectionGeneration) {
        if (retiredWrite == null) {
            ActiveWrite active = activeWrite;
            if (active == null) {
                return null;
            }
            // The request id is not compared; any completion from the same connection generation
            // claims the active write.
            if (active.getGenerations().getConnectionGeneration() != connectionGeneration) {
                return null;
            }
            activeWrite = null;
            return toResult(active, success);
        } else {
            RetiredWrite retired = retiredWrite;
            if (retired.getActive().getGenerations().getConnectionGeneration() != connectionGeneration) {
                return null;
            }
            // Cancelling keeps finishWrite from also handling this write. The success flag is not
            // used on this path, and the returned result concerns only the queued chunk.
            retired.getWatchdog().cancel();
            retiredWrite = null;

            PendingWrite pending = pendingWrite;
            if (pending == null) {
                return null;
            }
            pendingWrite = null;
            // A queued chunk that starts is reported by its own write callback; one that fails
            // to start is returned as a failed result.
            if (startWrite(pending)) {
                return null;
            }
            return toResult(pending.getActive(), false);
        }
    }

    /**
     * Synchronized, so a reader sees the value left by the last start, finishWrite or reset.
     */
    public final synchronized Command getLastCommand() {
        return lastCommand;
    }

    /**
     * Watchdog path. It acts only if completeWrite has not already claimed the retired write
     * within ackTimeoutMs. Any queued chunk is discarded and reported failed through onWriteResult.
     */
    public final void finishWrite(long requestId, Command generations) {
        PendingWrite dropped;
        synchronized (this) {
            RetiredWrite retiredWrite = this.retiredWrite;
            if (retiredWrite == null) {
                return;
            }
            // Both the request id and the Command must match, so a watchdog whose write has since
            // been completed or replaced does nothing.
            if (retiredWrite.getActive().getRequestId() != requestId || !Intrinsics.areEqual(retiredWrite.getActive().getGenerations(), generations)) {
                return;
            }
            this.retiredWrite = null;
            dropped = pendingWrite;
            pendingWrite = null;
            lastCommand = null;
        }
        // Runs outside the lock; the dropped chunk is reported before onWatchdogExpired is called.
        if (dropped != null) {
            onWriteResult.invoke(toResult(dropped.getActive(), false));
        }
        onWatchdogExpired.invoke(generations);
    }

    /**
     * Not synchronized itself; storeChunk and completeWrite call it while they hold the monitor.
     * activeWrite and lastCommand are set before commandWriter runs.
     */
    public final boolean startWrite(PendingWrite pending) {
        activeWrite = pending.getActive();
        lastCommand = pending.getActive().getGenerations();
        // A second copy is passed, so the writer cannot change the stored bytes.
        boolean attempted = (boolean) commandWriter.invoke(
                Arrays.copyOf(pending.getCommand(), pending.getCommand().length)
        );
        if (attempted) {
            return true;
        }
        // The identity check leaves alone an activeWrite that changed during the call, which the
        // reentrant monitor lets commandWriter do on the same thread. lastCommand keeps the failed
        // write's Command.
        if (activeWrite == pending.getActive()) {
            activeWrite = null;
        }
        return false;
    }

    /**
     * Example: request 7 with session generation 2 and connection generation 5 gives
     * CommandWriteResult(7, success, 2, 5).
     */
    public final CommandWriteResult toResult(ActiveWrite write, boolean success) {
        return new CommandWriteResult(
                write.getRequestId(),
                success,
                write.getGenerations().getSessionGeneration(),
                write.getGenerations().getConnectionGeneration()
        );
    }


    /**
     * A chunk waiting in the queue: its request id and Command snapshot, plus the bytes to write.
     */
    public static final class PendingWrite {
        public final ActiveWrite active;
        public final byte[] command;

        public PendingWrite(ActiveWrite active, byte[] command) {
            active.getClass();
            command.getClass();
            this.active = active;
            this.command = command;
        }

        public final ActiveWrite getActive() {
            return active;
        }

        public final byte[] getCommand() {
            return command;
        }


        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof PendingWrite)) {
                return false;
            }
            PendingWrite that = (PendingWrite) o;
            if (!Intrinsics.areEqual(active, that.active)) {
                return false;
            }
            if (!Intrinsics.areEqual(command, that.command)) {
                return false;
            }
            return true;
        }


        @Override
        public int hashCode() {
            return active.hashCode() * 31 + Arrays.hashCode(command);
        }


        @Override
        public String toString() {
            return "PendingWrite(active=" + active + ", command=" + Arrays.toString(command) + ")";
        }
    }

    /**
     * A request id with the Command snapshot taken when its chunk was stored; toResult reads both
     * generations from it.
     */
    public static final class ActiveWrite {
        public final long requestId;
        public final Command generations;

        public ActiveWrite(long requestId, Command generations) {
            generations.getClass();
            this.requestId = requestId;
            this.generations = generations;
        }

        public final Command getGenerations() {
            return generations;
        }

        public final long getRequestId() {
            return requestId;
        }


        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ActiveWrite)) {
                return false;
            }
            ActiveWrite that = (ActiveWrite) o;
            if (requestId != that.requestId) {
                return false;
            }
            if (!Intrinsics.areEqual(generations, that.generations)) {
                return false;
            }
            return true;
        }


        @Override
        public int hashCode() {
            return Long.hashCode(requestId) * 31 + generations.hashCode();
        }


        @Override
        public String toString() {
            return "ActiveWrite(requestId=" + requestId + ", generations=" + generations + ")";
        }
    }

    /**
     * A write that evict moved out of the active slot, kept together with the watchdog scheduled
     * for it.
     */
    public static final class RetiredWrite {
        public final ActiveWrite active;
        public final Cancellable watchdog;

        public RetiredWrite(ActiveWrite active, Cancellable watchdog) {
            active.getClass();
            watchdog.getClass();
            this.active = active;
            this.watchdog = watchdog;
        }

        public final ActiveWrite getActive() {
            return active;
        }

        public final Cancellable getWatchdog() {
            return watchdog;
        }


        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof RetiredWrite)) {
                return false;
            }
            RetiredWrite that = (RetiredWrite) o;
            if (!Intrinsics.areEqual(active, that.active)) {
                return false;
            }
            if (!Intrinsics.areEqual(watchdog, that.watchdog)) {
                return false;
            }
            return true;
        }


        @Override
        public int hashCode() {
            return active.hashCode() * 31 + watchdog.hashCode();
        }


        @Override
        public String toString() {
            return "RetiredWrite(active=" + active + ", watchdog=" + watchdog + ")";
        }
    }

    /**
     * Has no fields or methods.
     */
    public static final class Defaults {
        public Defaults(DefaultConstructorMarker marker) {
            this();
        }

        public Defaults() {
        }
    }
}
