/*
 * Adapts a BluetoothManager2 instance to a one-argument function so a command-write watchdog can
 * call back into it. The object passed to the constructor is the manager that recovery runs
 * against.
 */
package cn.melmevio.leadeepAI.bluetooth;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.FunctionReferenceImpl;

import kotlin.Unit;

import app.bluetooth.Command;

/**
 * invoke() expects a Command, passes it to onCommandWriteWatchdogExpired and returns Unit.INSTANCE. Other argument types
 * throw ClassCastException.
 */
public final class RecoverCommandWriteRef extends FunctionReferenceImpl implements Function1 {
   public RecoverCommandWriteRef( Object receiver) {
      // The name and signature strings are reflection metadata; invoke does not use them to
      // dispatch.
      super(1, receiver, BluetoothManager2.class, "recoverFromMissingCommandWriteCallback", "recoverFromMissingCommandWriteCallback(Lcn/melmevio/leadeepAI/bluetooth/CommandGenerations;)V", 0);
   }

   @Override
   public Object invoke( Object arg) {
      this.recoverFromMissingCommandWriteCallback((Command)arg);
      return Unit.INSTANCE;
   }

   public final void recoverFromMissingCommandWriteCallback( Command command) {
      command.getClass();
      // getBoundReceiver returns the constructor's receiver, and the cast fails if it is not a
      // BluetoothManager2.
      BluetoothManager2.onCommandWriteWatchdogExpired(command, (BluetoothManager2)this.getBoundReceiver());
   }
}
