/*
 * FINISHED and ABORTED, set by finishTask, let ordinary commands run again.
 */
package app.bluetooth;

/**
 * Where FileManager stands in an unbind or logout. While DRAINING or DRAINED only
 * LIFECYCLE_CRITICAL commands run.
 */
public enum LifecycleState {
    IDLE,
    DRAINING,
    DRAINED,
    FINISHED,
    ABORTED
}
