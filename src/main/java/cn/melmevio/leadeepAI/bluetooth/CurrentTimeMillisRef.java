package cn.melmevio.leadeepAI.bluetooth;

import bc.a_2;

import cc.k_2;

/**
 * Shared singleton. b() reads wall-clock time, which jumps if the system clock changes.
 */
public final class CurrentTimeMillisRef extends k_2 implements a_2 {
   public static final CurrentTimeMillisRef INSTANCE = new CurrentTimeMillisRef();

   public CurrentTimeMillisRef() {
      super(0, System.class, "currentTimeMillis", "currentTimeMillis()J", 0);
   }

   public final Long b() {
      return System.currentTimeMillis();
   }
}
