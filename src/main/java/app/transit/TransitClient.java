/*
 * A singleton client for a transit web API that builds request URLs from a base address and a
 * location id kept in shared preferences, fetches JSON over HttpURLConnection and turns it into
 * model objects for lines, arrivals, planner routes, sync batches, notifications and cities. Most
 * public methods follow the same path: getLocationUrl, then httpGet, then parsing with org.json,
 * where a JSONException is logged and whatever was built so far is returned. Calls share state:
 * the token and authenticated flag decide what gets appended to requests, and lineIds, filled by
 * getStopLines, filters and numbers the lines that getStopArrivals returns. getInstance must run
 * first, because it supplies the context that getLocationUrl reads.
 */
package app.transit;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import cl.uc.buzz.syncdata.ChangeAction;
import cl.uc.buzz.syncdata.EntityType;
import cl.uc.buzz.syncdata.SyncBatch;
import cl.uc.buzz.syncdata.SyncItem;

import model.AppNotification;
import model.BikeCycleway;
import model.BipPoint;
import model.BusArrival;
import model.BusLine;
import model.City;
import model.Payload;
import model.RentalInfo;
import model.Route;
import model.RouteStep;
import model.NamedStop;
import model.StopName;
import model.TravelMode;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance exists, because the constructor is private and getInstance hands out the
 * stored instance.
 */
public final class TransitClient {

    /**
     * Sent by httpGet only; httpPost sends an empty User-Agent instead.
     */
    private final String userAgent = "Mozilla/5.0";
    /**
     * Read once per instance from the system property transit.api, falling back to the built-in
     * default when the property is unset.
     */
    private final String baseUrl = System.getProperty("transit.api", "https://api.transit.example/v2");
    /**
     * Replaced on every getInstance call and read only by getLocationUrl to reach the shared
     * preferences.
     */
    private Context context;
    /**
     * When true, httpGet and requestWithToken append the token and requestWithToken requires a
     * status of ok; when false, requestWithToken stores the reply's security value as the token.
     */
    public boolean authenticated = false;
    private DatabaseConnector connector;
    /**
     * Created lazily by the first getInstance call and kept for the life of the process.
     */
    private static TransitClient instance = null;
    /**
     * Filled by requestWithToken while not authenticated. downloadDatabase sends it whenever it is
     * non-empty, whatever the authenticated flag says.
     */
    private String token;
    /**
     * Maps a normalized line code to its numeric id. It is null until the first getStopLines call,
     * and each later call replaces it with a new map.
     */
    private Map<String, Integer> lineIds;

    /**
     * The field is always null at this point, so a non-null connector is kept and a null one
     * leaves the field null.
     */
    private TransitClient(final DatabaseConnector connector) {
        if (this.connector == null && connector != null) {
            this.connector = connector;
        }
    }

    public interface DownloadListener {

        void onProgress(long downloaded, long total);

        void onComplete();
    }

    public interface UpdateListener {

        void onUpdatesReceived(SyncBatch batch);

        void onDownloadAvailable();
    }

    /**
     * Creates the instance only once. Later calls ignore connector, so the one from the first call
     * stays, but the context is replaced on every call and is what getLocationUrl reads.
     */
    public static TransitClient getInstance(Context context, final DatabaseConnector connector) {
        if (instance == null) {
            instance = new TransitClient(connector);
        }
        instance.context = context;
        return instance;
    }

