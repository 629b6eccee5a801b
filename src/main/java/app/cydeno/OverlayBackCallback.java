package app.cydeno;

import android.window.OnBackInvokedDispatcher;

public final class OverlayBackCallback extends BackCallbackRegistration {
    public OverlayBackCallback(OnBackInvokedDispatcher dispatcher) {
        // Equal to PRIORITY_OVERLAY, so this runs before default-priority callbacks.
        super(dispatcher, 1000000);
    }
}
