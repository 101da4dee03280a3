/*
 * Shows a splash screen while the device registers for push messages, then either asks for a city
 * or updates the local data before opening MainActivity. onCreate sets up crash reporting, the
 * database connector and TransitClient, and starts the registrar once Firebase returns an instance
 * ID. startSplashSequence holds the splash for a minimum delay and then runs a step that picks one
 * of three update paths from the "location_prefs" preferences. If that step comes due after
 * fragment state has been saved, it is parked in pendingAction and run from onResume.
 */
package cl.uc.buzz.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.transit.DatabaseConnector;
import app.transit.TransitClient;

import model.City;

import cl.uc.buzz.R;
import cl.uc.buzz.db.DatabaseHelper;
import cl.uc.buzz.dialogs.LocationDialog;
import cl.uc.buzz.syncdata.SyncBatch;
import cl.uc.buzz.sync.DataUpdater;
import cl.uc.buzz.sync.DeviceRegistrar;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import io.fabric.sdk.android.Fabric;

public class SplashScreenActivity extends AppCompatActivity {

	TextView detailText;
	private DeviceRegistrar registrar;

	/**
	 * Minimum splash time in milliseconds, measured from the start of startSplashSequence.
	 */
	private long splashDelayMillis = 2000;
	/** The step after the delay, when the screen was stopped as it came due; onResume runs it. */
	private Runnable pendingAction;

	private void openMainActivity() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	public final void startSplashSequence(final SyncBatch response) {
		final long begin = System.currentTimeMillis();

		final Runnable afterDownloadAction = new Runnable() {
			@Override
			public void run() {
				final SplashScreenActivity activity = SplashScreenActivity.this;
				// The screen was left before the delay ended: the dialog or the next screen waits.
				if (getSupportFragmentManager().isStateSaved()) {
					// The same runnable is parked and retried in onResume, where it checks the
					// saved state again.
					pendingAction = this;
					return;
				}
				detailText.setText("cargado");

				// DataUpdater.instance is a shared static created on first use; its context is
				// pointed at this activity on every run.
				if (DataUpdater.instance == null) {
					DataUpdater.instance = new DataUpdater();
				}

				DataUpdater.instance.context = activity;
				final DataUpdater updater = DataUpdater.instance;

				final SharedPreferences sharedPreferences = getSharedPreferences("location_prefs", Context.MODE_PRIVATE);
				final DataUpdater.UpdateListener listener = new DataUpdater.UpdateListener() {
					@Override
					public void onStart() {
						detailText.setText(R.string.database_update);
					}

					@Override
					public void onProgress(long progress, long total) {
						// Long division truncates before rounding: progress 37 of 200 gives 3700 /
						// 200 = 18, shown as 18%.
						int percent = Math.round(progress * 100 / total);
						detailText.setText(String.format(getString(R.string.database_update_progress), percent));
					}

					@Override
					public void onEnd() {
						activity.openMainActivity();
					}

					@Override
					public void onNoUpdates() {
						activity.openMainActivity();
					}
				};
				// With no saved location, a dialog asks for one and the full update starts only
				// after a city is chosen. If the force flag is set, the full update starts at
				// once. Otherwise an UpdateTask runs with the same listener.
				if (!sharedPreferences.contains("location_id")) {
					final LocationDialog locationDialog = new LocationDialog();
					// Not cancelable, so the sequence cannot move on until a city is picked.
					locationDialog.setCancelable(false);
					locationDialog.listener = new LocationDialog.OnLocationSelectedListener() {
						@Override
						public void onLocationSelected(City location) {
							sharedPreferences.edit()
									.putInt("location_id", location.id)
									.putBoolean("force_locations_download", false)
									.apply();
							updater.startUpdate(listener);
						}
					};
					locationDialog.show(getSupportFragmentManager(), "locations_selector");
				} else if (sharedPreferences.getBoolean("force_locations_download", false)) {
					updater.startUpdate(listener);
					// The flag is cleared after the update starts, so the next launch takes the
					// UpdateTask path.
					sharedPreferences.edit().putBoolean("force_locations_download", false).apply();
				} else {
					updater.new UpdateTask(listener).execute();
				}
			}
		};

		// The wrapper runs at once on the calling thread, so elapsed is close to zero and the step
		// is posted about 2000 ms later; new Handler() binds to that thread's Looper, so this must
		// be called on a thread that has one.
		new Runnable() {
			@Override
			public void run() {
				detailText.setText("preparando ...");
				long elapsed = System.currentTimeMillis() - begin;
				long delay = Math.max(0, splashDelayMillis - elapsed);
				if (delay == 0) {
					afterDownloadAction.run();
					return;
				}
				new Handler().postDelayed(afterDownloadAction, delay);
			}
		}.run();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (pendingAction != null) {
			Runnable action = pendingAction;
			// Cleared before running, so if the action parks itself again it is stored anew
			// instead of being wiped.
			pendingAction = null;
			action.run();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.splash_layout);

		detailText = (TextView) findViewById(R.id.detail);
		DatabaseConnector database = DatabaseConnector.getInstance(new DatabaseHelper(this));
		TransitClient client = TransitClient.getInstance(this, database);

		detailText.setText("cargando ...");
		registrar = new DeviceRegistrar(this, "Buzz", client, database);

		FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
		// Registration waits for the instance ID result. The device is registered with it, then
		// the response is set, then the registrar starts.
		instanceId.getInstanceId().addOnSuccessListener(this, new OnSuccessListener() {
			@Override
			public void onSuccess(Object result) {
				// A cast is needed because the listener is declared raw; tying it to this activity
				// stops it from being called after the activity stops.
				InstanceIdResult instanceIdResult = (InstanceIdResult) result;
				registrar.registerDevice(instanceIdResult.getToken());
				registrar.response = new SyncBatch(false, null);
				registrar.start();
			}
		});
	}
}
