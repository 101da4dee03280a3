/*
 * Drives the main transit map screen: it restores the last camera from shared preferences, follows
 * the device location through the fused location client and reverse-geocodes each fix for the user
 * marker, and routes marker taps to stop, favorite and bike rental dialogs. Tapping a stop opens a
 * bottom panel whose lines and arrival times GetBusStopBusesTask fetches, first once for the line
 * list and then every 30 seconds through runnable on handler. Picking a line from that panel hands
 * it to the BusLineTracker, shows it in one of three slots and switches the shared MapActivity
 * state to STOP_MODE. The SelectionMode stored in mapState decides what resetMapState and
 * refreshMapMode undo, and updateCamera uses zoom and mode to decide which layers the
 * MapLayerManager keeps. onMapReady relies on the location client and preferences that onCreate
 * builds.
 */
package cl.uc.buzz.dialog;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cl.uc.buzz.MapActivity;
import cl.uc.buzz.R;
import cl.uc.buzz.activities.PlannerActivity;
import cl.uc.buzz.activities.TabActivity;
import cl.uc.buzz.db.DatabaseHelper;
import cl.uc.buzz.dialogs.BikeRentalDialog;
import cl.uc.buzz.dialogs.FavoriteMarkerDialog;
import cl.uc.buzz.dialogs.FavoritesDialog;
import cl.uc.buzz.dialogs.PermissionExplanationDialog;
import cl.uc.buzz.favorites.FavoriteDatabase;
import cl.uc.buzz.favorites.FavoriteItem;
import cl.uc.buzz.favorites.FavoriteType;
import cl.uc.buzz.map.MapLayerManager;
import cl.uc.buzz.views.FavoriteImageButton;
import cl.uc.buzz.views.adapters.IncomingBusAdapter;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import model.BikeRental;
import model.BusArrival;
import model.BusLine;
import model.MapOption;
import model.SelectionMode;

import app.transit.BaseMapFragment;
import app.transit.BusLineTracker;
import app.transit.DatabaseConnector;
import app.transit.GeoDistance;
import app.transit.LocationUtils;
import app.transit.StopInfoWindowAdapter;
import app.transit.TransitClient;

public final class MainMapFragment extends BaseMapFragment implements BusLineTracker.DismissListener {
   /**
    * Preference keys for the camera target and zoom; updateCamera writes them on every camera
    * change and onMapReady reads them back to restore the view.
    */
   private static final String LAST_LOCATION_LAT = "last_location_lat";
   private static final String LAST_LOCATION_LNG = "last_location_lng";
   private static final String LAST_LOCATION_ZOOM = "last_location_zoom";
   /**
    * Shared selection state from MapActivity.getInstance(), assigned in onCreateView; its
    * SelectionMode drives resetMapState, refreshMapMode and updateCamera.
    */
   public MapActivity mapState;
   private boolean firstLaunch = true;
   /**
    * True while the camera should track the user: the position button sets it, and so does
    * GeocodeTask after it recenters; updateCamera clears it when the camera target leaves the last
    * fix, and so do refreshMap and moveCameraTo.
    */
   private boolean followLocation;
   /**
    * Handler bound to the thread that built the fragment, on which runnable polls the open stop;
    * showStop and hideStopPanel remove pending posts so only one polling loop runs.
    */
   public Handler handler = new Handler();
   SharedPreferences lastLocationPrefs;
   private LocationRequest locationRequest;
   /**
    * String flag passed as the second task argument; "true" makes the next poll fetch the stop's
    * line list, and runnable sets it to "false" after each run so later polls fetch arrivals only.
    */
   private String firstRequest = "true";
   /**
    * Built in onCreate; used by onResume, onPause, the position button and the permission result
    * handler.
    */
   FusedLocationProviderClient locationClient;
   public MapCallback mapCallback;
   public FavoriteSelectionListener favoriteListener;
   /**
    * Receives the periodic location updates registered in onResume and under request code 100.
    */
   private LocationCallback locationCallback = new LocationCallback() {
      @Override
      public final void onLocationResult(LocationResult result) {
         if (result != null) {
            // The last entry of the batch is the newest fix; an empty batch sets lastLocation to
            // null, which makes GeocodeTask skip both the lookup and the user marker update.
            int size = result.getLocations().size();
            MainMapFragment.this.lastLocation = size == 0 ? null : result.getLocations().get(size - 1);
            // FALSE means the camera moves only if followLocation is already true.
            new MainMapFragment.GeocodeTask().execute(new Boolean[]{Boolean.FALSE});
         }
      }
   };
   /**
    * Polls the selected stop: each run, while the network is up, starts a GetBusStopBusesTask for
    * the selected marker and reposts itself 30 seconds later. When offline it does not repost, so
    * the loop ends, and the map state is reset.
    */
   public Runnable runnable = new Runnable() {
      @Override
      public final void run() {
         if (LocationUtils.isNetworkConnected(MainMapFragment.this.activity)) {
            Marker selectedMarker = MainMapFragment.this.mapMarkers.getSelectedMarker();
            int index = MainMapFragment.this.mapMarkers.getSelectedLineIndex();
            if (selectedMarker != null) {
               // "true" when the selected line is the first entry of one of the tracked line stop lists
               String lineTracked = "false";
               if (MainMapFragment.this.mapState != null) {
                  // For example, with index 4 and lists [7, 2] and [4, 9], the second list's first
                  // entry matches and the loop stops; empty or null lists are skipped.
                  Iterator lists = MainMapFragment.this.mapState.getLineStopLists().iterator();

                  while(true) {
                     if (!lists.hasNext()) {
                        break;
                     }

                     List stops = (List)lists.next();
                     if (stops != null && !stops.isEmpty()) {
                        Integer first = (Integer)stops.get(0);
                        if (first != null && first == index) {
                           lineTracked = "true";
                           break;
                        }
                     }
                  }
               }

               // Argument order is stop id (the marker title), first-request flag, index and
               // tracked flag, the layout that GetBusStopBusesTask.doInBackground reads.
               new MainMapFragment.GetBusStopBusesTask().execute(new String[]{selectedMarker.getTitle(), MainMapFragment.this.firstRequest, String.valueOf(index), lineTracked});
            }

            // Cleared after every run, so only the first run after showStop loads the line list.
            MainMapFragment.this.firstRequest = "false";
            // Reposts this same runnable; the loop ends only through removeCallbacks in showStop
            // and hideStopPanel or through the offline branch.
            MainMapFragment.this.handler.postDelayed(MainMapFragment.this.runnable, 30000L);
         } else {
            // The loading dialog of showStop has no task left to close it.
            MainMapFragment.this.loadingDialog.dismiss();
            LocationUtils.showNoConnectionDialog(MainMapFragment.this.activity);
            // In STOP_PANEL mode this hides the panel, which also removes any pending post of
            // runnable.
            MainMapFragment.this.resetMapState();
         }

      }
   };
   /**
    * Bottom panel with the stop id, name and incoming bus list; showStopPanel shows it and
    * hideStopPanel hides it.
    */
   public LinearLayout stopPanel;
   ListView incomingBusesList;
   /**
    * Latest camera zoom, updated and persisted by updateCamera.
    */
   private float zoomLevel = 17.0F;
   /**
    * Cleared at the start of each initial stop load in GetBusStopBusesTask.
    */
   private HashMap<String, Integer> lineIndexes = new HashMap<>();
   /**
    * Tracks the vehicles of selected lines; built in onCreateView with this fragment as its
    * DismissListener, so its dismissal calls onDismissed.
    */
   public BusLineTracker busLoader;
   private DatabaseConnector db;
   IncomingBusAdapter incomingBusesAdapter;
   private TransitClient transitClient;
   private boolean resumed;
   private ListView bottomList;
   private FloatingActionsMenu actionsMenu;
   /**
    * Shown by showStop and dismissed when the first GetBusStopBusesTask returns or when runnable
    * finds no network.
    */
   private ProgressDialog loadingDialog;
   /**
    * The three slots for selected lines, filled in order by bindSelectedLine; the item click
    * handler allows at most three selected lines.
    */
   View selectedLine1;
   View selectedLine2;
   View selectedLine3;
   FloatingActionButton positionButton;
   StopInfoWindowAdapter infoWindowAdapter;
   public MapLayerManager mapMarkers;

