/*
 * Turns coordinates into an address line, and a place name into coordinates, using the platform
 * Geocoder on a background AsyncTask and reporting to a listener when the work ends.
 * reverseGeocode keeps the running reverse lookup in currentTask and cancels it before starting
 * the next, and each task clears currentTask when it finishes. Both tasks use the first of at most
 * one Geocoder result, and report onNotFound when there is none or the lookup throws IOException.
 * Instances come only from create, which keeps the Context used to build each Geocoder.
 */
package app.transit;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public final class AddressLookup {
    /**
     * Holds the reverse lookup in flight, or null once its result has been delivered.
     */
    public AsyncTask currentTask;
    Context context;

    private AddressLookup(Context context) {
        this.context = context;
    }

    public static AddressLookup create(Context context) {
        return new AddressLookup(context);
    }

    public final void reverseGeocode(double latitude, double longitude, AddressListener listener)
    {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the earlier listener
        // never hears back and only the latest request reports.
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
        }
        this.currentTask = new ReverseGeocodeTask(listener, latitude, longitude);
        this.currentTask.execute();
    }

    final class ReverseGeocodeTask extends AsyncTask {
        private AddressListener callback;
        private double latitude;
        private double longitude;

        public ReverseGeocodeTask(AddressListener callback, double latitude, double longitude) {
            // Checked on the caller's thread, so a missing listener fails at once instead of later
            // in onPostExecute.
            if (callback == null)
                throw new NullPointerException("GeoCoderListener cannot be null.");
            this.callback = callback;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        private String lookupAddress() {
            try {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                List<Address> addresses = geocoder
                        .getFromLocation(latitude, longitude, 1);
                if (addresses == null || addresses.isEmpty())
                    return null;
                Address address = addresses.get(0);
                // Concatenating with an empty string turns a null address line into the text
                // "null", which then goes to onFound.
                return "" + address.getAddressLine(0);
            } catch (IOException e) {
                // After the trace is printed the method falls through to null, which becomes
                // onNotFound.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return lookupAddress();
        }

        @Override
        protected final void onPostExecute(Object result) {
            String address = (String) result;
            if (address == null)
                callback.onNotFound();
            else
                callback.onFound(address);
            // Runs on the main thread after the result is delivered; clearing the field means the
            // next reverseGeocode has nothing to cancel.
            currentTask = null;
        }
    }

    public final class ForwardGeocodeTask extends AsyncTask {
        private CoordinateListener callback;
        private String query;

        public ForwardGeocodeTask(CoordinateListener callback, String query) {
            this.callback = callback;
            this.query = query;
        }

        private LatLng geocode() {
            try {
                List<Address> addresses = new Geocoder(AddressLookup.this.context).getFromLocationName(
                        this.query, 1);
                if (addresses != null && addresses.size() > 0) {
                    // Only the first match's coordinates are used.
                    return new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return geocode();
        }

        @Override
        protected final void onPostExecute(Object result) {
            LatLng position = (LatLng) result;
            if (position == null)
                this.callback.onNotFound();
            else
                this.callback.onFound(position.latitude, position.longitude);
            // Clears the same currentTask field the reverse lookup uses.
            AddressLookup.this.currentTask = null;
        }
    }

    public interface CoordinateListener {
        void onFound(double latitude, double longitude);

        void onNotFound();
    }

    public interface AddressListener {
        void onFound(String address);

        void onNotFound();
    }
}
