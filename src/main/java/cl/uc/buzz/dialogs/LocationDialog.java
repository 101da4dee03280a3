/*
 * Lets the user pick a city from a list loaded in the background and reports the choice to a
 * listener. onCreate inflates the content view and starts the load, so the view already exists
 * when onCreateDialog puts it into the alert dialog. When the load finishes, the progress bar is
 * hidden and the list is filled. Choosing a city closes the dialog and then notifies the listener.
 */
package cl.uc.buzz.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import model.City;
import cl.uc.buzz.R;
import cl.uc.buzz.tasks.LocationsLoadTask;
import cl.uc.buzz.views.adapters.LocationListAdapter;

import java.util.List;

public final class LocationDialog extends DialogFragment
{
    /**
     * Set by the caller and may stay null, in which case a selection only closes the dialog.
     */
    public OnLocationSelectedListener listener;

    private RecyclerView locationsList;
    private ProgressBar progressBar;
    private View contentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Inflated here rather than in onCreateDialog because the load callback needs progressBar
        // and locationsList, and the task starts in this method.
        contentView = inflater.inflate(R.layout.location_dialog_fragment, null);
        progressBar = contentView.findViewById(R.id.locations_progress_bar);
        locationsList = contentView.findViewById(R.id.locations_list);

        new LocationsLoadTask(getActivity(), new LocationsLoadTask.ResultListener() {
            @Override
            public void onLoaded(List<City> locations) {
                // A dialog closed before the locations came has nothing left to fill.
                if (getActivity() == null)
                    return;
                progressBar.setVisibility(View.GONE);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

                locationsList.setVisibility(View.VISIBLE);
                locationsList.addItemDecoration(new DividerItemDecoration(getActivity(), layoutManager.getOrientation()));
                locationsList.setLayoutManager(layoutManager);
                LocationListAdapter adapter = new LocationListAdapter(getActivity(),
                        locations, new LocationListAdapter.OnLocationClickListener() {
                    @Override
                    public void onLocationSelected(City location) {
                        // dismiss runs first, so the listener is called while the dialog is
                        // already closing.
                        dismiss();
                        if (listener != null)
                            listener.onLocationSelected(location);
                    }
                });
                locationsList.setAdapter(adapter);
            }
        }).execute();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder;
        AlertDialog dialog;

        builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.location_change_dialog_title)
                .setView(contentView);


        // Only a cancelable dialog gets a cancel button; a non-cancelable one can be closed from
        // within only by picking a city.
        if (isCancelable()) {
            builder.setNegativeButton(R.string.btn_cancelar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            });
        }

        dialog = builder.create();
        return dialog;
    }

    public interface OnLocationSelectedListener {
        void onLocationSelected(City location);
    }
}
