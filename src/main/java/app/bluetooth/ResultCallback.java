package app.bluetooth;

import bc.a_2;

/**
 * Receiver of a callback.
 */
public interface ResultCallback {
  /**
   * Hands over the given callback.
   */
  void deliver(a_2 deviceInfoCallback);
}
