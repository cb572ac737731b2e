/*
 * Immutable snapshot of a channel and a RadioManager state code, posted on the EventBus; isPlaying
 * and isBuffering compare the code with RadioManager's constants, so neither holds for
 * STATE_STOPPED.
 */
package ch.quadevel.android.bauernradio.data.events;

import ch.quadevel.android.bauernradio.data.model.Channel;
import ch.quadevel.android.bauernradio.radio.RadioManager;

public class PlayerStateChangedEvent {

    private final Channel channel;
    private final int state;

    public PlayerStateChangedEvent(Channel channel, int state){
        this.channel = channel;
        this.state = state;
    }

    public Channel getChannel() {
        return channel;
    }

    public int getState() {
        return state;
    }
    public boolean isPlaying() {
        return state == RadioManager.STATE_PLAYING;
    }
    public boolean isBuffering() {
        return state == RadioManager.STATE_BUFFERING;
    }
}
