/*
 * Plays a radio stream with ExoPlayer behind the RadioBasePlayer contract. createPlayer must run
 * first, because it builds the player and the HTTP data source factory that
 * restartStreaming(String) later uses to load the stream. Playback starts muted, and each READY
 * report from ExoPlayer's listener callbacks starts a short volume fade up to targetVolume. State,
 * error and metadata events are forwarded to the registered callback, and the player, animator and
 * target volume are shared between the public calls and those listener callbacks.
 */
package ch.quadevel.android.bauernradio.radio.player;

import android.animation.ValueAnimator;
import android.content.Context;
import android.net.Uri;

import ch.quadevel.android.bauernradio.R;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

import timber.log.Timber;

/**
 *  Radio player based on ExoPlayer.
 */
public class RadioExoPlayer extends RadioBasePlayer implements Player.Listener {
    private ExoPlayer player;
    /**
     * Last state mapped from ExoPlayer, passed to the callback on each state change and reset to
     * Idle on error.
     */
    private RadioBasePlayer.PlayerState playerState;
    private DataSource.Factory dataSourceFactory;
    private ValueAnimator volumeAnimator;
    private String streamUrl;

    /**
     * Volume that each fade ramps up to, kept by setVolume so that later fades end at the last
     * value set.
     */
    private float targetVolume = 1f;

    @Override
    public void createPlayer(Context context) {

        // Stop and release previous player
        if (player != null) {
            player.stop();
            player.release();
        }
        if (volumeAnimator != null) {
            // Finishes any running fade so it stops driving the volume.
            volumeAnimator.end();
        }

        playerState = RadioBasePlayer.PlayerState.Idle;

        // Create a default TrackSelector
        TrackSelector trackSelector = new DefaultTrackSelector(context);
        LoadControl loadControl = new DefaultLoadControl();
        player = new ExoPlayer.Builder(context)
                .setLoadControl(loadControl)
                .setTrackSelector(trackSelector)
                .build();
        player.addListener(this);
        // The user agent sent with HTTP requests is built from the app name string resource.
        String userAgent = Util.getUserAgent(context, context.getString(R.string.app_name));
        // Connect and read timeouts are 8000 ms, and cross-protocol redirects let a stream URL
        // move between http and https.
        DefaultHttpDataSource.Factory httpDataSourceFactory =
                new DefaultHttpDataSource.Factory()
                        .setReadTimeoutMs(8000)
                        .setConnectTimeoutMs(8000)
                        .setAllowCrossProtocolRedirects(true)
                        .setUserAgent(userAgent);
        dataSourceFactory = new DefaultDataSource.Factory(context, httpDataSourceFactory);
        // Start muted, since fadeAudioIn raises the volume only once the player reports READY.
        player.setVolume(0f);
        Timber.i("Initializing new player");
    }

    public void restartStreaming(String stream) {

        // Stored before the null check so the no-argument restartStreaming can reload it later.
        this.streamUrl = stream;

        // Start loading stream - keep volume at 0 to avoid playing garbage before ready
        if (player != null) {
            // Needs dataSourceFactory from createPlayer, and the default extractors detect the
            // container format from the stream data.
            MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory())
                    .createMediaSource(MediaItem.fromUri(Uri.parse(stream)));
            player.prepare(mediaSource);
            // Playback begins by itself once buffering reaches READY, while the volume is still 0
            // until the fade runs.
            player.setPlayWhenReady(true);
            Timber.i("Player loading stream %s", stream);
        } else {
            Timber.e("Player not initialized");
        }
    }

    @Override
    public void onMetadata(Metadata metadata) {
        // Every metadata event is reported as a song change, and its contents are not read here.
        if (getCallback() != null) {
            getCallback().onSongChanged();
        }
    }

    public void restartStreaming() {
        // Reloads the last URL from scratch, so restartStreaming(String) must have been called
        // first.
        restartStreaming(streamUrl);
    }

    public void stopStreaming() {
        if (player != null) {
            // Only pauses, and the loaded source and player stay in place, unlike reset or
            // release.
            player.setPlayWhenReady(false);
        }
    }

    public void setVolume(float volume) {
        // Ending the fade first matters, because end() pushes the fade's final value to the
        // player, which would otherwise overwrite the new volume.
        if (volumeAnimator != null) {
            volumeAnimator.end();
        }
        if (player != null) {
            player.setVolume(volume);
        }
        // Stored even without a player, so the next fade ramps to this value.
        targetVolume = volume;
    }

    public void reset() {
        if (player != null) {
            // Drops the loaded media but keeps the player, so restartStreaming can load again
            // without createPlayer.
            player.stop();
        }
    }

    public void release() {
        if (player != null) {
            // Once nulled, each public call skips the player until createPlayer builds a new one.
            player.release();
            player = null;
        }
    }

    private void fadeAudioIn() {
        // Volume Ramp up over 0.6s at once to start playback with volume of 0
        volumeAnimator = ValueAnimator.ofFloat(0f, targetVolume);
        volumeAnimator.setDuration(600);
        volumeAnimator.addUpdateListener(
                animation -> {
                    Float value = (Float) animation.getAnimatedValue();
                    // This guard keeps a fade that outlives release from touching a null player.
                    if (player != null) {
                        player.setVolume(value);
                    }
                }
        );
        volumeAnimator.start();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        // playWhenReady is not consulted, so READY maps to Playing even while paused, and unknown
        // states share the Idle branch.
        switch (playbackState) {

            case ExoPlayer.STATE_BUFFERING:
                Timber.i( "State changed: Buffering");
                playerState = RadioBasePlayer.PlayerState.Buffering;
                break;

            case ExoPlayer.STATE_IDLE:
            default:
                Timber.i("State changed: Idle");
                playerState = RadioBasePlayer.PlayerState.Idle;
                break;

            case ExoPlayer.STATE_ENDED:
                Timber.i("State changed: Ended");
                playerState = RadioBasePlayer.PlayerState.Ended;
                break;

            case ExoPlayer.STATE_READY:
                Timber.i("State changed: Ready");
                playerState = RadioBasePlayer.PlayerState.Playing;
                // Each READY report starts a fresh fade from 0.
                fadeAudioIn();
                break;
        }

        if (getCallback() != null) {
            getCallback().onPlayerStateChanged(playerState);
        }
    }

    @Override
    public void onPlayerError(PlaybackException e) {
        Timber.e("Player error: %s", e.getMessage());
        // The exception is only logged, and the callback learns of the error without details.
        playerState = PlayerState.Idle;
        if (getCallback() != null) {
            getCallback().onPlayerError();
        }
    }
}
