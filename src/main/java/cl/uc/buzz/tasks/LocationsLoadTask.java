/*
 * doInBackground asks TransitClient for the locations on a worker thread and returns them as a raw
 * Object. onPostExecute then casts that Object back to a list of City on the main thread before
 * handing it over.
 */
package cl.uc.buzz.tasks;

import android.content.Context;
import android.os.AsyncTask;

import app.transit.TransitClient;

import model.City;

import java.util.List;

/**
 * Asynchronous task that loads the {@link List} of {@link City}
 * and sends it through the specified {@link ResultListener}.
 */
public final class LocationsLoadTask extends AsyncTask {

    private Context context;
    private ResultListener listener;

    public LocationsLoadTask(Context context, ResultListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
        return TransitClient.getInstance(context, null).getLocations();
    }

    @Override
    protected final void onPostExecute(Object result) {
        List<City> locations = (List<City>) result;
        // A null listener is allowed, and the loaded list is then dropped.
        if (this.listener != null)
            this.listener.onLoaded(locations);
    }

    public interface ResultListener {
        void onLoaded(List<City> locations);
    }

}
