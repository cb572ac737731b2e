/*
 * Runs radio playback as a started service. Start intents play a Channel, stop, set the volume or
 * report the state, while KEY_ broadcasts cancel, pause or resume, and a headset unplug pauses
 * during playback. Each State change is broadcast as ACTION_STATE and pushed to the notification.
 * While streaming, the service holds audio focus, a Wi-Fi lock, a partial wake lock and foreground
 * status. When the player ends or fails, the state becomes Preparing and the channel is restarted
 * after RESCUE_INTERVAL, unless a pause, stop or new play cancels the restart.
 */
package ch.quadevel.android.bauernradio.radio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import ch.quadevel.android.bauernradio.data.SongDataLoader;
import ch.quadevel.android.bauernradio.data.model.Channel;
import ch.quadevel.android.bauernradio.radio.audiofocus.AudioFocusHelper;
import ch.quadevel.android.bauernradio.radio.audiofocus.MusicFocusable;
import ch.quadevel.android.bauernradio.radio.notification.RadioNotificationManager;
import ch.quadevel.android.bauernradio.radio.player.RadioBasePlayer;
import ch.quadevel.android.bauernradio.radio.player.RadioExoPlayer;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class RadioService extends Service implements RadioBasePlayer.RadioPlayerCallback, MusicFocusable {

    private static final String ACTION_PLAY = "radiotell.ACTION_PLAY";
    private static final String ACTION_STOP = "radiotell.ACTION_STOP";
    private static final String ACTION_VOLUME = "radiotell.ACTION_MUTE";
    /**
     * The KEY_ actions arrive as broadcasts through broadcastReceiver, not as start intents, so
     * they only take effect while the service exists and the receiver is registered.
     */
    public static final String KEY_CANCEL = "radiotell.KEY_CANCEL";
    public static final String KEY_PAUSE = "radiotell.KEY_PAUSE";
    public static final String KEY_PLAY = "radiotell.KEY_PLAY";
    private static final String ACTION_GET_STATE = "radiotell.ACTION_GET_STATE";
    public static final String ACTION_STATE = "radiotell.ACTION_STATE";
    public static final String EXTRA_CHANNEL = "EXTRA_CHANNEL";
    /**
     * Both keys hold the same string; the state travels only in ACTION_STATE broadcasts and the
     * volume only in ACTION_VOLUME intents.
     */
    public static final String EXTRA_STATE = "EXTRA_VOLUME";
    public static final String EXTRA_VOLUME = "EXTRA_VOLUME";

    public enum State {
        Stopped,
        Preparing,
        Playing
    }

    private enum AudioFocus {
        NoFocusNoDuck,
        NoFocusDuck,
        Focused
    }

    /**
     * Milliseconds, as passed to postDelayed in rescueStream.
     */
    private static final int RESCUE_INTERVAL = 5000;

    /**
     * Created with the looper of the thread that builds the service, so rescue restarts run on
     * that thread.
     */
    private final Handler rescueHandler = new Handler();
    private Channel channel;
    private RadioNotificationManager notificationManager;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;
    private AudioFocusHelper audioFocusHelper;
    /**
     * Tracks focus as this service sees it; NoFocusDuck tells onGainedAudioFocus to restore full
     * volume instead of restarting.
     */
    private AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
    private RadioBasePlayer player;
    private State state = State.Stopped;
    /**
     * Holds the state at the last focus loss; onGainedAudioFocus restarts the channel when it was
     * Playing or Preparing.
     */
    private State previousState = State.Stopped;
    private EventBus eventBus;

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(KEY_CANCEL)) {
                processStopRequest();
            } else if (intent.getAction().equals(KEY_PAUSE)){
                // A KEY_PAUSE pause also abandons audio focus, so no later focus gain resumes
                // playback.
                processPauseRequest(true);
            } else if (intent.getAction().equals(KEY_PLAY)){
                processPlayRequest();
            } else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)
                    && state == State.Playing){
                // Only reached while playing; from here the local int state shadows the field and
                // holds the plug extra.
                int state = intent.getIntExtra("state", 0);
                if(state == 0){ // Headset disconnected
                    processPauseRequest(true);
                }
            }
        }
    };

    public static Intent createPlayIntent(Context context, Channel channel){
        Intent intent = new Intent(context, RadioService.class);
        intent.setAction(ACTION_PLAY);
        intent.putExtra(EXTRA_CHANNEL, channel);
        return intent;
    }

    public static Intent createStopIntent(Context context) {
        Intent intent = new Intent(context, RadioService.class);
        intent.setAction(ACTION_STOP);
        return intent;
    }

    public static Intent createVolumeIntent(Context context, float volume){
        Intent intent = new Intent(context, RadioService.class);
        intent.setAction(ACTION_VOLUME);
        intent.putExtra(EXTRA_VOLUME, volume);
        return intent;
    }

    public static Intent createGetStateIntent(Context context) {
        Intent intent = new Intent(context, RadioService.class);
        intent.setAction(ACTION_GET_STATE);
        return intent;
    }

    public Channel getChannel() {
        return channel;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        notificationManager = new RadioNotificationManager(this);
        eventBus = EventBus.getDefault();

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Both locks are acquired in startStreaming and released in relaxResources.
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "RadioTellPlayerWifiLock");

        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RadioTellPlayerWakeLock");

        audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(KEY_CANCEL);
        filter.addAction(KEY_PAUSE);
        filter.addAction(KEY_PLAY);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);

        // Android 14 requires an explicit export flag for runtime-registered receivers
        if (Build.VERSION.SDK_INT >= 34 && getApplicationInfo().targetSdkVersion >= 34) {
            registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, filter);
        }

        // There is one player object per service; startStreaming calls createPlayer before each
        // stream because pause, stop and channel switches release it.
        player = new RadioExoPlayer();
        player.setCallback(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.d("onStartCommand");

        processStartIntent(intent);

        // With START_NOT_STICKY, the service is not recreated if the system kills it, so playback
        // does not come back by itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Timber.d("onDestroy");
        // Broadcasts Stopped and frees everything before the receiver is unregistered, so
        // RadioManager learns that playback ended.
        processStopRequest();
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Timber.d("onTaskRemoved");
        processStopRequest();
    }

    @Override
    public void onSongChanged() {
        SongDataLoader.getInstance(this).startSongDataUpdate();
    }

    private void processStartIntent(Intent intent){
        // An intent without an action is ignored, as are actions not listed in the switch.
        if(intent.getAction() == null){
            return;
        }
        switch (intent.getAction()){
            case ACTION_PLAY:
                Channel channel = intent.getParcelableExtra(EXTRA_CHANNEL);
                playChannel(channel);
                break;

            case ACTION_STOP:
                processStopRequest();
                break;

            case ACTION_GET_STATE:
                notifyStateChanged();
                break;

            case ACTION_VOLUME:
                // A missing volume extra means full volume, 1.0.
                setVolume(intent.getFloatExtra(EXTRA_VOLUME, 1.0f));
                break;
        }
    }

    public void setVolume(float volume) {
        player.setVolume(volume);
    }

    public void playChannel(Channel channel) {
        // While a stream is active, only a different channel forces a restart; Channel does not
        // override equals, so this compares object identity. Example: receiving the very Jodel
        // object already playing does nothing, while a separately built Jodel channel restarts the
        // stream. When stopped, it always plays.
        if(state == State.Playing || state == State.Preparing){
            if(this.channel == null || !this.channel.equals(channel)){
                forcePlayChannel(channel);
            }
        }else {
            forcePlayChannel(channel);
        }
    }

    /**
     * Needs a non-null channel, since its stream URL is read at once. An active stream's player is
     * released with stopForeground(false), so the notification stays while the new stream starts,
     * and any pending rescue is cancelled first.
     */
    public void forcePlayChannel(Channel channel) {
        if(state == State.Playing || state == State.Preparing){
            state = State.Stopped;
            relaxResources(false, true);
        }
        this.channel = channel;
        rescueHandler.removeCallbacksAndMessages(null);
        startStreaming(this.channel.getStreamUrl());
    }

    private void notifyStateChanged() {
        Intent intent = new Intent(ACTION_STATE);
        intent.putExtra(EXTRA_CHANNEL, channel);
        // The State enum goes in as a Serializable extra and is read back with
        // getSerializableExtra in RadioManager.
        intent.putExtra(EXTRA_STATE, state);
        sendBroadcast(intent);
        notificationManager.updateRadioState(state);
    }

    private void processPlayRequest() {
        // Needs a channel set by an earlier play request and restarts that channel's stream.
        startStreaming(channel.getStreamUrl());
    }

    /**
     * Keeps the service running but releases the player, locks and pending rescue. Passing false
     * keeps audio focus, so a transient loss can resume later.
     */
    private void processPauseRequest(boolean giveUpAudioFocus) {
        // Stopped is broadcast before the release, and stopForeground(false) in relaxResources
        // leaves the notification in place.
        state = State.Stopped;
        notifyStateChanged();
        relaxResources(false, true);
        rescueHandler.removeCallbacksAndMessages(null);
        if(giveUpAudioFocus) {
            giveUpAudioFocus();
        }
        notificationManager.stopUpdatingPlaylist();
    }

    private void processStopRequest() {
        state = State.Stopped;
        notifyStateChanged();
        // Stop player and release player object
        relaxResources(true, true);

        // Unlike a pause, a stop always abandons focus and removes the notification, and the
        // rescue is cancelled before stopSelf so no delayed restart follows.
        giveUpAudioFocus();
        notificationManager.cancelNotification();
        rescueHandler.removeCallbacksAndMessages(null);
        stopSelf();
    }

    private void relaxResources(boolean releaseService, boolean releasePlayer) {
        // True also removes the foreground notification; false only drops foreground status.
        stopForeground(releaseService);

        if(releasePlayer) {
            player.reset();
            player.release();
        }

        // Each lock is checked first because locks are reference counted by default, and releasing
        // one that is not held throws.
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
        if(wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    private void startStreaming(String streamUrl) {
        tryToGetAudioFocus();

        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        // Foreground status with notification id 1 is taken before the player starts, so the
        // service is in the foreground while it buffers.
        startForeground(1, notificationManager.createChannelNotification(channel));

        player.createPlayer(this);

        player.restartStreaming(streamUrl);
    }

    private void rescueStream(){
        rescueHandler.removeCallbacksAndMessages(null);
        // Cancels any earlier pending rescue first, so at most one restart is queued; three errors
        // two seconds apart give a single restart 5000 ms after the last.
        rescueHandler.postDelayed(() -> forcePlayChannel(channel), RESCUE_INTERVAL);
    }

    @Override
    public void onPlayerStateChanged(RadioBasePlayer.PlayerState playerState) {
        // Only Buffering, Playing and Ended change the service state; Playing also starts the
        // notification's playlist updates, and other player states are ignored.
        switch (playerState) {
            case Buffering:
                state = State.Preparing;
                notifyStateChanged();
                break;
            case Playing:
                state = State.Playing;
                notifyStateChanged();
                notificationManager.startUpdatingPlaylist();
                break;
            case Ended:
                state = State.Preparing;
                rescueStream();
                notifyStateChanged();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPlayerError() {
        // An error is treated like a stream end: the state becomes Preparing and a delayed restart
        // is queued.
        state = State.Preparing;

        rescueStream();
        notifyStateChanged();
    }

    private void giveUpAudioFocus() {
        audioFocusHelper.abandonFocus();
        // Only Focused drops to NoFocusNoDuck; a ducked state is left as it is.
        if(audioFocus == AudioFocus.Focused){
            audioFocus = AudioFocus.NoFocusNoDuck;
        }
    }

    private void tryToGetAudioFocus() {
        audioFocusHelper.requestFocus();
        if(audioFocus != AudioFocus.Focused){
            audioFocus = AudioFocus.Focused;
        }
    }

    @Override
    public void onGainedAudioFocus() {
        // A ducked, playing stream only gets its volume back; otherwise a stream that was active
        // at a transient loss is started again through playChannel, which always plays because the
        // pause left the state Stopped.
        if(state == State.Playing && audioFocus == AudioFocus.NoFocusDuck) {
            // Restore full volume after ducking
            player.setVolume(1.0f);
        }else if(previousState == State.Playing || previousState == State.Preparing){
            playChannel(channel);
        }
        audioFocus = AudioFocus.Focused;
    }

    @Override
    public void onLostAudioFocus() {
        // A permanent loss sets previousState to Stopped, so a later focus gain does not restart
        // playback.
        previousState = State.Stopped;
        audioFocus = AudioFocus.NoFocusNoDuck;
        processPauseRequest(false);
    }

    @Override
    public void onLostAudioFocusTransient() {
        // Remembers whether a stream was active, e.g. Playing, so the next focus gain restarts it.
        previousState = state;
        audioFocus = AudioFocus.NoFocusNoDuck;
        processPauseRequest(false);
    }

    @Override
    public void onLostAudioFocusCanDuck() {
        previousState = state;
        audioFocus = AudioFocus.NoFocusDuck;
        // Ducking lowers the volume to 0.2 without touching the state; onGainedAudioFocus restores
        // 1.0.
        player.setVolume(0.2f);
    }
}
