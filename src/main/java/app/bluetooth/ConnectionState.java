/*
 * Enumerates the Bluetooth link and permission states. Each state carries the camelCase string
 * stored in value, and no two states share a string.
 */
package app.bluetooth;

/**
 * Bluetooth connection state; getValue() is what Dart receives as the status.
 */
public enum ConnectionState {
    NOT_BOUND("notBound"),
    DISCONNECTED("disconnected"),
    CONNECTING("connecting"),
    CONNECTED("connected"),
    CONNECT_FAILED("connectFailed"),
    NO_PERMISSION("noPermission"),
    SYSTEM_BLUE_SWITCH_OFF("systemBlueSwitchOff");

    public final String value;

    ConnectionState(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }
}
