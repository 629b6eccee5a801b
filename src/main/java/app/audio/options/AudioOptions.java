/*
 * Carries one fixed set of audio settings: the kind of focus request, whether streams are muted,
 * an audio mode number and the speakerphone flag. The fields are public and final, and each getter
 * returns its field unchanged, so an instance never changes after construction.
 */
package app.audio.options;

/**
 * The audio settings AudioFocusController applies while active. An audio mode of 0 leaves the mode
 * alone.
 */
public final class AudioOptions {
    public final FocusType focusType;
    public final boolean muteStreams;
    public final int audioMode;
    public final boolean speakerphoneOn;

    public AudioOptions(FocusType focusType, boolean muteStreams, int audioMode, boolean speakerphoneOn) {
        this.focusType = focusType;
        this.muteStreams = muteStreams;
        this.audioMode = audioMode;
        this.speakerphoneOn = speakerphoneOn;
    }

    public FocusType getFocusType() {
        return focusType;
    }

    public boolean muteStreams() {
        return muteStreams;
    }

    public int getAudioMode() {
        return audioMode;
    }

    public boolean isSpeakerphoneOn() {
        return speakerphoneOn;
    }
}
