/*
 * Turns media-session commands into RadioManager calls and pushes radio state and song data back
 * onto the session. Play-from-id and play-from-search pick a Channel, start playback and restart
 * SongDataLoader updates, while play, pause and stop only start or stop the radio. Player state
 * arrives as a PlayerStateChangedEvent over EventBus and becomes the session's PlaybackState.
 * SongDataLoader's callback turns each new song into session metadata. The constructor registers
 * with both sources, so the owner must unsubscribe and unregister the instance when done.
 */
package ch.quadevel.android.bauernradio;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import ch.quadevel.android.bauernradio.data.SongDataLoader;
import ch.quadevel.android.bauernradio.data.events.PlayerStateChangedEvent;
import ch.quadevel.android.bauernradio.data.model.Channel;
import ch.quadevel.android.bauernradio.data.model.PlaylistEntry;
import ch.quadevel.android.bauernradio.radio.RadioManager;
import ch.quadevel.android.bauernradio.radio.notification.RadioNotificationManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SessionCallback extends MediaSessionCompat.Callback implements SongDataLoader.Callback {
    private final Context context;
    private final MediaSessionCompat mediaSession;
    private final RadioManager radioManager;

    /**
     * mediaSession is assigned before subscribing, because subscribe may call songDataUpdated at
     * once with a cached song. The notification manager is only told to start and is not kept.
     */
    SessionCallback(MediaSessionCompat mediaSession, RadioManager manager, RadioNotificationManager notificationManager, Context context) {
        this.mediaSession = mediaSession;
        this.radioManager = manager;
        this.context = context;
        notificationManager.startUpdatingPlaylist();
        SongDataLoader.getInstance(context).subscribe(this);
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onPlayerStateChangedEvent(PlayerStateChangedEvent event) {
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        // A stopped radio offers only play. Buffering, playing or any other state offers only
        // stop, replacing the three actions set in MediaBrowserService.onCreate.
        if (event.getState() == RadioManager.STATE_STOPPED) {
            stateBuilder.setActions(
                    PlaybackStateCompat.ACTION_PLAY);
        } else {
            stateBuilder.setActions(
                    PlaybackStateCompat.ACTION_STOP);
        }
        // Position is reported unknown with speed 1.0 in each case. A state outside these three
        // gets its actions but no setState call.
        switch (event.getState()) {
            case RadioManager.STATE_STOPPED:
                stateBuilder.setState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                        1.0f);
                break;
            case RadioManager.STATE_BUFFERING:
                stateBuilder.setState(PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                        1.0f);
                break;
            case RadioManager.STATE_PLAYING:
                stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                        1.0f);

                break;
        }
        mediaSession.setPlaybackState(stateBuilder.build());
    }

    @Override
    public void onPlayFromMediaId(String mediaId, Bundle extras) {
        super.onPlayFromMediaId(mediaId, extras);
        // Ids are the ones sent by MediaBrowserService.onLoadChildren. An unknown id keeps the
        // current channel and still starts playback.
        switch (mediaId) {
            case "Radio Tell":
                radioManager.changeChannel(Channel.createRadioTellChannel());
                break;
            case "Konzertant":
                radioManager.changeChannel(Channel.createKonzertantChannel());
                break;
            case "Jodel":
                radioManager.changeChannel(Channel.createJodelChannel());
                break;
            case "Blasmusik":
                radioManager.changeChannel(Channel.createBlasmusikChannel());
                break;
            case "Bodeständig":
                radioManager.changeChannel(Channel.createBodeständigChannel());
                break;
        }
        radioManager.startPlaying();

        // Stopping first clears SongDataLoader's cached song. The new channel's first entry is
        // then passed to subscribers even if it equals the last one heard.
        SongDataLoader.getInstance(context).stopSongDataUpdate();
        SongDataLoader.getInstance(context).startSongDataUpdate();
    }

    @Override
    public void onPlay() {
        super.onPlay();
        radioManager.startPlaying();
    }


    @Override
    public void onPause() {
        // Pause and stop both stop the radio; neither keeps a paused position.
        super.onPause();
        radioManager.stopPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        radioManager.stopPlaying();
    }

    @Override
    public void onPlayFromSearch(String query, Bundle extras) {
        super.onPlayFromSearch(query, extras);

        // Every check runs, so a query naming several channels ends on the last match in this
        // order. For example, "jodel und blasmusik" picks Blasmusik. A query with no match keeps
        // the current channel and still starts playback.
        if (query.toLowerCase().contains("konzertant")) {
            radioManager.changeChannel(Channel.createKonzertantChannel());
        }
        if (query.toLowerCase().contains("bodenständig")) {
            radioManager.changeChannel(Channel.createBodeständigChannel());
        }
        if (query.toLowerCase().contains("jodel")) {
            radioManager.changeChannel(Channel.createJodelChannel());
        }
        if (query.toLowerCase().contains("blasmusik")) {
            radioManager.changeChannel(Channel.createBlasmusikChannel());
        }
        radioManager.startPlaying();

        SongDataLoader.getInstance(context).stopSongDataUpdate();
        SongDataLoader.getInstance(context).startSongDataUpdate();
    }


    @Override
    public void songDataUpdated(PlaylistEntry currentSong) {
        // The entry's title, artist and cover URL become the display title, display subtitle and
        // album-art URI.
        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, currentSong.getTitle())
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, currentSong.getArtist())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, currentSong.getCoverUrl())
                .build());
    }

    /**
     * A failed load leaves the last metadata on the session.
     */
    @Override
    public void songDataUpdateFailed() {

    }
}
