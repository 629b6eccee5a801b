/*
 * Offers crash-reporting entry points for initialization, user id, custom keys, messages and
 * exceptions, but every method throws UnsupportedOperationException without using its arguments.
 */
package app.badge;

import android.content.Context;

public final class CrashReporterStub {
    public static final CrashReporterStub INSTANCE = new CrashReporterStub();

    /**
     * Callers must skip these calls or catch the exception. Even initialize fails, so calling it
     * first does not make the other methods work.
     */
    public final void initialize(Context context) {
        throw new UnsupportedOperationException("External crash reporter is not bundled in domestic builds");
    }

    public final void logMessage(String message) {
        throw new UnsupportedOperationException("External crash reporter is not bundled in domestic builds");
    }

    public final void reportException(Throwable throwable) {
        throw new UnsupportedOperationException("External crash reporter is not bundled in domestic builds");
    }

    public final void setCustomKey(String key, String value) {
        throw new UnsupportedOperationException("External crash reporter is not bundled in domestic builds");
    }

    public final void setUserId(String userId) {
        throw new UnsupportedOperationException("External crash reporter is not bundled in domestic builds");
    }
}
