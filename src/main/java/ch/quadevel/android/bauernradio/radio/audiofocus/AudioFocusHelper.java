/*
 * Wraps the platform AudioManager focus calls for the music stream and passes focus changes on to
 * a MusicFocusable. The helper registers itself as the listener on every request, so the system
 * reports later gains and losses to onAudioFocusChange, which turns them into the four interface
 * callbacks.
 */
package ch.quadevel.android.bauernradio.radio.audiofocus;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private AudioManager audioManager;

    private MusicFocusable focusable;

    public AudioFocusHelper(Context context, MusicFocusable focusable) {
        this.focusable = focusable;
        this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Asks for long-term focus; returns true only when the system grants it right away, and false
     * for any other result code.
     */
    public boolean requestFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Same request for a short interruption, using the transient gain type.
     */
    public boolean requestFocusTransient() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    public boolean abandonFocus() {
        // Abandons with the same listener instance that the requests registered, which is how the
        // system matches the two.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == this.audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // With no focusable there is nobody to notify, so every change is dropped.
        if(focusable == null) return;

        // Codes that match no case, such as a transient gain, are ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                focusable.onGainedAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                focusable.onLostAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                focusable.onLostAudioFocusTransient();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                focusable.onLostAudioFocusCanDuck();
                break;
        }

    }
}
