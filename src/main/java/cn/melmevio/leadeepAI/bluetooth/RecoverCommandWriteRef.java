package cn.melmevio.leadeepAI.bluetooth;

import bc.l_2;

import cc.k_2;

import ob.s_2;

import app.bluetooth.Command;

/**
 * a() expects a Command, passes it to dispatchCommand2 and returns s_2.a. Other argument types
 * throw ClassCastException.
 */
public final class RecoverCommandWriteRef extends k_2 implements l_2 {
   public RecoverCommandWriteRef( Object receiver) {
      super(1, receiver, BluetoothManager2.class, "recoverFromMissingCommandWriteCallback", "recoverFromMissingCommandWriteCallback(Lcn/melmevio/leadeepAI/bluetooth/CommandGenerations;)V", 0);
   }

   @Override
   public Object a( Object arg) {
      this.recoverFromMissingCommandWriteCallback2((Command)arg);
      return s_2.a;
   }

   public final void recoverFromMissingCommandWriteCallback2( Command command) {
      // A null command throws before dispatch.
      command.getClass();
      BluetoothManager2.dispatchCommand2((BluetoothManager2)this.c, command);
   }
}
