/*
 * One channel's entry, holding its "history" list of played tracks as read by Gson.
 */
package ch.quadevel.android.bauernradio.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SongDataChannel {
    @SerializedName("history")
    public ArrayList<PlaylistEntry> history;
}
