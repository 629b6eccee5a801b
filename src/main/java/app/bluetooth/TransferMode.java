/*
 * Lists the two channels the recorder can send files over. Each channel carries the mode byte for
 * the switch command and a display label.
 */
package app.bluetooth;

/**
 * Channel the recorder sends files over; the code is the mode byte of the switch command
 * {10, code}.
 */
public enum TransferMode {
    BLUETOOTH((byte) 0, "蓝牙"),
    WIFI((byte) 1, "WiFi");

    public final byte code;
    public final String label;

    TransferMode(byte code, String label) {
        this.code = code;
        this.label = label;
    }

    public final byte getCode() {
        return code;
    }

    public final String getLabel() {
        return label;
    }

    /**
     * Returns the same label as getLabel.
     */
    public final String getDisplayName() {
        return label;
    }
}
