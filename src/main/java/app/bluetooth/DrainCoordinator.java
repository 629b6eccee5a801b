package app.bluetooth;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

/**
 * Runs a lifecycle task on the session and forwards the resulting
 * [LifecycleSnapshot] to the given callbacks and the task to the listener.
 */
public final class DrainCoordinator {

  /** Session that runs the task. */
  public final FileManager session;
  /** Receives the task once a snapshot arrives. */
  public final Function1 listener;

  public DrainCoordinator(
      FileManager session,
      Function1 listener) {
        this.session = session;
        this.listener = listener;
      }

  /**
   * Submits [task] to the session.
   *
   * When the session reports a snapshot, [beforeListener] receives it first, then the
   * listener receives [task], then [onSnapshot] receives the snapshot.
   * [onComplete] is handed to the session as is.
   */
  public void drain(
      Task task,
      Function1 onSnapshot,
      Function1 onComplete,
      Function1 beforeListener) {
        // The three calls run in order on the snapshot callback; if beforeListener throws, the
        // listener and onSnapshot are not reached.
        session.execute(task, snapshot -> {
          beforeListener.invoke(snapshot);
          listener.invoke(task);
          onSnapshot.invoke(snapshot);
          return Unit.INSTANCE;
        }, onComplete);
      }
}
