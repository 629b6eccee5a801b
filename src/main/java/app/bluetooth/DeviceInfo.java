/*
 * Maps the recorder's three run states to the numbers stored in code.
 */
package app.bluetooth;

/**
 * Recording run state of the recorder; the code is the device's status byte (1 recording,
 * 2 paused, anything else idle).
 */
public enum DeviceInfo {
    IDLE(0),
    RECORDING(1),
    PAUSED(2);

    public final int code;

    DeviceInfo(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
