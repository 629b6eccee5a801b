/*
 * Immutable value that pairs an overall success flag with the results of an unbind transaction and
 * a factory-reset transaction, with equality, hashing and text built from all three fields.
 */
package app.bluetooth;

import kotlin.jvm.internal.Intrinsics;

public final class BluetoothUnbindResult {
   public final boolean success;
   public final CommandTransactionResult unbind;
   /**
    * May be null; hashCode, equals and toString all accept a null here.
    */
   public final CommandTransactionResult factoryReset;

   public BluetoothUnbindResult(boolean success, CommandTransactionResult unbind, CommandTransactionResult factoryReset) {
      this.success = success;
      this.unbind = unbind;
      this.factoryReset = factoryReset;
   }

   public final boolean isSuccess() {
      return this.success;
   }

   public final CommandTransactionResult getUnbind() {
      return this.unbind;
   }

   public final CommandTransactionResult getFactoryReset() {
      return this.factoryReset;
   }

   public int hashCode() {
      // unbind is hashed without a null check, so it must be non-null; a null factoryReset adds 0,
      // giving 31*(31*hash(success)+hash(unbind)).
      int result = (Boolean.hashCode(this.success) * 31 + this.unbind.hashCode()) * 31;
      CommandTransactionResult reset = this.factoryReset;
      return result + (reset != null ? reset.hashCode() : 0);
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof BluetoothUnbindResult)) {
         return false;
      } else {
         BluetoothUnbindResult that = (BluetoothUnbindResult)other;
         if (this.success != that.success) {
            return false;
         } else if (!Intrinsics.areEqual(this.unbind, that.unbind)) {
            return false;
         } else {
            return Intrinsics.areEqual(this.factoryReset, that.factoryReset);
         }
      }
   }

   public String toString() {
      return "BluetoothUnbindSequenceResult(success=" + this.success + ", unbind=" + this.unbind + ", factoryReset=" + this.factoryReset + ")";
   }
}
