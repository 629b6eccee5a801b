package cn.melmevio.leadeepAI.bluetooth;

import bc.l_2;

import cc.k_2;

/**
 * a() casts its argument to byte[]. Any other type throws ClassCastException.
 */
public final class WriteScheduledCommandRef extends k_2 implements l_2 {
   public WriteScheduledCommandRef( Object receiver) {
      super(1, receiver, BluetoothManager2.class, "writeScheduledCommand", "writeScheduledCommand([B)Z", 0);
   }

   @Override
   public Object a( Object arg) {
      return this.writeScheduledCommand2((byte[])arg);
   }

   public final Boolean writeScheduledCommand2( byte[] bytes) {
      // A null array throws before any write.
      bytes.getClass();
      return BluetoothManager2.writeBytes2((BluetoothManager2)this.c, bytes);
   }
}
