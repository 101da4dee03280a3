/*
 * Stores the user's saved places and received push notifications in a private SQLite database,
 * scoped by a location id kept in shared preferences. For stores below version 2, the constructor
 * creates both tables, adds and backfills location_id on older tables, and then stamps the
 * version. Favorites are found by refid and type, and findRefId either reuses the refid of a
 * matching row or hands out the next one for that type. Notification reads return the current
 * location's rows plus those stored with -1, newest first.
 */
package cl.uc.buzz.favorites;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import model.AppNotification;

import java.util.ArrayList;
import java.util.List;

public final class FavoriteDatabase {

    /**
     * type holds a FavoriteType code, and refid is counted separately for each type, so a favorite
     * is identified by refid and type together.
     */
    private static final String favoriteSchema = "type INT, " +
            "lat NUMERIC, " +
            "long NUMERIC, " +
            "alias TEXT, " +
            "name TEXT, " +
            "refid INTEGER, " +
            "location_id INTEGER," +
            "id INTEGER PRIMARY KEY AUTOINCREMENT";

    private static final String notificationSchema = "title TEXT, " +
            "message TEXT, " +
            "url TEXT, " +
            "sent_time INTEGER, " +
            "read INTEGER, " +
            "location_id INTEGER," +
            "id INTEGER PRIMARY KEY AUTOINCREMENT";

    private static int version = 2;

    public SQLiteDatabase database = null;

    private Context context;

    public FavoriteDatabase(Context context) {
        this.context = context;
        this.database = this.context.openOrCreateDatabase("userdata_db", Context.MODE_PRIVATE, null);
        if (this.database.getVersion() < 2) {
            String sql = "CREATE TABLE IF NOT EXISTS favorite_entry(" + favoriteSchema + ");";
            this.database.execSQL(sql);

            if (!hasColumn("favorite_entry", "location_id")) {
                this.database.execSQL("ALTER TABLE favorite_entry ADD COLUMN location_id INTEGER;");
                ContentValues values = new ContentValues();
                // Existing rows are tagged with 2, the same default that getLocationId returns, so
                // they stay visible to users who never picked a location.
                values.put("location_id", 2);
                this.database.update("favorite_entry", values, null, null);
            }

            sql = "CREATE TABLE IF NOT EXISTS notification_entry(" + notificationSchema + ");";
            this.database.execSQL(sql);

            if (!hasColumn("notification_entry", "location_id")) {
                this.database.execSQL("ALTER TABLE notification_entry ADD COLUMN location_id INTEGER;");
                ContentValues values = new ContentValues();
                values.put("location_id", 2);
                this.database.update("notification_entry", values, null, null);
            }
        }
        this.database.setVersion(version);
    }

    /**
     * Builds a SQL string literal for the hand-built WHERE clause in findRefId by doubling single
     * quotes, so it's becomes 'it''s'. null becomes the empty literal '', which matches empty
     * names but not NULL ones.
     */
    private static String quote(Object object) {
        if (object == null) {
            return "''";
        } else {
            return '\'' + String.valueOf(object).replace("'", "''") + '\'';
        }
    }

