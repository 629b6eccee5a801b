package app.bluetooth;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import ob.f_2;
import ob.l_2;

import pb.h0_2;
import pb.q_2;

/**
 * Converts command-transaction results and lifecycle snapshots to maps.
 *
 * Enum values are written as fixed camel-case names.
 */
public final class CommandResultMapper {

  /**
   * Shared instance; transactionToMap converts chunks through it rather than through this.
   */
  public static final CommandResultMapper INSTANCE = new CommandResultMapper();

  // ---- Unbind result ----

  /**
   * Converts a [BluetoothUnbindResult] to a map.
   */
  public Map<String, Object> unbindResultToMap(BluetoothUnbindResult result) {
    // Only factoryReset is null-checked: a null getFactoryReset() yields null, while getUnbind()
    // is always passed on to transactionToMap.
    return h0_2.j(
        l_2.a("success", result.isSuccess()),
        l_2.a("unbind", transactionToMap(result.getUnbind())),
        l_2.a("factoryReset", result.getFactoryReset() != null
            ? transactionToMap(result.getFactoryReset())
            : null)
    );
  }

  // ---- Transaction map ----

  /**
   * Converts a [CommandTransactionResult] to a map.
   */
  public Map<String, Object> transactionToMap(CommandTransactionResult result) {
    Iterable<byte[]> chunkList = (Iterable<byte[]>) result.getChunks();
    Collection<List<Integer>> chunks = new ArrayList<>(q_2.t(chunkList, 10));
    for (byte[] chunk : chunkList) {
      // Chunks keep their received order, each becoming its own list of 0..255 values.
      chunks.add(CommandResultMapper.INSTANCE.toUnsignedList(chunk));
    }
    // The byte is masked to its unsigned value, so code 0x90, held as -112, is written as 144.
    return h0_2.j(
        l_2.a("requestId", result.getRequestId()),
        l_2.a("commandCode", result.getCommandCode() & 0xFF),
        l_2.a("sessionGeneration", result.getSessionGeneration()),
        l_2.a("connectionGeneration", result.getConnectionGeneration()),
        l_2.a("status", statusName(result.getStatus())),
        l_2.a("cancelReason", result.getCancelReason() != null
            ? cancelReasonName(result.getCancelReason())
            : null),
        l_2.a("response", result.getResponse() != null
            ? toUnsignedList(result.getResponse())
            : null),
        l_2.a("chunks", chunks),
        l_2.a("queueWaitMs", result.getQueueWaitMs()),
        l_2.a("writeElapsedMs", result.getWriteElapsedMs()),
        l_2.a("totalElapsedMs", result.getTotalElapsedMs()),
        l_2.a("isPartial", result.isPartial())
    );
  }

  // ---- Lifecycle snapshot map ----

  /**
   * Converts a [LifecycleSnapshot] to a map.
   */
  public Map<String, Object> lifecycleToMap(LifecycleSnapshot snapshot) {
    // State and reason use the lowercased constant name, not the camel-case helpers, so a constant
    // A_B becomes "a_b". Locale.ROOT keeps the result independent of the device locale.
    return h0_2.j(
        l_2.a("state", snapshot.getState().name().toLowerCase(java.util.Locale.ROOT)),
        l_2.a("reason", snapshot.getReason() != null
            ? snapshot.getReason().name().toLowerCase(java.util.Locale.ROOT)
            : null),
        l_2.a("cancelledCount", snapshot.getCancelledCount()),
        l_2.a("activeRequestId", snapshot.getActiveRequestId()),
        l_2.a("drained", snapshot.isDrained()),
        l_2.a("drainOutcome", drainOutcomeName(snapshot.getDrainOutcome())),
        l_2.a("drainFailureReason", snapshot.getDrainFailureReason() != null
            ? cancelReasonName(snapshot.getDrainFailureReason())
            : null),
        l_2.a("sessionGeneration", snapshot.getSessionGeneration()),
        l_2.a("connectionGeneration", snapshot.getConnectionGeneration())
    );
  }

  // ---- Enum name helpers ----

  /**
   * Maps [DrainOutcome] to its name.
   */
  public String drainOutcomeName(DrainOutcome outcome) {
    // A null outcome throws NullPointerException from the switch. The default is reached only by a
    // constant not listed here.
    switch (outcome) {
      case NOT_REQUIRED: return "notRequired";
      case DRAINING: return "draining";
      case DRAINED: return "drained";
      case TIMED_OUT: return "timedOut";
      default: throw new f_2();
    }
  }

  /**
   * Maps [CancelReason] to its name.
   */
  public String cancelReasonName(CancelReason reason) {
    switch (reason) {
      case CALLER: return "caller";
      case UNBIND: return "unbind";
      case LOGOUT: return "logout";
      case LIFECYCLE_TIMEOUT: return "lifecycleTimeout";
      default: throw new f_2();
    }
  }

  /**
   * Maps [TransactionStatus] to its name.
   */
  public String statusName(TransactionStatus status) {
    switch (status) {
      case SUCCESS: return "success";
      case SENT: return "sent";
      case PARTIAL: return "partial";
      case WRITE_ERROR: return "writeError";
      case WRITE_TIMEOUT: return "writeTimeout";
      case RESPONSE_TIMEOUT: return "responseTimeout";
      case MALFORMED: return "malformed";
      case DISCONNECTED: return "disconnected";
      case CANCELLED: return "cancelled";
      case REJECTED: return "rejected";
      default: throw new f_2();
    }
  }

  /**
   * Converts bytes to a list of unsigned values.
   */
  public List<Integer> toUnsignedList(byte[] bytes) {
    // Each byte is masked to 0..255, so 0xFF gives 255 instead of -1; an empty array gives an
    // empty list.
    List<Integer> result = new ArrayList<>(bytes.length);
    for (byte b : bytes) {
      result.add((int) (b & 0xFF));
    }
    return result;
  }
}
