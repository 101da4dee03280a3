/*
 * Reads transit and bike map features from an SQLite database reached through an SQLiteHelper,
 * mostly those inside a map's visible region, and maps bus stop ids to codes. Each area query
 * writes a latitude and longitude range into its where clause as text, turns every cursor row into
 * a model object, then closes the cursor and the database before returning. The readers
 * synchronize on one private lock, except hasRows. openDatabase and closeDatabase share the public
 * database field, which updateVersion, deleteByColumn and getBikeCycleways rely on, so each opens
 * it before use and closes it after. copyDatabase overwrites the database file from a stream.
 */
package app.transit;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import model.BikeRental;
import model.BikeShop;
import model.BikeStop;
import model.BipInfo;
import model.BusStop;
import model.MetroInfo;
import model.NamedStop;
import model.StopName;

import com.sqlite.helper.SQLiteHelper;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public final class DatabaseConnector {
    /**
     * Created by the first getInstance call; later calls return it and ignore the helper they
     * pass.
     */
    private static DatabaseConnector instance;
    public SQLiteDatabase database;
    private SQLiteHelper helper;

    /**
     * Held by the area and code queries, so those queries run one at a time; updateVersion,
     * deleteByColumn, copyDatabase and hasRows do not take it.
     */
    private Object lock = new Object();

    private DatabaseConnector(SQLiteHelper helper) {
        this.helper = helper;
    }

    public static DatabaseConnector getInstance(SQLiteHelper helper) {
        if (instance == null)
            instance = new DatabaseConnector(helper);
        return instance;
    }

    public static void putName(ContentValues values, StopName stopName) {
        values.put("name", stopName.name);
    }

    /**
     * Puts the stop's code and name under the columns code and name; other entries already in
     * values are kept.
     */
    public static void putStop(ContentValues values, NamedStop stop) {
        values.put("code", stop.code);
        values.put("name", stop.name);
    }

    /**
     * Opens the writable database into the shared field before each raw query and logs the row
     * count; the cursor stays open and the caller must close it.
     */
    private Cursor queryLogged(String sql) {
        openDatabase();
        Cursor cursor = database.rawQuery(sql, null);
        Log.w("DatabaseConnector", "Filas Encontradas:" + cursor.getCount());
        return cursor;
    }

    /**
     * Returns the stations with latitude between nearRight.latitude and farLeft.latitude and
     * longitude between farLeft.longitude and nearRight.longitude, both ends inclusive. The bound
     * values are written into the where clause as text. An empty area gives an empty list.
     */
    public final List<MetroInfo> getSubwayStops(com.google.android.gms.maps.model.VisibleRegion bounds) {
        synchronized (lock) {
            SQLiteDatabase db = helper.getReadableDatabase();
            String selection = "latitude <= " + bounds.farLeft.latitude + " and latitude >= " + bounds.nearRight.latitude + " and longitude <= " + bounds.nearRight.longitude + " and longitude >= " + bounds.farLeft.longitude;
            String[] columns = new String[4];
            columns[0] = "code";
            columns[1] = "name";
            columns[2] = "latitude";
            columns[3] = "longitude";

            // The read runs inside a transaction ended without setTransactionSuccessful; since
            // nothing is written, no data changes.
            db.beginTransaction();
            Cursor cursor = db.query("subway_stops", columns, selection, null, null, null, null);
            // Sized to the row count, so the list does not grow while it fills.
            ArrayList<MetroInfo> stations = new ArrayList<>(cursor.getCount());

            // The count check skips moveToFirst on an empty result, which leaves the list empty.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                    double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String code = cursor.getString(cursor.getColumnIndex("code"));
                    MetroInfo stop = new MetroInfo(name, code, new LatLng(latitude, longitude));
                    stations.add(stop);
                    cursor.moveToNext();
                }
            }
            // The transaction is ended before the cursor and database are closed.
            db.endTransaction();
            cursor.close();
            db.close();
            return stations;
        }
    }

    /**
     * Uses the same area filter as getSubwayStops, with condition appended after a space.
     * condition must be empty or a valid continuation such as an and-clause, because it becomes
     * part of the SQL.
     */
    public final List<BusStop> getBusStops(com.google.android.gms.maps.model.VisibleRegion bounds, String condition)
    {
        synchronized (this.lock) {
            SQLiteDatabase db = this.helper.getReadableDatabase();
            // For example, with condition "and code like 'PA%'" the where clause gains that
            // filter; an empty condition just leaves a trailing space.
            String selection = "latitude <= " + bounds.farLeft.latitude + " and latitude >= " + bounds.nearRight.latitude + " and longitude <= " + bounds.nearRight.longitude + " and longitude >= " + bounds.farLeft.longitude + " " + condition;
            String[] columns = new String[5];
            columns[0] = "id";
            columns[1] = "name";
            columns[2] = "code";
            columns[3] = "latitude";
            columns[4] = "longitude";
            Cursor cursor = db.query("bus_stops", columns, selection, null, null, null, null);
            ArrayList stops = new ArrayList(cursor.getCount());
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // id is read as a long, while getBikeRentals reads its id as an int.
                    long id = cursor.getLong(cursor.getColumnIndex("id"));
                    double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                    double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String code = cursor.getString(cursor.getColumnIndex("code"));
                    stops.add(new BusStop(id, name, code, new LatLng(latitude, longitude)));
                    cursor.moveToNext();
                }
            }
            cursor.close();
            db.close();
            return stops;
        }
    }

    /**
     * Maps bus stop ids to their codes. An empty list returns at once without opening the
     * database. Ids are joined with commas, so [3, 7, 9] becomes "id in (3,7,9)". Codes come back
     * in the database's order, not the order of stopIds, and an id with no stop adds nothing.
     */
    public final List<String> getBusStopCodes(List<Integer> stopIds) {
        if (stopIds.isEmpty())
            return new ArrayList();
        StringBuilder idList = new StringBuilder();
        Iterator iterator = stopIds.iterator();
        // The first id goes in without a leading comma; the loop adds a comma and the id for each
        // one after it.
        if (iterator.hasNext())
            idList.append(iterator.next());
        while (true) {
            // Once every id has been joined the query runs and the method returns from inside the
            // loop.
            if (!iterator.hasNext()) {
                String ids = idList.toString();
                synchronized (lock) {
                    SQLiteDatabase db = this.helper.getReadableDatabase();
                    Cursor cursor = db.query("bus_stops", new String[]{"code"}, "id in (" + ids + ")", null, null, null, null);
                    ArrayList codes = new ArrayList(cursor.getCount());
                    // No count check is needed: on an empty cursor isAfterLast is already true, so
                    // the loop does not run and the list stays empty.
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        codes.add(cursor.getString(0));
                        cursor.moveToNext();
                    }
                    cursor.close();
                    db.close();
                    return codes;
                }
            }
            idList.append(',').append(iterator.next());
        }
    }

    /**
     * Assigns the writable database to the shared field on each call; pair it with closeDatabase.
     */
    public final void openDatabase()
    {
        this.database = this.helper.getWritableDatabase();
    }

    /**
     * Stores version only when it is higher than the stored version, so the version never goes
     * down. With no version row the stored value counts as 0, and the update then matches no row.
     * A stored value that is not an integer makes parseInt throw.
     */
    public final void updateVersion(int version) {
        openDatabase();
        // The row is chosen by the literal name 'version', and only its first row is read.
        Cursor cursor = this.database.query("configurations", new String[]{
                "value"
        }, "name = 'version'", null, null, null, null);
        int storedVersion = 0;
        if (cursor.moveToFirst())
            storedVersion = Integer.parseInt(cursor.getString(0));
        cursor.close();
        if (storedVersion < version) {
            ContentValues values = new ContentValues();
            values.put("value", String.valueOf(version));
            this.database.update("configurations", values, "name = 'version'", null);
        }
        // Closes the shared database opened at the start of this method.
        closeDatabase();
    }

    /**
     * Deletes the rows of table whose column equals value, then raises the version to version.
     * The database is closed first because updateVersion opens and closes it again.
     */
    public final void deleteByColumn(int value, String table, String column, int version) {
        openDatabase();
        // value is an int, so the clause is always a column compared with a number, for example
        // "id = 12".
        this.database.delete(table, column + " = " + value, null);
        closeDatabase();
        updateVersion(version);
    }

    /**
     * Replaces the database file at the helper's path with the bytes from input. The path is read
     * first and that database closed before the file is opened for writing.
     */
    public final void copyDatabase(InputStream input) {
        String path = this.helper.getReadableDatabase().getPath();
        this.helper.getReadableDatabase().close();
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(new File(path));
            byte[] buffer = new byte[input.available()];
            boolean reading = true;
            while (reading) {
                // Up to buffer.length bytes are read each time and only the count actually read is
                // written; a count of 0 or -1 ends the loop.
                int count = input.read(buffer, 0, buffer.length);
                if (count > 0) {
                    fileOutputStream.write(buffer, 0, count);
                } else {
                    reading = false;
                }
            }
            fileOutputStream.close();
        }
        catch (IOException e) {
            // The trace is printed and the method returns normally.
            e.printStackTrace();
        }
    }

    /**
     * count(*) always yields exactly one row, so moveToFirst needs no check.
     */
    public final boolean hasRows(String table) {
        // Takes a readable database from the helper outside the lock and does not close it.
        Cursor cursor = this.helper.getReadableDatabase().query(table, new String[]{
                "count(*)"
        }, null, null, null, null, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        // Any positive count, such as 1, gives true; only a table with no rows gives false.
        return count != 0;
    }

    /**
     * Uses the same inclusive area filter as getSubwayStops, on payment_points, and reads id as
     * text.
     */
    public final List<BipInfo> getPaymentPoints(com.google.android.gms.maps.model.VisibleRegion bounds) {
        synchronized (lock) {
            SQLiteDatabase db = helper.getReadableDatabase();
            // For example, farLeft (-33.40, -70.70) and nearRight (-33.50, -70.60) keep latitudes
            // from -33.50 to -33.40 and longitudes from -70.70 to -70.60.
            String selection = "latitude <= " + bounds.farLeft.latitude + " and latitude >= " + bounds.nearRight.latitude + " and longitude <= " + bounds.nearRight.longitude + " and longitude >= " + bounds.farLeft.longitude;
            String[] columns = new String[4];
            columns[0] = "id";
            columns[1] = "address";
            columns[2] = "latitude";
            columns[3] = "longitude";
            Cursor cursor = db.query("payment_points", columns, selection, null, null, null, null);
            ArrayList points = new ArrayList(cursor.getCount());
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                    double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                    String address = cursor.getString(cursor.getColumnIndex("address"));
                    String id = cursor.getString(cursor.getColumnIndex("id"));
                    points.add(new BipInfo(id, address, new LatLng(latitude, longitude)));
                    cursor.moveToNext();
                }
            }
            cursor.close();
            db.close();
            return points;
        }
    }

    /**
     * Closes whatever database the last openDatabase stored; the field keeps pointing at it
     * afterwards.
     */
    public final void closeDatabase() {
        if (database != null) {
            database.close();
        }
    }

    public final List<BikeShop> getBikeShops(com.google.android.gms.maps.model.VisibleRegion bounds) {
        synchronized (lock) {
            SQLiteDatabase db = helper.getReadableDatabase();
            String selection = "latitude <= " + bounds.farLeft.latitude + " and latitude >= " + bounds.nearRight.latitude + " and longitude <= " + bounds.nearRight.longitude + " and longitude >= " + bounds.farLeft.longitude;
            // An empty columns array makes the query select every column, so name, latitude and
            // longitude can still be found by name.
            String[] columns = new String[0];
            Cursor cursor = db.query("bike_shops", columns, selection, null, null, null, null);
            ArrayList shops = new ArrayList(cursor.getCount());
            // With no rows, isAfterLast is already true after moveToFirst, so the loop does not
            // run.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                shops.add(new BikeShop(name, new LatLng(latitude, longitude)));
                cursor.moveToNext();
            }
            cursor.close();
            db.close();
            return shops;
        }
    }

    /**
     * Same area filter on bike_stops; each row gives a BikeStop with only its name and position.
     */
    public final List<BikeStop> getBikeStops(com.google.android.gms.maps.model.VisibleRegion bounds) {
        synchronized (lock) {
            SQLiteDatabase db = helper.getReadableDatabase();
            String selection = "latitude <= " + bounds.farLeft.latitude + " and latitude >= " + bounds.nearRight.latitude + " and longitude <= " + bounds.nearRight.longitude + " and longitude >= " + bounds.farLeft.longitude;
            String[] columns = new String[4];
            columns[0] = "id";
            columns[1] = "name";
            columns[2] = "latitude";
            columns[3] = "longitude";

            Cursor cursor = db.query("bike_stops", columns, selection, null, null, null, null);
            ArrayList stops = new ArrayList(cursor.getCount());
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                stops.add(new BikeStop(name, new LatLng(latitude, longitude)));
                cursor.moveToNext();
            }
            cursor.close();
            db.close();
            return stops;
        }
    }

    public final List<BikeRental> getBikeRentals(com.google.android.gms.maps.model.VisibleRegion bounds) {
        synchronized (lock) {
            SQLiteDatabase db = helper.getReadableDatabase();
            String selection = "latitude <= " + bounds.farLeft.latitude + " and latitude >= " + bounds.nearRight.latitude + " and longitude <= " + bounds.nearRight.longitude + " and longitude >= " + bounds.farLeft.longitude;
            String[] columns = new String[5];
            columns[0] = "id";
            columns[1] = "name";
            columns[2] = "latitude";
            columns[3] = "longitude";
            columns[4] = "operator";
            Cursor cursor = db.query("bike_rentals", columns, selection, null, null, null, null);
            ArrayList rentals = new ArrayList(cursor.getCount());
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // id is read as an int, and operator is the extra column this table adds over bike
                // stops.
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String operator = cursor.getString(cursor.getColumnIndex("operator"));
                rentals.add(new BikeRental(id, name, operator, new LatLng(latitude, longitude)));
                cursor.moveToNext();
            }
            cursor.close();
            db.close();
            return rentals;
        }
    }

    /**
     * Finds the cycleways with at least one point inside the region, then loads every point of
     * those cycleways, including points outside it. The TreeMap keys are cycleway ids in ascending
     * order, and each list keeps its points in rowid order. Both queries go through queryLogged on
     * the shared database, which is closed at the end.
     */
    public final TreeMap<Integer, List<LatLng>> getBikeCycleways(com.google.android.gms.maps.model.VisibleRegion bounds) {
        synchronized (lock) {
            // queryLogged also calls openDatabase before each of its queries.
            openDatabase();
            // distinct makes each cycleway id appear once, however many of its points lie in the
            // region.
            Cursor cursor = queryLogged("select distinct bike_cycleway_id from bike_cycleway_points where latitude <= "
                    + bounds.farLeft.latitude
                    + " and latitude >= "
                    + bounds.nearRight.latitude
                    + " and longitude <= "
                    + bounds.nearRight.longitude
                    + " and longitude >="
                    + bounds.farLeft.longitude);
            TreeMap cycleways = new TreeMap();
            if (cursor.getCount() > 0) {
                String pointQuery = "select latitude, longitude, bike_cycleway_id from bike_cycleway_points where ";
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Ids are joined with OR; for ids 4 and 9 the query reads "bike_cycleway_id =
                    // 4 OR bike_cycleway_id = 9".
                    pointQuery = pointQuery + "bike_cycleway_id = " + cursor.getInt(cursor.getColumnIndex("bike_cycleway_id"));
                    // isLast keeps an OR from following the final id.
                    if (!cursor.isLast()) {
                        pointQuery = pointQuery + " OR ";
                    }
                    cursor.moveToNext();
                }
                pointQuery = pointQuery + " order by bike_cycleway_id, rowid";
                Cursor pointCursor = queryLogged(pointQuery);
                if (pointCursor.getCount() > 0) {
                    pointCursor.moveToFirst();
                    // Rows come ordered by cycleway id, and by rowid within one, so the points of
                    // each cycleway arrive together and in the order they were stored.
                    int cyclewayId = pointCursor.getInt(pointCursor.getColumnIndex("bike_cycleway_id"));
                    ArrayList points = new ArrayList();
                    // Rows of the same cycleway are grouped into one point list
                    while (!pointCursor.isAfterLast()) {
                        // Consumes rows until the id changes; the first row of the next cycleway
                        // stays current and starts its list.
                        do {
                            if (cyclewayId != pointCursor.getInt(pointCursor.getColumnIndex("bike_cycleway_id")))
                                break;
                            points.add(new LatLng(pointCursor.getDouble(pointCursor
                                    .getColumnIndex("latitude")), pointCursor
                                    .getDouble(pointCursor.getColumnIndex("longitude"))));
                            pointCursor.moveToNext();
                        } while (!pointCursor.isAfterLast());
                        // Stored before the end check, so the last cycleway's points are kept too.
                        cycleways.put(Integer.valueOf(cyclewayId), points);
                        if (pointCursor.isAfterLast())
                            break;
                        cyclewayId = pointCursor.getInt(pointCursor
                                .getColumnIndex("bike_cycleway_id"));
                        // A fresh list is needed because the map now holds the previous one.
                        points = new ArrayList();
                    }
                    pointCursor.close();
                }
            }
            cursor.close();
            // Closes the shared database used by both queries.
            closeDatabase();
            return cycleways;
        }
    }
}
