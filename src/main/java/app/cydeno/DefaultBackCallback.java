/*
 * Registers back handling at the dispatcher's default priority, so overlay-priority callbacks run
 * ahead of it.
 */
package app.cydeno;

import android.window.OnBackInvokedDispatcher;

public final class DefaultBackCallback extends BackCallbackRegistration {
    public DefaultBackCallback(OnBackInvokedDispatcher dispatcher) {
        super(dispatcher, OnBackInvokedDispatcher.PRIORITY_DEFAULT);
    }
}
