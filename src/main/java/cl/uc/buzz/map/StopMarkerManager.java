/*
 * Keeps the Google Maps markers for bus stops, metro stations, payment points, vehicles, route
 * stops, a temporary pin and the user position, each kind in its own collection so a clicked
 * marker can be classified later. The loaders read the visible region on the calling thread, query
 * DatabaseConnector in an AsyncTask and add markers in onPostExecute, skipping entries already
 * stored. setMap must be called before any method that reads the projection or adds markers. Stop
 * ids and codes found while loading are written into the MapHost session, and reorderStopMarkers
 * and getSelectedLineIndex read them back.
 */
package cl.uc.buzz.map;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import cl.uc.common.R;

import model.BipInfo;
import model.BusArrival;
import model.BusLine;
import model.BusStop;
import model.MapHost;
import model.MetroInfo;
import model.SelectionMode;

import app.transit.DatabaseConnector;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class takes all responsibility about the markers.
 */
public class StopMarkerManager {

    protected Context context;
    protected DatabaseConnector dataSource;
    protected MapHost session;

    /**
     * stopMarkers is keyed by stop code, while metro and payment-point markers are keyed by the id
     * of their records.
     */
    protected Map<String, Marker> stopMarkers;
    protected Map<String, Marker> metroMarkers;
    protected Map<String, Marker> bipMarkers;
    /**
     * vehicleLoadMarkers is keyed by plate. The two maps below link vehicle and marker in both
     * directions and are filled together in rebuildVehicleMarkers.
     */
    protected Map<String, Marker> vehicleLoadMarkers;
    protected Map<Marker, BusArrival> vehicleByMarker;
    protected Map<BusArrival, Marker> markerByVehicle;

    /**
     * routeStops holds every stop option of a route, while routeMarkers holds only the ones drawn
     * inside the view at the last redraw, so refreshRoutes can redraw after the camera moves.
     */
    protected Map           <String, List<Marker>> routeMarkers;
    protected Map           <String, List<MarkerOptions>> routeStops;
    /**
     * Maps a vehicle plate to its line's color value; it is written in rebuildVehicleMarkers and
     * read by getLineIndex.
     */
    protected Map<String, Integer> lineIndexes;

    protected Marker selectedMarker;
    /**
     * The temporary marker is dropped as soon as a route stop at the same position is drawn.
     */
    protected Marker tempMarker;
    protected Marker userLocationMarker;

    protected GoogleMap map;

    public StopMarkerManager(DatabaseConnector dataSource, MapHost session, Context context) {
        this.dataSource = dataSource;
        this.session    = session;
        this.context    = context;

        stopMarkers          = new HashMap<>();
        metroMarkers = new HashMap<>();
        bipMarkers   = new HashMap<>();
        vehicleLoadMarkers   = new HashMap<>();
        vehicleByMarker      = new HashMap<>();
        markerByVehicle      = new HashMap<>();

        routeMarkers = new HashMap<>();
        routeStops   = new HashMap<>();
        lineIndexes  = new HashMap<>();
    }

    /**
     * Stores the marker options of a route's stops and redraws
     * the ones inside the visible region.
     * @param routeString key of the route
     * @param points marker options of the route's stops
     */
    public final void setRouteStops(String routeString, List<MarkerOptions> points) {
        // The options are stored before drawing because addRouteStopsInView reads them back from
        // routeStops, and a missing entry there would make its loop fail.
        routeStops.put(routeString, points);
        // options -> markers
        removeRouteMarkers(routeString);
        addRouteStopsInView(routeString);
    }

