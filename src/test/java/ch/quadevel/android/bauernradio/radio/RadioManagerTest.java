/*
 * Tests of RadioManager covering what it remembers, what it sends to RadioService, and the state
 * receiver it registers. Each test starts from a new process, so the manager is rebuilt from saved
 * preferences and broadcasts. Play requests are checked through the intents that Robolectric
 * records for started services.
 */
package ch.quadevel.android.bauernradio.radio;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.preference.PreferenceManager;

import ch.quadevel.android.bauernradio.TestSupport;
import ch.quadevel.android.bauernradio.data.model.Channel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

    @Test
    public void theChannelChosenBeforeIsPlayedByTheNextStart() throws Exception {
        // While stopped, a channel change sends no intent; only the saved choice changes.
        RadioManager.getInstance(app).changeChannel(Channel.createJodelChannel());
        // stopped: only the choice changes
        assertNull(TestSupport.nextServiceIntent());

        // The singletons are reset but the application and its preferences stay, as after a
        // restart.
        TestSupport.newProcess();
        // Launching as the launcher does must send a play intent carrying the saved channel.
        TestSupport.startMainActivity();
        assertEquals(Channel.RADIO_JODEL_NAME, TestSupport.playedChannel());
    }

    @Test
    public void changingTheChannelWhilePlayingPlaysTheNewOne() {
        RadioManager manager = RadioManager.getInstance(app);
        // The manager learns that it is playing only from the state broadcast, so this comes
        // before the change.
        TestSupport.serviceReports(RadioService.State.Playing);
        manager.changeChannel(Channel.createBlasmusikChannel());
        // as the play intent reaches the service across the binder
        Parcel parcel = Parcel.obtain();
        // Writing and reading back through a Parcel checks that Channel survives the trip with its
        // name and id, here Blasmusik with 26.
        TestSupport.nextServiceIntent().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Channel channel = Intent.CREATOR.createFromParcel(parcel).getParcelableExtra(RadioService.EXTRA_CHANNEL);
        assertEquals(Channel.RADIO_BLAS_NAME + " 26", channel.getName() + " " + channel.getId());
    }

    @Test
    public void onlyTheAppItselfReportsThePlayerState() {
        // Getting the manager registers its receiver for the state broadcast.
        RadioManager.getInstance(app);
        List<Integer> exported = new ArrayList<>();
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction(RadioService.ACTION_STATE)) {
                // Keeps only the two export flags of each receiver that handles the state action.
                exported.add(receiver.flags & (Context.RECEIVER_EXPORTED | Context.RECEIVER_NOT_EXPORTED));
            }
        }
        // Exactly one receiver handles the state action, and it is registered as not exported.
        assertEquals(Collections.singletonList(Context.RECEIVER_NOT_EXPORTED), exported);
    }

    @Test
    public void anUnknownSavedChannelGivesRadioTell() {
        // A saved name that matches no channel makes the manager fall back to Radio Tell.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("last_channel_played", "Polka").commit();
        assertEquals(Channel.RADIO_TELL_NAME, RadioManager.getInstance(app).getCurrentChannel().getName());
    }
}