   /**
    * Undoes the UI of the current mode without changing the mode itself, unlike resetMapState;
    * showStop calls it before switching to STOP_PANEL. In STOP_MODE, for example, vehicle tracking
    * stops and the selected marker gets the stop button icon.
    */
   private void refreshMapMode() {
      switch(this.mapState.getMode()) {
      case STOP_PANEL:
         this.hideStopPanel();
         break;
      case STOP_MODE:
         this.showStopMode();
         break;
      case LINE_LIST:
         this.bottomList.setVisibility(View.GONE);
         break;
      default:
         break;
      }

   }

   /**
    * Opens the stop panel for the marker and restarts polling for it.
    */
   private void showStop(Marker marker) {
      // Cancels any poll for a previously shown stop before a new loop starts at the end of this
      // method.
      this.handler.removeCallbacks(this.runnable);

      TextView stopIdView = (TextView)this.getActivity().findViewById(R.id.stop_id);
      TextView stopNameView = (TextView)this.getActivity().findViewById(R.id.stop_name);
      String stopId = marker.getTitle();
      stopIdView.setText(stopId);
      stopNameView.setText(marker.getSnippet());
      this.mapState.setStopCode(stopId);
      // The marker title must be a key of getStopIdsByCode, or unboxing the missing value throws a
      // NullPointerException.
      int stopCode = this.mapState.getStopIdsByCode().get(stopId);
      // The previously selected stop gets the plain pin icon back before this marker takes its
      // place.
      if (this.mapMarkers.getSelectedMarker() != null) {
         this.mapMarkers.getSelectedMarker().setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_paradero));
      }

      this.mapMarkers.setSelectedMarker(marker);
      // Runs while the old mode is still set, so leaving STOP_MODE stops vehicle tracking and
      // leaving STOP_PANEL hides the old panel before it reopens.
      this.refreshMapMode();
      this.mapState.setMode(SelectionMode.STOP_PANEL);
      this.showStopPanel();
      ((FavoriteImageButton)this.getActivity().findViewById(R.id.favorite_stop_button)).setParams(new FavoriteItem(marker.getPosition(), FavoriteType.STOP, "", stopId, stopCode));
      // The dialog stays until the first GetBusStopBusesTask result or the offline branch of
      // runnable dismisses it.
      this.loadingDialog = new ProgressDialog(this.activity);
      this.loadingDialog.setMessage(this.getResources().getString(R.string.loading));
      this.loadingDialog.show();
      // Reset so the next run fetches the line list for this stop; post runs runnable at once
      // rather than after 30 seconds.
      this.firstRequest = "true";
      this.handler.post(this.runnable);
   }

   /**
    * Leaves line tracking: stops BusLineTracker refreshes, clears vehicle markers and gives the
    * selected stop the btn_paradero icon.
    */
   public final void showStopMode() {
      this.busLoader.stopRefreshing();
      this.mapMarkers.clearVehicleMarkers();
      if (this.mapMarkers.getSelectedMarker() != null) {
         this.mapMarkers.getSelectedMarker().setIcon(BitmapDescriptorFactory.fromResource(R.drawable.btn_paradero));
      }

   }

   /**
    * The position button and action menu are hidden while the panel is visible; hideStopPanel
    * restores both.
    */
   public final void showStopPanel() {
      this.positionButton.setVisibility(View.GONE);
      this.actionsMenu.setVisibility(View.GONE);
      this.stopPanel.setVisibility(View.VISIBLE);
   }

   public final void hideBottomList() {
      this.bottomList.setVisibility(View.GONE);
   }

   /**
    * Zooms the camera in one step and stops location following; called after stop updates and when
    * the tracker is dismissed. Before the map is ready it does nothing.
    */
   public final void refreshMap() {
      if (this.map != null) {
         this.map.moveCamera(CameraUpdateFactory.zoomIn());
         this.followLocation = false;
      }

   }

   @Override
   public final void onDismissed() {
      Log.d("MainMapFragment", "onBusLineDone#");
      this.refreshMap();
   }

   /**
    * Returns to SelectionMode.NONE from any of the three listed modes and undoes that mode's UI;
    * any other mode is left as it is.
    */
   public final void resetMapState() {
      switch(this.mapState.getMode()) {
      case STOP_PANEL:
         this.mapState.setMode(SelectionMode.NONE);
         this.hideStopPanel();
         break;
      case STOP_MODE:
         this.mapState.setMode(SelectionMode.NONE);
         this.showStopMode();
         break;
      case LINE_LIST:
         this.mapState.setMode(SelectionMode.NONE);
         this.hideBottomList();
         break;
      default:
         break;
      }

   }

   /**
    * Inflates the layout, wires the stop panel's line list, the floating buttons and the favorites
    * dialog, builds the shared helpers and, when Play services are available, sets the map up
    * asynchronously. The listeners registered in onMapReady exist only after the map has been
    * delivered.
    */
   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);
      View contentView = inflater.inflate(R.layout.main_map_fragment, container, false);
      this.bottomList = (ListView)contentView.findViewById(R.id.bottom_list);
      this.stopPanel = (LinearLayout)contentView.findViewById(R.id.bus_stop_view);
      this.selectedLine1 = contentView.findViewById(R.id.selected_line_1);
      this.selectedLine2 = contentView.findViewById(R.id.selected_line_2);
      this.selectedLine3 = contentView.findViewById(R.id.selected_line_3);
      this.incomingBusesList = (ListView)contentView.findViewById(R.id.incoming_buses_list);
      this.incomingBusesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final BusLine line = MainMapFragment.this.incomingBusesAdapter.getItem(position);
            if (LocationUtils.isNetworkConnected(MainMapFragment.this.activity)) {
               // With three lines already selected the tap only shows a message; a line that is
               // already selected is ignored.
               if (MainMapFragment.this.mapState.getSelectedCount() >= 3) {
                  Snackbar.make(MainMapFragment.this.getActivity().findViewById(R.id.main_map), "Puede seleccionar hasta 3 l\u00edneas a la vez", Snackbar.LENGTH_LONG).show();
               } else if (!MainMapFragment.this.mapState.isLineSelected(line)) {
                  // The adapter's selectedIndex becomes the third RouteLoadTask argument.
                  int index = MainMapFragment.this.incomingBusesAdapter.selectedIndex;
                  MainMapFragment.this.busLoader.stopRefreshing();
                  Marker selectedMarker = MainMapFragment.this.mapMarkers.getSelectedMarker();
                  // The selected stop marker is replaced by a copy with the pin_paradero_actual
                  // icon; the old marker is removed and the copy becomes the selected marker.
                  MarkerOptions options = new MarkerOptions().title(selectedMarker.getTitle())
                        .position(selectedMarker.getPosition()).snippet(selectedMarker.getSnippet())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_paradero_actual));
                  Marker marker = MainMapFragment.this.map.addMarker(options);
                  selectedMarker.remove();
                  MainMapFragment.this.mapMarkers.setSelectedMarker(marker);
                  // All slots are hidden and rebuilt; selectedCount is read before the new line is
                  // added to the tracker store, so 0 puts it in slot 1, 1 puts it in slot 2 after
                  // the first existing line, and 2 puts it in slot 3 after the first two.
                  MainMapFragment.this.selectedLine1.setVisibility(View.GONE);
                  MainMapFragment.this.selectedLine2.setVisibility(View.GONE);
                  MainMapFragment.this.selectedLine3.setVisibility(View.GONE);

                  final View lineView;
                  int selectedCount = MainMapFragment.this.mapState.getSelectedCount();
                  if (selectedCount == 0) {
                     MainMapFragment.this.bindSelectedLine(MainMapFragment.this.selectedLine1, line);
                     lineView = MainMapFragment.this.selectedLine1;
                  } else if (selectedCount == 1) {
                     MainMapFragment.this.bindSelectedLine(MainMapFragment.this.selectedLine1, MainMapFragment.this.mapState.getSelectedLines().get(0));
                     MainMapFragment.this.bindSelectedLine(MainMapFragment.this.selectedLine2, line);
                     lineView = MainMapFragment.this.selectedLine2;
                  } else {
                     MainMapFragment.this.bindSelectedLine(MainMapFragment.this.selectedLine1, MainMapFragment.this.mapState.getSelectedLines().get(0));
                     MainMapFragment.this.bindSelectedLine(MainMapFragment.this.selectedLine2, MainMapFragment.this.mapState.getSelectedLines().get(1));
                     MainMapFragment.this.bindSelectedLine(MainMapFragment.this.selectedLine3, line);
                     lineView = MainMapFragment.this.selectedLine3;
                  }

                  BusLineTracker tracker = MainMapFragment.this.busLoader;
                  // Once the tracker resolves the route name, this fills the direction text of the
                  // new line's slot, replacing the direction that bindSelectedLine set.
                  BusLineTracker.RouteNameCallback callback = new BusLineTracker.RouteNameCallback() {
                     @Override
                     public final void onNameResolved(String name) {
                        ((TextView)lineView.findViewById(R.id.line_direction)).setText(name);
                     }
                  };
                  // Route arguments: line name, line id as text and the adapter's selected index.
                  String[] params = {line.name, "" + line.id, String.valueOf(index)};
                  // Tracker fields are set directly before the load: a progress dialog is shown,
                  // old vehicle markers are cleared and the line is added to the tracker store.
                  tracker.dialogShown = false;
                  tracker.pendingRefresh = true;
                  tracker.progressDialog = new ProgressDialog(tracker.context);
                  tracker.progressDialog.setMessage(tracker.context.getString(cl.uc.common.R.string.loading));
                  tracker.progressDialog.show();
                  tracker.busData.clearVehicleMarkers();
                  tracker.store.addSelectedLine(line);
                  tracker.new RouteLoadTask(callback).execute(params);
                  // Hiding the panel also removes pending polls for the stop.
                  MainMapFragment.this.hideStopPanel();
                  // The map now follows the tracked lines around the stop.
                  MainMapFragment.this.mapState.setMode(SelectionMode.STOP_MODE);
               }
            } else {
               // A tap while offline shows the no-connection dialog and drops back to
               // SelectionMode.NONE.
               LocationUtils.showNoConnectionDialog(MainMapFragment.this.activity);
               MainMapFragment.this.resetMapState();
            }

         }
      });
      // mapState and db come from getInstance calls, and the MapLayerManager is built from both.
      this.mapState = MapActivity.getInstance();
      this.db = DatabaseConnector.getInstance(new DatabaseHelper(this.activity));
      this.mapMarkers = new MapLayerManager(this.db, this.mapState, this.activity);
      // The transit client is kept when this fragment's view is created again.
      if (this.transitClient == null) {
         this.transitClient = TransitClient.getInstance(this.getActivity(), this.db);
      }

      this.busLoader = new BusLineTracker(this.transitClient, this.mapMarkers, this.mapState, this.activity, this);
      // The string arrays must hold at least three bus entries and four bike entries, which are
      // matched by position to the icons below.
      String[] busOptions = this.getResources().getStringArray(R.array.map_bus_elements);
      String[] bipOptions = this.getResources().getStringArray(R.array.map_bike_elements);
      this.mapState.setBusOptions(new MapOption[]{new MapOption(busOptions[0], R.drawable.btn_bip), new MapOption(busOptions[1], R.drawable.icon_metro), new MapOption(busOptions[2], R.drawable.btn_paradero)});
      this.mapState.bikeOptions = new MapOption[]{new MapOption(bipOptions[0], R.drawable.icon_estacionamiento), new MapOption(bipOptions[1], R.drawable.icon_taller), new MapOption(bipOptions[2], R.drawable.icon_arriendo), new MapOption(bipOptions[3], R.drawable.ic_ciclovias)};
      this.actionsMenu = (FloatingActionsMenu)contentView.findViewById(R.id.menu_fab);
      this.positionButton = (FloatingActionButton)contentView.findViewById(R.id.position_button);
      this.positionButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View v) {
            // Set first so that the GeocodeTask started below, or after the permission grant,
            // recenters the map and keeps following.
            MainMapFragment.this.followLocation = true;
            final MainMapFragment fragment = MainMapFragment.this;
            // Only an attached, visible fragment reacts; otherwise the click changes nothing but
            // followLocation.
            if (fragment.isAdded() && !fragment.isHidden() && fragment.getActivity() != null) {
               // Without fine location the request goes out with code 101. An explanation dialog
               // comes first when the second check returns true. onRequestPermissionsResult
               // handles code 101.
               if (ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                  if (ActivityCompat.shouldShowRequestPermissionRationale(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                     PermissionExplanationDialog dialog = new PermissionExplanationDialog();
                     dialog.message = fragment.getResources().getText(R.string.permission_location_message_explanation).toString();
                     dialog.listener = new PermissionExplanationDialog.OnConfirmListener() {
                        @Override
                        public final void onConfirm() {
                           fragment.requestLocationPermission(101);
                        }
                     };
                     dialog.show(fragment.getFragmentManager(), "Requesting location permission");
                  } else {
                     fragment.requestLocationPermission(101);
                  }
               } else {
                  // With permission held, the last known fix replaces lastLocation when it is not
                  // null, and GeocodeTask(TRUE) moves the camera to it at zoom 17; a null fix
                  // keeps the previous lastLocation.
                  fragment.locationClient.getLastLocation().addOnSuccessListener(fragment.getActivity(), new OnSuccessListener() {
                     @Override
                     public final void onSuccess(Object result) {
                        Location location = (Location)result;
                        if (location != null) {
                           fragment.lastLocation = location;
                        }

                        fragment.new GeocodeTask().execute(new Boolean[]{Boolean.TRUE});
                     }
                  });
               }
            }

         }
      });
      // The position button hides while the action menu is open and reappears when it closes.
      this.actionsMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
         @Override
         public final void onMenuExpanded() {
            MainMapFragment.this.positionButton.hide();
         }

         @Override
         public final void onMenuCollapsed() {
            MainMapFragment.this.positionButton.show();
         }
      });
      com.getbase.floatingactionbutton.FloatingActionButton plannerButton = (com.getbase.floatingactionbutton.FloatingActionButton)contentView.findViewById(R.id.action_planner);
      plannerButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View v) {
            MainMapFragment.this.actionsMenu.collapse();
            Intent intent = new Intent(MainMapFragment.this.getActivity(), PlannerActivity.class);
            // Throws IllegalStateException when the fragment is not attached to an activity.
            MainMapFragment.this.startActivity(intent);
         }
      });
      com.getbase.floatingactionbutton.FloatingActionButton favoritesButton = (com.getbase.floatingactionbutton.FloatingActionButton)contentView.findViewById(R.id.action_favorites);
      favoritesButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View v) {
            MainMapFragment.this.actionsMenu.collapse();
            FavoritesDialog dialog = new FavoritesDialog();
            // Picking a favorite first turns on a hidden layer of its type and tells
            // favoriteListener, then centers the camera on it at zoom 17; a STOP favorite also
            // opens the stop whose marker sits exactly at its location.
            dialog.listener = new FavoritesDialog.OnFavoriteSelectedListener() {
               @Override
               public final void onFavoriteSelected(FavoriteItem favorite) {
                  if (favorite.type == FavoriteType.METRO_STATION && !MainMapFragment.this.mapState.metroStationsVisible) {
                     MainMapFragment.this.setMetroVisible(true);
                     if (MainMapFragment.this.favoriteListener != null) {
                        MainMapFragment.this.favoriteListener.onMetroStationSelected();
                     }
                  }

                  if (favorite.type == FavoriteType.STOP) {
                     if (!MainMapFragment.this.mapState.stopsVisible) {
                        MainMapFragment.this.setStopsVisible(true);
                        if (MainMapFragment.this.favoriteListener != null) {
                           MainMapFragment.this.favoriteListener.onStopSelected();
                        }
                     }

                     // Matches only stop markers present at this moment; with no exact match no
                     // panel opens.
                     MainMapFragment.this.selectStopByLocation(favorite.location);
                  }

                  if (favorite.type == FavoriteType.BIP_POINT && !MainMapFragment.this.mapState.bipPointsVisible) {
                     MainMapFragment.this.setBipPointsVisible(true);
                     if (MainMapFragment.this.favoriteListener != null) {
                        MainMapFragment.this.favoriteListener.onBipPointSelected();
                     }
                  }

                  if (favorite.type == FavoriteType.BIKERENTAL && !MainMapFragment.this.mapState.bikeRentalsVisible) {
                     MainMapFragment.this.setBikeRentalsVisible(true);
                     if (MainMapFragment.this.favoriteListener != null) {
                        MainMapFragment.this.favoriteListener.onBikeRentalSelected();
                     }
                  }

                  // Also turns location following off.
                  MainMapFragment.this.moveCameraTo(favorite.location);
               }
            };
            dialog.show(MainMapFragment.this.getFragmentManager(), "fragment_show_favorites");
         }
      });
      // Without Play services the map is never requested, so map, busLoader.map and the map
      // listeners stay unset.
      boolean areGooglePlayServicesAvailable = LocationUtils.checkPlayServices(this.activity);
      if (areGooglePlayServicesAvailable) {
         LocationUtils.showLocationSettingsDialog(this.activity);

         // The map lives in a child fragment with id main_map.
         this.mapFragment = (SupportMapFragment)this.getChildFragmentManager().findFragmentById(R.id.main_map);
         this.mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public final void onMapReady(GoogleMap googleMap) {
               MainMapFragment.this.map = googleMap;
               com.google.android.gms.maps.UiSettings uiSettings = MainMapFragment.this.map.getUiSettings();
               uiSettings.setMapToolbarEnabled(false);

               MainMapFragment.this.mapMarkers.setMap(MainMapFragment.this.map);
               MainMapFragment.this.map.setOnCameraIdleListener(MainMapFragment.this);
               MainMapFragment.this.map.getUiSettings().setMyLocationButtonEnabled(false);
               // Restores the last saved camera; the default latitude, longitude and zoom 11 apply
               // until updateCamera has stored a position.
               MainMapFragment.this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(MainMapFragment.this.lastLocationPrefs.getFloat(LAST_LOCATION_LAT, -33.4746F), MainMapFragment.this.lastLocationPrefs.getFloat(LAST_LOCATION_LNG, -70.6678F)), MainMapFragment.this.lastLocationPrefs.getFloat(LAST_LOCATION_ZOOM, 11.0F)));
               // Simulates a tap on the position button to start the permission and locate flow as
               // soon as the map is ready.
               MainMapFragment.this.positionButton.performClick();

               // A tap on empty map closes only an open stop panel; other modes ignore it.
               MainMapFragment.this.map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                  @Override
                  public final void onMapClick(LatLng point) {
                     if (MainMapFragment.this.mapState.getMode() == SelectionMode.STOP_PANEL) {
                        MainMapFragment.this.hideStopPanel();
                        MainMapFragment.this.mapState.setMode(SelectionMode.NONE);
                     }

                  }
               });

               MainMapFragment.this.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                  @Override
                  public final boolean onMarkerClick(Marker marker) {
                     // Distance from the last fix in whole meters, or -1 when no fix or no marker
                     // position is known; for example 1234.6 m rounds to 1235.
                     long distance;
                     if (MainMapFragment.this.lastLocation != null && marker.getPosition() != null) {
                        Location location = MainMapFragment.this.lastLocation;
                        LatLng position = marker.getPosition();
                        distance = Math.round(GeoDistance.distanceMeters(new LatLng(location.getLatitude(), location.getLongitude()), position));
                     } else {
                        distance = -1L;
                     }

                     // User, temp and favorite place markers all open the PLACE favorite dialog in
                     // the else branch, where the user marker's distance is shown as 0.
                     if (!MainMapFragment.this.mapMarkers.isUserMarker(marker) && !MainMapFragment.this.mapMarkers.isTempMarker(marker) && !MainMapFragment.this.mapMarkers.isRouteMarker(marker, "favorite")) {
                        // Each branch ends by centering on the marker and returning true, except
                        // the last, which hands the tap back to the map.
                        if (MainMapFragment.this.mapMarkers.isMarkerOfType(BikeRental.class, marker)) {
                           // The rental id is parsed from marker.getSnippet(), so that text must be
                           // numeric or parseInt throws.
                           BikeRentalDialog.newInstance(MainMapFragment.this.mapMarkers.rentalInfoById.get(Integer.parseInt(marker.getSnippet()))).show(MainMapFragment.this.getFragmentManager(), "bikeRentalDialog");
                        } else if (MainMapFragment.this.mapMarkers.isMetroMarker(marker)) {
                           FavoriteMarkerDialog dialog = FavoriteMarkerDialog.newInstance(FavoriteType.METRO_STATION, marker, distance, new FavoritesReloader(MainMapFragment.this));
                           dialog.show(MainMapFragment.this.getFragmentManager(), "favoriteableMarkerDialog");
                        } else if (MainMapFragment.this.mapMarkers.isBipMarker(marker)) {
                           FavoriteMarkerDialog dialog = FavoriteMarkerDialog.newInstance(FavoriteType.BIP_POINT, marker, distance, new FavoritesReloader(MainMapFragment.this));
                           dialog.show(MainMapFragment.this.getFragmentManager(), "favoriteableMarkerDialog");
                        } else if (MainMapFragment.this.mapMarkers.isStopMarker(marker) && MainMapFragment.this.mapState.getMode() != SelectionMode.STOP_MODE) {
                           // Stops open only outside STOP_MODE.
                           MainMapFragment.this.showStop(marker);
                        } else {
                           // Returning false lets the map apply its default marker handling, such
                           // as showing the info window; this covers stops tapped in STOP_MODE and
                           // markers of any other kind.
                           return false;
                        }
                     } else {
                        if (MainMapFragment.this.mapMarkers.isUserMarker(marker)) {
                           distance = 0L;
                        }

                        FavoriteMarkerDialog dialog = FavoriteMarkerDialog.newInstance(FavoriteType.PLACE, marker, distance, new FavoritesReloader(MainMapFragment.this));
                        dialog.show(MainMapFragment.this.getFragmentManager(), "favoriteableMarkerDialog");
                     }

                     // Returning true marks the tap as handled, so this camera move takes the
                     // place of the map's default behavior.
                     MainMapFragment.this.moveCameraTo(marker.getPosition());
                     return true;
                  }
               });

               // The tracker draws on the same map once it exists.
               MainMapFragment.this.busLoader.map = MainMapFragment.this.map;
               MainMapFragment.this.infoWindowAdapter = new StopInfoWindowAdapter(MainMapFragment.this.activity, MainMapFragment.this.mapMarkers);
               MainMapFragment.this.map.setInfoWindowAdapter(MainMapFragment.this.infoWindowAdapter);

               // Info window taps: a vehicle opens TabActivity with the selected line id, plate
               // and position as string extras, and a stop opens its panel as a marker tap would.
               MainMapFragment.this.map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                  @Override
                  public final void onInfoWindowClick(Marker marker) {
                     if (MainMapFragment.this.mapMarkers.isVehicleMarker(marker)) {
                        Intent intent = new Intent(MainMapFragment.this.activity, TabActivity.class);
                        // getVehicleMap must hold an entry for this marker, or reading plate
                        // throws.
                        intent.putExtra("line_id", "" + MainMapFragment.this.mapState.getSelectedLine().id);
                        intent.putExtra("plate", MainMapFragment.this.mapMarkers.getVehicleMap().get(marker).plate);
                        intent.putExtra("latitude", "" + marker.getPosition().latitude);
                        intent.putExtra("longitude", "" + marker.getPosition().longitude);
                        MainMapFragment.this.activity.startActivity(intent);
                     } else if (MainMapFragment.this.mapMarkers.isStopMarker(marker)) {
                        MainMapFragment.this.showStop(marker);
                     }

                  }
               });

               // Draws the saved place favorites now that the map and mapMarkers are ready.
               MainMapFragment.this.new FavoritesLoadTask().execute(new Void[0]);
            }
         });
      }

      return contentView;
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The location client and request are built before any view exists, so onResume and the
      // position button can use them.
      this.locationClient = LocationServices.getFusedLocationProviderClient(this.getActivity());
      // High-accuracy priority with a 30000 ms interval and a 3000 ms fastest interval.
      this.locationRequest = LocationRequest.create();
      this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
      this.locationRequest.setInterval(TimeUnit.SECONDS.toMillis(30L));
      this.locationRequest.setFastestInterval(TimeUnit.SECONDS.toMillis(3L));
      // Same preference file that updateCamera writes on every camera change.
      this.lastLocationPrefs = this.getActivity().getSharedPreferences("last_location_prefs", Context.MODE_PRIVATE);
      MapsInitializer.initialize(this.getActivity().getApplicationContext());
   }

   /**
    * Shows a slot and fills it with the line's name, direction and a background chosen by exact
    * color: each of the six listed RGB values has its own drawable, and any other value, for
    * example 0x123456, gets the 00d5ff one. The slot's close icon removes that line from tracking.
    */
   final void bindSelectedLine(View view, final BusLine line) {
      view.setVisibility(View.VISIBLE);
      View button;
      int resId;
      switch(line.color) {
      case 0x0067AC:
         button = view.findViewById(R.id.button_layout);
         resId = R.drawable.line_button_background_0067ac;
         break;
      case 0x00B33C:
         button = view.findViewById(R.id.button_layout);
         resId = R.drawable.line_button_background_00b33c;
         break;
      case 0x00D9A3:
         button = view.findViewById(R.id.button_layout);
         resId = R.drawable.line_button_background_00d9a3;
         break;
      case 0xED1C24:
         button = view.findViewById(R.id.button_layout);
         resId = R.drawable.line_button_background_ed1c24;
         break;
      case 0xF58220:
         button = view.findViewById(R.id.button_layout);
         resId = R.drawable.line_button_background_f58220;
         break;
      case 0xFFD400:
         button = view.findViewById(R.id.button_layout);
         resId = R.drawable.line_button_background_ffd400;
         break;
      default:
         button = view.findViewById(R.id.button_layout);
         resId = R.drawable.line_button_background_00d5ff;
         break;
      }

      button.setBackgroundResource(resId);
      TextView tv = (TextView)view.findViewById(R.id.line_name);
      tv.setText(line.name);
      tv = (TextView)view.findViewById(R.id.line_direction);
      tv.setText(line.direction);
      ImageView iv = (ImageView)view.findViewById(R.id.close_line);
      // Closing a line stops refreshes and removes the line's vehicles, its store entry and its
      // missing-bus key, then restarts the refresh loop only if other lines remain.
      iv.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View v) {
            MainMapFragment.this.busLoader.stopRefreshing();
            MainMapFragment.this.mapMarkers.removeVehicles(line);
            BusLineTracker tracker = MainMapFragment.this.busLoader;
            tracker.stopRefreshing();
            tracker.store.removeSelectedLine(line);
            // The key is the line name followed directly by its direction, with no separator.
            tracker.missingBuses.remove(line.name + line.direction);
            if (tracker.store.getSelectedLines().size() > 0) {
               tracker.handler.post(tracker.refreshRunnable);
            }

            // With the stop layer off, pruneStations runs after the removal.
            if (!MainMapFragment.this.mapState.stopsVisible) {
               MainMapFragment.this.mapMarkers.pruneStations();
            }

            // Slots are hidden and refilled in list order, so closing the first of two lines moves
            // the second into slot 1; only slots 1 and 2 are refilled here.
            int selectedCount = MainMapFragment.this.mapState.getSelectedCount();
            MainMapFragment.this.selectedLine1.setVisibility(View.GONE);
            MainMapFragment.this.selectedLine2.setVisibility(View.GONE);
            MainMapFragment.this.selectedLine3.setVisibility(View.GONE);
            if (selectedCount > 0) {
               MainMapFragment.this.bindSelectedLine(MainMapFragment.this.selectedLine1, MainMapFragment.this.mapState.getSelectedLines().get(0));
            }

            if (selectedCount > 1) {
               MainMapFragment.this.bindSelectedLine(MainMapFragment.this.selectedLine2, MainMapFragment.this.mapState.getSelectedLines().get(1));
            }

         }
      });
   }

   /**
    * Colors and labels the load text: below 25 gives green and empty, 25 up to but not including
    * 75 gives goldenrod and half full, and 75 or more gives brick red and full; for example 60
    * gives half_full. A negative load leaves the view unchanged.
    */
   @TargetApi(16)
   final void showBusLoad(BusArrival arrival, TextView view) {
      double load = arrival.load;
      if (load < 0.0D) {
      } else {
         if (load < 25.0D) {
            view.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.bus_action_bar_green));
            view.setText(this.activity.getResources().getString(R.string.empty));
         } else if (load < 75.0D) {
            view.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.goldenrod));
            view.setText(this.activity.getResources().getString(R.string.half_full));
         } else {
            view.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.brick_red));
            view.setText(this.activity.getResources().getString(R.string.full));
         }

      }
   }

   /**
    * Called on camera changes; persists target and zoom, stops following once the camera leaves
    * the last fix, and updates the marker layers according to mode and zoom.
    */
   @Override
   public final void updateCamera(CameraPosition cameraPosition) {
      Log.d("MainMapFragment", "myCameraChange#");
      if (this.lastLocation != null) {
         // Following ends only when both coordinates differ from the last fix.
         if (cameraPosition.target.latitude != this.lastLocation.getLatitude() && cameraPosition.target.longitude != this.lastLocation.getLongitude()) {
            this.followLocation = false;
         }
      }

      this.zoomLevel = cameraPosition.zoom;
      SharedPreferences.Editor editor = this.lastLocationPrefs.edit();
      // Doubles are narrowed to float for storage.
      editor.putFloat(LAST_LOCATION_LAT, (float)cameraPosition.target.latitude);
      editor.putFloat(LAST_LOCATION_LNG, (float)cameraPosition.target.longitude);
      editor.putFloat(LAST_LOCATION_ZOOM, this.zoomLevel);
      editor.apply();

      // In STOP_MODE, below zoom 13 the stop markers are cleared and nothing else changes; at 13
      // or above the stops are reordered, metro and bip markers are cleared and the layer is
      // refreshed.
      if (this.mapState.getMode() == SelectionMode.STOP_MODE) {
         if (cameraPosition.zoom < 13.0F) {
            if (!this.mapMarkers.getStopMarkers().isEmpty()) {
               this.mapMarkers.clearStopMarkers();
            }

            return;
         }

         if (this.mapState.getMode() != SelectionMode.STOP_MODE) {
            this.mapMarkers.clearAll();
         } else {
            this.mapState.getSelectedStopCodes();
            this.mapMarkers.reorderStopMarkers();
            this.mapMarkers.clearMetroMarkers();
            this.mapMarkers.clearBipMarkers();
            this.mapMarkers.refresh(this.map.getCameraPosition().zoom >= 15.0F);
         }

         return;
      }

      if (cameraPosition == null) {
         return;
      }

      if (cameraPosition.zoom < 13.0F && this.mapState.getMode() == SelectionMode.STOP_MODE) {
         if (!this.mapMarkers.getStopMarkers().isEmpty()) {
            this.mapMarkers.clearStopMarkers();
         }

         MarkerOptions options = new MarkerOptions().position(this.mapMarkers.getSelectedMarker().getPosition())
               .title(this.mapMarkers.getSelectedMarker().getTitle()).snippet(this.mapMarkers.getSelectedMarker().getSnippet())
               .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_paradero_actual));
         Marker selectedMarker = this.map.addMarker(options);
         this.mapMarkers.setSelectedMarker(selectedMarker);
         return;
      }

      // Outside STOP_MODE below zoom 15, the metro, bip, rental, parking and cycleway layers are
      // removed. Above 13 the stops for the selected codes load in the background, and at exactly
      // 13 or below they are cleared; for example zoom 14.2 reloads stops and zoom 13.0 clears
      // them.
      if (cameraPosition.zoom < 15.0F && this.mapState.getMode() != SelectionMode.STOP_MODE) {
         this.mapMarkers.clearMetroMarkers();
         this.mapMarkers.clearBipMarkers();
         // Rental and parking markers are removed one by one before their lists are emptied.
         if (!this.mapMarkers.rentalMarkers.isEmpty()) {
            for (Marker marker : this.mapMarkers.rentalMarkers) {
               MapLayerManager.removeMarker(marker);
            }
            this.mapMarkers.rentalMarkers.clear();
         }

         if (!this.mapMarkers.parkingMarkers.isEmpty()) {
            for (Marker marker : this.mapMarkers.parkingMarkers) {
               MapLayerManager.removeMarker(marker);
            }
            this.mapMarkers.parkingMarkers.clear();
         }

         this.mapMarkers.clearCycleways();
         if (cameraPosition.zoom > 13.0F) {
            this.mapState.getSelectedStopCodes();
            this.mapMarkers.reorderStopMarkers();

            (new AsyncTask() {
               // The database query runs off the main thread, and loadStops then runs on it with
               // the resulting list.
               @Override
               protected final Object doInBackground(Object[] params) {
                  return MainMapFragment.this.db.getBusStopCodes(MainMapFragment.this.mapState.getSelectedStopCodes());
               }

               @Override
               protected final void onPostExecute(Object result) {
                  List stops = (List)result;
                  MainMapFragment.this.mapMarkers.loadStops(false, stops);
               }
            }).execute(new Void[0]);
         } else {
            this.mapMarkers.clearStopMarkers();
         }

         return;
      }

      // Refreshes at most once per burst: a change within 1000 ms of the previous one skips the
      // refresh but still moves lastUpdateTime forward, so changes at 0, 600 and 1400 ms refresh
      // only at 0. A call made while lastUpdateTime is 0 always refreshes.
      if (this.lastUpdateTime != 0L && System.currentTimeMillis() - this.lastUpdateTime <= 1000L) {
         this.lastUpdateTime = System.currentTimeMillis();
      } else {
         this.mapMarkers.refresh(this.map.getCameraPosition().zoom >= 15.0F);
         this.lastUpdateTime = System.currentTimeMillis();
      }

   }

   /**
    * Opens the stop whose loaded marker has exactly this position; the first match wins and no
    * match does nothing.
    */
   public final void selectStopByLocation(LatLng position) {
      Iterator stopMarkers = this.mapMarkers.getStopMarkers().values().iterator();

      while(stopMarkers.hasNext()) {
         Marker current = (Marker)stopMarkers.next();
         if (position.equals(current.getPosition())) {
            this.showStop(current);
            break;
         }
      }

   }

   /**
    * Each layer setter stores its flag in mapState first, then loads or clears that layer's
    * markers.
    */
   public final void setMetroVisible(boolean visible) {
      this.mapState.metroStationsVisible = visible;
      if (visible) {
         this.mapMarkers.loadMetro();
      } else {
         this.mapMarkers.clearStations();
      }

   }

   /**
    * Also detaches the bus list adapter and cancels pending polls, so reopening a stop starts from
    * an empty list.
    */
   public final void hideStopPanel() {
      this.stopPanel.setVisibility(View.GONE);
      this.incomingBusesList.setAdapter(null);
      this.positionButton.setVisibility(View.VISIBLE);
      this.actionsMenu.setVisibility(View.VISIBLE);
      this.handler.removeCallbacks(this.runnable);
   }

   /**
    * Checks the current permission instead of grantResults. Code 100 starts periodic updates
    * through locationCallback; code 101, used by the position button, fetches the last fix once
    * and recenters on it. Other codes are ignored.
    */
   @Override
   public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 100:
         if (ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            this.locationClient.requestLocationUpdates(this.locationRequest, this.locationCallback, null);
         }
         break;
      case 101:
         if (ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            this.locationClient.getLastLocation().addOnSuccessListener(this.getActivity(), new OnSuccessListener() {
               @Override
               public final void onSuccess(Object result) {
                  Location location = (Location)result;
                  if (location != null) {
                     MainMapFragment.this.lastLocation = location;
                  }

                  new MainMapFragment.GeocodeTask().execute(new Boolean[]{Boolean.TRUE});
               }
            });
         }
         break;
      default:
         break;
      }

   }

   /**
    * Requires a ready map; jumps without animation to zoom 17 and stops following.
    */
   public final void moveCameraTo(LatLng location) {
      this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 17.0F));
      this.followLocation = false;
   }

   final void requestLocationPermission(int requestCode) {
      // Asked through the fragment, so the answer comes back to onRequestPermissionsResult here.
      this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
   }

   /**
    * Needs a ready map, since the current zoom decides the loadStops flag; the stop list argument
    * is null.
    */
   public final void setStopsVisible(boolean visible) {
      this.mapState.stopsVisible = visible;
      if (visible) {
         this.mapMarkers.loadStops(this.map.getCameraPosition().zoom >= 15.0F, null);
      } else {
         this.mapMarkers.pruneStations();
      }

   }

   public final void setBipPointsVisible(boolean visible) {
      this.mapState.bipPointsVisible = visible;
      if (visible) {
         this.mapMarkers.loadBip();
      } else {
         this.mapMarkers.clearParking();
      }

   }

   public final void setBikeRentalsVisible(boolean visible) {
      this.mapState.bikeRentalsVisible = visible;
      if (visible) {
         this.mapMarkers.loadRentalStations();
      } else {
         this.mapMarkers.clearRentals();
      }

   }

   @Override
   public final void onResume() {
      // Without Play services neither the settings dialog nor location updates start, but resumed
      // still becomes true.
      boolean areGooglePlayServicesAvailable = LocationUtils.checkPlayServices(this.getActivity());
      if (areGooglePlayServicesAvailable) {
         LocationUtils.showLocationSettingsDialog(this.getActivity());
         if (ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            this.locationClient.requestLocationUpdates(this.locationRequest, this.locationCallback, null);
         }
      }

      // resumed gates GeocodeTask results. Set after registering, cleared in onPause.
      this.resumed = true;
      super.onResume();
   }

   /**
    * The callback is passed back to the client only when permission is held, mirroring onResume.
    */
   @Override
   public final void onPause() {
      if (ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
         this.locationClient.removeLocationUpdates(this.locationCallback);
      }

      this.resumed = false;
      super.onPause();
   }

   public interface MapCallback {
   }

   /**
    * Notified when picking a favorite turns on a layer that was hidden, with one method per layer.
    */
   public interface FavoriteSelectionListener {
      void onStopSelected();

      void onBipPointSelected();

      void onMetroStationSelected();

      void onBikeRentalSelected();
   }

   /**
    * Loads saved place favorites for the current location id in the background and draws them as
    * markers under the "favorite" route key, the same key the marker click handler checks.
    */
   final class FavoritesLoadTask extends AsyncTask {
      FavoritesLoadTask() {
      }

      @Override
      protected final Object doInBackground(Object[] params) {
         FavoriteDatabase favorites = new FavoriteDatabase(MainMapFragment.this.getActivity());
         List result = new ArrayList<>();
         // Selects PLACE rows whose location_id equals favorites.getLocationId(); both values are
         // concatenated into the where clause.
         Cursor cursor = favorites.database.query("favorite_entry", (String[])null, "type = " + FavoriteType.PLACE.code + " AND location_id = " + favorites.getLocationId(), (String[])null, (String)null, (String)null, (String)null);
         // On an empty result the cursor is already after the last row, so the loop body never
         // runs and an empty list is returned.
         cursor.moveToFirst();

         while(!cursor.isAfterLast()) {
            LatLng position = new LatLng(cursor.getDouble(cursor.getColumnIndex("lat")), cursor.getDouble(cursor.getColumnIndex("long")));
            FavoriteType type = FavoriteType.fromCode(cursor.getInt(cursor.getColumnIndex("type")));
            String alias = cursor.getString(cursor.getColumnIndex("alias"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            int refId = cursor.getInt(cursor.getColumnIndex("refid"));
            result.add(new FavoriteItem(position, type, alias, name, refId));
            cursor.moveToNext();
         }

         cursor.close();
         return result;
      }

      @Override
      protected final void onPostExecute(Object result) {
         List favorites = (List)result;
         List<MarkerOptions> markerOptions = new ArrayList<>(favorites.size());
         Iterator iterator = favorites.iterator();

         while(iterator.hasNext()) {
            FavoriteItem favorite = (FavoriteItem)iterator.next();
            MarkerOptions options = new MarkerOptions().title(favorite.alias).snippet(favorite.name)
                  .position(favorite.location).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_geo));
            markerOptions.add(options);
         }

         // Stored under the key "favorite", the same key that isRouteMarker checks on marker taps.
         MainMapFragment.this.mapMarkers.setRouteStops("favorite", markerOptions);
      }
   }

   /**
    * Reverse-geocodes lastLocation off the main thread, then on the main thread moves the user
    * marker and may recenter; the Boolean argument says whether to recenter regardless of
    * followLocation.
    */
   public final class GeocodeTask extends AsyncTask {
      private boolean moveCamera;

      private String get(Boolean... flags) {
         Geocoder geocoder = new Geocoder(MainMapFragment.this.getActivity());
         // Read from the first argument, so the caller must pass at least one Boolean.
         this.moveCamera = flags[0];
         // Before any position is known there is nothing to look up or show.
         if (MainMapFragment.this.lastLocation == null) {
            return "";
         }

         try {
            // Asks for at most one address and uses only its first address line.
            List<Address> addresses = geocoder.getFromLocation(MainMapFragment.this.lastLocation.getLatitude(), MainMapFragment.this.lastLocation.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty()) {
               return "";
            }
            // An empty string covers no fix, no match and an IOException; when a fix exists the
            // user marker is still updated with it.
            return addresses.get(0).getAddressLine(0);
         } catch (IOException e) {
            e.printStackTrace();
            return "";
         }
      }

      @Override
      protected final Object doInBackground(Object[] params) {
         return this.get((Boolean[])params);
      }

      @Override
      protected final void onPostExecute(Object result) {
         String address = (String)result;
         // Results arriving after onPause are dropped.
         if (MainMapFragment.this.resumed && MainMapFragment.this.lastLocation != null) {
            MainMapFragment.this.mapMarkers.updateUserLocation(MainMapFragment.this.lastLocation, address);
            // Recentering sets followLocation, so later periodic fixes passed with FALSE keep the
            // camera on the user until something clears the flag.
            if (this.moveCamera || MainMapFragment.this.followLocation) {
               MainMapFragment.this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(MainMapFragment.this.lastLocation.getLatitude(), MainMapFragment.this.lastLocation.getLongitude()), 17.0F));
               MainMapFragment.this.followLocation = true;
            }

         }
      }
   }

   /**
    * Fetches either a stop's line list (initial load) or its current arrivals and fills the
    * incoming bus list. An initial load builds a new adapter and at once chains an arrivals fetch;
    * an arrivals fetch writes each line into the adapter and updates its visible row.
    */
   public final class GetBusStopBusesTask extends AsyncTask {
      /**
       * Set in doInBackground from the arguments and read again in onPostExecute.
       */
      String stopIndex;
      String stopId;
      boolean matchesSelected;
      boolean initialLoad = false;

      public GetBusStopBusesTask() {
      }

      @Override
      protected final Object doInBackground(Object[] params) {
         String[] args = (String[])params;
         this.stopId = args[0];
         this.stopIndex = args[2];
         // Only the exact string "true" marks an initial load.
         if (args[1].equals("true")) {
            this.initialLoad = true;
         }

         this.matchesSelected = "true".equals(args[3]);
         List<BusLine> lines;
         if (this.initialLoad) {
            MainMapFragment.this.lineIndexes.clear();
            lines = MainMapFragment.this.transitClient.getStopLines(this.stopId);
         } else {
            lines = MainMapFragment.this.transitClient.getStopArrivals(this.stopId);
         }

         return lines;
      }

      @Override
      protected final void onPostExecute(Object result) {
         List resultList = (List)result;
         BusLine[] lines = (BusLine[])resultList.toArray(new BusLine[resultList.size()]);
         if (this.initialLoad) {
            // stopIndex must parse as an integer; runnable builds it with String.valueOf.
            int index = Integer.parseInt(this.stopIndex);
            MainMapFragment.this.incomingBusesAdapter = new IncomingBusAdapter(MainMapFragment.this.activity, lines, index, this.matchesSelected);
            MainMapFragment.this.incomingBusesList.setAdapter(MainMapFragment.this.incomingBusesAdapter);
            // Closes the dialog opened by showStop.
            MainMapFragment.this.loadingDialog.dismiss();
            if (LocationUtils.isNetworkConnected(MainMapFragment.this.activity)) {
               // "true" when the selected line is the first entry of one of the tracked line stop lists
               String lineTracked = "false";
               if (MainMapFragment.this.mapState != null) {
                  Iterator lists = MainMapFragment.this.mapState.getLineStopLists().iterator();

                  while(true) {
                     if (!lists.hasNext()) {
                        break;
                     }

                     List stops = (List)lists.next();
                     if (stops != null && !stops.isEmpty()) {
                        Integer first = (Integer)stops.get(0);
                        if (first != null && first == index) {
                           lineTracked = "true";
                           break;
                        }
                     }
                  }
               }

               // Arrivals follow right after the line list instead of waiting for the next
               // 30-second poll.
               new GetBusStopBusesTask().execute(new String[]{this.stopId, "false", this.stopIndex, lineTracked});
            } else {
               LocationUtils.showNoConnectionDialog(MainMapFragment.this.activity);
               MainMapFragment.this.resetMapState();
            }
         } else {
            // positionsByName must map every returned line name to a row, or intValue on the
            // missing entry throws.
            Map<String, Integer> positions = MainMapFragment.this.incomingBusesAdapter.positionsByName;
            // loaded is set and the adapter notified before the rows are edited directly below.
            MainMapFragment.this.incomingBusesAdapter.loaded = true;
            MainMapFragment.this.incomingBusesAdapter.notifyDataSetChanged();

            for (BusLine line : lines) {
               int position = positions.get(line.name).intValue();
               MainMapFragment.this.incomingBusesAdapter.buses[position] = line;
               // The buses array is written for every line, but only positions within the list's
               // current child count get their row views updated.
               if (position >= 0 && position < MainMapFragment.this.incomingBusesList.getChildCount()) {
                  RelativeLayout row = (RelativeLayout)MainMapFragment.this.incomingBusesList.getChildAt(position);
                  BusArrival arrival;
                  // State "00" or "01" shows arrival times; arrivals needs at least one entry, and
                  // exactly two entries also show the second bus. Otherwise "10" shows no buses,
                  // null shows no info and any other state shows off schedule.
                  if (line.state != null && (line.state.equals("00") || line.state.equals("01"))) {
                     row.findViewById(R.id.incoming_bus_state).setVisibility(View.GONE);
                     row.findViewById(R.id.incoming_buses_text).setVisibility(View.VISIBLE);
                     if (line.arrivals.size() == 2) {
                        row.findViewById(R.id.next_bus_text).setVisibility(View.VISIBLE);
                        row.findViewById(R.id.next_bus_time).setVisibility(View.VISIBLE);
                        row.findViewById(R.id.next_bus_distance).setVisibility(View.VISIBLE);
                        arrival = line.arrivals.get(1);
                        ((TextView)row.findViewById(R.id.next_bus_time)).setText(arrival.time);
                        ((TextView)row.findViewById(R.id.next_bus_distance)).setText(arrival.distance);
                        MainMapFragment.this.showBusLoad(arrival, (TextView)row.findViewById(R.id.next_bus_load));
                     } else {
                        row.findViewById(R.id.next_buses_text).setVisibility(View.INVISIBLE);
                     }

                     arrival = line.arrivals.get(0);
                     ((TextView)row.findViewById(R.id.incoming_bus_time)).setText(arrival.time);
                     ((TextView)row.findViewById(R.id.incoming_bus_distance)).setText(arrival.distance);
                     MainMapFragment.this.showBusLoad(arrival, (TextView)row.findViewById(R.id.incoming_bus_load));
                  } else {
                     row.findViewById(R.id.incoming_buses_text).setVisibility(View.GONE);
                     TextView stateView = (TextView)row.findViewById(R.id.incoming_bus_state);
                     stateView.setVisibility(View.VISIBLE);
                     Resources resources;
                     int messageId;
                     if (line.state == null) {
                        resources = MainMapFragment.this.getResources();
                        messageId = R.string.state_no_info;
                     } else if (line.state.equals("10")) {
                        resources = MainMapFragment.this.getResources();
                        messageId = R.string.state_no_buses;
                     } else {
                        resources = MainMapFragment.this.getResources();
                        messageId = R.string.state_off_schedule;
                     }

                     stateView.setText(resources.getString(messageId));
                     stateView.setVisibility(View.VISIBLE);
                  }

                  ImageView busImage = (ImageView)row.findViewById(R.id.incoming_bus_image);
                  IncomingBusAdapter.setBusIcon(MainMapFragment.this.activity, line, busImage);
                  ((TextView)row.findViewById(R.id.incoming_bus_name)).setTextColor(line.color);
                  // Hides the row's loading indicator once its data is shown.
                  row.findViewById(R.id.loading_panel).setVisibility(View.GONE);
               }
            }

            Log.d("MainMapFragment", "#updateBusData");
            MainMapFragment.this.refreshMap();
         }

         Log.d("MainMapFragment", "GetBusStopBusesTask#onPostExecute");
         MainMapFragment.this.refreshMap();
      }
   }
}
