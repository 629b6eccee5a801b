/*
 * Names the two lifecycles; cancelReasonOf maps each one to its CancelReason.
 */
package app.bluetooth;

/**
 * Reason of a Bluetooth lifecycle; name().toLowerCase() is the string Dart sends and receives.
 */
public enum Task {
    UNBIND,
    LOGOUT
}
