/*
 * Lists the stored push notifications and refreshes them from the server each time the screen
 * starts, and again whenever a local broadcast reports a received message. LoadNotificationsTask
 * first shows what the local database already holds. It then downloads the server list, inserts
 * entries not yet stored, deletes stored entries that are over a day old and that the server no
 * longer lists, and returns a fresh read of the database. When the task ends, the progress bar is
 * hidden, the list is redrawn and MarkAllReadTask flags rows as read. The receiver is registered
 * in onStart and unregistered in onStop, so reloads are only triggered while the screen is
 * started.
 */
package cl.uc.buzz.activities;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import model.AppNotification;

import app.transit.TransitClient;

import cl.uc.buzz.R;
import cl.uc.buzz.favorites.FavoriteDatabase;
import cl.uc.buzz.views.adapters.NotificationAdapter;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class NotificationsActivity extends BaseActivity {

	private ListView notificationsList;
	private ProgressBar progressBar;
	private BroadcastReceiver notificationReceiver;

	/**
	 * Builds a new adapter on every call, so the list is replaced rather than merged, then cancels
	 * the status-bar notification with id 231.
	 */
	public final void displayNotifications(List<AppNotification> notifications) {
		NotificationAdapter adapter = new NotificationAdapter(this, notifications);
		notificationsList.setAdapter(adapter);

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(231);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifications);

		// Set up the action bar.
		Toolbar toolbar = (Toolbar) this.findViewById(R.id.activity_toolbar);
		toolbar.setLogo(R.drawable.logo_actionbar);
		setSupportActionBar(toolbar);
		setTitle(R.string.action_notifications);

		this.progressBar = (ProgressBar) findViewById(R.id.load_progress_bar);
		this.notificationsList = (ListView) findViewById(R.id.notifications_list);

		// Created here but only registered in onStart; each broadcast starts its own load task, so
		// several loads can overlap.
		this.notificationReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				new LoadNotificationsTask().execute();
			}
		};

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The load starts before the receiver is registered, so the list is refreshed even if no
		// broadcast ever arrives.
		new LoadNotificationsTask().execute();
		LocalBroadcastManager.getInstance(this).registerReceiver(
				notificationReceiver,
				new IntentFilter("cl.uc.buzz.notifications.ApataFirebaseMessagingService.MessageReceived")
		);
	}

	@Override
	public void onStop() {
		// Unregistering here pairs with the registration in onStart, so onStart can register the
		// receiver again without doubling it.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
		super.onStop();
	}

	// Load the notifications from the server and add them to the database.
	// Removes notifications that are over 24 hours old and are no longer on the server.
	private final class LoadNotificationsTask extends AsyncTask<Void, List<AppNotification>, List<AppNotification>> {
		@Override
		protected List<AppNotification> doInBackground(Void... params) {
			// Display notifications from the local database.
			FavoriteDatabase database = new FavoriteDatabase(NotificationsActivity.this);
			// This snapshot is taken before any inserts, so the cleanup loop below only looks at
			// entries stored before this run, never at ones inserted just now.
			List<AppNotification> fromDatabase = database.getNotifications();
			// Delivered to onProgressUpdate on the UI thread, so cached entries appear while the
			// download is still running.
			this.publishProgress(fromDatabase);

			// Download notifications from the server.
			TransitClient client = TransitClient.getInstance(NotificationsActivity.this, null);
			List<AppNotification> fromServer = client.getPushNotifications();

			// Save the downloaded notifications to the local database.
			for (AppNotification notification : fromServer) {
				// An entry counts as already stored when title, message, sent time and location
				// all match; title and message go in as bound arguments, while the two numbers are
				// concatenated into the clause.
				Cursor cursor = database.database.query("notification_entry", new String[] { "id" },
						"title = ? and message = ? and sent_time = " + notification.sentTime +
								" and location_id = " + notification.locationId,
						new String[] { String.valueOf(notification.title), String.valueOf(notification.message) },
						null, null, null);
				boolean exists = cursor.getCount() > 0;
				cursor.close();
				if (!exists) {
					// We haven't saved this yet, so insert it into the database.
					database.insertNotification(notification);
				}
			}

			// Remove notifications that are over 24 hours old and no longer on the server.
			for (AppNotification notification : fromDatabase) {
				// The server match compares sent time, title and message only; location is not
				// part of it, unlike the insert check above.
				boolean existsOnServer = false;
				for (AppNotification serverNotification : fromServer) {
					if (notification.sentTime == serverNotification.sentTime &&
							notification.title.equals(serverNotification.title) &&
							notification.message.equals(serverNotification.message)) {
						existsOnServer = true;
						break;
					}
				}
				// The cutoff is now minus 86,400,000 ms: an entry sent 25 hours ago that the
				// server no longer lists is deleted, while one sent 23 hours ago stays even if it
				// is gone from the server.
				if (!existsOnServer &&
						notification.sentTime < System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)) {
					database.database.delete("notification_entry",
							"title = ? and message = ? and sent_time = " + notification.sentTime +
									" and location_id = " + notification.locationId,
							new String[] { String.valueOf(notification.title), String.valueOf(notification.message) });
				}
			}

			// Read again so the result includes this run's inserts and deletions, unlike the
			// snapshot published earlier.
			return database.getNotifications();
		}

		@Override
		protected void onProgressUpdate(List<AppNotification>... values) {
			// Only one list is ever published per task, so values[0] is the database snapshot.
			displayNotifications(values[0]);
		}

		@Override
		protected void onPostExecute(List<AppNotification> result) {
			progressBar.setVisibility(View.GONE);
			displayNotifications(result);
			// Marking starts only after the list has been drawn from the returned data.
			new MarkAllReadTask().execute();
		}
	}

	/**
	 * Sets read to true on rows for the current location id and on rows with location_id -1; rows
	 * for other locations keep their flag.
	 */
	private final class MarkAllReadTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			FavoriteDatabase database = new FavoriteDatabase(NotificationsActivity.this);
			ContentValues values = new ContentValues();
			values.put("read", true);
			database.database.update("notification_entry", values,
					"location_id = " + database.getLocationId() + " OR location_id = -1", null);
			return null;
		}
	}
}
