package com.alrirel.badmintonumpire;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows res/xml/preferences.xml; the preferences are stored in the default shared preferences,
 * where the rest of the app reads them. A change of language restarts the app, so that every screen
 * is created again in the chosen language.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.updateLanguage(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            findPreference("language_preference").setOnPreferenceChangeListener((preference, newValue) -> {
                if (newValue.equals(((ListPreference) preference).getValue())) return true;
                // Stored at once: the restart ends the process before a deferred write would run.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putString(preference.getKey(), (String) newValue).commit();
                Utils.restartApplication(getActivity());
                return true;
            });
        }
    }
}
