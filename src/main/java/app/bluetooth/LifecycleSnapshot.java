package app.bluetooth;

import kotlin.jvm.internal.Intrinsics;

/**
 * Snapshot of the session lifecycle state.
 *
 * @property state lifecycle state at snapshot time.
 * @property reason task behind the snapshot, or null.
 * @property cancelledCount number of cancelled requests.
 * @property activeRequestId id of the active request, or null.
 * @property drained whether the session was drained.
 * @property drainOutcome outcome of the drain.
 * @property drainFailureReason cancel reason recorded for the drain, or null.
 * @property sessionGeneration session generation at snapshot time.
 * @property connectionGeneration connection generation at snapshot time.
 */
public final class LifecycleSnapshot {
  /** Lifecycle state of the session. */
public final LifecycleState state;
    /** Task behind the snapshot, or null. */
public final Task reason;
    /** Id of the active request, or null. */
public final Long activeRequestId;
    /** Outcome of the drain. */
public final DrainOutcome drainOutcome;
    /** Session generation at snapshot time. */
public final long sessionGeneration;
    /** Number of cancelled requests. */
public final int cancelledCount;
    /** Cancel reason recorded for the drain, or null. */
public final CancelReason drainFailureReason;
    /** Connection generation at snapshot time. */
public final long connectionGeneration;
    /** Whether the session was drained. */
public final boolean drained;

/**
 * Parameter order differs from the field declaration order; activeRequestId, reason and
 * drainFailureReason may be null.
 */
public LifecycleSnapshot(LifecycleState state, Task reason, int cancelledCount, Long activeRequestId, boolean drained, DrainOutcome drainOutcome, CancelReason drainFailureReason, long sessionGeneration, long connectionGeneration) {
  this.state = state;
  this.reason = reason;
  this.cancelledCount = cancelledCount;
  this.activeRequestId = activeRequestId;
  this.drained = drained;
  this.drainOutcome = drainOutcome;
  this.drainFailureReason = drainFailureReason;
  this.sessionGeneration = sessionGeneration;
  this.connectionGeneration = connectionGeneration;
}

    /** Returns the active request id. */
public final Long getActiveRequestId() {
    return activeRequestId;
}

    /** Returns the cancelled count. */
public final int getCancelledCount() {
    return cancelledCount;
}

    /** Returns the connection generation. */
public final long getConnectionGeneration() {
    return connectionGeneration;
}

    /** Returns the drain failure reason. */
public final CancelReason getDrainFailureReason() {
    return drainFailureReason;
}

    /** Returns the drain outcome. */
public final DrainOutcome getDrainOutcome() {
    return drainOutcome;
}

/**
 * Compares the same nine fields that hashCode combines; enum fields compare by identity.
 */
public final boolean equals(Object o) {
    if (this == o) {
        return true;
    } else if (!(o instanceof LifecycleSnapshot)) {
        return false;
    } else {
        LifecycleSnapshot other = (LifecycleSnapshot)o;
        if (this.state != other.state) {
            return false;
        } else if (this.reason != other.reason) {
            return false;
        } else if (this.cancelledCount != other.cancelledCount) {
            return false;
        } else if (!Intrinsics.areEqual(this.activeRequestId, other.activeRequestId)) {
            return false;
        } else if (this.drained != other.drained) {
            return false;
        } else if (this.drainOutcome != other.drainOutcome) {
            return false;
        } else if (this.drainFailureReason != other.drainFailureReason) {
            return false;
        } else if (this.sessionGeneration != other.sessionGeneration) {
            return false;
        } else {
            return this.connectionGeneration == other.connectionGeneration;
        }
    }
}

    /** Returns whether the session was drained. */
public final boolean isDrained() {
    return drained;
}

    /** Returns the reason. */
public final Task getReason() {
    return reason;
}

    /** Returns the session generation. */
public final long getSessionGeneration() {
    return sessionGeneration;
}

/**
 * Fields combine in constructor order as result * 31 + part. Null reason, activeRequestId and
 * drainFailureReason add 0, while a null state or drainOutcome throws NullPointerException.
 */
public final int hashCode() {
    int result = this.state.hashCode();
    result *= 31;
    Task reasonValue = this.reason;
    int part = reasonValue == null ? 0 : reasonValue.hashCode();
    result = ((result + part) * 31 + Integer.hashCode(this.cancelledCount)) * 31;
    Long activeRequest = this.activeRequestId;
    part = activeRequest == null ? 0 : activeRequest.hashCode();
    result = (result + part) * 31 + Boolean.hashCode(this.drained);
    result = (result * 31 + this.drainOutcome.hashCode()) * 31;
    CancelReason failureReason = this.drainFailureReason;
    part = failureReason == null ? 0 : failureReason.hashCode();
    result = (result + part) * 31 + java.lang.Long.hashCode(this.sessionGeneration);
    result = result * 31 + java.lang.Long.hashCode(this.connectionGeneration);
    return result;
}

    /** Returns the state. */
public final LifecycleState getState() {
    return state;
}

public final String toString() {
    return "BluetoothLifecycleSnapshot(state=" + this.state + ", reason=" + this.reason + ", cancelledCount=" + this.cancelledCount + ", activeRequestId=" + this.activeRequestId + ", drained=" + this.drained + ", drainOutcome=" + this.drainOutcome + ", drainFailureReason=" + this.drainFailureReason + ", sessionGeneration=" + this.sessionGeneration + ", connectionGeneration=" + this.connectionGeneration + ")";
}
}
