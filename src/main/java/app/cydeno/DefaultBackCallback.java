package app.cydeno;

import android.window.OnBackInvokedDispatcher;

public final class DefaultBackCallback extends BackCallbackRegistration {
    public DefaultBackCallback(OnBackInvokedDispatcher dispatcher) {
        // Priority 0, equal to OnBackInvokedDispatcher.PRIORITY_DEFAULT.
        super(dispatcher, 0);
    }
}
