/*
 * Wraps ResponseFactory.buildResponse and, when a timeout is given, returns a copy of the Request
 * whose CommandTimeouts carry it in the position that fits its completion policy.
 */
package app.bluetooth;

import kotlin.jvm.functions.Function1;

import kotlin.NoWhenBranchMatchedException;

// Builds a response description and overrides the timeout that fits its response type.
public final class ResponseTimer {
   public static final ResponseTimer INSTANCE;

   public final Request withTimeout(byte[] data, Function1 filter, Long timeoutMs) {
      Request base = ResponseFactory.INSTANCE.buildResponse(data, filter);
      Request result;
      if (timeoutMs == null) {
         // A null timeout keeps the factory's own timeouts, including the 30000 ms set for command
         // 72.
         result = base;
      } else {
         long timeout = timeoutMs;
         CompletionPolicy type = base.getCompletionPolicy();
         CommandTimeouts updated;
         switch (type) {
            case SINGLE_RESPONSE:
            case NOTIFICATION:
               // Single-response and notification requests take the timeout as the second
               // argument, multiple-response requests as the third and fourth, and write-ack
               // requests as the first.
               updated = CommandTimeouts.copyDefault(base.getTimeouts(), 0L, timeout, 0L, 0L, 0L, 29, null);
               break;
            case MULTIPLE_RESPONSE:
               updated = CommandTimeouts.copyDefault(base.getTimeouts(), 0L, 0L, timeout, timeout, 0L, 19, null);
               break;
            case WRITE_ACK:
               updated = CommandTimeouts.copyDefault(base.getTimeouts(), timeout, 0L, 0L, 0L, 0L, 30, null);
               break;
            default:
               throw new NoWhenBranchMatchedException();
         }

         result = Request.copyDefault(base, null, null, null, null, null, null, updated, null, null, 447, null);
      }

      return result;
   }

   static {
      INSTANCE = new ResponseTimer();
   }
}
