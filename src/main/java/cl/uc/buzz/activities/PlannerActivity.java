/*
 * Runs trip planning in one activity that swaps its content view among a parameters form, a
 * results list and a route map with a sliding steps panel, and records which one is showing in
 * viewState. The form's origin and destination are combined with an optimization name and the
 * transport-mode flags into an argument list. They can be typed, picked from favorites, returned
 * by the picker activity or reverse-geocoded from the device location. RouteFetchTask turns that
 * list into a path and queries the route service off the main thread. Its result either builds the
 * results screen or, when that screen already shows, only replaces the list. Picking or swiping
 * between routes redraws markers, polylines and the step strip, back steps through the screens in
 * reverse, and location fixes kept in lastLocation widen the camera bounds to include the user.
 */
package cl.uc.buzz.activities;

import app.transit.AddressLookup;
import app.transit.PlaceAutocompleteAdapter;
import app.transit.PolylineUtils;
import app.transit.TransitClient;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import model.Route;
import model.RouteStep;
import model.TravelMode;

import cl.uc.buzz.R;
import cl.uc.buzz.favorites.FavoriteItem;
import cl.uc.buzz.map.StopMarkerManager;
import cl.uc.buzz.state.TripMode;
import cl.uc.buzz.dialogs.FavoritesDialog;
import cl.uc.buzz.dialogs.PermissionExplanationDialog;
import cl.uc.buzz.views.adapters.RouteAdapter;
import cl.uc.buzz.views.adapters.RouteStepsAdapter;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.snackbar.Snackbar;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Trip planner screen with three states: params, results, and route detail,
 * all managed on a single activity. Origins and destinations are sent either
 * as coordinates ("latitude,longitude") or as text addresses with spaces
 * replaced by '+'.
 */
