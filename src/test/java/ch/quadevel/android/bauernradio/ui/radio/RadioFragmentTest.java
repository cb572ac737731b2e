/*
 * Tests RadioFragment inside MainActivity, with autoplay off and the service marked as running.
 * Picking a channel saves it and loads its song from the mock server, and the play, mute and stop
 * buttons send service intents. Service states reported back drive the load indicator and the
 * button text. The sleep timer sends a stop when it runs out, unless it was cancelled.
 */
package ch.quadevel.android.bauernradio.ui.radio;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import ch.quadevel.android.bauernradio.R;
import ch.quadevel.android.bauernradio.TestSupport;
import ch.quadevel.android.bauernradio.radio.RadioService;
import ch.quadevel.android.bauernradio.ui.main.MainActivity;

import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadioFragmentTest {

    private Application app;
    private MockWebServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.newProcess();
        server = TestSupport.songDataServer();
        // With autoplay off, startup queues no play intent, so each test sees only the intents its
        // own clicks send.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autoplay", false).commit();
        activity = TestSupport.startMainActivity();
        TestSupport.radioServiceRunning();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAndSwitchesChannelPlaysShowsTheSongAndMutes() throws Exception {
        assertEquals("Radio Tell", text(R.id.text_channel));
        assertEquals("Play", text(R.id.btn_play));

        // Queued for the channel switch below; the mock server answers the next request with it.
        server.enqueue(new MockResponse().setBody("{\"response\":{\"track\":{\"playing\":{\"25\":{\"history\":"
                + "[{\"trackTitle\":\"Bergsee\",\"trackArtist\":\"Echo vom Tal\",\"trackAlbumCover\":\"" + server.url("/c.png") + "\"}]}}}}}"));
        RadioGroup channels = activity.findViewById(R.id.group_channels);
        // Child 3 of the group is Jodel. Choosing it updates the label, stores it as
        // last_channel_played and requests its song data with channel 4.
        channels.getChildAt(3).performClick();
        assertEquals("Jodel", text(R.id.text_channel));
        assertEquals("Jodel", PreferenceManager.getDefaultSharedPreferences(app).getString("last_channel_played", null));
        assertEquals("/stats?action=live&channel=4", server.takeRequest().getPath());
        // The song data arrives over the network, so this polls for up to about 2 s of real time
        // and runs main-looper tasks each round.
        for (int i = 0; i < 200 && text(R.id.text_title).isEmpty(); i++) {
            Thread.sleep(10);
            TestSupport.idle();
        }
        assertEquals("Bergsee", text(R.id.text_title));
        assertEquals("Echo vom Tal", text(R.id.text_artist));

        activity.findViewById(R.id.btn_play).performClick();
        assertEquals("Jodel", TestSupport.playedChannel());
        // serviceReports feeds a state back as the service would: Preparing shows the load
        // indicator, and Playing hides it and turns the button into Stop.
        TestSupport.serviceReports(RadioService.State.Preparing);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.load_indicator).getVisibility());
        TestSupport.serviceReports(RadioService.State.Playing);
        assertEquals(View.GONE, activity.findViewById(R.id.load_indicator).getVisibility());
        assertEquals("Stop", text(R.id.btn_play));

        activity.findViewById(R.id.btn_mute).performClick();
        // -1 as the default makes a missing extra fail the check; muting sends volume 0 and
        // unmuting sends 1.
        assertEquals(0f, TestSupport.nextServiceIntent().getFloatExtra(RadioService.EXTRA_VOLUME, -1), 0f);
        activity.findViewById(R.id.btn_mute).performClick();
        assertEquals(1f, TestSupport.nextServiceIntent().getFloatExtra(RadioService.EXTRA_VOLUME, -1), 0f);

        // While playing, the same button sends ACTION_STOP.
        activity.findViewById(R.id.btn_play).performClick();
        assertEquals("radiotell.ACTION_STOP", TestSupport.nextServiceIntent().getAction());
    }

    /**
     * The seek bar's progress is the timer length in minutes, and the button starts the timer.
     */
    private void startTimer(int minutes) {
        ((SeekBar) activity.findViewById(R.id.seek_timer)).setProgress(minutes);
        activity.findViewById(R.id.btn_timer).performClick();
    }

    @Test
    public void sleepTimerStopsPlaybackWhenItRunsOut() {
        startTimer(1);
        // After 30 of the 60 seconds the label counts down, and no intent has been sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("Stopp in 0:30", text(R.id.text_timer));
        assertNull(TestSupport.nextServiceIntent());
        // 31 more seconds pass the full minute, and the timer sends a stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("radiotell.ACTION_STOP", TestSupport.nextServiceIntent().getAction());
    }

    @Test
    public void cancelledSleepTimerDoesNotStop() {
        startTimer(1);
        // A second click on the timer button cancels it, so no stop intent is sent even after the
        // minute has passed.
        activity.findViewById(R.id.btn_timer).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNull(TestSupport.nextServiceIntent());
    }
}
