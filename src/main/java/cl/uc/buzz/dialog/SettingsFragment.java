package cl.uc.buzz.dialog;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.g;

import cl.uc.buzz.dialogs.LocationPreferenceFragment;
import cl.uc.buzz.settingsitems.LocationSelectorPreference;

/**
 * Preference fragment that opens a location selection dialog for {@link LocationSelectorPreference}.
 */
public final class SettingsFragment extends g {

    @Override
    public final void b(Preference preference) {
        // Only a LocationSelectorPreference opens the location dialog. Any other preference goes
        // to the superclass.
        if (preference instanceof LocationSelectorPreference) {
            LocationSelectorPreference selectorPreference = (LocationSelectorPreference) preference;
            LocationPreferenceFragment locFragment = LocationPreferenceFragment.newInstance(selectorPreference.p);

            locFragment.a(SettingsFragment.this);
            locFragment.a(B, "location selection");

        } else {
            super.b(preference);
        }
    }

    @Override
    public final void b(String key) {
        // Calling this before super.onCreate fails fast with a RuntimeException.
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        final PreferenceScreen preferenceScreen = this.a.a(e_2);
        Preference preference = preferenceScreen;
        // A null key selects the root screen. A non-null key must name a PreferenceScreen,
        // otherwise IllegalArgumentException is thrown.
        if (key != null) {
            preference = preferenceScreen.c(key);
            if (!(preference instanceof PreferenceScreen)) {
                throw new IllegalArgumentException("Preference object with key " + key
                        + " is not a PreferenceScreen");
            }
        }

        PreferenceScreen prefScreen = (PreferenceScreen) preference;

        boolean result = false;
        // Nothing changes if the screen is already current. Otherwise q() is called on the old
        // screen before it is replaced.
        if (prefScreen != this.a.c) {
            PreferenceScreen oldPs = this.a.c;
            if (oldPs != null) {
                oldPs.q();
            }
            this.a.c = prefScreen;
            result = true;
        }

        if (result && prefScreen != null) {
            super.c = true;
            // Message 1 is posted only when none is pending, so repeated calls queue it once.
            if (d_3 && !f_2.hasMessages(1)) {
                f_2.obtainMessage(1).sendToTarget();
            }
        }
    }
}
