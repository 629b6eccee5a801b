/*
 * Tells onWriteResult and recordResponse when a running command has finished.
 */
package app.bluetooth;

/**
 * When a command transaction is complete: one matching reply, a run of chunks up to a terminal
 * one, the write acknowledgement alone, or one notification.
 */
public enum CompletionPolicy {
    SINGLE_RESPONSE,
    MULTIPLE_RESPONSE,
    WRITE_ACK,
    NOTIFICATION
}
