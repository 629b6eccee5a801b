package app.bluetooth;

/**
 * Result of a command write.
 *
 * @param requestId id of the command that was written.
 * @param successful true if the write succeeded.
 * @param sessionGeneration session generation of the write.
 * @param connectionGeneration connection generation of the write.
 */
public final class CommandWriteResult {
  /** Id of the command that was written. */
public final long requestId;
    /** Whether the write succeeded. */
public final boolean successful;
    /** Session generation of the write. */
public final long sessionGeneration;
    /** Connection generation of the write. */
public final long connectionGeneration;

/**
 * Fields are stored unchecked; any requestId or generation is accepted.
 */
public CommandWriteResult(long requestId, boolean successful, long sessionGeneration, long connectionGeneration) {
    this.requestId = requestId;
    this.successful = successful;
    this.sessionGeneration = sessionGeneration;
    this.connectionGeneration = connectionGeneration;
}

    /** Returns the connection generation. */
public final long getConnectionGeneration() {
    return connectionGeneration;
}

    /** Returns the request id. */
public final long getRequestId() {
    return requestId;
}

    /** Returns the session generation. */
public final long getSessionGeneration() {
    return sessionGeneration;
}

    /** Returns whether the write succeeded. */
public final boolean isSuccessful() {
    return successful;
}

/**
 * All four fields must match, including the success flag, so a failed and a successful write of
 * the same request differ.
 */
public final boolean equals(Object o) {
    if (this == o) {
        return true;
    } else if (!(o instanceof CommandWriteResult)) {
        return false;
    } else {
        CommandWriteResult other = (CommandWriteResult)o;
        if (this.requestId != other.requestId) {
            return false;
        } else if (this.successful != other.successful) {
            return false;
        } else if (this.sessionGeneration != other.sessionGeneration) {
            return false;
        } else {
            return this.connectionGeneration == other.connectionGeneration;
        }
    }
}

/**
 * Uses the same fields as equals in the same order, so equal results hash equally.
 */
public final int hashCode() {
    int result = java.lang.Long.hashCode(this.requestId);
    result = result * 31 + Boolean.hashCode(this.successful);
    result = result * 31 + java.lang.Long.hashCode(this.sessionGeneration);
    result = result * 31 + java.lang.Long.hashCode(this.connectionGeneration);
    return result;
}

public final String toString() {
    return "CommandWriteResult(requestId=" + this.requestId + ", successful=" + this.successful + ", sessionGeneration=" + this.sessionGeneration + ", connectionGeneration=" + this.connectionGeneration + ")";
}
}
