/*
 * Forwards the four back-gesture phases from one source to an owner. Subclasses decide how
 * setEnabled turns their source on and off. Each phase method checks owner and drops the event
 * when it is null.
 */
package app.cydeno;

/**
 * Takes the back gesture from one source and forwards each phase to its owner; nothing is
 * forwarded while no owner is set.
 */
public abstract class BackEventHandler {
    /**
     * Setting owner to null stops forwarding without disabling the source.
     */
    public BackCallbackOwner owner;

    public abstract void setEnabled(boolean enabled);

    public final void onStarted(BackEventWrapper event) {
        if (owner != null) {
            owner.onBackStarted(event);
        }
    }

    public final void onProgressed(BackEventWrapper event) {
        if (owner != null) {
            owner.onBackProgressed(event);
        }
    }

    public final void onInvoked() {
        if (owner != null) {
            owner.onBackInvoked();
        }
    }

    public final void onCancelled() {
        if (owner != null) {
            owner.onBackCancelled();
        }
    }
}
