/*
 * Lists the four outcomes of sending a single command.
 */
package app.bluetooth;

public enum CommandStatus {
    SUCCESS,
    TIMEOUT,
    NO_CONNECTION,
    SEND_ERROR
}
