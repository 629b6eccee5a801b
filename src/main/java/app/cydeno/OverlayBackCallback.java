/*
 * Registers back handling at overlay priority and reuses the registration logic of
 * BackCallbackRegistration unchanged.
 */
package app.cydeno;

import android.window.OnBackInvokedDispatcher;

public final class OverlayBackCallback extends BackCallbackRegistration {
    public OverlayBackCallback(OnBackInvokedDispatcher dispatcher) {
        // This runs before default-priority callbacks.
        super(dispatcher, OnBackInvokedDispatcher.PRIORITY_OVERLAY);
    }
}
