package app.bluetooth;

import kotlin.jvm.functions.Function0;

/**
 * Receiver of a callback.
 */
public interface ResultCallback {
  /**
   * Hands over the given callback.
   */
  void deliver(Function0 callback);
}
