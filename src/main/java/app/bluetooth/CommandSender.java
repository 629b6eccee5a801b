package app.bluetooth;

import kotlin.jvm.functions.Function0;

/**
 * Sender for commands.
 */
public interface CommandSender {
    /**
     * Submits the callback and returns a handle that can cancel it.
     */
    Cancellable send(final long sessionGeneration, final Function0 callback);
}
