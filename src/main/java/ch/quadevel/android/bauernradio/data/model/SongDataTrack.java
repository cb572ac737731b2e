/*
 * Holds the "playing" object that maps channel ids to histories.
 */
package ch.quadevel.android.bauernradio.data.model;

import com.google.gson.annotations.SerializedName;

public class SongDataTrack {
    @SerializedName("playing")
    public SongDataPlaying playing;
}