    /**
     * Walks the cursor from the first row until past the last and turns each row into a
     * FavoriteItem whose rank is the stored refid. It closes the cursor before returning, and an
     * empty cursor yields an empty list.
     */
    private static ArrayList<FavoriteItem> readPlaces(Cursor cursor) {
        ArrayList<FavoriteItem> items = new ArrayList<>(cursor.getCount());
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            double lat =  cursor.getDouble(cursor.getColumnIndex("lat"));
            double lng =  cursor.getDouble(cursor.getColumnIndex("long"));
            String alias = cursor.getString(cursor.getColumnIndex("alias"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            int reference = cursor.getInt(cursor.getColumnIndex("refid"));
            items.add(new FavoriteItem(lat, lng, type, alias, name, reference));
            cursor.moveToNext();
        }
        cursor.close();
        return items;
    }

    private boolean hasColumn(String tableName, String columnName) {
        Cursor cursor = this.database.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String current = cursor.getString(cursor.getColumnIndex("name"));
                if (columnName.equalsIgnoreCase(current)) {
                    cursor.close();
                    return true;
                }
            }
            cursor.close();
        }
        return false;
    }

    /**
     * An aggregate query returns a single row even when no favorite of this type exists.
     */
    private int maxRefId(int type) {
        Cursor cursor = this.database.query("favorite_entry", new String[]{"MAX(refid)"},
                "type = " + type, null, null, null, null);
        int maximum = -1;
        if (cursor.moveToFirst()) {
            maximum = cursor.getInt(0);
        }
        cursor.close();
        return maximum;
    }

    public final int getLocationId() {
        SharedPreferences preferences = this.context.getSharedPreferences("location_prefs", Context.MODE_PRIVATE);
        return preferences.getInt("location_id", 2);
    }

    /**
     * Returns the refid of the favorite with this type, name and exact coordinates in any
     * location, or one more than the highest refid of that type when none matches. For example,
     * with type 0 refids 3 and 7 stored, a new stop gets 8.
     */
    public final int findRefId(int itemType, String name, double lat, double lng) {
        Cursor cursor = this.database.query("favorite_entry", new String[]{"refid"},
                "type = " + itemType + " AND name = " + quote(name) +
                        " AND lat = " + lat + " AND long = " + lng, null, null, null, null);
        int reference;
        if (cursor.moveToFirst()) {
            reference = cursor.getInt(0);
        } else {
            reference = this.maxRefId(itemType) + 1;
        }
        cursor.close();
        return reference;
    }

    /**
     * Removes the rows with this refid and type, whatever their location.
     */
    public final void deleteFavorite(int reference, int type) {
        this.database.execSQL("DELETE FROM favorite_entry WHERE refid = ? AND type = ?;", new Object[]{reference, type});
    }

    public final void insertNotification(AppNotification notification) {
        ContentValues values = new ContentValues();
        values.put("title", notification.title);
        values.put("message", notification.message);
        values.put("url", notification.url);
        values.put("sent_time", notification.sentTime);
        values.put("read", notification.read);
        values.put("location_id", notification.locationId);
        this.database.insert("notification_entry", null, values);
    }

    /**
     * Only favorites tagged with the location id currently in preferences are returned.
     */
    public final ArrayList<FavoriteItem> getFavorites() {
        Cursor cursor = this.database.query("favorite_entry",
                new String[]{"type", "lat", "long", "alias", "name", "refid"},
                "location_id = " + this.getLocationId(), null, null, null, null);
        ArrayList<FavoriteItem> elements = readPlaces(cursor);
        cursor.close();
        return elements;
    }

    public final List<AppNotification> getNotifications() {
        List<AppNotification> notifications = new ArrayList<>();
        int locationId = this.getLocationId();
        // -1 marks notifications that arrived without a location id, so they appear in every
        // location alongside the current one's. Sorting by sent_time DESC puts the newest first.
        String queryCondition = "location_id = " + locationId + " OR location_id = -1";
        Cursor cursor = this.database.query("notification_entry", null, queryCondition,
                null, null, null, "sent_time DESC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            long id = cursor.getInt(cursor.getColumnIndex("id"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String message = cursor.getString(cursor.getColumnIndex("message"));
            String url = cursor.getString(cursor.getColumnIndex("url"));
            long sentTime = cursor.getLong(cursor.getColumnIndex("sent_time"));
            // read is stored as an integer, and only 1 counts as read.
            boolean read = cursor.getInt(cursor.getColumnIndex("read")) == 1;
            notifications.add(new AppNotification(id, title, message, url, sentTime, read, locationId));
            cursor.moveToNext();
        }
        cursor.close();
        return notifications;
    }
}
