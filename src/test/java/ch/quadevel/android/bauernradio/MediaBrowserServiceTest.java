/*
 * Robolectric tests of the media browser service as a client would see it. setUp starts the
 * service in a fresh process, points song data at a local server and opens a controller on the
 * session token. The tests then drive the session with browse calls and with commands sent
 * straight to the session's callback stub. They check what this produces: service intents for
 * RadioService, the playback state the controller reports, and the metadata set on the session.
 * Private fields are read by reflection where Robolectric shows nothing.
 */
package ch.quadevel.android.bauernradio;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.media.session.ISessionCallback;
import android.media.session.MediaSession;
import android.os.Process;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import ch.quadevel.android.bauernradio.data.events.PlayerStateChangedEvent;
import ch.quadevel.android.bauernradio.data.model.Channel;
import ch.quadevel.android.bauernradio.radio.RadioManager;
import ch.quadevel.android.bauernradio.radio.RadioService;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaBrowserServiceTest {

    private Application app;
    private MockWebServer server;
    private MediaBrowserService service;
    private MediaControllerCompat controller;

    @Before
    public void setUp() throws Exception {
        // New singletons and a new EventBus for each test, so no subscription or channel carries
        // over from an earlier test.
        app = TestSupport.newProcess();
        server = TestSupport.songDataServer();
        ComponentName component = new ComponentName(app, MediaBrowserService.class);
        // The host's part: Android binds the service that onCreate connects to
        shadowOf(app).setComponentNameAndServiceForBindService(component, new Binder());
        // Creating the service runs onCreate, which binds, so the placeholder binder above must be
        // registered first.
        service = Robolectric.buildService(MediaBrowserService.class).create().get();
        // From now on, browsers that bind reach the service's real browser binder.
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        // The controller only reads the playback state; commands go through commands().
        controller = new MediaControllerCompat(app, service.getSessionToken());
        // leaves only the intents that reach RadioService
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private MediaSessionCompat session() throws Exception {
        // Reflection on a private name, so renaming the field in the service breaks this helper.
        return (MediaSessionCompat) TestSupport.field(service, MediaBrowserService.class, "mediaSession");
    }

    /**
     * The session's side of a controller's commands, which Android's media session service calls;
     * Robolectric's MediaController passes no command on.
     */
    private ISessionCallback commands() throws Exception {
        return (ISessionCallback) TestSupport.field(session().getMediaSession(), MediaSession.class, "mCbStub");
    }

    /**
     * The session's metadata, which Robolectric's MediaController does not show.
     */
    private MediaMetadataCompat metadata() throws Exception {
        // Walks session to its API 21 implementation to its metadata field; the result is null
        // until the service sets metadata.
        return (MediaMetadataCompat) TestSupport.field(TestSupport.field(session(), MediaSessionCompat.class, "mImpl"),
                Class.forName(MediaSessionCompat.class.getName() + "$MediaSessionImplApi21"), "mMetadata");
    }

    @Test
    public void aClientSeesTheFiveChannelsAndPlaysOneWithItsSong() throws Exception {
        List<String> items = new ArrayList<>();
        // A one-slot holder, so the callback can reach the browser that is built around it.
        MediaBrowserCompat[] browser = new MediaBrowserCompat[1];
        browser[0] = new MediaBrowserCompat(app, new ComponentName(app, MediaBrowserService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        browser[0].subscribe(browser[0].getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
                            @Override
                            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                                for (MediaBrowserCompat.MediaItem item : children) {
                                    // Non-playable items get a marker, so the assertion on the
                                    // list also checks that all five channels are playable.
                                    items.add(item.getMediaId() + (item.isPlayable() ? "" : " (not playable)"));
                                }
                            }
                        });
                    }
                }, null);
        browser[0].connect();
        // Runs the queued connection and subscription callbacks, which fill items.
        TestSupport.idle();
        assertEquals("radio_tell_root", browser[0].getRoot());
        assertEquals("[Radio Tell, Konzertant, Bodeständig, Jodel, Blasmusik]", items.toString());
        // Drops intents sent while connecting, so the next service intent is the one from the play
        // command.
        shadowOf(app).clearStartedServices();

        // Blasmusik is channel 5 and its history sits under key 26, following the rule number plus
        // 21 that SongDataLoaderTest checks.
        server.enqueue(new MockResponse().setBody("{\"response\":{\"track\":{\"playing\":{\"26\":{\"history\":"
                + "[{\"trackTitle\":\"Marsch\",\"trackArtist\":\"Musikverein\"}]}}}}}"));
        // The arguments are the caller's package, a pid of 0 and this process's uid, then the
        // media id, which is a channel name.
        commands().onPlayFromMediaId(app.getPackageName(), 0, Process.myUid(), "Blasmusik", null);
        TestSupport.idle();
        Intent play = TestSupport.nextServiceIntent();
        assertEquals(Channel.createBlasmusikChannel().getStreamUrl(),
                ((Channel) play.getParcelableExtra(RadioService.EXTRA_CHANNEL)).getStreamUrl());
        assertEquals("/stats?action=live&channel=5", server.takeRequest().getPath());
        // Waits up to about one second, 100 rounds of 10 ms, running the main looper each round,
        // until the song reaches the session.
        for (int i = 0; i < 100 && metadata() == null; i++) {
            Thread.sleep(10);
            TestSupport.idle();
        }
        // Title and artist become the display title and subtitle of the session metadata.
        assertEquals("Marsch", metadata().getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE));
        assertEquals("Musikverein", metadata().getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE));
    }

    @Test
    public void theSessionStateFollowsThePlayerUntilTheServiceIsDestroyed() {
        // The three arrays are read by index: Preparing means buffering and Playing means playing,
        // both offering only stop, while Stopped offers only play.
        RadioService.State[] states = {RadioService.State.Preparing, RadioService.State.Playing, RadioService.State.Stopped};
        int[] sessionStates = {PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.STATE_STOPPED};
        long[] actions = {PlaybackStateCompat.ACTION_STOP, PlaybackStateCompat.ACTION_STOP, PlaybackStateCompat.ACTION_PLAY};
        for (int i = 0; i < states.length; i++) {
            TestSupport.serviceReports(states[i]);
            assertEquals(sessionStates[i], controller.getPlaybackState().getState());
            assertEquals(actions[i], controller.getPlaybackState().getActions());
        }
        // After destruction nothing may still listen for player events, so onDestroy must
        // unregister from the EventBus.
        service.onDestroy();
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(PlayerStateChangedEvent.class));
    }

    @Test
    public void commandsReachTheRadioManager() throws Exception {
        // RadioManager checks the list of running services, which Robolectric fills only when
        // told.
        TestSupport.radioServiceRunning();
        // Starting from Jodel makes the switch to Radio Tell visible in the played channel.
        RadioManager.getInstance(app).changeChannel(Channel.createJodelChannel());
        commands().onPlayFromMediaId(app.getPackageName(), 0, Process.myUid(), "Radio Tell", null);
        TestSupport.idle();
        assertEquals(Channel.RADIO_TELL_NAME, TestSupport.playedChannel());
        RadioManager.getInstance(app).changeChannel(Channel.createJodelChannel());
        // An id that names no channel keeps the current one, so Jodel is played.
        commands().onPlayFromMediaId(app.getPackageName(), 0, Process.myUid(), "Unbekannt", null);
        TestSupport.idle();
        assertEquals(Channel.RADIO_JODEL_NAME, TestSupport.playedChannel());
        commands().onPlay(app.getPackageName(), 0, Process.myUid());
        TestSupport.idle();
        assertEquals("radiotell.ACTION_PLAY", TestSupport.nextServiceIntent().getAction());
        // Pause and stop both reach the service as a stop action; the app has no paused state.
        commands().onPause(app.getPackageName(), 0, Process.myUid());
        TestSupport.idle();
        assertEquals("radiotell.ACTION_STOP", TestSupport.nextServiceIntent().getAction());
        commands().onStop(app.getPackageName(), 0, Process.myUid());
        TestSupport.idle();
        assertEquals("radiotell.ACTION_STOP", TestSupport.nextServiceIntent().getAction());
    }

    @Test
    public void searchSwitchesByKeywordAndTheLastMatchWins() throws Exception {
        // Each query is checked against the previous result: "Jodel und Blasmusik" names two
        // channels and plays the later one, Blasmusik, and "irgendwas" matches none, so Blasmusik
        // stays.
        String[] queries = {"Konzertant bitte", "etwas Bodenständiges", "Jodel und Blasmusik", "irgendwas"};
        String[] channels = {Channel.RADIO_KONZ_NAME, Channel.RADIO_BODE_NAME, Channel.RADIO_BLAS_NAME, Channel.RADIO_BLAS_NAME};
        for (int i = 0; i < queries.length; i++) {
            commands().onPlayFromSearch(app.getPackageName(), 0, Process.myUid(), queries[i], null);
            TestSupport.idle();
            assertEquals(channels[i], TestSupport.playedChannel());
        }
    }
}
