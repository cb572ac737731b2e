/*
 * Gson maps one played track's title, artist and cover URL from the history JSON into this value
 * object, whose equality covers all three fields.
 */
package ch.quadevel.android.bauernradio.data.model;

import com.google.gson.annotations.SerializedName;

public class PlaylistEntry {
    @SerializedName("trackTitle")
    String title;

    @SerializedName("trackArtist")
    String artist;

    @SerializedName("trackAlbumCover")
    String coverUrl;

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PlaylistEntry that = (PlaylistEntry) o;

        // Fields are compared null-safely in the order title, artist, cover, and two nulls count
        // as equal, so entries without a title are equal when the rest match.
        boolean titleEquals = title != null ? title.equals(that.title) : that.title == null;
        if(!titleEquals){
            return false;
        }
        boolean artistEquals = artist != null ? artist.equals(that.artist) : that.artist == null;
        if(!artistEquals){
            return false;
        }
        return coverUrl != null ? coverUrl.equals(that.coverUrl) : that.coverUrl == null;

    }

    @Override
    public int hashCode() {
        // Null fields hash as 0, so an entry with all three fields null hashes to 0; equal entries
        // always hash alike.
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + (artist != null ? artist.hashCode() : 0);
        result = 31 * result + (coverUrl != null ? coverUrl.hashCode() : 0);
        return result;
    }
}
