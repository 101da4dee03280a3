/*
 * Main map screen: it hosts a MainMapFragment inside a drawer layout and keeps seven
 * layer-visibility flags that are read from the "visible_icons" preferences and copied once into
 * MapActivity's shared instance. Tapping a layer entry in the navigation drawer flips its flag,
 * passes it to the fragment (through a setter or through its marker manager), saves it, then
 * rebuilds the drawer menu by reinflating it, hiding entries and re-syncing check marks and tints.
 * A favorite picked in FavoriteActivity (request code 1) moves the camera and, through the shared
 * visibility listener, switches on the matching layer. Back presses step down through the
 * fragment's selection modes, and onPause/onResume stop and restart the fragment's refresh
 * runnables under matching conditions.
 */
package cl.uc.buzz.activities;

import app.transit.LocationUtils;
import app.transit.BusLineTracker;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import model.SelectionMode;

import cl.uc.buzz.MapActivity;
import cl.uc.buzz.R;
import cl.uc.buzz.dialog.MainMapFragment;
import cl.uc.buzz.dialog.MainMapFragment.FavoriteSelectionListener;
import cl.uc.buzz.dialog.MainMapFragment.MapCallback;
import cl.uc.buzz.dialog.PlaceResolver;
import cl.uc.buzz.map.MapLayerManager;
import cl.uc.buzz.favorites.FavoriteType;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;

public class MainActivity extends BaseActivity {
    private NavigationView navigationView;
    private MainMapFragment mapFragment;
    /**
     * These seven flags decide which map layers are shown and how the drawer looks. onCreate loads
     * them with metro, stop and payment-point layers on by default and the four bike layers off by
     * default. Every drawer toggle, favorite callback and syncMenuState call reads or writes them.
     */
    private boolean metroStationsVisible;
    private boolean stopsVisible;
    private boolean bipPointsVisible;
    private boolean cyclewaysVisible;
    private boolean bikeRentalsVisible;
    private boolean bikeParkingVisible;
    private boolean bikeWorkshopVisible;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Shared with the fragment as its favoriteListener and called directly by onActivityResult.
     * Each callback can only turn a flag on, never off.
     */
    private FavoriteSelectionListener visibilityListener;


