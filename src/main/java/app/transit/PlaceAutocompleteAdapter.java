package app.transit;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import cl.uc.planner.PlannerResources;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * Adapter that fills its rows from place autocomplete queries run by getFilter. The filter field
 * is never set, so every query passes null for it.
 */
public final class PlaceAutocompleteAdapter extends ArrayAdapter implements Filterable{

    private ArrayList<String> predictions;
    private LatLngBounds bounds;
    private AutocompleteFilter filter;
    private GoogleApiClient apiClient;

    /**
     * A rejected client also clears any earlier one. Until a usable client is set, each query logs
     * an error and yields no results.
     */
    public void setApiClient(GoogleApiClient apiClient) {

        // Only keep a client that is already connected
        if (apiClient == null || !apiClient.isConnected()) {
            this.apiClient = null;
            return;
        }
        this.apiClient = apiClient;
    }

    public PlaceAutocompleteAdapter(Context context, LatLngBounds bounds) {

        // The layout given here is never used, because getView inflates its own row layouts.
        super(context, android.R.layout.simple_list_item_1);
        this.bounds = bounds;
        this.filter = null;

    }

    /**
     * Returns the number of results received in the last autocomplete query,
     * plus one for the logo row that follows them.
     */
    public int getCount() {

        // predictions is null before the first query and after any failed one.
        if(predictions == null){

            return 0;

        } else {

            return predictions.size() + 1;

        }

    }


    @Override
    public Filter getFilter() {

        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();
                // Skip the autocomplete query if no constraints are given.
                if (constraint != null) {

                    // Query the autocomplete API for the (constraint) search string.
                    ArrayList<String> data = null;

                    if (apiClient != null) {

                        // This blocks for up to 30 seconds. Filter runs performFiltering on a
                        // worker thread, so the wait does not hold up the UI thread.
                        AutocompletePredictionBuffer buffer = Places.GeoDataApi.getAutocompletePredictions(apiClient, constraint.toString(), bounds, filter).await(30, TimeUnit.SECONDS);
                        Status status = buffer.getStatus();
                        if (!status.isSuccess()) {

                            // Clear the results
                            Log.e("PlannerActivity.Adapter", "Error getting place predictions: " + status.toString());
                            buffer.release();

                        } else {

                            Iterator<AutocompletePrediction> iterator = buffer.iterator();
                            data = new ArrayList<String>(buffer.getCount());
                            while (iterator.hasNext()) {
                                AutocompletePrediction prediction = iterator.next();
                                // Each entry joins the prediction's two parts with ", ".
                                data.add(prediction.getPrimaryText(null).toString() + ", " + prediction.getSecondaryText(null).toString());
                            }
                            // Release the data buffer to avoid memory leaks.
                            buffer.release();

                        }

                    } else {

                        // The API is not connected
                        Log.e("PlannerActivity.Adapter", "Google API client is not connected.");

                    }

                    // This runs even when the query failed or no client was set. In those cases
                    // data is still null, so the previous suggestions are dropped and getCount
                    // reports 0.
                    // The field itself is replaced in publishResults, on the UI thread.
                    // Assign the data to the FilterResults
                    if(data != null){

                        results.values = data;
                        results.count = data.size();

                    }

                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // A null constraint, a failed query and an empty answer all arrive here with count
                // 0, and all of them invalidate the list.
                predictions = results == null ? null : (ArrayList<String>) results.values;
                if(results != null && results.count > 0){

                    // The API returned at least one result, update the data.
                    notifyDataSetChanged();

                } else {

                    // The API did not return any results, invalidate the data set.
                    notifyDataSetInvalidated();

                }

            }
        };

    }

    @Override
    public Object getItem(int position){

        // The logo row holds no prediction.
        return position < predictions.size() ? predictions.get(position) : null;

    }

    @Override
    public View getView(int position, View view, ViewGroup parent){

        // If this is the last item, show the Google logo.
        View row;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The last position always gets the logo row and never a text row. Every other position
        // shows its prediction string.
        if(position != predictions.size()) {

            // Inflate the list item row:
            row = inflater.inflate(PlannerResources.layout.autocomplete_list_item, null);
            ((TextView) row.findViewById(PlannerResources.id.autocompleteText)).setText(predictions.get(position));

        } else {

            // This will be the last item

            // Inflate the Google logo row:
            row = inflater.inflate(PlannerResources.layout.autocomplete_google_logo, null);

        }

        return row;

    }

}
