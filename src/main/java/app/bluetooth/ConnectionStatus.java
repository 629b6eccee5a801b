/*
 * Four link states: disconnected, connecting, connected and failed.
 */
package app.bluetooth;

// State of the Wi-Fi link to the recorder's hotspot.
public enum ConnectionStatus {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    FAILED
}
