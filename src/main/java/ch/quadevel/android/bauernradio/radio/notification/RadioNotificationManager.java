/*
 * Keeps the single radio notification in step with the current channel, playback state, song and
 * cover. createChannelNotification sets the channel and returns a loading notification to the
 * caller without posting it. After that, state changes, song updates from the subscribed
 * SongDataLoader and finished cover loads all go through updateNotification. updateNotification
 * rebuilds through RadioNotificationFactory and reposts under the same id. A channel must be set
 * before updates arrive: without one, updateNotification cancels the notification and
 * unsubscribes.
 */
package ch.quadevel.android.bauernradio.radio.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import androidx.core.app.NotificationManagerCompat;

import ch.quadevel.android.bauernradio.R;
import ch.quadevel.android.bauernradio.data.SongDataLoader;
import ch.quadevel.android.bauernradio.data.model.Channel;
import ch.quadevel.android.bauernradio.data.model.PlaylistEntry;
import ch.quadevel.android.bauernradio.radio.RadioService;
import ch.quadevel.android.bauernradio.ui.main.MainActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

public class RadioNotificationManager implements SongDataLoader.Callback {

    /**
     * Fixed id, so each notify replaces the previous notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    private final Context context;
    private final SongDataLoader songDataLoader;

    private final NotificationManagerCompat notificationManager;
    private final RadioNotificationFactory notificationFactory;

    /**
     * Last built notification; it is null after stop or cancel, which makes updateRadioState skip
     * rebuilding.
     */
    private Notification notification;

    private Channel channelItem;
    private PlaylistEntry currentSong;

    /**
     * Supplies the URL for the cover load; songDataUpdated sets it together with currentSong.
     */
    private PlaylistEntry coverSong;
    private Bitmap cover;

    private RadioService.State state;

    /**
     * Style of the last built notification, which lets createChannelNotification tell a player
     * notification from a loading one.
     */
    private int currentStyle;

    public RadioNotificationManager(Context context) {
        this.context = context;

        // Default cover decoded at construction; createChannelNotification replaces it with null.
        this.cover = BitmapFactory.decodeResource(this.context.getApplicationContext().getResources(),
                R.drawable.img_default_cover);

        this.songDataLoader = SongDataLoader.getInstance(context);
        this.notificationManager = NotificationManagerCompat.from(context);
        this.notificationFactory = new RadioNotificationFactory(context);

    }

    public void startUpdatingPlaylist() {
        this.songDataLoader.subscribe(this);
    }

    /**
     * Forgets channel, song and notification and stops listening, but leaves any posted
     * notification on screen; cancelNotification also removes it.
     */
    public void stopUpdatingPlaylist() {
        this.notification = null;
        this.channelItem = null;
        this.currentSong = null;
        this.songDataLoader.unsubscribe(this);
    }

    public void cancelNotification() {

        this.notification = null;
        this.channelItem = null;
        this.currentSong = null;

        this.notificationManager.cancel(NOTIFICATION_ID);

        this.songDataLoader.unsubscribe(this);

    }

    public Notification createChannelNotification(Channel item) {

        // If the same channel is already showing the player layout, the cached notification is
        // returned so it is not reset to loading. A small style on the same channel rebuilds. item
        // must be non-null because equals is called on it.
        if(item.equals(this.channelItem) && this.currentStyle == RadioNotificationConfig.NOTIFICATION_STYLE_BIG){
            return this.notification;
        }

        this.channelItem = item;

        // A new channel starts over with Preparing state and no song or cover, so updates show the
        // loading layout until a song arrives.
        this.state = RadioService.State.Preparing;
        this.cover = null;
        this.currentSong = null;

        this.notification = buildSmallNotification(R.string.radio_stream_loading);
        // The ongoing flag keeps the user from swiping the notification away.
        this.notification.flags |= Notification.FLAG_ONGOING_EVENT;

        return this.notification;

    }

    public void updateRadioState(RadioService.State state) {

        this.state = state;

        // With no built notification there is nothing to refresh, so a state change before
        // createChannelNotification or after cancelling posts nothing.
        if(this.notification != null) {
            this.updateNotification();
        }

    }

    public void updatePlayingInformation() {

        // Refreshes right away with the current cover, then again once the new cover load finishes
        // or fails.
        this.updateNotification();

        // Clearing the target cancels a pending load, so an earlier, slower request cannot deliver
        // its cover after a newer one.
        Glide.clear(this.coverTarget);
        Glide.with(this.context)
                .load(this.coverSong.getCoverUrl())
                .asBitmap()
                .fitCenter()
                .into(this.coverTarget);
    }

    private void updateNotification() {
        // Checks run in order: a missing channel cancels everything; Preparing or no song gives
        // the loading layout; otherwise the player layout. Example: state Playing with currentSong
        // null still shows loading.
        if(channelItem == null) {
            cancelNotification();
        } else if(this.state == RadioService.State.Preparing || this.currentSong == null) {
            this.notification = buildSmallNotification(R.string.radio_stream_loading);
            this.notificationManager.notify(NOTIFICATION_ID, notification);
        } else {
            this.notification = buildBigNotification();
            this.notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    private PendingIntent createPendingIntent() {
        Intent intent = MainActivity.getStartIntent(this.context);
        // Same intent and request code 0, so rebuilds get the same PendingIntent back.
        return PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_MUTABLE);
    }

    private Notification buildSmallNotification(int titleId) {
        // The style is recorded before building so createChannelNotification can compare against
        // it later.
        this.currentStyle = RadioNotificationConfig.NOTIFICATION_STYLE_SMALL;

        PendingIntent pendingIntent = createPendingIntent();

        RadioNotificationConfig config = new RadioNotificationConfig
                .Builder(this.currentStyle, pendingIntent)
                .setTitle(this.channelItem.getName())
                .setSubTitle(this.context.getString(titleId))
                .build();

        return this.notificationFactory.build(config);
    }

    private Notification buildBigNotification() {
        this.currentStyle = RadioNotificationConfig.NOTIFICATION_STYLE_BIG;

        PendingIntent pendingIntent = createPendingIntent();

        // Song title and artist fill the text lines, and the channel name goes into the extra
        // field; state and cover feed the factory's button and image.
        RadioNotificationConfig config = new RadioNotificationConfig
                .Builder(this.currentStyle, pendingIntent)
                .setTitle(this.currentSong.getTitle())
                .setSubTitle(this.currentSong.getArtist())
                .setExtra(this.channelItem.getName())
                .setState(this.state)
                .setCover(this.cover)
                .build();

        return this.notificationFactory.build(config);

    }

    @Override
    public void songDataUpdated(PlaylistEntry entry) {
        // Both fields come from the same entry before the refresh, so the cover load uses this
        // song's URL.
        this.currentSong = entry;
        this.coverSong = entry;
        updatePlayingInformation();
    }

    /**
     * Failures change nothing, and the current notification stays as it is.
     */
    @Override
    public void songDataUpdateFailed() {

    }

    /**
     * Glide delivers the decoded bitmap here. Success stores it and failure sets the cover to
     * null; either way the notification is rebuilt, so the player layout shows the new cover or
     * none.
     */
    private SimpleTarget<Bitmap> coverTarget = new SimpleTarget<Bitmap>() {
        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            cover = resource;
            updateNotification();
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            cover = null;
            updateNotification();
        }
    };

}
