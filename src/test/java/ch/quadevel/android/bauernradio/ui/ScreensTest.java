/*
 * Each test starts MainActivity in a fresh process and taps drawer entries by list position, with
 * 0 being the header. The checks cover the shown text, the loaded URLs, how the autoplay
 * preference affects the next start, and each screen's menu button reopening the drawer.
 */
package ch.quadevel.android.bauernradio.ui;

import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceFragmentCompat;

import ch.quadevel.android.bauernradio.R;
import ch.quadevel.android.bauernradio.TestSupport;
import ch.quadevel.android.bauernradio.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * About, Settings and the web pages, each opened from the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        activity = TestSupport.startMainActivity();
    }

    @Test
    public void aboutShowsItsTextAndItsMenuButtonOpensTheDrawer() {
        // Position 9 is About; choosing an entry closes the drawer.
        TestSupport.clickDrawer(activity, 9);
        TestSupport.shownScreen(activity);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));

        assertEquals(activity.getString(R.string.about_text), ((TextView) activity.findViewById(R.id.text_about)).getText().toString());
        activity.findViewById(R.id.btn_menu).performClick();
        TestSupport.shownScreen(activity);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
    }

    @Test
    public void autoplaySwitchDecidesWhetherTheNextStartPlays() {
        TestSupport.clickDrawer(activity, 10);
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) TestSupport.shownScreen(activity);
        // The first preference row is the autoplay switch, and one click turns it off from its
        // default of on.
        settings.getListView().findViewHolderForAdapterPosition(0).itemView.performClick();

        // Drops the intents sent by the first start, so only the next start's intent counts.
        shadowOf(activity.getApplication()).clearStartedServices();
        TestSupport.startMainActivity();
        // With autoplay off, a new MainActivity sends no play intent.
        assertNull(TestSupport.nextServiceIntent());

        TestSupport.clickDrawer(activity, 10);
        settings = (PreferenceFragmentCompat) TestSupport.shownScreen(activity);
        // A second click turns autoplay back on, and the next start sends an intent again.
        settings.getListView().findViewHolderForAdapterPosition(0).itemView.performClick();
        TestSupport.startMainActivity();
        assertNotNull(TestSupport.nextServiceIntent());
    }

    @Test
    public void webEntriesLoadTheirPagesAndTheMenuButtonOpensTheDrawer() {
        // Position 2 is the blog page.
        TestSupport.clickDrawer(activity, 2);
        TestSupport.shownScreen(activity);
        WebView webView = activity.findViewById(R.id.web_view);
        assertEquals("https://www.station.example/blog", shadowOf(webView).getLastLoadedUrl());

        // Clicking Podcasts at 6 expands it, so position 8 is its second sub-entry.
        TestSupport.clickDrawer(activity, 6);
        TestSupport.clickDrawer(activity, 8);
        TestSupport.shownScreen(activity);
        assertEquals("https://podcast2.station.example/feed/mp3", shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());

        // With Podcasts still expanded, Kontakt moves down by three, from 8 to 11.
        TestSupport.clickDrawer(activity, 11);
        TestSupport.shownScreen(activity);
        webView = activity.findViewById(R.id.web_view);
        assertEquals("https://www.station.example/kontakt", shadowOf(webView).getLastLoadedUrl());
        ((ViewGroup) webView.getParent()).getChildAt(0).performClick();
        TestSupport.shownScreen(activity);
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));
    }
}
