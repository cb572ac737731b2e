/*
 * Defines the player contract the app drives (create, load a stream, pause, stop, set volume,
 * release) and the callback through which a player reports state, errors and song changes. One
 * callback is held, which subclasses read through getCallback().
 */
package ch.quadevel.android.bauernradio.radio.player;

import android.content.Context;

public abstract class RadioBasePlayer {

    public enum PlayerState {
        Idle,
        Buffering,
        Playing,
        Ended
    }

    public interface RadioPlayerCallback {
        void onPlayerStateChanged(PlayerState state);
        void onPlayerError();
        void onSongChanged();
    }

    /**
     * Stays null until setCallback runs, so implementations check it before every notification.
     */
    private RadioPlayerCallback callback;
    public void setCallback(RadioPlayerCallback callback) {
        this.callback = callback;
    }
    public RadioPlayerCallback getCallback() {
        return callback;
    }

    public abstract void createPlayer(Context context);
    public abstract void reset();
    public abstract void restartStreaming(String stream);
    public abstract void restartStreaming();
    public abstract void stopStreaming();
    public abstract void setVolume(float volume);
    public abstract void release();

}
