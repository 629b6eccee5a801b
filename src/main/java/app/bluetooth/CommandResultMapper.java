/*
 * Turns unbind results, command transactions and lifecycle snapshots into string-keyed maps of
 * plain values. Byte data becomes lists of unsigned integers, and enums become names from switch
 * helpers or lower-cased constant names. unbindResultToMap nests the maps built by
 * transactionToMap. Nullable fields become null entries rather than missing keys.
 */
package app.bluetooth;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kotlin.NoWhenBranchMatchedException;
import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

/**
 * Converts command-transaction results and lifecycle snapshots to maps.
 *
 * Enum values are written as fixed camel-case names.
 */
public final class CommandResultMapper {

  /**
   * Shared stateless instance; transactionToMap reaches toUnsignedList through it.
   */
  public static final CommandResultMapper INSTANCE = new CommandResultMapper();

  // ---- Unbind result ----

  /**
   * Converts a [BluetoothUnbindResult] to a map.
   */
  public Map<String, Object> unbindResultToMap(BluetoothUnbindResult result) {
    // factoryReset is written as null when absent, but unbind is passed straight to
    // transactionToMap, which dereferences it.
    return MapsKt.mapOf(
        TuplesKt.to("success", result.isSuccess()),
        TuplesKt.to("unbind", transactionToMap(result.getUnbind())),
        TuplesKt.to("factoryReset", result.getFactoryReset() != null
            ? transactionToMap(result.getFactoryReset())
            : null)
    );
  }

  // ---- Transaction map ----

  /**
   * Converts a [CommandTransactionResult] to a map.
   */
  public Map<String, Object> transactionToMap(CommandTransactionResult result) {
    // chunks is a raw List, so each element is assumed to be a byte[]; the list is presized to the
    // collection's size, or 10 for other iterables.
    Iterable<byte[]> chunkList = (Iterable<byte[]>) result.getChunks();
    Collection<List<Integer>> chunks = new ArrayList<>(chunkList instanceof Collection ? ((Collection) chunkList).size() : 10);
    for (byte[] chunk : chunkList) {
      // Each chunk stays its own list, so "chunks" is a list of lists: chunk {0x03, (byte) 0xFF}
      // becomes [3, 255].
      chunks.add(CommandResultMapper.INSTANCE.toUnsignedList(chunk));
    }
    // commandCode is masked to 0..255, so byte -1 is written as 255.
    return MapsKt.mapOf(
        TuplesKt.to("requestId", result.getRequestId()),
        TuplesKt.to("commandCode", result.getCommandCode() & 0xFF),
        TuplesKt.to("sessionGeneration", result.getSessionGeneration()),
        TuplesKt.to("connectionGeneration", result.getConnectionGeneration()),
        TuplesKt.to("status", statusName(result.getStatus())),
        TuplesKt.to("cancelReason", result.getCancelReason() != null
            ? cancelReasonName(result.getCancelReason())
            : null),
        TuplesKt.to("response", result.getResponse() != null
            ? toUnsignedList(result.getResponse())
            : null),
        TuplesKt.to("chunks", chunks),
        TuplesKt.to("queueWaitMs", result.getQueueWaitMs()),
        TuplesKt.to("writeElapsedMs", result.getWriteElapsedMs()),
        TuplesKt.to("totalElapsedMs", result.getTotalElapsedMs()),
        TuplesKt.to("isPartial", result.isPartial())
    );
  }

  // ---- Lifecycle snapshot map ----

  /**
   * Converts a [LifecycleSnapshot] to a map.
   */
  public Map<String, Object> lifecycleToMap(LifecycleSnapshot snapshot) {
    // Unlike the switch helpers, state and reason use the lower-cased constant name, so
    // underscores are kept; Locale.ROOT keeps the result independent of the default locale.
    // drainOutcome is not null-checked before its helper.
    return MapsKt.mapOf(
        TuplesKt.to("state", snapshot.getState().name().toLowerCase(java.util.Locale.ROOT)),
        TuplesKt.to("reason", snapshot.getReason() != null
            ? snapshot.getReason().name().toLowerCase(java.util.Locale.ROOT)
            : null),
        TuplesKt.to("cancelledCount", snapshot.getCancelledCount()),
        TuplesKt.to("activeRequestId", snapshot.getActiveRequestId()),
        TuplesKt.to("drained", snapshot.isDrained()),
        TuplesKt.to("drainOutcome", drainOutcomeName(snapshot.getDrainOutcome())),
        TuplesKt.to("drainFailureReason", snapshot.getDrainFailureReason() != null
            ? cancelReasonName(snapshot.getDrainFailureReason())
            : null),
        TuplesKt.to("sessionGeneration", snapshot.getSessionGeneration()),
        TuplesKt.to("connectionGeneration", snapshot.getConnectionGeneration())
    );
  }

  // ---- Enum name helpers ----

  /**
   * Maps [DrainOutcome] to its name.
   */
  public String drainOutcomeName(DrainOutcome outcome) {
    // A null outcome makes the switch throw NullPointerException.
    switch (outcome) {
      case NOT_REQUIRED: return "notRequired";
      case DRAINING: return "draining";
      case DRAINED: return "drained";
      case TIMED_OUT: return "timedOut";
      // Reached only for a constant not listed above.
      default: throw new NoWhenBranchMatchedException();
    }
  }

  /**
   * Maps [CancelReason] to its name.
   */
  public String cancelReasonName(CancelReason reason) {
    // Only called when the reason is non-null; a null reason would throw NullPointerException
    // here.
    switch (reason) {
      case CALLER: return "caller";
      case UNBIND: return "unbind";
      case LOGOUT: return "logout";
      case LIFECYCLE_TIMEOUT: return "lifecycleTimeout";
      default: throw new NoWhenBranchMatchedException();
    }
  }

  /**
   * Maps [TransactionStatus] to its name.
   */
  public String statusName(TransactionStatus status) {
    // Covers the same ten statuses that CommandResult maps to its coarser CommandStatus.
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
      default: throw new NoWhenBranchMatchedException();
    }
  }

  /**
   * Converts bytes to a list of unsigned values.
   */
  public List<Integer> toUnsignedList(byte[] bytes) {
    List<Integer> result = new ArrayList<>(bytes.length);
    for (byte b : bytes) {
      // Masking lifts negative bytes into 128..255, e.g. (byte) 0x80, which is -128, becomes 128.
      result.add(b & 0xFF);
    }
    return result;
  }
}