    /**
     * SRC_IN keeps the icon's shape (its alpha) but paints it solid gray, which marks a layer that
     * is switched off. The id must be in the current menu. Items hidden with setVisible(false) are
     * still found by findItem.
     */
    private void tintMenuItem(int itemId) {
        MenuItem menuItem = this.navigationView.getMenu().findItem(itemId);
        menuItem.getIcon().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Removing the filter brings back the drawable's own colors, because onCreate turned off the
     * NavigationView's icon tint list.
     */
    private void clearMenuItemTint(int itemId) {
        MenuItem menuItem = this.navigationView.getMenu().findItem(itemId);
        menuItem.getIcon().setColorFilter(null);
    }

    /**
     * Only hides entries, and never shows them again. An entry stays visible only when its
     * "show_menu_elements" key is explicitly true, because a missing key reads as false. For this
     * reason the toggle handlers reinflate the menu first, which restores the visibility declared
     * in the menu resource. invalidateOptionsMenu then makes the toolbar menu be prepared again.
     */
    private void applyMenuVisibility() {
        SharedPreferences prefs = getSharedPreferences("show_menu_elements", MODE_PRIVATE);
        if (!prefs.getBoolean("show_subway_stops", false)) {
            this.navigationView.getMenu().findItem(R.id.nav_subway_stops).setVisible(false);
        }
        if (!prefs.getBoolean("show_bus_stops", false)) {
            this.navigationView.getMenu().findItem(R.id.nav_bus_stops).setVisible(false);
        }
        if (!prefs.getBoolean("show_payment_points", false)) {
            this.navigationView.getMenu().findItem(R.id.nav_payment_points).setVisible(false);
        }
        if (!prefs.getBoolean("show_bike_cycleways", false)) {
            this.navigationView.getMenu().findItem(R.id.nav_bike_cycleways).setVisible(false);
        }
        if (!prefs.getBoolean("show_bike_rentals", false)) {
            this.navigationView.getMenu().findItem(R.id.nav_bike_rentals).setVisible(false);
        }
        if (!prefs.getBoolean("show_bike_stops", false)) {
            this.navigationView.getMenu().findItem(R.id.nav_bike_stops).setVisible(false);
        }
        if (!prefs.getBoolean("show_bike_shops", false)) {
            this.navigationView.getMenu().findItem(R.id.nav_bike_shops).setVisible(false);
        }
        invalidateOptionsMenu();
    }

    /**
     * Runs in two passes. The first sets each layer item's checked state, but only where it
     * differs from its flag. The second grays items whose layer is off and clears the tint on
     * those that are on. Example: stopsVisible false leaves nav_bus_stops unchecked with a gray
     * icon. A freshly inflated menu has no check state or tint, so this must run after every
     * reinflation. It also runs when the drawer closes.
     */
    private void syncMenuState() {
        if (this.navigationView.getMenu().findItem(R.id.nav_subway_stops).isChecked() != this.metroStationsVisible) {
            this.navigationView.getMenu().findItem(R.id.nav_subway_stops).setChecked(this.metroStationsVisible);
        }
        if (this.navigationView.getMenu().findItem(R.id.nav_bus_stops).isChecked() != this.stopsVisible) {
            this.navigationView.getMenu().findItem(R.id.nav_bus_stops).setChecked(this.stopsVisible);
        }
        if (this.navigationView.getMenu().findItem(R.id.nav_payment_points).isChecked() != this.bipPointsVisible) {
            this.navigationView.getMenu().findItem(R.id.nav_payment_points).setChecked(this.bipPointsVisible);
        }
        if (this.navigationView.getMenu().findItem(R.id.nav_bike_cycleways).isChecked() != this.cyclewaysVisible) {
            this.navigationView.getMenu().findItem(R.id.nav_bike_cycleways).setChecked(this.cyclewaysVisible);
        }
        if (this.navigationView.getMenu().findItem(R.id.nav_bike_rentals).isChecked() != this.bikeRentalsVisible) {
            this.navigationView.getMenu().findItem(R.id.nav_bike_rentals).setChecked(this.bikeRentalsVisible);
        }
        if (this.navigationView.getMenu().findItem(R.id.nav_bike_stops).isChecked() != this.bikeParkingVisible) {
            this.navigationView.getMenu().findItem(R.id.nav_bike_stops).setChecked(this.bikeParkingVisible);
        }
        if (this.navigationView.getMenu().findItem(R.id.nav_bike_shops).isChecked() != this.bikeWorkshopVisible) {
            this.navigationView.getMenu().findItem(R.id.nav_bike_shops).setChecked(this.bikeWorkshopVisible);
        }
        if (!this.metroStationsVisible) {
            tintMenuItem(R.id.nav_subway_stops);
        } else {
            clearMenuItemTint(R.id.nav_subway_stops);
        }
        if (!this.stopsVisible) {
            tintMenuItem(R.id.nav_bus_stops);
        } else {
            clearMenuItemTint(R.id.nav_bus_stops);
        }
        if (!this.bipPointsVisible) {
            tintMenuItem(R.id.nav_payment_points);
        } else {
            clearMenuItemTint(R.id.nav_payment_points);
        }
        if (!this.cyclewaysVisible) {
            tintMenuItem(R.id.nav_bike_cycleways);
        } else {
            clearMenuItemTint(R.id.nav_bike_cycleways);
        }
        if (!this.bikeRentalsVisible) {
            tintMenuItem(R.id.nav_bike_rentals);
        } else {
            clearMenuItemTint(R.id.nav_bike_rentals);
        }
        if (!this.bikeParkingVisible) {
            tintMenuItem(R.id.nav_bike_stops);
        } else {
            clearMenuItemTint(R.id.nav_bike_stops);
        }
        if (!this.bikeWorkshopVisible) {
            tintMenuItem(R.id.nav_bike_shops);
        } else {
            clearMenuItemTint(R.id.nav_bike_shops);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches both places that start FavoriteActivity for a result. A missing
        // extra falls back to 0.0 for the coordinates and 0 for the type.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // The mode is set before the camera moves, so a later back press from this state
            // reopens the favorites list.
            this.mapFragment.mapState.setMode(SelectionMode.FAVORITE_SHOWN);
            LatLng position = new LatLng(data.getDoubleExtra("resultLat", 0.0d), data.getDoubleExtra("resultLong", 0.0d));
            this.mapFragment.moveCameraTo(position);
            // The type extra is decoded again in each branch. Only these four types switch on a
            // layer. Any other type only moves the camera.
            if (FavoriteType.fromCode(data.getIntExtra("resultType", 0)) == FavoriteType.STOP) {
                // Stops call the listener first (set flag, sync menu, save) and then the fragment.
                // The other three types call the fragment first. In both orders the flag was off,
                // so the listener's own guard lets the update go through.
                if (!this.stopsVisible) {
                    this.visibilityListener.onStopSelected();
                    this.mapFragment.setStopsVisible(true);
                }
                // Runs whether or not the stop layer was already visible, so the stop at the
                // returned coordinates is always selected.
                this.mapFragment.selectStopByLocation(position);
            } else if (FavoriteType.fromCode(data.getIntExtra("resultType", 0)) == FavoriteType.BIP_POINT) {
                if (!this.bipPointsVisible) {
                    this.mapFragment.setBipPointsVisible(true);
                    this.visibilityListener.onBipPointSelected();
                }
            } else if (FavoriteType.fromCode(data.getIntExtra("resultType", 0)) == FavoriteType.METRO_STATION) {
                if (!this.metroStationsVisible) {
                    this.mapFragment.setMetroVisible(true);
                    this.visibilityListener.onMetroStationSelected();
                }
            } else if (FavoriteType.fromCode(data.getIntExtra("resultType", 0)) == FavoriteType.BIKERENTAL) {
                if (!this.bikeRentalsVisible) {
                    this.mapFragment.setBikeRentalsVisible(true);
                    this.visibilityListener.onBikeRentalSelected();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes priority: back closes it and leaves the map mode unchanged.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }
        // Back steps down one level of map state. STOP_MODE goes to STOP_PANEL, and
        // STOP_PANEL, LINE_LIST and FAVORITE_SHOWN go to NONE. Any other mode, or a missing
        // fragment, falls through to the default handling.
        if (this.mapFragment != null) {
            SelectionMode mode = this.mapFragment.mapState.getMode();
            if (mode == SelectionMode.NONE) {
                // In NONE the task is sent to the background instead of finishing the activity, so
                // the map state survives.
                moveTaskToBack(true);
                return;
            } else if (mode == SelectionMode.STOP_PANEL) {
                this.mapFragment.mapState.setMode(SelectionMode.NONE);
                this.mapFragment.hideStopPanel();
                return;
            } else if (mode == SelectionMode.STOP_MODE) {
                this.mapFragment.mapState.setMode(SelectionMode.STOP_PANEL);
                this.mapFragment.showStopPanel();
                // The arrival request runs on the fragment's own state: its activity context,
                // selected marker and stop-code map.
                MainMapFragment fragment = this.mapFragment;
                // Reload the arrivals of the selected stop when online
                if (LocationUtils.isNetworkConnected(fragment.activity) && fragment.mapMarkers.getSelectedMarker() != null) {
                    // The arrivals task gets the stop code, the literal "false", and that stop's
                    // entry from the selection map, then the tracked flag "false", all as strings.
                    fragment.new GetBusStopBusesTask()
                            .execute(new String[]{fragment.mapMarkers.getSelectedMarker().getTitle(), "false",
                            "" + String.valueOf(fragment.mapState.getStopIdsByCode().get(fragment.mapMarkers.getSelectedMarker().getTitle())), "false"});
                } else {
                    // With no network or no selected marker, a dialog is shown and the fragment's
                    // map state is reset. showStopMode below still runs after either branch.
                    LocationUtils.showNoConnectionDialog(fragment.activity);
                    fragment.resetMapState();
                }
                this.mapFragment.showStopMode();
                return;
            } else if (mode == SelectionMode.LINE_LIST) {
                this.mapFragment.mapState.setMode(SelectionMode.NONE);
                this.mapFragment.hideBottomList();
                return;
            } else if (mode == SelectionMode.FAVORITE_SHOWN) {
                this.mapFragment.mapState.setMode(SelectionMode.NONE);
                // Mode is cleared first, then the favorites list is reopened with request code 1,
                // so a new pick comes back through onActivityResult.
                startActivityForResult(new Intent(this, FavoriteActivity.class), 1);
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reload the up indicator from the theme unless one was set explicitly
        this.drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (this.mapFragment == null) {
            this.mapFragment = new MainMapFragment();
        }
        // replace() puts the fragment in content_frame. The following lines only assign plain
        // fields on the fragment object, so they don't wait for the commit to run.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, this.mapFragment).commit();
        // Gives the fragment a non-null callback that overrides nothing.
        this.mapFragment.mapCallback = new MapCallback() {
        };
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        toolbar.setLogo(R.drawable.logo_actionbar);
        setSupportActionBar(toolbar);
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Opening the drawer only refreshes the options menu. Closing it also calls syncMenuState,
        // so check marks and tints match the flags even after favorite callbacks changed them
        // while the drawer was shut.
        this.drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public final void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                MainActivity.this.invalidateOptionsMenu();
            }

            @Override
            public final void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                MainActivity.this.syncMenuState();
                MainActivity.this.invalidateOptionsMenu();
            }
        };
        drawer.addDrawerListener(this.drawerToggle);
        // Final so the listeners below can capture it. They save every flag change under the same
        // keys that are read here.
        final SharedPreferences prefs = getSharedPreferences("visible_icons", MODE_PRIVATE);
        this.metroStationsVisible = prefs.getBoolean("metro_stations_visible", true);
        this.stopsVisible = prefs.getBoolean("stops_visible", true);
        this.bipPointsVisible = prefs.getBoolean("bip_points_visible", true);
        this.cyclewaysVisible = prefs.getBoolean("cycleways_visible", false);
        this.bikeRentalsVisible = prefs.getBoolean("bike_rentals_visible", false);
        this.bikeParkingVisible = prefs.getBoolean("bike_parking_visible", false);
        this.bikeWorkshopVisible = prefs.getBoolean("bike_workshop_visible", false);
        // The flags are copied into the MapActivity instance only here. None of the toggles or
        // callbacks in this class write these fields again.
        MapActivity mapActivity = MapActivity.getInstance();
        mapActivity.metroStationsVisible = this.metroStationsVisible;
        mapActivity.stopsVisible = this.stopsVisible;
        mapActivity.bipPointsVisible = this.bipPointsVisible;
        mapActivity.cyclewaysVisible = this.cyclewaysVisible;
        mapActivity.bikeRentalsVisible = this.bikeRentalsVisible;
        mapActivity.bikeParkingVisible = this.bikeParkingVisible;
        mapActivity.bikeWorkshopVisible = this.bikeWorkshopVisible;
        this.navigationView = (NavigationView) findViewById(R.id.nav_menu_view);
        // Turning off the built-in tint leaves icon colors fully to tintMenuItem and
        // clearMenuItemTint.
        this.navigationView.setItemIconTintList(null);
        // Each callback first checks that its flag is off, so selecting an item whose layer is
        // already shown does nothing: no menu sync and no preference write.
        this.visibilityListener = new FavoriteSelectionListener() {
            @Override
            public final void onStopSelected() {
                if (!MainActivity.this.stopsVisible) {
                    MainActivity.this.stopsVisible = true;
                    MainActivity.this.syncMenuState();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("stops_visible", MainActivity.this.stopsVisible);
                    editor.apply();
                }
            }

            @Override
            public final void onBipPointSelected() {
                if (!MainActivity.this.bipPointsVisible) {
                    MainActivity.this.bipPointsVisible = true;
                    MainActivity.this.syncMenuState();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("bip_points_visible", MainActivity.this.bipPointsVisible);
                    editor.apply();
                }
            }

            @Override
            public final void onMetroStationSelected() {
                if (!MainActivity.this.metroStationsVisible) {
                    MainActivity.this.metroStationsVisible = true;
                    MainActivity.this.syncMenuState();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("metro_stations_visible", MainActivity.this.metroStationsVisible);
                    editor.apply();
                }
            }

            @Override
            public final void onBikeRentalSelected() {
                if (!MainActivity.this.bikeRentalsVisible) {
                    MainActivity.this.bikeRentalsVisible = true;
                    MainActivity.this.syncMenuState();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("bike_rentals_visible", MainActivity.this.bikeRentalsVisible);
                    editor.apply();
                }
            }
        };
        // Wired before any selection can reach the fragment, so map taps on favorites update the
        // same flags and preferences as onActivityResult.
        this.mapFragment.favoriteListener = this.visibilityListener;
        // Brings the freshly inflated menu in line with the loaded flags before the user can open
        // the drawer.
        syncMenuState();
        // Layer entries toggle a flag and keep the drawer open, except bike stops, which closes
        // it. Navigation entries close the drawer and start another activity. Returning true marks
        // the tap as handled, and unknown ids return false.
        this.navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public final boolean onNavigationItemSelected(MenuItem menuItem) {
                // The editor is created for every tap but only used by the layer toggles.
                SharedPreferences.Editor editor = prefs.edit();
                switch (menuItem.getItemId()) {
                    case R.id.nav_bus_stops:
                        MainActivity.this.stopsVisible = !MainActivity.this.stopsVisible;
                        MainActivity.this.mapFragment.setStopsVisible(MainActivity.this.stopsVisible);
                        editor.putBoolean("stops_visible", MainActivity.this.stopsVisible);
                        editor.apply();
                        // Clearing and reinflating throws away hidden states, check marks and
                        // tints, so applyMenuVisibility and syncMenuState must follow in this
                        // order. Example: turning bus stops off sets the flag false, hides the
                        // fragment's stops, saves false, rebuilds the menu, hides entries again,
                        // then unchecks the item and grays it.
                        MainActivity.this.navigationView.getMenu().clear();
                        MainActivity.this.navigationView.inflateMenu(R.menu.navigation_menu);
                        MainActivity.this.applyMenuVisibility();
                        MainActivity.this.syncMenuState();
                        return true;
                    case R.id.nav_favorites:
                        drawer.closeDrawers();
                        MainActivity.this.startActivityForResult(new Intent(MainActivity.this, FavoriteActivity.class), 1);
                        return true;
                    case R.id.nav_notifications:
                        drawer.closeDrawers();
                        MainActivity.this.startActivity(new Intent(MainActivity.this, NotificationsActivity.class));
                        return true;
                    case R.id.nav_payment_points:
                        MainActivity.this.bipPointsVisible = !MainActivity.this.bipPointsVisible;
                        MainActivity.this.mapFragment.setBipPointsVisible(MainActivity.this.bipPointsVisible);
                        editor.putBoolean("bip_points_visible", MainActivity.this.bipPointsVisible);
                        editor.apply();
                        MainActivity.this.navigationView.getMenu().clear();
                        MainActivity.this.navigationView.inflateMenu(R.menu.navigation_menu);
                        MainActivity.this.applyMenuVisibility();
                        MainActivity.this.syncMenuState();
                        return true;
                    case R.id.nav_planner:
                        drawer.closeDrawers();
                        MainActivity.this.startActivity(new Intent(MainActivity.this, PlannerActivity.class));
                        return true;
                    case R.id.nav_settings:
                        drawer.closeDrawers();
                        MainActivity.this.startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                        return true;
                    case R.id.nav_subway_stops:
                        MainActivity.this.metroStationsVisible = !MainActivity.this.metroStationsVisible;
                        MainActivity.this.mapFragment.setMetroVisible(MainActivity.this.metroStationsVisible);
                        editor.putBoolean("metro_stations_visible", MainActivity.this.metroStationsVisible);
                        editor.apply();
                        MainActivity.this.navigationView.getMenu().clear();
                        MainActivity.this.navigationView.inflateMenu(R.menu.navigation_menu);
                        MainActivity.this.applyMenuVisibility();
                        MainActivity.this.syncMenuState();
                        return true;
                    case R.id.nav_bike_cycleways:
                        MainActivity.this.cyclewaysVisible = !MainActivity.this.cyclewaysVisible;
                        // Cycleways use no fragment setter. The mapState flag is set directly,
                        // then the marker manager draws or removes them.
                        MainActivity.this.mapFragment.mapState.cyclewaysVisible = MainActivity.this.cyclewaysVisible;
                        if (MainActivity.this.cyclewaysVisible) {
                            MainActivity.this.mapFragment.mapMarkers.loadCycleways();
                        } else {
                            MainActivity.this.mapFragment.mapMarkers.clearCycleways();
                        }
                        editor.putBoolean("cycleways_visible", MainActivity.this.cyclewaysVisible);
                        editor.apply();
                        MainActivity.this.navigationView.getMenu().clear();
                        MainActivity.this.navigationView.inflateMenu(R.menu.navigation_menu);
                        MainActivity.this.applyMenuVisibility();
                        MainActivity.this.syncMenuState();
                        return true;
                    case R.id.nav_bike_rentals:
                        MainActivity.this.bikeRentalsVisible = !MainActivity.this.bikeRentalsVisible;
                        MainActivity.this.mapFragment.setBikeRentalsVisible(MainActivity.this.bikeRentalsVisible);
                        editor.putBoolean("bike_rentals_visible", MainActivity.this.bikeRentalsVisible);
                        editor.apply();
                        MainActivity.this.navigationView.getMenu().clear();
                        MainActivity.this.navigationView.inflateMenu(R.menu.navigation_menu);
                        MainActivity.this.applyMenuVisibility();
                        MainActivity.this.syncMenuState();
                        return true;
                    case R.id.nav_bike_stops:
                        // Unlike the other layer toggles, this one closes the drawer before
                        // toggling.
                        drawer.closeDrawers();
                        MainActivity.this.bikeParkingVisible = !MainActivity.this.bikeParkingVisible;
                        MainActivity.this.mapFragment.mapState.bikeParkingVisible = MainActivity.this.bikeParkingVisible;
                        if (MainActivity.this.bikeParkingVisible) {
                            MainActivity.this.mapFragment.mapMarkers.loadParkingSpots();
                        } else {
                            // When hidden, only the parking marker list is cleared through
                            // MapLayerManager.
                            MapLayerManager.clearMarkers(MainActivity.this.mapFragment.mapMarkers.parkingMarkers);
                        }
                        editor.putBoolean("bike_parking_visible", MainActivity.this.bikeParkingVisible);
                        editor.apply();
                        MainActivity.this.navigationView.getMenu().clear();
                        MainActivity.this.navigationView.inflateMenu(R.menu.navigation_menu);
                        MainActivity.this.applyMenuVisibility();
                        MainActivity.this.syncMenuState();
                        return true;
                    case R.id.nav_bike_shops:
                        MainActivity.this.bikeWorkshopVisible = !MainActivity.this.bikeWorkshopVisible;
                        MainActivity.this.mapFragment.mapState.bikeWorkshopVisible = MainActivity.this.bikeWorkshopVisible;
                        if (MainActivity.this.bikeWorkshopVisible) {
                            MainActivity.this.mapFragment.mapMarkers.loadRepairShops();
                        } else {
                            MapLayerManager.clearMarkers(MainActivity.this.mapFragment.mapMarkers.repairShopMarkers);
                        }
                        editor.putBoolean("bike_workshop_visible", MainActivity.this.bikeWorkshopVisible);
                        editor.apply();
                        MainActivity.this.navigationView.getMenu().clear();
                        MainActivity.this.navigationView.inflateMenu(R.menu.navigation_menu);
                        MainActivity.this.applyMenuVisibility();
                        MainActivity.this.syncMenuState();
                        return true;
                    default:
                        return false;
                }
            }
        });
        // Hides entries only after the listener is attached and the menu has been synced above.
        applyMenuVisibility();
        // Together with the drawer toggle, this makes the home button open and close the drawer.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Called again each time invalidateOptionsMenu runs, so the search view is set up anew
        // every time.
        getMenuInflater().inflate(R.menu.main, menu);
        // The searchable configuration is looked up for this activity's own component.
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Keeps the search field expanded instead of showing only an icon.
        searchView.setIconifiedByDefault(false);
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only VIEW intents are handled, with the action compared ignoring case. A null action
        // does not match.
        if (Intent.ACTION_VIEW.equalsIgnoreCase(intent.getAction())) {
            Uri data = intent.getData();
            String path = data.getPath();
            // A Places client is built on the fragment's activity. The URI path goes to
            // PlaceResolver, which is registered for connection callbacks, so it works only after
            // connect() succeeds.
            GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this.mapFragment.getActivity()).addApi(Places.GEO_DATA_API).build();
            googleApiClient.registerConnectionCallbacks(new PlaceResolver(this.mapFragment, googleApiClient, path));
            googleApiClient.connect();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button toggles the drawer while the drawer indicator is enabled
        if (item != null && this.drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Bus refreshes are only scheduled while the stop panel is shown, and onResume reposts the
        // same task under the same condition, so pause and resume stay paired.
        if (this.mapFragment.stopPanel.getVisibility() == View.VISIBLE) {
            // Removes the pending refresh posted on the fragment's handler, so no stop update runs
            // while the activity is paused.
            this.mapFragment.handler.removeCallbacks(this.mapFragment.runnable);
        }
        BusLineTracker busLineTracker = this.mapFragment.busLoader;
        // Bus-line refreshing is stopped only when at least one line is selected. onResume
        // restarts it under the same check.
        if (busLineTracker.store.getSelectedLines().size() > 0) {
            busLineTracker.stopRefreshing();
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator after state restore, so it matches whether the drawer is
        // open.
        this.drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The autocomplete text view is found by its id inside the search view. If it is missing,
        // the styling is skipped.
        SearchView.SearchAutoComplete textView = (SearchView.SearchAutoComplete) ((SearchView) menu.findItem(R.id.action_search).getActionView()).findViewById(R.id.search_src_text);
        if (textView != null) {
            // An alpha of 175 out of 255 gives white at about 69% opacity for the suggestion
            // dropdown.
            textView.setDropDownBackgroundDrawable(new ColorDrawable(Color.argb(175, 255, 255, 255)));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting the runnable starts the stop refresh again at once instead of waiting for its
        // next delay.
        if (this.mapFragment.stopPanel.getVisibility() == View.VISIBLE) {
            this.mapFragment.handler.post(this.mapFragment.runnable);
        }
        BusLineTracker busLineTracker = this.mapFragment.busLoader;
        if (busLineTracker.store.getSelectedLines().size() > 0) {
            // Posts the tracker's own refresh runnable on its handler, which restarts the
            // refreshing stopped by stopRefreshing in onPause.
            busLineTracker.handler.post(busLineTracker.refreshRunnable);
        }
    }
}
