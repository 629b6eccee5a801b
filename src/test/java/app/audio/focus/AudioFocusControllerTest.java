/*
 * Checks AudioFocusController end to end under Robolectric. It saves the stream, mode and speaker
 * state, then activates with options that mute and switch to in-communication mode. Focus loss and
 * regain are relayed to the two callbacks, and deactivate restores everything. The shadow audio
 * manager records the focus request, so the test can drive its listener and compare it with the
 * abandoned one.
 */
package app.audio.focus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import app.audio.options.AudioOptions;
import app.audio.options.FocusType;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioFocusControllerTest {
    @Test
    public void focusIsGainedAndLostAndTheSettingsAreRestored() {
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        ShadowAudioManager shadow = shadowOf(audioManager);
        // Known starting values (music 9, ring 4, normal mode) that deactivate has to bring back.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        audioManager.setStreamVolume(AudioManager.STREAM_RING, 4, 0);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        List<Object> events = new ArrayList<>();
        // The first callback records "lost" on focus loss and the second records the focus type on
        // regain, both into events in call order.
        AudioFocusController controller = new AudioFocusController(RuntimeEnvironment.getApplication(),
                () -> {
                    events.add("lost");
                    return Unit.INSTANCE;
                },
                focusType -> {
                    events.add(focusType);
                    return Unit.INSTANCE;
                });
        // As the asserts below show, these options make activate mute music and voice call, switch
        // to MODE_IN_COMMUNICATION and turn the speakerphone on.
        AudioOptions options = new AudioOptions(FocusType.PAUSE_RESUME, true, AudioManager.MODE_IN_COMMUNICATION, true);

        // saveState runs before activate, so the values it keeps are those from before any muting
        // or mode change.
        controller.saveState();
        controller.activate(options, true);
        assertTrue(audioManager.isStreamMute(AudioManager.STREAM_MUSIC));
        assertTrue(audioManager.isStreamMute(AudioManager.STREAM_VOICE_CALL));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertTrue(audioManager.isSpeakerphoneOn());

        // The shadow keeps the last focus request, so its listener can be called directly to
        // simulate the system.
        AudioManager.OnAudioFocusChangeListener focus = shadow.getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // A transient loss followed by a gain yields "lost" and then the configured PAUSE_RESUME
        // type, in that order.
        assertEquals(List.of("lost", FocusType.PAUSE_RESUME), events);

        controller.deactivate(options);
        // The abandoned request must be the same object that was requested, not an equal copy.
        assertSame(shadow.getLastAudioFocusRequest().audioFocusRequest, shadow.getLastAbandonedAudioFocusRequest());
        assertEquals(9, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(4, audioManager.getStreamVolume(AudioManager.STREAM_RING));
        assertFalse(audioManager.isStreamMute(AudioManager.STREAM_VOICE_CALL));
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        assertFalse(audioManager.isSpeakerphoneOn());
    }
}
