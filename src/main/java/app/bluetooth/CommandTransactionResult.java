package app.bluetooth;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;
import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Immutable result of a command transaction.
 *
 * @property requestId id of the transaction.
 * @property commandCode the command code that was sent.
 * @property sessionGeneration session generation of the transaction.
 * @property connectionGeneration connection generation of the transaction.
 * @property status outcome of the transaction.
 * @property cancelReason cancel reason, or null.
 * @property response response bytes, or null.
 * @property chunks individual response chunks received.
 * @property queueWaitMs milliseconds spent waiting in the queue.
 * @property writeElapsedMs milliseconds spent in the write.
 * @property totalElapsedMs total elapsed milliseconds.
 * @property isPartial whether only part of the response was received.
 */
public final class CommandTransactionResult {
    /** Id of the transaction. */
public final long requestId;
    /** Command code that was sent. */
public final byte commandCode;
    /** Outcome of the transaction. */
public final TransactionStatus status;
    /** Cancel reason, or null. */
public final CancelReason cancelReason;
    /** Response bytes, or null. */
public final byte[] response;
    public final long sessionGeneration;
    /** Response chunks received. */
public final List chunks;
    public final long connectionGeneration;
    /** Milliseconds spent waiting in the queue. */
public final long queueWaitMs;
    /** Milliseconds spent in the write. */
public final long writeElapsedMs;
    /** Whether only part of the response was received. */
public final boolean isPartial;
    public final long totalElapsedMs;

/**
 * response and chunks are kept by reference, not copied, so a caller that changes them later
 * changes this result.
 */
public CommandTransactionResult(long requestId, byte commandCode, long sessionGeneration, long connectionGeneration, TransactionStatus status, CancelReason cancelReason, byte[] response, List chunks, long queueWaitMs, long writeElapsedMs, long totalElapsedMs, boolean isPartial) {
    this.requestId = requestId;
    this.commandCode = commandCode;
    this.sessionGeneration = sessionGeneration;
    this.connectionGeneration = connectionGeneration;
    this.status = status;
    this.cancelReason = cancelReason;
    this.response = response;
    this.chunks = chunks;
    this.queueWaitMs = queueWaitMs;
    this.writeElapsedMs = writeElapsedMs;
    this.totalElapsedMs = totalElapsedMs;
    this.isPartial = isPartial;
}

// Uses the default value for each parameter from cancelReason on whose bit is set in mask.
public CommandTransactionResult(long requestId, byte commandCode, long sessionGeneration, long connectionGeneration, TransactionStatus status, CancelReason cancelReason, byte[] response, List chunks, long queueWaitMs, long writeElapsedMs, long totalElapsedMs, boolean isPartial, int mask, DefaultConstructorMarker marker) {
    // Only bits 0x20 and up are read: 0x20 cancelReason, 0x40 response, 0x80 chunks, 0x100
    // queueWaitMs, 0x200 writeElapsedMs, 0x400 totalElapsedMs, 0x800 isPartial. requestId through
    // status are always taken as given. Mask 0xE00 zeroes both elapsed times and clears isPartial.
    this(requestId, commandCode, sessionGeneration, connectionGeneration, status,
        (mask & 0x20) != 0 ? null : cancelReason,
        (mask & 0x40) != 0 ? null : response,
        (mask & 0x80) != 0 ? CollectionsKt.emptyList() : chunks,
        (mask & 0x100) != 0 ? 0L : queueWaitMs,
        (mask & 0x200) != 0 ? 0L : writeElapsedMs,
        (mask & 0x400) != 0 ? 0L : totalElapsedMs,
        (mask & 0x800) != 0 ? false : isPartial);
}

public final CommandTransactionResult copy(long requestId, byte commandCode, long sessionGeneration, long connectionGeneration, TransactionStatus status, CancelReason cancelReason, byte[] response, List chunks, long queueWaitMs, long writeElapsedMs, long totalElapsedMs, boolean isPartial) {
    return new CommandTransactionResult(requestId, commandCode, sessionGeneration, connectionGeneration, status, cancelReason, response, chunks, queueWaitMs, writeElapsedMs, totalElapsedMs, isPartial);
}

// Copies, keeping the current value of each parameter whose bit is set in mask.
public static CommandTransactionResult copyDefault(CommandTransactionResult result, long requestId, byte commandCode, long sessionGeneration, long connectionGeneration, TransactionStatus status, CancelReason cancelReason, byte[] response, List chunks, long queueWaitMs, long writeElapsedMs, long totalElapsedMs, boolean isPartial, int mask, Object marker) {
    // Bit layout: 0x1 requestId, 0x2 commandCode, 0x4 sessionGeneration, 0x8 connectionGeneration,
    // 0x10 status, then the same bits from 0x20 to 0x800 as the default constructor. A set bit
    // keeps the current value.
    if ((mask & 1) != 0) {
        requestId = result.requestId;
    }
    if ((mask & 2) != 0) {
        commandCode = result.commandCode;
    }
    if ((mask & 4) != 0) {
        sessionGeneration = result.sessionGeneration;
    }
    if ((mask & 8) != 0) {
        connectionGeneration = result.connectionGeneration;
    }
    if ((mask & 0x10) != 0) {
        status = result.status;
    }
    if ((mask & 0x20) != 0) {
        cancelReason = result.cancelReason;
    }
    if ((mask & 0x40) != 0) {
        response = result.response;
    }
    if ((mask & 0x80) != 0) {
        chunks = result.chunks;
    }
    if ((mask & 0x100) != 0) {
        queueWaitMs = result.queueWaitMs;
    }
    if ((mask & 0x200) != 0) {
        writeElapsedMs = result.writeElapsedMs;
    }
    if ((mask & 0x400) != 0) {
        totalElapsedMs = result.totalElapsedMs;
    }
    if ((mask & 0x800) != 0) {
        isPartial = result.isPartial;
    }
    // Mask 0xFEF keeps everything except status, giving a copy that differs only in the status
    // passed in.
    return result.copy(requestId, commandCode, sessionGeneration, connectionGeneration, status, cancelReason, response, chunks, queueWaitMs, writeElapsedMs, totalElapsedMs, isPartial);
}

