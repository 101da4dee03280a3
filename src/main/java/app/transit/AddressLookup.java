package app.transit;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Wraps Geocoder lookups in background tasks. currentTask holds at most one running lookup and is
 * cleared when a task delivers its result.
 */
public final class AddressLookup {
    public AsyncTask currentTask;
    Context context;

    private AddressLookup(Context paramContext) {
        this.context = paramContext;
    }

    public static AddressLookup create(Context paramContext) {
        return new AddressLookup(paramContext);
    }

    public final void reverseGeocode(double paramDouble1, double paramDouble2, AddressListener paramAddressLookupListener)
    {
        // A running lookup is cancelled first, so only the newest request reports back. A
        // cancelled AsyncTask skips onPostExecute, so the earlier listener is never called.
        AsyncTask localAsyncTask = this.currentTask;
        if (localAsyncTask != null) {
            localAsyncTask.cancel(true);
        }
        this.currentTask = new ReverseGeocodeTask(paramAddressLookupListener, paramDouble1, paramDouble2);
        this.currentTask.execute();
    }

    final class ReverseGeocodeTask extends AsyncTask {
        private AddressListener callback;
        private double latitude;
        private double longitude;

        public ReverseGeocodeTask(AddressListener callback, double paramDouble1, double paramDouble2) {
            // A null callback throws at once, before any lookup starts.
            if (callback == null)
                throw new NullPointerException("GeoCoderListener cannot be null.");
            this.callback = callback;
            this.latitude = paramDouble1;
            this.longitude = paramDouble2;
        }

        /**
         * Uses only the first match and its first address line; a missing line becomes the text
         * "null". No match or an I/O error returns null, which reaches onNotFound.
         */
        private String lookupAddress() {
            try {
                Object localObject = new Geocoder(context, Locale.getDefault());
                List<Address> addresses = ((Geocoder) localObject)
                        .getFromLocation(latitude, longitude, 1);
                if (addresses == null || addresses.isEmpty())
                    return null;
                Address localAddress = addresses.get(0);
                return "" + localAddress.getAddressLine(0);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected final Object doInBackground(Object[] paramArrayOfObject) {
            return lookupAddress();
        }

        @Override
        protected final void onPostExecute(Object address) {
            String addresses = (String) address;
            if (addresses == null)
                callback.onNotFound();
            else
                callback.onFound(addresses);
            currentTask = null;
        }
    }

    public final class ForwardGeocodeTask extends AsyncTask {
        private CoordinateListener callback;
        private String query;

        /**
         * The callback is not checked for null here, so a null callback fails only in
         * onPostExecute.
         */
        public ForwardGeocodeTask(CoordinateListener callback, String paramString) {
            this.callback = callback;
            this.query = paramString;
        }

        private LatLng geocode() {
            try {
                // Without a locale argument, Geocoder uses the device default. Only the first
                // match is used.
                List<Address> localList = new Geocoder(AddressLookup.this.context).getFromLocationName(
                        this.query, 1);
                if (localList != null && localList.size() > 0) {
                    double d1 = localList.get(0).getLatitude();
                    double d2 = localList.get(0).getLongitude();
                    LatLng localLatLng = new LatLng(d1, d2);
                    return localLatLng;
                }
            } catch (IOException localIOException) {
                localIOException.printStackTrace();
            }
            return null;
        }

        @Override
        protected final Object doInBackground(Object[] paramArrayOfObject) {
            return geocode();
        }

        @Override
        protected final void onPostExecute(Object paramObject) {
            LatLng localLatLng = (LatLng) paramObject;
            if (localLatLng == null)
                this.callback.onNotFound();
            else
                this.callback.onFound(localLatLng.latitude, localLatLng.longitude);
            // Clears currentTask whatever task it currently holds.
            AddressLookup.this.currentTask = null;
        }
    }

    public interface CoordinateListener {
        void onFound(double paramDouble1, double paramDouble2);

        void onNotFound();
    }

    public interface AddressListener {
        void onFound(String paramString);

        void onNotFound();
    }
}
