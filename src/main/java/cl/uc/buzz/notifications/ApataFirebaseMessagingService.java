/*
 * Receives push messages and token refreshes from Firebase Cloud Messaging. Each message is saved
 * as a notification row through FavoriteDatabase, shown as a system notification that opens
 * NotificationsActivity, and then announced by a local broadcast. onCreate must run first, as the
 * service lifecycle ensures, because it sets the broadcaster and, on Android O and later,
 * registers the channel the builder posts to. A new token is handed to DeviceRegistrar for
 * registration.
 */
package cl.uc.buzz.notifications;

import app.transit.DatabaseConnector;
import app.transit.TransitClient;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import model.AppNotification;

import cl.uc.buzz.R;
import cl.uc.buzz.activities.NotificationsActivity;
import cl.uc.buzz.db.DatabaseHelper;
import cl.uc.buzz.favorites.FavoriteDatabase;
import cl.uc.buzz.sync.DeviceRegistrar;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class ApataFirebaseMessagingService extends FirebaseMessagingService {

    private LocalBroadcastManager broadcaster;
    private NotificationChannel channel;

    @Override
    public final void onMessageReceived(RemoteMessage message) {
        // The data map is built from the raw bundle. It keeps only
        // String values and skips the platform's reserved keys, so only app payload fields remain.
        Map<String, String> messageMap = message.getData();
        AppNotification notification;
        // A missing location_id is stored as -1, which getNotifications shows in every location. A
        // non-numeric value makes parseInt throw NumberFormatException.
        int location_id = (messageMap.containsKey("location_id"))? Integer.parseInt(messageMap.get("location_id")) : -1;
        if (messageMap.containsKey("url")) {
            notification = new AppNotification(messageMap.get("title"),
                    messageMap.get("message"), messageMap.get("url"), message.getSentTime(), location_id);
        } else {
            notification = new AppNotification(messageMap.get("title"),
                    messageMap.get("message"), null, message.getSentTime(), location_id);
        }
        // Saving happens before the system notification and broadcast, so the row already exists
        // when either one is acted on.
        FavoriteDatabase database = new FavoriteDatabase(this);
        database.insertNotification(notification);

        // The channel id must match the one created in onCreate. On Android O and later, the
        // channel's settings take the place of the lights, vibration and sound set on this
        // builder.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.transituc.redbip.notifications.notificationschannel")
                .setSmallIcon(R.drawable.ic_stat_not)
                .setContentTitle(notification.title)
                .setContentText(notification.message);

        builder.setColor(ContextCompat.getColor(this, R.color.bus_action_bar_green));

        int color         = ContextCompat.getColor(this, R.color.bus_action_bar_green);
        int ledOnMS       = 500; //Set led blink
        int ledOffMS      = 2000; //Set led blink

        // Bit 1 is the "show lights" flag
        builder.setLights(color, ledOnMS, ledOffMS);

        // Values alternate off and on durations in milliseconds: wait 500, vibrate 250, wait 500.
        builder.setVibrate(new long[]{500, 250, 500});
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        Intent intent = new Intent(this, NotificationsActivity.class);
        TaskStackBuilder stack = TaskStackBuilder.create(this);
        // The parent stack lets Back from the opened screen return through its declared parent
        // activities instead of leaving the app.
        stack.addParentStack(NotificationsActivity.class);
        stack.addNextIntent(intent);

        builder.setContentIntent(stack.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManager manager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Because the id is fixed, each new message replaces the previous notification instead of
        // stacking.
        manager.notify(231, builder.build());
        Intent broadcast = new Intent("cl.uc.buzz.notifications.ApataFirebaseMessagingService.MessageReceived");
        this.broadcaster.sendBroadcast(broadcast);
    }

    @Override
    public final void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("FirebaseToken", "New token received");
        // Wires up the helper, connector and client that DeviceRegistrar needs; the registrar is
        // then given the new token under the app name Buzz.
        DatabaseHelper helper = new DatabaseHelper(this);
        DatabaseConnector connector = DatabaseConnector.getInstance(helper);
        TransitClient client = TransitClient.getInstance(this, connector);
        DeviceRegistrar registrar = new DeviceRegistrar(this, "Buzz",
                client, connector);
        registrar.registerDevice(token);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.channel = new NotificationChannel("com.transituc.redbip.notifications.notificationschannel", "Redbip! Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            this.channel.enableLights(true);
            this.channel.enableVibration(true);
            this.channel.setLightColor(ContextCompat.getColor(this, R.color.bus_action_bar_green));
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(this.channel);
        }
    }
}
