package app.bluetooth;

import kotlin.jvm.functions.Function0;

/**
 * Runs callbacks after a delay.
 */
public interface CommandSender {
    /**
     * Submits the callback to run after delayMs and returns a handle that can cancel it.
     */
    Cancellable send(final long delayMs, final Function0 callback);
}
