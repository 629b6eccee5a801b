/*
 * Connects the platform back dispatcher to BackEventHandler. Each instance builds one callback in
 * its constructor, then registers or unregisters it as setEnabled toggles, at the priority its
 * subclass supplies. Invocation, start, progress and cancel events go to onInvoked, onStarted,
 * onProgressed and onCancelled; start and progress events are wrapped through BackEventWrapper
 * first.
 */
package app.cydeno;

import android.os.Build;
import android.window.BackEvent;
import android.window.OnBackAnimationCallback;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class BackCallbackRegistration extends BackEventHandler {
    public final OnBackInvokedDispatcher dispatcher;
    public final int priority;

    /**
     * Created once and kept for the object's lifetime, because unregistering must pass the same
     * instance that was registered.
     */
    public final OnBackInvokedCallback callback;
    /**
     * Mirrors whether the callback is currently registered with the dispatcher.
     */
    public boolean registered;

    public BackCallbackRegistration(OnBackInvokedDispatcher dispatcher, int priority) {
        this.dispatcher = dispatcher;
        this.priority = priority;
        // On API 33 only the back invocation itself is forwarded
        callback = Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU
                ? () -> dispatchBackInvoked(this)
                : createCallback();
    }

    @Override
    public void setEnabled(boolean enabled) {
        updateRegistration(enabled);
    }

    /**
     * Builds an animation-aware callback, then casts it so it fits the OnBackInvokedCallback
     * field.
     */
    public final OnBackInvokedCallback createCallback() {
        return BackCallbackCasts.asBackCallback(new OnBackAnimationCallback() {
            public void onBackInvoked() {
                BackCallbackRegistration.this.onInvoked();
            }

            public void onBackStarted(BackEvent backEvent) {
                BackCallbackRegistration.this.onStarted(BackEventWrapper.wrap(backEvent));
            }

            public void onBackProgressed(BackEvent backEvent) {
                BackCallbackRegistration.this.onProgressed(BackEventWrapper.wrap(backEvent));
            }

            public void onBackCancelled() {
                BackCallbackRegistration.this.onCancelled();
            }
        });
    }

    /**
     * Does nothing when the state already matches, so repeated setEnabled(true) never registers
     * twice and unregistering happens only after a registration.
     */
    public final void updateRegistration(boolean enabled) {
        if (enabled && !registered) {
            dispatcher.registerOnBackInvokedCallback(priority, callback);
            registered = true;
            return;
        }
        if (!enabled && registered) {
            dispatcher.unregisterOnBackInvokedCallback(callback);
            registered = false;
        }
    }

    /**
     * Static target of the API 33 lambda built in the constructor.
     */
    public static void dispatchBackInvoked(BackCallbackRegistration registration) {
        registration.onInvoked();
    }
}
