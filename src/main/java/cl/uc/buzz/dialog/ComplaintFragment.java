/*
 * Builds the complaint tab: it reads line, position and plate strings from the fragment arguments
 * and creates a FeedbackSender over the TransitClient instance. Each click on the send button
 * reports the two checkbox states, together with plate and position, through sendSpecialRequest.
 */
package cl.uc.buzz.dialog;

import app.transit.FeedbackSender;
import app.transit.TransitClient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import cl.uc.buzz.R;

/**
 * A fragment to display the "Complaints" tab.
 */
public final class ComplaintFragment extends Fragment {

    String latitude, longitude;
    String plate;
    private String lineId;

    FeedbackSender requestSender;

    CheckBox didStopCheckBox;
    CheckBox inTransitCheckBox;

    /**
     * {@inheritDoc}
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.complaint_tab_layout, container, false);

        Bundle args = getArguments();
        // Without arguments every field stays null, and those nulls are what the click handler
        // later sends.
        if (args != null) {
            this.lineId    = args.getString("line_id");
            this.latitude  = args.getString("latitude");
            this.longitude = args.getString("longitude");
            this.plate     = args.getString("plate");
        }

        TransitClient transitClient = TransitClient.getInstance(getActivity(), null);
        // A new sender is built each time the view is created, bound to the current activity.
        this.requestSender = new FeedbackSender(getActivity(), transitClient);

        this.inTransitCheckBox = (CheckBox) view.findViewById(R.id.complaint_in_transit);
        this.didStopCheckBox = (CheckBox) view.findViewById(R.id.complaint_did_stop);

        Button requestButton = (Button) view.findViewById(R.id.send_complaint_button);
        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both flags are read at click time, so the request reflects the checkbox state at
                // that moment; a checked in-transit box sends "1".
                String inTransit = inTransitCheckBox.isChecked() ? "1" : "0";
                // This flag is mapped the other way round: a checked did-stop box sends "0" and an
                // unchecked one sends "1".
                String didStop   = didStopCheckBox.isChecked() ? "0" : "1";
                requestSender.sendSpecialRequest(plate, latitude, longitude, inTransit, didStop);
            }
        });

        return view;

    }
}
