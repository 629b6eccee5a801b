/*
 * Checks that OverlayBackCallback and DefaultBackCallback register one callback with a dispatcher
 * at their priority, drop it when disabled, and forward back events to their owner. On the test's
 * default SDK the overlay callback is an OnBackAnimationCallback at priority 1000000 that passes
 * start and progress events. With SDK_INT forced to 33, the default one is a plain callback at
 * priority 0 that forwards only invocation.
 */
package app.cydeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.window.BackEvent;
import android.window.OnBackAnimationCallback;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BackCallbackRegistrationTest {
    public final Map<OnBackInvokedCallback, Integer> registered = new HashMap<>();
    public final List<String> events = new ArrayList<>();
    /**
     * The fake dispatcher fails on registering a callback twice or unregistering one it does not
     * hold.
     */
    public final OnBackInvokedDispatcher dispatcher = new OnBackInvokedDispatcher() {
        @Override
        public void registerOnBackInvokedCallback(int priority, OnBackInvokedCallback callback) {
            assertEquals(null, registered.put(callback, priority));
        }

        @Override
        public void unregisterOnBackInvokedCallback(OnBackInvokedCallback callback) {
            assertTrue(registered.remove(callback) != null);
        }
    };
    /**
     * Records each forwarded event as text so the order and values can be compared.
     */
    public final BackCallbackOwner owner = new BackCallbackOwner() {
        @Override
        public void onBackStarted(BackEventWrapper event) {
            events.add("started " + event.touchX + " " + event.progress + " " + event.swipeEdge);
        }

        @Override
        public void onBackProgressed(BackEventWrapper event) {
            events.add("progressed " + event.progress);
        }

        @Override
        public void onBackInvoked() {
            events.add("invoked");
        }

        @Override
        public void onBackCancelled() {
            events.add("cancelled");
        }
    };

    @Test
    public void backCallbacksAreRegisteredAndForwardedOnApi33And34Up() {
        OverlayBackCallback overlay = new OverlayBackCallback(dispatcher);
        overlay.owner = owner;
        overlay.setEnabled(true);
        // Enabling twice must register only once, or the dispatcher's put check would fail.
        overlay.setEnabled(true);
        assertEquals(Map.of(overlay.callback, 1000000), registered);
        OnBackAnimationCallback animated = (OnBackAnimationCallback) overlay.callback;
        // BackEvent takes touch x, touch y, progress and swipe edge. The owner's line below shows
        // touch x 12.0, progress 0.0 and edge 0 for EDGE_LEFT.
        animated.onBackStarted(new BackEvent(12f, 30f, 0f, BackEvent.EDGE_LEFT));
        animated.onBackProgressed(new BackEvent(40f, 30f, 0.5f, BackEvent.EDGE_LEFT));
        animated.onBackCancelled();
        animated.onBackInvoked();
        // Events reach the owner in the order they were fired.
        assertEquals(List.of("started 12.0 0.0 0", "progressed 0.5", "cancelled", "invoked"), events);
        overlay.setEnabled(false);
        // Disabling unregisters the callback.
        assertTrue(registered.isEmpty());

        int sdk = Build.VERSION.SDK_INT;
        // Forces SDK 33 through reflection; the finally block restores it so other tests see the
        // real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 33);
        try {
            DefaultBackCallback plain = new DefaultBackCallback(dispatcher);
            plain.owner = owner;
            plain.setEnabled(true);
            assertEquals(Map.of(plain.callback, 0), registered);
            // On 33 the callback cannot take animation events.
            assertFalse(plain.callback instanceof OnBackAnimationCallback);
            events.clear();
            plain.callback.onBackInvoked();
            assertEquals(List.of("invoked"), events);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
