/*
 * Every entry point is synchronized on the instance. resolve, which they all share, takes no lock
 * itself, so the check and the write of succeeded stay atomic only when resolve is reached through
 * those wrappers.
 */
package cn.melmevio.leadeepAI.bluetooth;

/**
 * The fate of one Wi-Fi network request, shared by its callback (connectivity thread) and its 90 s
 * timeout (main thread): the first of onAvailable, onUnavailable and the timeout resolves the
 * request; after a success, later platform events are post-connect events; after a failure they
 * are ignored.
 */
public final class NetworkOutcome {

    public enum Action {
        COMPLETE_SUCCESS,
        HANDLE_POST_CONNECT_EVENT,
        IGNORE,
        COMPLETE_FAILURE
    }

    /** null while the request is open, then whether it succeeded. */
    public Boolean succeeded;

    public final synchronized Action onAvailable() {
        return resolve(true);
    }

    public final synchronized Action onUnavailable() {
        return resolve(false);
    }

    public final synchronized Action onTimeout() {
        // A timeout after any resolution always gives IGNORE, even after a success, whereas
        // onAvailable and onUnavailable return HANDLE_POST_CONNECT_EVENT in that case.
        return succeeded == null ? resolve(false) : Action.IGNORE;
    }

    /**
     * Example: onAvailable arrives first and gives COMPLETE_SUCCESS; a later onUnavailable then
     * yields HANDLE_POST_CONNECT_EVENT, not a failure.
     */
    public final Action resolve(boolean success) {
        if (succeeded == null) {
            succeeded = success;
            return success ? Action.COMPLETE_SUCCESS : Action.COMPLETE_FAILURE;
        }
        return succeeded ? Action.HANDLE_POST_CONNECT_EVENT : Action.IGNORE;
    }
}
