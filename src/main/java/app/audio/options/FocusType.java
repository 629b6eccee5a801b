/*
 * Lists the three kinds of audio-focus request that AudioOptions carries.
 */
package app.audio.options;

/**
 * What the audio focus is requested for: NONE asks for no focus; with PAUSE an interruption pauses
 * the work, with PAUSE_RESUME it also resumes once focus comes back.
 */
public enum FocusType {
    NONE,
    PAUSE,
    PAUSE_RESUME
}
