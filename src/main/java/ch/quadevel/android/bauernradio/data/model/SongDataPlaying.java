/*
 * Maps each channel's id key under "playing" to its data; the keys equal the ids that Channel's
 * factory methods pass, e.g. "22" for Radio Tell.
 */
package ch.quadevel.android.bauernradio.data.model;

import com.google.gson.annotations.SerializedName;

public class SongDataPlaying {
    @SerializedName("22")
    public SongDataChannel mainChannel;
    @SerializedName("24")
    public SongDataChannel bodenstaendig;
    @SerializedName("23")
    public SongDataChannel konzertant;
    @SerializedName("26")
    public SongDataChannel blasmusik;
    @SerializedName("25")
    public SongDataChannel jodel;
}
