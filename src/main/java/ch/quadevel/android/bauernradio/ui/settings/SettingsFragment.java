package ch.quadevel.android.bauernradio.ui.settings;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import ch.quadevel.android.bauernradio.R;

/**
 * Stores the "autoplay" switch in the default shared preferences, which MainActivity reads at
 * start.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }
}
