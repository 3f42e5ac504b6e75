/*
 * Hosts a preference fragment built from R.xml.preferences; androidx.preference saves the values
 * in the default SharedPreferences, where Utils.getThemeResId reads the theme.
 */
package com.jn.latinartv.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.jn.latinartv.R;
import com.jn.latinartv.Utils;

/**
 * Shows the settings of R.xml.preferences (theme, MPD server, API address).
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Utils.getThemeResId(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // After recreation the FragmentManager restores the fragment itself; adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settingsContainer, new SettingsFragment())
                    .commit();
        }
    }

    /**
     * Public and static so the system can recreate it with its no-argument constructor.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }
    }
}