    /** Returns the cancel reason. */
public final CancelReason getCancelReason() {
    return cancelReason;
}

    /** Returns the chunks. */
public final List getChunks() {
    return chunks;
}

    /** Returns the command code. */
public final byte getCommandCode() {
    return commandCode;
}

public final boolean equals(Object o) {
    if (this == o) {
        return true;
    } else if (!(o instanceof CommandTransactionResult)) {
        return false;
    } else {
        CommandTransactionResult other = (CommandTransactionResult)o;
        if (this.requestId != other.requestId) {
            return false;
        } else if (this.commandCode != other.commandCode) {
            return false;
        } else if (this.sessionGeneration != other.sessionGeneration) {
            return false;
        } else if (this.connectionGeneration != other.connectionGeneration) {
            return false;
        } else if (this.status != other.status) {
            return false;
        } else if (this.cancelReason != other.cancelReason) {
            return false;
        } else if (!Intrinsics.areEqual(this.response, other.response)) {
            return false;
        } else if (!Intrinsics.areEqual(this.chunks, other.chunks)) {
            return false;
        } else if (this.queueWaitMs != other.queueWaitMs) {
            return false;
        } else if (this.writeElapsedMs != other.writeElapsedMs) {
            return false;
        } else if (this.totalElapsedMs != other.totalElapsedMs) {
            return false;
        } else {
            return this.isPartial == other.isPartial;
        }
    }
}

    /** Returns the connection generation. */
public final long getConnectionGeneration() {
    return connectionGeneration;
}

    /** Returns the queue wait ms. */
public final long getQueueWaitMs() {
    return queueWaitMs;
}

    /** Returns the request id. */
public final long getRequestId() {
    return requestId;
}

    /** Returns the response. */
public final byte[] getResponse() {
    return response;
}

    /** Returns the session generation. */
public final long getSessionGeneration() {
    return sessionGeneration;
}

    /** Returns the status. */
public final TransactionStatus getStatus() {
    return status;
}

    /** Returns the total elapsed ms. */
public final long getTotalElapsedMs() {
    return totalElapsedMs;
}

    /** Returns the write elapsed ms. */
public final long getWriteElapsedMs() {
    return writeElapsedMs;
}

    /** Returns whether the result is partial. */
public final boolean isPartial() {
    return isPartial;
}

/**
 * Fields combine in equals order. A null cancelReason or response adds 0, and the response hash is
 * taken over its contents. A null status or chunks throws NullPointerException.
 */
public final int hashCode() {
    int result = java.lang.Long.hashCode(this.requestId);
    result = result * 31 + Byte.hashCode(this.commandCode);
    result = result * 31 + java.lang.Long.hashCode(this.sessionGeneration);
    result = result * 31 + java.lang.Long.hashCode(this.connectionGeneration);
    result = (result * 31 + this.status.hashCode()) * 31;
    CancelReason reason = this.cancelReason;
    int part = reason == null ? 0 : reason.hashCode();
    result = (result + part) * 31;
    byte[] responseBytes = this.response;
    part = responseBytes == null ? 0 : Arrays.hashCode(responseBytes);
    result = ((((result + part) * 31 + this.chunks.hashCode()) * 31 + Long.hashCode(this.queueWaitMs)) * 31 + Long.hashCode(this.writeElapsedMs)) * 31 + Long.hashCode(this.totalElapsedMs);
    part = Boolean.hashCode(this.isPartial);
    return result * 31 + part;
}

public final String toString() {
    // commandCode prints as a signed byte, so 0x90 shows as -112 here but as 144 in
    // CommandResultMapper. A null response prints as "null".
    return "CommandTransactionResult(requestId=" + this.requestId + ", commandCode=" + this.commandCode + ", sessionGeneration=" + this.sessionGeneration + ", connectionGeneration=" + this.connectionGeneration + ", status=" + this.status + ", cancelReason=" + this.cancelReason + ", response=" + Arrays.toString(this.response) + ", chunks=" + this.chunks + ", queueWaitMs=" + this.queueWaitMs + ", writeElapsedMs=" + this.writeElapsedMs + ", totalElapsedMs=" + this.totalElapsedMs + ", isPartial=" + this.isPartial + ")";
}
}