    /**
     * Unlike parseLatLng, this never returns null: a missing or non-numeric coordinate is logged
     * and that coordinate keeps the value the new Location started with.
     */
    private static Location parseLocation(JSONObject obj) {
        Location location = new Location("miau");
        try {
            location.setLatitude(Double.parseDouble(obj.getString("lat")));
            location.setLongitude(Double.parseDouble(obj.getString("lng")));
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return location;
    }

    /**
     * Returns null when either field is missing or not numeric, and callers pass that result
     * straight into NamedStop and Route constructors.
     */
    private static LatLng parseLatLng(JSONObject obj) {
        try {
            return new LatLng(
                    obj.getDouble("lat"),
                    obj.getDouble("lng")
            );
        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // HTTP GET request
    private String httpGet(String url) {
        // Collects the body as one string with its line breaks dropped, which JSON parsing
        // tolerates. On any exception, including the IOException that HttpURLConnection raises
        // from getInputStream for error status codes, it returns what was read so far, usually an
        // empty string. That makes the callers' JSON constructors throw, so their results come
        // back empty.
        StringBuffer response = new StringBuffer();
        try {
            // Spaces become '+' so that a URL built from names or codes containing spaces can
            // still be opened.
            if (url.contains(" ")) {
                url = url.replace(" ", "+");
            }
            // The token travels as a query parameter named token.
            if (this.authenticated) {
                url += "?" + "token" + "=" + token;
            }
            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();

            // optional default is GET
            con.setRequestMethod("GET");

            //add request header
            con.setRequestProperty("User-Agent", userAgent);

            con.connect();

            // Reading the response code sends the request and waits for the status line before the
            // body is read.
            Log.d("HTTP GET RESPONSE CODE", Integer.toString(con.getResponseCode()));

            BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String inputLine;
            while ((inputLine = reader.readLine()) != null) {
                response.append(inputLine);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response.toString();
    }

    /**
     * Sends a POST with no body and returns null on any failure, unlike httpGet, which returns an
     * empty string; requestWithToken checks for that null.
     */
    private static String httpPost(String url) {
        try {
            if (url.contains(" ")) {
                url = url.replace(" ", "+");
            }
            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();

            con.setRequestProperty("User-Agent", "");
            con.setRequestMethod("POST");
            // Send post request
            con.setDoInput(true);

            con.connect();
            Log.d("HTTP POST RESPONSE CODE", Integer.toString(con.getResponseCode()));
            InputStream inputStream = con.getInputStream();
            BufferedReader bufferedReader
            = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder();
            String lineRead;
            while ((lineRead = bufferedReader.readLine()) != null) {
                stringBuilder.append(lineRead);
            }
            bufferedReader.close();
            return stringBuilder.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The URL must already carry a query string, because the token is joined with '&';
     * getWithParams guarantees this by turning its first '&' into '?'. While not authenticated,
     * the reply's security field becomes the token. While authenticated, any status other than ok
     * (compared without regard to case) yields null. Otherwise the raw body is returned, and JSON
     * errors also give null.
     */
    private String requestWithToken(String url) {
        try {
            if (authenticated) {
                url += "&" + "token" + "=" + token;
            }
            String result = httpPost(url);
            if (result == null) {
                return null;
            }
            JSONObject obj = new JSONObject(result);
            if (authenticated) {
                if (!(obj.getString("status").equalsIgnoreCase("ok"))) {
                    return null;
                }
            } else {
                // This stored token is what later requests send, from httpGet once authenticated
                // and from downloadDatabase whenever it is non-empty.
                token = obj.getString("security");
            }
            return result;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /* METODOS AUXILIARES */
    /** The first whole number in an arrival time, so "Entre 05 y 07 min" gives 5. */
    private static int minutes(String time) {
        // A time without any digits gives Integer.MAX_VALUE, so it never wins a fewest-minutes
        // comparison against a time that has a number.
        Matcher number = Pattern.compile("\\d+").matcher(time);
        return number.find() ? Integer.parseInt(number.group()) : Integer.MAX_VALUE;
    }

    private static String normalizeColor(String color) {
        // Only a string of exactly six hex digits passes both patterns: the first allows three to
        // six, the second six to eight, and anything else becomes "000000". Example: "ff8800"
        // becomes "FF8800", which the callers parse in base 16 to 16746496.
        // A leading '#' or "0x" is dropped first, so "#ff8800" gives the same.
        color = color == null ? null : color.replaceFirst("^(#|0[xX])", "");
        if (TextUtils.isEmpty(color) || "nil".equalsIgnoreCase(color) || "null".equalsIgnoreCase(color) || !color.matches("[0-9A-Fa-f]{3,6}")) {
            return "000000";
        }
        color = color.toUpperCase();
        if (!color.matches("[A-F0-9]{6,8}")) {
            return "000000";
        }
        if (color.startsWith("0x")) {
            color = color.substring(2);
        }
        if (color.startsWith("#")) {
            color = color.substring(1);
        }
        if (color.length() == 3) { // Missing alpha channel
            color = "F".concat(color);
        }
        if (color.length() == 4) { // Expand short ARGB form
            color = color + color + color.substring(1) + color.substring(1) + color.substring(2) + color.substring(2) + color.substring(3) + color.substring(3);
        }
        return color;
    }

    /**
     * Updates the passed object in place and returns it. If the request or parsing fails, the
     * counts it already had are kept.
     */
    public RentalInfo updateBikeRental(final RentalInfo rental) {
        String url = getLocationUrl() + "/bike/rentals/" + rental.getId();
        String result = httpGet(url);
        try {
            JSONObject obj = new JSONObject(result);
            // If bikes_available parses but docks_available is missing, the bike count is already
            // updated while the dock count keeps its old value.
            rental.bikesAvailable = obj.getInt("bikes_available");
            rental.docksAvailable = obj.getInt("docks_available");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return rental;
    }

    /**
     * The location id defaults to 2 when none was stored. This needs the context set by
     * getInstance.
     */
    final String getLocationUrl() {
        // Reads the preferences file location_prefs privately; the id itself is written elsewhere.
        SharedPreferences settings = context.getSharedPreferences("location_prefs", Context.MODE_PRIVATE);
        int locationId = settings.getInt("location_id", 2);
        return baseUrl + "/location/" + locationId;
    }

    /* appends the params as a query string and sends the request with the token */
    public String getWithParams(Map<String, String> params, String url) {
        // Each parameter is prefixed with '&', and the first '&' in the whole string is then
        // turned into '?'. For example, url .../x with params a=1 and b=2 becomes .../x&a=1&b=2
        // and then .../x?a=1&b=2. Parameters appear in the map's iteration order.
        StringBuffer request = new StringBuffer();
        request.append(url);
        for (Map.Entry<String, String> param : params.entrySet()) {
            request.append("&" + param.getKey() + "=" + param.getValue());
        }
        url = request.toString().replaceFirst("&", "?");
        return requestWithToken(url);
    }

    /**
     * Lists the lines serving a stop and records their ids in lineIds for getStopArrivals. The map
     * is replaced before the request, so a failed request leaves lineIds empty rather than null,
     * and a following getStopArrivals then keeps no lines.
     */
    public List<BusLine> getStopLines(String busStopCode) {
        String url = getLocationUrl() + "/bus/stops/code/" + busStopCode + "/lines";
        String json = httpGet(url);
        lineIds = new HashMap<>();
        List<BusLine> list = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String lineCode = jsonObject.getString("code");
                // Absent operator ids become 0.
                int operatorId = jsonObject.has("operator_id")
                                 ? jsonObject.getInt("operator_id")
                                 : 0;
                // has() is true even for a JSON null, and getString then gives "null", which
                // normalizeColor turns into 000000, so the color is 0. A real value such as ff8800
                // gives 16746496. Only a missing key gets the grey 0xFFBBBBBB. getStopArrivals
                // uses isNull instead, so a null there gets grey.
                int color = jsonObject.has("color")
                            ? Integer.parseInt(normalizeColor(jsonObject.getString("color")), 16)
                            : 0xFFBBBBBB; // light grey
                // Codes are normalized so the last letter is lowercase. Digits followed by one
                // letter other than N are fully lowercased, so 506E becomes 506e while 10N stays
                // as it is. Letters, digits and a final letter lower only that letter, so AB12C
                // becomes AB12c. getStopArrivals applies the same rule, and both must stay
                // identical for lookups in lineIds to match.
                if (lineCode.matches("[0-9]+([A-M]|[O-Z])")) {
                    lineCode = lineCode.toLowerCase();
                } else if (lineCode.matches("[A-Z]+[0-9]+[A-Z]")) {
                    lineCode = lineCode.substring(0, lineCode.length() - 1) + lineCode.substring(lineCode.length() - 1).toLowerCase();
                }
                int lineId = jsonObject.getInt("id");
                BusLine line = new BusLine(lineCode, lineId, operatorId, color);
                // If the same normalized code appears twice, the later id replaces the earlier
                // one.
                lineIds.put(lineCode, lineId);
                list.add(line);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return list;
    }

    public List<BusArrival> getBusRoute(String lineCode, String lineName, String direction) {
        String url = getLocationUrl() + "/buses/line/" + lineCode;
        if (direction.equals("R") || direction.equals("I")) {
            url = url + "/route/" + direction;
        }
        String json = httpGet(url);
        List<BusArrival> list = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Location location = new Location("miau");
                location.setLatitude(jsonObject.getDouble("latitude"));
                location.setLongitude(jsonObject.getDouble("longitude"));
                // A positive holding time is kept. Otherwise a positive acceleration time is
                // stored negated, and if neither is positive the value is 0, so the sign tells the
                // two apart. For example, holding 0 and acceleration 3.25 gives -3.25, which
                // one-decimal HALF_UP formatting turns into -3.3.
                double holdingTime = jsonObject.getDouble("holding_time");
                if (!(holdingTime > 0.0)) {
                    double aceleration_time = jsonObject.getDouble("aceleration_time");
                    if (aceleration_time > 0.0) {
                        holdingTime = aceleration_time * -1.0;
                    } else {
                        holdingTime = 0.0;
                    }
                }
                // Locale.ENGLISH forces '.' as the decimal separator, which Double.valueOf
                // requires when it reads the formatted text back; a locale that uses ',' would
                // make that parse fail.
                DecimalFormat oneDecimal = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.ENGLISH));
                oneDecimal.setRoundingMode(RoundingMode.HALF_UP);
                String holdingTimeFormated = oneDecimal.format(holdingTime);

                double load = jsonObject.getDouble("load");
                list.add(
                new BusArrival(lineName,
                        location,
                        jsonObject.getString("license_plate"),
                        Integer.parseInt(lineCode),
                        jsonObject.getString("direction"),
                        Double.valueOf(holdingTimeFormated),
                        jsonObject.getString("gps_datetime"),
                        load
                ));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return list;
    }

    /**
     * Runs on the caller's thread and calls the listener before returning. With method operations,
     * every version becomes a SyncItem, and the batch flag is true only when versions is
     * non-empty. With method download, only onDownloadAvailable fires. Any other method, a failed
     * request or a JSONException anywhere produces no callback at all, because the batch is built
     * only after the whole loop succeeds.
     */
    public void checkUpdates(String lastUpdate, final UpdateListener listener) {
        String url = getLocationUrl() + "/updates/version/from/" + lastUpdate;
        String json = httpGet(url);
        try {
            JSONObject jsonObject = new JSONObject(json);
            String method = jsonObject.getString("method");
            if (method.equals("operations")) {
                JSONArray jsonArray = jsonObject.getJSONArray("versions");
                SyncItem[] operations;
                List<SyncItem> operationsList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonOperation = jsonArray.getJSONObject(i);
                    // Unknown data or action strings keep these defaults, so they are treated as a
                    // stop update.
                    EntityType entityType = EntityType.STOP;
                    ChangeAction changeAction = ChangeAction.UPDATE;
                    int updateId = jsonOperation.getInt("id");
                    int dataId = jsonOperation.getInt("data_id");
                    String dataType = jsonOperation.getString("data");
                    String action = jsonOperation.getString("action");
                    JSONObject info = jsonOperation.getJSONObject("info");

                    switch (dataType) {
                        case "bus_stop":
                            entityType = EntityType.STOP;
                            break;
                        case "bike_stop":
                            entityType = EntityType.BIKESTOP;
                            break;
                        case "bike_shop":
                            entityType = EntityType.BIKESHOP;
                            break;
                        case "bike_rental":
                            entityType = EntityType.BIKERENTAL;
                            break;
                        case "bike_cycleway":
                            entityType = EntityType.BIKECYCLEWAY;
                            break;
                        case "bip_point":
                            entityType = EntityType.BIP;
                            break;
                        case "metro_stop":
                            entityType = EntityType.UNDERGROUND;
                            break;
                    }
                    switch (action) {
                        case "update":
                            changeAction = ChangeAction.UPDATE;
                            break;
                        case "delete":
                            changeAction = ChangeAction.DELETE;
                            break;
                        case "create":
                            changeAction = ChangeAction.CREATE;
                            break;
                    }

                    Payload data;
                    // Every entry must carry latitude, longitude, location_id, created_at and
                    // updated_at whatever its type; one missing field drops the whole batch.
                    double latitude = info.getDouble("latitude");
                    double longitude = info.getDouble("longitude");
                    int locationId = info.getInt("location_id");
                    String createdAt = info.getString("created_at");
                    String updatedAt = info.getString("updated_at");
                    if (entityType == EntityType.BIP) {
                        String address = info.getString("address");
                        String commune = info.getString("comuna");
                        LatLng latLng = new LatLng(latitude, longitude);
                        data = new BipPoint(dataId, latLng, commune, address);
                    } else if (
                    entityType == EntityType.STOP ||
                    entityType == EntityType.UNDERGROUND) {
                        String code = info.getString("code");
                        String name = info.getString("name");
                        LatLng latLng = new LatLng(latitude, longitude);
                        data = new NamedStop(dataId, latLng, name, code, locationId, createdAt, updatedAt);
                    } else if (entityType == EntityType.BIKESTOP ||
                             entityType == EntityType.BIKESHOP) {
                        String name = info.getString("name");
                        LatLng latLng = new LatLng(latitude, longitude);
                        data = new StopName(dataId, latLng, name, locationId, createdAt, updatedAt);
                    } else if (entityType == EntityType.BIKERENTAL) {
                        String name = info.getString("name");
                        int bikesAvailable = info.getInt("bikes_available");
                        int docksAvailable = info.getInt("docks_available");
                        String operator = info.getString("operator");
                        data = new RentalInfo(dataId, name, operator, docksAvailable, bikesAvailable,
                                docksAvailable, latitude, longitude, locationId, createdAt, updatedAt);
                    } else {
                        String name = info.getString("name");
                        String polyString = info.getString("polyline");
                        data = new BikeCycleway(dataId, polyString, name, locationId, createdAt, updatedAt);
                    }
                    operationsList.add(new SyncItem(entityType, changeAction, dataId, updateId, data));
                }
                // The list is copied into a sized array, which is the form SyncBatch takes.
                operations = new SyncItem[operationsList.size()];
                operations = operationsList.toArray(operations);
                if (jsonArray.length() == 0) {
                    listener.onUpdatesReceived(new SyncBatch(false, operations));
                } else {
                    listener.onUpdatesReceived(new SyncBatch(true, operations));
                }
            } else if (method.equals("download")) {
                jsonObject.getString("url");
                listener.onDownloadAvailable();
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    // Returns the polyline, the direction, the comma-separated stop ids and the long line name
    public String[] getBusStopDirection(String busLine, String busStop) {
        // Makes two requests: the first gives the polyline and direction for the stop, and the
        // second gives that direction's route with its stops and line info.
        String url = getLocationUrl() + "/bus/lines/" + busLine + "/direction/stop/" + busStop;
        String json = httpGet(url);
        String[] data = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            // The array is created only after the first reply parses, so a failed first request
            // returns null, while a failure in the second request returns the array with entries 2
            // and 3 still null.
            data = new String[4];
            String polyline = jsonObject.getString("polyline");
            String stops = "";
            data[0] = polyline;
            data[1] = jsonObject.getString("direction");
            if (data[1] != null) {
                String routeInfoUrl = getLocationUrl() + "/bus/lines/" + busLine + "/route/" + data[1];
                String routeInfoJson = httpGet(routeInfoUrl);
                jsonObject = new JSONObject(routeInfoJson);
                // A direction of R (any case) reads route_r; every other direction reads route_i.
                jsonObject = jsonObject.getJSONObject(data[1].equalsIgnoreCase("R") ? "route_r" : "route_i");
                JSONArray stopsArray = jsonObject.getJSONArray("stops");
                // Ids are joined with commas and no trailing comma, so ids a, b and c give a,b,c,
                // and an empty stops array gives an empty string.
                for (int i = 0; i < stopsArray.length(); i++) {
                    stops += stopsArray.getJSONObject(i).getString("id");
                    if (i != stopsArray.length() - 1) {
                        stops += ",";
                    }
                }
                data[2] = stops;
                data[3] = jsonObject.getJSONObject("line_info").getString("long_name");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    public List<City> getLocations() {
        // Uses baseUrl directly, because the list of locations does not depend on the stored
        // location id.
        String url = baseUrl + "/locations";
        String json = httpGet(url);
        List<City> list = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(json);
            // The reply is a list of groups, each with its own locations array; the groups are
            // flattened and only enabled locations are kept.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                JSONArray locations = jsonObject.getJSONArray("locations");
                for (int j = 0; j < locations.length(); j++) {
                    JSONObject location = locations.getJSONObject(j);
                    if (location.getBoolean("enabled")) {
                        list.add(new City(location.getInt("id"), location.getString("name")));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Reads predictions from servicios.recorrido. Call getStopLines for the same stop first:
     * lineIds decides which lines are kept and which ids they get.
     */
    public List<BusLine> getStopArrivals(String code) {
        String url = getLocationUrl() + "/bus/stops/code/" + code + "/arrives";
        String json = httpGet(url);
        List<BusLine> list = new ArrayList<>();
        try {
            JSONObject obj = (new JSONObject(json)).getJSONObject("servicios");
            JSONArray services = obj.getJSONArray("recorrido");
            for (int i = 0, c = services.length(); i < c; i++) {
                JSONObject service = services.getJSONObject(i);
                String status = service.getString("codigorespuesta");
                String name = service.getString("servicio");
                int operatorId = !service.isNull("operator_id")
                                 ? service.getInt("operator_id")
                                 : 0;
                int color = !service.isNull("color")
                            ? Integer.parseInt(normalizeColor(service.getString("color")), 16)
                            : 0xFFBBBBBB; // light grey
                // This is the same normalization as in getStopLines, so names match the keys
                // stored in lineIds.
                if (name.matches("[0-9]+([A-M]|[O-Z])")) {
                    name = name.toLowerCase();
                } else if (name.matches("[A-Z]+[0-9]+[A-Z]")) {
                    name = name.substring(0, name.length() - 1) + name.substring(name.length() - 1).toLowerCase();
                }
                // If getStopLines was never called, every line is kept with id 0. Otherwise only
                // lines present in the last getStopLines result are kept, with their stored ids.
                if (lineIds == null || lineIds.containsKey(name)) {
                    int id = lineIds != null ? lineIds.get(name) : 0;
                    BusLine busLine = new BusLine(name, id, status, operatorId, color);
                    // Only read the predictions when the status is OK and relevant
                    if (status.equals("00") || status.equals("01")) {
                        // The three arrays are read in parallel by index, and times sets the
                        // count. A shorter distances or load array throws, ending the loop and
                        // returning only the lines added before this one.
                        JSONArray times = service.getJSONArray("horaprediccionbus");
                        JSONArray distances = service.getJSONArray("distanciabus");
                        JSONArray loadInfo = service.getJSONArray("cargabus");
                        for (int x = 0; x < times.length(); x++) {
                            BusArrival arrival = new BusArrival(
                                    name,
                                    distances.getString(x),
                                    times.getString(x),
                                    loadInfo.getDouble(x)
                            );
                            // Plates use one-based keys, so index 0 reads ppubus1 and index 1
                            // reads ppubus2.
                            arrival.plate = service.getString("ppubus" + (x + 1));
                            busLine.arrivals.add(arrival);
                        }
                    }
                    // Both fields are optional and are set only when present and not null.
                    if (!service.isNull("respuestaServicio")) {
                        busLine.serviceResponse = service.getString("respuestaServicio");
                    }
                    if (!service.isNull("real_time_info")) {
                        busLine.realTimeInfo = service.getBoolean("real_time_info");
                    }
                    list.add(busLine);
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return list;
    }

    // NOTIFICATIONS /notifications/push/list
    public List<AppNotification> getPushNotifications() {
        // Catches Exception so that a ParseException from a bad date is logged the same way a JSON
        // error is, returning the notifications read so far.
        List<AppNotification> notifications = new ArrayList<>();
        String url = getLocationUrl() + "/notifications/push/list";
        String json = httpGet(url);
        try {
            JSONArray jsonArray = new JSONArray(json);
            // The Z pattern letter reads numeric offsets such as +0000 but not a literal Z, which
            // is why a trailing Z is rewritten before parsing.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String title = jsonObject.getString("title");
                String message = jsonObject.getString("message");
                String link = jsonObject.getString("url");
                // A missing location_id becomes -1.
                int location = jsonObject.optInt("location_id", -1);
                Date date = sdf.parse(jsonObject.getString("created_at").replaceAll("Z$", "+0000"));
                notifications.add(new AppNotification(title, message, link, date.getTime(), location));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return notifications;
    }

    /**
     * queryParams is appended verbatim after the planner path. Each itinerary holds routes, and
     * each route becomes one Route built from its first leg only. The result is an empty array
     * when the request fails, and holds only the routes completed before the error when parsing
     * stops midway.
     */
    public Route[] getPlannerRoutes(String queryParams) {
        List<Route> routeList = new ArrayList<>();
        String url = getLocationUrl() + "/planner/type/otp" + queryParams;
        String json = httpGet(url);
        try {
            JSONArray itineraries = new JSONArray(json);
            for (int i = 0, c = itineraries.length(); i < c; i++) {
                JSONArray routes = itineraries.getJSONObject(i).getJSONArray("routes");
                Route r;
                // Arrivals per departure stop code, fetched once per itinerary
                Map<String, List<BusLine>> stopLinesCache = new HashMap<>();

                for (int j = 0, l = routes.length(); j < l; j++) {
                    // Get info local to the whole route
                    JSONObject route = routes.getJSONObject(j);
                    JSONArray legs = route.getJSONArray("legs");
                    // Only the first leg is read, so its duration, distance, cost, co2 and
                    // calories are used as the totals for the whole route.
                    JSONObject subLeg = legs.getJSONObject(0);
                    JSONObject duration = subLeg.getJSONObject("duration");
                    String totalTime = duration.getString("text");
                    String totalDistance = subLeg.getJSONObject("distance").getString("text");
                    JSONObject bounds = routes.getJSONObject(j).getJSONObject("bounds");
                    int cost = subLeg.getInt("cost");
                    double co2 = subLeg.getDouble("co2");
                    double calories = subLeg.getDouble("calories");
                    r = new Route(
                            totalTime, totalDistance, cost, co2, calories,
                            bounds.getJSONObject("northeast").getDouble("lat"), // nLat
                            bounds.getJSONObject("northeast").getDouble("lng"), // nLng
                            bounds.getJSONObject("southwest").getDouble("lat"), // sLat
                            bounds.getJSONObject("southwest").getDouble("lng"), // sLng
                            parseLatLng(subLeg.getJSONObject("start_location")),
                            parseLatLng(subLeg.getJSONObject("end_location"))
                    );
                    // Route recovered, edit, add steps
                    JSONArray steps = subLeg.getJSONArray("steps");
                    for (int k = 0, s = steps.length(); k < s; k++) {
                        // Each entry in steps is itself an array, and only its first object is
                        // read.
                        JSONArray stepSub = steps.getJSONArray(k);
                        JSONObject step = stepSub.getJSONObject(0);
                        String stepDuration = step.getJSONObject("duration").getString("text");
                        String stepDistance = step.getJSONObject("distance").getString("text");
                        String polyString = step.getJSONObject("polyline").getString("points");
                        Location startLocation = parseLocation(step.getJSONObject("start_location"));
                        Location endLocation = parseLocation(step.getJSONObject("end_location"));
                        String travelMode = step.getString("travel_mode");
                        // Stays empty for steps that are not buses; routeStep.nextBus is set only
                        // for bus steps.
                        String nextBus = "";
                        RouteStep routeStep;
                        if (travelMode.equals("TRANSIT")) {
                            JSONObject transitDetails = step.getJSONObject("transit_details");
                            JSONObject line = transitDetails.getJSONObject("line");
                            JSONObject departure = transitDetails.getJSONObject("departure_stop");
                            JSONObject arrival = transitDetails.getJSONObject("arrival_stop");
                            TravelMode mode;
                            NamedStop startStop, endStop;
                            String lineCode;
                            // A vehicle type of BUS is handled as a bus; every other type is
                            // handled as metro.
                            if (line.getJSONObject("vehicle").getString("type").equals("BUS")) {
                                lineCode = line.getString("short_name");
                                mode = TravelMode.BUS;
                                // The stop code is the part of the stop name before the first
                                // space, so X12 Main St becomes X12; a name with no space is used
                                // whole.
                                String departureStopCode = departure.getString("name").contains(" ")
                                                           ? departure.getString("name").substring(0, departure.getString("name").indexOf(" "))
                                                           : departure.getString("name");
                                if (!stopLinesCache.containsKey(departureStopCode)) {
                                    // The departure stop's own lines are loaded first, and the
                                    // lines of the stop queried before are put back afterwards.
                                    Map<String, Integer> previousLineIds = lineIds;
                                    // getStopLines is needed here so that getStopArrivals keeps
                                    // only this stop's lines and knows their ids.
                                    getStopLines(departureStopCode);
                                    stopLinesCache.put(departureStopCode, getStopArrivals(departureStopCode));
                                    lineIds = previousLineIds;
                                }
                                List<BusLine> arrivals = stopLinesCache.get(departureStopCode);
                                nextBus = "";
                                // Picks one time from the matching line. Values containing '<' win
                                // over those without, and once one is chosen the scan stops at the
                                // first value without '<'. Otherwise the fewest minutes
                                // win, so "5 min" comes before "10 min".
                                for (BusLine arrivalLine : arrivals) {
                                    if (arrivalLine.name.equals(lineCode)) {
                                        for (BusArrival arrivalTime : arrivalLine.arrivals) {
                                            String nextBusTime = arrivalTime.time;
                                            // Example: with times < 3 min and then 8 min, the
                                            // first sets nextBus to < 3 min. At the second,
                                            // nextBus holds '<' and 8 min does not, so the loop
                                            // breaks. Matching continues into any later entry with
                                            // the same line name.
                                            if (!nextBus.equals("") && nextBus.contains("<") && !nextBusTime.contains("<"))
                                                break;
                                            if (nextBus.equals("") ||
                                                    (nextBusTime.contains("<") && !nextBus.contains("<")) ||
                                                    (minutes(nextBusTime) < minutes(nextBus))) {
                                                nextBus = nextBusTime;
                                            }
                                        }
                                    }
                                }
                                // A bus stop is identified by its code alone, with an empty third
                                // argument.
                                startStop = new NamedStop(
                                        parseLatLng(departure.getJSONObject("location")),
                                        departureStopCode,
                                        ""
                                );
                                endStop = new NamedStop(
                                        parseLatLng(arrival.getJSONObject("location")),
                                        arrival.getString("name").contains(" ")
                                        ? arrival.getString("name").substring(0, arrival.getString("name").indexOf(" "))
                                        : arrival.getString("name"),
                                        ""
                                );
                            } else {
                                lineCode = line.getString("name");
                                mode = TravelMode.METRO;
                                startStop = new NamedStop(
                                        parseLatLng(departure.getJSONObject("location")),
                                        departure.getString("name"),
                                        ""
                                );
                                endStop = new NamedStop(
                                        parseLatLng(arrival.getJSONObject("location")),
                                        arrival.getString("name"),
                                        ""
                                );
                            }
                            routeStep = new RouteStep(startLocation, endLocation, stepDistance, stepDuration, polyString, mode, startStop, endStop, lineCode);
                            if (line.getJSONObject("vehicle").getString("type").equals("BUS")) {
                                routeStep.nextBus = nextBus;
                            }
                        } else if (travelMode.equals("BICYCLE_RENTAL")) {
                            TravelMode mode = TravelMode.RENTAL_BIKE;
                            JSONObject rentalDetails = step.getJSONObject("rental_details");
                            JSONObject departure = rentalDetails.getJSONObject("departure_stop");
                            NamedStop startStop = new NamedStop(
                                    parseLatLng(departure.getJSONObject("location")),
                                    departure.getString("name"),
                                    "");
                            JSONObject arrival = rentalDetails.getJSONObject("arrival_stop");
                            NamedStop endStop = new NamedStop(
                                    parseLatLng(arrival.getJSONObject("location")),
                                    arrival.getString("name"),
                                    "");
                            routeStep = new RouteStep(startLocation, endLocation, stepDistance, stepDuration, polyString, mode, startStop, endStop, "");
                        } else {
                            // WALKING maps to WALK, BICYCLE maps to BIKE, and any other travel
                            // mode maps to TAXI. These steps use the constructor without stops or
                            // a line code.
                            TravelMode mode = travelMode.equals("WALKING")
                                              ? TravelMode.WALK
                                              : travelMode.equals("BICYCLE") ? TravelMode.BIKE : TravelMode.TAXI;
                            routeStep = new RouteStep(startLocation, endLocation, stepDistance, stepDuration, polyString, mode);
                        }
                        r.steps.add(routeStep);
                    }
                    routeList.add(r);
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // toArray fills the sized array, which gives the declared Route[] return type.
        Route[] array = new Route[routeList.size()];
        array = routeList.toArray(array);
        return array;
    }

    /**
     * Streams the database to the caller's stream in 4096-byte chunks and does not close that
     * stream. Only an HTTP 200 leads to a download and to onComplete. Any other status, or an
     * IOException, ends with no further callback, although progress may already have been
     * reported. The connection is always disconnected in finally.
     */
    public void downloadDatabase(OutputStream outputStream, final DownloadListener listener) {
        String url = getLocationUrl() + "/updates/database";
        URL obj;
        HttpURLConnection urlConnection = null;
        try {
            // The token is sent whenever it is non-empty, without checking the authenticated flag.
            if (token != null && !token.equals("")) {
                url += "?" + "token" + "=" + token;
            }
            obj = new URL(url);
            urlConnection = (HttpURLConnection) obj.openConnection();
            urlConnection.connect();
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = urlConnection.getContentLength();

                // download the file
                InputStream input = urlConnection.getInputStream();
                byte data[] = new byte[4096];
                long total = 0;
                for (int count; (count = input.read(data)) != -1; ) {
                    total += count;
                    outputStream.write(data, 0, count);
                    listener.onProgress(total, fileLength);
                }
                listener.onComplete();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
