/*
 * Immutable value object describing what a radio notification shows: layout style, tap action,
 * texts, cover image and playback state. It can only be created through the nested Builder. The
 * Builder's constructor takes the two required values, and the other fields stay null unless a
 * setter is called. build copies the builder's current values into a new instance.
 */
package ch.quadevel.android.bauernradio.radio.notification;

import android.app.PendingIntent;
import android.graphics.Bitmap;

import ch.quadevel.android.bauernradio.radio.RadioService;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RadioNotificationConfig {

    /**
     * The factory treats only 0 as the small loading layout; 1 and any other value produce the
     * player layout.
     */
    public static final int NOTIFICATION_STYLE_SMALL = 0;
    public static final int NOTIFICATION_STYLE_BIG = 1;

    /**
     * Source-retained marker on the builder's style argument; nothing checks the value at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface NotificationStyle {}

    private final int style;
    private final PendingIntent pendingIntent;
    private final String title;
    private final String subTitle;
    private final String extra;
    private final Bitmap cover;
    private final RadioService.State state;

    private RadioNotificationConfig(Builder builder){
        this.style = builder.style;
        this.pendingIntent = builder.pendingIntent;
        this.title = builder.title;
        this.subTitle = builder.subTitle;
        this.extra = builder.extra;
        this.cover = builder.cover;
        this.state = builder.state;
    }

    public int getStyle() {
        return style;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getExtra() {
        return extra;
    }

    public Bitmap getCover() {
        return cover;
    }

    public RadioService.State getState() {
        return state;
    }

    public static class Builder {
        /**
         * Style and tap intent are final because they are fixed at construction. Each setter
         * returns the builder so calls can be chained, and calling the same setter again
         * overwrites the earlier value.
         */
        private final int style;
        private final PendingIntent pendingIntent;

        private String title;
        private String subTitle;
        private String extra;
        private Bitmap cover;
        private RadioService.State state;

        public Builder(@NotificationStyle int style, PendingIntent pendingIntent) {
            this.style = style;
            this.pendingIntent = pendingIntent;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setSubTitle(String subTitle) {
            this.subTitle = subTitle;
            return this;
        }

        public Builder setExtra(String extra) {
            this.extra = extra;
            return this;
        }

        public Builder setCover(Bitmap cover) {
            this.cover = cover;
            return this;
        }

        public Builder setState(RadioService.State state) {
            this.state = state;
            return this;
        }

        /**
         * Each call creates a new config, so the builder can be changed and built again without
         * affecting configs already built.
         */
        public RadioNotificationConfig build(){
            return new RadioNotificationConfig(this);
        }
    }
}
