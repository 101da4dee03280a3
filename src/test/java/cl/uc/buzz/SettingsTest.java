/*
 * Checks the city preference of the settings screen, with the server that WithServer starts before
 * each test and stops after it. JUnit runs the base class's @Before first, so openSettings opens
 * the settings from the first run's navigation menu with the server already up. The first test
 * picks the second city and follows the restart into the splash. It checks the stored preferences,
 * the restart intent and the one download the restart causes. The second test holds back async
 * work until the city dialog is cancelled.
 */
package cl.uc.buzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import androidx.preference.PreferenceFragmentCompat;

import cl.uc.buzz.activities.MainActivity;
import cl.uc.buzz.activities.SettingsActivity;
import cl.uc.buzz.activities.SplashScreenActivity;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Job 12: changing the city in the settings restarts the app with a full download. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends WithServer {
    private SettingsActivity settings;
    private PreferenceFragmentCompat fragment;

    @Before
    public void openSettings() throws Exception {
        MainActivity main = AppHost.firstRun();
        ((NavigationView) main.findViewById(R.id.nav_menu_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        settings = AppHost.next(main, SettingsActivity.class);
        // Both tests drive the location preference through this fragment, and the cast throws if
        // R.id.content holds a fragment of another type.
        fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void choosingAnotherCityRestartsWithAFullDownload() throws Exception {
        fragment.findPreference("location").performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.dialog() != null && AppHost.dialog().isShowing()
                && ((ViewGroup) AppHost.dialog().findViewById(R.id.locations_list)).getChildCount() == 2));
        ((ViewGroup) AppHost.dialog().findViewById(R.id.locations_list)).getChildAt(1).performClick();
        AppHost.idle(500);

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("location_prefs", 0);
        assertEquals(3, prefs.getInt("location_id", 0));
        assertTrue(prefs.getBoolean("force_locations_download", false));
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), restart.getComponent().getClassName());
        // The flags are compared exactly: the pair starts the splash in a new task that replaces
        // the old one, and any extra flag fails this check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());

        // This count is taken before the splash runs, so the later check sees only the download
        // this restart causes, whatever the first run fetched.
        int downloads = count("/updates/database");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, restart).setup().get();
        assertTrue(AppHost.waitFor(splash::isFinishing));
        assertTrue(server.requests.contains("/location/3/updates/database"));
        assertEquals(downloads + 1, count("/updates/database"));
        // The default is true here, unlike the earlier read, so the check passes only if false was
        // stored after the download.
        assertEquals(false, prefs.getBoolean("force_locations_download", true));
    }

    @Test
    public void theCityDialogClosedBeforeTheCitiesComeLeavesTheSettingsOpen() throws Exception {
        // The cities load only once the dialog is gone.
        List<Runnable> held = new ArrayList<>();
        // From here AsyncTask work is only added to held and not run, so the city list can't load
        // while the dialog is open.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        fragment.findPreference("location").performClick();
        AppHost.idle(300);
        AppHost.dialog().cancel();
        AppHost.idle(300);
        // The normal executor comes back before the held work runs, so any work it starts in turn
        // runs as usual.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The held loads run only now, after the cancel, so their results arrive when no dialog is
        // left.
        held.forEach(Runnable::run);
        AppHost.idle(300);
        assertEquals(false, settings.isFinishing());
    }
}
