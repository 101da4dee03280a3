/*
 * Shows the city list as a preference dialog and, when the user picks a different city, stores it
 * and restarts the app. onCreateDialogView starts the load, and its result fills the list. A click
 * compares the city id with the one saved in the location preferences. If they differ, it writes
 * the new id with a flag that forces the locations to be downloaded again and sets
 * locationChanged, which onDialogClosed reads to decide whether to restart.
 */
package cl.uc.buzz.dialogs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import model.City;
import cl.uc.buzz.R;
import cl.uc.buzz.tasks.LocationsLoadTask;
import cl.uc.buzz.views.adapters.LocationListAdapter;

import java.util.List;

public final class LocationPreferenceFragment extends PreferenceDialogFragmentCompat
{
    private RecyclerView locationsList;
    private ProgressBar progressBar;

    private boolean locationChanged;

    /**
     * The base preference dialog reads its preference key from the "key" argument, so this name
     * must stay as it is.
     */
    public static LocationPreferenceFragment newInstance(String key) {
        final LocationPreferenceFragment fragment = new LocationPreferenceFragment();
        final Bundle args = new Bundle(1);
        args.putString("key", key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateDialogView(Context context) {
        View view = super.onCreateDialogView(context);

        progressBar = view.findViewById(R.id.locations_progress_bar);
        locationsList = view.findViewById(R.id.locations_list);

        // Reset for each new dialog view so that a change made in an earlier showing does not
        // trigger a restart.
        locationChanged = false;
        new LocationsLoadTask(getActivity(), new LocationsLoadTask.ResultListener() {
            @Override
            public void onLoaded(List<City> locations) {
                // A dialog closed before the locations came has nothing left to fill.
                if (getActivity() == null) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

                locationsList.setVisibility(View.VISIBLE);
                locationsList.addItemDecoration(new DividerItemDecoration(getActivity(), layoutManager.getOrientation()));
                locationsList.setLayoutManager(layoutManager);
                LocationListAdapter adapter = new LocationListAdapter(getActivity(),
                        locations, new LocationListAdapter.OnLocationClickListener() {
                    @Override
                    public void onLocationSelected(City location) {
                        SharedPreferences pref =
                                getActivity().getSharedPreferences("location_prefs", Context.MODE_PRIVATE);

                        // With no saved id the default is 0, so any city whose id is not 0 counts
                        // as a change; picking the current city writes nothing and leaves the flag
                        // false.
                        if (location.id != pref.getInt("location_id", 0)) {
                            pref.edit().putInt("location_id", location.id)
                                    .putBoolean("force_locations_download", true).apply();
                            locationChanged = true;
                        }
                        dismiss();
                    }
                });
                locationsList.setAdapter(adapter);
            }
        }).execute();

        return view;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Called whichever way the dialog closed; positiveResult is ignored and only a changed
        // city causes a restart. Starting a new task with the old one cleared leaves the launch
        // activity as the only one running.
        if (locationChanged) {
            // restart the app from its launch activity in a fresh task
            Intent i = getActivity().getPackageManager()
                    .getLaunchIntentForPackage(getActivity().getPackageName());
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            getActivity().startActivity(i);
        }
    }
}
