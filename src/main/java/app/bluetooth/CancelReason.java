/*
 * Names why FileManager cancelled a command: caller, unbind, logout or watchdog.
 */
package app.bluetooth;

public enum CancelReason {
    CALLER,
    UNBIND,
    LOGOUT,
    LIFECYCLE_TIMEOUT
}
