/*
 * Callbacks for the audio-focus changes that AudioFocusHelper translates from system codes.
 */
package ch.quadevel.android.bauernradio.radio.audiofocus;

public interface MusicFocusable {

    void onGainedAudioFocus();
    void onLostAudioFocus();
    void onLostAudioFocusTransient();
    void onLostAudioFocusCanDuck();

}
