/*
 * Wraps the "track" object inside the JSON "response" node.
 */
package ch.quadevel.android.bauernradio.data.model;

import com.google.gson.annotations.SerializedName;

public class SongDataResponse {
    @SerializedName("track")
    public SongDataTrack track;
}
