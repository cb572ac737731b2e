/*
 * Fetches the current channel's playlist from a stats endpoint and tells subscribers when the song
 * at its head changes. One shared instance, holding the application context, runs each request on
 * an io thread through RxJava and handles the result on the main thread. startSongDataUpdate
 * cancels any pending request and fires a new one, while stopSongDataUpdate cancels and forgets
 * the current song. Subscribers get the cached song when they subscribe, a callback for each
 * change afterwards, and a failure callback when loading fails. When the last subscriber leaves,
 * updates stop.
 */
package ch.quadevel.android.bauernradio.data;

import android.content.Context;
import android.os.Handler;

import ch.quadevel.android.bauernradio.data.model.PlaylistEntry;
import ch.quadevel.android.bauernradio.data.model.PlaylistRequestResponseData;
import ch.quadevel.android.bauernradio.radio.RadioManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

public class SongDataLoader {

    public String SONG_DATA_URL = "https://player.radio-station.example/stats";

    private final OkHttpClient client = new OkHttpClient();
    private final List<Callback> subscribers = new ArrayList<>();
    private Context context;
    private PlaylistEntry currentSong;
    /**
     * Bound to the looper of the thread that first calls getInstance. Start and stop clear every
     * pending callback and message on it.
     */
    private Handler updateHandler = new Handler();
    private boolean updating = false;

    private static SongDataLoader instance;

    private SongDataLoader(Context context) {
        // The application context is kept, so a service or activity passed in is not held by the
        // singleton.
        this.context = context.getApplicationContext();
    }

    public static SongDataLoader getInstance(Context context) {
        // Created on the first call. Later calls ignore their context and return the same
        // instance.
        if (instance == null) {
            instance = new SongDataLoader(context);
        }
        return instance;
    }

    public void startSongDataUpdate() {
        // Disposing drops the result of a request still in flight, so an older channel's answer is
        // not delivered after a restart.
        if (disposable != null) {
            disposable.dispose();
        }
        updateHandler.removeCallbacksAndMessages(null);
        updateSongData();
        updating = true;
    }

    public void stopSongDataUpdate() {
        if (disposable != null) {
            disposable.dispose();
        }
        updateHandler.removeCallbacksAndMessages(null);
        updating = false;
        // Forgetting the song makes the next loaded head entry count as new, even if it is
        // unchanged.
        currentSong = null;
    }

    private Disposable disposable;

    private void updateSongData() {
        // loadSongData runs on an io thread and both outcomes are handled on the main thread,
        // where subscribers are called. A null list counts as a failure.
        disposable = Observable.fromCallable(this::loadSongData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        songData -> {
                            if (songData != null) {
                                songDataLoaded(songData);
                            } else {
                                songDataLoadingFailed();
                            }
                            Timber.i("Loaded new songdata");
                        },
                        e -> {
                            songDataLoadingFailed();
                            Timber.e(e, "Failed to load songdata");
                        });
    }

    private List<PlaylistEntry> loadSongData() throws IOException {
        // Channel ids "22" to "26" map to query numbers 1 to 5. For example, id "24" sends
        // channel=3 and reads the bodenstaendig history. Any other id sends channel=0.
        int channel = 0;
        String channelString = RadioManager.getInstance(context).getCurrentChannel().getId();
        switch (channelString) {
            case "22":
                channel = 1;
                break;
            case "23":
                channel = 2;
                break;
            case "24":
                channel = 3;
                break;
            case "25":
                channel = 4;
                break;
            case "26":
                channel = 5;
                break;
        }
        Request request = new Request.Builder()
                .url(SONG_DATA_URL + "?action=live&channel=" + channel)
                .addHeader("User-Agent", "OkHttp Android App")
                .build();

        // An unsuccessful status, or an id outside 22 to 26, falls through to null. Any exception
        // is logged and gives an empty list.
        try {
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                Gson gson = new Gson();
                final Type type = new TypeToken<PlaylistRequestResponseData>() {
                }.getType();
                PlaylistRequestResponseData responseData = gson.fromJson(response.body().string(), type);

                switch (channelString) {
                    case "22":
                        return responseData.response.track.playing.mainChannel.history;
                    case "23":
                        return responseData.response.track.playing.konzertant.history;
                    case "24":
                        return responseData.response.track.playing.bodenstaendig.history;
                    case "25":
                        return responseData.response.track.playing.jodel.history;
                    case "26":
                        return responseData.response.track.playing.blasmusik.history;
                }
            }
            response.close();
        } catch (Exception e) {
            Timber.e(e, "Song data request failed");
            return new ArrayList<>();
        }
        return null;
    }

    private void songDataLoaded(List<PlaylistEntry> songData) {
        // Only a change of the head entry, compared with equals, is passed on. For example, the
        // same song loaded twice notifies subscribers once.
        if (currentSong == null || !currentSong.equals(songData.get(0))) {
            currentSong = songData.get(0);
            if (currentSong != null) {
                // A copy, since a subscriber may unsubscribe while it is told.
                for (Callback subscriber : new ArrayList<>(subscribers)) {
                    subscriber.songDataUpdated(currentSong);
                }
            }
        }
    }

    private void songDataLoadingFailed() {
        // Every subscriber hears of a failure, and the cached song stays as it was.
        for (Callback subscriber : subscribers) {
            subscriber.songDataUpdateFailed();
        }
    }

    public void subscribe(Callback subscriber) {
        // A subscriber is added only once, but the cached song is replayed to it on every call.
        if (!subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
        if (currentSong != null) {
            subscriber.songDataUpdated(currentSong);
        }
    }

    public void unsubscribe(Callback subscriber) {
        if (subscribers.contains(subscriber)) {
            subscribers.remove(subscriber);
        }
        // This is checked even when the subscriber was not in the list, so unsubscribing when none
        // remain also stops updates and clears the song.
        if (subscribers.isEmpty()) {
            stopSongDataUpdate();
        }
    }

    /**
     * A load calls both methods on the main thread. The replay in subscribe calls songDataUpdated
     * on the caller's thread.
     */
    public interface Callback {
        void songDataUpdated(PlaylistEntry currentSong);

        void songDataUpdateFailed();
    }
}
