/*
 * Turns a RadioNotificationConfig into an Android Notification built from custom RemoteViews
 * layouts. build stores the config in a field and makes sure the "Player" channel exists on
 * Android O and later. It then picks a builder: the small loading layout for style 0, otherwise
 * the player layout. On Android N and later the player layout uses system-decorated views; on
 * older releases it uses a hand-tinted layout with a cancel button and a loading indicator. The
 * private builders read only the stored config, so they rely on build having set it first. Buttons
 * work by sending broadcasts with fixed action strings.
 */
package ch.quadevel.android.bauernradio.radio.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import ch.quadevel.android.bauernradio.R;
import ch.quadevel.android.bauernradio.radio.RadioService;

public class RadioNotificationFactory {

    private final Context context;

    /**
     * Config of the call in progress; each build overwrites it and the private builders read it,
     * so two overlapping builds would mix their values.
     */
    private RadioNotificationConfig config;

    /**
     * Title text color of the compat notification appearance. It tints the image buttons in the
     * small and legacy layouts so they match the notification's text.
     */
    private final int foregroundColor;

    public RadioNotificationFactory(Context context) {
        this.context = context;

        // get foreground color
        TypedArray ta = context.obtainStyledAttributes(R.style.TextAppearance_Compat_Notification_Title, new int[]{android.R.attr.textColor});
        // Index 0 is the only requested attribute, textColor; black is used when the style defines
        // no color.
        this.foregroundColor = ta.getColor(0, Color.BLACK);
        // The TypedArray must be recycled after reading; the color has already been copied into
        // the field.
        ta.recycle();
    }

    public Notification build(RadioNotificationConfig config) {
        this.config = config;

        // Notification channels exist only from Android O; on older releases the compat builder
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // Removes any channel with id "Notifications" so only "Player" remains; deleting an id
            // that does not exist has no effect.
            notificationManager.deleteNotificationChannel("Notifications");
            // If the channel already exists, createNotificationChannel leaves its importance and
            // sound as they were, so these settings only take effect when the channel is first
            // created.
            NotificationChannel channel = new NotificationChannel("Player", "Player", NotificationManager.IMPORTANCE_HIGH);

            // Disable sound
            channel.setSound(null, null);

            notificationManager.createNotificationChannel(channel);

        }

