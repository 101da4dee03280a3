package cl.uc.buzz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import transit.server.TransitServer;

/**
 * The host's part for the start and the tests: the stand-in server on a free loopback port with the
 * API setting pointed at it, fresh app singletons, and a clock that lets the main looper and the
 * background tasks run.
 */
public final class AppHost {

    private AppHost() {
    }

    public static TransitServer startServer() throws Exception {
        TransitServer server = TransitServer.withSantiago().start();
        System.setProperty("transit.api", server.url());
        resetApp();
        return server;
    }

    /** Forgets the app's singletons, which outlive a test in Robolectric's class loader. */
    public static void resetApp() throws Exception {
        for (String[] field : new String[][]{{"app.transit.TransitClient", "instance"},
                {"app.transit.DatabaseConnector", "instance"}, {"cl.uc.buzz.sync.DataUpdater", "instance"},
                {"cl.uc.buzz.MapActivity", "instance"}}) {
            java.lang.reflect.Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Runs the main looper, 50 ms of clock at a time, until the condition holds; false after 20 s. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 20_000_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** Lets the given span of clock pass on the main looper, with the background tasks running. */
    public static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** The activity the given one started last, built and shown, or null when it started none. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    /** A first run as the user makes it: the splash, the first city of the list, the download. */
    public static cl.uc.buzz.activities.MainActivity firstRun() throws InterruptedException {
        Activity splash = Robolectric.buildActivity(cl.uc.buzz.activities.SplashScreenActivity.class).setup().visible().get();
        if (!waitFor(() -> dialog() != null && dialog().isShowing()
                && ((ViewGroup) dialog().findViewById(R.id.locations_list)).getChildCount() > 0)) {
            throw new AssertionError("no city choice");
        }
        ((ViewGroup) dialog().findViewById(R.id.locations_list)).getChildAt(0).performClick();
        if (!waitFor(splash::isFinishing)) {
            throw new AssertionError("no download");
        }
        return next(splash, cl.uc.buzz.activities.MainActivity.class);
    }

    /** The map database's rows of the query, one string a row, columns joined by '|'. */
    public static java.util.List<String> rows(String sql) {
        return rows(new cl.uc.buzz.db.DatabaseHelper(org.robolectric.RuntimeEnvironment.getApplication())
                .getReadableDatabase(), sql);
    }

    /** The same for the user's database of favourites and notifications. */
    public static java.util.List<String> userRows(String sql) {
        return rows(org.robolectric.RuntimeEnvironment.getApplication().openOrCreateDatabase("userdata_db", 0, null), sql);
    }

    private static java.util.List<String> rows(android.database.sqlite.SQLiteDatabase db, String sql) {
        java.util.List<String> rows = new java.util.ArrayList<>();
        try (android.database.Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.append(i == 0 ? "" : "|").append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Prints the screen's title and every visible text, as a person would read them. */
    public static void print(String what, CharSequence title, View root) {
        System.out.println("== " + what + (title == null ? "" : " \"" + title + "\""));
        print(root, "  ");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
