/*
 * Exposes analytics entry points for initialization, user id and event tracking, but each method
 * throws UnsupportedOperationException without using its arguments, so callers must avoid these
 * calls or catch the exception.
 */
package app.badge;

import android.content.Context;

import java.util.Map;

public final class StubAnalytics {
    public static final StubAnalytics instance = new StubAnalytics();

    public final void initialize(Context context) {
        throw new UnsupportedOperationException("External analytics is not bundled in domestic builds");
    }

    public final void setUserId(Context context, String userId) {
        throw new UnsupportedOperationException("External analytics is not bundled in domestic builds");
    }

    public final void trackEvent(Context context, String name, Map properties) {
        throw new UnsupportedOperationException("External analytics is not bundled in domestic builds");
    }
}
