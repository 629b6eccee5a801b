package app.bluetooth;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Immutable per-command timeout profile.
 * Timeouts are measured in milliseconds.
 * Defaults: write 5000, response 15000, firstChunk 10000,
 * interChunk 10000, overall 60000.
 */
public final class CommandTimeouts {
  public final long writeMs;
  public final long responseMs;
  public final long firstChunkMs;
  public final long interChunkMs;
  public final long overallMs;

  public CommandTimeouts(long writeMs, long responseMs, long firstChunkMs, long interChunkMs, long overallMs) {
    this.writeMs = writeMs;
    this.responseMs = responseMs;
    this.firstChunkMs = firstChunkMs;
    this.interChunkMs = interChunkMs;
    this.overallMs = overallMs;
  }

  public final long getWriteMs() {
    return writeMs;
  }

  public final long getResponseMs() {
    return responseMs;
  }

  public final long getFirstChunkMs() {
    return firstChunkMs;
  }

  public final long getInterChunkMs() {
    return interChunkMs;
  }

  public final long getOverallMs() {
    return overallMs;
  }

  /**
   * Every value is taken as given; copyDefault chooses which ones come from this instance.
   */
  public final CommandTimeouts copy(long writeMs, long responseMs, long firstChunkMs, long interChunkMs, long overallMs) {
    return new CommandTimeouts(writeMs, responseMs, firstChunkMs, interChunkMs, overallMs);
  }

  // Copies, keeping the current value of each parameter whose bit is set in mask.
  public static CommandTimeouts copyDefault(CommandTimeouts timeouts, long writeMs, long responseMs, long firstChunkMs, long interChunkMs, long overallMs, int mask, Object marker) {
    // Bits: 1 writeMs, 2 responseMs, 4 firstChunkMs, 8 interChunkMs, 16 overallMs. Mask 22
    // (16+4+2) keeps responseMs, firstChunkMs and overallMs, and uses the passed writeMs and
    // interChunkMs.
    if ((mask & 1) != 0) {
      writeMs = timeouts.writeMs;
    }

    if ((mask & 2) != 0) {
      responseMs = timeouts.responseMs;
    }

    if ((mask & 4) != 0) {
      firstChunkMs = timeouts.firstChunkMs;
    }

    if ((mask & 8) != 0) {
      interChunkMs = timeouts.interChunkMs;
    }

    if ((mask & 16) != 0) {
      overallMs = timeouts.overallMs;
    }

    return timeouts.copy(writeMs, responseMs, firstChunkMs, interChunkMs, overallMs);
  }

  public final String toString() {
    return "CommandTimeouts(writeMs=" + this.writeMs + ", responseMs=" + this.responseMs + ", firstChunkMs=" + this.firstChunkMs + ", interChunkMs=" + this.interChunkMs + ", overallMs=" + this.overallMs + ")";
  }

  public final int hashCode() {
    // Combines the same five fields as equals, in the same order, so equal profiles hash equally.
    int result = java.lang.Long.hashCode(this.writeMs);
    result = result * 31 + java.lang.Long.hashCode(this.responseMs);
    result = result * 31 + java.lang.Long.hashCode(this.firstChunkMs);
    result = result * 31 + java.lang.Long.hashCode(this.interChunkMs);
    result = result * 31 + java.lang.Long.hashCode(this.overallMs);
    return result;
  }

  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    } else if (!(o instanceof CommandTimeouts)) {
      return false;
    } else {
      CommandTimeouts other = (CommandTimeouts)o;
      if (this.writeMs != other.writeMs) {
        return false;
      } else if (this.responseMs != other.responseMs) {
        return false;
      } else if (this.firstChunkMs != other.firstChunkMs) {
        return false;
      } else if (this.interChunkMs != other.interChunkMs) {
        return false;
      } else {
        return this.overallMs == other.overallMs;
      }
    }
  }

  // Uses the default value for each parameter whose bit is set in mask.
  public CommandTimeouts(long writeMs, long responseMs, long firstChunkMs, long interChunkMs, long overallMs, int mask, DefaultConstructorMarker marker) {
    // Same bit layout as copyDefault, but a set bit takes the default: mask 3 gives write 5000
    // and response 15000 and keeps the other three arguments. marker is unused.
    this((mask & 1) != 0 ? 5000L : writeMs,
        (mask & 2) != 0 ? 15000L : responseMs,
        (mask & 4) != 0 ? 10000L : firstChunkMs,
        (mask & 8) != 0 ? 10000L : interChunkMs,
        (mask & 16) != 0 ? 60000L : overallMs);
}
}
