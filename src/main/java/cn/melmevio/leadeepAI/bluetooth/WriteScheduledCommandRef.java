/*
 * Adapts a BluetoothManager2 instance to a one-argument function that writes raw command bytes
 * through it and returns the Boolean from writeScheduledCommand.
 */
package cn.melmevio.leadeepAI.bluetooth;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * invoke() casts its argument to byte[]. Any other type throws ClassCastException.
 */
public final class WriteScheduledCommandRef extends FunctionReferenceImpl implements Function1 {
   public WriteScheduledCommandRef( Object receiver) {
      super(1, receiver, BluetoothManager2.class, "writeScheduledCommand", "writeScheduledCommand([B)Z", 0);
   }

   @Override
   public Object invoke( Object arg) {
      return this.writeScheduledCommand((byte[])arg);
   }

   public final Boolean writeScheduledCommand( byte[] bytes) {
      // Null bytes throw NullPointerException here before reaching the manager.
      bytes.getClass();
      return BluetoothManager2.writeScheduledCommand((BluetoothManager2)this.getBoundReceiver(), bytes);
   }
}
