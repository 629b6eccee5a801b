/*
 * Lists the recorder's three recording modes, each with its mode byte. isRecording separates the
 * plain recording mode from the two modes that stream audio to the phone.
 */
package app.bluetooth;

/**
 * Recording mode; the value is the mode byte of the set command {13, value} and of the query reply
 * {14, 1, value}.
 */
public enum RecordMode {
    ONLY_RECORD((byte) 15),
    RECORD_AND_UPLOAD((byte) 16),
    REAL_TIME_TRANSCRIPTION((byte) 17);

    public final byte value;

    RecordMode(byte value) {
        this.value = value;
    }

    public final byte getValue() {
        return value;
    }

    // The two modes that stream the audio to the phone while recording.
    public final boolean isRecording() {
        return this != ONLY_RECORD;
    }
}
