/*
 * Casts an object to OnBackInvokedCallback and throws ClassCastException if it is not one.
 */
package app.cydeno;

import android.window.OnBackInvokedCallback;

public abstract class BackCallbackCasts {
    public static OnBackInvokedCallback asBackCallback(Object callback) {
        return (OnBackInvokedCallback) callback;
    }
}
