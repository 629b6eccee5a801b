/*
 * Turns the bytes of an outgoing command into a Request that says which incoming packets answer it
 * and how the exchange completes. buildResponse gets a matcher from buildPredicate, keyed on the
 * command's first one or two bytes, and joins it with an optional caller filter through
 * matchesAll. It then picks the policy, priority, timeouts and file-list checks from the first
 * byte. The static helpers are the bodies of those lambdas and keep no state.
 */
package app.bluetooth;

import kotlin.jvm.functions.Function1;

import java.util.List;

import kotlin.collections.SetsKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

// Builds the expected response description for an outgoing command.
public final class ResponseFactory {
   public static final ResponseFactory INSTANCE;

   /**
    * Static entry that FileListValidity calls with its bound receiver; it only forwards to
    * validateStructure.
    */
   public static final ResponseValidity validate(ResponseFactory factory, byte[] data) {
      return factory.validateStructure(data);
   }

   // A file list starts with 3 and a record count (at most 10); every record is a 4-byte header
   // whose last byte gives the payload length, followed by the payload and 4 more bytes.
   public final ResponseValidity validateStructure(byte[] data) {
      boolean validStart = (data.length >= 2) && data[0] == 3;
      if (!validStart) {
         return ResponseValidity.MALFORMED;
      } else {
         int count = data[1] & 255;
         if (count > 10) {
            return ResponseValidity.MALFORMED;
         } else {
            int offset = 2;
            int i = 0;
            int payloadLength;
            int remaining;
            if (0 < count) {
               while(true) {
                  byte headerSize = 4;
                  if (data.length - offset < headerSize) {
                     return ResponseValidity.MALFORMED;
                  }

                  // Example: 3,1, then four header bytes ending in 2, two payload bytes and four
                  // tail bytes, is 12 bytes; payloadLength is 2 and offset moves from 2 to 6 to
                  // 12, which equals the length, so the result is VALID.
                  payloadLength = data[offset + 3] & 255;
                  offset = headerSize + offset;
                  remaining = data.length - offset;
                  byte tailSize = 4;
                  // Payload and tail are checked together, so a truncated last record is rejected
                  // before offset can pass the end.
                  if (remaining < payloadLength + tailSize) {
                     return ResponseValidity.MALFORMED;
                  }

                  offset += payloadLength + tailSize;
                  ++i;
                  if (i >= count) {
                     break;
                  }
               }
            }

            // Bytes left after the last record make the response malformed; with count 0, only the
            // two-byte array 3,0 is valid.
            if (offset == data.length) {
               return ResponseValidity.VALID;
            } else {
               return ResponseValidity.MALFORMED;
            }
         }
      }
   }

   public final Request buildResponse(byte[] data, Function1 filter) {
      Byte startByte = ArraysKt.firstOrNull(data);
      Function1 opcodePredicate = this.buildPredicate(data);
      Function1 predicate = response -> matchesAll(opcodePredicate, filter, (byte[]) response);
      Request request;
      // First bytes 1 and 2 get a single HIGH-priority response; an empty command, or any first
      // byte other than 1, 2, 3, 72 and -27, takes the final plain single-response branch.
      if ((startByte == null || startByte != 1) && (startByte == null || startByte != 2)) {
         if (startByte != null && startByte == 3) {
            // A file-list command uses MULTIPLE_RESPONSE, with FileListValidity, hasValidFileCount
            // and appendIfValid as its checks and accumulator, at LOW priority.
            request = new Request(CompletionPolicy.MULTIPLE_RESPONSE, predicate, new FileListValidity(this), null, response -> hasValidFileCount((byte[]) response), (responses, response) -> appendIfValid((List) responses, (byte[]) response), null, Priority.LOW, null, 328, null);
         } else if (startByte != null && startByte == 72) {
            // Command 72 is single-response at LOW priority, with 30000 ms as the second
            // CommandTimeouts argument, which ResponseTimer can replace.
            request = new Request(CompletionPolicy.SINGLE_RESPONSE, predicate, null, null, null, null, new CommandTimeouts(0L, 30000L, 0L, 0L, 0L, 29, null), Priority.LOW, null, 316, null);
         } else if (startByte != null && startByte == -27) {
            request = new Request(CompletionPolicy.WRITE_ACK, predicate, null, null, null, null, null, null, null, 508, null);
         } else {
            request = new Request(CompletionPolicy.SINGLE_RESPONSE, predicate, null, null, null, null, null, null, null, 508, null);
         }
      } else {
         request = new Request(CompletionPolicy.SINGLE_RESPONSE, predicate, null, null, null, null, null, Priority.HIGH, null, 380, null);
      }

      return request;
   }

   public static Request buildResponseDefault(ResponseFactory factory, byte[] data, Function1 filter, int mask, Object marker) {
      // When the 2 bit of mask is set, the given filter is dropped and null is passed, so only the
      // opcode predicate applies.
      return factory.buildResponse(data, (mask & 2) != 0 ? null : filter);
   }

