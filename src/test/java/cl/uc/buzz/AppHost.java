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
        for (String[] field : new String[][]{{"app.transit.TransitClient", "instance"},
                {"app.transit.DatabaseConnector", "instance"}, {"cl.uc.buzz.sync.DataUpdater", "instance"},
                {"cl.uc.buzz.MapActivity", "instance"}}) {
            java.lang.reflect.Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        return server;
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

    /** The activity the given one started last, built and shown, or null when it started none. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : Robolectric.buildActivity(type, intent).setup().visible().get();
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