        // Example: style 0 gives the loading layout; style 1, or any value other than 0, falls
        // through to the player layout.
        return config.getStyle() == RadioNotificationConfig.NOTIFICATION_STYLE_SMALL
                ? buildSmallNotification()
                : buildBigNotification();

    }

    private Notification buildSmallNotification() {

        // The cancel button does nothing unless a receiver listens for this exact action.
        Intent cancelIntent = new Intent("radiotell.KEY_CANCEL");
        // Request code 0 is shared with the play and pause intents. They still yield separate
        // PendingIntents because the action differs, while repeated calls with the same action
        // return the same PendingIntent.
        PendingIntent pcancelIntent = PendingIntent.getBroadcast(context, 0,
                cancelIntent, PendingIntent.FLAG_IMMUTABLE);

        RemoteViews notificationTemplate = new RemoteViews(context.getPackageName(),
                R.layout.not_radio_loading);

        notificationTemplate.setTextViewText(R.id.text_title, config.getTitle());
        notificationTemplate.setTextViewText(R.id.text_subtitle, config.getSubTitle());
        notificationTemplate.setOnClickPendingIntent(R.id.btn_cancel, pcancelIntent);
        // RemoteViews cannot set a tint property directly, so ImageView.setColorFilter(int) is
        // called by name with the title color.
        notificationTemplate.setInt(R.id.btn_cancel, "setColorFilter", foregroundColor);

        // Title and text are set on the builder as well as in the layout, so the system has plain
        // text alongside the custom view. setWhen(0) fixes the timestamp at zero instead of the
        // build time.
        return new NotificationCompat.Builder(context, "Player")
                .setColor(ContextCompat.getColor(context, R.color.accent))
                .setSmallIcon(R.drawable.ic_not_radio) // Set the small icon for minimized notifications
                .setContentTitle(config.getTitle())
                .setContentText(config.getSubTitle())
                .setCustomContentView(notificationTemplate)
                .setContentIntent(config.getPendingIntent())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setWhen(0)
                .build();
    }

    private Notification buildBigNotification() {

        // Android N and later get the system-decorated player layout; older releases draw their
        // own controls and cancel button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return createNougatNotification();
        } else {
            return createLegacyNotification();
        }

    }

    /**
     * Fills the collapsed and expanded layouts with the same title and subtitle and a single
     * play-or-pause button, shows the cover as the large icon, and lets DecoratedCustomViewStyle
     * wrap both views. No cancel button is wired on this path.
     */
    private Notification createNougatNotification() {

        RemoteViews notificationSmall =
                new RemoteViews(context.getPackageName(), R.layout.not_radio_small);

        RemoteViews notificationBig =
                new RemoteViews(context.getPackageName(), R.layout.not_radio_big);

        notificationSmall.setTextViewText(R.id.text_title, config.getTitle());
        notificationSmall.setTextViewText(R.id.text_subtitle, config.getSubTitle());
        notificationBig.setTextViewText(R.id.text_title, config.getTitle());
        notificationBig.setTextViewText(R.id.text_subtitle, config.getSubTitle());

        RadioService.State state = config.getState();
        // Preparing counts as active, so the button offers pause while the stream is still
        // loading. Any other state, including null, offers play; for example, Paused shows the
        // play icon and sends "radiotell.KEY_PLAY".
        if (state == RadioService.State.Playing ||
                state == RadioService.State.Preparing) {

            Intent pauseIntent = new Intent("radiotell.KEY_PAUSE");
            PendingIntent ppauseIntent = PendingIntent.getBroadcast(context, 0,
                    pauseIntent, PendingIntent.FLAG_IMMUTABLE);

            notificationBig.setOnClickPendingIntent(R.id.btn_media_control, ppauseIntent);
            notificationBig.setViewVisibility(R.id.btn_media_control, View.VISIBLE);
            notificationBig.setImageViewResource(R.id.btn_media_control, R.drawable.ic_not_pause_simple);

            notificationSmall.setOnClickPendingIntent(R.id.btn_media_control, ppauseIntent);
            notificationSmall.setViewVisibility(R.id.btn_media_control, View.VISIBLE);
            notificationSmall.setImageViewResource(R.id.btn_media_control, R.drawable.ic_not_pause_simple);

        } else {

            final Intent playIntent = new Intent("radiotell.KEY_PLAY");
            PendingIntent pplayIntent = PendingIntent.getBroadcast(context, 0,
                    playIntent, PendingIntent.FLAG_IMMUTABLE);

            notificationBig.setOnClickPendingIntent(R.id.btn_media_control, pplayIntent);
            notificationBig.setViewVisibility(R.id.btn_media_control, View.VISIBLE);
            notificationBig.setImageViewResource(R.id.btn_media_control, R.drawable.ic_not_play_simple);

            notificationSmall.setOnClickPendingIntent(R.id.btn_media_control, pplayIntent);
            notificationSmall.setViewVisibility(R.id.btn_media_control, View.VISIBLE);
            notificationSmall.setImageViewResource(R.id.btn_media_control, R.drawable.ic_not_play_simple);

        }

        // A null cover is passed through as-is, giving a notification without a large icon.
        return new NotificationCompat.Builder(context, "Player")
                .setColor(ContextCompat.getColor(context, R.color.accent))
                .setSmallIcon(R.drawable.ic_not_radio) // Set the small icon for minimized notifications
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(config.getPendingIntent())
                .setLargeIcon(config.getCover())
                .setCustomContentView(notificationSmall)
                .setCustomBigContentView(notificationBig)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setWhen(0)
                .build();
    }

    /**
     * Builds the player layouts for releases before N. It tints the button images itself and puts
     * a cancel button, a loading indicator and the cover image inside the layouts. Unlike the N
     * path, no decorated style is applied.
     */
    @SuppressWarnings("deprecation")
    private Notification createLegacyNotification() {

        RemoteViews notificationSmall =
                new RemoteViews(context.getPackageName(), R.layout.not_radio_small);

        RemoteViews notificationBig =
                new RemoteViews(context.getPackageName(), R.layout.not_radio_big);

        // Only the small layout's media button and both cancel buttons are tinted; the big
        // layout's media button uses different drawables from the small one.
        notificationSmall.setInt(R.id.btn_media_control, "setColorFilter", foregroundColor);
        notificationSmall.setInt(R.id.btn_cancel, "setColorFilter", foregroundColor);
        notificationBig.setInt(R.id.btn_cancel, "setColorFilter", foregroundColor);

        notificationSmall.setTextViewText(R.id.text_title, config.getTitle());
        notificationSmall.setTextViewText(R.id.text_subtitle, config.getSubTitle());
        notificationBig.setTextViewText(R.id.text_title, config.getTitle());
        notificationBig.setTextViewText(R.id.text_subtitle, config.getSubTitle());

        Intent cancelIntent = new Intent("radiotell.KEY_CANCEL");
        // Same action and flags as in the small loading notification, so both resolve to the same
        // PendingIntent.
        PendingIntent pcancelIntent = PendingIntent.getBroadcast(context, 0, cancelIntent, PendingIntent.FLAG_IMMUTABLE);
        notificationSmall.setOnClickPendingIntent(R.id.btn_cancel, pcancelIntent);
        notificationBig.setOnClickPendingIntent(R.id.btn_cancel, pcancelIntent);

        // Three cases: Preparing hides the button and, in the big layout, shows the indicator;
        // Playing shows pause; anything else, including null, shows play.
        if(config.getState() == RadioService.State.Preparing) {
            notificationBig.setViewVisibility(R.id.load_indicator, View.VISIBLE);
            notificationBig.setViewVisibility(R.id.btn_media_control, View.GONE);
            // The small layout has no indicator set here, so its control simply disappears while
            // loading.
            notificationSmall.setViewVisibility(R.id.btn_media_control, View.GONE);
        } else if(config.getState() == RadioService.State.Playing) {

            final Intent pauseIntent = new Intent("radiotell.KEY_PAUSE");
            final PendingIntent ppauseIntent = PendingIntent.getBroadcast(context, 0, pauseIntent, PendingIntent.FLAG_IMMUTABLE);

            notificationBig.setOnClickPendingIntent(R.id.btn_media_control, ppauseIntent);
            notificationBig.setViewVisibility(R.id.load_indicator, View.GONE);
            notificationBig.setViewVisibility(R.id.btn_media_control, View.VISIBLE);
            notificationBig.setImageViewResource(R.id.btn_media_control, R.drawable.ic_not_pause);

            notificationSmall.setOnClickPendingIntent(R.id.btn_media_control, ppauseIntent);
            notificationSmall.setViewVisibility(R.id.btn_media_control, View.VISIBLE);
            notificationSmall.setImageViewResource(R.id.btn_media_control, R.drawable.ic_not_pause_simple);
        } else {
            final Intent playIntent = new Intent("radiotell.KEY_PLAY");
            final PendingIntent pplayIntent = PendingIntent.getBroadcast(context, 0, playIntent, PendingIntent.FLAG_IMMUTABLE);

            notificationBig.setOnClickPendingIntent(R.id.btn_media_control, pplayIntent);
            notificationBig.setViewVisibility(R.id.load_indicator, View.GONE);
            notificationBig.setViewVisibility(R.id.btn_media_control, View.VISIBLE);
            notificationBig.setImageViewResource(R.id.btn_media_control, R.drawable.ic_not_play);

            notificationSmall.setOnClickPendingIntent(R.id.btn_media_control, pplayIntent);
            notificationSmall.setViewVisibility(R.id.btn_media_control, View.VISIBLE);
            notificationSmall.setImageViewResource(R.id.btn_media_control, R.drawable.ic_not_play_simple);
        }

        // Without a cover, both layouts keep whatever image their img_cover view declares.
        if(config.getCover() != null){
            notificationSmall.setImageViewBitmap(R.id.img_cover, config.getCover());
            notificationBig.setImageViewBitmap(R.id.img_cover, config.getCover());
        }

        // The ticker joins title and subtitle with " - "; for example, "Song" and "Artist" give
        // "Song - Artist".
        return new NotificationCompat.Builder(context, "Player")
                .setColor(ContextCompat.getColor(context, R.color.accent))
                .setSmallIcon(R.drawable.ic_not_radio) // Set the small icon for minimized notifications
                .setTicker(config.getTitle() + " - " + config.getSubTitle())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentTitle(config.getTitle())
                .setContentText(config.getSubTitle())
                .setContentIntent(config.getPendingIntent())
                .setCustomContentView(notificationSmall)
                .setCustomBigContentView(notificationBig)
                .setWhen(0)
                .build();
    }

}
