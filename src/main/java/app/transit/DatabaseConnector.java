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

/**
 * Reads map data from the SQLite file owned by helper. The methods that take a bounds object hold
 * lock, open their own handle from helper, and close it before returning. Within this class, the
 * database field is set only by openDatabase and closed by closeDatabase.
 */
public final class DatabaseConnector {
    private static DatabaseConnector instance;
    public SQLiteDatabase database;
    private SQLiteHelper helper;

    private Object lock = new Object();

    private DatabaseConnector(SQLiteHelper paramHelper) {
        this.helper = paramHelper;
    }

    /**
     * Only the helper from the first call is kept. Later calls return the same instance and ignore
     * their argument.
     */
    public static DatabaseConnector getInstance(SQLiteHelper paramHelper) {
        if (instance == null)
            instance = new DatabaseConnector(paramHelper);
        return instance;
    }

    public static void putName(ContentValues paramContentValues, StopName paramStopName) {
        paramContentValues.put("name", paramStopName.name);
    }

    public static void putStop(ContentValues paramContentValues, NamedStop paramNamedStop) {
        paramContentValues.put("code", paramNamedStop.code);
        paramContentValues.put("name", paramNamedStop.name);
    }

    /**
     * Opens the writable handle into database before each query. getCount forces the query to run
     * so the row count can be logged. The caller must close the returned cursor.
     */
    private Cursor queryLogged(String paramString) {
        openDatabase();
        Cursor localCursor = database.rawQuery(paramString, null);
        Log.w("DatabaseConnector", "Filas Encontradas:" + localCursor.getCount());
        return localCursor;
    }

    /**
     * Returns the stops with latitude between b.latitude and c.latitude and longitude between
     * c.longitude and b.longitude, both ends inclusive. The bound values are written into the
     * where clause as text. An empty area gives an empty list.
     */
    public final List<MetroInfo> getSubwayStops(com.google.android.gms.maps.model.VisibleRegion paramBounds) {
        synchronized (lock) {
            SQLiteDatabase localSQLiteDatabase = helper.getReadableDatabase();
            String str1 = "latitude <= " + paramBounds.farLeft.latitude + " and latitude >= " + paramBounds.nearRight.latitude + " and longitude <= " + paramBounds.nearRight.longitude + " and longitude >= " + paramBounds.farLeft.longitude;
            String[] str2 = new String[4];
            str2[0] = "code";
            str2[1] = "name";
            str2[2] = "latitude";
            str2[3] = "longitude";

            // The transaction is ended without being marked successful. Nothing is written inside
            // it, so the rollback changes no data.
            localSQLiteDatabase.beginTransaction();
            Cursor localCursor = localSQLiteDatabase.query("subway_stops", str2, str1, null, null, null, null);
            ArrayList<MetroInfo> localArrayList = new ArrayList<>(localCursor.getCount());

            if (localCursor.getCount() > 0) {
                localCursor.moveToFirst();
                while (!localCursor.isAfterLast()) {
                    double d1 = localCursor.getDouble(localCursor.getColumnIndex("latitude"));
                    double d2 = localCursor.getDouble(localCursor.getColumnIndex("longitude"));
                    String name = localCursor.getString(localCursor.getColumnIndex("name"));
                    String code = localCursor.getString(localCursor.getColumnIndex("code"));
                    MetroInfo stop = new MetroInfo(name, code, new LatLng(d1, d2));
                    localArrayList.add(stop);
                    localCursor.moveToNext();
                }
            }
            localSQLiteDatabase.endTransaction();
            localCursor.close();
            localSQLiteDatabase.close();
            return localArrayList;
        }
    }

    /**
     * Uses the same area filter as getSubwayStops, with paramString appended after a space.
     * paramString must be empty or a valid continuation such as an and-clause, because it becomes
     * part of the SQL.
     */
    public final List<BusStop> getBusStops(com.google.android.gms.maps.model.VisibleRegion paramBounds, String paramString)
    {
        synchronized (this.lock) {
            SQLiteDatabase localSQLiteDatabase = this.helper.getReadableDatabase();
            String str1 = "latitude <= " + paramBounds.farLeft.latitude + " and latitude >= " + paramBounds.nearRight.latitude + " and longitude <= " + paramBounds.nearRight.longitude + " and longitude >= " + paramBounds.farLeft.longitude + " " + paramString;
            String[] str2 = new String[5];
            str2[0] = "id";
            str2[1] = "name";
            str2[2] = "code";
            str2[3] = "latitude";
            str2[4] = "longitude";
            Cursor localCursor = localSQLiteDatabase.query("bus_stops", str2, str1, null, null, null, null);
            ArrayList localArrayList = new ArrayList(localCursor.getCount());
            if (localCursor.getCount() > 0) {
                localCursor.moveToFirst();
                while (!localCursor.isAfterLast()) {
                    long l = localCursor.getLong(localCursor.getColumnIndex("id"));
                    double d1 = localCursor.getDouble(localCursor.getColumnIndex("latitude"));
                    double d2 = localCursor.getDouble(localCursor.getColumnIndex("longitude"));
                    String str3 = localCursor.getString(localCursor.getColumnIndex("name"));
                    String str4 = localCursor.getString(localCursor.getColumnIndex("code"));
                    localArrayList.add(new BusStop(l, str3, str4, new LatLng(d1, d2)));
                    localCursor.moveToNext();
                }
            }
            localCursor.close();
            localSQLiteDatabase.close();
            return localArrayList;
        }
    }