   // Chooses how a response is matched to the command from its first two bytes.
   public final Function1 buildPredicate(byte[] data) {
      Byte first = ArraysKt.firstOrNull(data);
      Byte second = ArraysKt.getOrNull(data, 1);
      Function1 predicate;
      // For first bytes -13, 10 and -8 the reply must repeat both of the command's first two
      // bytes; a one-byte command then never matches, because second is null.
      if ((first == null || first != -13) && (first == null || first != 10) && (first == null || first != -8)) {
         // For -10 the second byte picks the allowed reply flags: 2 allows 2 or 3, and 1 or 4
         // allows 0 or 1. Any other second byte, or a missing one, rejects every response.
         if (first != null && first == -10) {
            if (second != null && second == 2) {
               predicate = response -> matchesOpcodeWithFlagTwoOrThree(first, (byte[]) response);
            } else if ((second == null || second != 1) && (second == null || second != 4)) {
               predicate = response -> rejectAll((byte[]) response);
            } else {
               predicate = response -> matchesOpcodeWithBinaryFlag(first, (byte[]) response);
            }
         } else if (first != null && first == 4) {
            predicate = response -> matchesOpcodeWithBinaryOrDigitFlag(first, (byte[]) response);
         } else {
            // By default only the first byte must match; an empty command gives a null opcode,
            // which matches nothing.
            predicate = response -> matchesOpcode(first, (byte[]) response);
         }
      } else {
         predicate = response -> matchesOpcodeAndSecondByte(second, first, (byte[]) response);
      }

      return predicate;
   }

   // Adds the response to the collected ones only when it is a well-formed file list.
   public static List appendIfValid(List candidates, byte[] data) {
      // CollectionsKt.plus returns a new list, so candidates itself is never changed; an invalid
      // response returns it as is.
      return INSTANCE.validateStructure(data) == ResponseValidity.VALID ? CollectionsKt.plus(candidates, data) : candidates;
   }

   public static boolean hasValidFileCount(byte[] data) {
      // The unsigned count must be below 10, so 9 passes and 10 does not.
      return data.length >= 2 && (data[1] & 255) < 10;
   }

   public static boolean matchesOpcodeAndSecondByte(Byte second, Byte first, byte[] data) {
      if (second != null) {
         Byte actualFirst = ArraysKt.firstOrNull(data);
         if (actualFirst != null && actualFirst.byteValue() == first.byteValue()) {
            Byte actualSecond = ArraysKt.getOrNull(data, 1);
            if (actualSecond != null && actualSecond.byteValue() == second.byteValue()) {
               return true;
            }
         }
      }

      return false;
   }

   public static boolean rejectAll(byte[] data) {
      return false;
   }

   // The command's own predicate must hold, and the optional filter too.
   public static boolean matchesAll(Function1 opcodePredicate, Function1 filter, byte[] data) {
      // Short-circuits: the filter is not invoked when the opcode predicate already fails, and a
      // null filter accepts everything.
      return (Boolean) opcodePredicate.invoke(data) && (filter != null ? ((Boolean) filter.invoke(data)).booleanValue() : true);
   }

   public static boolean matchesOpcode(Byte opcode, byte[] data) {
      if (opcode != null) {
         Byte actual = ArraysKt.firstOrNull(data);
         if (actual != null && actual.byteValue() == opcode.byteValue()) {
            return true;
         }
      }

      return false;
   }

   /**
    * A missing second byte gives null, which none of these flag sets contain, so one-byte
    * responses fail all three flag matchers.
    */
   public static boolean matchesOpcodeWithBinaryOrDigitFlag(Byte opcode, byte[] data) {
      Byte actual = ArraysKt.firstOrNull(data);
      return actual != null && actual.byteValue() == opcode.byteValue()
            && CollectionsKt.contains(SetsKt.setOf(new Byte[]{(byte) 0, (byte) 48, (byte) 1, (byte) 49}), ArraysKt.getOrNull(data, 1));
   }

   public static boolean matchesOpcodeWithFlagTwoOrThree(Byte opcode, byte[] data) {
      Byte actual = ArraysKt.firstOrNull(data);
      return actual != null && actual.byteValue() == opcode.byteValue()
            && CollectionsKt.contains(SetsKt.setOf(new Byte[]{(byte) 2, (byte) 3}), ArraysKt.getOrNull(data, 1));
   }

   public static boolean matchesOpcodeWithBinaryFlag(Byte opcode, byte[] data) {
      Byte actual = ArraysKt.firstOrNull(data);
      return actual != null && actual.byteValue() == opcode.byteValue()
            && CollectionsKt.contains(SetsKt.setOf(new Byte[]{(byte) 0, (byte) 1}), ArraysKt.getOrNull(data, 1));
   }

   static {
      INSTANCE = new ResponseFactory();
   }
}
