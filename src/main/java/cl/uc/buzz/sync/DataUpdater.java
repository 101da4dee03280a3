/*
 * Keeps the local transit database current and reports progress to an UpdateListener. It either
 * applies incremental change batches (UpdateTask) or downloads a zipped full database and copies
 * it into place (FullDownloadTask). UpdateTask reads the stored version from the configurations
 * table and asks TransitClient for changes, and a full download is started when the client reports
 * one is available. Both paths pass UpdateState values to publishProgress, and onProgressUpdate
 * turns them into listener calls on the UI thread. Each path ends by recording in the
 * show_menu_elements preferences which map layer tables have rows. The context field must be set
 * before any task runs.
 */
package cl.uc.buzz.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import app.transit.DatabaseConnector;
import app.transit.PolylineUtils;
import app.transit.TransitClient;

import model.BikeCycleway;
import model.BipPoint;
import model.Payload;
import model.NamedStop;
import model.RentalInfo;
import model.StopName;

import androidx.core.content.ContextCompat;

import cl.uc.buzz.db.DatabaseHelper;
import cl.uc.buzz.syncdata.ChangeAction;
import cl.uc.buzz.syncdata.EntityType;
import cl.uc.buzz.syncdata.SyncBatch;
import cl.uc.buzz.syncdata.SyncItem;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class DataUpdater {

    /**
     * Estados de progreso que publican las tareas de actualización
     */
    enum UpdateState {
        NO_UPDATES,
        START_UPDATING,
        /**
         * Published together with two Long values: the number of steps done and the total.
         */
        UPDATE_PROGRESS,
        END_UPDATING
    }

    /**
     * Listener al cual se le notifica cuando se termina de obtener la nueva base de datos
     * desde el servidor
     */
    public interface UpdateListener {
        void onEnd();
        void onStart();
        /**
         * On the incremental path this receives the items applied so far and the batch size. On
         * the full download it receives the progress and size values from
         * TransitClient.DownloadListener.
         */
        void onProgress(long progress, long max);
        void onNoUpdates();
    }

    /*
     ************************************************************************
     *                            Atributos                                 *
     ************************************************************************
     */

    public static DataUpdater instance;
    /**
     * Used for the DatabaseHelper, the TransitClient instance, the preferences and the code cache
     * directory, so it must not be null when a task starts.
     */
    public Context context;


    /**
     * Skips the version check and always starts a full database download.
     */
    public final void startUpdate(UpdateListener listener) {
        new FullDownloadTask(listener).execute();
    }


    /**
     * Clase de proceso asíncrono para las verificaciones de actualizaciones y
     * su aplicación sobre la base de datos local de la aplicación
     */
    public class UpdateTask extends AsyncTask {

        /**
         * Passed on to the FullDownloadTask that onDownloadAvailable creates, so both tasks report
         * to the same listener.
         */
        protected UpdateListener listener;

        public UpdateTask(UpdateListener listener) {
            this.listener = listener;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // All background work goes through checkVersion, so a subclass that overrides it
            // replaces the whole job.
            return checkVersion();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {

            // values[0] is always an UpdateState. For UPDATE_PROGRESS, values[1] and values[2]
            // must be boxed Longs, because casting an Integer to long here throws
            // ClassCastException. That is why the callers pass i + 1L and (long) casts.
            UpdateState state = (UpdateState) values[0];

            switch (state) {
                case NO_UPDATES:
                    listener.onNoUpdates();
                    break;
                case START_UPDATING:
                    listener.onStart();
                    break;
                case END_UPDATING:
                    listener.onEnd();
                    break;
                case UPDATE_PROGRESS:
                    listener.onProgress((long) values[1], (long) values[2]);
                    break;
            }

        }


        /**
         * Before asking for updates, this makes sure a 'location' row exists in configurations. It
         * inserts "2" when the row is missing and rewrites a stored "Santiago" to "2". It then
         * reads the version and location values, which can come back in either order.
         */
        protected Void checkVersion() {
            DatabaseConnector database = DatabaseConnector.getInstance(new DatabaseHelper(context));
            TransitClient apiClient = TransitClient.getInstance(context, null);

            database.openDatabase();
            // This check runs in its own query so the normalized location is in place before the
            // combined read below.
            Cursor resLocation = database.database.rawQuery("select value from configurations where name = 'location'", null);
            if (resLocation.getCount() == 0) {
                ContentValues values = new ContentValues();
                values.put("name", "location");
                values.put("value", "2");
                database.database.insert("configurations", null, values);
            } else {
                resLocation.moveToFirst();
                if (resLocation.getString(0).equals("Santiago")) {
                    ContentValues values = new ContentValues();
                    values.put("name", "location");
                    values.put("value", "2");
                    int result = database.database.update("configurations", values, "name = 'location' and value = 'Santiago'", null);
                    Log.d("result", String.valueOf(result));
                }
            }

            resLocation.close();

            Cursor res = database.database.rawQuery("select * from configurations " +
                    "where name= 'version' OR name = 'location'", null);

            // results[0] holds the version and results[1] the location. Either one stays null if
            // its row is missing, and only the version is sent to checkUpdates.
            String[] results = new String[2];

            // Both row orders are handled. If the first row is 'location', it fills results[1] and
            // the next row fills results[0].
            if(res.moveToFirst()) {
                if(res.getString(res.getColumnIndex("name")).equalsIgnoreCase("version")) {
                    results[0] = res.getString(res.getColumnIndex("value"));
                    res.moveToNext();
                    if(res.getString(res.getColumnIndex("name")).equalsIgnoreCase("location")) {
                        results[1] = res.getString(res.getColumnIndex("value"));
                    }
                } else if(res.getString(res.getColumnIndex("name")).equalsIgnoreCase("location")) {
                    results[1] = res.getString(res.getColumnIndex("value"));
                    res.moveToNext();
                    if(res.getString(res.getColumnIndex("name")).equalsIgnoreCase("version")) {
                        results[0] = res.getString(res.getColumnIndex("value"));
                    }
                }
            }
            res.close();

            database.closeDatabase();

            apiClient.checkUpdates(results[0], new TransitClient.UpdateListener() {
                @Override
                public void onUpdatesReceived(SyncBatch items) {
                    // A batch whose complete flag is false applies nothing and publishes only
                    // NO_UPDATES. The layer flags below are still recomputed.
                    if(items.complete) {
                        publishProgress(UpdateState.START_UPDATING);
                        for (int i = 0; i < items.items.length; i++) {
                            SyncItem item = items.items[i];
                            int locationId = item.refId;
                            ChangeAction action = item.action;
                            EntityType itemType = item.type;
                            if (action == ChangeAction.DELETE) {
                                // En caso de una eliminación, no se necesita el registro, sólo el identificador
                                if (itemType == EntityType.BIKECYCLEWAY) {
                                    // El caso de las ciclovías es especial, ya que los puntos que la forman
                                    // deben ser eliminados también
                                    database.deleteByColumn(locationId, "bike_cycleways", "id", item.priority);
                                    // Deleting a cycleway also deletes its points by their
                                    // bike_cycleway_id, so no orphan points are left.
                                    database.deleteByColumn(locationId, "bike_cycleway_points", "bike_cycleway_id", item.priority);
                                } else {
                                    database.deleteByColumn(locationId, itemType.tableName, "id", item.priority);

                                }
                            } else {
                                // Para las inserciones y actualizaciones, la información del registro si es necesaria

                                // Mapa de datos necesarios para insertar o actualizar el registro mediante
                                // el DatabaseConnector
                                ContentValues values = new ContentValues();
                                Payload record = item.payload;
                                boolean cycleway = false;

                                int version = item.priority;

                                // Agregar datos específicos del tipo del registro
                                switch (itemType) {
                                    case BIP:
                                        BipPoint bipPoint = (BipPoint) record;
                                        values.put("address", bipPoint.address);
                                        break;
                                    case UNDERGROUND:
                                    case STOP:
                                        NamedStop namedStop = (NamedStop) record;
                                        DatabaseConnector.putStop(values, namedStop);
                                        break;
                                    case BIKESHOP:
                                    case BIKESTOP:
                                        DatabaseConnector.putName(values, (StopName) record);
                                        break;
                                    case BIKERENTAL:
                                        RentalInfo rentalInfo = (RentalInfo) record;
                                        values.put("name", rentalInfo.name);
                                        values.put("operator", rentalInfo.operator);
                                        break;
                                    case BIKECYCLEWAY:
                                        BikeCycleway cyc = (BikeCycleway) record;
                                        cycleway = true;
                                        values.put("name", cyc.name);
                                        values.put("polyline", cyc.polyline);
                                        break;
                                }

                                // Every created or updated record also gets its id, coordinates,
                                // location id and timestamps from the Payload.
                                values.put("id", record.getId());
                                values.put("latitude", record.getLatLng().latitude);
                                values.put("longitude", record.getLatLng().longitude);
                                values.put("location_id", record.getLocationId());
                                values.put("created_at", record.getCreatedAt());
                                values.put("updated_at", record.getUpdatedAt());


                                String table = itemType.tableName;
                                int objectId = record.getId();

                                // The connection is opened and closed for each item. CREATE
                                // inserts a new row, and any other non-delete action updates the
                                // row whose id matches the record.
                                database.openDatabase();
                                if (action == ChangeAction.CREATE) {
                                    database.database.insert(table, null, values);
                                } else {
                                    database.database.update(table, values, "id = " + objectId, null);
                                }
                                database.closeDatabase();

                                // Cycleway points are rebuilt: the old ones are deleted, the
                                // polyline is decoded and each point inserted. pointValues is
                                // reused, so bike_cycleway_id stays fixed and only latitude and
                                // longitude change per row.
                                if (cycleway) {
                                    BikeCycleway cyclewayRecord = (BikeCycleway) record;
                                    ContentValues pointValues = new ContentValues();
                                    pointValues.put("bike_cycleway_id", cyclewayRecord.getId());
                                    // The existing points are deleted before the decoded ones are
                                    // inserted, so updating a cycleway replaces its points instead
                                    // of adding to them.
                                    database.deleteByColumn(record.getId(), "bike_cycleway_points", "bike_cycleway_id", version);
                                    List<LatLng> points = PolylineUtils.decodePolyline(cyclewayRecord.polyline);

                                    database.openDatabase();
                                    for (LatLng point : points) {
                                        pointValues.put("latitude", point.latitude);
                                        pointValues.put("longitude", point.longitude);
                                        database.database.insert("bike_cycleway_points", null, pointValues);
                                    }
                                    database.closeDatabase();
                                }
                                // Called once for each created or updated item, with that item's
                                // priority. Deletes do not reach this call.
                                database.updateVersion(version);
                            }
                            // For a batch of 4 items this publishes (1, 4), (2, 4), (3, 4) and (4,
                            // 4), then END_UPDATING once the loop ends.
                            publishProgress(UpdateState.UPDATE_PROGRESS, i + 1L, (long) items.items.length);
                        }
                        publishProgress(UpdateState.END_UPDATING);
                    } else {
                        publishProgress(UpdateState.NO_UPDATES);
                    }

                    // Each preference flag is true only when its table has at least one row. The
                    // layer menus read these flags to decide which options to show.
                    DatabaseConnector connector = DatabaseConnector.getInstance(new DatabaseHelper(context));

                    // Para poder desplegar los menús de capas, primero sabemos que elementos
                    // tenemos disponibles mirando las tablas en la base de datos
                    SharedPreferences prefs = context.getSharedPreferences("show_menu_elements", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();

                    editor.putBoolean("show_subway_stops", connector.hasRows("subway_stops"));
                    editor.putBoolean("show_bus_stops", connector.hasRows("bus_stops"));
                    editor.putBoolean("show_payment_points", connector.hasRows("payment_points"));

                    editor.putBoolean("show_bike_cycleways", connector.hasRows("bike_cycleways"));
                    editor.putBoolean("show_bike_rentals", connector.hasRows("bike_rentals"));
                    editor.putBoolean("show_bike_stops", connector.hasRows("bike_stops"));
                    editor.putBoolean("show_bike_shops", connector.hasRows("bike_shops"));

                    editor.commit();




                }

                // Starts a separate FullDownloadTask with the same listener. The current task
                // keeps running until checkVersion returns.
                @Override
                public void onDownloadAvailable() {
                    // Iniciar el hilo que descarga la base de datos y reemplaza la anterior
                    new FullDownloadTask(listener).execute();
                }
            });

            return null;
        }
    }
    /**
     * Tarea asíncrona que descarga la base de datos completa desde el servidor
     * y reemplaza la base de datos local
     */
    final class FullDownloadTask extends UpdateTask {


        public FullDownloadTask(UpdateListener listener) {
            super(listener);
        }

            /**
             * Writes the downloaded archive to latest.zip in the code cache directory. On
             * completion it copies the archive's first entry in as the database, deletes the
             * cached files, recomputes the layer flags and publishes END_UPDATING. This path
             * publishes only UPDATE_PROGRESS and END_UPDATING.
             */
            @Override
            protected final Void checkVersion() {

                DatabaseConnector databaseConnector = DatabaseConnector.getInstance(new DatabaseHelper(context));
                final TransitClient apiClient = TransitClient.getInstance(context, null);

                File dir = ContextCompat.getCodeCacheDir(context);
                final String path = dir + "/latest.zip";

                try {

                    // Opened before the download starts, because TransitClient writes the archive
                    // straight into this stream.
                    final OutputStream outputStream = new FileOutputStream(path);

                    apiClient.downloadDatabase(outputStream, new TransitClient.DownloadListener() {
                        @Override
                        public void onComplete() {

                            try {
                                // Closing the stream before the archive is opened makes sure
                                // ZipFile reads the complete file.
                                outputStream.close();

                                ZipFile zipFile = new ZipFile(path);
                                Enumeration enumeration = zipFile.entries();

                                // Only the archive's first entry is read, and it is treated as the
                                // whole database file.
                                ZipEntry entry = (ZipEntry) enumeration.nextElement();
                                InputStream entryStream = zipFile.getInputStream(entry);

                                databaseConnector.copyDatabase(entryStream);

                                entryStream.close();
                                zipFile.close();


                                File[] files = ContextCompat.getCodeCacheDir(context).listFiles();
                                // Deletes every regular file in the code cache directory,
                                // including latest.zip. Subdirectories are left alone.
                                for(File file : files) {
                                    if(file.isFile()) {
                                        file.delete();
                                    }
                                }


                                DatabaseConnector connector = DatabaseConnector.getInstance(new DatabaseHelper(context));

                                SharedPreferences prefs = context.getSharedPreferences("show_menu_elements", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();

                                editor.putBoolean("show_subway_stops", connector.hasRows("subway_stops"));
                                editor.putBoolean("show_bus_stops", connector.hasRows("bus_stops"));
                                editor.putBoolean("show_payment_points", connector.hasRows("payment_points"));

                                editor.putBoolean("show_bike_cycleways", connector.hasRows("bike_cycleways"));
                                editor.putBoolean("show_bike_rentals", connector.hasRows("bike_rentals"));
                                editor.putBoolean("show_bike_stops", connector.hasRows("bike_stops"));
                                editor.putBoolean("show_bike_shops", connector.hasRows("bike_shops"));

                                editor.commit();

                                // END_UPDATING is published only after the copy and the flag
                                // update succeed. An IOException in this block prints the stack
                                // trace and publishes nothing.
                                publishProgress(UpdateState.END_UPDATING);
                            } catch (IOException exception) {
                                exception.printStackTrace();
                            }
                        }

                        @Override
                        public void onProgress(long progress, long size) {
                            // A size of zero or less posts no progress, so the listener gets
                            // onProgress only when the total is known.
                            if (size > 0) {
                                publishProgress(UpdateState.UPDATE_PROGRESS, progress, size);
                            }
                        }
                    });
                    // Also closed when the download ended without onComplete.
                    outputStream.close();
                } catch (IOException exception) {
                    exception.printStackTrace();
                }

                return null;
            }

            @Override
            protected final Object doInBackground(Object[] objects) {
                return checkVersion();
            }
        }



}
