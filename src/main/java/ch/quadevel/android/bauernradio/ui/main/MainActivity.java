/*
 * Hosts a navigation drawer whose menu rows swap fragments into the content frame, plus startup
 * and intent handling that start radio playback. onCreate binds the views, adds the drawer's
 * header and footer, installs CustomMenuAdapter and opens the live radio page. Drawer taps go
 * through DrawerItemClickListener, which folds the podcast entries in or out, opens a podcast
 * page, or passes the ListView position to selectItem, where it is mapped back to a fixed menu
 * index. onNewIntent reads a user query extra, switches channel and restarts playback and song
 * data updates.
 */
package ch.quadevel.android.bauernradio.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import ch.quadevel.android.bauernradio.BuildConfig;
import ch.quadevel.android.bauernradio.R;
import ch.quadevel.android.bauernradio.data.SongDataLoader;
import ch.quadevel.android.bauernradio.data.model.Channel;
import ch.quadevel.android.bauernradio.radio.RadioManager;
import ch.quadevel.android.bauernradio.ui.about.AboutFragment;
import ch.quadevel.android.bauernradio.ui.radio.RadioFragment;
import ch.quadevel.android.bauernradio.ui.settings.SettingsFragment;
import ch.quadevel.android.bauernradio.ui.web.WebFragment;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Arrays;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    @BindView(R.id.drawer_layout) DrawerLayout drawerLayout;
    @BindView(R.id.left_drawer) ListView drawerList;
    private String[] menuItems;
    private CustomMenuAdapter adapter;

    public static Intent getStartIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context sends view inflation through ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must follow setContentView so the drawer views exist to be bound.
        ButterKnife.bind(this);

        LayoutInflater inflater = getLayoutInflater();
        View drawerHeaderView = inflater.inflate(R.layout.view_header, drawerList, false);
        // Header and footer are added before setAdapter, as older ListView versions require. The
        // header is not selectable but still takes position 0, so each menu row sits one position
        // above its adapter index.
        drawerList.addHeaderView(drawerHeaderView, null, false);

        View drawerFooterView = inflater.inflate(R.layout.view_footer, drawerList, false);
        drawerList.addFooterView(drawerFooterView, null, false);

        List<String> menuItems = Arrays.asList(getResources().getStringArray(R.array.menuitems_array));
        adapter = new CustomMenuAdapter(this, R.layout.cell_menu, menuItems);

        TextView versionNumberTV = findViewById(R.id.text_versionNumber);
        // Shows version name and code, for example "v. 1.2 (12)".
        versionNumberTV.setText(String.format("v. %s (%s)", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));

        drawerList.setAdapter(adapter);

        drawerList.setOnItemClickListener(new DrawerItemClickListener(adapter));
        // List position 1 is the first menu row, the live radio page.
        selectItem(1);

        // Autoplay is on unless the preference has been set to false.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("autoplay", true)) {
            RadioManager.getInstance(this).startPlaying();
        }
        String action = getIntent().getAction();
        // A launch whose action mentions PLAY_FROM_SEARCH also starts playback, whatever the
        // autoplay setting.
        if (action != null && action.contains("PLAY_FROM_SEARCH")) {
            RadioManager.getInstance(this).startPlaying();
        }
    }

    public void openMenu(View view) {
        // The View argument is ignored, and this behaves like openDrawer.
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    public void openDrawer() {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        private CustomMenuAdapter adapter;

        public DrawerItemClickListener(CustomMenuAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The header test comes first, then the sub-entries, and only other rows reach
            // selectItem. For example, when expanded, tapping Chraftfueter at list position 8
            // gives 8 - 5 - 2 = 1.
            if (adapter.isPodcastsHeader(position)) {
                adapter.togglePodcastsExpansion();
            } else if (adapter.isPodcastsSubMenu(position)) {
                handleSubMenuSelection(position - CustomMenuAdapter.PODCASTS_POSITION - 2);
            } else {
                selectItem(position);
            }
        }
    }

    private void selectItem(int position) {
        int item = position;
        // When expanded, rows after Podcasts sit three further down. For example, Team at list
        // position 10 becomes item 7, the same number it has when collapsed.
        if (adapter.isPodcastsExpanded && position > CustomMenuAdapter.PODCASTS_POSITION) {
            item = position - 3; // Adjust position to account for submenu items
        }

        Fragment fragment = null;
        switch (item) {
            case 1: // Live Radio
                fragment = RadioFragment.newInstance();
                break;
            case 2: // Blog
                fragment = WebFragment.newInstance("https://www.station.example/blog");
                break;
            case 3: // Playliste
                fragment = WebFragment.newInstance("https://www.station.example/playliste");
                break;
            case 4: // Wunschkonzert
                fragment = WebFragment.newInstance("https://www.station.example/wunschkonzert");
                break;
            case 5: // Programm
                fragment = WebFragment.newInstance("https://www.station.example/programm");
                break;
            case 6: // Podcasts header - toggle expansion
                adapter.togglePodcastsExpansion();
                return; // Don't close drawer when toggling expansion
            case 7: // Team
                fragment = WebFragment.newInstance("https://www.station.example/team-members");
                break;
            case 8: // Kontakt
                fragment = WebFragment.newInstance("https://www.station.example/kontakt");
                break;
            case 9: // About
                fragment = AboutFragment.newInstance();
                break;
            case 10: // Settings
                fragment = new SettingsFragment();
                break;
        }

        // Positions with no case leave fragment null, yet the row is still checked and the drawer
        // closed.
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
        }
        // Checks the raw list position, which is the row actually tapped.
        drawerList.setItemChecked(position, true);
        drawerLayout.closeDrawer(drawerList);
    }

    private void handleSubMenuSelection(int position) {
        Fragment fragment = null;
        // Values 0 to 2 match the inserted podcast entries in order, and each opens its feed URL
        // in a WebFragment.
        switch (position) {
            case 0: // Kennet dir Das
                fragment = WebFragment.newInstance("https://podcast1.station.example/feed/mp3");
                break;
            case 1: // Chraftfueter
                fragment = WebFragment.newInstance("https://podcast2.station.example/feed/mp3");
                break;
            case 2: // Buurezmorge
                fragment = WebFragment.newInstance("https://podcast3.station.example/feed/mp3");
                break;
        }

        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
        }
        // Unlike selectItem, this marks no row as checked.
        drawerLayout.closeDrawer(drawerList);
    }

    /**
     * Switches the channel according to the search query and starts playback.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String query = intent.getStringExtra("android.intent.extra.user_query");
        // An intent without the query extra changes nothing and does not start playback.
        if (query == null) {
            return;
        }
        // Each keyword is tested separately on the query lowercased with the default locale. If
        // several match, each switch runs in turn, so the last one in this order stays active.
        if (query.toLowerCase().contains("konzertant")) {
            RadioManager.getInstance(this).changeChannel(Channel.createKonzertantChannel());
        }
        if (query.toLowerCase().contains("bodenständig")) {
            RadioManager.getInstance(this).changeChannel(Channel.createBodeständigChannel());
        }
        if (query.toLowerCase().contains("jodel")) {
            RadioManager.getInstance(this).changeChannel(Channel.createJodelChannel());
        }
        if (query.toLowerCase().contains("blasmusik")) {
            RadioManager.getInstance(this).changeChannel(Channel.createBlasmusikChannel());
        }
        // Runs whether or not a keyword matched, and song data updates are stopped before starting
        // so the loader begins afresh.
        RadioManager.getInstance(this).startPlaying();
        SongDataLoader.getInstance(this).stopSongDataUpdate();
        SongDataLoader.getInstance(this).startSongDataUpdate();
    }
}
