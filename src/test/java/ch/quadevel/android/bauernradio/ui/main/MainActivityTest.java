package ch.quadevel.android.bauernradio.ui.main;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ch.quadevel.android.bauernradio.R;
import ch.quadevel.android.bauernradio.TestSupport;
import ch.quadevel.android.bauernradio.data.SongDataLoader;
import ch.quadevel.android.bauernradio.data.model.Channel;
import ch.quadevel.android.bauernradio.radio.RadioService;
import ch.quadevel.android.bauernradio.ui.about.AboutFragment;
import ch.quadevel.android.bauernradio.ui.radio.RadioFragment;
import ch.quadevel.android.bauernradio.ui.settings.SettingsFragment;
import ch.quadevel.android.bauernradio.ui.web.WebFragment;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.newProcess();
    }

    @Test
    public void startShowsDrawerVersionAndLiveRadioAndPlaysSavedChannel() {
        MainActivity activity = TestSupport.startMainActivity();

        ListView drawer = activity.findViewById(R.id.left_drawer);
        // header + 10 entries + footer
        assertEquals(12, drawer.getCount());
        assertEquals("Live Radio", drawer.getItemAtPosition(1));
        assertEquals("Einstellungen", drawer.getItemAtPosition(10));
        assertEquals("v. 1.6.6 (44)", ((TextView) activity.findViewById(R.id.text_versionNumber)).getText().toString());
        assertTrue(TestSupport.shownScreen(activity) instanceof RadioFragment);

        Intent play = TestSupport.nextServiceIntent();
        assertEquals(RadioService.class.getName(), play.getComponent().getClassName());
        assertEquals("radiotell.ACTION_PLAY", play.getAction());
        assertEquals(Channel.RADIO_TELL_NAME, ((Channel) play.getParcelableExtra(RadioService.EXTRA_CHANNEL)).getName());

        // What the README's start command shows
        for (int position = 1; position <= 10; position++) {
            System.out.println("drawer: " + drawer.getItemAtPosition(position));
        }
        System.out.println("version: " + ((TextView) activity.findViewById(R.id.text_versionNumber)).getText());
        System.out.println("screen: " + TestSupport.shownScreen(activity).getClass().getSimpleName() + ", channel "
                + ((TextView) activity.findViewById(R.id.text_channel)).getText());
        System.out.println("service intent: " + play.getAction() + " " + play.getComponent().getShortClassName());
    }

    @Test
    public void drawerOpensEachScreenAndPodcastsExpandAndCollapse() {
        MainActivity activity = TestSupport.startMainActivity();
        ListView drawer = activity.findViewById(R.id.left_drawer);
        String[] expected = {null, null, "https://www.station.example/blog", "https://www.station.example/playliste",
                "https://www.station.example/wunschkonzert", "https://www.station.example/programm"};
        for (int position = 2; position <= 5; position++) {
            TestSupport.clickDrawer(activity, position);
            Fragment fragment = TestSupport.shownScreen(activity);
            assertTrue(fragment instanceof WebFragment);
            assertEquals(expected[position], fragment.getArguments().getString("url"));
        }
        TestSupport.clickDrawer(activity, 7);
        assertEquals("https://www.station.example/team-members", TestSupport.shownScreen(activity).getArguments().getString("url"));
        TestSupport.clickDrawer(activity, 8);
        assertEquals("https://www.station.example/kontakt", TestSupport.shownScreen(activity).getArguments().getString("url"));
        TestSupport.clickDrawer(activity, 9);
        assertTrue(TestSupport.shownScreen(activity) instanceof AboutFragment);
        TestSupport.clickDrawer(activity, 10);
        assertTrue(TestSupport.shownScreen(activity) instanceof SettingsFragment);
        TestSupport.clickDrawer(activity, 1);
        assertTrue(TestSupport.shownScreen(activity) instanceof RadioFragment);

        // Podcasts expands: three sub-entries follow it and later entries move down by 3
        TestSupport.clickDrawer(activity, 6);
        assertEquals(15, drawer.getCount());
        assertEquals("  Kennet dir Das", drawer.getItemAtPosition(7));
        String[] feeds = {"https://podcast1.station.example/feed/mp3", "https://podcast2.station.example/feed/mp3",
                "https://podcast3.station.example/feed/mp3"};
        for (int i = 0; i < 3; i++) {
            TestSupport.clickDrawer(activity, 7 + i);
            assertEquals(feeds[i], TestSupport.shownScreen(activity).getArguments().getString("url"));
        }
        TestSupport.clickDrawer(activity, 10);
        assertEquals("https://www.station.example/team-members", TestSupport.shownScreen(activity).getArguments().getString("url"));
        TestSupport.clickDrawer(activity, 13);
        assertTrue(TestSupport.shownScreen(activity) instanceof SettingsFragment);
        TestSupport.clickDrawer(activity, 5);
        assertEquals("https://www.station.example/programm", TestSupport.shownScreen(activity).getArguments().getString("url"));

        // and collapses again
        TestSupport.clickDrawer(activity, 6);
        assertEquals(12, drawer.getCount());
        TestSupport.clickDrawer(activity, 9);
        assertTrue(TestSupport.shownScreen(activity) instanceof AboutFragment);
    }

    @Test
    public void voiceSearchPlaysAndSwitchesChannelByQuery() throws Exception {
        MockWebServer server = new MockWebServer();
        SongDataLoader.getInstance(app).SONG_DATA_URL = server.url("/stats").toString();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autoplay", false).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent("android.media.action.MEDIA_PLAY_FROM_SEARCH")).setup();
        assertEquals(Channel.RADIO_TELL_NAME, playedChannel());

        controller.newIntent(new Intent("android.media.action.MEDIA_PLAY_FROM_SEARCH"));
        assertNull(TestSupport.nextServiceIntent());

        server.enqueue(new MockResponse().setResponseCode(404));
        controller.newIntent(new Intent("android.media.action.MEDIA_PLAY_FROM_SEARCH")
                .putExtra("android.intent.extra.user_query", "Jodel"));
        assertEquals(Channel.RADIO_JODEL_NAME, playedChannel());
        assertEquals("/stats?action=live&channel=4", server.takeRequest().getPath());
        server.shutdown();
    }

    private static String playedChannel() {
        return ((Channel) TestSupport.nextServiceIntent().getParcelableExtra(RadioService.EXTRA_CHANNEL)).getName();
    }
}
