/*
 * Drives the notification screen and the push messaging service against the test server from
 * WithServer, reading results back from the notification_entry table. The list test opens the
 * screen from the drawer twice, to confirm that a reload stores no row twice, and taps a row to
 * check the view intent for its link. The push test calls the service's onMessageReceived and
 * onNewToken directly. It then checks the stored row, the posted notification, the local broadcast
 * and the token registration the server records.
 */
package cl.uc.buzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cl.uc.buzz.activities.MainActivity;
import cl.uc.buzz.activities.NotificationsActivity;
import cl.uc.buzz.notifications.ApataFirebaseMessagingService;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Job 11: the notification list, and pushed messages and tokens. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends WithServer {
    private MainActivity main;

    @Before
    public void firstRun() throws Exception {
        main = AppHost.firstRun();
    }

    static List<String> stored() {
        // Each row comes back as title, read and location_id joined by '|', as the assertions
        // compare them, newest sent_time first. For example, 'Metro cerrado|0|2' is an unread row
        // for location 2.
        return AppHost.userRows("SELECT title, read, location_id FROM notification_entry ORDER BY sent_time DESC");
    }

    @Test
    public void listShowsServerNotificationsOpensLinksAndMarksThemRead() throws Exception {
        ((NavigationView) main.findViewById(R.id.nav_menu_view)).getMenu().performIdentifierAction(R.id.nav_notifications, 0);
        NotificationsActivity screen = AppHost.next(main, NotificationsActivity.class);
        ListView list = screen.findViewById(R.id.notifications_list);
        // The wait ends only when two rows are on screen and the newest stored row ends in |1|2,
        // that is, marked read for location 2. The screen shows the title upper-cased, while the
        // table keeps 'Desvío en Alameda'.
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == 2 && stored().get(0).endsWith("|1|2")));
        assertEquals("DESVÍO EN ALAMEDA", ((TextView) list.getChildAt(0).findViewById(R.id.title_text)).getText().toString());
        assertEquals(java.util.Arrays.asList("Desvío en Alameda|1|2", "Nuevas estaciones de bicicletas|1|-1"), stored());

        list.getChildAt(0).performClick();
        // Robolectric records started activities instead of launching them, so the intent can be
        // checked: an ACTION_VIEW carrying the notification's link.
        Intent link = shadowOf(screen).getNextStartedActivity();
        assertEquals("https://www.example.cl/desvios", link.getDataString());
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // With no app to open the link, the tap does nothing and the list stays.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities(true) makes a start fail when no activity resolves the intent. It is
        // switched back off right after, so later steps start activities as before.
        list.getChildAt(0).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        assertEquals(false, screen.isFinishing());

        // A second visit loads the same notifications again and stores none twice.
        ((NavigationView) main.findViewById(R.id.nav_menu_view)).getMenu().performIdentifierAction(R.id.nav_notifications, 0);
        NotificationsActivity again = AppHost.next(main, NotificationsActivity.class);
        // The list endpoint's request count reaching 2 and the progress bar being gone together
        // mark the second load as done before the table is compared again.
        assertTrue(AppHost.waitFor(() -> count("/notifications/push/list") == 2
                && again.findViewById(R.id.load_progress_bar).getVisibility() == View.GONE));
        assertEquals(java.util.Arrays.asList("Desvío en Alameda|1|2", "Nuevas estaciones de bicicletas|1|-1"), stored());
        assertEquals(2, ((ListView) again.findViewById(R.id.notifications_list)).getChildCount());
    }

    @Test
    public void pushedMessageIsStoredShownAndBroadcastAndANewTokenRegisters() throws Exception {
        // The service is built and created by Robolectric, and the test calls its callbacks itself
        // rather than going through real message delivery.
        ApataFirebaseMessagingService service = Robolectric.buildService(ApataFirebaseMessagingService.class).create().get();
        List<Intent> broadcasts = new ArrayList<>();
        // The receiver listens for the action the service broadcasts locally after a message
        // arrives. The intents it collects are counted further down.
        LocalBroadcastManager.getInstance(service).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new android.content.IntentFilter("cl.uc.buzz.notifications.ApataFirebaseMessagingService.MessageReceived"));

        // RemoteMessage reads its fields from this bundle. The title, message and location_id keys
        // carry the app's data, and google.sent_time gives the sent time.
        Bundle bundle = new Bundle();
        bundle.putString("title", "Metro cerrado");
        bundle.putString("message", "Baquedano cerrada por obras.");
        bundle.putString("location_id", "2");
        bundle.putString("from", "server");
        bundle.putLong("google.sent_time", 1000L);
        service.onMessageReceived(new RemoteMessage(bundle));

        // The new row is unread (0) and carries location 2, as sent.
        assertEquals(java.util.Collections.singletonList("Metro cerrado|0|2"), stored());
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The posted notification is looked up by id 231 in the shadow notification manager, and
        // its title extra must equal the message title.
        assertEquals("Metro cerrado", shadowOf(manager).getNotification(231).extras.getString("android.title"));
        AppHost.idle(100);
        // The broadcast count is read only after AppHost.idle(100), and exactly one intent must
        // have arrived.
        assertEquals(1, broadcasts.size());

        // Taking the size before the new token means the assertion looks only at the entry this
        // call adds, at index registrations.
        int registrations = server.received.size();
        service.onNewToken("new-token");
        assertTrue(AppHost.waitFor(() -> server.received.size() == registrations + 1));
        assertEquals("new-token", server.received.get(registrations).get("reg_id"));
    }
}
