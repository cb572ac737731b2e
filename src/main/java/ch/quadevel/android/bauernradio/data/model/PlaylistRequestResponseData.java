/*
 * Root of the playlist JSON; its "response" key holds SongDataResponse.
 */
package ch.quadevel.android.bauernradio.data.model;

import com.google.gson.annotations.SerializedName;

public class PlaylistRequestResponseData {
    @SerializedName("response")
    public SongDataResponse response;
}
