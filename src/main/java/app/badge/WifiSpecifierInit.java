/*
 * Exposes one static no-argument method that does nothing when invoked.
 */
package app.badge;

/** Intentionally empty. */
public abstract class WifiSpecifierInit {

    public static void prepare() {
    }
}
