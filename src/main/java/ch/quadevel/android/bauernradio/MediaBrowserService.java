/*
 * Exposes the radio to media browser clients: onCreate sets up a media session, hands its commands
 * to a SessionCallback that drives RadioManager, and publishes the session token. onGetRoot admits
 * every caller with one root, and onLoadChildren answers with a fixed list of five playable
 * channels whose media ids are the keys SessionCallback switches on. The service also connects a
 * MediaBrowserCompat to itself. onDestroy undoes that connection, the callback's SongDataLoader
 * and EventBus registrations, and the session, in that order, before the superclass.
 */
package ch.quadevel.android.bauernradio;

import android.content.ComponentName;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;

import ch.quadevel.android.bauernradio.data.SongDataLoader;
import ch.quadevel.android.bauernradio.radio.RadioManager;
import ch.quadevel.android.bauernradio.radio.notification.RadioNotificationManager;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MediaBrowserService extends MediaBrowserServiceCompat {

    /**
     * Used as the media session's tag.
     */
    private static final String LOG_TAG = "empty_root_id";

    private MediaSessionCompat mediaSession;
    private PlaybackStateCompat.Builder stateBuilder;
    private SessionCallback sessionCallback;
    private MediaBrowserCompat mediaBrowser;
    private static final String MEDIA_ID = "radio_tell";
    /**
     * The root id returned to every client by onGetRoot.
     */
    private static final String MY_MEDIA_ROOT_ID = "radio_tell_root";


    @Override
    public void onCreate() {
        super.onCreate();

        // Create a MediaSessionCompat
        mediaSession = new MediaSessionCompat(this, LOG_TAG);

        // Until a player event arrives, the session offers play, play/pause and play-from-search.
        // SessionCallback replaces these with play alone or stop alone at the first
        // PlayerStateChangedEvent.
        stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(
                        PlaybackStateCompat.ACTION_PLAY |
                                PlaybackStateCompat.ACTION_PLAY_PAUSE |
                                PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                );

        // Sets this initial state so controllers see the offered actions as soon as they connect.
        mediaSession.setPlaybackState(stateBuilder.build());

        // SessionCallback has methods that handle callbacks from a media controller
        sessionCallback = new SessionCallback(mediaSession, RadioManager.getInstance(this), new RadioNotificationManager(this), this);
        // SessionCallback's constructor has already subscribed it to SongDataLoader and registered
        // it on EventBus, so onDestroy must release both.
        mediaSession.setCallback(sessionCallback);

        // Set the session's token so that client activities can communicate with it.
        setSessionToken(mediaSession.getSessionToken());

        // Connects a browser to this same service. Its three connection callbacks do nothing, and
        // the reference is kept so onDestroy can disconnect it.
        mediaBrowser = new MediaBrowserCompat(this,
                new ComponentName(this, MediaBrowserService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {

                    }

                    @Override
                    public void onConnectionSuspended() {
                    }

                    @Override
                    public void onConnectionFailed() {
                    }
                },
                null);
        mediaBrowser.connect();

    }

    /**
     * Lets go of what onCreate took: the self-connection, the callback's subscriptions and the
     * session.
     */
    @Override
    public void onDestroy() {
        mediaBrowser.disconnect();
        SongDataLoader.getInstance(this).unsubscribe(sessionCallback);
        EventBus.getDefault().unregister(sessionCallback);
        // The session is released only after the callback is unregistered, so no later player
        // event can set a state on a released session.
        mediaSession.release();
        super.onDestroy();
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Any client package or uid gets the same root with no extras.
        return new BrowserRoot(MY_MEDIA_ROOT_ID, null);
    }

    /**
     * parentId is not checked, so any id gets the same five items. Media ids here must match the
     * case labels in SessionCallback.onPlayFromMediaId.
     */
    @Override
    public void onLoadChildren(@NonNull final String parentId,
                               @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {

            List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<MediaBrowserCompat.MediaItem>();
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
            // Media id "Radio Tell" is shown as the main channel "Hauptkanal". The other four
            // items use their id as both title and description.
            builder.setMediaId("Radio Tell");
            builder.setTitle("Hauptkanal");
            builder.setDescription("Hauptkanal");
            mediaItems.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));


        builder = new MediaDescriptionCompat.Builder();
        builder.setMediaId("Konzertant");
        builder.setTitle("Konzertant");
        builder.setDescription("Konzertant");
        mediaItems.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

        builder = new MediaDescriptionCompat.Builder();
        builder.setMediaId("Bodeständig");
        builder.setTitle("Bodeständig");
        builder.setDescription("Bodeständig");
        mediaItems.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

        builder = new MediaDescriptionCompat.Builder();
        builder.setMediaId("Jodel");
        builder.setTitle("Jodel");
        builder.setDescription("Jodel");
        mediaItems.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

        builder = new MediaDescriptionCompat.Builder();
        builder.setMediaId("Blasmusik");
        builder.setTitle("Blasmusik");
        builder.setDescription("Blasmusik");
        mediaItems.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));


        // The list is sent before returning, so result.detach() is not needed.
        result.sendResult(mediaItems);

    }
}
