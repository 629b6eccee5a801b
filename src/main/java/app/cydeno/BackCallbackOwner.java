/*
 * Receives the four phases of a back gesture from a BackEventHandler.
 */
package app.cydeno;

/**
 * Handles the back gesture for a view tree: the phases a BackEventHandler forwards.
 */
public interface BackCallbackOwner {
    void onBackStarted(BackEventWrapper event);

    void onBackProgressed(BackEventWrapper event);

    void onBackInvoked();

    void onBackCancelled();
}
