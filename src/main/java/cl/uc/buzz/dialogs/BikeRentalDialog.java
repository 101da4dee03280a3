/*
 * Shows a bike rental station's name, favorite toggle, operator and current bike and dock counts
 * in an alert dialog. The station travels through the fragment arguments and is read back in
 * onCreateDialog; the background task then sends that same field to the transit client to get
 * fresh counts. The count rows first show placeholder text, which the task's result replaces, or
 * the fallback text when the result is null. The task shows and dismisses the progress dialog, and
 * the close button also dismisses it if it is still open.
 */
package cl.uc.buzz.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.transit.LocationUtils;
import app.transit.TransitClient;
import model.RentalInfo;
import cl.uc.buzz.R;
import cl.uc.buzz.favorites.FavoriteItem;
import cl.uc.buzz.favorites.FavoriteType;
import cl.uc.buzz.views.FavoriteImageButton;

public final class BikeRentalDialog extends DialogFragment {
    private TextView availableView;
    private String availableLabel;
    private TextView docksView;
    private String docksLabel;
    private RentalInfo rental;
    private ProgressDialog progressDialog;

    /**
     * Stores the station in the arguments bundle so onCreateDialog can read it back, including
     * after the fragment is recreated.
     */
    public static BikeRentalDialog newInstance(RentalInfo rental) {
        BikeRentalDialog fragment = new BikeRentalDialog();
        Bundle args = new Bundle();
        args.putParcelable("bike_rental", rental);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Writes both count rows as "label : value". With a null rental both rows show errorMessage;
     * otherwise a station with 5 bikes and 3 docks gives "<bikes label> : 5" and "<docks label> :
     * 3".
     */
    private void updateViews(RentalInfo rental, String errorMessage) {
        String available = errorMessage;
        String docks = errorMessage;
        if (rental != null) {
            available = rental.bikesAvailable + "";
            docks = rental.docksAvailable + "";
        }
        availableView.setText(availableLabel + " : " + available);
        docksView.setText(docksLabel + " : " + docks);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Must be set before the task starts, because doInBackground reads this field.
        rental = getArguments().getParcelable("bike_rental");

        AlertDialog.Builder builder;
        AlertDialog dialog;
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.bike_rental_dialog, null);

        // name and favorite bike rental
        TextView nameView = view.findViewById(R.id.rental_dialog_name);
        nameView.setText(rental.name);
        FavoriteImageButton favoriteButton = view.findViewById(R.id.rental_dialog_favorite_button);
        favoriteButton.setParams(new FavoriteItem(rental.getPosition(),
                FavoriteType.BIKERENTAL, "", rental.name, rental.getId()));

        // operator
        TextView operatorView = view.findViewById(R.id.rental_operator);
        operatorView.setText(getString(R.string.operator) + " : " + rental.operator);

        // The labels and views must be assigned before updateViews runs, since it reads all four
        // fields.
        availableLabel = getActivity().getString(R.string.bikes_available);
        docksLabel = getActivity().getString(R.string.docks_available);
        availableView = view.findViewById(R.id.rental_available);
        docksView = view.findViewById(R.id.rental_docks);
        updateViews(null, "cargando");

        // Without a connection no task runs, and the count rows are hidden rather than left
        // showing the placeholder.
        if (LocationUtils.isNetworkConnected(getActivity())) {
            new BikeRentalLoadTask().execute();
        } else {
            availableView.setVisibility(View.GONE);
            docksView.setVisibility(View.GONE);
        }

        builder = new AlertDialog.Builder(getActivity()).setView(view)
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The progress dialog is a separate window, so dismissing only this dialog would
                // leave the spinner on screen during a load.
                if (progressDialog != null)
                    progressDialog.dismiss();

                dialog.dismiss();
            }
        });

        dialog = builder.create();

        return dialog;
    }

    final class BikeRentalLoadTask extends AsyncTask<Void, Void, RentalInfo> {
        @Override
        protected RentalInfo doInBackground(Void... params) {
            TransitClient client = TransitClient.getInstance(getActivity(), null);
            return client.updateBikeRental(rental);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the spinner is visible while the
            // counts load.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(RentalInfo result) {
            // A null result from the client puts the fallback text in both rows.
            updateViews(result, "sin información");
            if (progressDialog != null)
                progressDialog.dismiss();
        }
    }
}
