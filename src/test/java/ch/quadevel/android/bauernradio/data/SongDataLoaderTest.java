/*
 * Tests of SongDataLoader against a local server that answers as the station's server does. One
 * callback records each song as "title / artist" and each failure as "failed". Each test starts
 * updates, answers the request and waits for the callback. It then checks which channel number was
 * asked for, which part of the answer was taken, and when subscribers are told again or not at
 * all.
 */
package ch.quadevel.android.bauernradio.data;

import android.app.Application;

import ch.quadevel.android.bauernradio.TestSupport;
import ch.quadevel.android.bauernradio.data.model.Channel;
import ch.quadevel.android.bauernradio.data.model.PlaylistEntry;
import ch.quadevel.android.bauernradio.radio.RadioManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SongDataLoaderTest {

    /**
     * Records what the loader tells its subscribers: a title, or "failed".
     */
    private final List<String> told = new ArrayList<>();
    /**
     * Subscribed once in setUp; the tests read only told.
     */
    private final SongDataLoader.Callback subscriber = new SongDataLoader.Callback() {
        @Override
        public void songDataUpdated(PlaylistEntry currentSong) {
            told.add(currentSong.getTitle() + " / " + currentSong.getArtist());
        }

        @Override
        public void songDataUpdateFailed() {
            told.add("failed");
        }
    };

    private Application app;
    private MockWebServer server;
    private SongDataLoader loader;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.newProcess();
        server = TestSupport.songDataServer();
        // Fetched after songDataServer, which has already created the loader and pointed it at the
        // local server.
        loader = SongDataLoader.getInstance(app);
        loader.subscribe(subscriber);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * A response as the station's server sends it: every channel's history, newest first.
     */
    private static MockResponse histories(String song) {
        StringBuilder playing = new StringBuilder();
        // Writes histories for keys 22 to 26, each newest entry titled with the song and its key,
        // so "Song" gives "Song 22" up to "Song 26", each followed by an older "Before" entry.
        for (int id = 22; id <= 26; id++) {
            playing.append(id == 22 ? "" : ",").append("\"").append(id).append("\":{\"history\":[{\"trackTitle\":\"")
                    .append(song).append(" ").append(id).append("\",\"trackArtist\":\"Artist\",\"trackAlbumCover\":null},")
                    .append("{\"trackTitle\":\"Before\",\"trackArtist\":\"Other\"}]}");
        }
        return new MockResponse().setBody("{\"response\":{\"track\":{\"playing\":{" + playing + "}}}}");
    }

    /**
     * Starts an update, answers it with the response and waits for the result on the main thread.
     * Returns the path that was asked for.
     */
    private String load(MockResponse response) throws InterruptedException {
        server.enqueue(response);
        int toldBefore = told.size();
        loader.startSongDataUpdate();
        // Blocks until the loader makes its request, which proves a request was made even when no
        // callback follows.
        String path = server.takeRequest().getPath();
        // Stops at the first new entry, or after about half a second when none comes, as with an
        // unchanged song.
        for (int i = 0; i < 50 && told.size() == toldBefore; i++) {
            Thread.sleep(10);
            TestSupport.idle();
        }
        return path;
    }

    @Test
    public void tellsSubscribersOfEachNewSongOfTheCurrentChannel() throws Exception {
        assertEquals("/stats?action=live&channel=1", load(histories("Alpsegen")));
        // The same song again: no new entry, so the list holds only the two different songs.
        load(histories("Alpsegen"));
        load(histories("Kuhreigen"));
        assertEquals(Arrays.asList("Alpsegen 22 / Artist", "Kuhreigen 22 / Artist"), told);

        RadioManager.getInstance(app).changeChannel(Channel.createJodelChannel());
        // Restarting makes the next request use the new channel, number 4, whose history is under
        // key 25.
        loader.stopSongDataUpdate();
        assertEquals("/stats?action=live&channel=4", load(histories("Kuhreigen")));
        assertEquals("Kuhreigen 25 / Artist", told.get(2));
    }

    @Test
    public void eachChannelAsksForItsNumberAndGetsItsOwnHistory() throws Exception {
        Channel[] channels = {Channel.createRadioTellChannel(), Channel.createKonzertantChannel(),
                Channel.createBodeständigChannel(), Channel.createJodelChannel(), Channel.createBlasmusikChannel()};
        for (int number = 1; number <= 5; number++) {
            RadioManager.getInstance(app).changeChannel(channels[number - 1]);
            loader.stopSongDataUpdate();
            assertEquals("/stats?action=live&channel=" + number, load(histories("Song")));
            // Channel number n reads the history under key 21 + n, so channel 1 gives "Song 22"
            // and channel 5 gives "Song 26".
            assertEquals("Song " + (21 + number) + " / Artist", told.get(told.size() - 1));
        }
    }

    @Test
    public void aServerErrorOrABodyThatIsNoHistoryIsAFailure() throws Exception {
        load(new MockResponse().setResponseCode(500));
        load(new MockResponse().setBody("<html>Wartung</html>"));
        // A status of 500, an HTML body and JSON without a track all count as failures, one entry
        // each.
        load(new MockResponse().setBody("{\"response\":{}}"));
        assertEquals(Arrays.asList("failed", "failed", "failed"), told);
    }

    @Test
    public void aNewSubscriberGetsTheKnownSongUntilTheLastOneLeaves() throws Exception {
        load(histories("Alpsegen"));
        // Subscribing again hands over the known song at once without a new request, so a second
        // identical entry appears.
        loader.subscribe(subscriber);
        assertEquals(Arrays.asList("Alpsegen 22 / Artist", "Alpsegen 22 / Artist"), told);

        // the last unsubscribe stops updates and forgets the song
        loader.unsubscribe(subscriber);
        loader.subscribe(subscriber);
        // Still two entries: after the last unsubscribe the loader no longer holds a song to hand
        // over.
        assertEquals(2, told.size());
    }
}
