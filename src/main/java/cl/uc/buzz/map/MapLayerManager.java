/*
 * Keeps the map's bike layers (repair shops, parking, rental stations and cycleways) in step with
 * the data source, next to the stop, metro and bip layers inherited from StopMarkerManager. Each
 * load method reads the visible region, queries dataSource inside an AsyncTask and draws the
 * results in onPostExecute on the UI thread, recording every marker or polyline so it can be
 * matched or removed later. refresh reads the MapActivity host's visibility flags to choose which
 * layers to reload, and the clear methods empty the collections and the map.
 */
package cl.uc.buzz.map;

import app.transit.DatabaseConnector;
import app.transit.PolylineUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

import model.BikeRental;
import model.BikeShop;
import model.BikeStop;
import model.MapHost;
import model.RentalInfo;

import cl.uc.buzz.MapActivity;
import cl.uc.buzz.R;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Adds and removes the map layers
 * 
 */
public final class MapLayerManager extends StopMarkerManager {

	/**
	 * Filled by the three loaders; each load appends without removing earlier entries, and
	 * isMarkerOfType tells layers apart by membership in these lists.
	 */
	public List<Marker> repairShopMarkers,
			parkingMarkers, rentalMarkers;
	/**
	 * Keyed by rental id, the same id a rental marker carries as its snippet; only the first
	 * RentalInfo seen for an id is kept.
	 */
	public SparseArray<RentalInfo> rentalInfoById;
	/**
	 * Cycleway id to the polylines drawn for it; loadCycleways diffs its results against these
	 * keys so a cycleway is drawn once while it stays in view.
	 */
	TreeMap<Integer, List<Polyline>> cyclewayPolylines;
	MapActivity mapActivity;

	public MapLayerManager(DatabaseConnector dataSource, MapHost mapHost, Context context) {
		super(dataSource, mapHost, context);
		// mapHost must be a MapActivity or this cast throws ClassCastException; refresh and
		// pruneStations rely on its flags and stop lookups.
		this.mapActivity = (MapActivity) mapHost;
		repairShopMarkers = new ArrayList<Marker>();
		parkingMarkers = new ArrayList<Marker>();
		rentalMarkers = new ArrayList<Marker>();
		cyclewayPolylines = new TreeMap<Integer, List<Polyline>>();
		rentalInfoById = new SparseArray<RentalInfo>();
	}

	/**
	 * Clears the markers from map and memory
	 * 
	 * @param markerList
	 *            marker list, any group of markers
	 */
	public static void clearMarkers(List<Marker> markerList) {
		for (Marker m : markerList)
			m.remove();
		markerList.clear();
	}

	private static void clearMarkerMap(Map<String, Marker> markerMap) {
		for (Marker marker : markerMap.values())
			marker.remove();
		markerMap.clear();
	}
	
