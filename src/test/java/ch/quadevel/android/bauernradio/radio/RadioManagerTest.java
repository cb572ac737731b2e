package ch.quadevel.android.bauernradio.radio;

import android.app.Application;
import android.preference.PreferenceManager;

import ch.quadevel.android.bauernradio.TestSupport;
import ch.quadevel.android.bauernradio.data.model.Channel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class RadioManagerTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.newProcess();
    }

    @Test
    public void theChannelChosenBeforeIsPlayedByTheNextStart() throws Exception {
        RadioManager.getInstance(app).changeChannel(Channel.createJodelChannel());
        // stopped: only the choice changes
        assertNull(TestSupport.nextServiceIntent());

        TestSupport.newProcess();
        TestSupport.startMainActivity();
        assertEquals(Channel.RADIO_JODEL_NAME, TestSupport.playedChannel());
    }

    @Test
    public void changingTheChannelWhilePlayingPlaysTheNewOne() {
        RadioManager manager = RadioManager.getInstance(app);
        TestSupport.serviceReports(RadioService.State.Playing);
        manager.changeChannel(Channel.createBlasmusikChannel());
        assertEquals(Channel.RADIO_BLAS_NAME, TestSupport.playedChannel());
    }

    @Test
    public void anUnknownSavedChannelGivesRadioTell() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("last_channel_played", "Polka").commit();
        assertEquals(Channel.RADIO_TELL_NAME, RadioManager.getInstance(app).getCurrentChannel().getName());
    }
}
