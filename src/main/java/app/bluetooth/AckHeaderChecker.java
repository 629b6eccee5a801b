/*
 * Stateless check, used through the shared INSTANCE, that reads only the first two bytes of a raw
 * packet.
 */
package app.bluetooth;

// Recognises acknowledgement headers: 4 followed by 2 or 50, or 52 followed by 50.
public final class AckHeaderChecker {
   public static final AckHeaderChecker INSTANCE;

   public final boolean isAcknowledgement(byte[] data) {
      // Shorter arrays never match, which also keeps data[1] in range.
      if (data.length < 2) {
         return false;
      }

      byte first = data[0];
      if (first == 4) {
         byte second = data[1];
         if (second == 2 || second == 50) {
            return true;
         }
      }

      return first == 52 && data[1] == 50;
   }

   static {
      INSTANCE = new AckHeaderChecker();
   }
}
