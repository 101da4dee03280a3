/*
 * Gathers static helpers that an activity calls to check Google Play services, location providers
 * and network connectivity, and to show alert dialogs about them. Several helpers cast the given
 * Context to Activity or AppCompatActivity to show a dialog or finish the screen, so callers must
 * pass an activity, not an application context. Dialogs are built with AlertDialog.Builder from
 * PlannerResources strings, and no state is kept between calls.
 */
package app.transit;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cl.uc.planner.PlannerResources;

import com.google.android.gms.common.ConnectionResult;

public final class LocationUtils{

    private static void showErrorDialog(com.google.android.gms.common.GoogleApiAvailability googleAPI, int resultCode, Context context) {

        // The cast requires the context to be an AppCompatActivity, otherwise a ClassCastException
        // is thrown before any dialog appears.
        googleAPI.getErrorDialog((AppCompatActivity)context, resultCode, 9000).show();

    }

    public static boolean checkPlayServices(final Context context) {

        com.google.android.gms.common.GoogleApiAvailability googleAPI = com.google.android.gms.common.GoogleApiAvailability.getInstance();
        int resultCode = googleAPI.isGooglePlayServicesAvailable(context);
        // Any result other than SUCCESS returns false, whether or not the user can fix it, so true
        // means the services are usable right now.
        if(resultCode != ConnectionResult.SUCCESS) {

            if(googleAPI.isUserResolvableError(resultCode)) {

                showErrorDialog(googleAPI, resultCode, context);

            } else {

                // An unresolvable error closes the calling activity right after the toast, so the
                // caller should not keep working with it once false is returned.
                Toast.makeText(context, "This device is not supported.", Toast.LENGTH_LONG).show();
                ((AppCompatActivity) context).finish();

            }

            return false;

        }

        return true;
    }

    public static void showLocationSettingsDialog(final Context context){

        // If both location providers are off, display a dialog message
        // stating that the location provider is unavailable/off and let the user turn
        // it on from the location settings
        LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        // Each provider is queried in its own try block, so if the GPS check throws, its flag
        // stays false while the network provider is still tested; with GPS throwing and network
        // enabled, no dialog is shown.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // One enabled provider is enough to skip the dialog; it appears only when both flags are
        // false.
        if (!gps_enabled && !network_enabled) {

            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setMessage(context.getResources().getString(PlannerResources.string.location_services_off))
                    .setTitle(context.getResources().getString(PlannerResources.string.location_services));
            dialog.setPositiveButton(context.getResources().getString(PlannerResources.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {

                    // Opens the system location settings screen and leaves the current activity
                    // running underneath.
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    context.startActivity(myIntent);


                }});
            // Declining closes the calling activity, so the screen is not left open without any
            // location provider.
            dialog.setNegativeButton(context.getString(PlannerResources.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {

                    ((Activity)context).finish();

                }});
            dialog.show();

        }

    }

    public static boolean isNetworkConnected(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, for example in
        // airplane mode, and that case yields false instead of a NullPointerException.
        return networkInfo != null && networkInfo.isConnected();

    }

    public static void showNoConnectionDialog(final Context context){

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage(context.getResources().getString(PlannerResources.string.no_connection_message))
                .setTitle(context.getResources().getString(PlannerResources.string.no_connection));
        dialog.setPositiveButton(context.getResources().getString(PlannerResources.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {

                // Only the dialog closes here; the activity stays open, unlike in
                // showNoConnectionCloseDialog.
                dialog.dismiss();

            }});
        dialog.show();

    }

    public static void showNoConnectionCloseDialog(final Context context){

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage(context.getResources().getString(PlannerResources.string.no_connection_message_close))
                .setTitle(context.getResources().getString(PlannerResources.string.no_connection));
        dialog.setPositiveButton(context.getResources().getString(PlannerResources.string.close), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {

                // The dialog is dismissed first and then the activity is finished, which requires
                // the context to be an Activity.
                dialog.dismiss();
                ((Activity)context).finish();

            }});
        dialog.show();

    }

}