    /**
     * Maps bus stop ids to their codes. An empty list returns at once without opening the
     * database. Ids are joined with commas, so [3, 7, 9] becomes "id in (3,7,9)". Codes come back
     * in the database's order, not the order of paramList, and an id with no stop adds nothing.
     */
    public final List<String> getBusStopCodes(List<Integer> paramList) {
        if (paramList.isEmpty())
            return new ArrayList();
        StringBuilder localStringBuilder = new StringBuilder();
        Iterator localIterator = paramList.iterator();
        if (localIterator.hasNext())
            localStringBuilder.append(localIterator.next());
        while (true) {
            if (!localIterator.hasNext()) {
                String str2 = localStringBuilder.toString();
                synchronized (lock) {
                    SQLiteDatabase localSQLiteDatabase = this.helper.getReadableDatabase();
                    Cursor localCursor = localSQLiteDatabase.query("bus_stops", new String[]{"code"}, "id in (" + str2 + ")", null, null, null, null);
                    ArrayList localArrayList = new ArrayList(localCursor.getCount());
                    // On an empty cursor moveToFirst fails and isAfterLast is already true, so the
                    // loop is skipped.
                    localCursor.moveToFirst();
                    while (!localCursor.isAfterLast()) {
                        localArrayList.add(localCursor.getString(0));
                        localCursor.moveToNext();
                    }
                    localCursor.close();
                    localSQLiteDatabase.close();
                    return localArrayList;
                }
            }
            localStringBuilder.append(',').append(localIterator.next());
        }
    }

    public final void openDatabase()
    {
        this.database = this.helper.getWritableDatabase();
    }

    /**
     * Stores paramInt only when it is higher than the stored version, so the version never goes
     * down. With no version row the stored value counts as 0, and the update then matches no row.
     * A stored value that is not an integer makes parseInt throw.
     */
    public final void updateVersion(int paramInt) {
        openDatabase();
        Cursor localCursor = this.database.query("configurations", new String[]{
                "value"
        }, "name = 'version'", null, null, null, null);
        int i = 0;
        if (localCursor.moveToFirst())
            i = Integer.parseInt(localCursor.getString(0));
        localCursor.close();
        if (i < paramInt) {
            ContentValues localContentValues = new ContentValues();
            localContentValues.put("value", String.valueOf(paramInt));
            this.database.update("configurations", localContentValues, "name = 'version'", null);
        }
        closeDatabase();
    }

    /**
     * Deletes rows of table paramString1 whose column paramString2 equals paramInt1, then raises
     * the version to paramInt2. The database is closed first because updateVersion opens and
     * closes it again.
     */
    public final void deleteByColumn(int paramInt1, String paramString1, String paramString2, int paramInt2) {
        openDatabase();
        this.database.delete(paramString1, paramString2 + " = " + paramInt1, null);
        closeDatabase();
        updateVersion(paramInt2);
    }