	public final void loadRepairShops() {
		// The region is captured before the task starts, so the query covers what was on screen
		// when the load was requested even if the camera moves meanwhile.
		VisibleRegion region = map.getProjection().getVisibleRegion();
		new AsyncTask<Void, Void, List<BikeShop>>() {
			@Override
			protected final List<BikeShop> doInBackground(Void... params) {
				return dataSource.getBikeShops(region);
			}

			@Override
			protected final void onPostExecute(List<BikeShop> shops) {
				for (BikeShop shop : shops) {
					MarkerOptions options = new MarkerOptions().position(shop.position);
					options.title(shop.name).snippet(context.getResources().getString(R.string.bike_repair_shop))
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_taller));
					Marker marker = map.addMarker(options);
					repairShopMarkers.add(marker);
				}
			}
		}.execute();
	}

	public final void refresh(boolean force) {
		// Metro, bip, cycleway and bike layers reload only when force is set and their flag is on;
		// routes are refreshed on every call.
		if (mapActivity.metroStationsVisible && force)
			loadMetro();
		if (mapActivity.stopsVisible && force)
			loadStops(force, null);
		else {
			// Taken whenever stops are hidden or force is false: the selected stops' codes are
			// looked up off the UI thread, then loadStops(false, ...) draws those.
			new AsyncTask<Void, Void, List<String>>() {
				@Override
				protected final List<String> doInBackground(Void... params) {
					return dataSource.getBusStopCodes(mapActivity.getSelectedStopCodes());
				}

				@Override
				protected final void onPostExecute(List<String> visibleStops) {
					loadStops(false, visibleStops);
				}
			}.execute();
		}
		if (mapActivity.bipPointsVisible && force)
			loadBip();
		if (mapActivity.cyclewaysVisible && force)
			loadCycleways();
		if (mapActivity.bikeRentalsVisible && force)
			loadRentalStations();
		if (mapActivity.bikeParkingVisible && force)
			loadParkingSpots();
		if (mapActivity.bikeWorkshopVisible && force)
			loadRepairShops();
		refreshRoutes();
	}

	@Override
	public final boolean isMarkerOfType(Class<?> layerType, Marker marker) {
		if (layerType == BikeStop.class)
			return parkingMarkers.contains(marker);
		else if (layerType == BikeShop.class)
			return repairShopMarkers.contains(marker);
		else if (layerType == BikeRental.class)
			return rentalMarkers.contains(marker);
		else
			return super.isMarkerOfType(layerType, marker);
	}

	public final void loadParkingSpots() {
		VisibleRegion region = map.getProjection().getVisibleRegion();
		new AsyncTask<Void, Void, List<BikeStop>>() {
			@Override
			protected final List<BikeStop> doInBackground(Void... arg) {
				return dataSource.getBikeStops(region);
			}

			@Override
			protected final void onPostExecute(List<BikeStop> stations) {
				for (BikeStop bike : stations) {
					MarkerOptions options = new MarkerOptions().position(bike.position);
					options.title(bike.name).snippet(context.getResources().getString(R.string.bike_parking))
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_estacionamiento));
					Marker marker = map.addMarker(options);
					parkingMarkers.add(marker);
				}
			}
		}.execute();
	}

	public final void loadRentalStations() {
		VisibleRegion region = map.getProjection().getVisibleRegion();
		new AsyncTask<Void, Void, List<BikeRental>>() {
			@Override
			protected final List<BikeRental> doInBackground(Void... params) {
				return dataSource.getBikeRentals(region);
			}

			@Override
			protected final void onPostExecute(List<BikeRental> rentals) {
				for (BikeRental rental : rentals) {
					RentalInfo rentalStationInfo = new RentalInfo(rental.id, rental.address,
							rental.schedule, rental.name, rental.name, rental.operator,
							rental.position.latitude, rental.position.longitude);
					MarkerOptions options = new MarkerOptions().position(rental.position);
					// The snippet holds the rental id as text, e.g. id 42 gives "42", so the id
					// can be read back from the marker and looked up in rentalInfoById.
					options.title("bike_rental").snippet("" + rental.id)
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_arriendos));
					Marker marker = map.addMarker(options);

					rentalMarkers.add(marker);
					if (rentalInfoById.get(rental.id) == null)
						rentalInfoById.put(rental.id, rentalStationInfo);
				}
			}
		}.execute();
	}

	public final void loadCycleways() {
		VisibleRegion region = map.getProjection().getVisibleRegion();
		new AsyncTask<Void, Void, TreeMap<Integer, List<LatLng>>>() {
			@Override
			protected final TreeMap<Integer, List<LatLng>> doInBackground(Void... params) {
				return dataSource.getBikeCycleways(region);
			}

			@Override
			protected final void onPostExecute(TreeMap<Integer, List<LatLng>> points) {
				// Example: drawn ids {1, 2} and returned ids {2, 3}: 1's polylines are removed and
				// its key dropped, 2 is deleted from points so it is not redrawn, and only 3 is
				// drawn below.
				Set<Integer> ids = points.keySet();
				// drop polylines no longer returned, skip those already drawn
				for (Iterator<Integer> iterator = cyclewayPolylines.keySet().iterator(); iterator.hasNext();) {
					int id = iterator.next();
					if (ids.contains(id)) {
						points.remove(id);
						continue;
					}
					for (Polyline polyline : cyclewayPolylines.get(id))
						polyline.remove();
					// Iterator.remove is needed because removing through the map while iterating
					// its key set would throw ConcurrentModificationException.
					iterator.remove();
				}
				for (Map.Entry<Integer, List<LatLng>> entry : points.entrySet()) {
					List<Polyline> polylines = new ArrayList<Polyline>();
					// The new list is handed to drawPolyline and stored under the cycleway id,
					// where loadCycleways and clearCycleways look for polylines to remove.
					PolylineUtils.drawPolyline(map, context, entry.getValue(), R.color.cycleway_blue, polylines);
					cyclewayPolylines.put(entry.getKey(), polylines);
				}
			}
		}.execute();
	}

	public final void clearCycleways() {
		for (List<Polyline> polylines : cyclewayPolylines.values())
			for (Polyline p : polylines)
				p.remove();
		cyclewayPolylines.clear();
	}

	public final void clearStations() {
		clearMarkerMap(metroMarkers);
	}

	public final void pruneStations() {
		// Markers are collected first and removed afterwards, since deleting from stopMarkers
		// inside the loop over its values would break the iteration.
		List<Marker> markerToDelete = new ArrayList<Marker>();
		for (Marker marker : stopMarkers.values()) {
			// The marker title is the key into the host's stop lookup; a marker whose looked-up
			// value is not among the selected stop codes is dropped along with its lookup entry.
			int code = mapActivity.getStopIdsByCode().get(marker.getTitle());
			if (!mapActivity.getSelectedStopCodes().contains(code)) {
				markerToDelete.add(marker);
				mapActivity.getStopIdsByCode().remove(marker.getTitle());
			}
		}
		// removeAll on the values view deletes the matching entries from stopMarkers itself;
		// clearMarkers then takes them off the map.
		stopMarkers.values().removeAll(markerToDelete);
		clearMarkers(markerToDelete);
	}

	public final void clearParking() {
		clearMarkerMap(bipMarkers);
	}

	/**
	 * Stop, metro, bip and cycleway collections are emptied here, without clearMarkers, so
	 * loadCycleways draws the cycleways again. Rental, parking and repair-shop lists stay.
	 */
	public final void clearAll() {
		if (!stopMarkers.isEmpty()) {
			stopMarkers.clear();
			mapActivity.getStopIdsByCode().clear();
			mapActivity.getStopCodesById().clear();
		}
		if (!metroMarkers.isEmpty())
			metroMarkers.clear();
		if (!bipMarkers.isEmpty())
			bipMarkers.clear();
		cyclewayPolylines.clear();
		// map.clear removes every marker and polyline from the map in one call, including those
		// still listed in the rental, parking and repair-shop lists.
		map.clear();
	}

	public final void clearRentals() {
		clearMarkers(rentalMarkers);
		rentalInfoById.clear();
	}
}
