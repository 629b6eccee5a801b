package app.bluetooth;

/**
 * Handle to a pending operation that can be cancelled.
 */
public interface Cancellable {
  /**
   * Returns nothing, so the caller cannot tell whether anything was still pending.
   */
  public abstract void cancel();
}
