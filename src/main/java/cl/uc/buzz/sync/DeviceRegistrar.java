package cl.uc.buzz.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import app.transit.DatabaseConnector;
import app.transit.LocationUtils;
import app.transit.TransitClient;

import cl.uc.buzz.activities.SplashScreenActivity;
import cl.uc.buzz.syncdata.SyncBatch;

import java.util.HashMap;
import java.util.Map;

public final class DeviceRegistrar {

    /**
     * Instancia del cliente de API
     */
    TransitClient apiClient;

    /**
     * Manejador de la base de datos del teléfono
     */
    private DatabaseConnector helper;
    /**
     * Contexto actual
     */
    private Context context;
    /**
     * Identificador de la aplicación enviado al servidor
     */
    private String appName;
    /**
     * Respuesta de actualización entregada a la pantalla de inicio cuando finalizan todas las tareas
     */
    public SyncBatch response;
    /**
     * Contador de las partes que aún no han finalizado
     */
    private int pendingCount;

    /**
     * Crear instancia de DeviceRegistrar
     */
    public DeviceRegistrar(Context context, String appName, TransitClient apiClient, DatabaseConnector helper) {
        this.context = context;
        this.appName = appName;
        this.apiClient = apiClient;
        this.helper = helper;
        // Two independent parts must each call onPartDone once before the splash screen is
        // notified.
        pendingCount = 2;
    }

    /**
     * Indica que una de las dos tareas independientes ha finalizado. Cuando ambas han finalizado
     * se notifica a la pantalla de inicio.
     */
    public final void onPartDone() {
        // Extra calls drive the count below zero, so the splash sequence starts only on the call
        // that reaches exactly zero. The context must be a SplashScreenActivity, or the cast
        // throws ClassCastException.
        if(--pendingCount == 0) {
            ((SplashScreenActivity)context).startSplashSequence(response);
        }
    }

    /**
     * Registra el dispositivo en el servidor
     * @param regId el identificador de registro del dispositivo, puede ser null
     */
    public final void registerDevice(String regId) {

        Map<String, String> parameters = new HashMap<>();
        parameters.put("application", appName);
        parameters.put("phone_id", Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID));
        parameters.put("os", "Android");

        // reg_id is only sent when present; the other three keys are always sent.
        if(regId != null)
            parameters.put("reg_id", regId);

        // With no network a dialog is shown and no request is made, so onPartDone is not called
        // from this path.
        if(LocationUtils.isNetworkConnected(context)) {
            new RegisterTask().execute(new Map[]{parameters});
        } else {
            LocationUtils.showNoConnectionCloseDialog(context);
        }
    }

    /**
     * Segunda parte: abre la base de datos del mapa, que se crea con su esquema si aún no existe
     */
    public final void start() {
        new OpenDatabaseTask().execute();
    }

    /**
     * Tarea que prepara la base de datos del mapa
     */
    final class OpenDatabaseTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] resources) {
            helper.openDatabase();
            helper.closeDatabase();
            return null;
        }

        @Override
        protected final void onPostExecute(Object objectParam) {
            onPartDone();
        }
    }

    /**
     * Tarea que envía el registro del dispositivo al servidor
     */
    final class RegisterTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] resources) {
            Map[] params = (Map[]) resources;
            // Reset before the request so that an exception in post leaves false instead of the
            // previous result.
            apiClient.authenticated = false;
            apiClient.authenticated = apiClient.getWithParams(params[0], System.getProperty("transit.api", "https://api.transit.example/v2") + "/devices/register") != null;
            return apiClient.authenticated;
        }

        @Override
        protected final void onPostExecute(Object objectParam) {
            // Runs on the main thread and counts the part as done whether or not the post
            // succeeded.
            onPartDone();
        }
    }

}
