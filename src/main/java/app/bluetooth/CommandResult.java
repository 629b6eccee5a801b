package app.bluetooth;

import java.util.Arrays;

import kotlin.NoWhenBranchMatchedException;

/**
 * Immutable result of a command execution.
 *
 * <p>Maps a [CommandTransactionResult] to a simplified status plus optional
 * response bytes.
 *
 * <p>Status mapping from [TransactionStatus]:
 *
 * <pre>
 *   SUCCESS / SENT → SUCCESS
 *   WRITE_TIMEOUT / RESPONSE_TIMEOUT → TIMEOUT
 *   DISCONNECTED → NO_CONNECTION
 *   PARTIAL / WRITE_ERROR / MALFORMED / CANCELLED / REJECTED → SEND_ERROR
 * </pre>
 */
public final class CommandResult {

  /** High-level outcome of the command. */
  public final CommandStatus status;

  /**
   * Raw response bytes, or null if there are none.
   * Callers should check [hasResponse] before using them.
   */
  public final byte[] response;

  /**
   * Returns true if the command succeeded and a non-empty response is available.
   */
  public final boolean hasResponse() {
    // An empty array counts as no response, and bytes on a non-SUCCESS result are never reported
    // as a response.
    return status == CommandStatus.SUCCESS && response != null && response.length != 0;
  }

  public CommandResult(CommandStatus status, byte[] response) {
        this.status = status;
        this.response = response;
      }

  public final CommandStatus getStatus() {
    return status;
  }

  public final byte[] getResponse() {
    return response;
  }

  public final boolean equals(Object other) {
    if (this == other)
      return true;
    if (!(other instanceof CommandResult))
      return false;
    CommandResult that = (CommandResult) other;
    if (status != that.status)
      return false;
    if (!Arrays.equals(this.response, that.response))
      return false;
    return true;
  }

  public final int hashCode() {
    int result = this.status.hashCode() * 31;
    byte[] responseBytes = this.response;
    // A null response adds 0; otherwise the array's contents are hashed.
    return result + (responseBytes == null ? 0 : Arrays.hashCode(responseBytes));
  }

  public final String toString() {
    return "CommandResult(status=" + this.status + ", response=" + Arrays.toString(this.response) + ")";
  }

  /**
   * Converts a [CommandTransactionResult] to a simplified [CommandResult].
   *
   * <p>The response bytes are taken over unchanged for every status.
   */
  public CommandResult(
      CommandTransactionResult result) {
        // The response array is passed by reference, so this result and the transaction share it.
        this(
            statusOf(result),
            result.getResponse());
      }

  /**
   * Maps the transaction status to the command status.
   */
  private static CommandStatus statusOf(
      CommandTransactionResult tx) {
        // A null status throws NullPointerException from the switch; PARTIAL maps to SEND_ERROR,
        // not SUCCESS.
        switch (tx.getStatus()) {
          case SUCCESS:
          case SENT:
            return CommandStatus.SUCCESS;
          case WRITE_TIMEOUT:
          case RESPONSE_TIMEOUT:
            return CommandStatus.TIMEOUT;
          case DISCONNECTED:
            return CommandStatus.NO_CONNECTION;
          case PARTIAL:
          case WRITE_ERROR:
          case MALFORMED:
          case CANCELLED:
          case REJECTED:
            return CommandStatus.SEND_ERROR;
          default:
            // Reached only by a TransactionStatus constant not listed above.
            throw new NoWhenBranchMatchedException();
        }
      }
}
