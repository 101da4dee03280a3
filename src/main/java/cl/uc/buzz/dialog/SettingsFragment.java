package cl.uc.buzz.dialog;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import cl.uc.buzz.R;

import cl.uc.buzz.dialogs.LocationPreferenceFragment;
import cl.uc.buzz.settingsitems.LocationSelectorPreference;

/**
 * Preference fragment that opens a location selection dialog for {@link LocationSelectorPreference}.
 */
public final class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public final void onDisplayPreferenceDialog(Preference preference) {
        // Only a LocationSelectorPreference opens the location dialog. Any other preference goes
        // to the superclass.
        if (preference instanceof LocationSelectorPreference) {
            LocationSelectorPreference selectorPreference = (LocationSelectorPreference) preference;
            LocationPreferenceFragment locFragment = LocationPreferenceFragment.newInstance(selectorPreference.getKey());

            locFragment.setTargetFragment(SettingsFragment.this, 0);
            locFragment.show(getFragmentManager(), "location selection");

        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String key) {
        // Calling this before super.onCreate fails fast with a RuntimeException.
        // A null key selects the root screen. A non-null key must name a PreferenceScreen,
        // otherwise IllegalArgumentException is thrown.
        // Nothing changes if the screen is already current. Otherwise onDetached() is called on the
        // old screen before it is replaced.
        // Message 1 is posted only when none is pending, so repeated calls queue it once.
        setPreferencesFromResource(R.xml.preferences, key);
    }
}
