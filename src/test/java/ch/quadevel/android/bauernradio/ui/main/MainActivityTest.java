/*
 * Starts MainActivity in a fresh process. The tests check the drawer's entries and the screen each
 * one opens, the version label, and the service intent for the autoplayed channel. They also check
 * that expanding Podcasts shifts later positions and that voice search intents choose a channel.
 */
package ch.quadevel.android.bauernradio.ui.main;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ch.quadevel.android.bauernradio.R;
import ch.quadevel.android.bauernradio.TestSupport;
import ch.quadevel.android.bauernradio.data.model.Channel;
import ch.quadevel.android.bauernradio.radio.RadioService;
import ch.quadevel.android.bauernradio.ui.radio.RadioFragment;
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

        // Autoplay is on by default, so the first start queues a play intent for
        // Channel.RADIO_TELL_NAME.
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

    /**
     * Taps the entry and names what is shown: a web page's URL, or the screen's class.
     */
    private static String open(MainActivity activity, int position) {
        TestSupport.clickDrawer(activity, position);
        Fragment screen = TestSupport.shownScreen(activity);
        // A web screen is named by its fragment's url argument rather than by the WebView, so no
        // page load is needed.
        return screen instanceof WebFragment ? screen.getArguments().getString("url") : screen.getClass().getSimpleName();
    }

    @Test
    public void drawerOpensEachScreenAndPodcastsExpandAndCollapse() {
        MainActivity activity = TestSupport.startMainActivity();
        ListView drawer = activity.findViewById(R.id.left_drawer);
        String site = "https://www.station.example/";
        // Indexed by drawer position. 0 is the header and 6 is Podcasts, which expands instead of
        // opening a screen, so both are null.
        String[] screens = {null, "RadioFragment", site + "blog", site + "playliste", site + "wunschkonzert",
                site + "programm", null, site + "team-members", site + "kontakt", "AboutFragment", "SettingsFragment"};
        // Runs from the bottom up and skips Podcasts, so the list stays collapsed and positions
        // keep these indexes.
        for (int position = 10; position >= 1; position--) {
            if (position != 6) {
                assertEquals(screens[position], open(activity, position));
            }
        }

        // Podcasts expands: three sub-entries follow it and later entries move down by 3
        TestSupport.clickDrawer(activity, 6);
        // The 12 rows plus the three sub-entries.
        assertEquals(15, drawer.getCount());
        for (int i = 1; i <= 3; i++) {
            // Sub-entry i sits at 6 + i and opens podcast feed i.
            assertEquals("https://podcast" + i + ".station.example/feed/mp3", open(activity, 6 + i));
        }
        for (int position = 10; position <= 13; position++) {
            // position - 3 maps each shifted row back to its index, e.g. 13 to 10, Settings.
            assertEquals(screens[position - 3], open(activity, position));
        }
        // Entries above Podcasts keep their positions.
        assertEquals(screens[5], open(activity, 5));

        // and collapses again
        TestSupport.clickDrawer(activity, 6);
        assertEquals(12, drawer.getCount());
        assertEquals("AboutFragment", open(activity, 9));
    }

    @Test
    public void voiceSearchPlaysAndSwitchesChannelByQuery() throws Exception {
        MockWebServer server = TestSupport.songDataServer();
        // Autoplay is off, so any play intent below comes from the voice search.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autoplay", false).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent("android.media.action.MEDIA_PLAY_FROM_SEARCH")).setup();
        // A search without a query plays Radio Tell.
        assertEquals(Channel.RADIO_TELL_NAME, TestSupport.playedChannel());

        controller.newIntent(new Intent("android.media.action.MEDIA_PLAY_FROM_SEARCH"));
        // Repeating it without a query sends nothing further.
        assertNull(TestSupport.nextServiceIntent());

        // The song data request for the new channel gets a 404, so only its path is checked.
        server.enqueue(new MockResponse().setResponseCode(404));
        controller.newIntent(new Intent("android.media.action.MEDIA_PLAY_FROM_SEARCH")
                .putExtra("android.intent.extra.user_query", "Jodel"));
        assertEquals(Channel.RADIO_JODEL_NAME, TestSupport.playedChannel());
        // Jodel's song data is requested with channel 4.
        assertEquals("/stats?action=live&channel=4", server.takeRequest().getPath());
        server.shutdown();
    }
}
