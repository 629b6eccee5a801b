package cn.melmevio.leadeepAI.bluetooth;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * Shared singleton. invoke() reads wall-clock time, which jumps if the system clock changes.
 */
public final class CurrentTimeMillisRef extends FunctionReferenceImpl implements Function0 {
   public static final CurrentTimeMillisRef INSTANCE = new CurrentTimeMillisRef();

   public CurrentTimeMillisRef() {
      super(0, System.class, "currentTimeMillis", "currentTimeMillis()J", 0);
   }

   public final Long invoke() {
      return System.currentTimeMillis();
   }
}