@SuppressWarnings("StringBufferMayBeStringBuilder")
public class PlannerActivity extends SwipeActivity
        implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * Log tag for unknown step modes and for Places connection failures.
     */
    private static final String TAG = "PlannerActivity";
    /* Coordinates that bound the region used for address suggestions. */
    private static final LatLngBounds SANTIAGO_BOUNDS = new LatLngBounds(
        new LatLng(-33.630356,-70.925388), new LatLng(-33.249098,-70.478104));

    /**
     * Destination field, looked up again whenever the params layout is set (onCreate and back from
     * results), so it points at the view on screen.
     */
    private AutoCompleteTextView to;
    /**
     * Origin field, looked up again whenever the params layout is set, like the destination field.
     */
    private AutoCompleteTextView from;
    /**
     * Params container that receives the keyboard-hiding touch listener; reassigned each time the
     * params layout is set again.
     */
    private LinearLayout layout;
    /**
     * Coordinates of a favorite chosen in the dialog, held until the next submit.
     * sendPlannerParams uses them only while the field text still equals the matching pending
     * name, and sets them back to null once sent.
     */
    private LatLng pendingFromLatLng, pendingToLatLng;
    /* names of the favorites whose coordinates are pending; edited text is sent as typed */
    private String pendingFromName, pendingToName;
    /**
     * Coordinates sent by the last submit, or null when text was sent instead. The spinner and the
     * mode toggles rebuild the request from these, so a re-query keeps using a favorite's point
     * rather than its name.
     */
    LatLng resolvedFromLatLng, resolvedToLatLng;// stored values for reselecting mode
    /**
     * Results list of the current results layout; updateResults works on this reference, and
     * showResults sets it again after each rebuild.
     */
    private ListView resultsList;
    /**
     * Adapter over the current routes array; routeItemOnClick takes the tapped route from it by
     * index.
     */
    private RouteAdapter resultsAdapter;
    /**
     * Single row shown instead of routes when a query returns none; read from resources in
     * onCreate.
     */
    private String noInfoText;
    /**
     * Mode flags by index: 0 bus/transit, 1 bike, 2 rental bike, 3 taxi, the same order
     * syncCheckBoxes uses. The toggle handlers flip the index given by the clicked view's tag.
     * With every flag false at start, addTransportModes falls back to transit on the first submit.
     */
    private boolean[] transportModes = new boolean[]{ false, false, false, false };
    /**
     * Texts of the last submit. They are put back into the fields when returning to params, and
     * sent with spaces turned into '+' when a re-query has no resolved coordinates.
     */
    String fromText = "", toText = "";
    /* Flag that prevents handling the spinner's selection when recreating the screen */
    private boolean suppressSpinnerEvent = true;

    /* Tracks the state of the currently active screen, can have any value from TripMode. */
    private int viewState;
    /**
     * Route client obtained in onCreate; fetchRoutes calls it from the background thread of
     * RouteFetchTask.
     */
    private TransitClient routeService;
    /**
     * Last route array shown; the left and right moves stay within its bounds, and showResults and
     * updateResults replace it.
     */
    private Route[] routes;
    /* indexes for navigating through the various route results */
    private int routeIndex;

    /**
     * Route on the map. The camera callbacks read its bounds, origin and destination when they
     * run, so they act on whichever route is current at that moment.
     */
    Route currentRoute;
    /**
     * Created in onCreate with no map; each route display hands it the map once that map is ready.
     */
    private StopMarkerManager mapHelper;
    /**
     * Polylines of the displayed route; a new list per showRoute, and PolylineUtils appends each
     * drawn line to it.
     */
    private List<Polyline> routeMarkers;
    /**
     * Strip of mode icons under the map; found once when the map layout is set, and emptied before
     * each route is drawn.
     */
    private LinearLayout stepsContainer;

    /* set once the route map has finished loading; camera moves wait for it */
    boolean mapLoaded;
    /**
     * Set by showResults so the next showRoute switches to the map layout and sets up the panel;
     * cleared after that setup, so moving between routes reuses the same layout.
     */
    private boolean pendingMapSetup;

    /**
     * Set by the location callback and by the current-location lookups; when not null, camera fits
     * widen the route box to include it.
     */
    Location lastLocation;// last known location
    /**
     * Fused location client used both for continuous updates and for one-off last-known-location
     * reads.
     */
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Request from createLocationRequest, used for the settings check in onCreate and for every
     * update registration.
     */
    private LocationRequest locationRequest;
    /**
     * Cleared again whenever the Places client connects.
     */
    private boolean locationReceived;// only the first arrived location moves the camera
    /**
     * Whether updates are registered, so onResume does not register twice; onPause clears it when
     * it removes them.
     */
    private boolean locationUpdatesActive = false;
    /**
     * Places client built and connected in onCreate and disconnected in onDestroy.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Origin suggestions limited to SANTIAGO_BOUNDS; it holds the API client only while it is
     * connected.
     */
    private PlaceAutocompleteAdapter autocompleteFromGoogle;
    /**
     * Destination suggestions with the same bounds and client handling as the origin adapter.
     */
    private PlaceAutocompleteAdapter autocompleteToGoogle;
    /**
     * Geocoder for the origin field; each field has its own so two lookups don't share one
     * instance.
     */
    private AddressLookup fromGeocoder;
    private AddressLookup toGeocoder;
    /**
     * Hidden while a current-location lookup for the origin runs, and shown again when the lookup
     * ends either way.
     */
    private ImageView fromLocationIcon;
    /**
     * Destination counterpart of the origin location icon.
     */
    private ImageView toLocationIcon;

    /**
     * Shows a progress dialog, queries routes on a worker thread, then dismisses the dialog and
     * hands the routes to the screen. Arguments are origin, destination, optimization, then one or
     * more mode names, as built by the submit, spinner and toggle handlers.
     */
    final class RouteFetchTask extends AsyncTask<String, Void, Route[]> {
        /**
         * Created in onPreExecute on the main thread and dismissed in onPostExecute.
         */
        ProgressDialog progressDialog;

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // Built before the background work starts, so the loading message is up for the whole
            // request.
            progressDialog = new ProgressDialog(PlannerActivity.this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
        }

        @Override
        protected final Route[] doInBackground(String... args) {
            // Runs off the main thread; it only builds the path and calls the service, touching no
            // views.
            return this.fetchRoutes(args);
        }

        /**
         * Retrieves the routes using the URL for the proper request.
         * @param args A list of steps that define a routing request, formatted
         *             according to the order they should be placed in the URL:
         *             (origin, destination, optimization, mode...)
         * @return The routes returned by the service.
         */
        private Route[] fetchRoutes(String... args) {
            // Example: args {"-33.4,-70.6", "Plaza+Italia", "quick", "transit", "taxi"} give
            // "/origin/-33.4%2C-70.6/destination/Plaza%2BItalia/optimization/quick/mode/transit/taxi",
            // since URLEncoder turns ',' into %2C and '+' into %2B.
            StringBuilder url = new StringBuilder();
            try {
                url.append("/").append("origin")
                        .append("/").append(
                                URLEncoder.encode(args[0], Charset.defaultCharset().name()))
                        .append("/").append("destination")
                        .append("/").append(
                                URLEncoder.encode(args[1], Charset.defaultCharset().name()));
            } catch (UnsupportedEncodingException e) {
                // The stack trace is printed and building goes on, so the path keeps only what was
                // appended before the exception.
                e.printStackTrace();
            }
            // The optimization name is appended without encoding; each caller picks it from a
            // fixed set of plain words.
            url.append("/").append("optimization" + "/" + args[2]);
            url.append("/").append("mode");
            // Every argument from index 3 on is a mode name and becomes its own unencoded path
            // segment.
            for(int i = 3; i < args.length; i++) {
                url.append("/").append(args[i]);
            }
            // Blocking request; its array becomes the argument of onPostExecute.
            return routeService.getPlannerRoutes(url.toString());
        }

        @Override
        protected final void onPostExecute(Route[] result) {
            // Dismissed before the list changes so the dialog doesn't stay over the new content.
            progressDialog.dismiss();
            // On the results screen only the list content is replaced, keeping the spinner and
            // checkboxes as they are; from the params form the whole results layout is built.
            if(viewState == TripMode.RESULTS) {
                updateResults(result);
            }else {
                showResults(result);
            }
        }
    }

    /**
     * Links a CheckBox with a row, so that clicking the row implements the
     * same behavior as clicking the CheckBox.
     * @param checkBoxId the view id of the CheckBox
     * @param rowId the view id of the row
     */
    private void linkCheckBoxToRow(final int checkBoxId, int rowId) {
        // Looked up once here and captured, so each row's listener toggles its own box.
        final CheckBox checkBox = findViewById(checkBoxId);
        findViewById(rowId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The box is flipped first and callOnClick then runs the box's own click listener,
                // so a row tap changes the mode flag just like a tap on the box.
                checkBox.setChecked(!checkBox.isChecked());
                checkBox.callOnClick();
            }
        });
    }

    /**
     * Displays one route. The first call after the results screen sets the map layout and panel;
     * every call then empties the strip and, once the map is ready, redraws markers, polylines,
     * icons, summary, arrows and the steps list. currentRouteIndex decides which arrows show.
     */
    private void showRoute(Route route, final int currentRouteIndex) {
        currentRoute = route;
        if (pendingMapSetup) {
            // Replaces the results layout, so views looked up earlier, such as resultsList and the
            // spinner, are no longer on screen.
            this.setContentView(R.layout.planner_layout_map);
            Toolbar toolbar = findViewById(R.id.activity_toolbar);
            toolbar.setLogo(R.drawable.logo_actionbar);
            this.setSupportActionBar(toolbar);
            this.setTitle(R.string.action_planner);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setHomeButtonEnabled(true);

            final SlidingUpPanelLayout panel = findViewById(R.id.sliding_layout);
            // 105 dp in pixels rounded to nearest: at density 2.0, 105 * 2 + 0.5 = 210.5, cast to
            // 210.
            panel.setPanelHeight((int) (105 * getResources().getDisplayMetrics().density + 0.5f));
            // The panel opens anchored at 60% of the height.
            panel.setAnchorPoint(0.6f);
            panel.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
            // Resizes the steps list to match the panel: anchored gives 60% of the map height, and
            // any other settled state reached not straight from dragging gives the full map
            // height.
            panel.addPanelSlideListener(new SlidingUpPanelLayout.SimplePanelSlideListener() {
                @Override
                public void onPanelStateChanged(View slidingPanel, SlidingUpPanelLayout.PanelState prevState,
                                         SlidingUpPanelLayout.PanelState newState) {
                    ListView stepsList = findViewById(R.id.steps_list);
                    if (newState == SlidingUpPanelLayout.PanelState.ANCHORED) {
                        ViewGroup.LayoutParams layoutParams = stepsList.getLayoutParams();
                        // Example: a 1000 px map gives a 600 px list while anchored.
                        layoutParams.height = (int) (0.6 * findViewById(R.id.main_map).getHeight());
                        stepsList.requestLayout();
                    } else if (prevState != SlidingUpPanelLayout.PanelState.DRAGGING) {
                        stepsList.getLayoutParams().height =
                                findViewById(R.id.main_map).getHeight();
                        stepsList.requestLayout();
                    }
                }
            });
            // The only place viewState becomes ROUTE_MAP, which lets the back handler return to
            // results.
            viewState = TripMode.ROUTE_MAP;
            // Found once per map layout; later routes reuse it.
            stepsContainer = findViewById(R.id.planner_route_steps);
            // Cleared so the next move between routes skips the layout setup.
            pendingMapSetup = false;
        }

        // Step count read once for the strip loop below.
        final int stepsSize = route.steps.size();
        // New list per route; the previous route's lines are wiped from the map by map.clear in
        // the callback.
        routeMarkers = new ArrayList<>();
        // Reset so the next camera idle fits this route; the other camera fits do nothing until
        // then.
        mapLoaded = false;
        // Emptied right away, before the map callback refills the strip.
        stepsContainer.removeAllViews();

        // Inflates one strip element per step and one per arrow inside the callback.
        final LayoutInflater inflater = ((LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE));
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.main_map)).getMapAsync(
            new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    // Removes the previous route's markers and polylines when moving between
                    // routes.
                    map.clear();
                    // Gives the marker helper the map of this layout.
                    mapHelper.setMap(map);
                    // Hides the location button; the position dot is turned on further down.
                    map.getUiSettings().setMyLocationButtonEnabled(false);
                    // Fits the camera on the first idle after this route is drawn; later idles
                    // find mapLoaded set and do nothing.
                    map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                        /*
                         * Fits the camera to the route the first time this fires.
                         */
                        @Override
                        public void onCameraIdle() {
                            if(!mapLoaded) {
                                mapLoaded = true;
                                SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.main_map);
                                if (mapFragment != null) {
                                    // Asks the fragment for its map again and does the fit inside
                                    // that callback.
                                    mapFragment.getMapAsync(new OnMapReadyCallback() {
                                    @Override
                                    public void onMapReady(GoogleMap map) {
                                        if(mapLoaded) {
                                            // With no known location the camera fits the route's
                                            // own bounds with 100 px of padding.
                                            if (lastLocation == null) {
                                                map.moveCamera(CameraUpdateFactory.newLatLngBounds(currentRoute.bounds, 100));
                                            } else {
                                                // The box spans origin, destination and user.
                                                // Example: origin (-33.45, -70.66), destination
                                                // (-33.42, -70.60), user (-33.50, -70.70) give
                                                // southwest (-33.50, -70.70) and northeast (-33.42,
                                                // -70.60). Only the two endpoints and the user
                                                // count, not the path between them.
                                                Route route = currentRoute;
                                                Location location = lastLocation;
                                                LatLngBounds newBounds;
                                                if (location == null) {
                                                    newBounds = route.bounds;
                                                } else {
                                                    double minLatitude = Math.min(
                                                            Math.min(route.origin.latitude, route.destination.latitude),
                                                            lastLocation.getLatitude());
                                                    double minLongitude = Math.min(
                                                            Math.min(route.origin.longitude, route.destination.longitude),
                                                            lastLocation.getLongitude());
                                                    double maxLatitude = Math.max(
                                                            Math.max(route.origin.latitude, route.destination.latitude),
                                                            lastLocation.getLatitude());
                                                    double maxLongitude = Math.max(
                                                            Math.max(route.origin.longitude, route.destination.longitude),
                                                            lastLocation.getLongitude());
                                                    newBounds = new LatLngBounds(new LatLng(minLatitude, minLongitude),
                                                            new LatLng(maxLatitude, maxLongitude));
                                                }
                                                // Padding of 100 px on each side of the widened box.
                                                map.moveCamera(CameraUpdateFactory.newLatLngBounds(newBounds,
                                                        100));
                                            }
                                        }
                                        }});
                                }
                            }
                        }});

                    // Destination pin titled with the last submitted destination text.
                    MarkerOptions markerOptions = new MarkerOptions().position(
                            route.destination).title(toText)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_hasta));
                    map.addMarker(markerOptions);

                    // Add map markers
                    TravelMode prevStep = null;
                    // One pin per step at step.location, with an icon by mode. A taxi or bike step
                    // right after a step of the same mode gets no pin, so a run of taxi legs shows
                    // a single taxi pin.
                    for(RouteStep step : route.steps) {
                        boolean prompt = true;
                        TravelMode thisStep = step.mode;
                        if((thisStep == TravelMode.TAXI ||
                                thisStep == TravelMode.BIKE) &&
                                thisStep == prevStep) {
                            prompt = false;
                        }
                        if(prompt) {
                            int resource = 0;
                            switch (thisStep) {
                                case BUS:
                                    resource = R.drawable.pin_bus_planner;
                                    break;
                                case BIKE:
                                    resource = R.drawable.pin_bici_planner;
                                    break;
                                case RENTAL_BIKE:
                                    resource = R.drawable.pin_bici_arriendo_planner;
                                    break;
                                case WALK:
                                    resource = R.drawable.pin_cam_planner;
                                    break;
                                case TAXI:
                                    resource = R.drawable.pin_taxi_planner;
                                    break;
                                case METRO:
                                    resource = R.drawable.pin_metro_planner;
                                    break;
                                default:
                                    // An unrecognized mode is logged and gets the generic pin.
                                    Log.w(TAG, "Transport mode not recognized: "
                                            + thisStep);
                                    resource = R.drawable.pin;
                            }
                            com.google.android.gms.maps.model.BitmapDescriptor icon =
                                    BitmapDescriptorFactory.fromResource(resource);
                            MarkerOptions markerOptions2 = new MarkerOptions().
                                    position(new LatLng(step.location.getLatitude(),
                                                    step.location.getLongitude())
                                    ).title(step.name).icon(icon);
                            map.addMarker(markerOptions2);
                        }
                        // Updated for every step, pinned or not, so the same-mode check compares
                        // neighbours.
                        prevStep = thisStep;
                    }

                    // Shows the user's position dot on this map.
                    map.setMyLocationEnabled(true);
                    double calories;
                    double co2;
                    // Whether the previous strip element was a taxi or a bike, so runs of them
                    // collapse into one icon and arrows are left out next to them.
                    boolean consecutiveTaxis = false, consecutiveBikes = false;
                    // Only the first bus boarding can show the next-bus text.
                    boolean firstBusStep = true;

                    // Container whose touches drive the swipe between routes.
                    View swipeView = findViewById(R.id.planner_swipe_container);
                    // Position in the strip; arrows and icons both advance it.
                    int elementIndex = 0;

                    for(int currentStepIndex = 0; currentStepIndex < stepsSize; currentStepIndex++) {
                        RouteStep step = route.steps.get(currentStepIndex);
                        // Inflated for every step, including taxi and bike steps that are then
                        // skipped by continue.
                        LinearLayout element = (LinearLayout) inflater.inflate(R.layout.planner_route_element, null);
                        int color;
                        String text = "";
                        int drawable;
                        // Swipe threshold of 25dp, in pixels
                        swipeThreshold = getResources().getDisplayMetrics().densityDpi * 25 / 160;
                        // The activity itself receives the container's touches.
                        swipeView.setOnTouchListener(PlannerActivity.this);

                        // Set small arrows between elements
                        if(currentStepIndex > 0 && !consecutiveTaxis && !consecutiveBikes) {
                            LinearLayout arrowElement = (LinearLayout)
                                    inflater.inflate(R.layout.planner_route_element, null);
                            arrowElement.findViewById(R.id.route_element_image).setBackgroundResource(
                                    R.drawable.flecha);
                            stepsContainer.addView(arrowElement, elementIndex++);
                        }

                        // Display icons according to mode
                        switch (step.mode) {
                            case WALK:
                                consecutiveTaxis = consecutiveBikes = false;
                                drawable = R.drawable.icon_peaton_gris;
                                color = R.color.polyline_walk;
                                break;
                            case BUS:
                                consecutiveTaxis = consecutiveBikes = false;
                                drawable = R.drawable.icon_bus_gris;
                                text = step.name;
                                TextView topText = (TextView) element.findViewById(R.id.route_element_over_text);
                                topText.setVisibility(View.VISIBLE);
                                // The next-bus text appears only for the first bus step, and only
                                // when it is step 0 or 1; every other bus step gets an empty top
                                // line.
                                if(!firstBusStep || currentStepIndex >= 2) {
                                    topText.setText("");
                                } else {
                                    topText.setText(step.nextBus);
                                    firstBusStep = false;
                                }
                                color = R.color.polyline_bus;
                                break;
                            case TAXI:
                                // A taxi right after a taxi only adds its polyline; continue skips
                                // the icon, arrow, strip element and the drawing at the end of the
                                // loop.
                                if(consecutiveTaxis) {
                                    PolylineUtils.drawPolyline(map,
                                            PlannerActivity.this, step.path,
                                            R.color.polyline_taxi, routeMarkers);
                                    continue;
                                }
                                consecutiveTaxis = true;
                                consecutiveBikes = false;
                                drawable = R.drawable.icon_taxi_gris;
                                color = R.color.polyline_taxi;
                                break;
                            case RENTAL_BIKE:
                                consecutiveTaxis = consecutiveBikes = false;
                                drawable = R.drawable.icon_bike_arriendo_gris;
                                color = R.color.polyline_bike_rental;
                                break;
                            case BIKE:
                                // A bike right after a bike only adds its polyline, as with taxis.
                                if(consecutiveBikes) {
                                    PolylineUtils.drawPolyline(map, PlannerActivity.this,
                                            step.path, R.color.polyline_bike, routeMarkers);
                                    continue;
                                }
                                consecutiveBikes = true;
                                consecutiveTaxis = false;
                                drawable = R.drawable.icon_bike_gris;
                                color = R.color.polyline_bike;
                                break;
                            case METRO:
                                consecutiveTaxis = consecutiveBikes = false;
                                // Metro shows its line name below the icon and an empty top line.
                                drawable = R.drawable.metro_gris;
                                text = step.name;
                                TextView overText = (TextView) element.findViewById(R.id.route_element_over_text);
                                overText.setVisibility(View.VISIBLE);
                                overText.setText("");
                                color = R.color.polyline_metro;
                                break;
                            default:
                                drawable = 0;
                                color = 0;
                                break;
                        }
                        // Draws the step's path in the mode color and appends the line to
                        // routeMarkers.
                        PolylineUtils.drawPolyline(map, PlannerActivity.this,
                                step.path, color, routeMarkers);
                        element.findViewById(R.id.route_element_image).setBackgroundResource(
                                drawable);
                        element.findViewById(R.id.route_element_color).setBackgroundColor(
                                ContextCompat.getColor(PlannerActivity.this, color));
                        // Added after the arrow, if any, so the strip reads left to right in step
                        // order.
                        stepsContainer.addView(element, elementIndex++);
                        // Only bus and metro steps set text, so only they show a name, colored
                        // like their polylines.
                        if(!text.equals("")) {
                            TextView view = ((TextView) element.findViewById(R.id.route_element_text));
                            view.setVisibility(View.VISIBLE);
                            view.setText(text);
                            if(step.mode == TravelMode.METRO) {
                                view.setTextColor(ContextCompat.getColor(
                                        PlannerActivity.this, R.color.polyline_metro));
                            } else if(step.mode == TravelMode.BUS) {
                                    view.setTextColor(ContextCompat.getColor(
                                            PlannerActivity.this, R.color.polyline_bus));
                            }
                        }
                    }

                    // Summary "distance / $cost / calories cal / co2 Gr CO2" with a subscript 2;
                    // the casts drop fractions, so 152.8 calories prints as 152.
                    calories = route.calories;
                    co2 = route.co2;
                    StringBuffer routeDescStrBuff = new StringBuffer();
                    routeDescStrBuff.append(route.distance);
                    routeDescStrBuff.append(" / $");
                    routeDescStrBuff.append(route.cost);
                    routeDescStrBuff.append(" / ");
                    routeDescStrBuff.append((int) calories);
                    routeDescStrBuff.append(" cal / ");
                    routeDescStrBuff.append((int) co2);
                    routeDescStrBuff.append(" Gr CO<small>2</small>");
                    TextView routeView = findViewById(R.id.planner_route_desc);
                    // Html.fromHtml renders the small tag around the 2.
                    routeView.setText(Html.fromHtml(routeDescStrBuff.toString()));
                    ((TextView) findViewById(R.id.planner_route_time)).setText(route.duration);
                    // Fits the camera now only if the first idle has already set mapLoaded;
                    // otherwise the idle listener does the fit.
                    SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.main_map);
                    if (mapFragment != null) {
                        mapFragment.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap map) {
                                if (mapLoaded) {
                                    if (lastLocation == null) {
                                        map.moveCamera(CameraUpdateFactory.newLatLngBounds(currentRoute.bounds, 100));
                                    } else {
                                        LatLngBounds newBounds;
                                        Route route = currentRoute;
                                        Location location = lastLocation;
                                        if (location == null) {
                                            newBounds = route.bounds;
                                        } else {
                                            double minLatitude = Math.min(
                                                    Math.min(route.origin.latitude, route.destination.latitude),
                                                    lastLocation.getLatitude());
                                            double minLongitude = Math.min(
                                                    Math.min(route.origin.longitude, route.destination.longitude),
                                                    lastLocation.getLongitude());
                                            double maxLatitude = Math.max(
                                                    Math.max(route.origin.latitude, route.destination.latitude),
                                                    lastLocation.getLatitude());
                                            double maxLongitude = Math.max(
                                                    Math.max(route.origin.longitude, route.destination.longitude),
                                                    lastLocation.getLongitude());
                                            newBounds = new LatLngBounds(new LatLng(minLatitude, minLongitude),
                                                    new LatLng(maxLatitude, maxLongitude));
                                        }

                                        map.moveCamera(CameraUpdateFactory.newLatLngBounds(newBounds, 100));
                                    }
                                }

                            }
                        });
                    }
                    // Left arrow only when a route with a lower index exists; the null checks keep
                    // this from failing in a layout without the arrow.
                    if (findViewById(R.id.route_left_arrow) != null) {
                        findViewById(R.id.route_left_arrow).setVisibility(
                                currentRouteIndex > 0 ? View.VISIBLE : View.GONE);
                    }

                    // Right arrow only when a later route exists: with 3 routes, index 2 hides it.
                    if (findViewById(R.id.route_right_arrow) != null) {
                        findViewById(R.id.route_right_arrow).setVisibility(
                                currentRouteIndex < routes.length - 1 ? View.VISIBLE : View.GONE);
                    }

                    ListView stepsList = findViewById(R.id.steps_list);
                    // When the first step is a taxi or a bike, the list gets one made-up step
                    // carrying the whole route's distance and duration instead of each leg;
                    // otherwise it lists the route's steps. The adapter also gets the field texts
                    // as endpoint labels.
                    if (route.steps.get(0).mode == TravelMode.TAXI) {
                        List<RouteStep> taxiWorkaroundList = new ArrayList<>();
                        taxiWorkaroundList.add(new RouteStep(null, null, route.distance,
                                route.duration, null, TravelMode.TAXI));
                        stepsList.setAdapter(new RouteStepsAdapter(PlannerActivity.this,
                                taxiWorkaroundList, from.getText().toString(), to.getText().toString()));
                    } else if (route.steps.get(0).mode == TravelMode.BIKE) {
                        List<RouteStep> bikeWorkaroundList = new ArrayList<>();
                        bikeWorkaroundList.add(new RouteStep(null, null, route.distance,
                                route.duration, null, TravelMode.BIKE));
                        stepsList.setAdapter(new RouteStepsAdapter(PlannerActivity.this,
                                bikeWorkaroundList, from.getText().toString(), to.getText().toString()));
                    } else {
                        stepsList.setAdapter(new RouteStepsAdapter(PlannerActivity.this,
                                route.steps, from.getText().toString(), to.getText().toString()));
                    }
                }
            });
    }

    /**
     * Builds the results screen from scratch for a route array: layout, toolbar, checkboxes,
     * spinner and list, all with no request. pendingMapSetup is set so the next route shown opens
     * the map layout.
     */
    private void showResults(Route[] result) {
        pendingMapSetup = true;
        this.routes = result;
        // Every view of the results screen is looked up anew after this.
        this.setContentView(R.layout.planner_layout_results);
        // Must follow each setContentView of a layout with the rental row.
        updateBikeRentalVisibility();
        viewState = TripMode.RESULTS;
        Toolbar toolbar = findViewById(R.id.activity_toolbar);
        toolbar.setLogo(R.drawable.logo_actionbar);
        this.setSupportActionBar(toolbar);
        this.setTitle(R.string.action_planner);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);
        // The new layout starts with its default checkbox states, so they are set from
        // transportModes.
        syncCheckBoxes();
        Spinner planSpinner = findViewById(R.id.planner_spinner);
        ArrayAdapter<CharSequence> adapterr = ArrayAdapter.createFromResource(
                this, R.array.planner_options, android.R.layout.simple_spinner_item);
        adapterr.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        planSpinner.setAdapter(adapterr);
        planSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(@SuppressWarnings("unused") final AdapterView<?> parent,
                                       @SuppressWarnings("unused") final View view,
                                       final int posInt, @SuppressWarnings("unused") final long id) {
                // The first selection callback after the spinner is set up is swallowed and clears
                // the flag. Later picks rebuild the request from the stored endpoints and the
                // chosen optimization. A rebuilt spinner starts on its first entry.
                if (!suppressSpinnerEvent) {
                    String optimization;
                    List<String> argsList = new ArrayList<>();
                    // Resolved coordinates win over text: "-33.44,-70.65" versus "Plaza Italia"
                    // sent as "Plaza+Italia".
                    argsList.add(resolvedFromLatLng == null
                            ? fromText.replace(" ", "+")
                            : resolvedFromLatLng.latitude + "," + resolvedFromLatLng.longitude);
                    argsList.add(resolvedToLatLng == null
                            ? toText.replace(" ", "+")
                            : resolvedToLatLng.latitude + "," + resolvedToLatLng.longitude);
                    // Position to name: 1 cost, 2 transfers, 3 co2, 4 calories, anything else
                    // quick; the order is tied to the entries of R.array.planner_options.
                    switch (posInt) {
                        case 1:
                            optimization = "cost";
                            break;
                        case 2:
                            optimization = "transfers";
                            break;
                        case 3:
                            optimization = "co2";
                            break;
                        case 4:
                            optimization = "calories";
                            break;
                        default:
                            optimization = "quick";
                            break;
                    }
                    argsList.add(optimization);
                    // Mode names follow the three fixed arguments.
                    addTransportModes(argsList);
                    // A new task per request, since one AsyncTask instance runs only once.
                    new RouteFetchTask().execute(argsList.toArray(
                            new String[argsList.size()]));
                } else {
                    // Clears the flag so the next selection queries.
                    suppressSpinnerEvent = false;
                }
            }
            @Override
            public void onNothingSelected(@SuppressWarnings("unused") final AdapterView<?> parent) {
            }
        });
        resultsList = findViewById(R.id.planner_results_list);
        resultsAdapter = new RouteAdapter(this, result);
        // Only a real route list gets the click listener, so the single no-info row does not open
        // a route.
        if (result.length > 0) {
            resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(@SuppressWarnings("unused") AdapterView<?> parent,
                                        final View view,
                                        @SuppressWarnings("unused") int position,
                                        @SuppressWarnings("unused") long id) {
                    // The tapped row's view tag carries the route index.
                    routeItemOnClick(view);
                }
            });
        }
        // An empty result shows one row with noInfoText.
        if (result.length == 0) {
            resultsList.setAdapter(new ArrayAdapter<>(PlannerActivity.this,
                    android.R.layout.simple_list_item_1, new String[] { noInfoText }));
        } else {
            resultsList.setAdapter(resultsAdapter);
        }
    }

    /**
     * Replaces the routes and the list in place, keeping layout, spinner and checkboxes.
     * Re-queries use it, and so does the toggle handler with an empty array when every mode is
     * off.
     */
    private void updateResults(final Route[] result) {
        this.routes = result;
        // New adapter over the new array; routeIndex and later moves refer to this array.
        resultsAdapter = new RouteAdapter(PlannerActivity.this, routes);
        // As in showResults, only a list of routes can be clicked.
        resultsList.setOnItemClickListener(result.length == 0 ? null : (parent, view, position, id) -> routeItemOnClick(view));
        if (result.length == 0) {
            resultsList.setAdapter(new ArrayAdapter<>(PlannerActivity.this,
                    android.R.layout.simple_list_item_1, new String[] { noInfoText }));
        } else {
            resultsList.setAdapter(resultsAdapter);
        }
    }

    /**
     * Updates about every 30 s (30000 ms), never faster than every 3 s, at high accuracy.
     */
    private LocationRequest createLocationRequest() {
        LocationRequest request = new LocationRequest();
        request.setInterval(TimeUnit.SECONDS.toMillis(30));
        request.setFastestInterval(TimeUnit.SECONDS.toMillis(3));
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return request;
    }

    /* Asks for the fine location permission, first explaining why when needed. */
    private void requestLocationPermission(final int permissionCode) {
        // The explanation dialog appears only when the platform says a rationale should be shown;
        // its confirm button then asks for the permission.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            PermissionExplanationDialog dialog = new PermissionExplanationDialog();
            dialog.message = getText(R.string
                    .permission_location_message_explanation).toString();
            dialog.listener = new PermissionExplanationDialog.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    requestLocationPermissions(permissionCode);
                }
            };
            // Tag under which the dialog fragment is added.
            dialog.show(getSupportFragmentManager(), "Requesting location permission");
        } else {
            requestLocationPermissions(permissionCode);
        }
    }

    /**
     * The code comes back as requestCode in onRequestPermissionsResult: 200 fills the destination
     * and 201 the origin.
     */
    private void requestLocationPermissions(final int permissionCode) {
        ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                permissionCode);
    }

    /**
     * Keeps lastLocation at the latest non-null fix of each batch. On the first fix since
     * locationReceived was cleared, it refits the map camera to include the user, if the map has
     * finished loading.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            for (Location location : locationResult.getLocations()) {
                // Null fixes leave the stored location as it was.
                if (location != null) {
                    lastLocation = location;
                }
                // Checked per fix, so only the first fix of the first batch refits.
                if (!locationReceived) {
                    locationReceived = true;

                    // Without a map fragment nothing moves, and locationReceived stays set either
                    // way.
                    SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.main_map);
                    if (mapFragment != null) {
                        mapFragment.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap map) {
                                // Before the first idle nothing moves here; the idle listener then
                                // fits with lastLocation.
                                if (mapLoaded) {
                                    if (lastLocation == null) {
                                        map.moveCamera(CameraUpdateFactory.newLatLngBounds(currentRoute.bounds, 100));
                                    } else {
                                        Route route = currentRoute;
                                        Location location = lastLocation;
                                        LatLngBounds newBounds;
                                        if (location == null) {
                                            newBounds = route.bounds;
                                        } else {
                                            double minLatitude = Math.min(
                                                    Math.min(route.origin.latitude,
                                                            route.destination.latitude),
                                                    lastLocation.getLatitude());
                                            double minLongitude = Math.min(
                                                    Math.min(route.origin.longitude,
                                                            route.destination.longitude),
                                                    lastLocation.getLongitude());
                                            double maxLatitude = Math.max(
                                                    Math.max(route.origin.latitude,
                                                            route.destination.latitude),
                                                    lastLocation.getLatitude());
                                            double maxLongitude = Math.max(
                                                    Math.max(route.origin.longitude,
                                                            route.destination.longitude),
                                                    lastLocation.getLongitude());
                                            newBounds = new LatLngBounds(
                                                    new LatLng(minLatitude,
                                                            minLongitude),
                                                    new LatLng(maxLatitude,
                                                            maxLongitude));
                                        }
                                        map.moveCamera(CameraUpdateFactory.newLatLngBounds(newBounds, 100));
                                    }
                                }
                            }});
                    }
                }
            }
        }
    };

    /**
     * Without the permission nothing is registered and the flag stays false, so onResume tries
     * again.
     */
    private void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
            locationUpdatesActive = true;
        }
    }

    /**
     * Hides the rental row unless the "show_bike_rentals" preference is true, with hidden as the
     * default. Mode flag 2 keeps its value even while the row is hidden.
     */
    private void updateBikeRentalVisibility() {
        View layout = findViewById(R.id.layout_bike_rental);
        SharedPreferences preferences = getSharedPreferences("show_menu_elements", MODE_PRIVATE);
        if (preferences.getBoolean("show_bike_rentals", false)) {
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    /** Sets the container so that, if tapped, the keyboard is always hidden. */
    private void bindContainerTouch() {
        // Hides the keyboard on any touch; returning false lets the touch go on to the other
        // handlers.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, @SuppressWarnings("unused") MotionEvent motion) {
                InputMethodManager inputMethodManager = (InputMethodManager)
                        view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(
                        view.getWindowToken(), 0);
                return false;
            }
        });
    }

    /**
     * Called after each layout holding the boxes is set, since a new layout starts from its own
     * defaults.
     */
    private void syncCheckBoxes() {
        CheckBox checkBox;
        checkBox = findViewById(R.id.planner_bus);
        checkBox.setChecked(transportModes[0]);
        checkBox = findViewById(R.id.planner_bike);
        checkBox.setChecked(transportModes[1]);
        checkBox = findViewById(R.id.planner_rental);
        checkBox.setChecked(transportModes[2]);
        checkBox = findViewById(R.id.planner_taxi);
        checkBox.setChecked(transportModes[3]);
    }

    /* Interface methods */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Logs the error code and tells the user in a snackbar.
        Log.e(TAG, "Google Places API connection failed with error code: " +
                result.getErrorCode());

        Snackbar.make(findViewById(R.id.planner_container_layout), "Error al conectarse a Google.", Snackbar.LENGTH_LONG).show();
    }

    /**
     * Appends mode names after the first three arguments. Bus and rental combine: both give
     * rent_transit, bus alone transit, rental alone bicycle_rent. Bike adds bicycle and taxi adds
     * taxi. Example: flags {true, true, false, true} add transit, bicycle, taxi.
     */
    final void addTransportModes(List<String> list) {
        if (transportModes[0]) {
            if (transportModes[2]) {
                list.add("rent_transit");
            } else {
                list.add("transit");
            }
        } else {
            if (transportModes[2]) {
                list.add("bicycle_rent");
            }
        }
        if (transportModes[1]) {
            list.add("bicycle");
        }
        if (transportModes[3]) {
            list.add("taxi");
        }
        // Relies on exactly three arguments before the call: if no mode was added, transit is
        // forced, and the bus flag and checkbox are turned on to match.
        if (list.size() <= 3) {
            list.add("transit");
            transportModes[0] = true;
            CheckBox checkBox = findViewById(R.id.planner_bus);
            checkBox.setChecked(true);
        }
    }

    /**
     * Flips the flag named by the view's tag without sending a request; the tag must parse as 0 to
     * 3.
     */
    public void checkButtonModeOnClick(final View view) {
        int index = Integer.parseInt(view.getTag().toString());
        transportModes[index] = !transportModes[index];
    }

    /**
     * A left swipe moves to the route with the lower index.
     */
    @Override
    final void onSwipeLeft() {
        maybeChangeToLeftRoute(null);
    }

    /**
     * A right swipe moves to the route with the higher index.
     */
    @Override
    final void onSwipeRight() {
        maybeChangeToRightRoute(null);
    }

    /**
     * Switches to route on the left.
     * @param view the clicked arrow, or null when called from a swipe.
     */
    public void maybeChangeToLeftRoute(final View view) {
        // At index 0 nothing happens; the view argument is unused, so swipes pass null.
        if(routeIndex - 1 >= 0) {
            routeIndex--;
            showRoute(routes[routeIndex], routeIndex);
        }
    }

    /**
     * Moves to the next route and redraws it. With 3 routes, index 1 goes to 2, and at 2 nothing
     * happens.
     */
    public void maybeChangeToRightRoute(final View view) {
        if(routeIndex + 1 < routes.length) {
            routeIndex++;
            showRoute(routes[routeIndex], routeIndex);
        }
    }

    @Override
    public void onActivityResult(final int requestInt,
                                 final int resultInt, final Intent intent) {
        // 1000 is the code showPlannerPicker uses. On RESULT_OK each of the "from" and "to" extras
        // replaces its field only if present. A replaced field no longer matches a pending
        // favorite name, so its text is sent instead of the favorite's point.
        if(requestInt == 1000) {
            if(resultInt == Activity.RESULT_OK) {
                if(intent.hasExtra("from")) {
                    from.setText(intent.getStringExtra("from"));
                }
                if(intent.hasExtra("to")) {
                    to.setText(intent.getStringExtra("to"));
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the screens: params leaves the activity, the map returns to results, and
        // results return to params.
        if (viewState == TripMode.PARAMS) {// back happens here
            super.onBackPressed();
        } else if (viewState == TripMode.ROUTE_MAP) {
            // Swallows the first spinner callback of the rebuilt results layout so returning does
            // not query again.
            suppressSpinnerEvent = true;
            // Rebuilds the results screen from the stored routes with no request.
            showResults(routes);
            SupportMapFragment mapFragment =
                    (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.main_map);
            // Removes the map fragment from the manager, so lookups by main_map find nothing while
            // results show.
            if (mapFragment != null)
                getSupportFragmentManager().beginTransaction().remove(mapFragment).commit();
        } else if (viewState == TripMode.RESULTS) {
            // Returns to the form, restoring the last submitted texts and the current mode flags.
            suppressSpinnerEvent = true;
            this.setContentView(R.layout.planner_layout_params);
            updateBikeRentalVisibility();
            // Every view reference is looked up again, since the old ones belong to the replaced
            // layout.
            layout = findViewById(R.id.planner_container_layout);
            bindContainerTouch();
            Toolbar toolbar = findViewById(R.id.activity_toolbar);
            toolbar.setLogo(R.drawable.logo_actionbar);
            this.setSupportActionBar(toolbar);
            this.setTitle(R.string.action_planner);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setHomeButtonEnabled(true);
            viewState = TripMode.PARAMS;
            syncCheckBoxes();
            linkModeRows();
            // New fields need the autocomplete adapters attached again, which
            // refreshSuggestionAdapters does.
            from = findViewById(R.id.planner_from);
            to = findViewById(R.id.planner_to);
            from.setText(fromText);
            to.setText(toText);
            refreshSuggestionAdapters();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity starts on the params form.
        this.setContentView(R.layout.planner_layout_params);

        updateBikeRentalVisibility();

        Toolbar toolbar = findViewById(R.id.activity_toolbar);
        toolbar.setLogo(R.drawable.logo_actionbar);
        this.setSupportActionBar(toolbar);

        this.setTitle(R.string.action_planner);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);

        viewState = TripMode.PARAMS;

        // One client for every route request of this screen.
        routeService = TransitClient.getInstance(this, null);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        locationRequest = createLocationRequest();

        // Checks the location settings, then starts the location updates
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        if (locationRequest != null) {
            builder.addLocationRequest(locationRequest);
        }
        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        LocationSettingsRequest settingsRequest = builder.build();
        // Only the success path starts updates here; onResume also calls startLocationUpdates,
        // which checks only the permission.
        settingsClient.checkLocationSettings(settingsRequest)
                .addOnSuccessListener(this, new OnSuccessListener() {
                    @Override
                    public void onSuccess(@SuppressWarnings("unused") final Object result) {
                        startLocationUpdates();
                    }
                });
        // Places client used for address suggestions.
        GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient
                .Builder(this)
                .addApi(com.google.android.gms.location.places.Places.GEO_DATA_API);
        GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
                /*
                    Hands the Google Places API client to the autocomplete
                    adapters while it is connected.
                */
                @Override
                public void onConnectionSuspended(final int reason) {
                    // While suspended, the adapters have no client to query.
                    autocompleteFromGoogle.setApiClient(null);
                    autocompleteToGoogle.setApiClient(null);
                }
                @Override
                public void onConnected(
                        @SuppressWarnings("unused") final Bundle connectionHint) {
                    // Once connected, both adapters can query suggestions.
                    autocompleteFromGoogle.setApiClient(googleApiClient);
                    autocompleteToGoogle.setApiClient(googleApiClient);
                    // Cleared so the next location fix refits the camera.
                    locationReceived = false;
                }
            };
        apiClientBuilder.addConnectionCallbacks(connectionCallbacks);
        googleApiClient = apiClientBuilder.build();
        // The connection finishes later and reports through the callbacks above.
        googleApiClient.connect();

        // Created with no map; showRoute sets one per route.
        mapHelper = new StopMarkerManager(null, null, PlannerActivity.this);

        from = findViewById(R.id.planner_from);
        to = findViewById(R.id.planner_to);
        layout = findViewById(R.id.planner_container_layout);
        bindContainerTouch();

        // Extras pre-fill the fields, each only if present; otherwise the stored texts, empty at
        // start, are used.
        if(getIntent().getExtras() == null) {
            from.setText(fromText);
            to.setText(toText);
        } else {
            if(getIntent().getExtras().containsKey("from")) {
                from.setText(getIntent().getExtras().getString("from"));
            }

            if(getIntent().getExtras().containsKey("to")) {
                to.setText(getIntent().getExtras().getString("to"));
            }
        }

        // The connection callbacks above use these two adapters.
        autocompleteFromGoogle = new PlaceAutocompleteAdapter(this, SANTIAGO_BOUNDS);
        autocompleteToGoogle = new PlaceAutocompleteAdapter(this, SANTIAGO_BOUNDS);
        refreshSuggestionAdapters();

        noInfoText = getResources().getString(R.string.state_no_info);
        // One geocoder per field so the two lookups run apart.
        fromGeocoder = AddressLookup.create(this);
        toGeocoder = AddressLookup.create(this);
        fromLocationIcon = findViewById(R.id.planner_from_current_location);
        toLocationIcon = findViewById(R.id.planner_to_current_location);

        linkModeRows();
    }

    /** Each transport mode row of the params layout toggles its CheckBox. */
    private void linkModeRows() {
        // Each mode row toggles its own checkbox, in flag order 0 to 3.
        linkCheckBoxToRow(R.id.planner_bus, R.id.layout_transporte);
        linkCheckBoxToRow(R.id.planner_bike, R.id.layout_bike);
        linkCheckBoxToRow(R.id.planner_rental, R.id.layout_bike_rental);
        linkCheckBoxToRow(R.id.planner_taxi, R.id.layout_taxi);
    }

    /**
     * Attaches the adapters to the current fields; needed each time the fields are looked up
     * again.
     */
    private void refreshSuggestionAdapters() {
        from.setAdapter(autocompleteFromGoogle);
        autocompleteFromGoogle.notifyDataSetChanged();
        to.setAdapter(autocompleteToGoogle);
        autocompleteToGoogle.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button acts as back, stepping back one screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops location updates when paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Updates are only registered with the permission, so they are only removed with it;
        // clearing the flag lets onResume register them again.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
            locationUpdatesActive = false;
        }
    }

    /**
     * Starts polling for location once permission is granted, and fills the
     * field that asked for the current location.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is not read; the permission is checked again. When granted, updates start
        // and the last known location fills the field for requestCode (200 destination, 201
        // origin); other codes only store the location. When denied, the field is released.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
            fusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener() {
                @Override
                public void onSuccess(Object result) {
                    Location location = (Location) result;
                    lastLocation = location;// last known location stored here
                    if (lastLocation == null) {
                        // No last known location: the waiting field is emptied and enabled again.
                        releaseLocationField(requestCode);
                        return;
                    }
                    // 200 and 201 are the codes used by the destination and origin lookups.
                    switch (requestCode) {
                        case 200:
                            toLocationListener.onLocationChanged(lastLocation);
                            break;
                        case 201:
                            fromLocationListener.onLocationChanged(lastLocation);
                            break;
                    }
                }
            });
        } else {
            releaseLocationField(requestCode);
        }
    }

    /**
     * Gives back the field that asked for the current location (200 "to", 201 "from") when no
     * address can come for it: emptied, enabled and with its location icon shown again.
     */
    private void releaseLocationField(int requestCode) {
        // 200 picks the destination field; any other code picks the origin.
        AutoCompleteTextView field = requestCode == 200 ? to : from;
        field.setEnabled(true);
        field.setText("");
        (requestCode == 200 ? toLocationIcon : fromLocationIcon).setVisibility(View.VISIBLE);
    }

    /**
     * The Places client is connected in onCreate and let go here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the Places client connected in onCreate.
        googleApiClient.disconnect();
    }

    /**
     * Resumes polling for location if it is not active.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Registers again after onPause removed the updates, or after an earlier try without
        // permission.
        if (!locationUpdatesActive) {
            startLocationUpdates();
        }
    }

    /**
     * Mode toggle on the results screen: flips the flag named by the view's tag and queries again
     * with the spinner's current optimization; with every mode off it shows the no-info row
     * instead.
     */
    public void paramsChangeOnClick(final View view) {
        int index = Integer.parseInt(view.getTag().toString());
        transportModes[index] = !transportModes[index];
        boolean anySelected = false;
        // Stops at the first true flag; anySelected ends true if any flag is set.
        for(boolean b : transportModes) {
            anySelected |= b;
            if(anySelected) {
                break;
            }
        }
        if(!anySelected) {
            // An empty array gives the no-info row and no click listener.
            updateResults(new Route[]{});
        } else {
            String optimization;
            List<String> argsList = new ArrayList<>();
            // The same endpoint choice as the spinner handler: resolved coordinates, else the
            // stored text with '+' for spaces.
            argsList.add(resolvedFromLatLng == null
                    ? fromText.replace(" ", "+")
                    : resolvedFromLatLng.latitude + "," + resolvedFromLatLng.longitude);
            argsList.add(resolvedToLatLng == null
                    ? toText.replace(" ", "+")
                    : resolvedToLatLng.latitude + "," + resolvedToLatLng.longitude);

            // Read from the results layout now on screen.
            Spinner spinner = findViewById(R.id.planner_spinner);
            int posInt = spinner.getSelectedItemPosition();

            switch (posInt) {
                case 1:
                    optimization = "cost";
                    break;
                case 2:
                    optimization = "transfers";
                    break;
                case 3:
                    optimization = "co2";
                    break;
                case 4:
                    optimization = "calories";
                    break;
                default:
                    optimization = "quick";
                    break;
            }
            argsList.add(optimization);
            // At least one flag is on here and every flag adds a name, so the transit fallback
            // never triggers on this path.
            addTransportModes(argsList);
            new RouteFetchTask().execute(argsList.toArray(
                    new String[argsList.size()]));
        }
    }

    /**
     * Fills the origin with the reverse-geocoded last known location. Without the permission it
     * asks with code 201, and onRequestPermissionsResult finishes the lookup.
     */
    public void retrieveCurrentLocationFrom(final View view) {
        // The field shows the loading text and stays disabled until the reverse geocode listener
        // fills it and enables it again.
        // Without a location or the permission, releaseLocationField gives it back instead.
        from.setText("");
        // The icon stays hidden until the lookup ends one way or the other.
        fromLocationIcon.setVisibility(View.INVISIBLE);
        from.setText(R.string.loading);
        from.setEnabled(false);
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // A null last location gives the field back empty.
            fusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener() {
                @Override
                public void onSuccess(Object result) {
                    Location location = (Location) result;
                    if (location != null) {
                        lastLocation = location;// last known location stored here
                        fromLocationListener.onLocationChanged(lastLocation);
                    } else {
                        releaseLocationField(201);
                    }
                }
            });
        } else {
            // Code 201 sends the permission result to the origin field.
            requestLocationPermission(201);
        }
    }

    /**
     * Destination counterpart of retrieveCurrentLocationFrom, using code 200.
     */
    public void retrieveCurrentLocationTo(final View view) {
        to.setText("");
        // Hidden while the lookup runs; the geocoder listener or releaseLocationField shows it
        // again.
        toLocationIcon.setVisibility(View.INVISIBLE);
        to.setText(R.string.loading);
        to.setEnabled(false);
        // With the permission the last known location is read at once; a null result gives the
        // field back empty.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener() {
                @Override
                public void onSuccess(Object result) {
                    Location location = (Location) result;
                    if (location != null) {
                        lastLocation = location;// last known location stored here
                        toLocationListener.onLocationChanged(lastLocation);
                    } else {
                        releaseLocationField(200);
                    }
                }
            });
        } else {
            // Code 200 sends the permission result to the destination field.
            requestLocationPermission(200);
        }
    }

    public void routeItemOnClick(final View view) {
        // The row's tag must hold the route index as text.
        int index = Integer.parseInt(view.getTag().toString());
        // Stored so swipes and arrows continue from the tapped route.
        routeIndex = index;
        showRoute(resultsAdapter.getItem(index), index);
    }

    /**
     * Submit button that grabs the addresses or favorite coordinates written
     * in the text fields and sends them to the results list state.
     * @param view the clicked button
     */
    public void sendPlannerParams(final View view) {
        // Builds the request from the fields and starts it, or shows a snackbar when either field
        // is empty.
        String optimization;
        List<String> argsList = new ArrayList<>();
        // Stored for later re-queries and for restoring the form on back.
        fromText = from.getText().toString();
        // A favorite's point is sent only while the text still equals its name. Example: favorite
        // "Home" picked, then edited to "Home 2", sends "Home+2". The pending point is cleared
        // once sent, so a second submit of "Home" sends the text.
        if (pendingFromLatLng != null && fromText.equals(pendingFromName)) {
            argsList.add(pendingFromLatLng.latitude + "," + pendingFromLatLng.longitude);
            resolvedFromLatLng = pendingFromLatLng;
            pendingFromLatLng = null;
        } else {
            argsList.add(fromText.replace(" ", "+"));
            resolvedFromLatLng = null;
        }
        toText = to.getText().toString();
        if (pendingToLatLng != null && toText.equals(pendingToName)) {
            argsList.add(pendingToLatLng.latitude + "," + pendingToLatLng.longitude);
            resolvedToLatLng = pendingToLatLng;
            pendingToLatLng = null;
        } else {
            argsList.add(toText.replace(" ", "+"));
            resolvedToLatLng = null;
        }
        // A submit always starts with quick, matching the first entry the rebuilt spinner shows.
        optimization = "quick";

        argsList.add(optimization);
        // Runs before the emptiness check, so with no mode chosen it turns transit on even when
        // the submit is then refused.
        addTransportModes(argsList);
        // Both endpoints are required; an empty one shows a snackbar and sends nothing.
        if (TextUtils.isEmpty(fromText) || TextUtils.isEmpty(toText)) {
            Snackbar.make(findViewById(R.id.planner_container_layout), "Se requieren ambas direcciones", Snackbar.LENGTH_LONG).show();
        } else {
            new RouteFetchTask().execute(argsList.toArray(
                    new String[argsList.size()]));
        }
    }

    public void showFavoritesDialog(final View view) {
        // A tag of "to" targets the destination; any other tag targets the origin.
        boolean sender = true;
        String title = getResources().getString(R.string.planner_choose_favorite_from);
        if (view.getTag().toString().equals("to")) {
            title = getResources().getString(R.string.planner_choose_favorite_to);
            sender = false;
        }

        FavoritesDialog dialog = new FavoritesDialog();
        dialog.title = title;
        final boolean fromSelected = sender;
        dialog.listener = new FavoritesDialog.OnFavoriteSelectedListener() {
            @Override
            public void onFavoriteSelected(FavoriteItem item) {
                if (fromSelected) {
                    from.setText(item.name);
                    // These coordinates stay set when the text is edited afterwards. The next
                    // submit sends them while the field still holds the favorite's name.
                    pendingFromLatLng = item.location;
                    pendingFromName = item.name;
                } else {
                    // Destination counterpart of the origin branch: the field shows the name and
                    // its point waits for the next submit.
                    to.setText(item.name);
                    pendingToLatLng = item.location;
                    pendingToName = item.name;
                }
            }
        };
        // Tag under which the favorites dialog fragment is added.
        dialog.show(getSupportFragmentManager(), "fragment_show_favorites");
    }

    /**
     * Reverse-geocodes a location into the "to" field, re-enabling it and
     * showing its location icon again when done.
     */
    private LocationListener toLocationListener = new LocationListener() {
        // Reverse-geocodes the location asynchronously. Either outcome enables the destination
        // field and shows its icon; a failed lookup empties the field.
        @Override
        public void onLocationChanged(final Location location) {
            toGeocoder.reverseGeocode(location.getLatitude(),
                    location.getLongitude(),
                    new AddressLookup.AddressListener() {
                        @Override
                        public void onFound(final String address) {
                            to.setEnabled(true);
                            to.setText(address);
                            toLocationIcon.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onNotFound() {
                            to.setEnabled(true);
                            to.setText("");
                            // The exception is created only to print a stack trace with the
                            // coordinates; it is not thrown.
                            new Exception("Error while retrieving address for coordinates " +
                                    location).printStackTrace();
                            toLocationIcon.setVisibility(View.VISIBLE);
                        }
                    }
            );

        }
    };
    /**
     * Origin counterpart of toLocationListener: it fills the origin field with the address, or
     * empties it when none is found.
     */
    private LocationListener fromLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            fromGeocoder.reverseGeocode(location.getLatitude(),
                    location.getLongitude(),
                    new AddressLookup.AddressListener() {
                        @Override
                        public void onFound(final String address) {
                            from.setEnabled(true);
                            from.setText(address);
                            fromLocationIcon.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onNotFound() {
                            from.setEnabled(true);
                            from.setText("");
                            new Exception("Error while retrieving address for coordinates " +
                                    location).printStackTrace();
                            fromLocationIcon.setVisibility(View.VISIBLE);
                        }
                    }
            );

        }
    };

    public void showPlannerPicker(final View view) {
        // The local names hide the fields of the same names, so the stored submit texts stay
        // unchanged.
        String fromText = from.getText().toString();
        String toText = to.getText().toString();
        Intent intent = new Intent(PlannerActivity.this, PlannerPickerActivity.class);
        intent.putExtra("from", fromText);
        intent.putExtra("to", toText);
        // The result arrives in onActivityResult under code 1000.
        startActivityForResult(intent, 1000);
    }
}
