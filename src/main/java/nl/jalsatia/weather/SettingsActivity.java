/*
 * Shows the settings screen built from R.xml.preference, after writing that resource's default
 * values into the default shared preferences unless they were applied before.
 */
package nl.jalsatia.weather;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import nl.jalsatia.weather.library.R;

public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceManager.setDefaultValues(this, R.xml.preference, false);
        addPreferencesFromResource(R.xml.preference);
    }

}
