/*
 * Lets the user place a start and an end point on a map by dragging two markers, shows the address
 * of each, and returns those addresses as the "from" and "to" result extras. All setup runs in
 * onMapReady. Two markers are placed at fixed points, then each side is either forward-geocoded
 * from an address passed in the launching intent or reverse-geocoded from its marker's position.
 * Dragging a marker overwrites the matching Location and looks up its address again. Each side has
 * its own AddressLookup; its running task is cancelled when a new forward lookup starts and when
 * the screen is destroyed.
 */
package cl.uc.buzz.activities;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.transit.AddressLookup;

import cl.uc.buzz.R;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class PlannerPickerActivity extends BaseActivity {
	/**
	 * Start marker's first position, and the point any marker is sent back to when a lookup fails
	 * or its query is empty.
	 */
	static final LatLng DEFAULT_LOCATION = new LatLng(-33.45, -70.66);
	/**
	 * End marker's first position; it differs from DEFAULT_LOCATION by 0.01 degrees of longitude,
	 * so the two markers start side by side instead of stacked.
	 */
	private static final LatLng FALLBACK_LOCATION = new LatLng(-33.45, -70.67);

	private SupportMapFragment mapFragment;
	/**
	 * Null until onMapReady, so addMarker and zoomToMarkers can only run from inside that
	 * callback.
	 */
	GoogleMap map;

	/**
	 * Changed in place by the drag listener, so the same objects stay referenced by the address
	 * lookups.
	 */
	private Location fromLocation;
	private Location toLocation;

	Marker fromMarker;
	Marker toMarker;

	private AddressLookup fromGeocodeTask;
	private AddressLookup toGeocodeTask;

	private TextView fromText;
	private TextView toText;

	/**
	 * Also acts as a flag: the finish button leaves out any side whose text still equals this
	 * string.
	 */
	private String loadingText;

	/**
	 * The provider string is just a label; only latitude and longitude are taken from the LatLng.
	 */
	private static Location locationOf(LatLng latLng) {
		Location location = new Location("location");
		location.setLatitude(latLng.latitude);
		location.setLongitude(latLng.longitude);
		return location;
	}

	/**
	 * Markers are made draggable, which is what lets the drag listener below receive them.
	 */
	private Marker addMarker(Location location, String title, int iconResource) {
		MarkerOptions options = new MarkerOptions()
				.position(new LatLng(location.getLatitude(), location.getLongitude()))
				.title(title).visible(true).draggable(true)
				.icon(BitmapDescriptorFactory.fromResource(iconResource));
		return map.addMarker(options);
	}

	/**
	 * Returns at once if the text view is not set yet. A null location clears the text and resets
	 * the marker. Otherwise the loading text is shown until the callback: a found address moves
	 * the marker onto the location, and no result clears the text and moves the marker to
	 * DEFAULT_LOCATION, even for the end marker.
	 */
	private void updateAddress(final Location location, AddressLookup task, final TextView textView, final Marker marker) {
		if (textView == null) return;

		if (location == null) {
			textView.setText("");
			marker.setPosition(DEFAULT_LOCATION);
		} else {
			textView.setText(loadingText);
			task.reverseGeocode(location.getLatitude(), location.getLongitude(), new AddressLookup.AddressListener() {
				@Override
				public void onNotFound() {
					textView.setText("");
					marker.setPosition(DEFAULT_LOCATION);
				}

				@Override
				public void onFound(String address) {
					textView.setText(address);
					marker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
				}
			});
		}
	}

	// Fits the camera to both markers.
	private void zoomToMarkers() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		builder.include(fromMarker.getPosition());
		builder.include(toMarker.getPosition());
		// The padding of 150 is in pixels, which keeps both markers away from the map edges.
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 150));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.planner_pick_locations);
		this.mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.picker_map);
		this.mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;

				map.setMyLocationEnabled(false);

				map.stopAnimation();
				// Clearing first means only the markers added below are on the map.
				map.clear();

				fromGeocodeTask = AddressLookup.create(PlannerPickerActivity.this);
				toGeocodeTask = AddressLookup.create(PlannerPickerActivity.this);

				fromText = (TextView) findViewById(R.id.picker_from);
				toText = (TextView) findViewById(R.id.picker_to);

				loadingText = PlannerPickerActivity.this.getResources().getString(R.string.loading);

				map.moveCamera(CameraUpdateFactory.newLatLngZoom(DEFAULT_LOCATION, 11.5f));

				// Markers exist before any lookup starts, because every geocode callback moves one
				// of them.
				fromLocation = locationOf(DEFAULT_LOCATION);
				toLocation = locationOf(FALLBACK_LOCATION);
				fromMarker = addMarker(fromLocation, "Inicio", R.drawable.icon_desde);
				toMarker = addMarker(toLocation, "Fin", R.drawable.icon_hasta);

				Intent intent = getIntent();
				if (intent == null) {
					fromLocation = locationOf(DEFAULT_LOCATION);
					toLocation = locationOf(FALLBACK_LOCATION);
					fromMarker = addMarker(fromLocation, "Inicio", R.drawable.icon_desde);
					toMarker = addMarker(toLocation, "Fin", R.drawable.icon_hasta);

					updateAddress(fromLocation, fromGeocodeTask, fromText, fromMarker);
					updateAddress(toLocation, toGeocodeTask, toText, toMarker);
				} else {
					final String from = intent.getStringExtra("from");
					final String to = intent.getStringExtra("to");

					// A non-empty "from" extra is looked up by address; otherwise the start
					// point's address is found from its default position.
					if (!TextUtils.isEmpty(from)) {
						fromText.setText(loadingText);
						forwardGeocodeAddress(fromGeocodeTask, from, fromText, fromMarker);
					} else {
						updateAddress(fromLocation, fromGeocodeTask, fromText, fromMarker);
					}

					if (!TextUtils.isEmpty(to)) {
						toText.setText(loadingText);
						forwardGeocodeAddress(toGeocodeTask, to, toText, toMarker);
					} else {
						updateAddress(toLocation, toGeocodeTask, toText, toMarker);
					}
				}

				GoogleMap.OnMarkerDragListener markerListener = new GoogleMap.OnMarkerDragListener() {
					@Override
					public void onMarkerDragEnd(Marker marker) {
						// Markers are matched by comparing ids. Only the matching Location
						// is overwritten, and only its address is refreshed.
						final boolean isFrom = marker.getId().equals(fromMarker.getId());
						boolean isTo = marker.getId().equals(toMarker.getId());
						LatLng position = marker.getPosition();
						// isFrom decides which Location is changed; the refresh below reads that
						// same object back.
						Location toUpdate = isFrom ? fromLocation : toLocation;
						toUpdate.setLatitude(position.latitude);
						toUpdate.setLongitude(position.longitude);
						if (isFrom) {
							updateAddress(fromLocation, fromGeocodeTask, fromText, fromMarker);
						}
						if (isTo) {
							updateAddress(toLocation, toGeocodeTask, toText, toMarker);
						}
					}
				};
				map.setOnMarkerDragListener(markerListener);

				// A side whose text still shows the loading text is left out of the result; a side
				// cleared by a failed lookup is still sent, as empty text. The result is always
				// RESULT_OK.
				findViewById(R.id.finish_picker_button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent data = new Intent();
						if (fromLocation != null) {
							String exitString = String.valueOf(fromText.getText());
							if (!exitString.equals(loadingText)) {
								data.putExtra("from", fromText.getText());
							}
						}
						if (toLocation != null) {
							String exitString = String.valueOf(toText.getText());
							if (!exitString.equals(loadingText)) {
								data.putExtra("to", toText.getText());
							}
						}
						setResult(Activity.RESULT_OK, data);
						finish();
					}
				});
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A lookup still running would fill the views and the map of this closed screen.
		for (AddressLookup lookup : new AddressLookup[]{fromGeocodeTask, toGeocodeTask}) {
			// Both lookups stay null if the map never became ready, hence the null check.
			if (lookup != null && lookup.currentTask != null) {
				lookup.currentTask.cancel(true);
			}
		}
	}

	// Looks up the coordinates of the typed address and moves the marker there.
	private void forwardGeocodeAddress(AddressLookup addressLookup, final String query, final TextView editText, final Marker marker) {
		// Guards against calls made before the text views are found in onMapReady.
		if (editText == null) {
			return;
		}
		if (TextUtils.isEmpty(query)) {
			editText.setText("");
			marker.setPosition(DEFAULT_LOCATION);
			return;
		}
		AddressLookup.CoordinateListener coordinateListener = new AddressLookup.CoordinateListener() {
			@Override
			public void onNotFound() {
				editText.setText("");
				marker.setPosition(DEFAULT_LOCATION);
			}

			@Override
			public void onFound(double latitude, double longitude) {
				// The text is set to the typed query rather than a resolved address; the camera is
				// then fitted to both markers.
				marker.setPosition(new LatLng(latitude, longitude));
				editText.setText(query);
				zoomToMarkers();
			}
		};
		// Cancelling the previous task keeps an older query's result from overwriting a newer one
		// on this side.
		if (addressLookup.currentTask != null) {
			addressLookup.currentTask.cancel(true);
		}
		// The task is created as an inner instance of this lookup, so it belongs to the same side
		// whose currentTask is tracked.
		addressLookup.currentTask = addressLookup.new ForwardGeocodeTask(coordinateListener, query);
		addressLookup.currentTask.execute();
	}
}
