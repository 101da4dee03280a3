package com.sqlite.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the map database. A new or empty file gets the schema the map layers and the sync read,
 * with version 0, so the first update asks the server for everything.
 */
public class SQLiteHelper extends SQLiteOpenHelper {

    private static final String PLACE = "id INTEGER PRIMARY KEY, latitude REAL, longitude REAL, "
            + "location_id INTEGER, created_at TEXT, updated_at TEXT";

    public static final String[] SCHEMA = {
            "CREATE TABLE IF NOT EXISTS configurations (name TEXT, value TEXT)",
            "CREATE TABLE IF NOT EXISTS bus_stops (" + PLACE + ", code TEXT, name TEXT)",
            "CREATE TABLE IF NOT EXISTS subway_stops (" + PLACE + ", code TEXT, name TEXT)",
            "CREATE TABLE IF NOT EXISTS payment_points (" + PLACE + ", address TEXT)",
            "CREATE TABLE IF NOT EXISTS bike_shops (" + PLACE + ", name TEXT)",
            "CREATE TABLE IF NOT EXISTS bike_stops (" + PLACE + ", name TEXT)",
            "CREATE TABLE IF NOT EXISTS bike_rentals (" + PLACE + ", name TEXT, operator TEXT)",
            "CREATE TABLE IF NOT EXISTS bike_cycleways (" + PLACE + ", name TEXT, polyline TEXT)",
            "CREATE TABLE IF NOT EXISTS bike_cycleway_points (bike_cycleway_id INTEGER, latitude REAL, longitude REAL)",
    };

    /** Name of the database file this helper opens. */
    protected String primary;
    /** Name of the database file that holds the same data; by default a separate one. */
    protected String secondary;

    public SQLiteHelper(Context context, String name, byte mode) {
        super(context, name, null, 1);
        this.primary = name;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String statement : SCHEMA) {
            db.execSQL(statement);
        }
        db.execSQL("INSERT INTO configurations (name, value) SELECT ?, ? WHERE NOT EXISTS "
                + "(SELECT 1 FROM configurations WHERE name = ?)", new Object[]{"version", "0", "version"});
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
