/*
 * Ranks queued commands; equal priorities start in the order they were queued.
 */
package app.bluetooth;

// Declared from lowest to highest: FileManager starts the queued command of the highest ordinal.
public enum Priority {
    LOW,
    NORMAL,
    HIGH,
    LIFECYCLE_CRITICAL
}
