/*
 * Describes one radio station by display name, stream URL and API id, and offers factory methods
 * for the five fixed stations. It is Parcelable, so it travels in intent extras between
 * RadioManager and RadioService. The name also serves as the persisted key for the last channel
 * played, and the id matches a key in SongDataPlaying.
 */
package ch.quadevel.android.bauernradio.data.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Channel implements Parcelable {
    /**
     * The public names are matched in RadioManager's constructor when the saved channel is
     * restored, so changing one makes a stored value fall back to Radio Tell.
     */
    public final static String RADIO_TELL_NAME = "Radio Tell";
    private final static String RADIO_TELL_STREAM = "https://stream.radiotell.ch/radiotellapp.mp3";
    public final static String RADIO_BODE_NAME = "Bodeständig";
    private final static String RADIO_BODE_STREAM = "https://radiotell.dmd2streaming.com/radiotell03.mp3";
    public final static String RADIO_KONZ_NAME = "Konzertant";
    private final static String RADIO_KONZ_STREAM = "https://radiotell.dmd2streaming.com/radiotell02.mp3";
    public final static String RADIO_BLAS_NAME = "Blasmusik";
    private final static String RADIO_BLAS_STREAM = "https://radiotell.dmd2streaming.com/radiotell05.mp3";
    public final static String RADIO_JODEL_NAME = "Jodel";
    private final static String RADIO_JODEL_STREAM = "https://radiotell.dmd2streaming.com/radiotell04.mp3";

    public static Channel createRadioTellChannel() {
        // The third argument is the API id; "22" here matches the SongDataPlaying field annotated
        // with "22".
        return new Channel(RADIO_TELL_NAME, RADIO_TELL_STREAM, "22");
    }

    public static Channel createBodeständigChannel() {
        return new Channel(RADIO_BODE_NAME, RADIO_BODE_STREAM, "24");
    }

    public static Channel createKonzertantChannel() {
        return new Channel(RADIO_KONZ_NAME, RADIO_KONZ_STREAM, "23");
    }

    public static Channel createBlasmusikChannel() {
        return new Channel(RADIO_BLAS_NAME, RADIO_BLAS_STREAM, "26");
    }

    public static Channel createJodelChannel() {
        return new Channel(RADIO_JODEL_NAME, RADIO_JODEL_STREAM, "25");
    }

    private String id;
    private String name;
    private String streamUrl;

    public Channel(String name, String streamUrl, String apiId) {
        this.name = name;
        this.streamUrl = streamUrl;
        this.id = apiId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    /**
     * Zero, because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order name, URL, id must match the read order in the Parcel constructor;
        // swapping either side mixes up the fields.
        dest.writeString(name);
        dest.writeString(streamUrl);
        dest.writeString(id);
    }

    public static final Creator<Channel> CREATOR = new Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel source) {
            return new Channel(source);
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };

    protected Channel(Parcel in) {
        name = in.readString();
        streamUrl = in.readString();
        id = in.readString();
    }
}
