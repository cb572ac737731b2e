package ch.quadevel.android.bauernradio.radio;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import ch.quadevel.android.bauernradio.TestSupport;
import ch.quadevel.android.bauernradio.data.model.Channel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadioManagerTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.newProcess();
    }

    private static String playedChannel() {
        return ((Channel) TestSupport.nextServiceIntent().getParcelableExtra(RadioService.EXTRA_CHANNEL)).getName();
    }

    @Test
    public void theChannelChosenBeforeIsPlayedByTheNextStart() throws Exception {
        RadioManager.getInstance(app).changeChannel(Channel.createJodelChannel());
        // stopped: only the choice changes
        assertNull(TestSupport.nextServiceIntent());

        TestSupport.newProcess();
        TestSupport.startMainActivity();
        assertEquals(Channel.RADIO_JODEL_NAME, playedChannel());
    }

    @Test
    public void changingTheChannelWhilePlayingPlaysTheNewOne() {
        RadioManager manager = RadioManager.getInstance(app);
        app.sendBroadcast(new Intent(RadioService.ACTION_STATE).putExtra(RadioService.EXTRA_STATE, RadioService.State.Playing));
        shadowOf(Looper.getMainLooper()).idle();

        manager.changeChannel(Channel.createBlasmusikChannel());
        assertEquals(Channel.RADIO_BLAS_NAME, playedChannel());
    }

    @Test
    public void anUnknownSavedChannelGivesRadioTell() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("last_channel_played", "Polka").commit();
        assertEquals(Channel.RADIO_TELL_NAME, RadioManager.getInstance(app).getCurrentChannel().getName());
    }
}
