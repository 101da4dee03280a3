/*
 * MapActivity implements it as one shared instance; the route key below is the line name followed
 * by its direction.
 */
package model;

import com.google.android.gms.maps.model.Polyline;

import java.util.List;
import java.util.Map;

/**
 * The map state that the marker managers and the line tracker read and write.
 */
public interface MapHost {

    SelectionMode getMode();

    String getSelectedStopCode();

    Map<String, Integer> getStopIdsByCode();

    Map<Integer, String> getStopCodesById();

    List<Integer> getSelectedStopCodes();

    /**
     * MapActivity returns a copy, so changes go through the add, remove and save methods.
     */
    List<BusLine> getSelectedLines();

    BusLine getSelectedLine();

    void addSelectedLine(BusLine line);

    void removeSelectedLine(BusLine line);

    void saveSelectedLine(BusLine line);

    void setDirection(String direction);

    void setStopIndices(String routeKey, List<Integer> stopIds);

    List<BusArrival> getBuses(String routeKey);

    void setBuses(String routeKey, List<BusArrival> buses);

    /**
     * MapActivity creates and stores an empty list for an unknown key, so shapes added to it are
     * kept.
     */
    List<Polyline> getLinePolylines(String routeKey);

    List<Polyline> getPolylines();

    boolean[] getVisibleLayers();
}
