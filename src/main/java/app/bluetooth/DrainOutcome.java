/*
 * How a FileManager drain ended; snapshot counts NOT_REQUIRED and DRAINED as drained.
 */
package app.bluetooth;

public enum DrainOutcome {
    NOT_REQUIRED,
    DRAINING,
    DRAINED,
    TIMED_OUT
}