    /**
     * Adds the stops in the string collection to the map, iff they're not on the map yet.
     * @param showAll True iff all stops should be added.
     * @param stopNumbers Stops to be added
     */
    public final void loadStops(boolean showAll, List <String> stopNumbers) {
        // The region is captured here because GoogleMap calls must run on the main thread;
        // doInBackground only uses this captured value.
        VisibleRegion region = map.getProjection().getVisibleRegion();
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                // An empty condition leaves only the region filter, so every stop in view is
                // returned.
                String condition = "";

                // if stopNumbers != null -> condition=stop numbers
                if (stopNumbers != null) {
                    Iterator<String> iterator = stopNumbers.iterator();
                    StringBuilder builder = new StringBuilder("(");
                    // StringBuilder with pattern: ('item1','item2','item3')
                    if (iterator.hasNext()) {
                        builder.append(String.format("'%s'", escapeQuotes(iterator.next())));
                        while (iterator.hasNext()) {
                            builder.append(",'");
                            builder.append(escapeQuotes(iterator.next()));
                            builder.append("'");
                        }
                    }
                    builder.append(")");
                    // For ["A1","B'2"] this yields "and code in ('A1','B''2')"; an empty list
                    // yields "and code in ()".
                    condition = "and code in " + builder.toString();
                }
                return dataSource.getBusStops(region, condition);
            }
            protected void onPostExecute(Object res) {
                // onPostExecute runs on the main thread, which is why markers can be added to the
                // map here.
                List stop_list = (List) res;
                if (stop_list.size() > 0) {
                    for (Object n : stop_list) {
                        BusStop point = (BusStop) n;
                        // Stop codes ending in R, and the single code checked next, are never
                        // drawn.
                        if (point.code.endsWith("R")) {
                            continue;
                        }
                        if (point.code.equals("UVMP19I")) {
                            continue;
                        }
                        // A stop is added only if it has no marker yet, is wanted (showAll, or its
                        // id is among the selected stops), and is not the stop already shown in
                        // STOP_PANEL mode.
                        if (!stopMarkers.containsKey(point.code) &&
                                (showAll || session.getSelectedStopCodes().contains((int) point.id)) &&
                                !(session.getMode() == SelectionMode.STOP_PANEL &&
                                        point.code.equals(session.getSelectedStopCode()))) {
                            Marker marker = map.addMarker(new MarkerOptions()
                                    .position(point.position)
                                    .title(point.code)
                                    .snippet(point.name)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_paradero))
                            );
                            stopMarkers.put(point.code, marker);

                            // These id and code mappings are what reorderStopMarkers and
                            // getSelectedLineIndex resolve against later.
                            session.getStopIdsByCode().put(point.code, (int) point.id);
                            session.getStopCodesById().put((int) point.id, point.code);
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * Doubles single quotes so a value can be placed inside an SQL string literal.
     */
    private static String escapeQuotes(String value) {
        // For example a'b becomes a''b. A null value is returned unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    private void removeRouteMarkers(String routeString) {
        // A route that was never drawn has nothing to remove.
        if (routeMarkers.get(routeString) == null) { return; }
        for (Marker marker : routeMarkers.get(routeString)) {
            removeMarker(marker);
        }
        routeMarkers.remove(routeString);
    }

    /**
     * Precondition: routeStops must already hold routeString, otherwise the loop below iterates
     * null.
     */
    private void addRouteStopsInView(String routeString) {
        List<Marker> markerList = new ArrayList<>();
        VisibleRegion region = map.getProjection().getVisibleRegion();

        for (MarkerOptions options : routeStops.get(routeString)) {
            LatLng stop = options.getPosition();
            // A route stop drawn on top of the temporary pin replaces it, and isTempMarker then
            // reports false.
            if (tempMarker != null && stop.equals(tempMarker.getPosition())) {
                removeMarker(tempMarker);
                tempMarker = null;
            }
            // This is an inclusive box test between the two corners: with farLeft (-33.40, -70.70)
            // and nearRight (-33.50, -70.60), a stop at (-33.45, -70.65) is drawn.
            if (stop.latitude <= region.farLeft.latitude && stop.latitude >= region.nearRight.latitude &&
                stop.longitude <= region.nearRight.longitude && stop.longitude >= region.farLeft.longitude) {
                markerList.add(map.addMarker(options));
            }
        }
        routeMarkers.put(routeString, markerList);
    }

    public final void loadMetro() {
        VisibleRegion bounds = map.getProjection().getVisibleRegion();
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return dataSource.getSubwayStops(bounds);
            }
            @Override
            protected void onPostExecute(Object res) {
                List metro_list = (List) res;
                if (metro_list.size() > 0) {
                    for (Object n : metro_list) {
                        MetroInfo point = (MetroInfo) n;
                        // Existing ids are skipped, so panning only adds new stations; markers
                        // stay on the map until clearMetroMarkers.
                        if (!metroMarkers.containsKey(point.id)) {
                            Marker marker = map.addMarker(new MarkerOptions()
                                            .position(point.position)
                                            .title(point.name)
                                            .snippet(context.getResources().getString(R.string.metro))
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_metro))
                            );
                            metroMarkers.put(point.id, marker);
                        }
                    }
                }
            }
        }.execute();
    }

    public final void loadBip() {
        VisibleRegion bounds = map.getProjection().getVisibleRegion();
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return dataSource.getPaymentPoints(bounds);
            }
            @Override
            protected void onPostExecute(Object res) {
                List bip_list = (List) res;
                // An empty result simply runs the loop zero times, so no size check is needed.
                for (Object n : bip_list) {
                    BipInfo point = (BipInfo) n;
                    if (!bipMarkers.containsKey(point.id)) {
                        Marker marker = map.addMarker(new MarkerOptions().position(point.position)
                                .title(point.name).snippet(context.getResources().getString(R.string.bip_point))
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.btn_bip)));
                        bipMarkers.put(point.id, marker);
                    }
                }
            }
        }.execute();
    }

    public final void removeVehicles(BusLine busLine) {
        // Session keys for a line are its name concatenated with its direction, the same key
        // rebuildVehicleMarkers uses.
        for (BusArrival vehicle : session.getBuses((busLine.name + busLine.direction))) {
            Marker marker = markerByVehicle.get(vehicle);

            vehicleByMarker.remove(marker);
            marker.remove();
        }
        for (Polyline line : session.getLinePolylines((busLine.name + busLine.direction))) {
            line.remove();
        }
    }

    /**
     * Removes all markers from the map that display vehicle load
     */
    public final void clearVehicleMarkers() {
        // Unlike clearLoadMarkers, this also removes and empties every polyline held by the
        // session.
        for (Marker m : vehicleLoadMarkers.values()) {
            removeMarker(m);
        }
        vehicleLoadMarkers.clear();
        for (Polyline line : session.getPolylines()) {
            line.remove();
        }
        session.getPolylines().clear();
    }

    public final void clearLoadMarkers() {
        for (Marker m : vehicleLoadMarkers.values()) {
            removeMarker(m);
        }
        vehicleLoadMarkers.clear();
    }
    /**
     * Removes and re-adds the stop markers of every route inside the visible region
     */
    public final void refreshRoutes() {
        for (String routeString : this.routeStops.keySet()) {
            removeRouteMarkers(routeString);
            addRouteStopsInView(routeString);
        }
    }

    public final void clearStopMarkers() {
        for (Marker m : stopMarkers.values()) {
            removeMarker(m);
        }
        this.stopMarkers.clear();
    }
    /**
     * Keeps only the markers of the selected stops and removes the rest from the map. For example,
     * with selected ids {5} mapping to code "PA1" and markers for PA1 and PA2, only PA1 survives.
     */
    public final void reorderStopMarkers () {
        if (!stopMarkers.isEmpty()) {
            Map<String, Marker> flippedMap = new HashMap<>();
            for (int i : session.getSelectedStopCodes()) {
                String stopNumber = session.getStopCodesById().get(i);
                if (stopMarkers.containsKey(stopNumber)) {
                    flippedMap.put(stopNumber, stopMarkers.get(stopNumber));
                    stopMarkers.remove(stopNumber);
                }
            }
            for (Marker m : this.stopMarkers.values()) {
                removeMarker(m);
            }
            this.stopMarkers = flippedMap;
        }
    }

    /**
     * Any class other than the four listed reports false.
     */
    public boolean isMarkerOfType(Class<?> classType, Marker marker) {
        if (classType == BusStop.class) {
            return isStopMarker(marker);
        } else if (classType == MetroInfo.class) {
            return isMetroMarker(marker);
        } else if (classType == BipInfo.class) {
            return isBipMarker(marker);
        } else if (classType == BusArrival.class) {
            return isVehicleMarker(marker);
        }
        return false;
    }

    public final void clearMetroMarkers() {
        if (!metroMarkers.isEmpty()) {
            for (Marker m : metroMarkers.values()) {
                removeMarker(m);
            }
            metroMarkers.clear();
        }
    }

    public final void clearBipMarkers() {
        if (!bipMarkers.isEmpty()) {
            for (Marker m : bipMarkers.values()) {
                removeMarker(m);
            }
            bipMarkers.clear();
        }
    }

    public final void setTempMarker(MarkerOptions opts) {
        // Only the latest temporary marker is tracked by isTempMarker and the route redraw.
        this.tempMarker = this.map.addMarker(opts); }

    public final void updateUserLocation(Location pos, String busLine) {
        LatLng userPos = new LatLng(pos.getLatitude(), pos.getLongitude());
        // The marker is created once and then moved, and its title is updated to the given bus
        // line on every call.
        if (this.userLocationMarker == null) {
            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.pin);
            String info = context.getString(R.string.current_location);
            this.userLocationMarker = this.map.addMarker(new MarkerOptions()
                    .position(userPos). title(busLine).icon(icon).snippet(info));
        } else {
            this.userLocationMarker.setPosition(userPos);
            this.userLocationMarker.setTitle(busLine);
        }
    }

    public final void rebuildVehicleMarkers(boolean reset) {

        // Only the lookup maps are emptied here; drawn markers are removed by clearLoadMarkers or
        // clearVehicleMarkers, not by this method.
        if (!vehicleLoadMarkers.isEmpty()) {
            vehicleLoadMarkers.clear();
        }
        if (!vehicleByMarker.isEmpty()) {
            vehicleByMarker.clear();
        }

        // With reset true the method only empties the maps and draws nothing.
        if (reset) { return; }

        for (BusLine line : session.getSelectedLines()) {
            List<BusArrival> lineVehicles = session.getBuses((line.name + line.direction));
            MarkerIconFactory iconFactory = new MarkerIconFactory(context, line.name, line.color);

            for (BusArrival arrival : lineVehicles) {
                BitmapDescriptor icon;
                double loadPercentage = arrival.load;
                // A negative load gets the plain icon, 0 to 25 the low one, above 25 up to 75 the
                // medium one, and anything higher the full one; a load of 30 gets medIcon.
                if (loadPercentage < 0) {
                    icon = iconFactory.icon;
                } else if (loadPercentage <= 25) {
                    icon = iconFactory.lowIcon;
                } else if (loadPercentage <= 75) {
                    icon = iconFactory.medIcon;
                } else {
                    icon = iconFactory.fullIcon;
                }

                Marker marker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(arrival.location.getLatitude(), arrival.location.getLongitude()))
                    .title(arrival.plate)
                    .snippet(arrival.plate + "\n" +
                             context.getResources().getString(R.string.load) + " " +
                             loadPercentage + "%")
                    .icon(icon).zIndex(Float.MAX_VALUE));

                vehicleByMarker.put(marker, arrival);
                markerByVehicle.put(arrival, marker);
                vehicleLoadMarkers.put(arrival.plate, marker);
                this.lineIndexes.put(arrival.plate, line.color);
            }
        }
    }

    /**
     * Every IllegalArgumentException is printed, but only one whose message contains both
     * "unknown" and "reference" is swallowed; any other is rethrown.
     */
    public static void removeMarker(Marker marker) {
        try {
            marker.remove();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            if (ex.getMessage().contains("unknown") && ex.getMessage().contains("reference")) {
                // ignore
            } else {
                throw ex;
            }
        }
    }

    public final boolean isStopMarker (Marker marker) {
        // The selected marker counts as a stop even though stopMarkers does not hold it.
        return stopMarkers.containsValue(marker) || marker.equals(this.selectedMarker);
    }

    public final boolean isMetroMarker (Marker marker) {
        return metroMarkers.containsValue(marker);
    }

    public final boolean isBipMarker (Marker marker) {
        return bipMarkers.containsValue(marker);
    }

    public final boolean isVehicleMarker (Marker marker) {
        return vehicleByMarker.containsKey(marker);
    }

    public final boolean isUserMarker(Marker marker) {
        if (this.userLocationMarker == null) return false;
        return this.userLocationMarker.equals(marker);
    }

    public final boolean isTempMarker (Marker marker) {
        if (this.tempMarker == null) { return false; }
        return this.tempMarker.equals(marker);
    }

    public final boolean isRouteMarker (Marker marker, String stopNumber) {
        // The argument is used as a route key into routeMarkers, as in setRouteStops.
        if (!routeMarkers.containsKey(stopNumber)) { return false; }
        if (routeMarkers.get(stopNumber) == null) { return false; }
        return routeMarkers.get(stopNumber).contains(marker);
    }

    /**
     * Unboxing throws NullPointerException for a plate that rebuildVehicleMarkers never stored.
     */
    public final int getLineIndex (String plate) { return lineIndexes.get(plate); }
    public final Map<Marker, BusArrival> getVehicleMap() { return vehicleByMarker; }
    public final Map                <String, Marker> getStopMarkers() { return stopMarkers; }
    public final Marker                getSelectedMarker() { return selectedMarker; }
    public final LatLng                getUserLocation() {
            if (userLocationMarker == null) {
                return null;
            }
            return userLocationMarker.getPosition();
    }
    public final int                   getSelectedLineIndex() {
        // Returns the session's stop id for the selected marker's title, or 0 when there is no
        // selection or the title is unknown.
        if (selectedMarker != null) {
            String busStopNum = selectedMarker.getTitle();
            if (busStopNum != null && session.getStopIdsByCode().containsKey(busStopNum)) {
                return session.getStopIdsByCode().get(busStopNum);
            }
        }
        return 0;
    }

    public final void setMap(GoogleMap map) { this.map = map; }
    public final void setSelectedMarker(Marker marker) {
        selectedMarker = marker;
    }

}
