package app.bluetooth;

import bc.a_2;

/**
 * Sender for commands.
 */
public interface CommandSender {
    /**
     * Submits the callback and returns a handle that can cancel it.
     */
    Cancellable send(final long sessionGeneration, final a_2 callback);
}
