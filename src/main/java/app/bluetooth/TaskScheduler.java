/*
 * Manages one shared token reservation on a FileManager across threads. acquireToken reserves
 * lazily from the manager that managerProvider returns and hands out the same token until the
 * reservation is taken. scheduleRun and release pass work to the executor, which later either
 * claims the reservation and runs a callback under its token, or gives the token back to the
 * manager. Every read and write of reservation happens under lock, releaser is invoked whenever a
 * held reservation is cleared, and the manager's run and release calls happen after the lock is
 * left.
 */
package app.bluetooth;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

// Holds at most one token reserved on a FileManager and hands it out or releases it.
public final class TaskScheduler {
   /**
    * Null when nothing is held; it is only read or replaced while holding lock.
    */
   public TaskScheduler.Reservation reservation;
   public final Function0 managerProvider;
   public final ResultCallback executor;
   public final Function0 releaser;
   public final Object lock;

   public TaskScheduler(Function0 managerProvider, ResultCallback executor, Function0 releaser) {
      this.managerProvider = managerProvider;
      this.executor = executor;
      this.releaser = releaser;
      this.lock = new Object();
   }

   public static Unit runWithReservation(TaskScheduler scheduler, long token, Function1 callback, boolean value) {
      TaskScheduler.Reservation reservation = scheduler.takeReservation(token);
      // A token that was already released or replaced is ignored, and the callback then never
      // runs.
      if (reservation == null) {
         return Unit.INSTANCE;
      }
      // The reservation is cleared before the callback runs, so an acquireToken during the run
      // reserves a new token.
      reservation.getManager().runWithToken(reservation.getToken(), () -> invokeCallback(callback, value));
      return Unit.INSTANCE;
   }

   public static Unit releaseReservation(TaskScheduler scheduler) {
      TaskScheduler.Reservation res;
      synchronized (scheduler.lock) {
         res = scheduler.reservation;
         if (res != null) {
            scheduler.reservation = null;
            scheduler.releaser.invoke();
         } else {
            res = null;
         }
      }

      if (res == null) {
         return Unit.INSTANCE;
      }
      // Runs after the lock is released, so callers of acquireToken are not blocked while the
      // manager takes the token back.
      FileManager.releaseTokenDefault(res.getManager(), res.getToken(), null, 2, null);
      return Unit.INSTANCE;
   }

   public static final Unit invokeCallback(Function1 callback, boolean value) {
      callback.invoke(value);
      return Unit.INSTANCE;
   }

   public final long acquireToken() {
      long token;
      synchronized (this.lock) {
         TaskScheduler.Reservation current = this.reservation;
         if (current != null) {
            token = current.getToken();
         } else {
            // Both the provider and reserveToken run while lock is held, so concurrent callers
            // share one reservation instead of each reserving a token.
            FileManager manager = (FileManager)this.managerProvider.invoke();
            token = manager.reserveToken(true);
            this.reservation = new TaskScheduler.Reservation(token, manager);
         }
      }

      return token;
   }

   public final Long currentToken() {
      Long token;
      synchronized (this.lock) {
         TaskScheduler.Reservation current = this.reservation;
         token = current != null ? current.getToken() : null;
      }

      return token;
   }

   // Takes the reservation only when it still holds the given token.
   public final TaskScheduler.Reservation takeReservation(long token) {
      TaskScheduler.Reservation taken;
      synchronized (this.lock) {
         TaskScheduler.Reservation current = this.reservation;
         taken = null;
         if (current != null) {
            // Example: while token 7 is held, takeReservation(7) returns it and clears the field,
            // while takeReservation(8) returns null and leaves token 7 held.
            TaskScheduler.Reservation matching = current.getToken() == token ? current : null;
            if (matching != null) {
               this.reservation = null;
               this.releaser.invoke();
               taken = matching;
            }
         }
      }

      return taken;
   }

   public final void release() {
      // Only queues the release; reservation stays set until the executor runs the task.
      this.executor.deliver(() -> releaseReservation(this));
   }

   public final void scheduleRun(long token, boolean value, Function1 callback) {
      this.executor.deliver(() -> runWithReservation(this, token, callback, value));
   }

   public static final class Reservation {
      public final long token;
      public final FileManager manager;

      public Reservation(long token, FileManager manager) {
         this.token = token;
         this.manager = manager;
      }

      public final FileManager getManager() {
         return this.manager;
      }

      public final long getToken() {
         return this.token;
      }

      public int hashCode() {
         return Long.hashCode(this.token) * 31 + this.manager.hashCode();
      }

      public boolean equals(Object other) {
         if (this == other) {
            return true;
         } else if (!(other instanceof TaskScheduler.Reservation)) {
            return false;
         } else {
            TaskScheduler.Reservation that = (TaskScheduler.Reservation)other;
            if (this.token != that.token) {
               return false;
            } else {
               return Intrinsics.areEqual(this.manager, that.manager);
            }
         }
      }

      public String toString() {
         return "Reservation(token=" + this.token + ", manager=" + this.manager + ")";
      }
   }
}
