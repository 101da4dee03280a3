/*
 * Loads the selected bus line's direction and route in the background, draws its polyline, and
 * saves the direction and stop indices into the MapHost. It then fetches vehicle positions for
 * every selected line, and refreshRunnable repeats that every 30 seconds on a Handler. Both tasks
 * end in finishLoading, which dismisses the progress dialog only once dialogShown is already true,
 * then notifies the listener and starts a deferred refresh. After each refresh, a toast names
 * lines with no buses whenever a line newly lacks them.
 */
package app.transit;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import model.BusLine;
import model.MapHost;
import cl.uc.common.AppResources;
import cl.uc.buzz.map.StopMarkerManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class BusLineTracker {
    public StopMarkerManager busData;
    public MapHost store;
    public com.google.android.gms.maps.GoogleMap map;
    public Context context;
    public boolean pendingRefresh;
    public boolean dialogShown;
    public List<String> missingBuses;
    public ProgressDialog progressDialog;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the refresh runnable
     * runs on that thread.
     */
    public Handler handler = new Handler();
    private BusLineTracker.DismissListener listener;
    boolean routeVisible;
    TransitClient service;

    public BusLineTracker(TransitClient transitClient, StopMarkerManager stopMarkerManager, MapHost mapHost, Context context, BusLineTracker.DismissListener dismissListener) {
        this.service = transitClient;
        this.busData = stopMarkerManager;
        this.store = mapHost;
        this.context = context;
        this.listener = dismissListener;
        this.missingBuses = new ArrayList();
    }

    /**
     * Each run starts one BusRefreshTask and re-posts itself 30000 ms later, so refreshes repeat
     * until stopRefreshing removes it.
     */
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public final void run() {
            (new BusLineTracker.BusRefreshTask()).execute(new Void[0]);
            BusLineTracker.this.handler.postDelayed(BusLineTracker.this.refreshRunnable, 30000L);
        }
    };

    public final void stopRefreshing() {
        this.handler.removeCallbacks(this.refreshRunnable);
    }

    /**
     * Entries are parsed as ints and deduplicated, e.g. "3,5,3" stores {3, 5}; a non-numeric entry
     * throws NumberFormatException.
     */
    public final void saveStopIndices(String busLineCode, String stopIndices /*comma-separated*/) {
        String[] stopIndexArray = stopIndices.split(",");
        HashSet indexSet = new HashSet();
        List indexList = new ArrayList();
        for (int n = 0; n < stopIndexArray.length; ++n) {
            indexSet.add(Integer.parseInt(stopIndexArray[n]));
        }
        // The list follows HashSet iteration order, not the input order.
        indexList.addAll(indexSet);
        this.store.setStopIndices(busLineCode, indexList);
    }

    public interface DismissListener {
        void onDismissed();
    }

    public interface RouteNameCallback {
        void onNameResolved(String name);
    }

    public final synchronized void finishLoading() {
        if (this.progressDialog != null && this.dialogShown) {
            this.progressDialog.dismiss();
            if (this.listener != null) {
                this.listener.onDismissed();
            }

            if (this.pendingRefresh) {
                this.handler.post(this.refreshRunnable);
                this.pendingRefresh = false;
            }
        }
        // The first call only arms the flag, so the dialog is dismissed on a later call.
        this.dialogShown = true;
    }

    public final class RouteLoadTask extends AsyncTask<String, Void, String[]> {
        private BusLineTracker.RouteNameCallback callback;
        private String routeCode;
        private String routeName;

        public RouteLoadTask(BusLineTracker.RouteNameCallback callback) {
            this.callback = callback;
        }

        @Override
        protected final String[] doInBackground(String... params) {
            // params must hold at least three entries: route code, route name and selected bus
            // line.
            this.routeCode = params[0];
            this.routeName = params[1];
            String selectedBusLine = params[2];
            return service.getBusStopDirection(this.routeName, selectedBusLine);
        }

        @Override
        protected final void onPostExecute(String[] result) {
            // As used here, result holds [0] an encoded polyline, [1] the direction, [2]
            // comma-separated stop indices and [3] the direction name.
            if (result != null && result[2] != null) {
                store.getSelectedLine().direction = result[1];
                store.getSelectedLine().directionName = result[3];
                store.saveSelectedLine(store.getSelectedLine());
                if (callback != null) {
                    callback.onNameResolved(result[3]);
                }

                // ORing in 0xFF000000 forces full alpha, e.g. colour 0x00B33C becomes 0xFF00B33C;
                // polylines are keyed by line name plus direction.
                PolylineUtils.drawPolyline(map, PolylineUtils.decodePolyline(result[0]), 0xFF000000 | store.getSelectedLine().color, store.getLinePolylines(store.getSelectedLine().name + result[1]));
                store.setDirection(result[1]);
                (new BusLineTracker.BusRefreshTask()).execute(new Void[0]);
                saveStopIndices(store.getSelectedLine().name + result[1], result[2]);
            } else {
                Log.wtf("BusLineModule", "Polyline is null");
            }

            // Runs on failure too, so the loading dialog can still close.
            finishLoading();
        }
    }

    final class BusRefreshTask extends AsyncTask<Void, Void, Void> {
        private BusRefreshTask() {
        }

        /**
         * Runs off the UI thread; buses for each selected line are stored under the key name +
         * direction.
         */
        protected Void doInBackground(Void... voids) {
            Iterator iterator = store.getSelectedLines().iterator();

            while (iterator.hasNext()) {
                BusLine busLine = (BusLine) iterator.next();
                store.setBuses(busLine.name + busLine.direction, service.getBusRoute(busLine.id + "", busLine.name, busLine.direction));
            }

            return null;
        }

        protected void onPostExecute(Void aVoid) {
            // Vehicle markers are rebuilt only when the visible-layer flag at index 1 is set.
            if (store.getVisibleLayers()[1]) {
                busData.clearLoadMarkers();
                busData.rebuildVehicleMarkers(routeVisible);
            }
            finishLoading();
            List busLineNames = new ArrayList();
            boolean missingBus = false;

            for (BusLine nextBusLine : store.getSelectedLines()) {
                if (store.getBuses(nextBusLine.name + nextBusLine.direction).size() == 0) {
                    // missingBuses remembers keys already reported, so a toast appears only when
                    // some line newly lacks buses. The toast still lists every line without buses.
                    if (!missingBuses.contains(nextBusLine.name + nextBusLine.direction)) {
                        missingBuses.add(nextBusLine.name + nextBusLine.direction);
                        missingBus = true;
                    }
                    busLineNames.add(nextBusLine.name);
                }
            }

            if (missingBus) {
                if (busLineNames.size() == 1) {
                    Toast.makeText(context, String.format(context.getText(AppResources.Strings.no_buses_one_line_message).toString(),
                            (String) busLineNames.get(0)), Toast.LENGTH_LONG).show();
                } else if (busLineNames.size() > 1) {
                    // Names are joined as "A, B y C": the loop adds every middle name after a
                    // comma, and the last name follows " y ".
                    StringBuilder missingBusesString = new StringBuilder((String) busLineNames.get(0));

                    for (int i = 1; i < busLineNames.size() - 1; i++) {
                        missingBusesString.append(", ").append((String) busLineNames.get(i));
                    }

                    missingBusesString.append(" y ").append((String) busLineNames.get(busLineNames.size() - 1));
                    Toast.makeText(context, String.format(context.getText(AppResources.Strings.no_buses_multi_line_message).toString(), missingBusesString.toString()),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
