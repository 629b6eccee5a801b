/*
 * Saves the device's audio state, applies the changes an AudioOptions asks for, and later restores
 * the saved state, while also requesting and dropping audio focus. saveState records stream
 * volumes, mode and speakerphone. activate then requests focus, mutes streams and sets the mode or
 * speakerphone. deactivate abandons focus and restores only what the same options changed. Because
 * restoring reads the saved fields, saveState must run before activate; otherwise deactivate
 * restores mode 0, speakerphone off and volume 100. Focus changes reach the two callbacks through
 * a listener that requestFocus creates.
 */
package app.audio.focus;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.audio.options.AudioOptions;
import app.audio.options.FocusType;

import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.HashMap;

public final class AudioFocusController {
    public static final Companion Companion;

    // Streams whose volumes are saved, muted and restored
    public static final Integer[] STREAM_TYPES;

    public final AudioManager audioManager;

    public final Function0 onFocusLost;

    public final Function1 onFocusGained;

    /**
     * Maps a stream type to its volume index and is refilled by each saveState call; a stream with
     * no entry is restored to 100.
     */
    public final HashMap<Integer, Integer> savedVolumes;

    /**
     * Mode read by saveState, which deactivate writes back when the options changed the mode.
     */
    public int savedMode;

    /**
     * Speakerphone state read by saveState, which deactivate writes back when the options turned
     * the speakerphone on.
     */
    public boolean savedSpeakerphone;

    /**
     * Listener from the latest requestFocus, used to abandon focus before API 26; abandonFocus
     * resets it to null.
     */
    public AudioManager.OnAudioFocusChangeListener focusListener;

    /**
     * Request built on API 26 and later, kept so that abandonFocus can release that same request.
     */
    public AudioFocusRequest focusRequest;

    public AudioFocusController(Context context, Function0 onFocusLost, Function1 onFocusGained) {
        this.onFocusLost = onFocusLost;
        this.onFocusGained = onFocusGained;

        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        this.savedVolumes = new HashMap();
    }

    /**
     * The mode is only changed when getAudioMode is non-zero, and the speakerphone is only ever
     * switched on here, never off.
     */
    public final void activate(AudioOptions options, boolean requestFocus) {
        if (requestFocus && options.getFocusType() != FocusType.NONE) {
            this.requestFocus(options.getFocusType());
        }

        if (options.muteStreams()) {
            this.setStreamsMuted(true);
        }

        if (options.getAudioMode() != 0) {
            this.audioManager.setMode(options.getAudioMode());
        }

        if (options.isSpeakerphoneOn()) {
            this.audioManager.setSpeakerphoneOn(true);
        }

    }

    /**
     * Focus is dropped even when options is null, but then nothing else is restored. Each restore
     * step mirrors a step of activate for the same options, so passing options that differ from
     * those given to activate leaves some changes in place.
     */
    public final void deactivate(AudioOptions options) {
        this.abandonFocus();
        if (options != null) {
            if (options.muteStreams()) {
                this.setStreamsMuted(false);
            }

            if (options.getAudioMode() != 0) {
                this.audioManager.setMode(this.savedMode);
            }

            if (options.isSpeakerphoneOn()) {
                this.audioManager.setSpeakerphoneOn(this.savedSpeakerphone);
            }
        }

    }

    public final void saveState() {
        this.savedVolumes.clear();
        Integer[] streamTypes = STREAM_TYPES;
        int count = streamTypes.length;

        for(int index = 0; index < count; ++index) {
            int streamType = streamTypes[index];
            this.savedVolumes.put(streamType, this.audioManager.getStreamVolume(streamType));
        }

        this.savedMode = this.audioManager.getMode();
        this.savedSpeakerphone = this.audioManager.isSpeakerphoneOn();
    }

    /**
     * For example, with a saved music volume of 7, unmuting sets the music stream back to 7, while
     * a stream missing from savedVolumes is set to 100.
     */
    public final void setStreamsMuted(boolean mute) {
        Integer[] streamTypes = STREAM_TYPES;
        int count = streamTypes.length;

        for(int index = 0; index < count; ++index) {
            int streamType = streamTypes[index];
            int value;
            // ADJUST_MUTE and ADJUST_UNMUTE are adjustment codes for adjustStreamVolume, not
            // volume indexes; the saved index is then set again.
            if (mute) {
                this.audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_MUTE, 0);
                continue;
            } else {
                Integer saved = this.savedVolumes.get(streamType);
                value = saved != null ? saved : 100;
            }
            this.audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_UNMUTE, 0);
            this.audioManager.setStreamVolume(streamType, value, 0);
        }

    }

    /**
     * focusType is only handed on to the gain callback; the request itself always asks for
     * AUDIOFOCUS_GAIN.
     */
    public final void requestFocus(FocusType focusType) {
        AudioManager.OnAudioFocusChangeListener changeListener = this.focusListener =
                focusChange -> handleFocusChange(this, focusType, focusChange);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = (new AudioAttributes.Builder()).setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
            // Delayed gain is accepted, so the system may grant focus later by sending
            // AUDIOFOCUS_GAIN to the listener on the main looper.
            AudioFocusRequest request = (new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)).setAudioAttributes(audioAttributes).setAcceptsDelayedFocusGain(true).setOnAudioFocusChangeListener(this.focusListener, new Handler(Looper.getMainLooper())).build();
            this.focusRequest = request;
            this.audioManager.requestAudioFocus(request);
        } else {
            // Before API 26, focus is requested for the voice-call stream with the listener passed
            // directly.
            this.audioManager.requestAudioFocus(changeListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
        }

    }

    /**
     * After a release the stored request or listener is null, so a second call releases nothing.
     */
    public final void abandonFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest request = this.focusRequest;
            if (request != null) {
                this.audioManager.abandonAudioFocusRequest(request);
                this.focusRequest = null;
            }
        } else if (this.focusListener != null) {
            this.audioManager.abandonAudioFocus(this.focusListener);
        }

        this.focusListener = null;
    }

    // -1, -2 and -3 mean the focus was lost, 1 that it was gained
    public static void handleFocusChange(AudioFocusController controller, FocusType focusType, int focusChange) {
        // Any other change value, such as a transient gain, matches neither branch and is ignored.
        if (SetsKt.setOf(new Integer[]{AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK}).contains(focusChange)) {
            controller.onFocusLost.invoke();
            return;
        }
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            controller.onFocusGained.invoke(focusType);
        }
    }

    static {
        Companion = new AudioFocusController.Companion(null);
        STREAM_TYPES = new Integer[]{AudioManager.STREAM_ALARM, AudioManager.STREAM_DTMF, AudioManager.STREAM_MUSIC, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_RING, AudioManager.STREAM_SYSTEM, AudioManager.STREAM_VOICE_CALL};
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
