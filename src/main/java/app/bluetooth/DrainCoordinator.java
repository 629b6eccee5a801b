package app.bluetooth;

import bc.l_2;

import ob.s_2;

/**
 * Runs a lifecycle task on the session and forwards the resulting
 * [LifecycleSnapshot] to the given callbacks and the task to the listener.
 */
public final class DrainCoordinator {

  /** Session that runs the task. */
  public final FileManager session;
  /** Receives the task once a snapshot arrives. */
  public final l_2 listener;

  public DrainCoordinator(
      FileManager session,
      l_2 listener) {
        this.session = session;
        this.listener = listener;
      }

  /**
   * Submits [task] to the session.
   *
   * When the session reports a snapshot, [onError] receives it first, then the
   * listener receives [task], then [onSnapshot] receives the snapshot.
   * [onComplete] is handed to the session as is.
   */
  public void drain(
      Task task,
      l_2 onSnapshot,
      l_2 onComplete,
      l_2 onError) {
        // The three calls run in order on the snapshot callback; if onError throws, the listener
        // and onSnapshot are not reached.
        session.execute(task, snapshot -> {
          onError.a(snapshot);
          listener.a(task);
          onSnapshot.a(snapshot);
          return s_2.a;
        }, onComplete);
      }
}
