/*
 * Sends bus line ratings and bus complaints to a TransitClient as string parameters. sendRating
 * and sendSpecialRequest check the network, fill the shared feedback map, show a progress dialog
 * and start a SendFeedbackTask with an action name. The task chooses the endpoint from that name
 * in the background, and when it ends it dismisses the dialog, finishes the activity if asked, and
 * shows a success or failure toast. The task reads feedback when it runs, so the map must be
 * filled before execute, as both senders do.
 */
package app.transit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Toast;

import cl.uc.app.AppResources;

import java.util.HashMap;
import java.util.Map;

public final class FeedbackSender {
    public String busLine;
    public Context context;
    /**
     * Parameters of the latest send; each sendRating or sendSpecialRequest call replaces it.
     */
    public Map<String, String> feedback;
    /**
     * When true, the activity in context is finished after a send completes, whatever the result.
     */
    public boolean finishOnSend = false;
    public Location location;
    public ProgressDialog progressDialog;
    public ListView ratingList;
    TransitClient client;

    public FeedbackSender(Context context, TransitClient client) {
        this.context = context;
        this.client = client;
    }

    /**
     * Sends the four ratings for busLine, but only when a network connection is present; otherwise
     * a no-connection dialog is shown. A null busLine is sent as the text "null". Latitude and
     * longitude are left out when latitude is null.
     */
    public final void sendRating(String busLine, ListView ratingList, String latitude, String longitude) {
        if (LocationUtils.isNetworkConnected(this.context)) {
            this.feedback = new HashMap();
            String[] criteria = {"frequency", "driver", "cleaning",
                    "security"};

            feedback.put("bus_line", busLine + "");

            if (latitude != null) {
                feedback.put("latitude", latitude);
                feedback.put("longitude", longitude);
            }

            // Reads the first four child rows of ratingList in order, so row i's rating goes under
            // criteria[i]; a bar at 3.5 stores "3.5" under frequency. getChildAt returns only
            // attached rows, so all four must be on screen.
            for (int i = 0; i < 4; i++) {
                android.view.View row = ratingList.getChildAt(i);
                RatingBar ratingBar = (RatingBar) row.findViewById(AppResources.id.ev_category_rate);
                this.feedback.put(criteria[i], "" + ratingBar.getRating());
            }

            this.progressDialog = new ProgressDialog(this.context);
            this.progressDialog.setMessage(this.context.getString(AppResources.string.sending));
            this.progressDialog.show();
            // The action name picks the endpoint in doInBackground.
            new SendFeedbackTask().execute(new String[]{"rating"});
        } else
            LocationUtils.showNoConnectionDialog(this.context);
    }

    /**
     * Sends a complaint about the bus with this plate, with the same connection check as
     * sendRating. The flags go as the strings "1" or "0".
     */
    public final void sendSpecialRequest(String plate, String latitude, String longitude, String inTransit, String didStop) {
        if (LocationUtils.isNetworkConnected(this.context)) {
            this.feedback = new HashMap();
            feedback.put("plate", plate + "");
            // Appending an empty string turns a null latitude or longitude into the text "null".
            feedback.put("latitude", latitude + "");
            feedback.put("longitude", longitude + "");
            feedback.put("in_transit", inTransit);
            feedback.put("did_stop", didStop);
            this.progressDialog = new ProgressDialog(this.context);
            this.progressDialog.setMessage(this.context.getString(AppResources.string.sending));
            this.progressDialog.show();
            new SendFeedbackTask().execute(new String[]{"complaint"});
        } else
            LocationUtils.showNoConnectionDialog(this.context);
    }

    public final class SendFeedbackTask extends AsyncTask {
        String action;

        private SendFeedbackTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean ok = false;
            // The cast holds because both senders pass a String[] as the whole params array.
            String[] actions = (String[]) params;
            this.action = actions[0];
            if (this.action.equals("rating")) {
                // Any non-null response counts as sent; its content is not checked.
                if (client.getWithParams(FeedbackSender.this.feedback, client.getLocationUrl() + "/feedback/bus/lines/evaluation") != null) {
                    ok = true;
                }
            } else if (this.action.equals("complaint")) {
                if (client.getWithParams(FeedbackSender.this.feedback, client.getLocationUrl() + "/feedback/bus/complaints/new") != null) {
                    ok = true;
                }
            }
            // An action other than "rating" or "complaint" leaves ok false, which leads to the
            // failure toast.
            return ok;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean sent = (Boolean) result;
            int message = 0;
            if (FeedbackSender.this.progressDialog != null) {
                FeedbackSender.this.progressDialog.dismiss();
            }
            // finishOnSend requires context to be an Activity.
            if (FeedbackSender.this.finishOnSend) {
                ((Activity) FeedbackSender.this.context).finish();
            }
            // The Boolean from doInBackground picks the success or failure string.
            if (sent) {
                message = AppResources.string.send_right;
            } else {
                message = AppResources.string.send_wrong;
            }
            Toast.makeText(FeedbackSender.this.context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
