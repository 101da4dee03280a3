package cl.uc.buzz;

import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import model.BusArrival;
import model.BusLine;
import model.MapHost;
import model.MapOption;
import model.SelectionMode;

/**
 * The map screen's state, shared by the activity, the map fragment, the marker managers and the
 * line tracker: the visible layers, the selection mode, the open stop and the tracked lines with
 * their stops, buses and route shapes.
 */
public final class MapActivity implements MapHost {

    private static MapActivity instance;

    public boolean metroStationsVisible;
    public boolean stopsVisible;
    public boolean bipPointsVisible;
    public boolean cyclewaysVisible;
    public boolean bikeRentalsVisible;
    public boolean bikeParkingVisible;
    public boolean bikeWorkshopVisible;

    public MapOption[] busOptions;
    public MapOption[] bikeOptions;

    private SelectionMode mode = SelectionMode.NONE;
    private String stopCode;
    private String direction;
    private final Map<String, Integer> stopIdsByCode = new HashMap<>();
    private final Map<Integer, String> stopCodesById = new HashMap<>();
    private final List<BusLine> selectedLines = new CopyOnWriteArrayList<>();
    private final Map<String, List<Integer>> stopIndices = new LinkedHashMap<>();
    private final Map<String, List<BusArrival>> buses = new HashMap<>();
    private final Map<String, List<Polyline>> linePolylines = new HashMap<>();
    private final List<Polyline> polylines = new ArrayList<>();

    public static MapActivity getInstance() {
        if (instance == null) {
            instance = new MapActivity();
        }
        return instance;
    }

    @Override
    public SelectionMode getMode() {
        return mode;
    }

    public void setMode(SelectionMode mode) {
        this.mode = mode;
    }

    public void setStopCode(String stopCode) {
        this.stopCode = stopCode;
    }

    @Override
    public String getSelectedStopCode() {
        return stopCode;
    }

    @Override
    public Map<String, Integer> getStopIdsByCode() {
        return stopIdsByCode;
    }

    @Override
    public Map<Integer, String> getStopCodesById() {
        return stopCodesById;
    }

    /**
     * The stop lists of the tracked lines' routes, one per route.
     */
    public Collection<List<Integer>> getLineStopLists() {
        return stopIndices.values();
    }

    /**
     * The ids of the stops on every tracked line's route.
     */
    @Override
    public List<Integer> getSelectedStopCodes() {
        List<Integer> ids = new ArrayList<>();
        for (List<Integer> stops : stopIndices.values()) {
            ids.addAll(stops);
        }
        return ids;
    }

    @Override
    public void setStopIndices(String routeKey, List<Integer> stopIds) {
        stopIndices.put(routeKey, stopIds);
    }

    /**
     * A copy of the tracked lines, which the bus refresh walks off the main thread while a line may
     * be closed; addSelectedLine and removeSelectedLine change them.
     */
    @Override
    public List<BusLine> getSelectedLines() {
        return new ArrayList<>(selectedLines);
    }

    /**
     * The line added last, or null when none is tracked.
     */
    @Override
    public BusLine getSelectedLine() {
        return selectedLines.isEmpty() ? null : selectedLines.get(selectedLines.size() - 1);
    }

    public int getSelectedCount() {
        return selectedLines.size();
    }

    public boolean isLineSelected(BusLine line) {
        for (BusLine selected : selectedLines) {
            if (selected.id == line.id && selected.name.equals(line.name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void addSelectedLine(BusLine line) {
        selectedLines.add(line);
    }

    /**
     * Stops tracking the line and forgets its route's stops and buses.
     */
    @Override
    public void removeSelectedLine(BusLine line) {
        selectedLines.remove(line);
        stopIndices.remove(line.name + line.direction);
        buses.remove(line.name + line.direction);
        linePolylines.remove(line.name + line.direction);
    }

    @Override
    public void saveSelectedLine(BusLine line) {
        int index = selectedLines.indexOf(line);
        if (index >= 0) {
            selectedLines.set(index, line);
        }
    }

    @Override
    public void setDirection(String direction) {
        this.direction = direction;
    }

    @Override
    public List<BusArrival> getBuses(String routeKey) {
        List<BusArrival> routeBuses = buses.get(routeKey);
        return routeBuses == null ? new ArrayList<BusArrival>() : routeBuses;
    }

    @Override
    public void setBuses(String routeKey, List<BusArrival> routeBuses) {
        buses.put(routeKey, routeBuses);
    }

    @Override
    public List<Polyline> getLinePolylines(String routeKey) {
        List<Polyline> polylines = linePolylines.get(routeKey);
        if (polylines == null) {
            polylines = new ArrayList<>();
            linePolylines.put(routeKey, polylines);
        }
        return polylines;
    }

    /**
     * Shapes drawn apart from the tracked lines' routes, which stay under getLinePolylines until
     * their line is closed.
     */
    @Override
    public List<Polyline> getPolylines() {
        return polylines;
    }

    public void setBusOptions(MapOption[] busOptions) {
        this.busOptions = busOptions;
    }

    /**
     * The layer flags in the drawer's order: metro, stops, Bip!, cycleways, rentals, parking,
     * workshops.
     */
    @Override
    public boolean[] getVisibleLayers() {
        return new boolean[]{metroStationsVisible, stopsVisible, bipPointsVisible, cyclewaysVisible,
                bikeRentalsVisible, bikeParkingVisible, bikeWorkshopVisible};
    }
}
