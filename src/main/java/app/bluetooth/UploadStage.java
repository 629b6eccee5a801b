/*
 * The two stages of a recording's upload, each carrying a lower-case name.
 */
package app.bluetooth;

/**
 * Stage of a recording's upload; getValue() is what Dart receives as the stage.
 */
public enum UploadStage {
    HARDWARE("hardware"),
    TRANSCODE("transcode");

    public final String value;

    UploadStage(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }
}
