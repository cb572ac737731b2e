/*
 * Acts as the process-wide front end to RadioService: it sends play, stop, volume and state-query
 * intents with startService. It mirrors the service's State from ACTION_STATE broadcasts into an
 * int code and republishes that code as PlayerStateChangedEvent on the default EventBus. Its own
 * state changes only when such a broadcast arrives, so isPlaying and its siblings lag a command
 * until the service answers. The selected channel is restored by name from default shared
 * preferences at construction and saved there on every change.
 */
package ch.quadevel.android.bauernradio.radio;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.IntDef;

import ch.quadevel.android.bauernradio.data.events.PlayerStateChangedEvent;
import ch.quadevel.android.bauernradio.data.model.Channel;
import ch.quadevel.android.bauernradio.ui.radio.TimerObservable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.greenrobot.eventbus.EventBus;

public class RadioManager {

    public static final int STATE_STOPPED = 0; //init/stopped
    public static final int STATE_BUFFERING = 1; // prepared/buffering
    public static final int STATE_PLAYING = 2; // started
    private static RadioManager instance;

    private final Context context;
    private Channel channel;
    private TimerObservable timerObservable;
    private final EventBus eventBus;

    /**
     * Lazily creates the single instance; later calls ignore their context and return the first
     * instance.
     */
    public static RadioManager getInstance(Context context) {
        if (instance == null) {
            instance = new RadioManager(context);
        }
        return instance;
    }

    @IntDef({STATE_STOPPED, STATE_BUFFERING, STATE_PLAYING})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PlayerState {}
    /**
     * Starts as STATE_STOPPED and stays so until a service broadcast says otherwise.
     */
    private @PlayerState int state = STATE_STOPPED;

    private RadioManager(Context context) {
        // The application context lives as long as the process, so the static instance keeps no
        // activity alive.
        this.context = context
                .getApplicationContext();
        eventBus = EventBus.getDefault();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the name saved by changeChannel; a missing key gives Radio Tell, and an unknown
        // name also lands in the default branch.
        String channelName = prefs.getString("last_channel_played",
                Channel.RADIO_TELL_NAME);
        switch (channelName) {
            case Channel.RADIO_BODE_NAME:
                channel = Channel.createBodeständigChannel();
                break;
            case Channel.RADIO_KONZ_NAME:
                channel = Channel.createKonzertantChannel();
                break;
            case Channel.RADIO_JODEL_NAME:
                channel = Channel.createJodelChannel();
                break;
            case Channel.RADIO_BLAS_NAME:
                channel = Channel.createBlasmusikChannel();
                break;
            case Channel.RADIO_TELL_NAME:
            default:
                channel = Channel.createRadioTellChannel();
                break;
        }

        timerObservable = new TimerObservable(this);

        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing or unrecognised state extra arrives as null here and is mapped to
                // STATE_STOPPED by the else branch of radioServiceStateChanged.
                RadioService.State state = (RadioService.State) intent.getSerializableExtra(RadioService.EXTRA_STATE);
                Channel channel = intent.getParcelableExtra(RadioService.EXTRA_CHANNEL);
                radioServiceStateChanged(state, channel);
            }
        };

        // Android 14 requires an explicit export flag for runtime-registered receivers
        if (Build.VERSION.SDK_INT >= 34 && context.getApplicationInfo().targetSdkVersion >= 34) {
            context.registerReceiver(broadcastReceiver, new IntentFilter(RadioService.ACTION_STATE), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(broadcastReceiver, new IntentFilter(RadioService.ACTION_STATE));
        }

        // Runs after the receiver is registered, so the service's reply to the state query is
        // already caught.
        checkCurrentState();
    }

    public void changeChannel(Channel channel) {
        // Captured before the channel is swapped: if the old stream was playing, startPlaying
        // sends a play intent for the new channel. While only buffering, isPlaying is false, so
        // the switch is just stored until the next start.
        boolean isCurrentlyPlaying = isPlaying();
        this.channel = channel;

        if (isCurrentlyPlaying) {
            startPlaying();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("last_channel_played", channel.getName());
        // apply writes the preference asynchronously.
        editor.apply();
    }

    public Channel getCurrentChannel() {
        return channel;
    }

    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo runningService : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (RadioService.class.getName().equals(runningService.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void checkCurrentState() {
        // Only queries a service that is already running, because startService would otherwise
        // create it; with no service running, the state stays STOPPED.
        if (isServiceRunning()) {
            Intent intent = RadioService.createGetStateIntent(context);
            context.startService(intent);
        }
    }

    private void radioServiceStateChanged(RadioService.State serviceState, Channel channel) {
        // Preparing maps to STATE_BUFFERING; Stopped and null both map to STATE_STOPPED.
        if (serviceState == RadioService.State.Playing) {
            state = STATE_PLAYING;
        } else if (serviceState == RadioService.State.Preparing) {
            state = STATE_BUFFERING;
        } else {
            state = STATE_STOPPED;
        }
        notifyStateChange();
    }

    private void notifyStateChange() {
        // The event carries this manager's selected channel field together with the new state.
        eventBus.post(new PlayerStateChangedEvent(channel, state));
    }

    public boolean isBuffering(){
        return state == STATE_BUFFERING;
    }

    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }
    public boolean isStopped() {
        return state == STATE_STOPPED;
    }

    public void startPlaying() {
            // Always sends the play intent; RadioService.playChannel then ignores it when the same
            // Channel object is already playing or preparing, and restarts the stream otherwise.
            Intent intent = RadioService.createPlayIntent(context, channel);
            context.startService(intent);
    }

    /**
     * Resume radio playback if it is not playing and a channel was selected
     */
    public void resumePlaying() {
        // Buffering counts as not playing, so a resume during buffering sends another play intent.
        if (channel != null && !isPlaying()) {
            Intent intent = RadioService.createPlayIntent(context, channel);
            context.startService(intent);
        }
    }

    public void stopPlaying() {
        // Does nothing when the service is not running, so stopping never starts it.
        if (isServiceRunning()) {
            Intent intent = RadioService.createStopIntent(context);
            context.startService(intent);
        }
    }

    /**
     * Mutes the radio by setting the volume to 0. Keeps the service running and current notification.
     */
    public void mute() {
        if (isServiceRunning()) {
            Intent intent = RadioService.createVolumeIntent(context, 0f);
            context.startService(intent);
        }
    }

    /**
     * Restores the full player volume.
     */
    public void unmute() {
        if (isServiceRunning()) {
            Intent intent = RadioService.createVolumeIntent(context, 1.0f);
            context.startService(intent);
        }
    }

    public TimerObservable getTimerObservable(){
        return timerObservable;
    }

    public int getState() {
        return state;
    }
}
