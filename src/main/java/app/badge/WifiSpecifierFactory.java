/*
 * Creates a fresh WifiNetworkSpecifier.Builder on each call through one static factory method.
 */
package app.badge;

import android.net.wifi.WifiNetworkSpecifier;

public abstract class WifiSpecifierFactory {

    public static WifiNetworkSpecifier.Builder newSpecifierBuilder() {
        return new WifiNetworkSpecifier.Builder();
    }
}