    /**
     * Overwrites the database file with the bytes of the stream. The helper's handle is closed
     * first so the file is not in use while it is replaced. The stream is not closed here.
     */
    public final void copyDatabase(InputStream paramInputStream) {
        String str = this.helper.getReadableDatabase().getPath();
        this.helper.getReadableDatabase().close();
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(new File(str));
            // The buffer size comes from available(). If it reports 0, read returns 0 at once and
            // the truncated file is left empty. A longer stream is copied over several rounds.
            byte[] arrayOfByte = new byte[paramInputStream.available()];
            boolean bool = true;
            while (bool) {
                int i = paramInputStream.read(arrayOfByte, 0, arrayOfByte.length);
                if (i > 0) {
                    fileOutputStream.write(arrayOfByte, 0, i);
                } else {
                    bool = false;
                }
            }
            fileOutputStream.close();
        }
        catch (IOException localIOException) {
            // I/O errors are only printed, and the caller gets no sign that the copy failed.
            localIOException.printStackTrace();
        }
    }

    /**
     * count(*) always yields exactly one row, so moveToFirst needs no check. paramString is used
     * as the table name.
     */
    public final boolean hasRows(String paramString) {
        Cursor localCursor = this.helper.getReadableDatabase().query(paramString, new String[]{
                "count(*)"
        }, null, null, null, null, null);
        localCursor.moveToFirst();
        int i = localCursor.getInt(0);
        localCursor.close();
        return i != 0;
    }

    public final List<BipInfo> getPaymentPoints(com.google.android.gms.maps.model.VisibleRegion paramBounds) {
        synchronized (lock) {
            SQLiteDatabase localSQLiteDatabase = helper.getReadableDatabase();
            String str1 = "latitude <= " + paramBounds.farLeft.latitude + " and latitude >= " + paramBounds.nearRight.latitude + " and longitude <= " + paramBounds.nearRight.longitude + " and longitude >= " + paramBounds.farLeft.longitude;
            String[] str2 = new String[4];
            str2[0] = "id";
            str2[1] = "address";
            str2[2] = "latitude";
            str2[3] = "longitude";
            Cursor localCursor = localSQLiteDatabase.query("payment_points", str2, str1, null, null, null, null);
            ArrayList localArrayList = new ArrayList(localCursor.getCount());
            if (localCursor.getCount() > 0) {
                localCursor.moveToFirst();
                while (!localCursor.isAfterLast()) {
                    double d1 = localCursor.getDouble(localCursor.getColumnIndex("latitude"));
                    double d2 = localCursor.getDouble(localCursor.getColumnIndex("longitude"));
                    String str3 = localCursor.getString(localCursor.getColumnIndex("address"));
                    String str4 = localCursor.getString(localCursor.getColumnIndex("id"));
                    localArrayList.add(new BipInfo(str4, str3, new LatLng(d1, d2)));
                    localCursor.moveToNext();
                }
            }
            localCursor.close();
            localSQLiteDatabase.close();
            return localArrayList;
        }
    }

    /**
     * Closes only the handle opened by openDatabase. The handles taken in the bounds query methods
     * are closed inside those methods.
     */
    public final void closeDatabase() {
        if (database != null) {
            database.close();
        }
    }

    public final List<BikeShop> getBikeShops(com.google.android.gms.maps.model.VisibleRegion paramBounds) {
        synchronized (lock) {
            SQLiteDatabase localSQLiteDatabase = helper.getReadableDatabase();
            String str1 = "latitude <= " + paramBounds.farLeft.latitude + " and latitude >= " + paramBounds.nearRight.latitude + " and longitude <= " + paramBounds.nearRight.longitude + " and longitude >= " + paramBounds.farLeft.longitude;
            // An empty column array selects every column, which is how getColumnIndex finds name,
            // latitude and longitude.
            String[] arrayOfString = new String[0];
            Cursor localCursor = localSQLiteDatabase.query("bike_shops", arrayOfString, str1, null, null, null, null);
            ArrayList localArrayList = new ArrayList(localCursor.getCount());
            // There is no count check here. On an empty cursor isAfterLast is already true, so the
            // loop is skipped.
            localCursor.moveToFirst();
            while (!localCursor.isAfterLast()) {
                double d1 = localCursor.getDouble(localCursor.getColumnIndex("latitude"));
                double d2 = localCursor.getDouble(localCursor.getColumnIndex("longitude"));
                String str2 = localCursor.getString(localCursor.getColumnIndex("name"));
                localArrayList.add(new BikeShop(str2, new LatLng(d1, d2)));
                localCursor.moveToNext();
            }
            localCursor.close();
            localSQLiteDatabase.close();
            return localArrayList;
        }
    }

    public final List<BikeStop> getBikeStops(com.google.android.gms.maps.model.VisibleRegion paramBounds) {
        synchronized (lock) {
            SQLiteDatabase localSQLiteDatabase = helper.getReadableDatabase();
            String str1 = "latitude <= " + paramBounds.farLeft.latitude + " and latitude >= " + paramBounds.nearRight.latitude + " and longitude <= " + paramBounds.nearRight.longitude + " and longitude >= " + paramBounds.farLeft.longitude;
            String[] str2 = new String[4];
            str2[0] = "id";
            str2[1] = "name";
            str2[2] = "latitude";
            str2[3] = "longitude";

            Cursor localCursor = localSQLiteDatabase.query("bike_stops", str2, str1, null, null, null, null);
            ArrayList localArrayList = new ArrayList(localCursor.getCount());
            localCursor.moveToFirst();
            while (!localCursor.isAfterLast()) {
                double d1 = localCursor.getDouble(localCursor.getColumnIndex("latitude"));
                double d2 = localCursor.getDouble(localCursor.getColumnIndex("longitude"));
                String str3 = localCursor.getString(localCursor.getColumnIndex("name"));
                localArrayList.add(new BikeStop(str3, new LatLng(d1, d2)));
                localCursor.moveToNext();
            }
            localCursor.close();
            localSQLiteDatabase.close();
            return localArrayList;
        }
    }

    public final List<BikeRental> getBikeRentals(com.google.android.gms.maps.model.VisibleRegion paramBounds) {
        synchronized (lock) {
            SQLiteDatabase localSQLiteDatabase = helper.getReadableDatabase();
            String str1 = "latitude <= " + paramBounds.farLeft.latitude + " and latitude >= " + paramBounds.nearRight.latitude + " and longitude <= " + paramBounds.nearRight.longitude + " and longitude >= " + paramBounds.farLeft.longitude;
            String[] str2 = new String[5];
            str2[0] = "id";
            str2[1] = "name";
            str2[2] = "latitude";
            str2[3] = "longitude";
            str2[4] = "operator";
            Cursor localCursor = localSQLiteDatabase.query("bike_rentals", str2, str1, null, null, null, null);
            ArrayList localArrayList = new ArrayList(localCursor.getCount());
            localCursor.moveToFirst();
            while (!localCursor.isAfterLast()) {
                int i = localCursor.getInt(localCursor.getColumnIndex("id"));
                double d1 = localCursor.getDouble(localCursor.getColumnIndex("latitude"));
                double d2 = localCursor.getDouble(localCursor.getColumnIndex("longitude"));
                String str3 = localCursor.getString(localCursor.getColumnIndex("name"));
                String str4 = localCursor.getString(localCursor.getColumnIndex("operator"));
                localArrayList.add(new BikeRental(i, str3, str4, new LatLng(d1, d2)));
                localCursor.moveToNext();
            }
            localCursor.close();
            localSQLiteDatabase.close();
            return localArrayList;
        }
    }

    /**
     * Returns every point of each cycleway that has at least one point inside the bounds, keyed by
     * cycleway id in ascending order. Points of such a cycleway that lie outside the bounds are
     * included too.
     */
    public final TreeMap<Integer, List<LatLng>> getBikeCycleways(com.google.android.gms.maps.model.VisibleRegion paramBounds) {
        synchronized (lock) {
            openDatabase();
            Cursor localCursor = queryLogged("select distinct bike_cycleway_id from bike_cycleway_points where latitude <= "
                    + paramBounds.farLeft.latitude
                    + " and latitude >= "
                    + paramBounds.nearRight.latitude
                    + " and longitude <= "
                    + paramBounds.nearRight.longitude
                    + " and longitude >="
                    + paramBounds.farLeft.longitude);
            TreeMap localTreeMap = new TreeMap();
            if (localCursor.getCount() > 0) {
                // Builds one OR term per id. For example, ids 4 and 9 give "bike_cycleway_id = 4
                // OR bike_cycleway_id = 9". The isLast check keeps a trailing OR off the end.
                String str1 = "select latitude, longitude, bike_cycleway_id from bike_cycleway_points where ";
                localCursor.moveToFirst();
                while (!localCursor.isAfterLast()) {
                    str1 = str1 + "bike_cycleway_id = " + localCursor.getInt(localCursor.getColumnIndex("bike_cycleway_id"));
                    if (!localCursor.isLast()) {
                        str1 = str1 + " OR ";
                    }
                    localCursor.moveToNext();
                }
                str1 = str1 + " order by bike_cycleway_id, rowid";
                Cursor localCursor2 = queryLogged(str1);
                if (localCursor2.getCount() > 0) {
                    localCursor2.moveToFirst();
                    // Rows come ordered by cycleway id, and by rowid within one, so the points of
                    // each cycleway arrive together and in the order they were stored.
                    int i = localCursor2.getInt(localCursor2.getColumnIndex("bike_cycleway_id"));
                    ArrayList localArrayList = new ArrayList();
                    // Rows of the same cycleway are grouped into one point list
                    while (!localCursor2.isAfterLast()) {
                        do {
                            if (i != localCursor2.getInt(localCursor2.getColumnIndex("bike_cycleway_id")))
                                break;
                            localArrayList.add(new LatLng(localCursor2.getDouble(localCursor2
                                    .getColumnIndex("latitude")), localCursor2
                                    .getDouble(localCursor2.getColumnIndex("longitude"))));
                            localCursor2.moveToNext();
                        } while (!localCursor2.isAfterLast());
                        localTreeMap.put(Integer.valueOf(i), localArrayList);
                        // Stop when the last row ended the inner loop. Otherwise the current row
                        // starts the next cycleway.
                        if (localCursor2.isAfterLast())
                            break;
                        i = localCursor2.getInt(localCursor2
                                .getColumnIndex("bike_cycleway_id"));
                        localArrayList = new ArrayList();
                    }
                    localCursor2.close();
                }
            }
            localCursor.close();
            closeDatabase();
            return localTreeMap;
        }
    }
}
