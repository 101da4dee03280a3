/*
 * Checks two rules without a server. The version stored in the configurations table only goes up.
 * With no active network, the splash shows its no-connection dialog and goes no further. Each test
 * resets the app first, so the stored version starts at 0.
 */
package cl.uc.buzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import app.transit.DatabaseConnector;

import cl.uc.buzz.activities.SplashScreenActivity;
import cl.uc.buzz.db.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The rules the first run and the updates rest on. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {

    @Test
    public void theStoredVersionNeverGoesDown() throws Exception {
        AppHost.resetApp();
        DatabaseConnector connector = DatabaseConnector.getInstance(new DatabaseHelper(RuntimeEnvironment.getApplication()));
        assertEquals(Arrays.asList("0"), AppHost.rows("SELECT value FROM configurations WHERE name = 'version'"));
        connector.updateVersion(12);
        // A lower version after 12 is ignored, so 12 then 5 leaves 12.
        connector.updateVersion(5);
        assertEquals(Arrays.asList("12"), AppHost.rows("SELECT value FROM configurations WHERE name = 'version'"));
    }

    @Test
    public void withoutNetworkTheSplashSaysSoAndGoesNoFurther() throws Exception {
        AppHost.resetApp();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network info is how the app is led to see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertTrue(AppHost.waitFor(() -> AppHost.dialog() != null && AppHost.dialog().isShowing()));
        TextView title = AppHost.dialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Sin conexión", title.getText().toString());
        // The 3 s wait shows that the splash doesn't move on later either.
        AppHost.idle(3000);
        assertFalse(splash.isFinishing());
        // null here means the splash recorded no activity start.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }
}
